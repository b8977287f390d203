package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer for one entity (or relationship) name: the data and the messages of each
 * operation. As JSON:
 * {"response_status": {"status_code": 2000, "status": "success"}, "user": {...}} for one bean,
 * {"response_status": {...}, "users": [...], "list_info": {...}} for a list (keyed by the
 * entity's plural), or {"response_status": {"status_code": 4001, "status": "failed",
 * "messages": [{"status_code": 4001, "type": "failed", "message": "...", "field": "..."}]}}.
 */
public class EntityOrRelationshipResponse
{
	private final String name;

	private Object data;

	private JSONObject listInfo;

	private final List<EntityMessages> messages = new ArrayList<>();

	public EntityOrRelationshipResponse(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The data: a JSONObject (one bean), a JSONArray or a JSONObject[] (a list).
	 */
	public void setData(Object data)
	{
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}

	public void setListInfo(JSONObject listInfo)
	{
		this.listInfo = listInfo;
	}

	public void addMessages(EntityMessages entityMessages)
	{
		messages.add(entityMessages);
	}

	public List<EntityMessages> getMessages()
	{
		return messages;
	}

	/**
	 * FAILED when any operation failed, otherwise SUCCESS.
	 */
	public MessageType getFinalStatus()
	{
		for (EntityMessages entityMessages : messages)
		{
			if (entityMessages.getFinalStatus() == MessageType.FAILED)
			{
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/**
	 * The answer as JSON. The operation does not change the form; the data decides between one
	 * bean and a list.
	 */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		JSONObject result = new JSONObject();
		result.put("response_status", getResponseStatus());
		if (data instanceof JSONObject[])
		{
			result.put(getListKey(), new JSONArray((Object[]) data));
		}
		else if (data instanceof JSONArray)
		{
			result.put(getListKey(), data);
		}
		else if (data != null)
		{
			result.put(name, data);
		}
		if (listInfo != null)
		{
			result.put("list_info", listInfo);
		}
		return result;
	}

	private String getListKey()
	{
		Entity entity = Entity.getByName(name);
		return entity == null ? name : entity.getPluralName();
	}

	private JSONObject getResponseStatus()
	{
		if (messages.size() == 1)
		{
			return messages.get(0).getMessagesJSON(null, false);
		}
		JSONObject status = new JSONObject();
		JSONArray failed = new JSONArray();
		int statusCode = 2000;
		for (EntityMessages entityMessages : messages)
		{
			JSONObject json = entityMessages.getMessagesJSON(null, true);
			if (entityMessages.getFinalStatus() == MessageType.FAILED)
			{
				statusCode = statusCode == 2000 ? json.getInt("status_code") : statusCode;
				JSONArray array = json.optJSONArray("messages");
				for (int i = 0; array != null && i < array.length(); i++)
				{
					failed.put(array.get(i));
				}
			}
		}
		status.put("status_code", statusCode);
		status.put("status", statusCode == 2000 ? "success" : "failed");
		if (failed.length() > 0)
		{
			status.put("messages", failed);
		}
		return status;
	}
}

package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one operation on one entity. A new instance stands for a success; each
 * addFailure adds a failed message and makes the final status FAILED.
 */
public class EntityMessages
{
	private static Logger logger = Logger.getLogger(EntityMessages.class.getName());

	private final List<Message> messages = new ArrayList<>();

	private Long entityId;

	public EntityMessages()
	{
	}

	/**
	 * An SDPAPIException keeps its code, message and field; any other exception becomes 4004.
	 */
	public void addFailure(Exception ex)
	{
		if (ex instanceof SDPAPIException)
		{
			SDPAPIException apiEx = (SDPAPIException) ex;
			messages.add(new Message(MessageType.FAILED, apiEx.getCode(), apiEx.getMessage(), apiEx.getField()));
		}
		else
		{
			logger.log(Level.SEVERE, "Internal error in API operation", ex);
			messages.add(new Message(MessageType.FAILED, 4004, "Internal error", null));
		}
	}

	public List<Message> getMessages()
	{
		return messages;
	}

	public MessageType getFinalStatus()
	{
		for (Message message : messages)
		{
			if (message.getType() == MessageType.FAILED)
			{
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/**
	 * The id of the entity the operation acted on (the new id after an add), or null.
	 */
	public Long getEntityId()
	{
		return entityId;
	}

	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
	}

	/**
	 * {"status_code", "status", "messages":[...]}: status_code is 2000 on success, otherwise the
	 * code of the first failed message. "messages" is left out when there are none.
	 *
	 * @param locale the locale of the texts; messages are kept as they were given, so it may be null
	 * @param withEntityId whether to add "id" when the entity id is known
	 */
	public JSONObject getMessagesJSON(Locale locale, boolean withEntityId)
	{
		JSONObject json = new JSONObject();
		boolean success = getFinalStatus() == MessageType.SUCCESS;
		int statusCode = 2000;
		JSONArray array = new JSONArray();
		for (Message message : messages)
		{
			JSONObject messageJSON = message.getMessageJSON();
			if (success == false && statusCode == 2000 && message.getType() == MessageType.FAILED)
			{
				statusCode = messageJSON.getInt("status_code");
			}
			array.put(messageJSON);
		}
		json.put("status_code", statusCode);
		json.put("status", success ? "success" : "failed");
		if (array.length() > 0)
		{
			json.put("messages", array);
		}
		if (withEntityId && entityId != null)
		{
			json.put("id", entityId);
		}
		return json;
	}
}

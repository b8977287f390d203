package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input of one request: the "input_data" JSON, the ids from the URL, the request parameters
 * and the uploaded files. The entity's own data sits in the JSON under the entity's API name,
 * e.g. {"user": {"name": "Joe"}}, or {"user": [{...}, {...}]} for a bulk add.
 */
public class InputData
{
	private final Entity entity;

	private JSONObject inputJSON;

	private Long entityId;

	private Long[] entityIds;

	private Map<String, String[]> params = new HashMap<>();

	private List fileList = new ArrayList();

	public InputData(Entity entity)
	{
		this.entity = entity;
	}

	public Entity getEntity()
	{
		return entity;
	}

	/**
	 * The whole input_data JSON, or null when none was given.
	 */
	public JSONObject getInputJSON()
	{
		return inputJSON;
	}

	public void setInputJSON(JSONObject inputJSON)
	{
		this.inputJSON = inputJSON;
	}

	public Long getEntityId()
	{
		return entityId;
	}

	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
	}

	/**
	 * The ids of a bulk request, or null.
	 */
	public Long[] getEntityIDs()
	{
		return entityIds;
	}

	public void setEntityIDs(Long[] entityIds)
	{
		this.entityIds = entityIds;
	}

	/**
	 * The request parameters (never null).
	 */
	public Map<String, String[]> getParams()
	{
		return params;
	}

	public void setParams(Map params)
	{
		this.params = params == null ? new HashMap<>() : params;
	}

	/**
	 * The uploaded files (never null).
	 */
	public List getFileList()
	{
		return fileList;
	}

	public void setFileList(List fileList)
	{
		this.fileList = fileList == null ? new ArrayList() : fileList;
	}

	/**
	 * The "for" of the input (or the "for" parameter): the context a list or operation runs in.
	 */
	public String getContextParam()
	{
		if (inputJSON != null && inputJSON.has("for"))
		{
			return inputJSON.optString("for", null);
		}
		String[] values = params.get("for");
		return values != null && values.length > 0 ? values[0] : null;
	}

	/**
	 * The "list_info" object of the input, or an empty object.
	 */
	public JSONObject getListInfoJSON()
	{
		JSONObject listInfo = inputJSON == null ? null : inputJSON.optJSONObject("list_info");
		return listInfo == null ? new JSONObject() : listInfo;
	}

	public ListInfo getListInfo()
	{
		return new ListInfo(getListInfoJSON());
	}

	/**
	 * The entity's data in the input (the first one of a bulk input), or an empty bean.
	 */
	public EntityBeanObject getCurrentBeanObject()
	{
		Object value = inputJSON == null ? null : inputJSON.opt(entity.getAPIName());
		if (value instanceof JSONArray)
		{
			EntityBeanObject[] beans = getBeanObjectArrayInInput();
			return beans.length > 0 ? beans[0] : EntityBeanObject.getNewBeanObject(entity);
		}
		if (value instanceof EntityBeanObject)
		{
			return (EntityBeanObject) value;
		}
		if (value instanceof JSONObject)
		{
			// Kept in the input so that later changes to the bean are seen by every reader.
			EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, (JSONObject) value);
			inputJSON.put(entity.getAPIName(), bean);
			return bean;
		}
		return EntityBeanObject.getNewBeanObject(entity);
	}

	/**
	 * The beans of a bulk input (the entity's data given as an array), or null for a single one.
	 */
	public EntityBeanObject[] getBeanObjectArrayInInput()
	{
		Object value = inputJSON == null ? null : inputJSON.opt(entity.getAPIName());
		if (!(value instanceof JSONArray))
		{
			return null;
		}
		JSONArray array = (JSONArray) value;
		EntityBeanObject[] beans = new EntityBeanObject[array.length()];
		for (int i = 0; i < array.length(); i++)
		{
			Object item = array.opt(i);
			if (item instanceof EntityBeanObject)
			{
				beans[i] = (EntityBeanObject) item;
			}
			else
			{
				beans[i] = EntityBeanObject.getNewBeanObject(entity, item instanceof JSONObject ? (JSONObject) item : null);
				array.put(i, beans[i]);
			}
		}
		return beans;
	}
}

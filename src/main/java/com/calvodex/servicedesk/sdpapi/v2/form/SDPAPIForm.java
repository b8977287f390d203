package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One v2 API request as its module executor sees it, and the answer the executor builds.
 *
 * The request: the operation ("add", "update", "GET" of one, "GET_ALL" of a list, "delete"), an
 * optional sophisticated operation, the entity and its id, the parent entity and its id (for
 * a URL such as /integrations/5/actions/7), the input_data JSON and the signed-in technician.
 * The entity's input is the input_data value under the entity's name.
 *
 * The answer: the outputs the executor adds, and the status of each operation (keyed by its
 * index, "0" for a request on one entity).
 */
public class SDPAPIForm
{
	private final String operationName;

	private final String sophisticatedOperation;

	private final String entity;

	private final Long entityID;

	private final String parentEntity;

	private final Long parentEntityID;

	private final JSONObject inputData;

	private final Long technicianID;

	private final JSONObject output = new JSONObject();

	private final Map<String, Object> operationStatus = new LinkedHashMap<>();

	public SDPAPIForm(String operationName, String sophisticatedOperation, String entity, Long entityID, String parentEntity, Long parentEntityID, JSONObject inputData, Long technicianID)
	{
		this.operationName = operationName;
		this.sophisticatedOperation = sophisticatedOperation;
		this.entity = entity;
		this.entityID = entityID;
		this.parentEntity = parentEntity;
		this.parentEntityID = parentEntityID;
		this.inputData = inputData == null ? new JSONObject() : inputData;
		this.technicianID = technicianID;
	}

	public String getOperationName()
	{
		return operationName;
	}

	/**
	 * The operation beyond add, update, get and delete (for example "reject"), or null.
	 */
	public String getSophisticatedOperation()
	{
		return sophisticatedOperation;
	}

	public String getEntity()
	{
		return entity;
	}

	public Long getEntityID()
	{
		return entityID;
	}

	/**
	 * The entity above the one acted on in the URL, or null.
	 */
	public String getParentEntity()
	{
		return parentEntity;
	}

	public Long getParentEntityID()
	{
		return parentEntityID;
	}

	/**
	 * The whole input_data (never null).
	 */
	public JSONObject getAPIInputData()
	{
		return inputData;
	}

	/**
	 * The entity's input as an array (one object given alone becomes an array of one); [{}]
	 * when the input has none.
	 */
	public JSONArray getEntityInputArray()
	{
		Object input = inputData.opt(entity);
		if (input instanceof JSONArray)
		{
			return (JSONArray) input;
		}
		return new JSONArray().put(input instanceof JSONObject ? input : new JSONObject());
	}

	public Long getTechnicianID()
	{
		return technicianID;
	}

	/**
	 * Adds every key of the JSON to the output.
	 */
	public void addOutput(JSONObject json)
	{
		for (String key : json.keySet())
		{
			output.put(key, json.get(key));
		}
	}

	public void addOutput(String key, JSONObject json)
	{
		output.put(key, json);
	}

	/**
	 * Sets the status of the operation of this index (see MessageUtil.constructMSGForm).
	 */
	public void addOperationStatus(String index, Object status)
	{
		operationStatus.put(index, status);
	}

	/**
	 * The answer: {"operation": {"name", "result": the status (of each index, when several),
	 * "details": the output}}.
	 */
	public JSONObject getResponseJSON()
	{
		JSONObject operation = new JSONObject().put("name", operationName);
		if (operationStatus.size() == 1)
		{
			operation.put("result", operationStatus.values().iterator().next());
		}
		else if (!operationStatus.isEmpty())
		{
			operation.put("result", new JSONObject(operationStatus));
		}
		if (!output.isEmpty())
		{
			operation.put("details", output);
		}
		return new JSONObject().put("operation", operation);
	}
}

package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One v3 API request: what to do (operation and, for a convenience operation such as
 * "approve", its name), on which entity and id, under which parent path, with which input, as
 * which user. The handler's answer is in er (and result). Transient values carry state from one
 * hook of the request to the next.
 */
public class APIRequest
{
	public RequestPolicy requestPolicy = new RequestPolicy();

	public EntityOperation operation;

	/** The last URL segment when it names an operation (e.g. "approve", "metainfo"), or null. */
	public String convenienceOperationName;

	/** The parent path, or null for a top-level URL. */
	public NavigationInfo navigationInfo;

	public InputData inputData;

	public Long entityId;

	public Long userId;

	public Entity entity;

	public EntityOrRelationshipResponse er;

	public APIResult result;

	public AuthInfo authInfo;

	private final Map<String, Object> transientValues = new HashMap<>();

	private boolean subRequest = false;

	private boolean bulkOperation = false;

	/**
	 * A request for the input's entity and id, as the signed-in user, answering under the
	 * entity's API name.
	 *
	 * @param isSubRequest true for a request made while another one runs
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isSubRequest, EntityOperation operation)
	{
		APIRequest request = new APIRequest();
		request.inputData = inputData;
		request.entity = inputData.getEntity();
		request.entityId = inputData.getEntityId();
		request.navigationInfo = navigationInfo;
		request.operation = operation;
		request.subRequest = isSubRequest;
		request.bulkOperation = inputData.getEntityIDs() != null || inputData.getBeanObjectArrayInInput() != null;
		request.userId = ServiceDeskUtil.getInstance().getUserId();
		request.er = new EntityOrRelationshipResponse(request.entity.getAPIName());
		return request;
	}

	public Object getTransientValue(String key)
	{
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value)
	{
		transientValues.put(key, value);
	}

	public void setTransientValues(Map<?, ?> values)
	{
		if (values != null)
		{
			for (Map.Entry<?, ?> entry : values.entrySet())
			{
				transientValues.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
	}

	/**
	 * The name of the entity the request is about.
	 */
	public String getEntityOrRelationshipName()
	{
		return entity.getName();
	}

	/**
	 * True for a request made in-process while another request runs.
	 */
	public boolean isSubRequest()
	{
		return subRequest;
	}

	public void setSubRequest(boolean subRequest)
	{
		this.subRequest = subRequest;
	}

	/**
	 * True when the request acts on several entities (several ids, or an array of beans).
	 */
	public boolean isBulkOperation()
	{
		return bulkOperation;
	}

	public void setBulkOperation(boolean bulkOperation)
	{
		this.bulkOperation = bulkOperation;
	}

	/**
	 * Whether the request's user has the role. Roles are known for the signed-in user only, so
	 * a request made as another user has none.
	 */
	public boolean isUserInRole(String role)
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return userId != null && userId.equals(sdUtil.getUserId()) && sdUtil.isUserContainsRole(role);
	}
}

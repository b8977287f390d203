package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The answer of a handler: an entity response, or a file to send.
 */
public class APIResult
{
	public EntityOrRelationshipResponse er;

	public FileResponse fileResponse;

	public APIResult(EntityOrRelationshipResponse er)
	{
		this.er = er;
	}

	public APIResult(FileResponse fileResponse)
	{
		this.fileResponse = fileResponse;
		this.er = new EntityOrRelationshipResponse(fileResponse.getEntityName());
	}

	/**
	 * The status code of the answer: 2000 on success, otherwise the code of the first failure
	 * (e.g. 4008 for a duplicate).
	 */
	public int getHttpStatusCode()
	{
		return er.getResultJSON(null).getJSONObject("response_status").optInt("status_code", 4000);
	}

	/**
	 * The answer as JSON (see EntityOrRelationshipResponse.getResultJSON).
	 */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		return er.getResultJSON(operation);
	}
}

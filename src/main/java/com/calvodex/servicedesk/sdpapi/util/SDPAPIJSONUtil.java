package com.calvodex.servicedesk.sdpapi.util;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * JSON answers of the v2 API built outside a request.
 */
public class SDPAPIJSONUtil
{
	private static SDPAPIJSONUtil sdpapiJSONUtil = new SDPAPIJSONUtil();

	public static SDPAPIJSONUtil getInstance()
	{
		return sdpapiJSONUtil;
	}

	/**
	 * The answer of an operation whose details are the map: {"operation": {"result": {"status"},
	 * "details"}}, the shape of SDPAPIForm.getResponseJSON.
	 */
	public String getJSONResponseString(LinkedHashMap details, String status)
	{
		JSONObject operation = new JSONObject().put("result", new JSONObject().put("status", status)).put("details", new JSONObject(details));
		return new JSONObject().put("operation", operation).toString();
	}
}

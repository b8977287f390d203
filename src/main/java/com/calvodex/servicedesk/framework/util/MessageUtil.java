package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The messages of the v2 API: the text of a resource key (ApplicationResources), with its
 * parameters filled in, as a failure to throw or as the status of an operation.
 */
public class MessageUtil
{
	private static MessageUtil messageUtil = new MessageUtil();

	public static MessageUtil getInstance()
	{
		return messageUtil;
	}

	public SDPAPIException constructSDException(String key)
	{
		return constructSDException(key, null);
	}

	public SDPAPIException constructSDException(String key, List params)
	{
		return new SDPAPIException(getMessage(key, params));
	}

	public Object constructMSGForm(String status, String key)
	{
		return constructMSGForm(status, key, null);
	}

	/**
	 * The status of an operation: {"status": status, "message": the key's text}.
	 */
	public Object constructMSGForm(String status, String key, List params)
	{
		return new JSONObject().put("status", status).put("message", getMessage(key, params));
	}

	private String getMessage(String key, List params)
	{
		String text = new SDResourceBundle(Locale.getDefault()).getString(key);
		return params == null || params.isEmpty() ? text : MessageFormat.format(text, params.toArray());
	}
}

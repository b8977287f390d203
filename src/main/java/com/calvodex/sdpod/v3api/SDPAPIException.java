package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A failed v3 API operation: a status code, a message and, when known, the field at fault.
 * The answer's response_status carries them as {"status_code", "status":"failed",
 * "messages":[{"status_code", "type":"failed", "message", "field"}]}.
 *
 * A message key (for example "api.mla.common.level.notfound") is kept as the message text; the
 * codes below have a default text when no message is given.
 */
public class SDPAPIException extends Exception
{
	private static final Map<Integer, String> DEFAULT_MESSAGES = new HashMap<>();

	static
	{
		DEFAULT_MESSAGES.put(4000, "Failed");
		DEFAULT_MESSAGES.put(4001, "Invalid input");
		DEFAULT_MESSAGES.put(4002, "Not authorized");
		DEFAULT_MESSAGES.put(4004, "Internal error");
		DEFAULT_MESSAGES.put(4007, "Resource not found");
		DEFAULT_MESSAGES.put(4008, "Already exists");
		DEFAULT_MESSAGES.put(4012, "Mandatory field missing");
	}

	private final int code;

	private final String field;

	private final JSONObject messageJSON;

	public SDPAPIException(int code)
	{
		this(null, code, null, false);
	}

	public SDPAPIException(int code, String field)
	{
		this(null, code, field, false);
	}

	/**
	 * The JSON's "message" (and "field", when present) become the message and field.
	 */
	public SDPAPIException(int code, JSONObject messageJSON)
	{
		this(messageJSON == null ? null : messageJSON.optString("message", null), code, messageJSON == null ? null : messageJSON.optString("field", null), false);
	}

	public SDPAPIException(String msgKey, int code, String field)
	{
		this(msgKey, code, field, true);
	}

	/**
	 * The argument (for example the maximum that was exceeded) is appended to the message key.
	 */
	public SDPAPIException(String msgKey, Object arg, int code, String field)
	{
		this(arg == null ? msgKey : msgKey + " (" + arg + ")", code, field, true);
	}

	/**
	 * @param isMessageKey true when the message is a resource key, false when it is plain text
	 */
	public SDPAPIException(String message, int code, String field, boolean isMessageKey)
	{
		super(message != null ? message : DEFAULT_MESSAGES.getOrDefault(code, "Failed"));
		this.code = code;
		this.field = field;
		this.messageJSON = new JSONObject();
		messageJSON.put("status_code", code);
		messageJSON.put("type", "failed");
		messageJSON.put("message", getMessage());
		if (field != null)
		{
			messageJSON.put("field", field);
		}
	}

	public int getCode()
	{
		return code;
	}

	public String getField()
	{
		return field;
	}

	/**
	 * {"status_code", "type":"failed", "message"[, "field"]}
	 */
	public JSONObject getMessageJSON()
	{
		return new JSONObject(messageJSON.toString());
	}
}

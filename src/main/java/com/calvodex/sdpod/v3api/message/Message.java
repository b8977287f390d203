package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/**
 * One message of an operation: {"status_code", "type", "message"[, "field"]}.
 */
public class Message
{
	private final MessageType type;

	private final JSONObject messageJSON;

	Message(MessageType type, int statusCode, String message, String field)
	{
		this.type = type;
		this.messageJSON = new JSONObject();
		messageJSON.put("status_code", statusCode);
		messageJSON.put("type", type == MessageType.SUCCESS ? "success" : "failed");
		messageJSON.put("message", message);
		if (field != null)
		{
			messageJSON.put("field", field);
		}
	}

	MessageType getType()
	{
		return type;
	}

	/**
	 * The message as JSON; callers read "message" and "field".
	 */
	public JSONObject getMessageJSON()
	{
		return messageJSON;
	}
}

package com.calvodex.servicedesk.sdpapi;

/**
 * A failed v2 API operation. The message is the text shown to the client (MessageUtil makes it
 * from a resource key).
 */
public class SDPAPIException extends Exception
{
	public SDPAPIException(String message)
	{
		super(message);
	}
}

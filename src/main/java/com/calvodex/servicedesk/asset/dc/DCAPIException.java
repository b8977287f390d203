package com.calvodex.servicedesk.asset.dc;

/**
 * A call to the UEM (endpoint management) server that gave no usable answer: the server refused
 * the key, does not know the user, or answered something the caller cannot use.
 */
public class DCAPIException extends Exception
{
	private Long errorCode;

	public DCAPIException()
	{
		super("The UEM server gave no usable answer");
	}

	public DCAPIException(String message, Long errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public Long getErrorCode()
	{
		return errorCode;
	}
}

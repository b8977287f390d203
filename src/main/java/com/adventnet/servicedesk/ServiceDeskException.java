package com.adventnet.servicedesk;

/**
 * A failure of a service desk operation.
 */
public class ServiceDeskException extends Exception
{
	public ServiceDeskException(String message)
	{
		super(message);
	}

	public ServiceDeskException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

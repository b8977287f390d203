package com.adventnet.servicedesk;

/**
 * A failure of a service desk operation.
 */
public class ServiceDeskException extends Exception
{
	private int errorCode;

	public ServiceDeskException(String message)
	{
		super(message);
	}

	public ServiceDeskException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The number of the error (see ServiceDeskUtil.getAdventNetErrorCode).
	 */
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}

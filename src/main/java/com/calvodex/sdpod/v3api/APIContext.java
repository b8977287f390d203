package com.calvodex.sdpod.v3api;

/**
 * The API request being run on this thread. In-process calls nest: the framework sets the inner
 * request and restores the outer one when the inner one ends.
 */
public class APIContext
{
	private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

	public static APIRequest getAPIRequest()
	{
		return CURRENT.get();
	}

	/**
	 * Sets the current request and returns the one it replaces.
	 */
	public static APIRequest setAPIRequest(APIRequest request)
	{
		APIRequest previous = CURRENT.get();
		if (request == null)
		{
			CURRENT.remove();
		}
		else
		{
			CURRENT.set(request);
		}
		return previous;
	}
}

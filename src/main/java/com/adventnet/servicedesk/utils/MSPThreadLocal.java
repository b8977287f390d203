package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP account details the running thread works for (keys as the callers number them, e.g.
 * "1" the account id, "15" the request).
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<HashMap> DETAILS = new ThreadLocal<HashMap>();

	public static HashMap get()
	{
		return DETAILS.get();
	}

	public static void set(HashMap details)
	{
		DETAILS.set(details);
	}
}

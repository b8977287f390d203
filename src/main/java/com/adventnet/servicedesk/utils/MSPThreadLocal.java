package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the running request or task kept for the MSP edition's helpers, by key ("15": the
 * HttpServletRequest).
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<Map> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static Map get()
	{
		return VALUES.get();
	}

	// Scanned XML import: the account of the scanned file ("1" its id).

	public static void set(Map values)
	{
		VALUES.set(values);
	}
}

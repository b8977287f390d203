package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the running request kept for the MSP edition's helpers, by key ("15": the
 * HttpServletRequest).
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<Map> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static Map get()
	{
		return VALUES.get();
	}
}

package com.adventnet.servicedesk.asset.discovery;

/**
 * IPv4 addresses as the asset tables keep them: one number.
 */
public class IpUtil
{
	/**
	 * The dotted form (a.b.c.d) of an address kept as a number.
	 */
	public static String convertAddr(Long address)
	{
		long value = address.longValue();
		return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
	}
}

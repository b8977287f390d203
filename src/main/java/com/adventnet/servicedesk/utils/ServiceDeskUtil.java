package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

/**
 * Common helpers of the service desk: the signed-in user, licence facts, settings and lookups.
 * Holds only the members that the code calls.
 */
public class ServiceDeskUtil
{
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

	private static ServiceDeskUtil sdUtil = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return sdUtil;
	}
}

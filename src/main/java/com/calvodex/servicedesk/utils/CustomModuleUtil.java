package com.calvodex.servicedesk.utils;

import java.util.logging.Logger;

/**
 * Modules that admins define themselves.
 */
public class CustomModuleUtil
{
	private static Logger logger = Logger.getLogger(CustomModuleUtil.class.getName());

	/**
	 * Marks the custom modules active: this program has none to define, so there is nothing to mark.
	 */
	public static void updateCustomModuleActiveDetails()
	{
		logger.fine("No custom modules");
	}
}

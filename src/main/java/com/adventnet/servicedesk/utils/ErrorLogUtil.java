package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The system log of administrative actions: each entry goes to the program's log.
 */
public class ErrorLogUtil
{
	private static Logger logger = Logger.getLogger(ErrorLogUtil.class.getName());

	private static ErrorLogUtil errorLogUtil = new ErrorLogUtil();

	public static ErrorLogUtil getInstance()
	{
		return errorLogUtil;
	}

	/**
	 * Logs one action, e.g. module "Admin", sub-module "Organization Roles", "Deleted Orgrole:x".
	 *
	 * @param details further text, may be empty
	 * @param category the kind of entry, as the caller numbers it
	 * @param operation the operation, as the caller numbers it (the role screens use 1 add,
	 * 2 update, 3 delete)
	 */
	public void populateCommonSystemLog(String module, String subModule, String message, String details, Integer category, Integer operation)
	{
		logger.log(Level.INFO, "{0} / {1}: {2} {3} (category {4}, operation {5}, user {6})", new Object[] {module, subModule, message, details, category, operation, ServiceDeskUtil.getInstance().getUserId()});
	}
}

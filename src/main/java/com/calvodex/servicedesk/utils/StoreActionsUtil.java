package com.calvodex.servicedesk.utils;

import java.util.logging.Logger;

/**
 * The service that collects the actions users perform, for the StoreActions task to store. This
 * program records no such actions, so it only starts and stops.
 */
public class StoreActionsUtil
{
	private static Logger logger = Logger.getLogger(StoreActionsUtil.class.getName());

	private static StoreActionsUtil storeActionsUtil = new StoreActionsUtil();

	public static StoreActionsUtil getInstance()
	{
		return storeActionsUtil;
	}

	public void startService()
	{
		logger.info("Actions service started");
	}

	public void stopService()
	{
		logger.info("Actions service stopped");
	}
}

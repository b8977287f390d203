package com.calvodex.servicedesk.utils;

import java.util.logging.Logger;

/**
 * The service that counts sign-ins by browser, for the StoreBrowserLogin task to store. This
 * program counts none, so stopping it has nothing to store.
 */
public class BrowserCountUtil
{
	private static Logger logger = Logger.getLogger(BrowserCountUtil.class.getName());

	private static BrowserCountUtil browserCountUtil = new BrowserCountUtil();

	public static BrowserCountUtil getInstance()
	{
		return browserCountUtil;
	}

	public void stopService()
	{
		logger.info("Browser count service stopped");
	}
}

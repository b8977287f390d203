// Stand-in for the analytics (reports) integration library: the integration is not configured; its texts are their keys and its mails are only logged.
package com.calvodex.zrmeinteg.framework;

import java.util.logging.Logger;

public class ZRMEFrameWorkHandler
{
	private static Logger logger = Logger.getLogger(ZRMEFrameWorkHandler.class.getName());

	private static final ZRMEFrameWorkHandler HANDLER = new ZRMEFrameWorkHandler();

	public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL()
	{
		return HANDLER;
	}

	public String getResourceBuldleString(String key)
	{
		return key;
	}

	public void sendMailNotification(String to, String subject, String body, boolean isHtml)
	{
		logger.info("Analytics integration mail to " + to + " not sent (not configured): " + subject);
	}
}

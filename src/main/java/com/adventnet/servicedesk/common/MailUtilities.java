package com.adventnet.servicedesk.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.servicedesk.mail.sender.SenderStatistics;

/**
 * Mail helpers shared by the modules.
 */
public class MailUtilities
{
	private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

	private static MailUtilities mailUtilities = new MailUtilities();

	public static MailUtilities getInstance()
	{
		return mailUtilities;
	}

	/**
	 * Logs the mails of all helpdesks sent and failed since the start.
	 */
	public void logSendingStats()
	{
		long[] counts = SenderStatistics.getStats(null, true);
		logger.log(Level.INFO, "Mails of all helpdesks: {0} sent, {1} failed", new Object[] {counts[0], counts[1]});
	}
}

package com.calvodex.servicedesk.mail.sender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mails each helpdesk handed to the outgoing mail server since the start: how many were sent
 * and how many failed (NotificationFactory counts each one).
 */
public class SenderStatistics
{
	private static Logger logger = Logger.getLogger(SenderStatistics.class.getName());

	private static final Map<Long, AtomicLongArray> STATS = new ConcurrentHashMap<Long, AtomicLongArray>();

	/**
	 * Counts a mail of the helpdesk as sent or failed.
	 */
	public static void addStat(Long helpdeskId, boolean sent)
	{
		STATS.computeIfAbsent(helpdeskId, id -> new AtomicLongArray(2)).incrementAndGet(sent ? 0 : 1);
	}

	/**
	 * The mails sent and failed, of the helpdesk, or of all helpdesks with all.
	 */
	public static long[] getStats(Long helpdeskId, boolean all)
	{
		long[] counts = new long[2];
		for(Map.Entry<Long, AtomicLongArray> entry : STATS.entrySet())
		{
			if(all || entry.getKey().equals(helpdeskId))
			{
				counts[0] += entry.getValue().get(0);
				counts[1] += entry.getValue().get(1);
			}
		}
		return counts;
	}

	public static void logStats(Long helpdeskId)
	{
		long[] counts = getStats(helpdeskId, false);
		logger.log(Level.INFO, "Mails of helpdesk {0}: {1} sent, {2} failed", new Object[] {helpdeskId, counts[0], counts[1]});
	}
}

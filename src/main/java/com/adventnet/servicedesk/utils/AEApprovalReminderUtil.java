package com.adventnet.servicedesk.utils;

import java.util.Properties;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;

/**
 * The daily reminders of pending approvals and clarifications.
 */
public class AEApprovalReminderUtil
{
	private static AEApprovalReminderUtil aeApprovalReminderUtil = new AEApprovalReminderUtil();

	public static AEApprovalReminderUtil getInstance()
	{
		return aeApprovalReminderUtil;
	}

	/**
	 * Runs the reminder task daily at the hour and minute on the schedule: the clarification
	 * reminder (ApprovalClarificationReminderTemplate) for ApprovalClarificationReminderSchedule_*,
	 * else the approval reminder (ApprovalReminderTemplate).
	 */
	public void scheduleDaily(String scheduleName, int hour, int minute) throws Exception
	{
		Properties schedule = new Properties();
		schedule.put("workflowName", scheduleName.startsWith("ApprovalClarification") ? "ApprovalClarificationReminderTemplate" : "ApprovalReminderTemplate");
		schedule.put("scheduleType", "Daily");
		schedule.put("scheduleName", scheduleName);
		schedule.put("timeOfDay", CalendarScheduler.getConvertedTime(hour, minute));
		new CalendarScheduler().addSchedule(schedule);
	}
}

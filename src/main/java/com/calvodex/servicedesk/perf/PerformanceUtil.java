package com.calvodex.servicedesk.perf;

import java.util.Properties;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;

/**
 * Upkeep of the database and the server: statistics, disk space and log sizes, daily backups of
 * a postgres database, and the banners that ask admins to turn them on.
 */
public class PerformanceUtil
{
	/**
	 * Updates the database statistics (UpdateDBStatisticsTemplate) "Daily" or "Weekly" on the day
	 * (1 is Sunday), at the minutes after midnight.
	 */
	public static void scheduleUpdateDBStatisticsTask(String frequency, long minutes, int dayOfWeek) throws Exception
	{
		Properties schedule = new Properties();
		schedule.put("workflowName", "UpdateDBStatisticsTemplate");
		schedule.put("scheduleType", frequency.substring(0, 1).toUpperCase() + frequency.substring(1).toLowerCase());
		schedule.put("scheduleName", "UpdateDBStatisticsSchedule");
		schedule.put("timeOfDay", CalendarScheduler.getConvertedTime(0, (int) minutes));
		if(dayOfWeek > 0)
		{
			schedule.put("dayOfWeek", dayOfWeek);
		}
		new CalendarScheduler().addSchedule(schedule);
	}

	/**
	 * Schedules the check of the free disk space and the log files' size.
	 */
	public static void scheduleDiskSpaceLogFileSizeNotification() throws Exception
	{
		AdminUtil.getInstance().scheduleTask("DiskSpaceLogFileSizeNotificationTemplate", "DiskSpaceLogFileSizeNotificationSchedule", "CommonActivities");
	}

	/**
	 * Schedules the daily backup of a postgres database; other databases are not backed up so.
	 */
	public static void scheduleDailyPgBackUp() throws Exception
	{
		if("postgres".equals(ConnectionUtil.getActiveDBServer()))
		{
			AdminUtil.getInstance().scheduleTask("DailyPgBackUpTemplate", "DailyPgBackUpSchedule", "CommonActivities");
		}
	}

	/**
	 * Whether admins are asked to turn the statistics update on: it is "off" for this database.
	 */
	public static boolean showUpdateDBStatisticsBanner() throws Exception
	{
		return "off".equalsIgnoreCase(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue(ConnectionUtil.getActiveDBServer().toLowerCase(), "UpdateDBStatistics"));
	}

	/**
	 * Whether admins are asked to set up the antivirus scan of attachments: it is off (GlobalConfig
	 * ENABLE_AV of SECURITY_SETTINGS).
	 */
	public static boolean showAntiVirusCustomizationBanner() throws Exception
	{
		return !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"));
	}
}

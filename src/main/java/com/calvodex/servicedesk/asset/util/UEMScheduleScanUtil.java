package com.calvodex.servicedesk.asset.util;

import java.util.TimeZone;

import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

/**
 * The inventory scan schedule of the UEM product, as the service desk shows and keeps it.
 */
public class UEMScheduleScanUtil
{
	/**
	 * The zone as the schedule screens list it, its offset from GMT now and its name, e.g.
	 * "(GMT+05:30) India Standard Time".
	 */
	public static String getTimeZoneDisplayName(TimeZone timeZone)
	{
		int minutes = Math.abs(timeZone.getOffset(System.currentTimeMillis())) / 60000;
		String sign = timeZone.getOffset(System.currentTimeMillis()) < 0 ? "-" : "+";
		return String.format("(GMT%s%02d:%02d) %s", sign, minutes / 60, minutes % 60, timeZone.getDisplayName());
	}

	/**
	 * Keeps the service desk's record of the inventory scan schedule the UEM server runs (the
	 * DCParameters UEM_SCHEDULE_TASK_ID and UEM_SCHEDULE_JOB_ID, empty without a job) in step with
	 * the server's.
	 */
	public static void synchScheduleInstanceWithUEM(Long taskID) throws Exception
	{
		Long jobID = DCAPIChannel.getInstance().getJobIDForSchedule(taskID);
		DCBundlingUtil.getInstance().setDCParameter("UEM_SCHEDULE_TASK_ID", String.valueOf(taskID));
		DCBundlingUtil.getInstance().setDCParameter("UEM_SCHEDULE_JOB_ID", jobID == null ? "" : String.valueOf(jobID));
	}
}

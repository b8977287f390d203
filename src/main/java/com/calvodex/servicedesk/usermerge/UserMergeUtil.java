package com.calvodex.servicedesk.usermerge;

import com.adventnet.servicedesk.admin.util.AdminUtil;

/**
 * Merging of duplicate users.
 */
public class UserMergeUtil
{
	private static UserMergeUtil userMergeUtil = new UserMergeUtil();

	public static UserMergeUtil getInstance()
	{
		return userMergeUtil;
	}

	/**
	 * Schedules the merge of duplicate users (UserMergeTemplate on UserMergeSchedule).
	 */
	public void enableUserMergeSchedule() throws Exception
	{
		AdminUtil.getInstance().scheduleTask("UserMergeTemplate", "UserMergeSchedule", "CommonActivities");
	}
}

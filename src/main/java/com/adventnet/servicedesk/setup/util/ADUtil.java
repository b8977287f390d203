package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ADAuthenticationUtil;

/**
 * Users imported from Active Directory.
 */
public class ADUtil
{
	private static ADUtil adUtil = new ADUtil();

	public static ADUtil getInstance()
	{
		return adUtil;
	}

	/**
	 * Whether the admins are asked to schedule the import of users from Active Directory: users
	 * sign in through it, and its import schedule (ADImportSchedule) does not run.
	 */
	public boolean scheduleBannerNeeded() throws Exception
	{
		return ADAuthenticationUtil.getInstance().isADAuthenticationEnabled() && !CalendarScheduler.isScheduleEnabled("ADImportSchedule");
	}
}

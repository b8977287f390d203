package com.adventnet.servicedesk.util;

import java.util.TimeZone;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The time zone of the server.
 */
public class TimeZoneUtil
{
	private static TimeZoneUtil timeZoneUtil = new TimeZoneUtil();

	public static TimeZoneUtil getInstance()
	{
		return timeZoneUtil;
	}

	/**
	 * The time zone the server ran in last (GlobalConfig Server_Timezone of Server_Properties); the
	 * first time, the one it runs in now is recorded.
	 */
	public String retrieveTimeZone() throws Exception
	{
		String timeZone = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		if(timeZone == null)
		{
			timeZone = TimeZone.getDefault().getID();
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Server_Timezone", "Server_Properties", timeZone);
		}
		return timeZone;
	}
}

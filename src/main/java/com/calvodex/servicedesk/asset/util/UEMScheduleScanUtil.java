package com.calvodex.servicedesk.asset.util;

import java.util.TimeZone;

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
}

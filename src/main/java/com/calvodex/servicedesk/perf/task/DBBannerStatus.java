package com.calvodex.servicedesk.perf.task;

import org.json.JSONObject;

import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;

/**
 * The banner on the database's settings that slow the server (an MSSQL database without read
 * committed snapshot isolation or with a small file autogrowth).
 */
public class DBBannerStatus
{
	private static DBBannerStatus dbBannerStatus = new DBBannerStatus();

	public static DBBannerStatus getInstance()
	{
		return dbBannerStatus;
	}

	/**
	 * {show_strip, rcsi_disabled, autogrowth_low}: the two settings as StabilityGlobalConfig
	 * RCSI_DISABLED and AUTOGROWTH_LOW of DBSettings record them; only MSSQL has them.
	 */
	public JSONObject getStatus() throws Exception
	{
		boolean mssql = "mssql".equals(ConnectionUtil.getActiveDBServer());
		StabilityGlobalConfigUtil config = StabilityGlobalConfigUtil.getInstance();
		boolean rcsiDisabled = mssql && "true".equals(config.getStabilityConfigValue("RCSI_DISABLED", "DBSettings"));
		boolean autogrowthLow = mssql && "true".equals(config.getStabilityConfigValue("AUTOGROWTH_LOW", "DBSettings"));
		return new JSONObject().put("show_strip", rcsiDisabled || autogrowthLow).put("rcsi_disabled", rcsiDisabled).put("autogrowth_low", autogrowthLow);
	}
}

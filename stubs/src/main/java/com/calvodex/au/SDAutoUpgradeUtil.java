// Stand-in for the maker's auto-upgrade service: upgrades are not fetched by this program, so auto-upgrade is off and has no banner to show.
package com.calvodex.au;

public class SDAutoUpgradeUtil
{
	private static final SDAutoUpgradeUtil SD_AUTO_UPGRADE_UTIL = new SDAutoUpgradeUtil();

	public static SDAutoUpgradeUtil getInstance()
	{
		return SD_AUTO_UPGRADE_UTIL;
	}

	public boolean isAUEnabled()
	{
		return false;
	}

	/**
	 * Whether users are told of a coming upgrade: never, none is fetched.
	 */
	public boolean showAUNotifyUserBanner()
	{
		return false;
	}

	/**
	 * Whether the admins are told that the upgrade server cannot be reached: never, it is not called.
	 */
	public boolean showNetworkConnectivityBanner()
	{
		return false;
	}
}

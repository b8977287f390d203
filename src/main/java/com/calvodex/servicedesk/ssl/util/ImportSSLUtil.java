package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The server's SSL certificate.
 */
public class ImportSSLUtil
{
	private static ImportSSLUtil importSSLUtil = new ImportSSLUtil();

	public static ImportSSLUtil getInstance()
	{
		return importSSLUtil;
	}

	/**
	 * Days until the certificate expires: the server serves http and has none, so it never does
	 * (Integer.MAX_VALUE).
	 */
	public int fetchNumberofDaysToExpiry()
	{
		return Integer.MAX_VALUE;
	}

	/**
	 * How many days before the expiry the admins are told to renew it (GlobalConfig
	 * RENEWAL_THRESHOLD_DAYS of SSL, 30 by default).
	 */
	public int getSSLRenewalThresholdInDays() throws Exception
	{
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("RENEWAL_THRESHOLD_DAYS", "SSL", "30").trim());
	}
}

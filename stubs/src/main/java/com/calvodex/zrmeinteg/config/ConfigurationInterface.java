// Stand-in for the analytics (reports) integration library: no analytics service is configured, so every setting is null and no URL is made.
package com.calvodex.zrmeinteg.config;

import java.util.logging.Logger;

public class ConfigurationInterface
{
	private static Logger logger = Logger.getLogger(ConfigurationInterface.class.getName());

	private static final ConfigurationInterface CONFIGURATION_INTERFACE = new ConfigurationInterface();

	public static ConfigurationInterface getInstance()
	{
		return CONFIGURATION_INTERFACE;
	}

	/**
	 * A setting of the integration (DBID, URL, ZROP, EmailID): none is configured.
	 */
	public static String getConfigDetails(String key)
	{
		logger.fine("The analytics integration is not configured: no " + key);
		return null;
	}

	/**
	 * A property of the integration (APLUS_DEMO_URL, DATA_SHEET_URL): none is configured.
	 */
	public String getPropertyValue(String key)
	{
		return null;
	}

	/**
	 * The client URL of the analytics service for the URL: the URL itself, no service is known.
	 */
	public String getZohoAnalyticsClientURL(String url)
	{
		return url;
	}

	/**
	 * False: no analytics service is integrated.
	 */
	public Object getZRIntegrationStatus()
	{
		return Boolean.FALSE;
	}
}

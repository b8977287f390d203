// Stand-in for the analytics (reports) integration library: the integration is not configured, so it asks for no authorisation.
package com.calvodex.zrmeinteg.config;

public class ZRConfigurator
{
	private static final ZRConfigurator ZR_CONFIGURATOR = new ZRConfigurator();

	public static ZRConfigurator getInstance()
	{
		return ZR_CONFIGURATOR;
	}

	/**
	 * Whether admins are asked to authorise the integration: never, it is not configured.
	 */
	public boolean showOAUTHAABanner()
	{
		return false;
	}
}

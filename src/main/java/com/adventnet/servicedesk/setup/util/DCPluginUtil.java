package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

/**
 * The UEM server as a plug-in of the service desk.
 */
public class DCPluginUtil
{
	private static DCPluginUtil dcPluginUtil = new DCPluginUtil();

	public static DCPluginUtil getInstance()
	{
		return dcPluginUtil;
	}

	/**
	 * True when a UEM server is integrated ("UEM Products" has its Basic action) and its
	 * settings were saved in plug-in mode (GlobalConfig DC_PLUGIN_MODE of DESKTOPCENTRAL).
	 */
	public boolean isDCSeverAndPluginEnabled() throws Exception
	{
		return IntegrationUtil.getInstance().isMEAppIntegrated(DCBundlingUtil.APPLICATION_DESKTOPCENTRAL)
				&& "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_PLUGIN_MODE", "DESKTOPCENTRAL"));
	}
}

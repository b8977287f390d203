package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * How clients reach the server.
 */
public class SDClientUtil
{
	/**
	 * The scheme of the links the server hands out (http or https), as the web server settings
	 * name it.
	 */
	public static String getRequestScheme() throws Exception
	{
		return ServiceDeskUtil.getInstance().getScheme();
	}
}

// Stand-in for the start-up framework's tray-icon information: how this server is reached (scheme http, port of sdp.port).
package com.adventnet.start;

import java.util.Properties;

/**
 * The web server facts that the start-up framework writes to conf/TrayIconInfo.xml; the embedded
 * server of this build serves plain HTTP on the port of sdp.port, so they come from there.
 */
public class TrayIconInfoParser
{
	private final String path;

	public TrayIconInfoParser(String path)
	{
		this.path = path;
	}

	/**
	 * RequestScheme and WebPort.
	 */
	public Properties getSystemInfo()
	{
		Properties properties = new Properties();
		properties.setProperty("RequestScheme", "http");
		properties.setProperty("WebPort", String.valueOf(Integer.getInteger("sdp.port", 8080)));
		return properties;
	}
}

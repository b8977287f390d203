package com.adventnet.servicedesk.asset.util;

/**
 * Remote control of workstations from the web browser.
 */
public class WebRemoteUtil
{
	/**
	 * The key of the user preference that hides the message on the remote control port in use.
	 */
	public static String wrPortUsed = "webRemotePortUsed";
}

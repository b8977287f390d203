package com.calvodex.servicedesk.sdpapi.util;

/**
 * Settings the API clients (the mobile app) are given.
 */
public class SDPAPIUtil
{
	private static SDPAPIUtil sdpAPIUtil = new SDPAPIUtil();

	public static SDPAPIUtil getInstance()
	{
		return sdpAPIUtil;
	}

	/**
	 * False: requests, whose closing may ask to confirm, are not part of this program.
	 */
	public boolean isCloseConfirmationEnabled()
	{
		return false;
	}
}

package com.calvodex.servicedesk.authentication.util;

import com.calvodex.servicedesk.security.SecurityUtil;

/**
 * Passwords typed in the settings screens, which the browser encrypts with the server's public
 * key as the sign-in page does.
 */
public class SDAuthUtil
{
	private static SDAuthUtil sdAuthUtil = new SDAuthUtil();

	public static SDAuthUtil getSDAuthHandler()
	{
		return sdAuthUtil;
	}

	/**
	 * The password as typed (a password sent as it is stays as it is).
	 */
	public String decryptPassword(String password)
	{
		return SecurityUtil.getInstance().decryptDataWithRSA(password);
	}
}

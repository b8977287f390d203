/*
 * Says whether AD sign-in is on by asking AuthenticationUtil, through one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.AuthenticationUtil;

/**
 * Sign-in through Active Directory.
 */
public class ADAuthenticationUtil
{
	/**
	 * Created once when the class loads; getInstance always returns this object.
	 */
	private static ADAuthenticationUtil adAuthenticationUtil = new ADAuthenticationUtil();

	public static ADAuthenticationUtil getInstance()
	{
		return adAuthenticationUtil;
	}

	public boolean isADAuthenticationEnabled() throws Exception
	{
		return AuthenticationUtil.isAdAuthEnabled();
	}
}

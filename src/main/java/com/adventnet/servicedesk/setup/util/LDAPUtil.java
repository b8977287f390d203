/*
 * One eagerly built shared instance answers whether LDAP sign-in is on, asking AuthenticationUtil
 * each time.
 */
package com.adventnet.servicedesk.setup.util;

import com.calvodex.servicedesk.utils.AuthenticationUtil;

/**
 * Sign-in through an LDAP directory.
 */
public class LDAPUtil
{
	private static LDAPUtil ldapUtil = new LDAPUtil();

	public static LDAPUtil getInstance()
	{
		return ldapUtil;
	}

	/**
	 * This class keeps no copy of the setting, so each call reads it anew.
	 */
	public boolean isLDAPAuthenticationEnabled() throws Exception
	{
		return AuthenticationUtil.isLdapAuthEnabled();
	}
}

// Stand-in for the sign-in framework's SAML settings: SAML sign-in is on only when the system property sdp.saml.enabled is true.
package com.adventnet.authentication.saml.util;

/**
 * SAML single sign-on settings.
 */
public class SamlUtil
{
	/**
	 * Whether sign-in through a SAML identity provider is offered.
	 */
	public static Boolean isSamlEnabled()
	{
		return Boolean.getBoolean("sdp.saml.enabled");
	}
}

// Stand-in for the sign-in framework's SAML settings: SAML sign-in is on only when the system property sdp.saml.enabled is true; the identity provider's logout address is sdp.saml.logout.url.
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

	public static SamlSettings getSamlSettings()
	{
		return new SamlSettings();
	}

	/**
	 * The settings of the identity provider.
	 */
	public static class SamlSettings
	{
		/**
		 * Where the identity provider signs users out (single logout), or null.
		 */
		public String getIdpSingleLogoutServiceUrl()
		{
			return System.getProperty("sdp.saml.logout.url");
		}
	}
}

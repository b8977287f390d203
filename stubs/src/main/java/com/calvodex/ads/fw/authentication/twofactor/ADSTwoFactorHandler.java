// Stand-in for the maker's two-factor authentication library: two-factor sign-in is on only when the system property sdp.tfa.enabled is true.
package com.calvodex.ads.fw.authentication.twofactor;

/**
 * Two-factor authentication settings.
 */
public class ADSTwoFactorHandler
{
	/**
	 * Whether a second factor is asked for after the password.
	 */
	public static boolean isTwoFactorAuthEnabled()
	{
		return Boolean.getBoolean("sdp.tfa.enabled");
	}
}

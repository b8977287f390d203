package com.adventnet.servicedesk.mesolutions.sso;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sign-in hand-offs to the pages of integrated products.
 */
public class SDPAuthenticationUtil
{
	private static SDPAuthenticationUtil sdpAuthenticationUtil = new SDPAuthenticationUtil();

	public static SDPAuthenticationUtil getInstance()
	{
		return sdpAuthenticationUtil;
	}

	/**
	 * The plug-in page's URL with the ticket of the user's session (parameter "ticket"), by which
	 * the integrated product opens the page for that user.
	 */
	public String appendTicketToPluginURL(String url, String sessionId)
	{
		return url + (url.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8);
	}
}

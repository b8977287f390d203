package com.calvodex.servicedesk.authentication.saml.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's side of SAML single sign-on.
 */
public class SDPSamlUtil
{
	private static SDPSamlUtil sdpSamlUtil = new SDPSamlUtil();

	public static SDPSamlUtil getInstance()
	{
		return sdpSamlUtil;
	}

	/**
	 * The address that starts a sign-in at the identity provider (SP-initiated).
	 */
	public Object getSamlRequestURI(HttpServletRequest request)
	{
		return request.getContextPath() + "/SamlRequestServlet";
	}
}

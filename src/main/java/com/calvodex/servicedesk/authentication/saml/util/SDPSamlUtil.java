package com.calvodex.servicedesk.authentication.saml.util;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

	/**
	 * Records the details of this service provider that the identity provider is given: its
	 * entity id (the web server's URL) and where it takes the identity provider's answer (GlobalConfig
	 * ENTITY_ID and ACS_URL of SamlSPDetails).
	 */
	public void constructSPDetails() throws Exception
	{
		String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENTITY_ID", "SamlSPDetails", url);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ACS_URL", "SamlSPDetails", url + "/SamlResponseServlet");
	}
}

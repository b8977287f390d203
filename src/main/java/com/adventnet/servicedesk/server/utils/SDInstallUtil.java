package com.adventnet.servicedesk.server.utils;

import java.io.File;

import org.w3c.dom.Element;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Facts of the installation's web server.
 */
public class SDInstallUtil
{
	/**
	 * The port of the web server: that of the first Connector of the server.xml, or, without that
	 * file, the one the server runs on (sdp.port).
	 */
	public static int getWebServerPort(String serverXmlPath) throws Exception
	{
		File serverXml = new File(serverXmlPath);
		if(!serverXml.exists())
		{
			return ServiceDeskUtil.getInstance().getPort();
		}
		Element connector = (Element) SecurityUtil.getDocumentBuilder().parse(serverXml).getElementsByTagName("Connector").item(0);
		return Integer.parseInt(connector.getAttribute("port"));
	}
}

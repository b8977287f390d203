/*
 * Starts the embedded server and checks over HTTP that a JSP renders its request parameter and
 * that *.do requests reach Struts, which answers 500 for an action it does not know; the server is
 * stopped even if a check fails.
 */
package com.adventnet.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

public class ServiceDeskServerTest
{
	@Test
	public void startServesTheWebAppAndStruts() throws Exception
	{
		ServiceDeskServer sds = new ServiceDeskServer();
		// Given 0, the port actually used is read back from getPort.
		sds.start(0);
		try
		{
			String base = "http://127.0.0.1:" + sds.getPort();
			HttpURLConnection con = (HttpURLConnection) new URL(base + "/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam").openConnection();
			assertEquals(200, con.getResponseCode());
			assertTrue(new String(con.getInputStream().readAllBytes()).contains(">sdp.admin.invalidparam<"));
			// *.do reaches the Struts ActionServlet, which has no action of that name
			con = (HttpURLConnection) new URL(base + "/nothing.do").openConnection();
			assertEquals(500, con.getResponseCode());
			assertTrue(new String(con.getErrorStream().readAllBytes()).contains("No action config found"));
			// server.home must be the absolute path of the server directory under the working
			// directory.
			assertEquals(System.getProperty("server.home"), new java.io.File("server").getAbsolutePath());
		}
		finally
		{
			sds.stop();
		}
	}
}

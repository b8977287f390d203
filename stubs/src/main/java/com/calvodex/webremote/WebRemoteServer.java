// Stand-in for the web remote (remote desktop) server: remote control of other machines is not part of this program, so starting it only logs that it does not run.
package com.calvodex.webremote;

import java.util.logging.Logger;

public class WebRemoteServer
{
	private static Logger logger = Logger.getLogger(WebRemoteServer.class.getName());

	public static void start(int port)
	{
		logger.info("The web remote server is not part of this program: not started on port " + port);
	}
}

package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Whether a port of this machine is free for a server to listen on.
 */
public class PortCheckerUtil
{
	private static PortCheckerUtil portCheckerUtil = new PortCheckerUtil();

	public static PortCheckerUtil getInstance()
	{
		return portCheckerUtil;
	}

	/**
	 * True when nothing listens on the port (it can be bound).
	 */
	public boolean checkPortAvailability(Integer port)
	{
		try(ServerSocket socket = new ServerSocket(port))
		{
			return true;
		}
		catch(IOException ex)
		{
			return false;
		}
	}
}

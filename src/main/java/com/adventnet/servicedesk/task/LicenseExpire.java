package com.adventnet.servicedesk.task;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shuts the server down when it must not run on (an incomplete restore, a wrong build, a missing
 * add-on licence).
 */
public class LicenseExpire
{
	private static Logger logger = Logger.getLogger(LicenseExpire.class.getName());

	private static LicenseExpire licenseExpire = new LicenseExpire();

	public static LicenseExpire getInstance()
	{
		return licenseExpire;
	}

	/**
	 * Stops the program (its shutdown stops the web server and the startup service), from a
	 * thread of its own so that the caller returns first.
	 */
	public void invokeShutDown()
	{
		logger.log(Level.SEVERE, "Shutting the server down");
		new Thread(() -> System.exit(1), "ShutDown").start();
	}
}

package com.calvodex.servicedesk.tools;

/**
 * Backups of the service desk.
 */
public class BackUp
{
	private static BackUp backUp = new BackUp();

	public static BackUp getInstance()
	{
		return backUp;
	}

	/**
	 * The password scheduled backups get until an admin sets one.
	 */
	public String getDefaultBackupPassword()
	{
		return "backup@123";
	}
}

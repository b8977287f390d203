/*
 * Hands out the default backup password by asking the shared BackUp instance for it.
 */
package com.adventnet.servicedesk.tools;

import com.calvodex.servicedesk.tools.BackUp;

/**
 * Backups of the service desk.
 */
public class SDBackUp
{
	public String getDefaultBackupPassword() throws Exception
	{
		return BackUp.getInstance().getDefaultBackupPassword();
	}
}

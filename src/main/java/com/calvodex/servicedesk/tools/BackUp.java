package com.calvodex.servicedesk.tools;

import java.security.SecureRandom;
import java.util.Base64;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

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
	 * The password scheduled backups get until an admin sets one: made at random once per
	 * installation and kept in GlobalConfig "-" of DEFAULT_BACKUP_PASSWORD.
	 */
	public synchronized String getDefaultBackupPassword() throws Exception
	{
		String password = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "DEFAULT_BACKUP_PASSWORD");
		if(password == null)
		{
			byte[] bytes = new byte[12];
			new SecureRandom().nextBytes(bytes);
			password = Base64.getUrlEncoder().encodeToString(bytes);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "DEFAULT_BACKUP_PASSWORD", password);
		}
		return password;
	}
}

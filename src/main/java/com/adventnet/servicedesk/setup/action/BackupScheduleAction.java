package com.adventnet.servicedesk.setup.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The password of the scheduled backups: kept in PasswordInfo, whose PASSWORDID is GlobalConfig
 * "-" of SCHEDULE_BACKUP_PASSWORD.
 */
public class BackupScheduleAction
{
	private static Logger logger = Logger.getLogger(BackupScheduleAction.class.getName());

	public void addScheduledBackupPassword(String password) throws Exception
	{
		Row row = new Row("PasswordInfo");
		row.set("DOMAINPASSWORD", password);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "SCHEDULE_BACKUP_PASSWORD", String.valueOf(row.get("PASSWORDID")));
	}

	/**
	 * Mails the backup password to the addresses; false when there are none or the mail fails.
	 *
	 * @param isUpdate whether an admin changed it (else the system set it)
	 * @param isDefault whether it is the default password
	 */
	public boolean sendNotificationForBackupPasswordUpdate(boolean isUpdate, String to, String password, boolean isDefault)
	{
		if(to == null || to.trim().isEmpty())
		{
			return false;
		}
		try
		{
			String body = (isDefault ? "The default password" : "A new password") + " of the scheduled backups has been " + (isUpdate ? "set by an administrator" : "configured by the system") + ": " + password;
			NotificationFactory.getInstance().sendMailNotification(to, "Password of the scheduled backups", body);
			return true;
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Cannot mail the backup password", ex);
			return false;
		}
	}
}

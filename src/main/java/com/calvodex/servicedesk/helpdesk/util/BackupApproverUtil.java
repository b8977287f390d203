package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Backup approvers: the users who receive and act on approvals for an approver who is away.
 */
public class BackupApproverUtil
{
	private static BackupApproverUtil backupApproverUtil = new BackupApproverUtil();

	public static BackupApproverUtil getInstance()
	{
		return backupApproverUtil;
	}

	/**
	 * Approver id to {"id", "name"} of the approver's backup, for the approvers away now. This
	 * program keeps no absences or backup settings, so no approver has a backup.
	 */
	public HashMap<Long, JSONObject> getApproverToBackupApproverMapAPI(APIRequest apiRequest, Long approverId)
	{
		return new HashMap<>();
	}

	/**
	 * Mails the original approver that the approval of the module's entity was sent to the
	 * backup, or that the backup approved or rejected it.
	 */
	public void notifyOriginalApprover(Long originalApproverId, Long backupApproverId, String module, Long moduleId, boolean actionTaken, boolean approved) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String email = sdUtil.getUserEMailID(originalApproverId);
		if (email == null || email.trim().isEmpty())
		{
			return;
		}
		SDResourceBundle bundle = new SDResourceBundle(originalApproverId);
		String action = !actionTaken ? "sent" : approved ? "approved" : "rejected";
		String entity = Entity.getByName(module).getAPIName() + " " + moduleId;
		String subject = MessageFormat.format(bundle.getString("api.mla.backup.mail.subject"), entity);
		String body = MessageFormat.format(bundle.getString("api.mla.backup.mail." + action), sdUtil.getUserName(originalApproverId), entity, sdUtil.getUserName(backupApproverId));
		NotificationFactory.getInstance().sendMailNotification(email, subject, body, null, "text/plain");
	}
}

/*
 * Runs as an engine task. It reads the JSON user object, builds either a reset-link mail or a
 * change-confirmation mail from the resource bundle, and sends it as plain text through
 * NotificationFactory. A missing address ends the task with only a warning. Any later failure is
 * rethrown as a TaskExecutionException.
 */
package com.adventnet.servicedesk.notification.task;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The task of template PasswordResetNotificationTemplate: mails the user of a password reset.
 * Its user object is a JSONObject {from, userId, username, email[, uuid, domain]}: from
 * "forgot_password" mails the reset link (/ResetPassword?token=uuid on the web server's URL),
 * "success_mail" tells that the password has been changed.
 */
public class PasswordResetNotificationTask implements Task
{
	private static Logger logger = Logger.getLogger(PasswordResetNotificationTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		JSONObject data = (JSONObject) context.getUserObject();
		// The default turns a missing key into "", so a missing and an empty address both skip
		// sending without throwing.
		String email = data.optString("email", "");
		if(email.isEmpty())
		{
			logger.log(Level.WARNING, "No e-mail address for user " + data.opt("userId"));
			return;
		}
		try
		{
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			SDResourceBundle bundle = new SDResourceBundle(Locale.getDefault());
			// getLong throws when userId is absent or not a number; the catch wraps that before
			// any mail is built.
			Long userId = data.getLong("userId");
			String name = sdUtil.getUserName(userId);
			String subject, body;
			// Any other value of from, including none, gets the success mail.
			if("forgot_password".equals(data.optString("from")))
			{
				// The uuid is URL-encoded so it stays one query value, e.g. "a b" becomes "a+b".
				// getString throws when uuid is absent.
				String link = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/ResetPassword?token=" + URLEncoder.encode(data.getString("uuid"), StandardCharsets.UTF_8);
				subject = bundle.getString("auth.forgotPassword.mail.subject");
				// The bundle text receives the name as {0}, the username as {1} and the link as
				// {2}.
				body = MessageFormat.format(bundle.getString("auth.forgotPassword.mail.body"), name, data.optString("username"), link);
			}
			else
			{
				subject = bundle.getString("auth.forgotPassword.success.mail.subject");
				body = MessageFormat.format(bundle.getString("auth.forgotPassword.success.mail.body"), name);
			}
			// No cc, and the sender address comes from the mail settings.
			NotificationFactory.getInstance().sendMailNotification(email, subject, body, null, "text/plain");
		}
		catch(Exception ex)
		{
			throw new TaskExecutionException("Password reset mail to user " + data.opt("userId") + " failed", ex);
		}
	}

	/**
	 * Nothing to stop, since all the work is done inside executeTask.
	 */
	@Override
	public void stopTask()
	{
	}
}

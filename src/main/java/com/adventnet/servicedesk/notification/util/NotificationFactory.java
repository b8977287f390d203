package com.adventnet.servicedesk.notification.util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Sends the service desk's mails over SMTP to the outgoing mail server of the settings:
 * GlobalConfig rows of category OutgoingMailServer, SERVER_NAME, PORT (25 when unset) and
 * SENDER_ADDRESS (the From address).
 */
public class NotificationFactory
{
	private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());

	private static NotificationFactory notificationFactory = new NotificationFactory();

	public static NotificationFactory getInstance()
	{
		return notificationFactory;
	}

	/**
	 * Sends the mail and returns its Message-ID.
	 *
	 * @param to addresses, comma separated
	 * @param cc addresses, comma separated, or null
	 * @param contentType text/plain or text/html
	 */
	public String sendMailNotification(String to, String subject, String body, String cc, String contentType) throws ServiceDeskException
	{
		try
		{
			GlobalConfigUtil config = GlobalConfigUtil.getInstance();
			String server = config.getGlobalConfigValue("SERVER_NAME", "OutgoingMailServer");
			if(server == null || server.trim().isEmpty())
			{
				throw new ServiceDeskException("Outgoing mail server is not configured");
			}
			String port = config.getGlobalConfigValue("PORT", "OutgoingMailServer");
			String sender = config.getGlobalConfigValue("SENDER_ADDRESS", "OutgoingMailServer");
			Properties props = new Properties();
			props.put("mail.smtp.host", server.trim());
			props.put("mail.smtp.port", port == null ? "25" : port.trim());
			props.put("mail.smtp.connectiontimeout", "20000");
			props.put("mail.smtp.timeout", "20000");
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(sender == null ? "servicedesk@" + server.trim() : sender));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if(cc != null && !cc.trim().isEmpty())
			{
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			message.setSubject(subject, "UTF-8");
			message.setText(body, "UTF-8", "text/html".equalsIgnoreCase(contentType) ? "html" : "plain");
			Transport.send(message);
			logger.info("Mail \"" + subject + "\" sent to " + to);
			return message.getMessageID();
		}
		catch(ServiceDeskException ex)
		{
			throw ex;
		}
		catch(MessagingException ex)
		{
			throw new ServiceDeskException("Mail to " + to + " could not be sent: " + ex.getMessage(), ex);
		}
		catch(Exception ex)
		{
			throw new ServiceDeskException("Mail settings cannot be read", ex);
		}
	}

	// Multi-level approvals: approval mails, kept as Notification rows

	/**
	 * Sends the mail of {"notification": {"title", "description", "db_description", "to": [...],
	 * "type"}, "fromID"} about the module's entity and keeps it as a Notification row. Title and
	 * descriptions are URL-encoded (UTF-8); db_description, the text kept, defaults to the
	 * description. Returns {"messageId", "notificationId"}.
	 */
	public HashMap<String, Object> persistNotificationJSON(JSONObject data, String module, Long moduleId) throws Exception
	{
		JSONObject notification = data.getJSONObject("notification");
		String title = URLDecoder.decode(notification.getString("title"), "UTF-8");
		String description = URLDecoder.decode(notification.getString("description"), "UTF-8");
		String dbDescription = notification.has("db_description") ? URLDecoder.decode(notification.getString("db_description"), "UTF-8") : description;
		JSONArray to = notification.getJSONArray("to");
		List<String> addresses = new ArrayList<>();
		for(int i = 0; i < to.length(); i++)
		{
			addresses.add(to.getString(i));
		}
		String messageId = sendMailNotification(String.join(",", addresses), title, description, null, "text/html");
		Row row = new Row("Notification");
		row.set("MODULE", module);
		row.set("MODULEID", moduleId);
		row.set("NOTIFICATIONTYPE", notification.optString("type", null));
		row.set("SENDERID", data.has("fromID") ? data.getLong("fromID") : null);
		row.set("TITLE", title);
		row.set("DESCRIPTION", dbDescription);
		row.set("TOADDRESS", String.join(",", addresses));
		row.set("MESSAGEID", messageId);
		row.set("NOTIFICATIONDATE", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().update(dobj);
		HashMap<String, Object> result = new HashMap<>();
		result.put("messageId", messageId);
		result.put("notificationId", row.get("NOTIFICATIONID"));
		return result;
	}
}

package com.adventnet.servicedesk.notification.util;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

/**
 * Sends the service desk's mails over SMTP to the outgoing mail server of the settings:
 * GlobalConfig rows of category OutgoingMailServer, SERVER_NAME, PORT (25 when unset) and
 * SENDER_ADDRESS (the From address). Notification templates (NotificationContent) give the
 * subject and body of a kind of mail; sent mails are recorded as Notification rows.
 */
public class NotificationFactory
{
	private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)\\}");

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
		return send(to, cc, subject, body, contentType, null, null, null);
	}

	/**
	 * Sends the plain-text mail and returns its Message-ID.
	 */
	public String sendMailNotification(String to, String subject, String body) throws ServiceDeskException
	{
		return send(to, null, subject, body, "text/plain", null, null, null);
	}

	/**
	 * Sends the mail, from the given address (null: the sender of the settings), with the
	 * attachments (SDeskAttachment ids) and the inline images (content id to file path, shown by
	 * "cid:" links of an HTML body), and returns its Message-ID.
	 */
	public String sendMailNotification(String to, String subject, String body, String cc, String contentType, String fromAddress, List<Long> attachmentIds, Map inlineImages) throws ServiceDeskException
	{
		return send(to, cc, subject, body, contentType, fromAddress, attachmentIds, inlineImages);
	}

	/**
	 * Sends the built mail (from the mail address of its user, when it names one) and returns
	 * its Message-ID.
	 */
	public String sendMail(OutgoingMail mail) throws Exception
	{
		String from = mail.getUserId() == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(mail.getUserId());
		return send(mail.getToAddress(), mail.getCcAddress(), mail.getTitle(), mail.getDescription(), mail.getContentType(), from, mail.getAttachmentIds(), mail.getInlineAttachments());
	}

	private String send(String to, String cc, String subject, String body, String contentType, String fromAddress, List<Long> attachmentIds, Map inlineImages) throws ServiceDeskException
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
			String sender = fromAddress != null && !fromAddress.trim().isEmpty() ? fromAddress : config.getGlobalConfigValue("SENDER_ADDRESS", "OutgoingMailServer");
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
			String subtype = "text/html".equalsIgnoreCase(contentType) ? "html" : "plain";
			if((attachmentIds == null || attachmentIds.isEmpty()) && (inlineImages == null || inlineImages.isEmpty()))
			{
				message.setText(body, "UTF-8", subtype);
			}
			else
			{
				Multipart related = new MimeMultipart("related");
				MimeBodyPart text = new MimeBodyPart();
				text.setText(body, "UTF-8", subtype);
				related.addBodyPart(text);
				if(inlineImages != null)
				{
					for(Object cid : inlineImages.keySet())
					{
						File image = new File(String.valueOf(inlineImages.get(cid)));
						if(image.isFile())
						{
							MimeBodyPart part = new MimeBodyPart();
							part.setDataHandler(new DataHandler(new FileDataSource(image)));
							part.setContentID("<" + cid + ">");
							part.setDisposition(MimeBodyPart.INLINE);
							related.addBodyPart(part);
						}
					}
				}
				if(attachmentIds != null)
				{
					for(Long attachmentId : attachmentIds)
					{
						MimeBodyPart part = new MimeBodyPart();
						part.attachFile(getAttachmentFile(attachmentId));
						related.addBodyPart(part);
					}
				}
				message.setContent(related);
			}
			boolean sent = false;
			try
			{
				Transport.send(message);
				sent = true;
			}
			finally
			{
				SenderStatistics.addStat(MDHThreadLocal.getHelpdesk(), sent);
			}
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
			throw new ServiceDeskException("Mail to " + to + " could not be made: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The stored file of the attachment (SDeskAttachment, FileInfo PATH under the server home).
	 */
	private File getAttachmentFile(Long attachmentId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
		query.addJoin(new Join("SDeskAttachment", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, 2));
		query.addSelectColumn(Column.getColumn("FileInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0));
		return new File(SDDataManager.getInstance().getRootDir() + DataAccessUtil.getInstance().get(query).getFirstValue("FileInfo", "PATH"));
	}

	// Notification templates and sent notifications

	/**
	 * The template of the kind of mail (NotificationContent row of the type) with the users it
	 * also goes to (EscalateToN rows of its ESCALATETOID).
	 */
	public DataObject getNotificationDetails(String notificationType) throws Exception
	{
		return getNotificationDetails(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
	}

	/**
	 * The template of this id, as getNotificationDetails(String) gives it.
	 */
	public DataObject getNotificationDetails(Long notificationContentId) throws Exception
	{
		return getNotificationDetails(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationContentId, 0));
	}

	private DataObject getNotificationDetails(Criteria criteria) throws Exception
	{
		DataObject details = DataAccessUtil.getInstance().get("NotificationContent", criteria);
		Object escalateToId = details.getFirstValue("NotificationContent", "ESCALATETOID");
		if(escalateToId != null)
		{
			details.merge(DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0)));
		}
		return details;
	}

	/**
	 * The subject and body (CONTENT) of the template of the type, each ${Table.COLUMN} filled
	 * with that column of the first row of the table in the data (empty when absent); null when
	 * there is no such template. Other $ words ($Link, $Comment) are left to the caller.
	 */
	public String[] getNotificationContent(String notificationType, DataObject data) throws Exception
	{
		DataObject template = getNotificationDetails(notificationType);
		if(!template.containsTable("NotificationContent"))
		{
			return null;
		}
		Row row = template.getFirstRow("NotificationContent");
		return new String[]{fill((String) row.get("SUBJECT"), data), fill((String) row.get("CONTENT"), data)};
	}

	private String fill(String text, DataObject data)
	{
		StringBuffer out = new StringBuffer();
		Matcher matcher = PLACEHOLDER.matcher(text == null ? "" : text);
		while(matcher.find())
		{
			Object value = data != null && data.containsTable(matcher.group(1)) ? data.getFirstValue(matcher.group(1), matcher.group(2)) : null;
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * Records a sent mail (Notification row: sender, title, text, Message-ID, addresses, time)
	 * and returns its id. The other arguments are not used here.
	 */
	public Long populateNotificationTable(Long notificationId, Long senderId, String title, String description, String type, String messageId, String recipients, String cc, Long moduleId, Long helpdeskId) throws Exception
	{
		Row row = new Row("Notification");
		row.set("SENDERID", senderId);
		row.set("TITLE", title);
		row.set("DESCRIPTION", description);
		row.set("MESSAGEID", messageId);
		row.set("TOADDRESS", recipients);
		row.set("NOTIFICATIONDATE", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		return (Long) DataAccessUtil.getInstance().add(dobj).getFirstValue("Notification", "NOTIFICATIONID");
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

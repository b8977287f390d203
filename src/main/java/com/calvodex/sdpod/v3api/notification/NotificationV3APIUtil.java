package com.calvodex.sdpod.v3api.notification;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications about an entity, sent as the v3 API sends them: a mail kept as a Notification
 * row of the entity's module.
 */
public class NotificationV3APIUtil
{
	private static NotificationV3APIUtil notificationV3APIUtil = new NotificationV3APIUtil();

	public static NotificationV3APIUtil getInstance()
	{
		return notificationV3APIUtil;
	}

	/**
	 * Mails the subject and description to the address and keeps the notification (with
	 * dbDescription as its text, when given) against the module's entity. Mail is the one channel.
	 */
	public void sendNotificationsUsingAPI(String subject, String description, String module, boolean isReply, Long moduleId, String notificationEntity, String type, String toAddress, String contentType, Object attachments, String channel, Object cc, String dbDescription, Object bcc) throws Exception
	{
		JSONObject notification = new JSONObject();
		notification.put("title", URLEncoder.encode(subject, "UTF-8"));
		notification.put("description", URLEncoder.encode(description, "UTF-8"));
		notification.put("db_description", URLEncoder.encode(dbDescription == null || dbDescription.isEmpty() ? description : dbDescription, "UTF-8"));
		notification.put("to", new JSONArray().put(toAddress));
		notification.put("type", type);
		NotificationFactory.getInstance().persistNotificationJSON(new JSONObject().put("notification", notification), module, moduleId);
	}

	/**
	 * The notification entity of the module an entity belongs to: notifications are one entity.
	 */
	public String getNotificationEntityBasedOnChild(String entityName)
	{
		return "notification";
	}
}

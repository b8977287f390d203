package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The mail templates (NotificationContent rows: NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT),
 * with $Variables the senders fill in.
 */
public class NotificationStringParser
{
	private static NotificationStringParser notificationStringParser = new NotificationStringParser();

	public static NotificationStringParser getInstance()
	{
		return notificationStringParser;
	}

	/**
	 * The subject of the template, or null when there is no such template.
	 */
	public String getSubjectConfiguration(String notificationType) throws Exception
	{
		Row row = getTemplateRow(notificationType);
		return row == null ? null : (String) row.get("SUBJECT");
	}

	/**
	 * The content of the template, or null when there is no such template.
	 */
	public String getContentConfiguration(String notificationType) throws Exception
	{
		Row row = getTemplateRow(notificationType);
		return row == null ? null : (String) row.get("CONTENT");
	}

	/**
	 * The NotificationContent row of the template, or null.
	 */
	public Row getTemplateRow(String notificationType) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
		return dobj.containsTable("NotificationContent") ? dobj.getFirstRow("NotificationContent") : null;
	}

	/**
	 * Whether the notification's template exists and is switched on.
	 */
	public boolean isNotificationEnabled(String notificationType) throws Exception
	{
		Row row = getTemplateRow(notificationType);
		return row != null && Boolean.TRUE.equals(row.get("ISENABLED"));
	}
}

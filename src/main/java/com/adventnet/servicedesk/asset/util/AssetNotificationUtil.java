package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Mails of assets that expire, whose warranty expires, or whose loan is due within the next days
 * of the type's GlobalConfig row of category AssetNotification (Notify_Asset_Expiry,
 * Notify_Asset_Warranty_Expiry, Notify_Loan_Expiry; no mail while it is unset). The mail is the
 * type's NotificationContent (when enabled), its $Assets the names of the assets; it goes to the
 * SDAdmins.
 */
public class AssetNotificationUtil
{
	private static Logger logger = Logger.getLogger(AssetNotificationUtil.class.getName());

	private static AssetNotificationUtil assetNotificationUtil = new AssetNotificationUtil();

	public static AssetNotificationUtil getInstance()
	{
		return assetNotificationUtil;
	}

	/**
	 * @param type Notify_Asset_Expiry (Resources EXPIRYDATE) or Notify_Asset_Warranty_Expiry
	 * (WARRANTYEXPIRY)
	 * @param fromUI unused: the same mail is sent either way
	 */
	public void checkAndSendNotification(String type, boolean fromUI) throws Exception
	{
		notifyExpiring(type, new SelectQueryImpl(Table.getTable("Resources")), "Resources", "Notify_Asset_Expiry".equals(type) ? "EXPIRYDATE" : "WARRANTYEXPIRY", null);
	}

	/**
	 * The loans not returned whose DUEDATE is near (Notify_Loan_Expiry).
	 */
	public void checkAndSendLoanExpiryNotification() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Loan"));
		query.addJoin(new Join("Loan", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
		notifyExpiring("Notify_Loan_Expiry", query, "Loan", "DUEDATE", new Criteria(Column.getColumn("Loan", "ISRETURNED"), Boolean.FALSE, 0));
	}

	private void notifyExpiring(String type, SelectQuery query, String table, String dateColumn, Criteria criteria) throws Exception
	{
		String days = GlobalConfigUtil.getInstance().getGlobalConfigValue(type, "AssetNotification");
		DataObject content = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, 0));
		if(days == null || !Boolean.TRUE.equals(content.getFirstValue("NotificationContent", "ISENABLED")))
		{
			return;
		}
		long now = System.currentTimeMillis();
		Criteria due = new Criteria(Column.getColumn(table, dateColumn), now, 5).and(new Criteria(Column.getColumn(table, dateColumn), now + Long.parseLong(days.trim()) * 86400000L, 7));
		query.setCriteria(criteria == null ? due : due.and(criteria));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		List<String> assets = new ArrayList<String>();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("Resources");
		while(it.hasNext())
		{
			assets.add((String) it.next().get("RESOURCENAME"));
		}
		List<String> to = new ArrayList<String>();
		for(Long userId : ServiceDeskUtil.getInstance().getSDAdminListForITDesk())
		{
			String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
			if(email != null && !email.isEmpty())
			{
				to.add(email);
			}
		}
		if(assets.isEmpty() || to.isEmpty())
		{
			return;
		}
		Row mail = content.getFirstRow("NotificationContent");
		NotificationFactory.getInstance().sendMailNotification(String.join(",", to), (String) mail.get("SUBJECT"), ((String) mail.get("CONTENT")).replace("$Assets", String.join(", ", assets)), null, "text/html");
		logger.log(Level.INFO, "{0}: {1} assets mailed", new Object[] {type, assets.size()});
	}
}

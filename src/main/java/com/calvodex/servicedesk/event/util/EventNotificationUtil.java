package com.calvodex.servicedesk.event.util;

import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Product news and security advisories pulled for the admins (EventNotification: ITEMCATEGORY,
 * TITLE, DESCRIPTION, LINK, IMPACTED_BUILD, CREATEDTIME) and whether each user read them
 * (EventNotificationUser: ISREAD).
 */
public class EventNotificationUtil
{
	private static EventNotificationUtil eventNotificationUtil = new EventNotificationUtil();

	public static EventNotificationUtil getInstance()
	{
		return eventNotificationUtil;
	}

	/**
	 * Records the time zone in which event times are shown: the server's (GlobalConfig
	 * VIEWABLE_TIMEZONE of EventNotification).
	 */
	public void updateViewableTimezone() throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("VIEWABLE_TIMEZONE", "EventNotification", TimeZone.getDefault().getID());
	}

	/**
	 * Whether events are pulled in testing mode (GlobalConfig IS_TESTING of EventNotification).
	 */
	public Boolean fetchIsTesting() throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_TESTING", "EventNotification"));
	}

	public Boolean isBaseTablePopulated() throws Exception
	{
		return DataAccessUtil.getInstance().get("EventNotification", (Criteria) null).containsTable("EventNotification");
	}

	/**
	 * Whether the user (any user for null) has events.
	 */
	public Boolean isPersonalizedTablePopulated(Object userId) throws Exception
	{
		return DataAccessUtil.getInstance().get("EventNotificationUser", userId == null ? null : new Criteria(Column.getColumn("EventNotificationUser", "USERID"), userId, 0)).containsTable("EventNotificationUser");
	}

	/**
	 * Schedules the pull of events (EventNotificationTemplate on EventNotificationSchedule).
	 */
	public void eventSchedule() throws Exception
	{
		AdminUtil.getInstance().scheduleTask("EventNotificationTemplate", "EventNotificationSchedule", "CommonActivities");
	}

	/**
	 * The events for the user, the latest first: {productUpdate: [{recentUpdate: [{ID,
	 * itemCategory, Title, Description, link, impacted_build, isread}]}]}.
	 *
	 * @param request unused
	 */
	public JSONObject eventOverall(Long userId, HttpServletRequest request) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("EventNotification"));
		query.addSelectColumn(Column.getColumn("EventNotification", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("EventNotification", "CREATEDTIME"), false));
		DataObject read = DataAccessUtil.getInstance().get("EventNotificationUser", new Criteria(Column.getColumn("EventNotificationUser", "USERID"), userId, 0).and(new Criteria(Column.getColumn("EventNotificationUser", "ISREAD"), Boolean.TRUE, 0)));
		JSONArray updates = new JSONArray();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("EventNotification");
		while(it.hasNext())
		{
			Row row = it.next();
			JSONObject update = new JSONObject().put("ID", String.valueOf(row.get("EVENTID"))).put("itemCategory", row.get("ITEMCATEGORY")).put("Title", row.get("TITLE")).put("Description", row.get("DESCRIPTION"));
			update.put("link", row.get("LINK")).put("impacted_build", row.get("IMPACTED_BUILD"));
			update.put("isread", read.getRow("EventNotificationUser", new Criteria(Column.getColumn("EventNotificationUser", "EVENTID"), row.get("EVENTID"), 0)) != null);
			updates.put(update);
		}
		return new JSONObject().put("productUpdate", new JSONArray().put(new JSONObject().put("recentUpdate", updates)));
	}
}

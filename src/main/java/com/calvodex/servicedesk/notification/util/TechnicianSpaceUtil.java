/*
 * Reports on the technicians' notification space: whether a GlobalConfig flag switches it on, and
 * how many event notifications a user has not read, counted from EventNotificationUser rows.
 */
package com.calvodex.servicedesk.notification.util;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The technicians' notification space.
 */
public class TechnicianSpaceUtil
{
	private static TechnicianSpaceUtil technicianSpaceUtil = new TechnicianSpaceUtil();

	public static TechnicianSpaceUtil getInstance()
	{
		return technicianSpaceUtil;
	}

	/**
	 * Whether it is on (GlobalConfig IS_ENABLED of TechnicianSpace "true").
	 */
	public boolean isTSEnabled() throws Exception
	{
		// Any stored value other than exactly "true", null included, reads as off.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "TechnicianSpace"));
	}

	/**
	 * {notifCount}: the user's unread events (EventNotificationUser).
	 */
	public JSONObject getNotificationCount(Long userId) throws Exception
	{
		// Both conditions must hold: only rows of this user, and of those only the ones marked
		// unread.
		Criteria unread = new Criteria(Column.getColumn("EventNotificationUser", "USERID"), userId, 0).and(new Criteria(Column.getColumn("EventNotificationUser", "ISREAD"), Boolean.FALSE, 0));
		return new JSONObject().put("notifCount", Integer.valueOf(DataAccessUtil.getInstance().get("EventNotificationUser", unread).size("EventNotificationUser")));
	}
}

package com.calvodex.servicedesk.utils;

import java.security.SecureRandom;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The keys handed out at sign-in (AUTHTOKEN), one per user and device, kept in MobileAuthKey. The
 * session signed in with a key carries the device's id, so that
 * signing out with the key ends that session too.
 */
public class MobileAuthKeyUtil
{
	private static Logger logger = Logger.getLogger(MobileAuthKeyUtil.class.getName());

	/** Session attribute: the device id the session was signed in from. */
	public static final String DEVICE_UID_ATTRIBUTE = "DEVICE_UID";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A new key for the user on the device; it replaces the device's earlier key.
	 */
	public static String generateMobileAuthKey(Long userId, String deviceUid) throws Exception
	{
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for(byte b : bytes)
		{
			key.append(String.format("%02X", b));
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MobileAuthKey", "USERID"), userId, 0).and(new Criteria(Column.getColumn("MobileAuthKey", "DEVICEUID"), deviceUid, 0)));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("MobileAuthKey");
		row.set("USERID", userId);
		row.set("AUTHKEY", key.toString());
		row.set("DEVICEUID", deviceUid);
		row.set("CREATEDTIME", System.currentTimeMillis());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return key.toString();
	}

	/**
	 * Drops the key of the device and ends the sessions signed in with it. False when there is no
	 * such key for the device.
	 */
	public static boolean removeMobileAuthKey(String authKey, String deviceUid) throws Exception
	{
		if(authKey == null || authKey.isEmpty() || deviceUid == null)
		{
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn("MobileAuthKey", "AUTHKEY"), authKey, 0).and(new Criteria(Column.getColumn("MobileAuthKey", "DEVICEUID"), deviceUid, 0));
		DataObject dobj = DataAccessUtil.getInstance().get("MobileAuthKey", criteria);
		if(!dobj.containsTable("MobileAuthKey"))
		{
			return false;
		}
		Long userId = (Long) dobj.getFirstRow("MobileAuthKey").get("USERID");
		DataAccessUtil.getInstance().delete(criteria);
		new LoginUtil().endSessions(userId, DEVICE_UID_ATTRIBUTE, deviceUid);
		logger.info("Key of user " + userId + " on device " + deviceUid + " removed");
		return true;
	}
}

package com.calvodex.sdpod.v3api.utils;

import java.util.HashSet;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * User helpers of the v3 API: technicians whose sync to the UEM server failed wait in the
 * backlog (SDPDCTechnicianSyncBacklog) until it is replayed.
 */
public class UserAPIUtil
{
	private static UserAPIUtil userAPIUtil = new UserAPIUtil();

	public static UserAPIUtil getInstance()
	{
		return userAPIUtil;
	}

	/**
	 * Puts the user into the backlog, once.
	 */
	public void addUserToDCBacklog(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userId, 0);
		DataObject backlog = DataAccessUtil.getInstance().get("SDPDCTechnicianSyncBacklog", criteria);
		if(!backlog.containsTable("SDPDCTechnicianSyncBacklog"))
		{
			Row row = new Row("SDPDCTechnicianSyncBacklog");
			row.set("USERID", userId);
			backlog.addRow(row);
			DataAccessUtil.getInstance().update(backlog);
		}
	}

	/**
	 * Puts the user of the user's rows (AaaLogin or AaaUser) into the backlog.
	 */
	public void addUserToDCBacklog(DataObject userDobj) throws Exception
	{
		Row row = userDobj.containsTable("AaaLogin") ? userDobj.getFirstRow("AaaLogin") : userDobj.getFirstRow("AaaUser");
		addUserToDCBacklog((Long) row.get("USER_ID"));
	}

	/**
	 * Deletes what the users share across portals: their contact details (AaaUserContactInfo and
	 * its AaaContactInfo rows).
	 *
	 * @param deletedBy who deletes them (e.g. "SDCrew"); the other arguments are not used
	 */
	public void deleteUserCommonDetails(Object apiRequest, Long[] userIds, String deletedBy, Object transientObj, Object params, Object navigationInfo, Entity userEntity) throws Exception
	{
		DataObject contacts = DataAccessUtil.getInstance().get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userIds, 8));
		java.util.Iterator<Row> it = contacts.getRows("AaaUserContactInfo");
		while(it.hasNext())
		{
			Object contactId = it.next().get("CONTACTINFO_ID");
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactId, 0));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, 0));
		}
	}

	/**
	 * The user fields the v3 API answers (the user entity's fields; the user's sites are the
	 * field "associated_sites" here).
	 */
	public Set<String> getAllowedAPIKeys()
	{
		Set<String> keys = new HashSet<String>();
		for(Field field : Entity.getByName("user").getFields())
		{
			keys.add(field.getName());
		}
		keys.add("associated_sites");
		return keys;
	}
}

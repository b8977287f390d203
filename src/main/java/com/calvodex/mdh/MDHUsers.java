/*
 * Tells whether a user is a technician by joining the login, account and authorized-role tables
 * for that user id, and checking whether any role row comes back; callers share the one instance
 * from getInstance.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Users of the helpdesk.
 */
public class MDHUsers
{
	private static MDHUsers mdhUsers = new MDHUsers();

	public static MDHUsers getInstance()
	{
		return mdhUsers;
	}

	/**
	 * Whether the user is a technician: an account with at least one authorized role
	 * (requesters have none).
	 */
	public boolean isPortalTechnician(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		// True only when at least one SDAuthorizedRole row matched, so a user without a login, an
		// account or any role gives false.
		return DataAccessUtil.getInstance().get(query).containsTable("SDAuthorizedRole");
	}
}

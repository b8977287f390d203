// Stand-in for the sign-in framework's account lookup: the login and account rows of a login name in a domain, from the AAA tables.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Accounts of the AAA tables.
 */
public class AuthDBUtil
{
	/**
	 * The AaaLogin row of the login name (case ignored) in the domain ("-", empty or null: a
	 * local account) with its AaaAccount row, if any; empty when there is no such login. Every
	 * account here belongs to the one service, "System".
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.setCriteria(AuthUtil.getLoginCriteria(loginName, domainName));
		return DataAccess.get(query);
	}
}

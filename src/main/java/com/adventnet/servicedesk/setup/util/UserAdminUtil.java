package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Lookups of users for the administration pages.
 */
public class UserAdminUtil
{
	private static UserAdminUtil userAdminUtil = new UserAdminUtil();

	public static UserAdminUtil getInstance()
	{
		return userAdminUtil;
	}

	/**
	 * The users (AaaUser, with their AaaLogin) whose e-mail address is this one, case ignored.
	 * A single-helpdesk installation has no PortalUsers rows, so none are given.
	 *
	 * @param isPasswordResetLink whether the lookup is for a password reset link
	 */
	public DataObject getAllPortalUserDO(String email, Boolean isPasswordResetLink) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
		query.addJoin(new Join("AaaUserContactInfo", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The site of the user (UserSiteMapping), or null.
	 */
	public Long getUserSite(Long userId) throws Exception
	{
		Object siteId = DBUtilities.getInstance().getResultObject("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0), "SITEID");
		return siteId == null ? null : ((Number) siteId).longValue();
	}

	// Multi-level approvals: the users org roles 1 and 2 resolve to

	/**
	 * The head of the user's department (DepartmentDefinition.DEPTHEADID of UserDepartment), or
	 * null.
	 */
	public Long getUserDepartmentHead(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return dobj.containsTable("DepartmentDefinition") ? (Long) dobj.getFirstRow("DepartmentDefinition").get("DEPTHEADID") : null;
	}

	/**
	 * The user the user reports to (SDUser.REPORTINGTO), or null.
	 */
	public Long getReportingTo(Long userId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "REPORTINGTO");
	}
}

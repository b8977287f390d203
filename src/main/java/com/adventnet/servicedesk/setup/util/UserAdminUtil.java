package com.adventnet.servicedesk.setup.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

	// Org roles: the department, department head, reporting-to, account and details of a user.

	/**
	 * The department of the user (UserDepartment), or null.
	 */
	public Long getUserDepartment(Long userId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0), "DEPTID");
	}

	/**
	 * The head (DepartmentDefinition.DEPTHEADID) of the user's department, or null.
	 */
	public Long getUserDepartmentHead(Long userId) throws Exception
	{
		Long deptId = getUserDepartment(userId);
		return deptId == null ? null : (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "DEPTHEADID");
	}

	/**
	 * The user the user reports to (SDUser.REPORTINGTO), or null.
	 */
	public Long getReportingTo(Long userId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "REPORTINGTO");
	}

	/**
	 * The account (AaaAccount) of the user's login, or null.
	 */
	public Long getAccountID(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaAccount", "ACCOUNT_ID");
	}

	/**
	 * USER_ID, FIRST_NAME, EMAILID and DEPTNAME of the user, or null for no such user.
	 */
	public Map<String, Object> getUserDetails(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
		DataObject userDO = DataAccessUtil.getInstance().get(query);
		if(!userDO.containsTable("AaaUser"))
		{
			return null;
		}
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("USER_ID", userId);
		details.put("FIRST_NAME", userDO.getFirstValue("AaaUser", "FIRST_NAME"));
		details.put("EMAILID", userDO.getFirstValue("AaaContactInfo", "EMAILID"));
		details.put("DEPTNAME", userDO.getFirstValue("DepartmentDefinition", "DEPTNAME"));
		return details;
	}

	// Web UI look-ups (AJaxServlet)

	/**
	 * Whether the user is a requester, not a technician.
	 */
	public boolean isRequester(Long userId) throws Exception
	{
		return !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}

	/**
	 * The (HTML-encoded) name, with the VIP icon for a VIP user.
	 */
	public String getRequesterNameWithVIPIcon(String userName, Boolean isVipUser)
	{
		return Boolean.TRUE.equals(isVipUser) ? userName + "<span class='vipuser-icon' title='VIP'></span>" : userName;
	}

	/**
	 * The (HTML-encoded) name, with the account manager icon for an account manager (role
	 * SDAccountManager).
	 */
	public String getAccMgrNameWithIcon(String userName, Long userId) throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId) ? userName + "<span class='accountmanager-icon' title='Account Manager'></span>" : userName;
	}

	/**
	 * The technicians holding the role "role_name" of the input, by name: each {"id"} and, when
	 * "required_fields" asks for it, {"name"}.
	 */
	public JSONArray getTechniciansWithRole(JSONObject input) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), input.getString("role_name"), 0));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		boolean withName = input.optJSONObject("required_fields") != null && input.getJSONObject("required_fields").optBoolean("name");
		JSONArray technicians = new JSONArray();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while(it.hasNext())
		{
			Row row = it.next();
			JSONObject technician = new JSONObject().put("id", row.get("USER_ID"));
			technicians.put(withName ? technician.put("name", row.get("FIRST_NAME")) : technician);
		}
		return technicians;
	}

	// SAML: the directory identity of a user (UserObjectGUID), by which single sign-on finds it.

	/**
	 * Keeps the user's directory identity: its object GUID, SID, distinguished name and user
	 * principal name (UPN).
	 *
	 * @param isUpdate whether the user's row exists and is changed, else it is added
	 */
	public static void addingObjectGUIDForUser(Long userId, String objectGUID, String objectSID, String distinguishedName, String userPrincipalName, boolean isUpdate) throws Exception
	{
		if(isUpdate)
		{
			UpdateQuery query = new UpdateQueryImpl("UserObjectGUID");
			query.setUpdateColumn("OBJECTGUID", objectGUID);
			query.setUpdateColumn("OBJECTSID", objectSID);
			query.setUpdateColumn("DISTINGUISHEDNAME", distinguishedName);
			query.setUpdateColumn("USERPRINCIPALNAME", userPrincipalName);
			query.setCriteria(new Criteria(Column.getColumn("UserObjectGUID", "USERID"), userId, 0));
			DataAccessUtil.getInstance().update(query);
			return;
		}
		Row row = new Row("UserObjectGUID");
		row.set("USERID", userId);
		row.set("OBJECTGUID", objectGUID);
		row.set("OBJECTSID", objectSID);
		row.set("DISTINGUISHEDNAME", distinguishedName);
		row.set("USERPRINCIPALNAME", userPrincipalName);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}
}

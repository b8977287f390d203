package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

	protected String getUserDetails(String user, String mappedId, String userID, Long accountId,
			boolean forOBOUser) throws Exception {
		StringBuffer userDetails = new StringBuffer();
		// A non-blank mappedId selects the hidden-div HTML format. Otherwise the output is a
		// brace-wrapped object whose keys are unquoted, so it is not strict JSON.
		if (mappedId != null && !"".equals(mappedId.trim())) {
			userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
		} else {
			userDetails.append("{");
		}
		Long requesterID = getUserIdToFetchUserDetails(user, accountId);
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE,"in getUserDetails loggedUserID: {0}", loggedUserID);
		DataObject loggedUserDO = null;
		if (loggedUserID != null) {
			loggedUserDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(loggedUserID);
			logger.log(Level.FINE, "in getUserDetails logged-in loggedUserDO: {0}", loggedUserDO);
		}
		if (userID != null && !"".equals(userID)) {
			// Under an SCP license, an accountId of -1 keeps the name-based lookup and ignores
			// userID.
			if (!ServiceDeskUtil.isSCPLicense() || (accountId == null || (!(accountId == -1)))) {
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
				if (!userDO.isEmpty()) {
					String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
					if (userName != null && userName.equals(user)) {
						// userID replaces the name-based id only when that user's first name
						// equals the given name, so a mismatched pair falls back to the name
						// lookup.
						requesterID = new Long(userID);
					}
				}
			}
		}

		Vector loggedUserSites = null;
		if (loggedUserID != null) {
			loggedUserSites = ServiceDeskUtil.getInstance().getAllUserSites(loggedUserID, "SDP_REQUEST");
			logger.log(Level.FINE,"in getUserDetails logged-in userid:" + loggedUserID + " loggedUserSites: "
					+ loggedUserSites);
		}
		// Details are withheld when no user id was resolved, or when the caller is none of these:
		// a technician, a requester allowed on-behalf-of lookups by config, an MSP account
		// manager, or an MSP/SCP sales rep.
		if ((requesterID == null)
				|| (!ServiceDeskUtil.getInstance().isTechnician()
						&& !(forOBOUser
								&& ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(
										"RequesterFeatures", "ON_BEHALF_OF_USERFIELD")))
				&& !(ServiceDeskUtil.isMSPLicense()
						&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
				&& !((ServiceDeskUtil.isMSPOrSCP()) && (ServiceDeskUtil.getInstance().isSalesRepSDUserType()))) {
			// Only technicians outside asset builds and without a mappedId get the NOT_IN_SITE
			// marker. Non-technicians get the permission message inside the same wrapper.
			if (!(ServiceDeskUtil.getInstance().isAssetBuild() || ((mappedId != null) && !(mappedId.equals(""))))) {
				if (ServiceDeskUtil.getInstance().isTechnician()) {
					userDetails.append("USER_SITEID: \"NOT_IN_SITE\"");
				}
			}
			if (!(ServiceDeskUtil.getInstance().isTechnician())) {
				userDetails.append("User does not have permissions to view.");
			}
		} else {
			boolean getUserDetails = true;
			DataObject reqDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
			if (forOBOUser) {
				// For on-behalf-of lookups, the requester must be among the users the OBO query
				// allows. Otherwise this plain string replaces the whole built response, with no
				// wrapper.
				SelectQuery oboSQL = getMatchingOBOUsersSQL("", false);
				DataObject oboAllowedDO = DataAccessUtil.getInstance().get(oboSQL);
				Row oboAllowedRow = oboAllowedDO.getRow("AaaUser",
						new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(requesterID.longValue()),
								0));
				if (oboAllowedRow == null) {
					return "Invalid user id provided";
				}
			}
			if (reqDO.containsTable("AaaUser")) {
				Row row = null;
				// When the cached object holds several users, userID picks the row; without it the
				// first row is used.
				if (reqDO.size("AaaUser") > 1) {
					if (userID != null && !"".equals(userID)) {
						row = reqDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"),
								new Long(userID), 0));
					} else {
						row = reqDO.getFirstRow("AaaUser");
					}
				} else {
					row = reqDO.getRow("AaaUser");
				}
				if (row != null) {
					String contactNo = "";
					String dept = "";
					// Both start at 0 so that a user with no department is checked against, and
					// named by, site 0.
					Long site = 0L;
					Long siteID = 0L;
					String siteName = "";
					String reportingToUser = "";
					String reportingToEmail = "";
					String deptHeadUser = "";
					String deptHeadEmail = "";
					String reportingToDept = "";
					String deptHeadUserDept = "";
					String email = "";
					String jobTitle = "";
					String userId = "" + row.get("USER_ID");
					String usrName = (String) row.get("FIRST_NAME");
					Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(
							Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long) row.get("USER_ID"), 0));
					if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
						Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(
								Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) r1.get("CONTACTINFO_ID"), 0));
						if (r2 != null) {
							contactNo = (String) r2.get("LANDLINE");
							email = (String) r2.get("EMAILID");
						}
					}
					Row r3 = reqDO.getRow("UserDepartment",
							new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long) row.get("USER_ID"), 0));
					if (r3 == null || r3.get("DEPTID") == null) {
						logger.log(Level.FINE,"dept is null for technician.");
						// siteID is never reassigned, so this only tests whether the logged-in
						// user's sites include 0. A null site list also hides the details.
						if ((loggedUserSites == null) || (!loggedUserSites.contains((siteID == null) ? new Long(0)
								: ((Long) siteID)))) {
							logger.log(Level.FINE,"(Typed)Requester's not in any site is NOT available in logged-in tech's site.");
							getUserDetails = false;
						} else {
							logger.log(Level.FINE,"(Typed)Requester's not in any site is available in logged-in tech's site.");
							siteName = ServiceDeskUtil.getInstance().getSiteName(site);
						}
					} else {
						Row r4 = reqDO.getRow("DepartmentDefinition", new Criteria(
								Column.getColumn("DepartmentDefinition", "DEPTID"), (Long) r3.get("DEPTID"), 0));
						if (r4 != null) {
							logger.log(Level.FINE,"departmentdefinition  " + r4);
							dept = (String) r4.get("DEPTNAME");
							site = (Long) r4.get("SITEID");
							Long deptHeadId = (Long) r4.get("DEPTHEADID");
							deptHeadUser = ServiceDeskUtil.getInstance().getUserName(deptHeadId);
							deptHeadEmail = ServiceDeskUtil.getInstance().getUserEMailID(deptHeadId);
							deptHeadUserDept = ServiceDeskUtil.getInstance().getUserDeptName(deptHeadId);
							// The site check applies only to requesters, or when the logged-in
							// user is a portal technician. Requesters always pass, and others must
							// share the department's site.
							if (UserAdminUtil.getInstance().isRequester(requesterID)
									|| (loggedUserDO != null && loggedUserDO.containsTable("PortalTechnicians"))) {
								if ((UserAdminUtil.getInstance().isRequester(requesterID))
										|| (loggedUserSites.contains((site == null) ? new Long(0) : ((Long) site)))) {
									logger.log(Level.FINE,"(Typed)Requester's site is available in logged-in tech's site.");
									siteName = ServiceDeskUtil.getInstance().getSiteName(site);
								} else {
									logger.log(Level.FINE,"(Typed)Requester's site is NOT available in logged-in tech's site.");
									getUserDetails = false;
								}
							}
						}
					}
					Row r5 = reqDO.getRow("SDUser",
							new Criteria(Column.getColumn("SDUser", "USERID"), (Long) row.get("USER_ID"), 0));
					if (r5 != null) {
						logger.log(Level.FINE,"JobTitle " + r5);
						jobTitle = (String) r5.get("JOBTITLE");

						Long reportingToUserid = (Long) r5.get("REPORTINGTO");
						reportingToUser = ServiceDeskUtil.getInstance().getUserName(reportingToUserid);
						reportingToEmail = ServiceDeskUtil.getInstance().getUserEMailID(reportingToUserid);
						reportingToDept = ServiceDeskUtil.getInstance().getUserDeptName(reportingToUserid);
					}
					JSONObject userAssets = CMDBUtil.getInstance().getAssetCIsByUserAsJSON(new Long(userId));
					// phone, site and job title are blanked unless their API keys are allowed.
					// Site then becomes 0 and siteName becomes NOT_IN_SITE.
					Set<String> allowedUserFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
					if ((contactNo == null) || (!(allowedUserFields.contains("phone")))) {
						contactNo = "";
					}
					if (email == null) {
						email = "";
					}
					if (dept == null) {
						dept = "";
					}
					if ((site == null) || (!(allowedUserFields.contains("associated_sites")))) {
						site = 0L;
					}
					if ((siteName == null) || "".equals(siteName) || (!(allowedUserFields.contains("associated_sites")))) {
						siteName = "NOT_IN_SITE";
					}
					if ((jobTitle == null) || (!(allowedUserFields.contains("jobtitle")))) {
						jobTitle = "";
					}
					if (reportingToUser == null) {
						reportingToUser = "";
					}
					if (reportingToEmail == null) {
						reportingToEmail = "";
					}
					if (reportingToDept == null) {
						reportingToDept = "";
					}

					if (deptHeadUser == null) {
						deptHeadUser = "";
					}
					if (deptHeadEmail == null) {
						deptHeadEmail = "";
					}
					if (deptHeadUserDept == null) {
						deptHeadUserDept = "";
					}

					// The HTML format carries only id, contact, department and site. The text
					// fields are HTML-encoded because they land inside markup.
					if ((mappedId != null) && !"".equals(mappedId.trim())) {
						userDetails.append("<div class='hide' id='userId'>" + userId + "</div>");
						userDetails.append("<div class='hide' id='contactDiv'>"
								+ XSSEncoder.getInstance().encodeHTML(contactNo) + "</div>");
						userDetails.append("<div class='hide' id='deptDiv'>"
								+ XSSEncoder.getInstance().encodeHTML(dept) + "</div>");
						userDetails.append("<div class='hide' id='siteDiv'>" + site + "</div>");
					} else if (getUserDetails) {
						userDetails.append("USER_CONTACT: " + JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \"" + userId + "\"");
						userDetails.append(", USER_EMAIL: " + JSONObject.quote(email));
						userDetails.append(", USER_ASSET: " + userAssets.toString());
						userDetails.append(", USER_DEPT: " + JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \"" + site + "\"");
						userDetails.append(", USER_SITENAME: " + JSONObject.quote(siteName));
						userDetails.append(", USER_JOBTITLE: " + JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: " + JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL: " + JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: " + JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : " + JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: " + JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: " + JSONObject.quote(deptHeadUserDept));
					} else {
						userDetails.append("USER_CONTACT: " + JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \"" + userId + "\"");
						userDetails.append(", USER_EMAIL: " + JSONObject.quote(email));
						userDetails.append(", USER_ASSET: " + userAssets.toString());
						userDetails.append(", USER_DEPT: " + JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \"" + "NOT_IN_SITE" + "\"");
						userDetails.append(", USER_JOBTITLE: " + JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: " + JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL:  " + JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: " + JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : " + JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: " + JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: " + JSONObject.quote(deptHeadUserDept));
					}
					HashMap<Long, Long> roleMap = new HashMap<>();
					// Org roles are looked up only when an explicit userID was passed; otherwise
					// an empty map is emitted.
					if (userID != null && !"".equals(userID)) {
						roleMap = getUserIdForOrgRole(Long.parseLong(userID));
					}
					HashMap roleDefnMap = new HashMap<>();
					for (Long key : roleMap.keySet()) {
						if (roleMap.get(key) != null) {
							Long value = roleMap.get(key);
							String orgUser = "[" + ServiceDeskUtil.getInstance().getUserName(value) + "]";
							String orgUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(value);
							if (orgUserEmail != null && !"".equals(orgUserEmail)) {
								orgUserEmail = " [" + orgUserEmail + "]";
							} else {
								orgUserEmail = "";
							}
							String orgUserDept = ServiceDeskUtil.getInstance().getUserDeptName(value);
							if (orgUserDept != null && !"".equals(orgUserDept)) {
								orgUserDept = " [" + orgUserDept + "]";
							} else {
								orgUserDept = "";
							}
							roleDefnMap.put(key, orgUser + orgUserEmail + orgUserDept);
						}
					}

					JSONObject orgRoleJson = new JSONObject(roleDefnMap);
					if (mappedId != null && !"".equals(mappedId)) {
						userDetails.append("<div class='hide' id='user_orgRoles'>"
								+ XSSEncoder.getInstance().encodeHTML(orgRoleJson.toString()) + "</div>");
					} else {
						userDetails.append(", " + "USER_ORGROLES: " + orgRoleJson.toString());
					}
				}
			}
		}
		if (mappedId != null && !"".equals(mappedId.trim())) {
			userDetails.append("<div class='hide' id='mappedIdDiv'>" + XSSEncoder.getInstance().encodeHTML(mappedId)
					+ "</div>");
		} else {
			userDetails.append("}");
		}
		logger.log(Level.FINE,"returning from getUserDetails with :" + userDetails.toString());
		return userDetails.toString();
	}

	// to get user details for asset
	protected String getUserDetailsForAsset(String user, String mappedId) throws Exception {
		StringBuffer userDetails = new StringBuffer();
		userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
		Long requesterID = ServiceDeskUtil.getInstance().getUserID(user);
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE,"in getUserDetailsForAsset loggedUserID: {0}", loggedUserID);

		if (requesterID != null) {
			APIRequest userGetAPI = SDPAPIUtil.invokeGetAPI("orguser", requesterID, null, null, true, false, false,
					null);
			APIResult result = new APIResult(userGetAPI.er);
			JSONObject orgUserDetails = result.getResultJSON(EntityOperation.GET).optJSONObject("orguser");
			if (orgUserDetails != null) {
				String contactNo = orgUserDetails.optString("phone");

				JSONObject departmentJSON = orgUserDetails.optJSONObject("department");
				String dept = null;
				Long site = null;
				// Site is read only from a department that has a name; otherwise both stay empty
				// and site falls back to 0.
				if (departmentJSON != null && departmentJSON.has("name")) {
					dept = departmentJSON.optString("name");
					if (departmentJSON.has("site")) {
						JSONObject siteJSON = departmentJSON.optJSONObject("site");
						if (siteJSON != null && siteJSON.has("id")) {
							site = siteJSON.optLong("id");
						}
					}
				}
				String userId = "" + requesterID.toString();
				if (contactNo == null)
					contactNo = "";
				if (dept == null)
					dept = "";
				if (site == null)
					site = 0L;
				Long userid = new Long(userId);
				userDetails.append("<div class='hide' id='userId'>" + userid + "</div>");
				userDetails.append("<div class='hide' id='contactDiv'>"
						+ XSSEncoder.getInstance().encodeHTML(contactNo) + "</div>");
				userDetails.append("<div class='hide' id='deptDiv'>"
						+ XSSEncoder.getInstance().encodeHTML(dept) + "</div>");
				userDetails.append("<div class='hide' id='siteDiv'>" + site + "</div>");
			}
		} else {
			userDetails.append("User does not have permissions to view.");
		}
		// A non-numeric mappedId throws NumberFormatException here. A null one is written as the
		// text "null".
		Long mappedIdLongValue = mappedId != null ? Long.valueOf(mappedId) : null;
		userDetails.append("<div class='hide' id='mappedIdDiv'>" + mappedIdLongValue + "</div>");
		logger.log(Level.FINE,"returning from getUserDetailsForAsset with :" + userDetails.toString());
		return userDetails.toString();
	}

	/**
	 * The default resolves by name alone and ignores accountId. Subclasses can override this to
	 * use the account.
	 */
	protected Long getUserIdToFetchUserDetails(String user, Long accountId) throws Exception {
		Long requesterID = ServiceDeskUtil.getInstance().getUserID(user);
		return requesterID;
	}

	/**
	 * Returns role id mapped to the first user found for that role. The name sort does not survive
	 * in a HashMap.
	 */
	private HashMap getUserIdForOrgRole(long userid) throws Exception {
		HashMap roleUserMp = new HashMap<>();
		Long roleUserID = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
		sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), Boolean.TRUE));
		DataObject desigListDO = DataAccessUtil.getInstance().get(sq);
		Iterator itr = desigListDO.getRows("OrgRoles");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			Long orgRoleID = (Long) row.get("ORGROLEID");
			String orgRoleName = (String) row.get("ORGROLENAME");
			// system roles are skipped
			if ((orgRoleName.equals("$DEPT_HEAD$")) || (orgRoleName.equals("$REPORTING_TO$"))
					|| (orgRoleName.equals("$ACCOUNT_MANAGERS$")) || (orgRoleName.equals("$POINT_OF_CONTACT$"))) {
				continue;
			}
			ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, null);
			if (roleUserIds.size() > 0) {
				roleUserMp.put(orgRoleID, roleUserIds.get(0));
				logger.log(Level.INFO, "sssssssorgrolesssss--2::{0}",roleUserMp);
			} else {
				logger.log(Level.WARNING,"Reportingto : No orgRole user found for the user's Role ");
			}
		}
		return roleUserMp;
	}

	/**
	 * Returns user id mapped to first name, for active portal users only.
	 */
	public TreeMap getUserNames(String searchText) throws Exception {
		TreeMap allUserName = new TreeMap(new AlphabeticSortImpl());
		Criteria c = null;
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), new String("RequesterFeatures"),
				0);
		criteria = criteria
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
		String userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria,
				"PARAMVALUE");

		Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		if (searchText != null && !searchText.equals("")) {
			// The trailing * is appended only for non-empty search text. An empty or null text
			// lists all matching users.
			searchText = searchText + "*";
			c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
			c1 = c1.and(c);
		}
		String joinCol1[] = { "USER_ID" };
		String joinCol2[] = { "USERID" };
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
		sq.addJoin(j);
		// RequesterOnly adds joins through PortalUsers to PortalTechnicians; every other setting
		// applies the MDH user criteria instead.
		if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
			sq.addJoin(new Join("SDUser", "PortalUsers", joinCol2, joinCol2, 1));
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" },
					1));
		} else {
			c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.setCriteria(c1);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// Keys are USER_ID, so each user appears once even when first names repeat.
			if (row != null) {
				allUserName.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
			}
		}

		return allUserName;
	}

}

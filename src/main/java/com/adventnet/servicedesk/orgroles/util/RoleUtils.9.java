package com.adventnet.servicedesk.orgroles.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Role-related helpers that look up organisation roles, their associated
 * users, implied roles and MSP-specific hooks.
 */
public class RoleUtils {

	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

	/**
	 * The three arrays are parallel. Index i in ENTITIES names the same entity as
	 * ASSOCIATED_ENTITY[i] and ASSOCIATION_TABLES[i], so reordering one means reordering all
	 * three.
	 */
	private static final String[] ASSOCIATION_TABLES = { "OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping" };

	private static final String[] ASSOCIATED_ENTITY = { "ORG", "REGION", "DEPARTMENT", "SITE", "GROUP" };
	public static final String[] ENTITIES = { "org", "region", "department", "site", "support_group" };

	/**
	 * Builds, or reads from cache, a map of role id to entity id to the users holding that role
	 * for that entity. Org-level rows, and rows with no entity id, are filed under -1.
	 */
	public Map<Long, Map<Long, List<Map<String, Object>>>> getAssociatedUsersForOrgRoles() throws Exception {
		List<String> cachedTables = new ArrayList<>(6);
		cachedTables.addAll(Arrays.asList(ASSOCIATION_TABLES));
		cachedTables.add("AaaUser");
		cachedTables.add("AaaUserContactInfo");
		cachedTables.add("AaaContactInfo");
		cachedTables.add("UserDepartment");
		cachedTables.add("DepartmentDefinition");

		// The cache entry is keyed together with the tables the map is built from.
		Map<Long, Map<Long, List<Map<String, Object>>>> orgRoleUsers = (Map) CacheUtil.getFromCache("ORG_ROLES_ASSOCIATED_USERS", null, cachedTables, false);
		if(orgRoleUsers==null) {
			long start = System.currentTimeMillis();
			Connection conn = null;
			DataObject orgRoleUsersDS = null;

			Map<Long, Map<String, Object>> availableUsers = new HashMap<>();
			orgRoleUsers = new HashMap<>();
			for (int i = 0; i < ASSOCIATION_TABLES.length; i++) {
				SelectQuery query = getQueryForOrgroleUsers(ASSOCIATION_TABLES[i]);
				MDHSettings.getInstance().updateHelpdeskCriteria(query);
				orgRoleUsersDS = DataAccessUtil.getInstance().get(query);
				if (orgRoleUsersDS.containsTable(ASSOCIATION_TABLES[i])) {
					Iterator it = orgRoleUsersDS.getRows(ASSOCIATION_TABLES[i]);
					while (it.hasNext()) {
						Row roleRow = (Row) it.next();
						Long roleId = roleRow.getLong("ORGROLEID");
						Long entityValue = -1L;
						// Org-level mappings have no entity column, so they keep -1 as their key.
						if (!ASSOCIATION_TABLES[i].equals("OrganizationRoleToUserMapping")) {
							// The entity id is read by column position, so the selected columns
							// must keep it at this position. A null becomes -1, which means a null
							// key is never stored.
							entityValue = roleRow.getLong(4);
							if (entityValue == null) {
								entityValue = -1L;
							}
						}
						Long userId = roleRow.getLong("USERID");
						// One details map is built per user and shared by every role and entity
						// that user appears under.
						Map<String, Object> userDetails = availableUsers.get(userId);
						if (userDetails == null) {
							userDetails = new HashMap<>();
							Object userName = orgRoleUsersDS.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
							Long contactInfoID = (Long) orgRoleUsersDS.getValue("AaaUserContactInfo", "CONTACTINFO_ID", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
							Object email = orgRoleUsersDS.getValue("AaaContactInfo", "EMAILID", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoID, 0));

							Long deptID = (Long) orgRoleUsersDS.getValue("UserDepartment", "DEPTID", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0));
							Object deptName = orgRoleUsersDS.getValue("DepartmentDefinition", "DEPTNAME", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, 0));
							userDetails.put("USER_ID", userId);
							userDetails.put("FIRST_NAME", userName);
							userDetails.put("EMAILID", email);
							userDetails.put("DEPTNAME", deptName);
							availableUsers.put(userId, userDetails);
						}
						Map<Long, List<Map<String, Object>>> associatedEntityMap = orgRoleUsers.get(roleId);
						if (associatedEntityMap == null) {
							associatedEntityMap = new HashMap<>();
							orgRoleUsers.put(roleId, associatedEntityMap);
						}
						List<Map<String, Object>> usersArr = associatedEntityMap.get(entityValue);
						if (usersArr == null) {
							usersArr = new ArrayList<>();
							associatedEntityMap.put(entityValue, usersArr);
						}
						usersArr.add(userDetails);
					}
				}
			}
			// Only the outer map is unmodifiable. The inner maps and lists are still mutable and
			// are shared through the cache, so callers must not change them.
			orgRoleUsers = Collections.unmodifiableMap(orgRoleUsers);
			CacheUtil.addToCache("ORG_ROLES_ASSOCIATED_USERS", orgRoleUsers, cachedTables);
			// Logged at WARNING so the build time shows up under default log levels.
			logger.log(Level.WARNING, "Time taken to build up ORG_ROLES_ASSOCIATED_USERS cache : "+(System.currentTimeMillis() - start)+" ms");
		}
		return orgRoleUsers;
	}

	/**
	 * The pseudo-roles $DEPT_HEAD$ and $REPORTING_TO$ resolve to a single user derived from the
	 * requester, or null if no details are found. For other roles, the returned list is the shared
	 * cached list. A GROUP or unrecognised entity leaves the key null, and the result is then
	 * null.
	 */
	public List<Map<String, Object>> getAssociatedUsers(Long orgRoleId, String orgRoleName, String associatedEntity, Long requesterId) throws Exception {
		UserAdminUtil userAdminUtil = UserAdminUtil.getInstance();
		List<Map<String, Object>> userDetailsArr = null;
		if ("$DEPT_HEAD$".equals(orgRoleName) || "$REPORTING_TO$".equals(orgRoleName)) {
			Long orgRoleUserId = null;
			if ("$DEPT_HEAD$".equals(orgRoleName)) {
				orgRoleUserId = userAdminUtil.getUserDepartmentHead(requesterId);
			}
			else {
				orgRoleUserId = userAdminUtil.getReportingTo(requesterId);
			}
			Map<String, Object> userDetails = userAdminUtil.getUserDetails(orgRoleUserId);
			if (userDetails != null) {
				userDetailsArr = new ArrayList<>();
				userDetailsArr.add(userDetails);
			}
		}
		else {
			Map<Long, Map<Long, List<Map<String, Object>>>> orgRoleUsers = getAssociatedUsersForOrgRoles();
			if (orgRoleUsers.containsKey(orgRoleId)) {
				Long entityValue = null;
				if ("DEPARTMENT".equalsIgnoreCase(associatedEntity)) {
					entityValue = userAdminUtil.getUserDepartment(requesterId);
				}
				else if ("SITE".equalsIgnoreCase(associatedEntity)) {
					entityValue = userAdminUtil.getUserSite(requesterId);
					// A user with no site maps to -1, matching how the cache files null entities.
					if (entityValue == null) {
						entityValue = -1L;
					}
				}
				else if ("REGION".equalsIgnoreCase(associatedEntity)) {
					Long userSiteId = userAdminUtil.getUserSite(requesterId);
					entityValue = getRegionIdFromSite(userSiteId);
				}
				else if ("ORG".equalsIgnoreCase(associatedEntity)) {
					entityValue = -1L;
				}
				// Returns null when the role has no users for this entity.
				return orgRoleUsers.get(orgRoleId).get(entityValue);
			}
		}
		return userDetailsArr;
	}

	public Long getOrgRoleId(String orgRoleName) throws Exception {
		// These names map to the fixed ids 1 and 2, which getTrimmedOrgRoleForAPI maps back. The
		// two methods must stay in step.
		if ("Dept Head".equalsIgnoreCase(orgRoleName)) {
			return 1L;
		}
		else if ("Reporting To".equalsIgnoreCase(orgRoleName)) {
			return 2L;
		}
		else {
			DataObject roleDO = getRoleDOFromCache();
			Criteria roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), orgRoleName, 0, false);
			Row orgRoleRow = roleDO.getRow("RoleDefinition", roleCrit);
			if (orgRoleRow != null) {
				return (Long) orgRoleRow.get("ROLEID");
			}
			return null;
		}
	}

	public JSONObject getTrimmedOrgRoleForAPI(Long orgRoleId, Boolean selectAll) throws Exception {
		JSONObject orgRoleJSON = null;
		if (orgRoleId != null) {
			if (orgRoleId.longValue() == 1L) {
				orgRoleJSON = new JSONObject().put("id", "1").put("name", "depthead");
			}
			else if (orgRoleId.longValue() == 2L) {
				orgRoleJSON = new JSONObject().put("id", "2").put("name", "reportingto");
			}
			else {
				DataObject roleDO = getRoleDOFromCache();
				Criteria roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), orgRoleId, 0, false);
				Row orgRoleRow = roleDO.getRow("RoleDefinition", roleCrit);
				if (orgRoleRow != null) {
					// The id is returned as a string, not a number.
					orgRoleJSON = new JSONObject().put("id", orgRoleRow.get("ROLEID").toString()).put("name", orgRoleRow.get("ROLENAME".toString()));
				}
			}
		}
		return orgRoleJSON;
	}

	/**
	 * "id" takes precedence over "name". A non-numeric id becomes 0 through optLong and is looked
	 * up as 0. Returns null if nothing matches.
	 */
	public Long validateAndGetOrgRoleId(JSONObject orgJson) throws Exception {
		if (orgJson.has("id")) {
			JSONObject orgRoleJson = getTrimmedOrgRoleForAPI(orgJson.optLong("id"), Boolean.FALSE);
			if (orgRoleJson != null) {
				return Long.valueOf(orgRoleJson.getString("id"));
			}
		}
		else {
			if (orgJson.has("name")) {
				return getOrgRoleId(orgJson.getString("name"));
			}
		}
		return null;
	}

	public ArrayList<String> getImpliedRolesForList(JSONArray rolesList) throws Exception {
		if (rolesList != null) {
			ArrayList<Long> roles = new ArrayList<>();
			for (int i = 0; i < rolesList.length(); i++) {
				// Entries without a numeric id contribute 0.
				roles.add(Long.valueOf(rolesList.getJSONObject(i).optLong("id")));
			}
			if (roles.size() > 0) {
				return getImpliedRolesForIdList(roles);
			}
		}
		// Returns null for a null or empty list.
		return null;
	}

	public ArrayList<String> getImpliedRolesForUserId(Long userId) throws Exception {
		if (userId != null) {
			new ArrayList();
			Long accountId = UserAdminUtil.getInstance().getAccountID(userId);
			if (accountId != null) {
				Hashtable roles = getAllRolesForUser(accountId);
				ArrayList<Long> rolesIdList = new ArrayList<>(roles.keySet());
				if (rolesIdList.size() > 0) {
					return getImpliedRolesForIdList(rolesIdList);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the names of implied roles first, then the names of the roles themselves. Duplicates
	 * are kept. Throws when none of the ids exist.
	 */
	private ArrayList<String> getImpliedRolesForIdList(ArrayList<Long> rolesList) throws Exception {
		DataObject dObj = getRoleDetailsByIdList(rolesList);
		ArrayList<String> retRoleList = new ArrayList<>();
		if (dObj.containsTable("IMPLEROLE")) {
			java.util.Iterator itr = dObj.getRows("IMPLEROLE");
			while (itr.hasNext()) {
				retRoleList.add((String) ((Row) itr.next()).get("NAME"));
			}
		}
		if (dObj.containsTable("AaaRole")) {
			java.util.Iterator itr = dObj.getRows("AaaRole");
			while (itr.hasNext()) {
				retRoleList.add((String) ((Row) itr.next()).get("NAME"));
			}
		}
		return retRoleList;
	}

	private DataObject getRoleDetailsByIdList(ArrayList<Long> roleList) throws Exception {
		logger.entering("RoleUtils", "getRoleDetailsByIdList ", roleList);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Criteria crit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleList.toArray(), 8);
		sq.setCriteria(crit);
		String[] baseTableColumns = { "ROLE_ID" };
		String[] referencedTableColumns = { "ROLE_ID" };
		Join join = new Join("AaaRole", "AaaImpliedRole", baseTableColumns, referencedTableColumns, 1);
		sq.addJoin(join);
		// Aliasing the second AaaRole join as IMPLEROLE keeps implied-role rows apart from the
		// base roles. getImpliedRolesForIdList reads them under that alias.
		Join sdroles = new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" }, baseTableColumns, "AaaImpliedRole", "IMPLEROLE", 1);
		sq.addJoin(sdroles);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject roleDO = DataAccessUtil.getInstance().get(sq);
		// An empty result is reported as an exception rather than an empty DataObject.
		if (roleDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		logger.exiting("RoleUtils", "getRoleDetailsByIdList", roleDO);
		return roleDO;
	}

	/**
	 * Maps role id to role name. Hashtable rejects nulls, so a role row with a null NAME would
	 * throw here.
	 */
	public Hashtable getAllRolesForUser(Long acctID) throws Exception {
		logger.entering("RoleUtils", "getAllRolesForUser", acctID);
		Hashtable roles = new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
		Join join = new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1);
		sq.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
		java.util.Iterator it = userRoles.getRows("AaaRole");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			roles.put(row.get("ROLE_ID"), row.get("NAME"));
		}
		logger.exiting("RoleUtils", "getAllRolesForUser", roles);
		return roles;
	}

	public void updateAdminEntity(String entityName, Long entityId, JSONObject inputJson) throws Exception {
		ServiceDeskUtil.getInstance();
		// Under an MSP license, each association is passed through addMSPInputData with the
		// entity's index from ENTITIES. An unknown entityName falls back to index 0 with an empty
		// entity name. "role_associations" must be present, or getJSONArray throws.
		if (ServiceDeskUtil.isMSPLicense()) {
			int assocTableIndex = 0;
			String assocEntityName = "";
			for (int i = 0; i < ENTITIES.length; i++) {
				if (ENTITIES[i].equals(entityName)) {
					assocTableIndex = i;
					assocEntityName = ASSOCIATED_ENTITY[i];
					break;
				}
			}
			JSONArray newArr = new JSONArray();
			int len = inputJson.getJSONArray("role_associations").length();
			for (int i = 0; i < len; i++) {
				JSONObject newJson = new JSONObject();
				newJson = inputJson.getJSONArray("role_associations").getJSONObject(i);
				newJson = addMSPInputData(newJson, assocTableIndex, entityId, assocEntityName);
				newArr.put(newJson);
			}
			// The request body is rebuilt with only "role_associations", so any other keys in the
			// input are dropped.
			inputJson = new JSONObject();
			inputJson.put("role_associations", newArr);
		}
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, entityId, null, inputJson, null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
				null, Boolean.valueOf(false), Boolean.FALSE);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			logger.log(Level.SEVERE, "Error while updating organization roles assignment.");
			throw new Exception("Error while updating organization roles assignment.");
		}
	}

	public Map<Long, String> getGroupRolesAsMap() {
		Map<Long, String> groupRoles = new HashMap<>();
		DataObject dobj = getRoleDOFromCache();
		Row r;
		try {
			// Only roles associated with GROUP are collected. Any exception is printed and the map
			// built so far is returned.
			if (dobj.containsTable("OrgRoles")) {
				Iterator it = dobj.getRows("OrgRoles");
				while (it.hasNext()) {
					r = (Row) it.next();
					if ("GROUP".equals(r.get("ASSOCIATEDENTITY"))) {
						groupRoles.put((Long) r.get("ORGROLEID"), (String) r.get("ORGROLENAME"));
					}
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return groupRoles;
	}

	public void handleGroupRoleAssociationDeletion(Long groupID) throws Exception {
		JSONObject inputData = new JSONObject();
		// An empty array clears every role association of the group.
		inputData.put("role_associations", new JSONArray());
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("support_group", groupID, null, inputData, null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
				null, Boolean.valueOf(false), Boolean.FALSE);
		// The response status is read before the success check. On failure, the first message is
		// rethrown as the exception text.
		JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");

		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONArray responseMessages = response.getJSONArray("messages");
			throw new Exception(responseMessages.getJSONObject(0).getString("message"));
		}
	}

	/**
	 * Base MSP hooks return their input unchanged so subclasses can override them. The dropdown
	 * criteria hook returns null, meaning no extra criteria.
	 */
	protected JSONObject addMSPInputData(JSONObject inputJSON, int assocTableIndex, Long entityID, String associatedEntity) throws Exception {
		return inputJSON;
	}

	protected Criteria addMSPCriteria(Criteria orgRoleCrit, int assocTableIndex, Long entityID, String entityType) throws Exception {
		return orgRoleCrit;
	}

	protected Criteria addMSPCriteriaforOrgRole(Criteria roleCrit, String associatedEntity) throws Exception {
		return roleCrit;
	}

	protected Criteria getOrgRoleDropDownMspCriteria() throws Exception {
		return null;
	}
}

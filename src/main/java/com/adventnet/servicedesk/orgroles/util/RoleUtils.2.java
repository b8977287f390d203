package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists and counts the users mapped to an org role for each site, region or department, using
 * cached role data for listing and database queries for counts.
 */
public class RoleUtils {
	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
	protected SDResourceBundle bnd;

	/**
	 * These three arrays are parallel: index i gives the mapping table, its entity id column and
	 * the matching ASSOCIATEDENTITY value. Reorder all three together, or tables and columns will
	 * no longer match.
	 */
	private static final String[] ASSOCIATION_TABLES = { "OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping" };
	private static final String[] ASSOCIATION_ENTITY_COLUMNS = { " ", "REGIONID", "DEPTID", "SITEID", "QUEUEID" };
	private static final String[] ASSOCIATED_ENTITY = { "ORG", "REGION", "DEPARTMENT", "SITE", "GROUP" };

	/**
	 * Pages over entities, not users. Each listed site, region or department becomes one entry
	 * holding its mapped user, or id -1 when the role has no user for it. Example: start_index 10,
	 * row_count 5 skips 10 entities and emits up to 5 more. Without both paging keys, limit stays
	 * 0 and no entries are listed.
	 */
	public JSONObject getOrderedUsersForRole(final JSONObject ipJson, final Long roleId) {

		final JSONObject result = new JSONObject();
		int limit = 0;
		int offset = 0;
		int count = 0;
		boolean needCount = false;
		boolean flag = false;
		boolean needSearch = false;
		String[] searchEntity = null;
		String[] searchUser = null;
		List eList = null;
		List uList = null;

		final Map<String, String> allFields = new HashMap<String, String>();
		allFields.put("email_id", "0.EMAILID");
		allFields.put("landline", "0.LANDLINE");
		allFields.put("mobile", "0.MOBILE");
		allFields.put("first_name", "1.FIRST_NAME");
		allFields.put("last_name", "1.LAST_NAME");
		allFields.put("job_title", "2.JOBTITLE");
		allFields.put("id", "2.USERID");
		allFields.put("config_details", "1.xxx");

		try {
			logger.log(Level.FINE, " in getOrderedusersForRole. ");
			final JSONObject listInfo = (JSONObject) ipJson.opt("list_info");
			if (listInfo != null) {
				// Both keys must be present, or neither is applied.
				if (listInfo.opt("start_index") != null && listInfo.opt("row_count") != null) {
					offset = listInfo.getInt("start_index");
					limit = listInfo.getInt("row_count");
				}
				if (listInfo.opt("get_total_count") != null) {
					needCount = listInfo.getBoolean("get_total_count");
				}
				if (listInfo.opt("search_fields") != null) {
					final JSONObject search = listInfo.getJSONObject("search_fields");
					needSearch = true;
					// When both are given, the entity filter wins and the user filter is ignored.
					// Ids are compared as strings, so "1, 2" leaves " 2" and that id never
					// matches.
					if (search.opt("entity") != null) {
						searchEntity = search.getString("entity").split(",");
						eList = new ArrayList(Arrays.asList(searchEntity));
					} else if (search.opt("user") != null) {
						searchUser = search.getString("user").split(",");
						uList = new ArrayList(Arrays.asList(searchUser));
					}
				}
			}

			final DataObject roleDO = getRoleDOFromCache();
			final Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, 0);
			final String eType = (String) roleDO.getRow("OrgRoles", c).get("ASSOCIATEDENTITY");

			// Any other entity type, such as ORG or GROUP, matches no branch and returns only the
			// status and list_info.
			if (eType.equals("SITE")) {
				logger.log(Level.FINE, " processing for site ");
				DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
				Row sdr;
				final Iterator it = siteDO.getRows("SDOrganization");
				int counter = 0;
				// The first offset sites are skipped without applying any filter.
				while (it.hasNext() && counter < offset) {
					it.next();
					counter++;
				}
				while (it.hasNext() && counter < offset + limit) {
					sdr = (Row) it.next();
					final Long siteId = (Long) sdr.get("ORG_ID");
					// A site dropped by a filter does not advance counter, so reading continues
					// until limit sites are emitted or the sites run out.
					if (needSearch) {
						if (eList != null && !eList.contains(String.valueOf(siteId))) {
							continue;
						}
					}
					final String siteName = (String) sdr.get("NAME");
					final Criteria c1 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, 0);
					final Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), siteId, 0);
					final Row rr = roleDO.getRow("SiteRoleToUserMapping", c1.and(c2));
					if (rr != null) {
						final Long userId = (Long) rr.get("USERID");
						if (needSearch) {
							// Only sites with a mapped user can be dropped here. A site with no
							// mapping is always emitted with user id -1.
							if (uList != null && !uList.contains(String.valueOf(userId))) {
								continue;
							}
						}
						final JSONObject usrJson = this.constructUserJson(userId, siteId, siteName);
						result.append("users", (Object) usrJson);
					} else {
						result.append("users", (Object) this.constructUserJson(-1L, siteId, siteName));
					}
					++counter;
				}
				// True whenever any site is still unread, even if the filters would drop all of
				// the remaining ones.
				if (it.hasNext()) {
					flag = true;
				}
			} else if (eType.equals("REGION")) {
				logger.log(Level.FINE, " processing for region ");
				final Hashtable regionDO = this.getRegionDefinition(true);
				int counter = 0;
				// Regions are paged in Hashtable key order, which is neither insertion order nor
				// id order. The search fields do not apply to regions or departments.
				final Set regionIds = regionDO.keySet();
				final Iterator it2 = regionIds.iterator();
				// counter is advanced in the loop header, so it counts the same way as the site
				// and department loops.
				for (; it2.hasNext() && counter < offset; ++counter) {
					it2.next();
				}
				for (; it2.hasNext() && counter < offset + limit; ++counter) {
					final Long regionId = (Long) it2.next();
					final String regionName = (String) regionDO.get(regionId);
					final Criteria c1 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "ORGROLEID"), roleId, 0);
					final Criteria c2 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "REGIONID"), regionId, 0);
					final Row rr = roleDO.getRow("RegionRoleToUserMapping", c1.and(c2));
					if (rr != null) {
						final Long userId = (Long) rr.get("USERID");
						result.append("users", (Object) this.constructUserJson(userId, regionId, regionName));
					} else {
						result.append("users", (Object) this.constructUserJson(-1L, regionId, regionName));
					}
				}
				if (it2.hasNext()) {
					flag = true;
				}
			} else if (eType.equals("DEPARTMENT")) {
				logger.log(Level.FINE, " processing for department ");
				Row ddr;
				final DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
				final Iterator it3 = deptDO.getRows("DepartmentDefinition");
				int counter = 0;
				while (it3.hasNext() && counter < offset) {
					it3.next();
					counter++;
				}
				while (it3.hasNext() && counter < offset + limit) {
					ddr = (Row) it3.next();
					final Long deptId = (Long) ddr.get("DEPTID");
					final String deptName = (String) ddr.get("DEPTNAME");
					final Criteria c1 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "ORGROLEID"), roleId, 0);
					final Criteria c2 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "DEPTID"), deptId, 0);
					final Row rr = roleDO.getRow("DeptRoleToUserMapping", c1.and(c2));
					if (rr != null) {
						final Long userId = (Long) rr.get("USERID");
						result.append("users", (Object) this.constructUserJson(userId, deptId, deptName));
					} else {
						result.append("users", (Object) this.constructUserJson(-1L, deptId, deptName));
					}
					++counter;
				}
				if (it3.hasNext()) {
					flag = true;
				}
			}
			if (listInfo != null) {
				final JSONObject listJson = new JSONObject();
				listJson.put("row_count", limit);
				listJson.put("start_index", offset);
				listJson.put("has_more_rows", flag);
				listJson.put("get_total_count", needCount);
				if (needCount) {
					// The total counts distinct mapped users from the database, not listed
					// entities, and ignores the search filters. It can therefore differ from the
					// number of entries on the page.
					final int cnt = this.getUsersForRoleCount(roleId, c, null);
					listJson.put("total_count", cnt);
				}
				result.put("list_info", (Object) listJson);
			}
			final JSONObject statusJson = new JSONObject();
			statusJson.put("status", (Object) "success");
			statusJson.put("status_code", 2000);
			result.put("response_status", (Object) statusJson);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				final JSONObject innerJson = new JSONObject();
				innerJson.put("status", (Object) "failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", (Object) e.getMessage());
				result.put("response_status", (Object) innerJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds one entry. config_details is an array holding a single {id, name} for the entity.
	 * Each field value encodes "tableIndex.column" into tables; for example, "2.JOBTITLE" reads
	 * JOBTITLE from SDUser.
	 */
	private JSONObject constructUserJson(final Long userId, final Long eId, final String eName) throws Exception {
		final JSONObject userJson = new JSONObject();
		final JSONArray configArray = new JSONArray();
		final JSONObject configJson = new JSONObject();
		final String[] tables = { "AaaContactInfo", "AaaUser", "SDUser" };
		final Map<String, String> allFields = new HashMap<String, String>();
		allFields.put("email_id", "0.EMAILID");
		allFields.put("landline", "0.LANDLINE");
		allFields.put("mobile", "0.MOBILE");
		allFields.put("first_name", "1.FIRST_NAME");
		allFields.put("last_name", "1.LAST_NAME");
		allFields.put("job_title", "2.JOBTITLE");
		allFields.put("is_vip_user", "2.ISVIPUSER");
		logger.log(Level.FINE, " in ConstructUserJson ");
		configJson.put("id", (Object) eId);
		configJson.put("name", (Object) eName);
		configArray.put((Object) configJson);
		userJson.append("config_details", (Object) configJson);
		userJson.put("id", (Object) userId);
		// userId is unboxed here, so it must not be null. -1 marks an entity with no mapped user,
		// which gets only id and config_details.
		if (userId != -1L) {
			final DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			for (final String key : allFields.keySet()) {
				final String[] temp = allFields.get(key).split("\\.");
				final int tableIdx = Integer.parseInt(temp[0]);
				// A field that fails to read is skipped, and the remaining fields are still
				// filled.
				try {
					userJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return userJson;
	}

	/**
	 * Counts distinct USERID values in the mapping table for the role's entity type, joined to
	 * AaaUser. Any entity type other than SITE, REGION or DEPARTMENT leaves sql null, and the
	 * method returns 0.
	 */
	private int getUsersForRoleCount(final Long roleId, Criteria c, final Join j) {
		int count = 0;
		Connection conn = null;
		DataSet ds = null;
		logger.log(Level.FINE, " in getUsersForRoleCount ");
		try {
			SelectQueryImpl sql = null;
			final String entity = this.getEntityName(roleId);
			if ("SITE".equalsIgnoreCase(entity)) {
				sql = new SelectQueryImpl(Table.getTable("SiteRoleToUserMapping"));
				sql.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "USERID").distinct().count());
				final Join j2 = new Join("SiteRoleToUserMapping", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2);
				sql.addJoin(j2);
				sql.addJoin(new Join("SiteRoleToUserMapping", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, 1));
				Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), -2L, 0);
				c2 = c2.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object) null, 1));
				c = c.and(c2);
			} else if ("REGION".equalsIgnoreCase(entity)) {
				sql = new SelectQueryImpl(Table.getTable("RegionRoleToUserMapping"));
				sql.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "USERID").distinct().count());
				final Join j2 = new Join("RegionRoleToUserMapping", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2);
				sql.addJoin(j2);
				sql.addJoin(new Join("RegionRoleToUserMapping", "RegionDefinition", new String[] { "REGIONID" }, new String[] { "REGIONID" }, 2));
			} else if ("DEPARTMENT".equalsIgnoreCase(entity)) {
				sql = new SelectQueryImpl(Table.getTable("DeptRoleToUserMapping"));
				sql.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "USERID").distinct().count());
				final Join j2 = new Join("DeptRoleToUserMapping", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2);
				sql.addJoin(j2);
				sql.addJoin(new Join("DeptRoleToUserMapping", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 2));
			}
			if (j != null) {
				sql.addJoin(j);
			}
			sql = this.getModifedUserSQL(sql, roleId, false);
			final RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			ds = rapi.executeQuery(sql, conn);
			// The query selects a single aggregate, so only the first column of the last row is
			// kept.
			while (ds.next()) {
				count = ds.getInt(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return count;
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return count;
	}

	/**
	 * Returns null if the cached lookup fails or OrgRoles is absent.
	 */
	public String getEntityName(final long roleId) {
		String ename = null;
		logger.log(Level.FINE, " in getEntityName for " + roleId);
		try {
			final DataObject dObject = this.getRoleDOFromCache();
			if (dObject.containsTable("OrgRoles")) {
				final Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), (Object) roleId, 0);
				final Row r = dObject.getRow("OrgRoles", c);
				ename = (String) r.get("ASSOCIATEDENTITY");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ename;
	}

	/**
	 * Returns an empty object for an unknown entity type or on failure. Only SITE has a
	 * placeholder: a null or -1 id gives id -1 with the localized no-site name, which requires bnd
	 * to be set.
	 */
	protected JSONObject getEntityDetails(final String entity, final Long entityVal) {
		logger.log(Level.FINE, " in getEntityDetails ");
		final JSONObject result = new JSONObject();
		if (entity.equalsIgnoreCase("SITE")) {
			try {
				if (entityVal != null && entityVal != -1L) {
					final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
					sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
					sql.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object) entityVal, 0));
					final DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if (dObject.containsTable("SDOrganization")) {
						final Iterator it = dObject.getRows("SDOrganization");
						while (it.hasNext()) {
							final Row r = (Row) it.next();
							result.put("location_type", (Object) entity);
							result.put("id", r.get("ORG_ID"));
							result.put("name", r.get("NAME"));
						}
					}
				} else {
					result.put("location_type", (Object) entity);
					result.put("id", -1L);
					result.put("name", (Object) this.bnd.getString("sdp.admin.technician.addtechnician.nosite"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (entity.equalsIgnoreCase("DEPARTMENT")) {
			try {
				final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
				sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Object) entityVal, 0));
				final DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if (dObject.containsTable("DepartmentDefinition")) {
					final Iterator it = dObject.getRows("DepartmentDefinition");
					while (it.hasNext()) {
						final Row r = (Row) it.next();
						result.put("location_type", (Object) entity);
						result.put("id", r.get("DEPTID"));
						result.put("name", r.get("DEPTNAME"));
						result.put("phone", r.get("PHONENO"));
						result.put("description", r.get("DEPTDESC"));
						final JSONObject siteObj = new JSONObject();
						siteObj.put("id", r.get("SITEID"));
						// The site name is looked up by the department's SITEID.
						siteObj.put("name", (Object) ServiceDeskUtil.getInstance().getSiteName((Long) r.get("SITEID")));
						result.put("associated_site", (Object) siteObj);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (entity.equalsIgnoreCase("REGION")) {
			try {
				final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RegionDefinition"));
				sql.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
				sql.setCriteria(new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), (Object) entityVal, 0));
				final DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if (dObject.containsTable("RegionDefinition")) {
					final Iterator it = dObject.getRows("RegionDefinition");
					while (it.hasNext()) {
						final Row r = (Row) it.next();
						result.put("location_type", (Object) entity);
						result.put("id", r.get("REGIONID"));
						result.put("name", r.get("REGIONNAME"));
						result.put("description", r.get("REGIONDESC"));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The result is keyed by ORGROLEID as a string, and each value holds users_count and
	 * entities_count as strings.
	 */
	public JSONObject getConfiguredRolesCount(final long roleId) {
		Connection conn = null;
		DataSet ds = null;
		final JSONObject result = new JSONObject();
		logger.log(Level.FINE, " in configuredRolesCount ");
		try {
			final String entity = this.getEntityName(roleId);
			int entityIndex = 0;
			// The loop stops before the last entry, GROUP, so GROUP and any unmatched name keep
			// index 0.
			for (int i = 0; i < RoleUtils.ASSOCIATED_ENTITY.length - 1; ++i) {
				if (RoleUtils.ASSOCIATED_ENTITY[i].equals(entity)) {
					entityIndex = i;
					break;
				}
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(RoleUtils.ASSOCIATION_TABLES[entityIndex]));
			sql.addSelectColumn(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], "ORGROLEID"));
			sql.addSelectColumn(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], "USERID").distinct().count());
			sql.addSelectColumn(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex]).distinct().count());
			sql.addGroupByColumn(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], "ORGROLEID"));
			Criteria c2 = null;
			if ("SITE".equalsIgnoreCase(entity)) {
				sql.addJoin(new Join(RoleUtils.ASSOCIATION_TABLES[entityIndex], "SDOrganization", new String[] { RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex] }, new String[] { "ORG_ID" }, 1));
				c2 = new Criteria(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex]), (Object) null, 0);
				c2 = c2.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object) null, 1));
			} else if ("REGION".equalsIgnoreCase(entity)) {
				sql.addJoin(new Join(RoleUtils.ASSOCIATION_TABLES[entityIndex], "RegionDefinition", new String[] { RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex] }, new String[] { "REGIONID" }, 2));
			} else if ("DEPARTMENT".equalsIgnoreCase(entity)) {
				sql.addJoin(new Join(RoleUtils.ASSOCIATION_TABLES[entityIndex], "DepartmentDefinition", new String[] { RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex] }, new String[] { "DEPTID" }, 2));
			}
			if (c2 != null) {
				// The role filter is added to the site criteria so that only rows for this role
				// are grouped.
				c2 = c2.and(new Criteria(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), (Object) roleId, 0));
			} else {
				c2 = new Criteria(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), (Object) roleId, 0);
			}
			sql.setCriteria(c2);
			sql = this.getModifedUserSQL(sql, roleId, false);
			final RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			ds = rapi.executeQuery(sql, conn);
			while (ds.next()) {
				final JSONObject innerJson = new JSONObject();
				// Counts are read with getString, so the JSON holds them as strings, not numbers.
				innerJson.put("users_count", ds.getString(2));
				innerJson.put("entities_count", ds.getString(3));
				result.put(ds.getString(1), (Object) innerJson);
			}
		} catch (Exception ex) {
			// On failure, any entries already collected are returned with no error marker.
			ex.printStackTrace();
			return result;
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return result;
	}
}

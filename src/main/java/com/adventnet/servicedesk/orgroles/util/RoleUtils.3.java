package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and shapes organisation role data as JSON responses. Public methods never throw: any
 * failure becomes a response_status of "failure" with status_code 400, and success is status_code
 * 2000.
 */
public class RoleUtils {
    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

    /**
     * The four arrays below are parallel: one index picks the mapping table, its entity id column,
     * the ASSOCIATEDENTITY value and the API entity name. Reordering one array without the others
     * breaks every lookup.
     */
    private static final String[] ASSOCIATION_TABLES = { "OrganizationRoleToUserMapping", "RegionRoleToUserMapping",
            "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping" };
    /**
     * ORG has no entity id column, so index 0 holds a blank placeholder. Code reads it only on
     * non-ORG paths.
     */
    private static final String[] ASSOCIATION_ENTITY_COLUMNS = { " ", "REGIONID", "DEPTID", "SITEID", "QUEUEID" };
    private static final String[] ASSOCIATED_ENTITY = { "ORG", "REGION", "DEPARTMENT", "SITE", "GROUP" };
    public static final String[] ENTITIES = { "org", "region", "department", "site", "support_group" };

    /**
     * Fetch all configured roles for the associated entity.
     * @param ipJson : input JSON : need_count, list_info, required_fields
     * @param entity : entity of values:ORG,REGION,DEPARTMENT,SITE or a comma separated list of role ids
     * @param needOrdered : boolean value to collect ordered users
     * @return result : JSON of all roles with details for the given entity
     */
    public JSONObject getOrgRoles(JSONObject ipJson, String entity, boolean needOrdered) {
        JSONObject result = new JSONObject();
        JSONObject userDetails = new JSONObject();
        JSONObject listInfo = null, confUsers = null;

        JSONArray entarr = new JSONArray();
        HashMap<String, JSONArray> entmap = new HashMap<String, JSONArray>();

        Map<String, String> allFields = new HashMap<String, String>();
        allFields.put("id", "0.ORGROLEID");
        allFields.put("symbol", "0.ORGROLENAME");
        allFields.put("description", "0.DESCRIPTION");
        allFields.put("name", "1.ROLENAME");
        allFields.put("configured_users", "");
        allFields.put("configured_count", "");
        allFields.put("user_details", "");

        logger.log(Level.FINE, " in getOrgRoles ");
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", "RoleDefinition", new String[] { "ORGROLEID" },
                    new String[] { "ROLEID" }, 2);
            sql.addJoin(j1);
            sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
            sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
            // A single non-numeric element sends the whole string to the entity-type branch. Ids
            // already collected are then discarded, because the criteria is replaced.
            List<Long> roleIds = new ArrayList();
            if (entity != null) {
                try {
                    String[] ents = entity.split(",");
                    for (String ent : ents) {
                        // Ids of 2 or less are left out of the filter. A list of only such ids
                        // gives an empty id array.
                        if (Long.parseLong(ent) > 2)
                            roleIds.add(Long.parseLong(ent));
                    }
                    sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),
                            roleIds.toArray(new Long[roleIds.size()]), 8));
                } catch (NumberFormatException nfe) {
                    // not a list of role ids, so treat it as an entity type
                    sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0));
                }
            }
            // GROUP roles are always excluded. This is ANDed onto whichever filter was set above.
            Criteria c1 = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), "GROUP", 1);
            if (sql.getCriteria() != null)
                sql.setCriteria(sql.getCriteria().and(c1));
            else
                sql.setCriteria(c1);

            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            Iterator it;
            if (dObject.containsTable("OrgRoles")) {
                it = dObject.getRows("OrgRoles");
                while (it.hasNext()) {
                    JSONObject innerJson = new JSONObject();
                    // The index prefixes in allFields ("0." and "1.") point into this array. Index
                    // 0 is the OrgRoles row and index 1 is the matching RoleDefinition row.
                    Row[] rows = new Row[2];
                    rows[0] = (Row) it.next();
                    Criteria rcr = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), rows[0].get("ORGROLEID"), 0);
                    rows[1] = dObject.getRow("RoleDefinition", rcr);
                    String assEntity = (String) rows[0].get("ASSOCIATEDENTITY");
                    long roleId = (Long) rows[0].get("ORGROLEID");
                    // Non-ORG roles get only a count and ORG roles get only the user list,
                    // whichever of the two fields was asked for.
                    if (reqFields.contains("configured_count") || reqFields.contains("configured_users")) {
                        if (!assEntity.equals("ORG")) {
                            innerJson.put("configured_count",
                                    getConfiguredRolesCount(roleId).opt(String.valueOf(roleId)));
                        } else {
                            // This removes list_info from the caller's object. The user list is
                            // then not paged, and the change also holds for the user_details call
                            // and for all later roles.
                            ipJson.remove("list_info");
                            confUsers = getUsersForRole(ipJson, roleId, assEntity);
                            innerJson.put("configured_users", confUsers.optJSONArray("users"));
                        }
                    }
                    if (reqFields.contains("user_details")) {
                        try {
                            userDetails = getOrgRolesForRoleId(ipJson, roleId, needOrdered, false);
                            // This is overwritten for every role, so the list_info returned is the
                            // one from the last role processed.
                            listInfo = userDetails.optJSONObject("list_info");
                            innerJson.put("user_details", (JSONArray) userDetails.opt("users"));
                        } catch (NumberFormatException nfe) {
                            logger.log(Level.SEVERE, " user_details cannot be processed for the given set of inputs! ");
                        }
                    }
                    // The three computed fields map to "". Splitting that would fail on parseInt,
                    // so they must be skipped here.
                    for (String key : reqFields) {
                        if (key.equals("configured_count") || key.equals("configured_users")
                                || key.equals("user_details")) {
                        } else {
                            String[] temp = allFields.get(key).split("\\.");
                            int tableIdx = Integer.parseInt(temp[0]);
                            innerJson.put(key, rows[tableIdx].get(temp[1]));
                        }
                    }
                    // Roles are grouped by ASSOCIATEDENTITY. HashMap iteration means the group
                    // order in the output is not fixed.
                    if (!entmap.containsKey(assEntity))
                        entmap.put(assEntity, new JSONArray().put(innerJson));
                    else
                        entmap.get(assEntity).put(innerJson);
                }
            }
            
            JSONObject counts = new JSONObject();
            // Without need_count, optBoolean returns false and no count query is run.
            if (ipJson.optBoolean("need_count")) {
                if (entity != null)
                    counts = getRoleCountForEntity(entity.split(","));
                else
                    counts = getRoleCountForEntity(null);
            }
            for (String key : entmap.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("orgrole_type", key);
                obj.put("role_details", entmap.get(key));
                if (ipJson.optBoolean("need_count"))
                    obj.put("count", counts.opt(key));
                entarr.put(obj);
            }
            result.put("orgroles", entarr);
            if (listInfo != null)
                result.put("list_info", listInfo);
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * This is a getter function to collect all the roles configured under the given entity
     * @param ipJson : input JSON : list_info (start_index, row_count, get_total_count), required_fields
     * @param entity : entity of values:ORG,REGION,DEPARTMENT,SITE
     * @param entityId : id of the entity
     * @return result : JSON of all the roles with details configured for the given entity
     */
    public JSONObject getOrgRolesForEntity(JSONObject ipJson, String entity, Long entityId) {
        Map<String, String> allFields = new HashMap<String, String>();
        allFields.put("role_name", "0.ROLENAME");
        allFields.put("email_id", "0.EMAILID");
        allFields.put("first_name", "1.FIRST_NAME");
        allFields.put("last_name", "1.LAST_NAME");
        allFields.put("job_title", "2.JOBTITLE");
        allFields.put("is_vip_user", "2.ISVIPUSER");
        JSONObject result = new JSONObject();
        int limit = 0, offset = 0, count = 0;
        boolean needCount = false, flag = false;
        logger.log(Level.FINE, " in getOrgRolesForEntity ");
        try {
            int entityIndex = 0;
            // The loop stops before the last index, so GROUP never matches. Any unmatched entity
            // falls back to index 0, which means the ORG tables.
            for (int i = 0; i < ASSOCIATED_ENTITY.length - 1; i++) {
                if (ASSOCIATED_ENTITY[i].equals(entity)) {
                    entityIndex = i;
                    break;
                }
            }
            // a site id of -1 stands for roles without a site
            if("SITE".equals(entity) && entityId.longValue() == -1L){
                entityId = null;
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", ASSOCIATION_TABLES[entityIndex],
                               new String[] { "ORGROLEID" }, new String[] { "ORGROLEID" }, 2);
            Join j2 = new Join("OrgRoles", "RoleDefinition", new String[] { "ORGROLEID" },
                               new String[] { "ROLEID" }, 2);
            sql.addJoin(j1);
            sql.addJoin(j2);
            Join j3 = new Join(ASSOCIATION_TABLES[entityIndex], "AaaUser", new String[] { "USERID" },
                               new String[] { "USER_ID" }, 2);
            sql.addJoin(j3);
            sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
            sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "*"));
            sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
            Criteria c1 = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0, false);
            if (!"ORG".equals(entity)) {
                Criteria c2 = new Criteria(
                        Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]),
                        entityId, 0);
                sql.setCriteria(c1.and(c2));
            } else
                sql.setCriteria(c1);

            JSONObject listInfo = (JSONObject) ipJson.opt("list_info");
            JSONObject innerJson = new JSONObject();
            JSONObject configJson = new JSONObject();
            if (listInfo != null) {
                if (listInfo.opt("start_index") != null && listInfo.opt("row_count") != null) {
                    offset = listInfo.getInt("start_index");
                    limit = listInfo.getInt("row_count");
                    // one extra row tells whether more rows exist
                    Range range = new Range(offset, limit + 1);
                    sql.setRange(range);
                }
                if (listInfo.opt("get_total_count") != null)
                    needCount = listInfo.getBoolean("get_total_count");
            }

            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            Iterator it1;
            if (dObject.containsTable("OrgRoles")) {
                it1 = dObject.getRows(ASSOCIATION_TABLES[entityIndex]);
                // The index prefixes in this method's allFields point into this array: 0 is
                // AaaContactInfo, 1 is AaaUser, 2 is SDUser.
                String tables[] = { "AaaContactInfo", "AaaUser", "SDUser" };
                Row r2;
                String key;
                while (it1.hasNext()) {
                    JSONObject roleJson = new JSONObject();
                    Row r1 = (Row) it1.next();
                    Criteria crt = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), r1.get("ORGROLEID"), 0);
                    r2 = dObject.getRow("RoleDefinition", crt);
                    count++;
                    // The count runs over every fetched mapping row, so it is not a total. The
                    // total comes from getRolesForEntityCount.
                    if (listInfo != null && listInfo.opt("row_count") != null && count > limit) {
                        flag = true;
                        continue;
                    }
                    Long userId = r1.getLong("USERID");
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
                    if (reqFields.contains("role_name")) {
                        roleJson.put("role_name", r2.get("ROLENAME"));
                        roleJson.put("id", r1.get("ORGROLEID"));
                    }
                    JSONObject userJson = new JSONObject();
                    for (String field : reqFields) {
                        key = field;
                        String temp[] = allFields.get(key).split("\\.");
                        int tableIdx = Integer.parseInt(temp[0]);
                        // A field missing from the cached user is only logged at FINE. The field
                        // is then left out of the user JSON.
                        try {
                            userJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
                        } catch (Exception e) {
                            logger.log(Level.FINE, " key " + key + " was not found!! ");
                        }
                    }
                    userJson.put("id", String.valueOf(userId));
                    roleJson.put("user", userJson);
                    configJson.append("config_roles", roleJson);
                }
                JSONObject entityJson = getEntityDetails(entity, entityId);
                configJson.put("id", "SITE".equals(entity) && entityId == null ? -1L : entityId.longValue());
                // An entity with no name turns the whole call into a failure response whose
                // message is this text, even if rows were found.
                if(entityJson.opt("name") == null){
                    throw new Exception("The given entity "+("SITE".equals(entity) && entityId == null ? -1L : entityId.longValue())+" of type '"+entity+"' does not contain any roles associated with it!");
                }
                if (entityJson.opt("name") != null)
                    configJson.put("name", entityJson.get("name"));
                else
                    configJson.put("name", "");
                innerJson.put("orgrole_type", entity);
                innerJson.append("config_details", configJson);
                result.append("orgroles", innerJson);
            }

            if (listInfo != null) {
                JSONObject listJson = new JSONObject();
                listJson.put("row_count", limit);
                listJson.put("start_index", offset);
                listJson.put("has_more_rows", flag);
                listJson.put("get_total_count", needCount);
                if (needCount) {
                    // This is a separate query, so the total reflects the database at that moment,
                    // not the page read above.
                    int cnt = getRolesForEntityCount(entity, entityId);
                    listJson.put("total_count", cnt);
                }
                result.put("list_info", listJson);
            }

            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                innerJson.put("message", e.getMessage());
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * returns the count of distinct roles configured for the given entity
     * @param entity : entity of values:ORG,REGION,DEPARTMENT,SITE
     * @param entityId : id of the entity
     * @return count
     */
    private int getRolesForEntityCount(String entity, Long entityId) {
        int count = 0;
        Connection conn = null;
        DataSet ds = null;
        logger.log(Level.FINE, " in getRolesForEntityCount ");
        try {
            int entityIndex = 0;
            for (int i = 0; i < ASSOCIATED_ENTITY.length - 1; i++) {
                if (ASSOCIATED_ENTITY[i].equals(entity)) {
                    entityIndex = i;
                    break;
                }
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", ASSOCIATION_TABLES[entityIndex],
                               new String[] { "ORGROLEID" }, new String[] { "ORGROLEID" }, 2);
            sql.addJoin(j1);
            // This counts distinct roles, not users. A role mapped to several users counts once.
            sql.addSelectColumn((Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID").distinct()).count());
            Criteria c1 = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0, false);
            if (!"ORG".equals(entity)) {
                Criteria c2 = new Criteria(
                        Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]),
                        entityId, 0);
                sql.setCriteria(c1.and(c2));
            } else
                sql.setCriteria(c1);
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            // The helpdesk criteria is applied to the query before it runs.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            ds = rapi.executeQuery(sql, conn);

            // The aggregate yields one row, so the last value read is the count. If an error
            // occurs, whatever was read so far is returned, usually 0.
            while (ds.next()) {
                count = ds.getInt(1);
            }
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
            return count;
        } finally {
            // Closing in finally releases the connection on both the success and the error path.
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }
    }

    /**
     * Fetch all the users for the given roleId
     * @param ipJson : input JSON : start_index, row_count, get_total_count, required_fields
     * @param roleId : role Id
     * @param needOrdered : boolean value to collect ordered users
     * @param isUserSorted : boolean value to sort the users
     * @return result : JSON of all the users configured for given roleId with details
     */
    public JSONObject getOrgRolesForRoleId(JSONObject ipJson, Long roleId, boolean needOrdered, boolean isUserSorted) {
        logger.log(Level.FINE, " in getOrgRolesForRoleId ");
        JSONObject result = new JSONObject();
        try {
            // Only the unordered path resolves the entity name and honours isUserSorted.
            if (needOrdered)
                result = getOrderedUsersForRole(ipJson, roleId);
            else
                result = getUsersForRole(ipJson, roleId, isUserSorted, getEntityName(roleId));
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fetch all the roles associated with the given user under different entities(ORG,REGION,DEPARTMENT,SITE)
     * @param ipJson : input JSON
     * @param userId : userId of which the roles are to be retrieved
     * @return result : JSON of all the roles associated with the user with details
     */
    public JSONObject getOrgRolesForUserId(JSONObject ipJson, Long userId) {
        JSONObject result = new JSONObject();
        JSONObject response = new JSONObject();
        logger.log(Level.FINE, " in getOrgRolesForUserId ");
        try {
            // Rows are merged by consecutive ORGROLEID. oldid starts at -1 so the first row starts
            // a role rather than flushing an empty one.
            long oldid = -1;
            Long entval = -1L;
            JSONObject roleJson = new JSONObject();
            JSONObject userJson = new JSONObject();

            DataObject dobj = getRoleDOFromCache();
            // The last entry, support_group, is skipped, so queue role mappings are not read here.
            for (int j = 0; j < ENTITIES.length - 1; j++) {
                // Sorting by MAPPINGID sets the visit order. A role whose rows are not adjacent
                // still produces more than one role_details entry.
                dobj.sortRows(ASSOCIATION_TABLES[j],
                              new SortColumn[] { new SortColumn(Column.getColumn(ASSOCIATION_TABLES[j], "MAPPINGID"), true) });
                Iterator rows = dobj.getRows(ASSOCIATION_TABLES[j],
                                             new Criteria(Column.getColumn(ASSOCIATION_TABLES[j], "USERID"), userId, 0));

                while (rows.hasNext()) {
                    Row roleRow = (Row) rows.next();
                    JSONObject tempObj = getOrgRoleDetails(roleRow.getLong("ORGROLEID"));

                    long orgroleid = roleRow.getLong("ORGROLEID");
                    if (oldid == -1) {
                        oldid = orgroleid;
                    }

                    String ent = ASSOCIATED_ENTITY[j];
                    if (!"ORG".equals(ent))
                        entval = roleRow.get(ASSOCIATION_ENTITY_COLUMNS[j]) == null ? -1
                                : roleRow.getLong(ASSOCIATION_ENTITY_COLUMNS[j]);

                    String roleName = (String) tempObj.getString("name");

                    // a new role starts: store the details collected for the previous one
                    if (oldid != orgroleid) {
                        result.append("role_details", roleJson);
                        roleJson = new JSONObject();
                        userJson = new JSONObject();
                        oldid = orgroleid;
                    }
                    roleJson.put("orgrole_type", ent);
                    roleJson.put("role_name", roleName);
                    roleJson.put("id", oldid);
                    userJson.put("id", userId);
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
                    userJson.put("first_name", usrDO.getFirstValue("AaaUser", "FIRST_NAME"));
                    userJson.put("last_name", usrDO.getFirstValue("AaaUser", "LAST_NAME"));
                    userJson.put("is_vip_user", usrDO.getFirstValue("SDUser", "ISVIPUSER"));
                    JSONObject entityJson = getEntityDetails(ent, entval);
                    // Only entities whose details carry an id are listed.
                    if (entityJson.opt("id") != null)
                        userJson.append("config_details", entityJson);
                    roleJson.put("user_details", userJson);
                }
            }
            // The last role has no following row to trigger a flush, so it is added here. A user
            // with no mappings still gets one empty object.
            result.append("role_details", roleJson);
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            response.append("orgroles", result);
            response.put("response_status", statusJson);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                response.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return response;
    }

    /**
     * internal function to collect the required fields from input
     * @param ipJson : input JSON : required_fields
     * @param allFields : Map of values and the corresponding default key:value
     * @return reqFields : list of required fields to display in the output JSON
     */
    private List<String> getRequiredFields(JSONObject ipJson, Map allFields) {
        logger.log(Level.FINE, " in getRequiredFields ");
        List<String> reqFields = new ArrayList<String>();
        JSONArray jsonArray = (JSONArray) ipJson.optJSONArray("required_fields");
        if (jsonArray != null) {
            int len = jsonArray.length();
            try {
                for (int i = 0; i < len; i++) {
                    // Elements are converted with toString, so non-string entries match only if
                    // their text equals a field name.
                    reqFields.add(jsonArray.get(i).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            reqFields.retainAll(allFields.keySet());
        } else
            reqFields.addAll(allFields.keySet());
        return reqFields;
    }
}

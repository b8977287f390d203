/*
 * Reads, pages, counts and changes organization roles and their user mappings, which live in
 * OrgRoles, RoleDefinition and five mapping tables (organization, region, department, site and
 * support group). Most reads filter a cached DataObject of roles and all mappings from
 * getRoleDOFromCache, or build SelectQueryImpl queries, and return JSON carrying a response_status
 * of success with code 2000 or failure with code 400 and the exception message. Most writes go
 * through the v3 API helpers (invokeAddAPI, invokeUpdateAPI, invokeDeleteAPI) and then read the
 * touched roles back to build the reply. Five parallel arrays tie each entity type to its table,
 * endpoint and id column by index. Protected methods that return their input unchanged are hooks
 * that the class configured for ROLE_UTIL can replace, and an XLS import adds mappings row by row
 * while recording failed rows.
 */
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
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import java.util.Hashtable;
import java.util.Set;
import org.json.JSONArray;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.servicedesk.util.XLSParser;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import java.util.Collections;

/**
 * Used as one shared instance through getInstance. The instance state is the resource bundle for
 * localized messages and a lazily found id for the $DEPT_HEAD$ role.
 */
public class RoleUtils {
	private static RoleUtils ru = null;
	
	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
	
	public static final String SITE="SITE";
	public static final String REGION="REGION";
	public static final String DEPARTMENT="DEPARTMENT";
	public static final String GROUP="GROUP";
	public static final String ORG="ORG";
	private static final String ORGROLE_DEPT_HEAD = "$DEPT_HEAD$";
	private static final String ORGROLE_REPORTING_TO = "$REPORTING_TO$";
	/**
	 * Filled by the first searchOrgRoles call that looks for $DEPT_HEAD$ and reused afterwards. It
	 * stays null when no such OrgRoles row exists, so the query is tried again on the next call.
	 */
	private Long deptHeadRoleId = null;
	
	/**
	 * API entity names for role mappings. Index i here matches index i in ASSOCIATION_TABLES,
	 * ASSOCIATION_ENTITY_COLUMNS, ASSOCIATED_ENTITY and ENTITIES: 0 organization, 1 region, 2
	 * department, 3 site, 4 support group. Reordering any one array breaks every lookup that
	 * shares an index with it.
	 */
	public static final String[] ASSOCIATIONS = { "organization_role_association",
			"region_role_association",
			"department_role_association",
			"site_role_association",
			"support_group_role_association" };
	/**
	 * Mapping tables with one row per role, user and entity. Each row carries MAPPINGID, ORGROLEID
	 * and USERID, and every table except the organization one also carries the entity column named
	 * at the same index below.
	 */
	private static final String[] ASSOCIATION_TABLES = { "OrganizationRoleToUserMapping",
			"RegionRoleToUserMapping",
			"DeptRoleToUserMapping",
			"SiteRoleToUserMapping",
			"QueueRoleToUserMapping" };
	/**
	 * Entity id column of each mapping table. Index 0 is a blank placeholder because organization
	 * mappings have no entity column, so most callers skip the column when the entity is ORG.
	 */
	private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ","REGIONID","DEPTID","SITEID","QUEUEID"};
	/**
	 * Values stored in OrgRoles.ASSOCIATEDENTITY. Most index lookups in this class scan only the
	 * first four entries, so GROUP, null or an unknown value leaves the index at 0, which is the
	 * organization table.
	 */
	private static final String[] ASSOCIATED_ENTITY={"ORG","REGION","DEPARTMENT","SITE","GROUP"};
	/**
	 * Lower-case keys used as JSON field names in association payloads and as API path segments.
	 * For example, department plus s gives /departments/ in deleteAssociation.
	 */
	public static final String[] ENTITIES = { "org",
			"region",
			"department",
			"site",
			"support_group" };
/**
 * Localized text for error messages and the no-site label. It stays null if creating it fails,
 * because the constructor only prints the error.
 */
protected SDResourceBundle bnd;
	
	/**
	 * Messages use the JVM default locale, not the locale of the caller.
	 */
	public RoleUtils(){
		try
		{
			bnd = new SDResourceBundle(Locale.getDefault());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The static block runs the first time getInstance touches this holder class, so the instance
	 * is built lazily and only once.
	 */
	private static class ObjectHolder 
    { 
        public static RoleUtils instance = null; 
        static
        {
        	try
        	{
        		ServiceDeskUtil.getInstance();
			// A class configured under ROLE_UTIL replaces this one when present. The cast requires
			// it to be RoleUtils or a subclass, and that is how the protected hook methods further
			// down can behave differently.
			ObjectHolder.instance = (RoleUtils) ServiceDeskUtil.getUtilClassInstance("ROLE_UTIL", null);
        		if(ObjectHolder.instance == null){
        			// With no configured class, a plain RoleUtils is used.
        			ObjectHolder.instance = new RoleUtils();
        		}
        	}
        	catch(Exception e)
        	{
        		// When the lookup throws, the assignment above never completes, so instance stays
        		// null and getInstance returns null.
        		logger.log(Level.SEVERE, "Unable to instantiate class for ROLE_UTIL:" , e);
        	}
        }
    } 
 
    public static RoleUtils getInstance() 
    { 
        return RoleUtils.ObjectHolder.instance; 
    }
    
    
    /**
     * Counts OrgRoles rows per ASSOCIATEDENTITY, for example {"SITE":"3","ORG":"2"}; the counts
     * are stored as strings. A null or empty array sets no filter, so every entity type is
     * counted. An error is printed, and the pairs read before it are returned.
     */
    public JSONObject getRoleCountForEntity(String[] e){
		Connection conn = null;
		DataSet ds = null;
		JSONObject result = new JSONObject();
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
			Column col = Column.getColumn("OrgRoles", "ASSOCIATEDENTITY");
			sql.addSelectColumn(col);
			sql.addSelectColumn(col.count());
			sql.addGroupByColumn(col);
			
			if(e != null && e.length > 0){
				sql.setCriteria(new Criteria(col,e,8));
			}
			
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			// Every query run directly through RelationalAPI in this class goes through
			// updateHelpdeskCriteria first, so the helpdesk criteria are added before execution.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			ds = rapi.executeQuery(sql, conn);
			while(ds.next()){
				result.put(ds.getString(1), ds.getString(2));
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Closing in finally releases the data set and the connection on both the normal path
			// and the error path.
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return result;
	}
	
	/**
	 * Hook for changing the user queries built for a role; here it returns the query unchanged.
	 * The flag is true only when getUsersForRole ran with an empty input JSON, and every other
	 * caller passes false.
	 */
	protected SelectQueryImpl getModifedUserSQL(SelectQueryImpl sql, long roleId,Boolean addAccountCriteria) throws Exception{
		return sql;
	}
	
	public  JSONObject getUsersForRole(JSONObject ipJson, long roleId){
		// Looks up the role's entity through the shared instance and delegates to the unsorted
		// variant.
		return getUsersForRole(ipJson, roleId, RoleUtils.getInstance().getEntityName(roleId));
	}
	
	public  JSONObject getUsersForRole(JSONObject ipJson, long roleId,String assocEntity){
		// Unsorted variant: users are not filtered by config_details.
		return getUsersForRole(ipJson, roleId, false, assocEntity);
	}
	
	/**
	 * Lists the users mapped to a role, each with the requested contact fields and, when asked,
	 * config_details naming the entities they hold the role for. It picks the mapping table from
	 * assocEntity and builds one query ordered by USERID. Search and paging come from list_info.
	 * The rows are then walked, and consecutive rows of the same user are grouped into one users
	 * entry. Any exception turns the reply into a failure status with the exception message.
	 */
	public  JSONObject getUsersForRole(JSONObject ipJson, long roleId,boolean isUserSorted,String assocEntity){

		JSONObject result = new JSONObject();
		int limit = 0;
		int offset = 0;
		int count = 0;
		
		boolean needCount = false;
		boolean flag = false;
		boolean needSearch = false;
		String[] searchEntity = null;
		String[] searchUser = null;
		Long[] eList = null;
		Long[] uList = null;
		int assocEntityIndex=0;
		
		// Only the first four ASSOCIATED_ENTITY values are scanned. GROUP or an unknown value
		// keeps index 0, the organization mapping table.
		for(int i=0;i<ASSOCIATED_ENTITY.length-1;i++){
			if(ASSOCIATED_ENTITY[i].equals(assocEntity)){
				assocEntityIndex=i;
				break;
			}
		}
		
		// Maps each output key to a table index and a column: "first_name" is "1.FIRST_NAME",
		// which reads AaaUser.FIRST_NAME from the user's cached DataObject. config_details has no
		// real column and is skipped in the field loop; it is filled from the mapping rows
		// instead.
		Map<String,String> allFields = new HashMap<String,String>();
		allFields.put("email_id", "0.EMAILID");
		allFields.put("landline", "0.LANDLINE");
		allFields.put("mobile", "0.MOBILE");
		allFields.put("first_name", "1.FIRST_NAME");
		allFields.put("last_name", "1.LAST_NAME");
		allFields.put("job_title", "2.JOBTITLE");
		allFields.put("id", "2.USERID");
		allFields.put("is_vip_user", "2.ISVIPUSER");
		allFields.put("config_details", "1.xxx");
		
		try{
		logger.log(Level.FINE, " in getUsersForRole ");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[assocEntityIndex]));
		sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "*"));
		// Sorting by USERID keeps each user's mapping rows adjacent, and the grouping loop further
		// down depends on that.
		sql.addSortColumn(new SortColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID", true));
		
		// Base filter on the role. Search conditions and the page's user ids are ANDed onto it
		// later.
		Criteria c = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId,0);
		Criteria searchCrit=null;
		Join j = null;
		
		JSONObject listInfo = (JSONObject)ipJson.opt("list_info");
		if(listInfo != null){
			
			// needCount only becomes true here, and only when get_total_count is true. It is later
			// echoed back in list_info and triggers the total_count query.
			if (listInfo.optBoolean("get_total_count") == true){
				needCount = listInfo.getBoolean("get_total_count");
			}
			if(listInfo.optJSONObject("search_fields")!=null){
				JSONObject search=listInfo.getJSONObject("search_fields");
				needSearch=true;
				// Search by entity ids. The comma list is parsed to longs. The cached role
				// mappings then give the users who hold this role on those entities, and the query
				// is limited to those user ids. Entries that are not numbers stay null in the
				// array.
				if(search.opt("entity")!=null){
					searchEntity=search.getString("entity").split(",");
					eList = getLongArray(searchEntity);
					uList = getUsersAssociatedToEntity(roleId, eList,assocEntity);
					searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
					logger.log(Level.FINE, " set search criteria as : "+Arrays.toString(uList));
				}
				else if(search.opt("user")!=null){
					// Search by explicit user ids, separated by commas.
					searchUser=search.getString("user").split(",");
					uList = getLongArray(searchUser);
					searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
					logger.log(Level.FINE, " set search criteria as : "+Arrays.toString(uList));
				}
				else if(search.opt("sText")!=null && search.opt("sType")!=null){
					String sText = search.getString("sText");
					int sType = search.getInt("sType");
					String eText = search.optString("eType");
					int eType=-1;
					if("SITE".equalsIgnoreCase(eText)){eType=1;}
					else if("DEPARTMENT".equalsIgnoreCase(eText)){eType=2;}
					else if("REGION".equalsIgnoreCase(eText)){eType=3;}
					
					if(sType==1){
						switch(eType){
						// Sites whose name matches sText give their ids. The users mapped to those
						// sites for this role then become the USERID filter.
						case 1: uList = getUsersAssociatedToEntity(roleId, getMatchingSiteIds(sText),assocEntity);
						searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
						break;
						case 2: {
						// Appending " , " means split(",") always yields at least two parts, so
						// index 1 exists. "HR" becomes ["HR ", " "]: the department text is HR and
						// the site text is empty. "HR, North" gives department HR and site North.
						sText=sText+" , ";
						// The first part is matched against department names. This criteria
						// filters the cached department rows in memory and is not part of the SQL.
						searchCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),sText.split(",")[0].trim(),12,false);
						if(!sText.split(",")[1].trim().isEmpty()){
							// A non-empty site part narrows the departments to those in sites
							// whose name matches it.
							Long[] siteIds = getMatchingSiteIds(sText.split(",")[1].trim());
							searchCrit = searchCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds,8));
						}
						DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
						Iterator it = deptDO.getRows("DepartmentDefinition", searchCrit);
						List<Long> deptIds = new ArrayList<Long>();
						while(it.hasNext()){
							Row r = (Row)it.next();
							deptIds.add((Long)r.get("DEPTID"));
						}
						// The users mapped to the matching departments for this role replace the
						// department criteria with a USERID filter on the mapping table.
						uList = getUsersAssociatedToEntity(roleId, deptIds.toArray(new Long[deptIds.size()]),assocEntity);
						searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
						break;
						}
						case 3: {
						// Region names are matched against the cached RegionDefinition rows, and
						// the matching region ids then give the users.
						searchCrit = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), sText,12,false);
						DataObject regionDO = getRegionDOFromCache();
						Iterator it = regionDO.getRows("RegionDefinition", searchCrit);
						List<Long> regionIds = new ArrayList<Long>();
						while(it.hasNext()){
							Row r = (Row)it.next();
							regionIds.add((Long)r.get("REGIONID"));
						}
						uList = getUsersAssociatedToEntity(roleId, regionIds.toArray(new Long[regionIds.size()]),assocEntity);
						searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
						break;
						}
						}
					}
					
					else if(sType==2){
						// Same padding as above. The text before the comma is matched against
						// first names, and the text after it, if any, against e-mail addresses.
						sText=sText+" , ";
						// Joining AaaUser lets the FIRST_NAME criteria apply inside the main query
						// itself.
						sql.addJoin(new Join(ASSOCIATION_TABLES[assocEntityIndex], "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2));
						searchCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), sText.split(",")[0].trim(),12,false);
						if(!sText.split(",")[1].trim().isEmpty()){
							// Users whose e-mail address matches the second part, found through
							// their contact info.
							Long[] userIds = getMatchingUserIds(sText.split(",")[1].trim());
							searchCrit = searchCrit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds,8));
						}
					}
					logger.log(Level.FINE, " set search criteria as : "+Arrays.toString(uList));
				}
			}
			
			// Paging needs both start_index and row_count. If either is missing, no range is set
			// and every matching row comes back.
			if(listInfo.opt("start_index") != null && listInfo.opt("row_count") != null){
				offset = listInfo.getInt("start_index");
				limit = listInfo.getInt("row_count");
				//if it is sorted based on user attributes
				if( (isUserSorted) && !(needSearch)){
					SelectQueryImpl usersSQL = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[assocEntityIndex]));
					usersSQL.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID").distinct());
					usersSQL.addSortColumn(new SortColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID", true));
					usersSQL.setCriteria(c);
					usersSQL = getModifedUserSQL(usersSQL, roleId,false);
					
					// One id beyond the page is requested: offset 0 and row_count 10 give Range(1,
					// 11). If more than row_count ids come back, the last one is dropped and
					// has_more_rows is set, so 11 ids leave 10.
					Range range = new Range(offset + 1, limit + 1);
					usersSQL.setRange(range);
					List<Long> userIds = new ArrayList<Long>();
					
					Connection conn = null;
					DataSet ds = null;
					try{
					RelationalAPI rapi = RelationalAPI.getInstance();
					conn = rapi.getConnection();
					MDHSettings.getInstance().updateHelpdeskCriteria(usersSQL);
					ds = rapi.executeQuery(usersSQL, conn);
					while(ds.next()){
						userIds.add(ds.getLong(1));
					}
				} catch (Exception sqle) {
					sqle.printStackTrace();
				}finally{
					DBUtilities.closeQuietly(ds);
					DBUtilities.closeQuietly(conn);
				}
					if(userIds.size() > limit){
						flag=true;
						userIds.remove(userIds.size() - 1);
					}
					// The main query is then limited to this page's user ids, so it returns every
					// mapping row of exactly those users.
					c = c.and(new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), userIds.toArray(new Long[userIds.size()]), 8));
				}
				else{
					// Row paging asks for limit + 1 rows starting at offset.
					Range range = new Range(offset, (limit + 1));
					sql.setRange(range);
					logger.log(Level.FINE, " in getUsersForRole: set range successfully ");
				}
			}
		}
		
		// searchCrit is ANDed only when search_fields was present. Otherwise the query filters on
		// the role id, plus the page's user ids when the sorted branch ran.
		if (needSearch) {
			sql.setCriteria(c.and(searchCrit));
		}
		else {
			sql.setCriteria(c);
		}
		
		// The hook runs after criteria and range are set, so an override sees the final query.
		sql = getModifedUserSQL(sql, roleId,ipJson.length()==0);
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		// Fields to output: required_fields intersected with the allFields keys, or every key when
		// required_fields is absent. id is written for each user regardless.
		List<String> reqFields = getRequiredFields(ipJson, allFields);
		// Seeded with the first row's user so the loop does not flush an empty entry on its first
		// row. It stays -1 when the result has no mapping rows.
		Long userid = -1L;
		if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])){
			userid = (Long)dObject.getFirstValue(ASSOCIATION_TABLES[assocEntityIndex], "USERID");
		}
		
		// The role's entity type decides which details getEntityDetails returns for each mapping
		// row.
		String entityname = getEntityName(roleId);
		JSONObject innerJson = new JSONObject();
		if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])){
			Iterator it = dObject.getRows(ASSOCIATION_TABLES[assocEntityIndex]);
			// The number before the dot in each allFields value indexes this array.
			String[] tables = new String[]{"AaaContactInfo","AaaUser","SDUser"};
			Row r = null;
			while(it.hasNext()){
				r = (Row)it.next();
				
				// When the user id changes, the previous user's fields and config_details are
				// written out before this row is handled. Example with USERID rows 5, 5, 7: rows 1
				// and 2 add config for user 5, row 3 flushes user 5 and starts user 7, and the
				// end-of-rows block flushes user 7.
				if(userid.longValue() != ((Long)r.get("USERID")).longValue()){
					
					// User fields come from the per-user cache rather than from the query, so the
					// query only needs the mapping columns.
					DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userid);
					innerJson.put("id", String.valueOf(userid));
					for(String key : reqFields){
						String temp[] = allFields.get(key).split("\\.");
						int tableIdx = Integer.parseInt(temp[0]);
						try{
							// config_details is built from the mapping rows, not read from the
							// user DataObject.
							if(key.equals("config_details")) continue;
							innerJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					// With isUserSorted, users without config_details are left out; otherwise
					// every user is written.
					if(isUserSorted && ((innerJson.optJSONArray("config_details")!=null) && (innerJson.optJSONArray("config_details").length()>0))){
						result.append("users", innerJson);
					}
					else if(!isUserSorted){
						result.append("users", innerJson);
					}
					// Starts a fresh object for the new user. The current row's config is then
					// added to it below, so nothing from this row is lost.
					innerJson = new JSONObject();
					
					userid = (Long)r.get("USERID");		
					logger.log(Level.FINE, " user Id changed. ");
				}
				if(reqFields.contains("config_details")){
					// ORG mappings have no entity column, so null is passed. getEntityDetails has
					// no ORG branch and returns an empty object, which the id check below skips.
					JSONObject configJson = getEntityDetails(entityname,(ORG.equals(assocEntity))? null : (Long)r.get(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex]));
					// Under an MSP license, ORG roles take their details from the
					// getEntityDetailsForORG hook, keyed by mapping id; the base hook returns
					// null.
					if(ServiceDeskUtil.getInstance().isMSPLicense() && (entityname.equalsIgnoreCase(ORG))){
					configJson = getEntityDetailsForORG(entityname,(Long)r.get("MAPPINGID"));
					}
					// Entries without an id, such as the empty object for an unknown entity or a
					// missing row, are not added.
					if(configJson.opt("id")!=null){
					innerJson.append("config_details", configJson);
					}
				}
								
				// On the last row the current user has no later row to trigger the flush, so it is
				// written here.
				if(!it.hasNext()){

					DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userid);
					innerJson.put("id", String.valueOf(userid));
					for(String key : reqFields){
						String temp[] = allFields.get(key).split("\\.");
						int tableIdx = Integer.parseInt(temp[0]);
						try{
							if(key.equals("config_details")) continue;
							innerJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
						}
						catch(Exception e){
							e.printStackTrace();
						}
						logger.log(Level.FINE, " reached end of rows. ");
					}
					
					if(isUserSorted && ((innerJson.optJSONArray("config_details")!=null) && (innerJson.optJSONArray("config_details").length()>0))){
						result.append("users", innerJson);
					}
					else if(!isUserSorted){
						result.append("users", innerJson);
					}
					
				}
			}
		}
		// list_info is echoed only when the caller sent one. has_more_rows can only be set by the
		// sorted user-id paging.
		if(listInfo != null){
			JSONObject listJson = new JSONObject();
			listJson.put("row_count",limit);
			listJson.put("start_index",offset);
			listJson.put("has_more_rows",flag);
			listJson.put("get_total_count",needCount);
			// The total counts distinct users for the role from scratch through
			// getUsersForRoleCount. Search conditions are applied to it only when users are
			// sorted.
			if(needCount == true){
				int cnt = 0;
				Criteria cc = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId,0);
				if((isUserSorted)){
					cnt = getUsersForRoleCount(roleId, cc.and(searchCrit),j);
				}
				else{
					cnt = getUsersForRoleCount(roleId, cc, null);
				}
				listJson.put("total_count",cnt);
			}
			
			result.put("list_info", listJson);
		}
		JSONObject statusJson = new JSONObject();
		statusJson.put("status", "success");
		statusJson.put("status_code", 2000);
		result.put("response_status", statusJson);
		}
		catch(Exception e){
			e.printStackTrace();
			try{
				JSONObject innerJson = new JSONObject();
				innerJson.put("status", "failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
				result.put("response_status", innerJson);
			}catch(Exception ie){ie.printStackTrace();}
		}
		
		return result;
	}
	
	/**
	 * Parses each string as a long. Entries that are not numbers, including padded ones such as "
	 * 5", stay null at their position rather than being dropped, so the array always has the
	 * input's length.
	 */
	public Long[] getLongArray(String[] input){
		Long[] longArr = new Long[input.length];
		for(int i=0;i<input.length;i++){
			try{
			longArr[i]= Long.parseLong(input[i]);
			}catch(NumberFormatException nfe){}
		}
		return longArr;
	}
	


	/**
	 * Lists every site, region or department in turn, paged by list_info, with the user who holds
	 * the role for it, or user id -1 when nobody does. Paging runs over the entity list itself
	 * rather than over mappings, so unassigned entities appear too. ORG and GROUP roles match no
	 * branch and produce only list_info and the status.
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
				if (listInfo.opt("start_index") != null && listInfo.opt("row_count") != null) {
					offset = listInfo.getInt("start_index");
					limit = listInfo.getInt("row_count");
				}
				// Unlike getUsersForRole, any get_total_count value present is read here, whether
				// true or false.
				if (listInfo.opt("get_total_count") != null) {
					needCount = listInfo.getBoolean("get_total_count");
				}
				if (listInfo.opt("search_fields") != null) {
					final JSONObject search = listInfo.getJSONObject("search_fields");
					needSearch = true;
					// Entity and user filters are kept as lists of strings and compared against
					// String.valueOf of each id. Only the site branch applies them.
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
			// A role missing from the cached role data makes this lookup fail, which ends in the
			// failure reply.
			final String eType = (String) roleDO.getRow("OrgRoles", c).get("ASSOCIATEDENTITY");

			if (eType.equals("SITE")) {
				logger.log(Level.FINE, " processing for site ");
				DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
				Row sdr;
				final Iterator it = siteDO.getRows("SDOrganization");
				int counter = 0;
				// Skips the first offset sites. With offset 20 and row_count 10, the next loop
				// then emits sites 21 to 30 in cache order.
				while (it.hasNext() && counter < offset) {
					it.next();
					counter++;
				}
				while (it.hasNext() && counter < offset + limit) {
					sdr = (Row) it.next();
					final Long siteId = (Long) sdr.get("ORG_ID");
					// Filtered-out sites are skipped with continue before counter is incremented,
					// so they do not use up slots on the page.
					if (needSearch) {
						if (eList != null && !eList.contains(String.valueOf(siteId))) {
							continue;
						}
					}
					final String siteName = (String) sdr.get("NAME");
					final Criteria c1 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, 0);
					final Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), siteId, 0);
					// Finds this site's mapping for the role in the cached role data. getRow
					// yields a single row, so only one holder per site is shown.
					final Row rr = roleDO.getRow("SiteRoleToUserMapping", c1.and(c2));
					if (rr != null) {
						final Long userId = (Long) rr.get("USERID");
						if (needSearch) {
							if (uList != null && !uList.contains(String.valueOf(userId))) {
								continue;
							}
						}
						final JSONObject usrJson = this.constructUserJson(userId, siteId, siteName);
						result.append("users", usrJson);
					} else {
						// A site without a holder still appears with user id -1, so the page
						// covers every site in range.
						result.append("users", this.constructUserJson(-1L, siteId, siteName));
					}
					++counter;
				}
				// Any remaining site means a further page exists.
				if (it.hasNext()) {
					flag = true;
				}
			} else if (eType.equals("REGION")) {
				logger.log(Level.FINE, " processing for region ");
				// Region ids and names come from the cached Hashtable of all regions. Hashtable
				// key order is not sorted, so pages follow whatever order its key set gives.
				final Hashtable regionDO = this.getRegionDefinition(true);
				int counter = 0;
				final Set regionIds = regionDO.keySet();
				final Iterator it2 = regionIds.iterator();
				// Here the for header advances counter, so both skipped and emitted regions count
				// toward offset and limit.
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
						result.append("users", this.constructUserJson(userId, regionId, regionName));
					} else {
						result.append("users", this.constructUserJson(-1L, regionId, regionName));
					}
				}
				if (it2.hasNext()) {
					flag = true;
				}
			} else if (eType.equals("DEPARTMENT")) {
				logger.log(Level.FINE, " processing for department ");
				Row ddr;
				// Departments come from the cached department DataObject, in its row order.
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
						result.append("users", this.constructUserJson(userId, deptId, deptName));
					} else {
						result.append("users", this.constructUserJson(-1L, deptId, deptName));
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
					// The total counts distinct users mapped to the role, not entities. indexOf
					// returns -1 for a type not in ASSOCIATED_ENTITY, and Math.max turns that into
					// 0, the organization table.
					final int cnt = this.getUsersForRoleCount(roleId, new Criteria(Column.getColumn(ASSOCIATION_TABLES[Math.max(0, Arrays.asList(ASSOCIATED_ENTITY).indexOf(eType))], "ORGROLEID"), roleId, 0), null);
					listJson.put("total_count", cnt);
				}
				result.put("list_info", listJson);
			}
			final JSONObject statusJson = new JSONObject();
			statusJson.put("status", "success");
			statusJson.put("status_code", 2000);
			result.put("response_status", statusJson);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				final JSONObject innerJson = new JSONObject();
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
	 * Builds one users entry. config_details holds the single entity {id, name}. User fields are
	 * read from the cached user DataObject unless userId is -1, in which case only id -1 and
	 * config_details are set. A field that cannot be read is printed and left out.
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
		configJson.put("id", eId);
		configJson.put("name", eName);
		configArray.put(configJson);
		userJson.append("config_details", configJson);
		userJson.put("id", userId);
		if (userId != -1L) {
			final DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			for (final String key : allFields.keySet()) {
				final String[] temp = allFields.get(key).split("\\.");
				final int tableIdx = Integer.parseInt(temp[0]);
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
	 * Counts distinct users mapped to the role in the mapping table for its entity type, joined to
	 * AaaUser and to the entity table. Only SITE, REGION and DEPARTMENT build a query. For any
	 * other type sql stays null, the call fails inside the try and 0 is returned. The criteria
	 * from the caller must name the same mapping table.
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
				// Site mappings are kept when SITEID is null, which covers the no-site entry, or
				// when the condition on the joined SDOrganization.ORG_ID against null holds.
				Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), (Object) null, 0);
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
			sql.setCriteria(c);
			if (j != null) {
				sql.addJoin(j);
			}
			sql = this.getModifedUserSQL(sql, roleId, false);
			final RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			ds = rapi.executeQuery(sql, conn);
			// The count query yields one row. The loop keeps the last value read, and 0 when no
			// row came back.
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
	 * Reads ASSOCIATEDENTITY for the role from the cached role data. Returns null when the cache
	 * has no OrgRoles table or the lookup throws.
	 */
	public String getEntityName(final long roleId) {
		String ename = null;
		logger.log(Level.FINE, " in getEntityName for " + roleId);
		try {
			final DataObject dObject = this.getRoleDOFromCache();
			if (dObject.containsTable("OrgRoles")) {
				final Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, 0);
				final Row r = dObject.getRow("OrgRoles", c);
				ename = (String) r.get("ASSOCIATEDENTITY");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ename;
	}

	/**
	 * Builds a small JSON for one entity: location_type, id and name, plus phone, description and
	 * associated_site for departments, and description for regions. Any other entity type, or an
	 * id without a row, gives an empty object; callers detect that through opt("id") or
	 * opt("name").
	 */
	protected JSONObject getEntityDetails(final String entity, final Long entityVal) {
		logger.log(Level.FINE, " in getEntityDetails ");
		final JSONObject result = new JSONObject();
		if (entity.equalsIgnoreCase("SITE")) {
			try {
				// A null or -1 site gets the localized no-site label with id -1 instead of a
				// query.
				if (entityVal != null && entityVal != -1L) {
					final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
					sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
					sql.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), entityVal, 0));
					final DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if (dObject.containsTable("SDOrganization")) {
						final Iterator it = dObject.getRows("SDOrganization");
						// ORG_ID is matched by equality, so at most one row is expected; if
						// several came back, the last would win.
						while (it.hasNext()) {
							final Row r = (Row) it.next();
							result.put("location_type", entity);
							result.put("id", r.get("ORG_ID"));
							result.put("name", r.get("NAME"));
						}
					}
				} else {
					result.put("location_type", entity);
					result.put("id", -1L);
					result.put("name", this.bnd.getString("sdp.admin.technician.addtechnician.nosite"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (entity.equalsIgnoreCase("DEPARTMENT")) {
			try {
				final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
				sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), entityVal, 0));
				final DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if (dObject.containsTable("DepartmentDefinition")) {
					final Iterator it = dObject.getRows("DepartmentDefinition");
					while (it.hasNext()) {
						final Row r = (Row) it.next();
						result.put("location_type", entity);
						result.put("id", r.get("DEPTID"));
						result.put("name", r.get("DEPTNAME"));
						result.put("phone", r.get("PHONENO"));
						result.put("description", r.get("DEPTDESC"));
						final JSONObject siteObj = new JSONObject();
						siteObj.put("id", r.get("SITEID"));
						siteObj.put("name", ServiceDeskUtil.getInstance().getSiteName((Long) r.get("SITEID")));
						result.put("associated_site", siteObj);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (entity.equalsIgnoreCase("REGION")) {
			try {
				final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RegionDefinition"));
				sql.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
				sql.setCriteria(new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), entityVal, 0));
				final DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if (dObject.containsTable("RegionDefinition")) {
					final Iterator it = dObject.getRows("RegionDefinition");
					while (it.hasNext()) {
						final Row r = (Row) it.next();
						result.put("location_type", entity);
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
	 * Returns the number of distinct users and distinct entities mapped to the role, keyed by role
	 * id as a string, for example {"12":{"users_count":"4","entities_count":"6"}}. The counts are
	 * strings. The object is empty on error or when the role has no mappings.
	 */
	public JSONObject getConfiguredRolesCount(final long roleId) {
		Connection conn = null;
		DataSet ds = null;
		final JSONObject result = new JSONObject();
		logger.log(Level.FINE, " in configuredRolesCount ");
		try {
			final String entity = this.getEntityName(roleId);
			int entityIndex = 0;
			// Same scan as elsewhere: GROUP or an unknown entity keeps index 0.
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
			// For sites, the SDOrganization join and the null-site-or-ORG_ID condition match
			// getUsersForRoleCount, so both counts treat no-site mappings the same way.
			if ("SITE".equalsIgnoreCase(entity)) {
				sql.addJoin(new Join(RoleUtils.ASSOCIATION_TABLES[entityIndex], "SDOrganization", new String[] { RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex] }, new String[] { "ORG_ID" }, 1));
				c2 = new Criteria(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex]), (Object) null, 0);
				c2 = c2.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object) null, 1));
			} else if ("REGION".equalsIgnoreCase(entity)) {
				sql.addJoin(new Join(RoleUtils.ASSOCIATION_TABLES[entityIndex], "RegionDefinition", new String[] { RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex] }, new String[] { "REGIONID" }, 2));
			} else if ("DEPARTMENT".equalsIgnoreCase(entity)) {
				sql.addJoin(new Join(RoleUtils.ASSOCIATION_TABLES[entityIndex], "DepartmentDefinition", new String[] { RoleUtils.ASSOCIATION_ENTITY_COLUMNS[entityIndex] }, new String[] { "DEPTID" }, 2));
			}
			// The role filter is ANDed onto the site condition when there is one; otherwise it is
			// the whole filter.
			if (c2 != null) {
				c2 = c2.and(new Criteria(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), roleId, 0));
			} else {
				c2 = new Criteria(Column.getColumn(RoleUtils.ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), roleId, 0);
			}
			sql.setCriteria(c2);
			sql = this.getModifedUserSQL(sql, roleId, false);
			final RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			ds = rapi.executeQuery(sql, conn);
			while (ds.next()) {
				final JSONObject innerJson = new JSONObject();
				innerJson.put("users_count", ds.getString(2));
				innerJson.put("entities_count", ds.getString(3));
				result.put(ds.getString(1), innerJson);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return result;
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return result;
	}


    /**
     * Fetch all configured roles for the associated entity.
     * @param ipJson : input JSON : need_count, list_info, required_fields
     * @param entity : entity of values:ORG,REGION,DEPARTMENT,SITE or a comma separated list of role ids
     * @param needOrdered : boolean value to collect ordered users
     * @return result : JSON of all roles with details for the given entity
     */
    public JSONObject getOrgRoles(JSONObject ipJson, String entity, boolean needOrdered) {
        // Reads OrgRoles joined to RoleDefinition, filtered by entity type or by role ids. The
        // role entries are then grouped by ASSOCIATEDENTITY into orgroles items of the form
        // {orgrole_type, role_details, count}. The grouping map is a HashMap, so the order of the
        // types in the output is not fixed.
        JSONObject result = new JSONObject();
        JSONObject userDetails = new JSONObject();
        JSONObject listInfo = null, confUsers = null;

        JSONArray entarr = new JSONArray();
        HashMap<String, JSONArray> entmap = new HashMap<String, JSONArray>();

        // Index 0 reads the OrgRoles row and index 1 the RoleDefinition row of each role. The
        // three keys with empty values are computed separately in the loop and never split.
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
            List<Long> roleIds = new ArrayList();
            if (entity != null) {
                try {
                    // A comma list of ids is tried first. "5,7" selects roles 5 and 7. Ids 1 and
                    // 2, the fixed ids that getAllRoleIDVsNameMap names $DEPT_HEAD$ and
                    // $REPORTING_TO$, and anything lower are skipped. The first token that is not
                    // a number, for example "SITE", jumps to the catch below.
                    String[] ents = entity.split(",");
                    for (String ent : ents) {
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
            // This GROUP condition is ANDed with the filter set above, or used alone when entity
            // is null.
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
                    Row[] rows = new Row[2];
                    rows[0] = (Row) it.next();
                    // The matching RoleDefinition row is found by id inside the same DataObject.
                    Criteria rcr = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), rows[0].get("ORGROLEID"), 0);
                    rows[1] = dObject.getRow("RoleDefinition", rcr);
                    String assEntity = (String) rows[0].get("ASSOCIATEDENTITY");
                    long roleId = (Long) rows[0].get("ORGROLEID");
                    // Non-ORG roles report counts from getConfiguredRolesCount; ORG roles instead
                    // list their users through getUsersForRole.
                    if (reqFields.contains("configured_count") || reqFields.contains("configured_users")) {
                        if (!assEntity.equals("ORG")) {
                            innerJson.put("configured_count",
                                    getConfiguredRolesCount(roleId).opt(String.valueOf(roleId)));
                        } else {
                            // remove changes the caller's ipJson. The user list here is therefore
                            // unpaged, and every later role in this loop, as well as the
                            // user_details call below, also sees no list_info.
                            ipJson.remove("list_info");
                            confUsers = getUsersForRole(ipJson, roleId, assEntity);
                            innerJson.put("configured_users", confUsers.optJSONArray("users"));
                        }
                    }
                    if (reqFields.contains("user_details")) {
                        try {
                            // Each role overwrites listInfo, so the reply carries the paging info
                            // of the last role that produced one.
                            userDetails = getOrgRolesForRoleId(ipJson, roleId, needOrdered, false);
                            listInfo = userDetails.optJSONObject("list_info");
                            innerJson.put("user_details", (JSONArray) userDetails.opt("users"));
                        } catch (NumberFormatException nfe) {
                            logger.log(Level.SEVERE, " user_details cannot be processed for the given set of inputs! ");
                        }
                    }
                    // Plain fields are read from rows[tableIdx]; for example "name", which is
                    // "1.ROLENAME", reads RoleDefinition.ROLENAME.
                    for (String key : reqFields) {
                        if (key.equals("configured_count") || key.equals("configured_users")
                                || key.equals("user_details")) {
                        } else {
                            String[] temp = allFields.get(key).split("\\.");
                            int tableIdx = Integer.parseInt(temp[0]);
                            innerJson.put(key, rows[tableIdx].get(temp[1]));
                        }
                    }
                    if (!entmap.containsKey(assEntity))
                        entmap.put(assEntity, new JSONArray().put(innerJson));
                    else
                        entmap.get(assEntity).put(innerJson);
                }
            }
            
            JSONObject counts = new JSONObject();
            // need_count adds a per-type count from getRoleCountForEntity, which gets the same
            // comma list as its filter, or no filter when entity is null.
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
        // Lists the role mappings of one entity, or every organization mapping for ORG. Each
        // mapping becomes a config_roles entry with the role and its user, and all entries are
        // wrapped in a single orgroles item holding the entity's id and name. user fields come
        // from the cached user data through the index and column mapping below.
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
            // Every type except ORG must match entityId in the mapping's entity column. A null
            // entityId, which is what the -1 site becomes, selects mappings without a site.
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
                // Iterates the mapping rows, not OrgRoles, so a role held by several users of this
                // entity yields several entries.
                it1 = dObject.getRows(ASSOCIATION_TABLES[entityIndex]);
                String tables[] = { "AaaContactInfo", "AaaUser", "SDUser" };
                Row roleDefinitionRow;
                String key;
                while (it1.hasNext()) {
                    JSONObject roleJson = new JSONObject();
                    Row roleUserRow = (Row) it1.next();
                    Criteria crt = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), roleUserRow.get("ORGROLEID"), 0);
                    roleDefinitionRow = dObject.getRow("RoleDefinition", crt);
                    // count runs over every fetched row. Because limit + 1 rows are fetched, the
                    // extra row sets has_more_rows and is skipped: row_count 10 with 11 rows gives
                    // entries for rows 1 to 10 and has_more_rows true.
                    count++;
                    if (listInfo != null && listInfo.opt("row_count") != null && count > limit) {
                        flag = true;
                        continue;
                    }
                    Long userId = roleUserRow.getLong("USERID");
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
                    // role_name also passes through the field loop below; if it is not found in
                    // the user data there, that is only logged.
                    if (reqFields.contains("role_name")) {
                        roleJson.put("role_name", roleDefinitionRow.get("ROLENAME"));
                        roleJson.put("id", roleUserRow.get("ORGROLEID"));
                    }
                    JSONObject userJson = new JSONObject();
                    for (String field : reqFields) {
                        key = field;
                        String temp[] = allFields.get(key).split("\\.");
                        int tableIdx = Integer.parseInt(temp[0]);
                        try {
                            // Values that cannot be read are logged at FINE and left out of the
                            // user object.
                            userJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
                        } catch (Exception e) {
                            logger.log(Level.FINE, " key " + key + " was not found!! ");
                        }
                    }
                    userJson.put("id", String.valueOf(userId));
                    roleJson.put("user", userJson);
                    configJson.append("config_roles", roleJson);
                }
                // Entity details are read only after OrgRoles rows were found, so the existence
                // check below never runs on an empty result, and an empty result adds no orgroles
                // key at all.
                JSONObject entityJson = getEntityDetails(entity, entityId);
                // A null entityId, the no-site case, is reported as -1.
                configJson.put("id", entityId == null ? -1L : entityId.longValue());
                // Any entity other than ORG with no name turns the whole call into a failure
                // response whose message is this text, even if rows were found.
                if(!"ORG".equals(entity) && entityJson.opt("name") == null){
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
                    // The total comes from getRolesForEntityCount, which counts distinct roles
                    // rather than mapping rows.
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
        // Runs the same OrgRoles-to-mapping join and filter as getOrgRolesForEntity but selects
        // the count of distinct ORGROLEID, so a role held by two users of the entity counts once.
        // Returns 0 on error.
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
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            ds = rapi.executeQuery(sql, conn);

            while (ds.next()) {
                count = ds.getInt(1);
            }
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
            return count;
        } finally {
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
        // Picks the ordered listing, which pages over all entities, or the mapping-based listing.
        // Afterwards response_status is set to success, replacing any status the chosen call had
        // put in the result.
        logger.log(Level.FINE, " in getOrgRolesForRoleId ");
        JSONObject result = new JSONObject();
        try {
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
        // Collects every organization, region, department and site role the user holds from the
        // cached mappings and returns {orgroles:[{role_details:[...]}]}. There is one role_details
        // entry per run of rows of the same role, with user_details and one config_details entry
        // per entity. Support-group mappings are not read, because the loop stops before the last
        // table.
        JSONObject result = new JSONObject();
        JSONObject response = new JSONObject();
        logger.log(Level.FINE, " in getOrgRolesForUserId ");
        try {
            long oldid = -1;
            Long entval = -1L;
            JSONObject roleJson = new JSONObject();
            JSONObject userJson = new JSONObject();

            DataObject dobj = getRoleDOFromCache();
            for (int j = 0; j < ENTITIES.length - 1; j++) {
                // Each table's rows are read in MAPPINGID order, filtered to this user.
                dobj.sortRows(ASSOCIATION_TABLES[j],
                              new SortColumn[] { new SortColumn(Column.getColumn(ASSOCIATION_TABLES[j], "MAPPINGID"), true) });
                Iterator rows = dobj.getRows(ASSOCIATION_TABLES[j],
                                             new Criteria(Column.getColumn(ASSOCIATION_TABLES[j], "USERID"), userId, 0));

                while (rows.hasNext()) {
                    Row roleRow = (Row) rows.next();
                    // getOrgRoleDetails throws when the role's OrgRoles or RoleDefinition row is
                    // missing, which turns the whole reply into a failure.
                    JSONObject tempObj = getOrgRoleDetails(roleRow.getLong("ORGROLEID"));

                    long orgroleid = roleRow.getLong("ORGROLEID");
                    // The first role seen becomes oldid, so the change check below does not flush
                    // an empty roleJson on the first row.
                    if (oldid == -1) {
                        oldid = orgroleid;
                    }

                    String ent = ASSOCIATED_ENTITY[j];
                    // For ORG rows entval keeps its previous value. The ORG table is read first,
                    // so at that point entval is still -1, getEntityDetails returns an empty
                    // object, and no config_details is added.
                    if (!"ORG".equals(ent))
                        entval = roleRow.get(ASSOCIATION_ENTITY_COLUMNS[j]) == null ? -1
                                : roleRow.getLong(ASSOCIATION_ENTITY_COLUMNS[j]);

                    String roleName = tempObj.getString("name");

                    // a new role starts: store the details collected for the previous one
                    if (oldid != orgroleid) {
                        result.append("role_details", roleJson);
                        roleJson = new JSONObject();
                        userJson = new JSONObject();
                        oldid = orgroleid;
                    }
                    // Repeated rows of the same role overwrite these keys with the same values and
                    // only add to config_details. Example: rows for site role 9 at sites 3 and 4,
                    // read one after the other, give one role_details entry with two
                    // config_details; a later department role 12 starts a new entry.
                    roleJson.put("orgrole_type", ent);
                    roleJson.put("role_name", roleName);
                    roleJson.put("id", oldid);
                    userJson.put("id", userId);
                    // User fields are read again from the cached user DataObject for every row.
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
                    userJson.put("first_name", usrDO.getFirstValue("AaaUser", "FIRST_NAME"));
                    userJson.put("last_name", usrDO.getFirstValue("AaaUser", "LAST_NAME"));
                    userJson.put("is_vip_user", usrDO.getFirstValue("SDUser", "ISVIPUSER"));
                    JSONObject entityJson = getEntityDetails(ent, entval);
                    if (entityJson.opt("id") != null)
                        userJson.append("config_details", entityJson);
                    roleJson.put("user_details", userJson);
                }
            }
            // The last role is appended after the loop. When the user has no mappings at all, an
            // empty object is appended.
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
        // Example: required_fields ["first_name","bogus"] gives ["first_name"], an empty array
        // gives an empty list, and a missing array gives every key of allFields in HashMap order.
        logger.log(Level.FINE, " in getRequiredFields ");
        List<String> reqFields = new ArrayList<String>();
        JSONArray jsonArray = ipJson.optJSONArray("required_fields");
        if (jsonArray != null) {
            int len = jsonArray.length();
            try {
                for (int i = 0; i < len; i++) {
                    reqFields.add(jsonArray.get(i).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unknown names are dropped here, so callers can call allFields.get(key) without
            // getting null.
            reqFields.retainAll(allFields.keySet());
        } else
            reqFields.addAll(allFields.keySet());
        return reqFields;
    }

	
	/**
	 * Creates each role in the first orgroles item's role_details through the org_role add API,
	 * tagging each with the item's orgrole_type, then reads the new roles back for the reply. A
	 * failure stops the loop; roles created before it are not removed, and the reply carries the
	 * failure message.
	 */
	public JSONObject addOrgRole(JSONObject inputJson) throws Exception{
		DataObject dataObject = null;
		JSONObject result = new JSONObject();
		JSONObject ip = new JSONObject();
		JSONArray details = new JSONArray();
		String newRoleIds = "";
		boolean lengthExceed = false;
		JSONObject responseJSON = new JSONObject();
		try{
			logger.log(Level.FINE," in addOrgRole ");
			ip = (JSONObject)((JSONArray)inputJson.get("orgroles")).get(0);
			String entity = ip.getString("orgrole_type");
			details = (JSONArray)ip.get("role_details");
			ArrayList ids = new ArrayList();
			String roleNames = "";
			for(int i = 0; i < details.length(); i++){
				JSONObject innerDetail = (JSONObject) details.get(i);
				innerDetail.put("associated_entity", entity);
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("org_role", null, innerDetail, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
		    		// The first message of the failed call becomes the exception text shown to the
		    		// caller.
		    		String message = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
		    		throw new Exception(message);
		    	}
				responseJSON = (JSONObject)apiRequest.result.er.getData();
				// Builds a list such as "12,15,". The trailing comma does no harm, because
				// String.split drops trailing empty strings, so getOrgRoles sees 12 and 15.
				newRoleIds += responseJSON.get("id").toString()+",";
				roleNames += innerDetail.optString("name")+",";
			}
			// An empty input makes getOrgRoles return every field, including configured counts and
			// user lists, for the new roles.
			JSONObject roleDetails = getOrgRoles(new JSONObject(), newRoleIds, false);
			// An audit entry names every role added in this call.
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgroles :"+roleNames, "", Integer.valueOf(2), Integer.valueOf(1));
			JSONObject statusJson = new JSONObject();
			statusJson.put("status", "success");
			statusJson.put("status_code", 2000);
			
			
			result.put("orgroles", roleDetails.get("orgroles"));
			result.put("response_status", statusJson);
    	}catch(Exception e){
    		e.printStackTrace();
			try {
				JSONObject statusJson = new JSONObject();
				statusJson.put("status", "failure");
				statusJson.put("status_code", 400);
				statusJson.put("message", e.getMessage());
				
				result.put("response_status", statusJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Adds role, user and entity mappings for each orgroles item of the form {role_id,
	 * user_details:[{id, config_details:[entity ids]}]}, checking each one against existing
	 * mappings first. Any failure deletes every mapping this call created. The reply is built by
	 * reading the touched roles back through getOrgRoles.
	 */
	public JSONObject associateOrgRole(JSONObject ipJson) throws Exception{
		JSONObject result = new JSONObject();
		JSONObject innerJson = new JSONObject();
		String allRoleIds = "";
		JSONArray outerJson = new JSONArray();
		JSONArray users = new JSONArray();
		JSONArray userEnt = new JSONArray();
		String newRoleString = "";
		Long roleId;
		HashMap<Long,String> mappingIdToEndpoint = new HashMap<Long,String>();
		try{
			logger.log(Level.FINE," in associateOrgRole ");
			outerJson = ipJson.getJSONArray("orgroles");
			for(int k=0; k<outerJson.length(); k++){
				JSONObject inputJson = (JSONObject) outerJson.get(k);
				roleId = inputJson.getLong("role_id");
				allRoleIds += roleId+",";
				newRoleString += getRoleNameFromId(roleId)+" : ";
				users = (JSONArray)inputJson.get("user_details");
				String associatedEntity=getEntityName(roleId);
				int assEntityIndex=0;
				for(int ind=0;ind<ASSOCIATED_ENTITY.length-1;ind++) {
					if(ASSOCIATED_ENTITY[ind].equals(associatedEntity)) {
						assEntityIndex=ind;
						break;
					}
				}
				// A role item without users, or a user without entities, is rejected with the
				// input-error message.
				if(users.length()<1) {
					throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
				}
				for(int i = 0; i < users.length(); i++){
					JSONObject userObj = (JSONObject) users.get(i);
					Long userId = userObj.getLong("id");
					newRoleString += ServiceDeskUtil.getInstance().getUserName(userId)+" (";
					userEnt = (JSONArray)userObj.get("config_details");
					if(userEnt.length()<1) {
						throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
					}
					for(int j = 0; j < userEnt.length(); j++){
						JSONObject inputJSON = new JSONObject();
						inputJSON.put("org_role", new JSONObject().put("id", roleId));
						inputJSON.put("user", new JSONObject().put("id", userId));
						Long mappingID=null;
						if(!("ORG".equals(associatedEntity))) {
							// Non-ORG roles send the entity under its ENTITIES key, for example
							// {"site":{"id":7}}, and look for an existing mapping of the role on
							// that entity.
							inputJSON.put(ENTITIES[assEntityIndex], new JSONObject().put("id", userEnt.getLong(j)));
							mappingID = getMappingID(roleId, userEnt.getLong(j), null);
						}
						else {
							// ORG mappings always name organization_detail 1. Only under an MSP
							// license is the entity value used in the existing-mapping lookup.
							inputJSON.put("organization_detail", new JSONObject().put("id", 1L));
							Long userEntityId=null;
							if(ServiceDeskUtil.getInstance().isMSPLicense() && "ORG".equals(associatedEntity)) {
								userEntityId = userEnt.getLong(j);
							}
							mappingID = getMappingID(roleId, userEntityId, null);
						}
						// Any existing mapping fails the request. If that mapping id was created
						// earlier in this call, the message is duplicate entry; otherwise it is
						// conflicting association.
						if(mappingID != null) {
							if(mappingIdToEndpoint.containsKey(mappingID)) {
								throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
							}
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
						}
						if(ServiceDeskUtil.getInstance().isMSPLicense()) {
							// Under an MSP license the addMSPInputData hook may extend the
							// payload; the base version returns it unchanged.
							inputJSON = addMSPInputData(inputJSON, assEntityIndex ,userEnt.getLong(j), associatedEntity);
						}
						APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[assEntityIndex], null, inputJSON, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
						if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
							String message = apiRequest.result.er.getMessages().get(0).getMessages().get(0).getMessageJSON().getString("message");
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation")+" : "+message);
				    	}
						JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
						// Each created mapping id is kept with its endpoint so the rollback in the
						// catch block can delete it.
						mappingIdToEndpoint.put(resultJSON.getLong("id"), ASSOCIATIONS[assEntityIndex]);
						newRoleString += userEnt.getLong(j)+", ";
					}
					newRoleString += ")";
				}
			}
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgrole association for the role :"+newRoleString, "", Integer.valueOf(2), Integer.valueOf(1));
			JSONObject listInfo = new JSONObject();
			// Only list_info is passed on. getOrgRoles therefore returns every field, and
			// list_info pages the user_details of each role.
			listInfo.put("list_info",ipJson.opt("list_info"));
			JSONObject getJson = getOrgRoles(listInfo, allRoleIds, false);
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			
			result.put("orgroles", getJson.get("orgroles"));
			result.put("response_status", innerJson);
    	}catch(Exception e){
    		e.printStackTrace();
    		// remove the associations created before the failure
    		Iterator it = mappingIdToEndpoint.keySet().iterator();
    		while(it.hasNext()) {
    			Long mappingID = (Long)it.next();
    			SDPAPIUtil.invokeDeleteAPI(mappingIdToEndpoint.get(mappingID), mappingID, null, null, true, false, false, null);
    		}
			try {
				innerJson = new JSONObject();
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
	 * Updates each orgroles item's first role_details entry {id, name, description} through the
	 * org_role update API, logging the old and new names, then reads the updated roles back. name
	 * and description must both be present, or getString throws and the reply fails; items
	 * processed before that stay updated.
	 */
	public JSONObject updateOrgRole(JSONObject ipJson) throws Exception{
		JSONObject result = new JSONObject();
		JSONArray entArr = new JSONArray();
		JSONObject entity = new JSONObject();
		String allIds = "";
		boolean errorOccoured = false;
		boolean lengthExceed = false;
		try{
			logger.log(Level.FINE," in updateOrgRole ");
			entArr = (JSONArray)ipJson.get("orgroles");
			for(int i=0; i<entArr.length(); i++){
				logger.log(Level.FINE," in updateOrgRole ");
				entity = (JSONObject)entArr.get(i);	
				String eType = entity.getString("orgrole_type");
				JSONObject roleObj = (JSONObject)((JSONArray)entity.get("role_details")).get(0);
				String name = roleObj.getString("name");
				String desc = roleObj.getString("description");
				Long id = roleObj.getLong("id");
				String oldRoleName = getRoleNameFromId(id);
				int entityIndex=0;
				for(int j=0;j<ASSOCIATED_ENTITY.length-1;j++) {
					if(ASSOCIATED_ENTITY[j].equals(eType)) {
						entityIndex=j;
						break;
					}
				}
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("org_role", id, null, roleObj, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
				// Failure is detected from the final status of the result rather than through
				// isAPICallSuccessfull.
				if(apiRequest.result.er.getFinalStatus() == MessageType.FAILED) {
		    		String message = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
		    		throw new Exception(message);
		    	}
				allIds += id+",";
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Updated orgrole: "+oldRoleName+" to: "+name+" - "+desc, "", Integer.valueOf(2), Integer.valueOf(2));
			}
			// An empty input makes getOrgRoles return every field of the updated roles.
			JSONObject getJson = getOrgRoles(new JSONObject(), allIds , false);
			JSONObject innerJson = new JSONObject();
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			
			result.put("orgroles", getJson.get("orgroles"));
			result.put("response_status", innerJson);
    	}catch(Exception e){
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
	 * operationType picks one of two changes. UPDATE_USER or UPDATE_ROLE_USER moves every mapping
	 * of a role from old_user_id to user_id. UPDATE_USER_ASSOCIATION or UPDATE_ROLE_ASSOCIATION
	 * sets the exact entity list of one user for a role. The reply lists the roles of the last
	 * user changed; with any other operationType nothing changes and the roles of user id -1 are
	 * listed.
	 */
	public JSONObject updateOrgRoleAssociation(JSONObject ipJson, String operationType) throws Exception{
		JSONObject result = new JSONObject();
		Long updatedUser=-1L;
		try{
			logger.log(Level.FINE," in updateOrgRoleAssociation ");
			if(operationType.equalsIgnoreCase("UPDATE_USER") || operationType.equalsIgnoreCase("UPDATE_ROLE_USER")) {
				JSONArray ipArr=ipJson.optJSONArray("role_details");
				if(ipArr==null) {
					throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
				}
				ArrayList<Long> updatedAssocList = new ArrayList<Long>();
				for(int i=0;i<ipArr.length();i++) {
					JSONObject innerJson = ipArr.getJSONObject(i);
					Long oldId = innerJson.optLong("old_user_id");
					Long newId = innerJson.optLong("user_id");
					Long roleId = innerJson.optLong("id");
					int entityIndex=0;
					String associatedEntity=getEntityName(roleId);
					// This loop covers all five types, so GROUP maps to 4, the support-group
					// association endpoint.
					for(String type:ASSOCIATED_ENTITY) {
						if(type.equals(associatedEntity))break;
						entityIndex++;
					}
					// optLong gives 0 for a missing key, so any missing id rejects the entry.
					if(oldId <= 0 || newId <= 0 || roleId <= 0) {
						throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror")+":"+(i+1));
					}
					// All mappings of the role held by the old user, across every entity.
					JSONArray assocDetails = getAssociationDetails(null, roleId, oldId);
					for(int j=0;j<assocDetails.length();j++) {
						JSONObject inputJSON = assocDetails.getJSONObject(j);
						// Only the user of each mapping changes; the entity and role stay.
						APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(ASSOCIATIONS[entityIndex], inputJSON.getLong("id"), null, new JSONObject().put("user", new JSONObject().put("id", newId)), null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
						if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
							JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
							updatedAssocList.add(resultJSON.getLong("id"));
						}
						else {
							// give the already updated associations back to the old user
							for(int ind=0;ind<updatedAssocList.size();ind++) {
								JSONObject updateJSON = new JSONObject().put("user", new JSONObject().put("id", oldId));
								SDPAPIUtil.invokeUpdateAPI(ASSOCIATIONS[entityIndex], updatedAssocList.get(ind), null, updateJSON, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
							}
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.updateassociation"));
						}
					}	
					ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Changed Orgrole user for "+getRoleNameFromId(roleId)+" from:"+ServiceDeskUtil.getInstance().getUserName(oldId)+" to:"+ServiceDeskUtil.getInstance().getUserName(newId)+" for all the associations.", "", Integer.valueOf(2), Integer.valueOf(2));
					updatedUser=newId;
				}
			}
			else if(operationType.equalsIgnoreCase("UPDATE_USER_ASSOCIATION") || operationType.equalsIgnoreCase("UPDATE_ROLE_ASSOCIATION")) {
				// Mapping ids created in this call, with their entity ids, collected across all
				// entries. The rollback deletes them if a later add fails.
				HashMap<Long,Long> mappingIdToEntityId = new HashMap<Long,Long>();
				JSONArray ipArr=ipJson.optJSONArray("role_details");
				if(ipArr==null) {
					throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
				}
				String newRoleString="";
				for(int i=0;i<ipArr.length();i++) {
					JSONObject innerJson = ipArr.getJSONObject(i);
					Long userId = innerJson.optLong("user_id");
					Long roleId = innerJson.optLong("id");
					JSONObject roleJson=getOrgRoleDetails(roleId);
					String entityType="";
					// getOrgRoleDetails throws for an unknown role, so the reply fails before any
					// change is made for this entry.
					if(roleJson!=null)if(roleJson.has("associated_entity"))entityType = roleJson.optString("associated_entity");
					int typeIndex=0;
					for(String type:ASSOCIATED_ENTITY) {
						if(type.equals(entityType))break;
						typeIndex++;
					}
					JSONArray config = innerJson.optJSONArray("config_details");
					String newEntVals = "";
					if(config==null) {
						throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror")+":"+(i+1));
					}
					// entity id -> existing mapping id
					HashMap<Long,Long> entityUserIdMap = new HashMap<Long,Long>();
					JSONArray assocDetails = getAssociationDetails(null, roleId, userId);
					if(assocDetails!=null) {
						for(int j=0;j<assocDetails.length();j++) {
							Long mappingID =assocDetails.getJSONObject(j).getLong("id"); 
							entityUserIdMap.put(assocDetails.getJSONObject(j).getJSONObject(ENTITIES[typeIndex]).getLong("id"), mappingID);
						}
					}
					// Example: existing sites {3, 4} and input [4, 5]. 4 matches and is removed
					// from the map, 5 is added, and 3 stays in the map and is deleted below.
					for(int j=0;j<config.length();j++) {
						Long entVal = config.getLong(j); 
						newEntVals += entVal+", ";
						if(entityUserIdMap.containsKey(entVal)) {
							entityUserIdMap.remove(entVal);
						}
						else {
							JSONObject inputJSON = (new JSONObject())
								.put("org_role", new JSONObject().put("id", roleId))
								.put("user", new JSONObject().put("id", userId));
							inputJSON.put(ENTITIES[typeIndex], new JSONObject().put("id", entVal));
							APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[typeIndex], null, inputJSON, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
							if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
								// On a failed add, every mapping created so far in this call is
								// deleted before failing. This entry's leftover mappings have not
								// been deleted yet at that point.
								Iterator it = mappingIdToEntityId.keySet().iterator();
					    		while(it.hasNext()) {
					    			Long mappingID = (Long)it.next();
					    			SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[typeIndex], mappingID, null, null, true, false, false, null);
					    		}	
					    		throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
					    	}
							JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
					    	mappingIdToEntityId.put(resultJSON.getLong("id"), resultJSON.getJSONObject(ENTITIES[typeIndex]).getLong("id"));		
						}
					}
					// associations no longer listed in the input are removed
					Iterator it = entityUserIdMap.keySet().iterator();
		    		while(it.hasNext()) {
		    			Long mappingId = (Long)it.next();
		    			// The keys are entity ids; each one's value is the mapping id passed to
		    			// delete.
		    			SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[typeIndex], entityUserIdMap.get(mappingId), null, null, true, false, false, null);
		    		}
		    		updatedUser=userId;
		    		newRoleString += ServiceDeskUtil.getInstance().getUserName(updatedUser)+"["+getRoleNameFromId(roleId)+"] to:"+newEntVals+"\n";
				}		
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Changed user's associations for OrgRole :"+newRoleString, "", Integer.valueOf(2), Integer.valueOf(2));
			}
			JSONObject getJson =null;
			if(updatedUser!=null)
				getJson = getOrgRolesForUserId(new JSONObject(), updatedUser);
			else
				getJson = new JSONObject();
			JSONObject innerJson = new JSONObject();
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			result.put("orgroles", getJson.opt("orgroles"));
			result.put("response_status", innerJson);
    	}catch(Exception e){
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
	 * Stores null under the role cache key. getRoleDOFromCache treats null as missing and reloads
	 * on its next call.
	 */
	public void dropRoleDOInCache() throws Exception{
		logger.log(Level.FINE," setting roleDetails to null in cache ");
		List tableNames = new ArrayList();
		tableNames.add("OrgRoles");
		tableNames.add("RoleDefinition");
		tableNames.add("OrganizationRoleToUserMapping");
		tableNames.add("RegionRoleToUserMapping");
		tableNames.add("DeptRoleToUserMapping");
		tableNames.add("SiteRoleToUserMapping");
		tableNames.add("QueueRoleToUserMapping");
		CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details", null, tableNames);
	}	
	
	public JSONObject deleteRole(Long roleId){
		JSONObject result = new JSONObject();
		logger.log(Level.FINE," in deleteRole ");
		try{
			// The name is read before the delete and the cache drop so that the audit entry can
			// still name the role.
			String roleToDel = getRoleNameFromId(roleId);
			SDPAPIUtil.invokeDeleteAPI("org_role", roleId, null, null, true, false, false, null);
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted Orgrole:"+roleToDel, "", Integer.valueOf(2), Integer.valueOf(3));
			dropRoleDOInCache();
			JSONObject innerJson = new JSONObject();
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			
			result.put("response_status", innerJson);
    	}catch(Exception e){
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
	 * Deletes every mapping of the first orgroles item's role for its first user, across all
	 * entities, using the mapping table for the role's entity type. The role cache is dropped
	 * afterwards so later reads see the change.
	 */
	public JSONObject deleteAssociation(JSONObject ipJson){
		JSONObject result = new JSONObject();
		logger.log(Level.FINE," in deleteAssociation ");
		
		try {
			ipJson = ipJson.getJSONArray("orgroles").getJSONObject(0);
			Long roleId = ipJson.getLong("role_id");
			String associatedEntity = getEntityName(roleId);

			int assocEntityIndex = 0;
			for(int ind = 0; ind < ASSOCIATED_ENTITY.length-1; ind++){ // -1 => ignore entries for Group
				if(ASSOCIATED_ENTITY[ind].equals(associatedEntity)){
					assocEntityIndex = ind;
					break;
				}
			}
			
			JSONObject userObj = (JSONObject) (((JSONArray)ipJson.get("user_details")).get(0));
			Long userId = userObj.getLong("id");
			
			Criteria userCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), userId, QueryConstants.EQUAL);
			Criteria roleCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId, QueryConstants.EQUAL);
			SelectQueryImpl sql = new SelectQueryImpl(new Table(ASSOCIATION_TABLES[assocEntityIndex]));
			sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "*"));
			sql.setCriteria(userCrit.and(roleCrit));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dataObject.getRows(ASSOCIATION_TABLES[assocEntityIndex]);
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				Long mappingId = row.getLong("MAPPINGID");
				// Organization mappings use a fixed collection path. Others are addressed under
				// their entity: department 8 gives /departments/8/role_associations.
				if(ENTITIES[assocEntityIndex].equals("org")){
					String apiurl = "/organization_role_associations";
					SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[assocEntityIndex], mappingId, apiurl, null, true, false, false, null);
				}
				else{
					Long entityId = row.getLong(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex]);
					String apiurl = "/"+ENTITIES[assocEntityIndex]+"s/"+entityId+"/role_associations";
					SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[assocEntityIndex], mappingId, apiurl, null, true, false, false, null);
				}
			}
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted all Orgrole associations for:"+getRoleNameFromId(roleId)+" ["+ServiceDeskUtil.getInstance().getUserName(userId)+"]", "", 2, 3);
			dropRoleDOInCache();
			JSONObject innerJson = new JSONObject();
			innerJson.put("status","success");
			innerJson.put("status_code",2000);
			result.put("response_status",innerJson);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject innerJson = new JSONObject();
				innerJson.put("status","failure");
				innerJson.put("status_code",400);
				innerJson.put("message",e.getMessage());
				result.put("response_status",innerJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Lists sites, regions or departments that have no mapping yet for the role, ordered by name
	 * and paged by limit and offset, with optional name search and total count. On mssql the query
	 * numbers rows with row_number() and filters on rownum; other servers use limit and offset.
	 * The result holds entities and list_info.
	 */
	public JSONObject getConfiguredEntityList(String eType, Long roleId, int limit, int offset, boolean needCount, String sText){
		JSONObject result = new JSONObject();
		RelationalAPI rapi = RelationalAPI.getInstance();
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		String searchText = "";
		boolean needLimit = false;
		logger.log(Level.FINE," in getConfiguredEntityList ");
		try{
			conn = rapi.getConnection();
			// A limit of 0 or less turns paging off, and constructAndRunQuery then binds no paging
			// parameters.
			if(limit > 0){
				needLimit = true;
			}
			// Only the SQL fragment is added here. The search value is bound later as the second
			// parameter.
			if(sText != null){
				if(eType.equalsIgnoreCase("SITE")){
					searchText = " and sdo.name like ?";
				}
				else if(eType.equalsIgnoreCase("DEPARTMENT")){
					// Department text has the form department, site. The padding makes split(",")
					// give at least two parts.
					sText = sText + " , ";
					String deptText =sText.split(",")[0].trim();
					String siteText = sText.split(",")[1].trim();	
					String idText = "";
					if(!siteText.isEmpty()){
						Long[] siteIds = null;
						siteIds = getMatchingSiteIds(siteText);
						// Site ids are written into the SQL, not bound. Matching ids [4, 9] give
						// and dd.siteid in (-1, 4,9,4); the first id is appended after the loop so
						// the list does not end on a comma.
						idText = "and dd.siteid in (-1, " ;
						if (siteIds.length > 0){
						for(Long l: siteIds){
							idText = idText + String.valueOf(l) + ",";
						}
						idText = idText + siteIds[0];
						}
					idText = idText + ")";
					}
					searchText = " and dd.deptname like ? "  + idText;
				}
				else if(eType.equalsIgnoreCase("REGION")){
					searchText = " and rd.regionname like ?";
				}
			}
			if(eType.equalsIgnoreCase("SITE")){
				String limAndOff = " limit ? offset ?";
				String dbServer = ConnectionUtil.getActiveDBServer();
				if("mssql".equals(dbServer)){
					// rownum is the window row number, so the page is rownum in (offset, offset +
					// limit + 1]. constructAndRunQuery binds the two bounds in that order.
					limAndOff = "where rownum > ? and rownum <= ?";
					pstmt = conn.prepareStatement(
						"with role_result as ( select sdo.org_id, sdo.name," +
						" row_number() over(order by sdo.name) as rownum"+
						" from sitedefinition as sd"+
						" inner join sdorganization as sdo on sdo.org_id = sd.siteid"+
						" where not exists (select null"+
						" from siteroletousermapping as sum"+
						" where sum.orgroleid = ? and sum.siteid = sd.siteid)"+
						" and sd.isdeleted='false' " + searchText + ")" +
						" select * from role_result " +
						(needLimit ? limAndOff : ""),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else{
					pstmt = conn.prepareStatement(
						"select sdo.org_id, sdo.name"+
						" from sitedefinition as sd"+
						" inner join sdorganization as sdo on sdo.org_id = sd.siteid"+
						" where not exists (select null"+
						" from siteroletousermapping as sum"+
						" where sum.orgroleid = ? and sum.siteid = sd.siteid)" + searchText +
						" and sd.isdeleted='false'" +
						" order by sdo.name"+
						(needLimit ? limAndOff : ""));
				}
				// Parameter order is 1 the role id, 2 the search pattern when sText is set, then
				// the two paging values.
				constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "SITE", dbServer, sText);
			}
			else if(eType.equalsIgnoreCase("REGION")){
				String limAndOff = " limit ? offset ?";
				String dbServer = ConnectionUtil.getActiveDBServer();
				if("mssql".equals(dbServer)){
					limAndOff = "where rownum > ? and rownum <= ?";
					pstmt = conn.prepareStatement(
						"with role_result as (select rd.regionid, rd.regionname,"+
						" row_number() over(order by rd.regionname) as rownum"+
						" from  regiondefinition as rd"+
						" where not exists (select null"+
						" from regionroletousermapping as rum"+
						" where rum.orgroleid = ? and rum.regionid = rd.regionid)" + searchText + ")"+
						" select * from role_result " +
						(needLimit ? limAndOff : ""),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else{
					pstmt = conn.prepareStatement(
						"select rd.regionid, rd.regionname"+
						" from regiondefinition as rd"+
						" where not exists (select null"+
						" from regionroletousermapping as rum"+
						" where rum.orgroleid = ? and rum.regionid = rd.regionid)" + searchText +
						" order by rd.regionname"+
						(needLimit ? limAndOff : ""));
				}
				constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "REGION", dbServer, sText);
			}
			else if(eType.equalsIgnoreCase("DEPARTMENT")){
				String limAndOff = " limit ? offset ?";
				String dbServer = ConnectionUtil.getActiveDBServer();
				if("mssql".equals(dbServer)){
					limAndOff = "where rownum > ? and rownum <= ?";
					pstmt = conn.prepareStatement(
						"with role_result as (select dd.deptid, dd.deptname, dd.siteid,"+
						" row_number() over(order by dd.deptname) as rownum"+
						" from departmentdefinition as dd"+
						" where not exists (select null"+
						" from deptroletousermapping as dum"+
						" where dum.orgroleid = ? and dum.deptid = dd.deptid)" +
						" and isdeleted='false'" + searchText + ")" +
						" select * from role_result " +
						(needLimit ? limAndOff : ""),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else{
					pstmt = conn.prepareStatement(
						"select dd.deptid, dd.deptname, dd.siteid"+
						" from departmentdefinition as dd"+
						" where not exists (select null"+
						" from deptroletousermapping as dum"+
						" where dum.orgroleid = ? and dum.deptid = dd.deptid)" + searchText +
						" and isdeleted='false'" +
						" order by dd.deptname"+
						(needLimit ? limAndOff : ""));
				}
				if(sText != null){
					sText =sText.split(",")[0].trim(); // for department search text is of form deptname, sitename
				}
				constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "DEPARTMENT", dbServer, sText);
			}

			// The count queries filter only on the role id.
			if(needCount){
				if(eType.equalsIgnoreCase("SITE")){
					pstmt = conn.prepareStatement(
						"select count(sdo.org_id)"+
						" from sitedefinition as sd"+
						" inner join sdorganization as sdo on sdo.org_id = sd.siteid"+
						" where not exists (select null"+
						" from siteroletousermapping as rum"+
						" where rum.orgroleid = ? and rum.siteid = sd.siteid)");
					pstmt.setLong(1,roleId);
					rs = pstmt.executeQuery();
					// total_count goes into the list_info object that constructAndRunQuery
					// created.
					while(rs.next()){
						((JSONObject)result.get("list_info")).put("total_count", rs.getLong(1));
					}
				}
				else if(eType.equalsIgnoreCase("REGION")){
					pstmt = conn.prepareStatement(
						"select count(rd.regionid)"+
						" from regiondefinition as rd"+
						" where not exists (select null"+
						" from regionroletousermapping as rum"+
						" where rum.orgroleid = ? and rum.regionid = rd.regionid)");
					pstmt.setLong(1,roleId);
					rs = pstmt.executeQuery();
					while(rs.next()){
						((JSONObject)result.get("list_info")).put("total_count", rs.getLong(1));
					}
				}
				else if(eType.equalsIgnoreCase("DEPARTMENT")){
					pstmt = conn.prepareStatement(
						"select count(dd.deptid)"+
						" from departmentdefinition as dd"+
						" where not exists (select null"+
						" from deptroletousermapping as rum"+
						" where rum.orgroleid = ? and rum.deptid = dd.deptid)");
					pstmt.setLong(1,roleId);
					rs = pstmt.executeQuery();
					while(rs.next()){
						((JSONObject)result.get("list_info")).put("total_count", rs.getLong(1));
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		} finally{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(pstmt);
			DBUtilities.closeQuietly(conn);
		}
		return result;
	}
	
	/**
	 * Binds parameters, runs the prepared list query and fills result with entities and list_info
	 * {limit, offset, has_more_rows}. The query asks for limit + 1 rows; the extra row is not
	 * shown and only sets has_more_rows.
	 */
	private void constructAndRunQuery(PreparedStatement pstmt, Long roleId, int limit, int offset, JSONObject result, boolean needLimit, String eType, String dbServer, String sText){
		ResultSet rs = null;
		try{
			pstmt.setLong(1, roleId);
			Integer sTextIncluded = 0;
			if(sText != null){
				sTextIncluded = 1;
				pstmt.setString(2, "%" + sText + "%");
			}
			if(needLimit){
				if("mssql".equals(dbServer)){
					// mssql bounds: offset 20 and limit 10 give rownum > 20 and rownum <= 31,
					// which is eleven rows.
					pstmt.setInt(2+sTextIncluded, offset);
					pstmt.setInt(3+sTextIncluded, offset+limit+1);
				} else{
					// On the other servers, limit 11 offset 20 returns the same eleven rows.
					pstmt.setInt(2+sTextIncluded, limit+1);
					pstmt.setInt(3+sTextIncluded, offset);
				}
			}
			rs = pstmt.executeQuery();
			int count = 0;			
			int flag = 0;
			// On the first site page a "no site" entry with id -1 is put ahead of the query rows;
			// it does not count toward the page size.
			if(offset == 0 && eType.equalsIgnoreCase("SITE") && isDefaultSiteNotConfigured(roleId)){
				JSONObject innerJson = new JSONObject();
				innerJson.put("id", -1L);
				innerJson.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
				result.append("entities",innerJson);
			}
			while(rs.next()){
				count++;
				// The extra row is the last row when more than limit rows came back; a limit of -1
				// never sets the flag. Limit 10 with 11 rows shows 10 entries and sets
				// has_more_rows.
				if(rs.isLast() && limit != -1 && count > limit){
					flag = 1;
				}
				else{
					JSONObject innerJson = new JSONObject();
					innerJson.put("id", rs.getLong(1));
					innerJson.put("name", rs.getString(2));
					if (eType.equalsIgnoreCase("DEPARTMENT")){
						// Departments also carry their site's name, read through the site id in
						// the third column.
						innerJson.put("associated_site" , ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(rs.getLong(3))));
					}
					result.append("entities",innerJson);
				}
			}
			JSONObject innerJson = new JSONObject();
			innerJson.put("limit",limit);
			innerJson.put("offset",offset);
			if(flag == 1){
				innerJson.put("has_more_rows",true);
			}
			else{
				innerJson.put("has_more_rows",false);
			}
			result.put("list_info",innerJson);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				rs.close();
			} catch(Exception ie){
				ie.printStackTrace();
			}
		}
	}

	/**
	 * True when the role has no mapping with a null SITEID, meaning nobody holds it for the
	 * no-site entry, or when the cache has no site mapping table.
	 */
	private boolean isDefaultSiteNotConfigured(Long roleId) throws Exception{
		DataObject roleDO = getRoleDOFromCache() ;
		if(roleDO.containsTable("SiteRoleToUserMapping")){
			Criteria c = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), null, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL));
			Row r = roleDO.getRow("SiteRoleToUserMapping", c);
			if(r == null){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return true;
		}
	}
	
	/**
	 * Hook for XLS import rows. Here eVal must be a numeric id, parsed into ENTITYVALUE before the
	 * row is added, and a non-numeric value throws NumberFormatException. email, accId and
	 * roleType are not read in this version.
	 */
	protected void addRowForXLSImport (DataObject roleDO, Row roleRow, String eVal, String email, Long accId, Long roleType) throws Exception{
		roleRow.set("ENTITYVALUE", Long.parseLong(eVal)); //eVal is the id
		roleDO.addRow(roleRow);
	}
	
	/**
	 * Throws with the unknown-site message naming siteName when no SDOrganization row matches.
	 * accountId is not read in this version.
	 */
	protected Long getSiteIdFromName(DataObject siteDO, String siteName, Long accountId) throws Exception{
		Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL,false);
		Row ir = siteDO.getRow("SDOrganization", c);
		if(ir == null){
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site")+": "+siteName);
		}
			return (Long)ir.get("ORG_ID");
	}



	

	/**
	 * Imports role mappings from one XLS sheet. Each data row names a role, a user e-mail and,
	 * depending on the role's entity type, an entity value. Each row is checked and added through
	 * the association API. A row that fails is copied to failedRolesList.xls and listed with its
	 * error in failedRolesListWithErrors.csv, both under ../importxls/roles. Counts are set on the
	 * request. Returns step3 after a full pass, or step2 when the file is missing or the setup
	 * fails.
	 */
	public String addRolesFromXLS(HttpServletRequest req, String xlsfile, int sheetNo, Sheet xlsSheet, ArrayList headers, Properties importProp) throws Exception {
		logger.log(Level.FINE, " in addRolesFromXLS ");
		String column = null;
		String value = null;
		String forward = "step2";
		XLSParser xlsParser = new XLSParser();

		if (new File(xlsfile).exists()) {
			BufferedWriter failedRecordsWithError = null;

			try {
				File failedRecords = new File("..".concat(File.separator).concat("importxls").concat(File.separator)
						.concat("roles").concat(File.separator).concat("failedRolesList.xls"));
				// The failed-rows workbook is first written with only the header row and closed.
				// It is reopened below as a writable copy so failed rows can be added under that
				// header.
				WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
				workbook.createSheet("Failed List", 0);
				WritableSheet excelSheet = workbook.getSheet(0);

				failedRecordsWithError = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(new File("..".concat(File.separator).concat("importxls")
										.concat(File.separator).concat("roles").concat(File.separator)
										.concat("failedRolesListWithErrors.csv"))), "UTF8"));

				String row = null;

				for (int i = 0; i < headers.size(); i++) {
					Label label = new Label(i, 0, headers.get(i).toString());
					excelSheet.addCell(label);
				}

				workbook.write();
				workbook.close();

				long failedRecord = 0;
				long rowCount = 0;
				int iterate = 0;
				// Row 0 of sheet 0 is skipped, while later sheets are read from row 0. For those
				// sheets rowCount is raised by one after the loop so the totals count the extra
				// row.
				if (sheetNo > 0) {
					iterate = 0;
				} else {
					iterate = 1;
				}
				// Last row index to read, since the loop below runs up to and including rowCount.
				rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) - 1;
				ArrayList localRow = new ArrayList();

				File xls = new File("..".concat(File.separator).concat("importxls").concat(File.separator)
						.concat("roles").concat(File.separator).concat("failedRolesList.xls"));
				Workbook wb = Workbook.getWorkbook(xls);
				WritableWorkbook failedWorkbook = Workbook.createWorkbook(xls, wb);
				WritableSheet failedSheet = failedWorkbook.getSheet(0);
				// Rows already in the failed sheet minus the header, which is 0 here. It is
				// incremented before each write, so the first failure lands on row 1.
				int failedRows = failedSheet.getRows() - 1;

				// Starts as the number of rows. It is decremented once for each row that gets past
				// the role lookup, including unknown roles, and what remains is subtracted from
				// both totals below.
				long emptyRowsCount = rowCount;

				DataObject departmentDO = ServiceDeskUtil.getInstance().getDepartmentDO();
				Hashtable regionDO = getRegionDefinition(true);
				// region name -> region id
				Map<String, Long> regionHash = new HashMap<String, Long>();
				for (Object entry : regionDO.entrySet()) {
					Map.Entry<Long, String> ent = (Map.Entry<Long, String>) entry;
					regionHash.put(ent.getValue(), ent.getKey());
				}

				ArrayList<Long> orgRoleAssoc = new ArrayList<Long>();
				ArrayList<Long> regionRoleAssoc = new ArrayList<Long>();
				ArrayList<Long> siteRoleAssoc = new ArrayList<Long>();
				ArrayList<Long> deptRoleAssoc = new ArrayList<Long>();

				for (int j = iterate; j <= rowCount; j++) {
					try {
						localRow = xlsParser.getRowFromSheet(xlsSheet, j);
						boolean canAdd = false;
						// importProp maps logical columns (name, mail, value, in, account) to
						// header titles, and headers.indexOf turns a title into a cell position.
						String roleName = (((String) localRow.get(headers.indexOf(importProp.getProperty("name")))).trim());
						List<Long> roleDetails = getRoleDetails(roleName);
						// Index 1 is the number of non-empty cells the row must have. -1 means the
						// role name is unknown.
						long rowsNeeded = roleDetails.get(1);
						if (rowsNeeded == -1) {
							--emptyRowsCount;
							throw new Exception(
									bnd.getString("sdp.admin.orgrole.messages.failure.nosuchrole") + " " + roleName);
						}
						// MSP rows carry one more cell, for the account.
						if (ServiceDeskUtil.getInstance().isMSPLicense()) {
							++rowsNeeded;
						}
						
						// the row must have exactly as many non-empty cells as the role's scope needs
						for(int k = 0; k < localRow.size(); k++) {
							// Example: a SITE role needs 3 cells. A row with 3 non-empty cells
							// brings the count to 0 and can be added; 2 or 4 cells leave 1 or -1
							// and give the wrong-column-count error.
							if(!((String) localRow.get(k)).isEmpty()) {
								--rowsNeeded;
							}
						}
						
						if (rowsNeeded == 0) {
							canAdd = true;
						}
						--emptyRowsCount;
						Long roleId = -1L;

						if (canAdd) {
							String val = "";
							String in = "";
							String email = "";
							Long accountid = -1L;
							Enumeration e = importProp.propertyNames();
							while (e.hasMoreElements()) {
								column = (String) e.nextElement();
								value = (String) importProp.get(column);
								if (column.equals("mail")) {
									email = (((String) localRow.get(headers.indexOf(value))).trim());
								} else if (column.equals("value")) {
									val = (((String) localRow.get(headers.indexOf(value))).trim());
								} else if (column.equals("in")) {
									in = (((String) localRow.get(headers.indexOf(value))).trim());
								} else if (ServiceDeskUtil.getInstance().isMSPLicense() && column.equals("account")) {
									accountid = MSPFactory.getAccountUtil()
											.getMSPAccountId((((String) localRow.get(headers.indexOf(value))).trim()));
								}
							}
							// Under MSP, a row without a resolvable account is rejected before any
							// API call.
							if (ServiceDeskUtil.getInstance().isMSPLicense() && (accountid == null || accountid < 0)) {
								throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.noaccount"));
							}
							roleId = roleDetails.get(0);

							// The role is sent by name and the user by e-mail address.
							JSONObject inputJSON = new JSONObject()
									.put("org_role", new JSONObject().put("name", roleName));
							inputJSON.put("user", new JSONObject().put("email_id", email));
							APIRequest apiRequest = null;
							String entity = null;
							// Index 2 of getRoleDetails is the entity kind: 1 ORG, 2 SITE, 3
							// REGION, 4 DEPARTMENT.
							switch ((int) roleDetails.get(2).longValue()) {
							case 1: {
								Long mappingID = getMappingID(roleId, null, null);
								if (ServiceDeskUtil.getInstance().isMSPLicense()) {
									mappingID = getMappingID(roleId, accountid, null);
									inputJSON = addMSPInputData(inputJSON, 0, accountid,
											"ORG");
								}
								// The duplicate check runs before the conflict check. A found
								// mapping id that this import created reports duplicate entry; any
								// other existing mapping reports conflicting association.
								if ((orgRoleAssoc.size() > 0) && orgRoleAssoc.contains(mappingID)) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
								}
								if (mappingID != null) {
									throw new Exception(bnd
											.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
								}
								apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[0], null, inputJSON, null, true,
										false, true, false, null, false, false);
								// A failed call is not thrown here. The shared check after the
								// switch builds its message.
								if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
									orgRoleAssoc.add(
											((JSONObject) apiRequest.result.er.getData()).getLong("id"));
								}
								break;
							}

							case 3: {
								inputJSON.put("region", new JSONObject().put("name", val));
								// Regions are matched by exact name through regionHash, which was
								// built from all regions, deleted ones included.
								if (regionHash.containsKey(val)) {
									Long mappingID = getMappingID(roleId, regionHash.get(val), null);
									if ((regionRoleAssoc.size() > 0) && regionRoleAssoc.contains(mappingID)) {
										throw new Exception(bnd
												.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
									}
									if (mappingID != null) {
										throw new Exception(bnd.getString(
												"sdp.admin.orgrole.messages.failure.conflictingassociation"));
									}
									if (ServiceDeskUtil.getInstance().isMSPLicense()) {
										inputJSON = addMSPInputData(inputJSON, 1,
												accountid, "REGION");
									}
									apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[1], null, inputJSON, null, true,
											false, true, false, null, false, false);
									if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
										regionRoleAssoc.add(((JSONObject) apiRequest.result.er.getData())
												.getLong("id"));
									}
								} else {
									throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.region")
											+ ": " + val);
								}
								break;
							}

							case 2: {
								Long siteID = ServiceDeskUtil.getInstance().getSiteId(val);
								if (siteID == null) {
									throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site")
											+ ": " + val);
								}
								Long mappingID = getMappingID(roleId, siteID, null);
								inputJSON.put("site", new JSONObject().put("id", siteID));
								if ((siteRoleAssoc.size() > 0) && siteRoleAssoc.contains(mappingID)) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
								}
								if (mappingID != null) {
									throw new Exception(bnd
											.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
								}
								if (ServiceDeskUtil.getInstance().isMSPLicense()) {
									inputJSON = addMSPInputData(inputJSON, 3, siteID,
											"SITE");
								}
								apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[3], null, inputJSON, null, true,
										false, true, false, null, false, false);
								if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
									siteRoleAssoc.add(
											((JSONObject) apiRequest.result.er.getData()).getLong("id"));
								}
								break;
							}

							case 4: {
								// A dash in the in column is turned into null before the site
								// lookup.
								if(in.equals("-")){
									in = null;
								}
								Long siteID = ServiceDeskUtil.getInstance().getSiteId(in);
								if (siteID == null) {
									throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site")
											+ ": " + in);
								}
								// The department must exist under that site with the given name in
								// the cached department data.
								Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition",
										"SITEID"), siteID, 0);
								Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition",
										"DEPTNAME"), val, 0, false);
								Row ir = departmentDO.getRow("DepartmentDefinition", c1.and(c2));
								if (ir == null) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.unknown.department")
													+ " : " + in + ", " + val);
								}
								inputJSON.put("department",
										new JSONObject().put("id", ir.getLong("DEPTID"))
												.put("site", new JSONObject().put("id", siteID)));
								if (ServiceDeskUtil.getInstance().isMSPLicense()) {
									inputJSON = addMSPInputData(inputJSON, 2,
											ir.getLong("DEPTID"), "DEPARTMENT");
								}
								Long mappingID = getMappingID(roleId, ir.getLong("DEPTID"), null);
								if ((deptRoleAssoc.size() > 0) && deptRoleAssoc.contains(mappingID)) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
								}
								if (mappingID != null) {
									throw new Exception(bnd
											.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
								}
								apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[2], null, inputJSON, null, true,
										false, true, false, null, false, false);
								if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
									deptRoleAssoc.add(
											((JSONObject) apiRequest.result.er.getData()).getLong("id"));
								}
								break;
							}
							}

							// The message depends on the failure. A failure on the user field
							// reports an unknown e-mail. An HTTP status code of 4008 reports a
							// conflicting association and overrides the e-mail message. Anything
							// else reports the generic input error.
							if ((apiRequest != null) && !SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
								String message = bnd.getString("sdp.admin.orgrole.messages.failure.inputerror");
								String field = apiRequest.result.er.getMessages().get(0)
														.getMessages().get(0).getMessageJSON().optString("field");
								if("user".equals(field)){
									message = bnd.getString("sdp.admin.orgrole.messages.failure.nosuchemail") + ": " + email;
								}
								if(4008 == apiRequest.result.getHttpStatusCode()) {
									message = bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation");
								}
								throw new Exception(message);
								
							}

							// apiRequest stays null only when no case of the switch ran.
							if (apiRequest == null) {
								throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation"));
							}

						} else {
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.wrongcolumncount"));
						}
					} catch (Exception e) {
						// A row error is logged and the row is copied to the failed sheet at the
						// next free row. The CSV gets the record number, the message and the row's
						// cells joined by commas, and processing continues with the next row.
						logger.log(Level.SEVERE, " in addRolesFromXLS : exception " + e.getMessage());
						failedRows++;
						failedRecord++;
						ArrayList failedRow = xlsParser.getRowFromSheet(xlsSheet, j);
						for (int i = 0; i < failedRow.size(); i++) {
							Label label = new Label(i, failedRows, failedRow.get(i).toString());
							failedSheet.addCell(label);
							if (row != null) {
								row += "," + failedRow.get(i).toString();
							} else {
								row = failedRow.get(i).toString();
							}
						}
						if (row != null) {
							failedRecordsWithError.write(failedRecord + ") " + e.getMessage() + "\n" + row + "\n");
						}
						row = null;
					}
				}

				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin",
						"Organization Roles", "Imported Orgroles from XLS", "", 2, 1);

				localRow = null;
				failedRecordsWithError.flush();
				failedWorkbook.write();
				failedWorkbook.close();

				if (sheetNo > 0) {
					rowCount++;
				}

				// Example for sheet 0 with data rows 1 to 10: rowCount is 10 and every row gets
				// past the role lookup, so emptyRowsCount is 0. With 2 failures the totals are 10,
				// the successes 8 and the failures 2.
				req.setAttribute("totalRecords", new Long(rowCount - emptyRowsCount));
				req.setAttribute("successRecords", new Long(rowCount - failedRecord - emptyRowsCount));
				req.setAttribute("failedRecords", new Long(failedRecord));
				// The results step is used only when the import completes.
				forward = "step3";

			} catch (Exception e) {
				// An error outside the row loop, such as creating the failed-row files, stores the
				// exception as operation_failed and returns step2.
				e.printStackTrace();
				String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
				if (e != null) {
					str = e.toString();
				}
				req.setAttribute("operation_failed", e);
				forward = "step2";
			} finally {
				if (failedRecordsWithError != null) {
					failedRecordsWithError.close();
				}
			}
		} else {
			req.setAttribute("operation_failed", "File not found error");
			forward = "step2";
			if (req.getParameter("forwardTo") != null) {
				req.setAttribute("forwardTo", "true");
			}
		}
		return forward;
	}

	
	/**
	 * Returns the RoleDefinition ROLENAME, or the id itself as text when the role is not found or
	 * the lookup fails. isRoleExist relies on that fallback.
	 */
	public String getRoleNameFromId(Long roleId) {
		String roleName = roleId + "";
		try {
			DataObject roleDo = this.getRoleDOFromCache();
			Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"),
					roleId, 0, false);
			Row r = roleDo.getRow("RoleDefinition", c);
			if (r != null) {
				roleName = (String) r.get("ROLENAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roleName;
	}

	/**
	 * Same fallback as getRoleNameFromId, but reading the OrgRoles display name.
	 */
	public String getRoleDisplayNameFromId(Long roleId) {
		String roleName = roleId + "";
		try {
			DataObject roleDo = this.getRoleDOFromCache();
			Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),
					roleId, 0, false);
			Row r = roleDo.getRow("OrgRoles", c);
			if (r != null) {
				roleName = (String) r.get("ORGROLENAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roleName;
	}

	/**
	 * A role exists when its name differs from its id as text. A role whose ROLENAME equals its
	 * own id, such as role 15 named 15, reads as missing, and a null id always returns false.
	 */
	public boolean isRoleExist(Long roleId) {
		if (roleId != null) {
			if (!(roleId + "").equals(this.getRoleNameFromId(roleId))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the org role id, the number of non-empty cells an import row needs and the
	 * scope type; all three are -1 when the role is unknown.
	 */
	private java.util.List<Long> getRoleDetails(String roleName) {
		// Examples: a REGION role gives [id, 3, 3] and a DEPARTMENT role gives [id, 4, 4]. A
		// missing OrgRoles row fails before anything is added and gives [-1, -1, -1]. A GROUP or
		// other type fails after the id is added and gives [id, -1, -1, -1]. Index 1 is -1 in both
		// cases.
		List<Long> result = new ArrayList<Long>();
		logger.log(Level.FINE, " in getRoleDetails ");
		try {
			DataObject roleDO = this.getRoleDOFromCache();
			Criteria c = new Criteria(
					Column.getColumn("RoleDefinition", "ROLENAME"),
					roleName, 0, false);
			Row r = roleDO.getRow("RoleDefinition", c);
			if (r == null) {
				throw new Exception();
			}
			r = roleDO.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), r.get("ROLEID"), 0));
			result.add((Long) r.get("ORGROLEID"));
			String eType = (String) r.get("ASSOCIATEDENTITY");
			if (eType.equals("ORG")) {
				result.add(Long.valueOf(2));
				result.add(Long.valueOf(1));
			} else if (eType.equals("SITE")) {
				result.add(Long.valueOf(3));
				result.add(Long.valueOf(2));
			} else if (eType.equals("REGION")) {
				result.add(Long.valueOf(3));
				result.add(Long.valueOf(3));
			} else if (eType.equals("DEPARTMENT")) {
				result.add(Long.valueOf(4));
				result.add(Long.valueOf(4));
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			result.add(Long.valueOf(-1));
			result.add(Long.valueOf(-1));
			result.add(Long.valueOf(-1));
		}

		return result;
	}

	/**
	 * Returns the cached DataObject holding RoleDefinition, OrgRoles and all five mapping tables.
	 * When the cache entry is null or empty, it is loaded with one query. Most lookups in this
	 * class filter this object in memory, and dropRoleDOInCache forces a reload. On an exception
	 * the error is printed and whatever was read, possibly null, is returned.
	 */
	public DataObject getRoleDOFromCache() {
		logger.log(Level.FINE, " in getRoleDoFromCache ");
		DataObject roleDO = null;
		try {
			roleDO = (DataObject) CacheUtil.getFromLRUCache("ROLEDETAILS",
					"organization_and_group_role_details");
			if (roleDO == null || roleDO.isEmpty()) {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RoleDefinition"));
				// All six joins hang off RoleDefinition by role id, so one query fills every table
				// of the cached object.
				Join j1 = new Join("RoleDefinition", "OrgRoles",
						new String[] { "ROLEID" }, new String[] { "ORGROLEID" }, 1);
				Join j2 = new Join("RoleDefinition",
						"OrganizationRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				Join j3 = new Join("RoleDefinition",
						"RegionRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				Join j4 = new Join("RoleDefinition", "DeptRoleToUserMapping",
						new String[] { "ROLEID" }, new String[] { "ORGROLEID" }, 1);
				Join j5 = new Join("RoleDefinition",
						"SiteRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				Join j6 = new Join("RoleDefinition",
						"QueueRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				sql.addJoin(j1);
				sql.addJoin(j2);
				sql.addJoin(j3);
				sql.addJoin(j4);
				sql.addJoin(j5);
				sql.addJoin(j6);
				sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
				sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
				sql.addSelectColumn(Column.getColumn("OrganizationRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "*"));
				roleDO = DataAccessUtil.getInstance().get(sql);
				// The cache entry is stored together with the names of the seven tables it was
				// read from.
				List tableNames = new ArrayList();
				tableNames.add("OrgRoles");
				tableNames.add("RoleDefinition");
				tableNames.add("OrganizationRoleToUserMapping");
				tableNames.add("RegionRoleToUserMapping");
				tableNames.add("DeptRoleToUserMapping");
				tableNames.add("SiteRoleToUserMapping");
				tableNames.add("QueueRoleToUserMapping");
				CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details",
						roleDO, tableNames);
			} else {
				logger.log(Level.FINE, " got roleDO from existing cache!! ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return roleDO;
	}



    // Maps each given e-mail address to the id of the user that owns it.
    private Map<String, Long> getUserIdList(List<String> mailList) throws Exception
    {
    	// Joins AaaUser through AaaUserContactInfo to AaaContactInfo and maps each address to the
    	// user whose contact row it is. A null or empty list sets no filter, so every user is
    	// mapped. When two users share an address, the later one is kept.
    	Map<String, Long> userIdMap = new HashMap<String, Long>();
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
    	String[] baseTableColumns1 = {"USER_ID"};
    	String[] referencedTableColumns1 = {"USER_ID"};
    	Join join1 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns1, referencedTableColumns1, 1);
    	sqImpl.addJoin(join1);
    	String[] baseTableColumns2 = {"CONTACTINFO_ID"};
    	String[] referencedTableColumns2 = {"CONTACTINFO_ID"};
    	Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns2, referencedTableColumns2, 1);
    	sqImpl.addJoin(join2);
    	if(mailList != null && mailList.size() > 0)
    	{
    		sqImpl.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailList.toArray(new String[mailList.size()]), 8, false));
    	}
    	sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
    	sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
    	sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
    	DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
    	if(dO.containsTable("AaaUser"))
    	{
    		Iterator i = dO.getRows("AaaUser");
    		while(i.hasNext())
    		{
    			Row aaaUserRow = (Row)i.next();
    			Row intermediateRow = dO.getRow("AaaUserContactInfo", aaaUserRow, join1);
    			if(intermediateRow != null)
    			{
    				Row aaaContactInfoRow = dO.getRow("AaaContactInfo", intermediateRow, join2);
    				userIdMap.put((String)aaaContactInfoRow.get("EMAILID"), (Long)aaaUserRow.get("USER_ID"));
    			}
    		}
    	}
    	return userIdMap;
    }

  	/**
  	 * Returns autocomplete suggestions as {entities:[...]}. sType 1 searches sites, regions or
  	 * departments by name, with eType choosing which. sType 2 searches users by first name, with
  	 * an optional e-mail part after a comma. sType 3 searches e-mail addresses and sType 4
  	 * landline numbers. count caps most branches. Any other sType returns null, as does an error
  	 * before result is set.
  	 */
  	public JSONObject searchAutoComplete(int sType, String eType, String partialText, int count)
  	{
  		JSONObject result = null;
  		logger.log(Level.FINE, " in searchAutoComplete ");
  		try
  		{
  			int countSoFar = 0;
  			switch (sType)
  			{
  				case 1:
  				result = new JSONObject();
  				result.put("entities", new JSONArray());
  				if (eType.equalsIgnoreCase("SITE"))
  				{
  					// An empty search lists the no-site entry with id -1 first, ahead of the
  					// sites.
  					if(partialText.isEmpty())
  					{
  						JSONObject innerJson = new JSONObject();
  						innerJson.put("id", -1L);
  						innerJson.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
  						result.append("entities", innerJson);
  					}
  					Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllMatchingSites(true, count, partialText);
  			
  					for (Long id : sites.keySet())
  					{
  						JSONObject innerJson = new JSONObject();
  						innerJson.put("id", String.valueOf(id));
  						String name = sites.get(id);
  						innerJson.put("name", name);
  						result.append("entities", innerJson);
  					}
  				}
  				else if (eType.equalsIgnoreCase("REGION"))
  				{
  					DataObject regionDO = getRegionDOFromCache();
  					Criteria c = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), partialText, 12, false);
  					Iterator it = null;
  					if(partialText != null)
  					{
  						it = regionDO.getRows("RegionDefinition", c);
  					}else
  					{
  						it = regionDO.getRows("RegionDefinition");
  					}
  					// countSoFar != count stops the loop at count matches. A count of 0 returns
  					// nothing, and a negative count never stops early.
  					while (it.hasNext() && countSoFar != count)
  					{
  						Row r = (Row)it.next();
  						JSONObject innerJson = new JSONObject();
  						innerJson.put("id", String.valueOf((Long)r.get("REGIONID")));
  						innerJson.put("name", r.get("REGIONNAME"));
  						result.append("entities", innerJson);
  						countSoFar++;
  					}
  				}
  				else if (eType.equalsIgnoreCase("DEPARTMENT"))
  				{
  					DataObject departmentDO = ServiceDeskUtil.getInstance().getDepartmentDO();
  					// Same padding as in the other searches: department text before the comma,
  					// site text after it.
  					partialText = partialText + " , ";
  					String deptText = partialText.split(",")[0].trim();
  					String siteText = partialText.split(",")[1].trim();
  					Criteria c1 = null;
  					c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptText, 12, false);
  					if(!siteText.isEmpty())
  					{
  						Long [] siteIds = getMatchingSiteIds(siteText);
  						c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, 8));
  					}
  					// Hook for narrowing the department criteria; here it returns it unchanged.
  					c1 = getModifiedCriteriaForDept(c1);
  					Iterator it = null;
  					if(partialText != null)
  					{
  						it = departmentDO.getRows("DepartmentDefinition", c1);
  					}
  					else
  					{
  						it = departmentDO.getRows("DepartmentDefinition");
  					}
  					while (it.hasNext() && countSoFar != count)
  					{
  						Row r = (Row)it.next();
  						String associatedSite = ServiceDeskUtil.getInstance().getSiteName((Long)r.get("SITEID"));
  						JSONObject innerJson = new JSONObject();
  						innerJson.put("id", String.valueOf((Long) r.get("DEPTID")));
  						innerJson.put("name", r.get("DEPTNAME"));
  						innerJson.put("association",associatedSite);
  						result.append("entities", innerJson);
  						countSoFar++;
  					}
  				}
  				break;
  				case 2:
  				result = new JSONObject();
  				result.put("entities", new JSONArray());
  				partialText = partialText + " , ";
  				String userText = partialText.split(",")[0].trim();
  				String mailText = partialText.split(",")[1].trim();
  				Criteria c1 = null;
  				c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userText, 12, false);
  				if(!mailText.isEmpty())
  				{
  					Long[] userIds = getMatchingUserIds(mailText);
  					c1 = c1.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, 8));
  				}
  				// Active users sorted by first name, at most count of them.
  				DataObject dobj = getAaaUserDOWithCriteria(c1, count);
  				if(dobj.containsTable("AaaUser"))
  				{
  					Iterator it = dobj.getRows("AaaUser");
  					while(it.hasNext())
  					{
  						Row r= (Row)it.next();
  						DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache((Long)r.get("USER_ID"));
  						// Users without contact info in their cached data are left out.
  						if(usrDO.containsTable("AaaContactInfo"))
  						{
  							JSONObject innerJson = new JSONObject();
  							innerJson.put("id", String.valueOf((Long) r.get("USER_ID")));
  							innerJson.put("name", r.get("FIRST_NAME"));
  							innerJson.put("is_vip_user", usrDO.getFirstValue("SDUser", "ISVIPUSER"));
  							String email = (String)usrDO.getFirstValue("AaaContactInfo","EMAILID");
  							innerJson.put("association",email);
  							result.append("entities", innerJson);
  						}
  					}
  				}
  				break;
  				case 3:
  				result = new JSONObject();
  				result.put("entities", new JSONArray());
  				Join j = new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
  				Criteria c = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), partialText, 12, false);
  				dobj = getContactInfoDOWithCriteria(c, count);
  				if(dobj.containsTable("AaaUserContactInfo"))
  				{
  					Iterator it = dobj.getRows("AaaContactInfo");
  					while(it.hasNext())
  					{
  						Row rr = (Row)it.next();
  						// The user id comes from the AaaUserContactInfo row linked to this
  						// contact. Contacts without an e-mail address are skipped.
  						Row r = dobj.getRow("AaaUserContactInfo",rr,j);
  						String email = (String)rr.get("EMAILID");
  						if(email == null)
  						{
  							continue;
  						}
  						JSONObject innerJson = new JSONObject();
  						innerJson.put("id", String.valueOf((Long) r.get("USER_ID")));
  						innerJson.put("name", email);
  						result.append("entities", innerJson);
  					}
  				}
  				break;
  				case 4:
  				result = new JSONObject();
  				result.put("entities", new JSONArray());
  				j = new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
  				c = new Criteria(Column.getColumn("AaaContactInfo","LANDLINE"), partialText, 12, false);
  				dobj = getContactInfoDOWithCriteria(c, count);
  				if(dobj.containsTable("AaaContactInfo"))
  				{
  					Iterator it = dobj.getRows("AaaContactInfo");
  					while(it.hasNext())
  					{
  						Row rr = (Row)it.next();
  						Row r = dobj.getRow("AaaUserContactInfo",rr,j);
  						String phone = (String)rr.get("LANDLINE");
  						if(phone == null)
  						{
  							continue;
  						}
  						JSONObject innerJson = new JSONObject();
  						innerJson.put("id", String.valueOf((Long) r.get("USER_ID")));
  						innerJson.put("name", phone);
  						result.append("entities", innerJson);
  					}
  				}
  				break;
  				default:
  				break;
  			}
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
  		return result;
  	}
  	
  	/**
  	 * Returns contact rows joined to their user links, filtered by c when given. A count of 0 or
  	 * less sets no range; getMatchingUserIds relies on that by passing -1. Returns null if the
  	 * query fails.
  	 */
  	public DataObject getContactInfoDOWithCriteria(Criteria c,int count)
  	{
  		logger.log(Level.FINE, " in getContactInfoDOWithCriteria ");
  		DataObject result = null;
  		try
  		{

  			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaContactInfo"));
  			Join j1 = new Join("AaaContactInfo","AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
  			sql.addJoin(j1);
  			if (c != null)
  			{
  				sql.setCriteria(c);
  			}
  			if (count > 0)
  			{
  				sql.setRange(new Range(0, count));
  			}
  			sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
  			sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
  			result = DataAccessUtil.getInstance().get(sql);
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
  		return result;
  	}

  	/**
  	 * Resolves who holds a role for reqId. The department comes from getDepartmentOfRequester, and
  	 * the site, or the region of that site, from getRequesterSite; each selects the matching
  	 * mappings in the cached role data. ORG roles take every mapping of the role, and GROUP roles
  	 * use the given queue id. Under MSP each filter passes through addMSPCriteriaforOrgRole, which
  	 * returns it unchanged here.
  	 */
  	public ArrayList<Long> getOrgRoleUserFor(Long reqId,Long roleId,Long queueIDForroupRoles)throws Exception
  	{
  		logger.log(Level.FINE, " in getOrgRoleUserFor with reqId "+reqId+" and roleId "+roleId);
  		DataObject roleObj = getRoleDOFromCache();
  		ArrayList<Long> approverList = new ArrayList<Long>();
  		String entity = getEntityName(roleId);
  		if(entity.equalsIgnoreCase("DEPARTMENT"))
  		{
  			Long entityValue = DBUtilities.getInstance().getDepartmentOfRequester(reqId);
  			Criteria c1 = new Criteria(Column.getColumn("DeptRoleToUserMapping","DEPTID"),entityValue,0);
  			Criteria c2 = new Criteria(Column.getColumn("DeptRoleToUserMapping","ORGROLEID"),roleId,0);
  			ServiceDeskUtil.getInstance();
			if (ServiceDeskUtil.isMSPLicense())
  			{
				c2 = addMSPCriteriaforOrgRole(c2,entity);
  			}
  			Iterator it = roleObj.getRows("DeptRoleToUserMapping", c1.and(c2));
  			while(it.hasNext())
  			{
  				Row r = (Row)it.next();
  				approverList.add((Long)r.get("USERID"));
  			}
  		}
  		else if(entity.equalsIgnoreCase("SITE"))
  		{
  			Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(reqId);
  			// -1 means no site. null matches the mappings stored without a site.
  			if(siteId == -1L)
  			{
  				siteId = null;
  			}
  			Criteria c1 = new Criteria(Column.getColumn("SiteRoleToUserMapping","SITEID"),siteId,0);
  			Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping","ORGROLEID"),roleId,0);
  			ServiceDeskUtil.getInstance();
  			if (ServiceDeskUtil.isMSPLicense())
  			{
  				c2 = addMSPCriteriaforOrgRole(c2,entity);
  			}
  			Iterator it = roleObj.getRows("SiteRoleToUserMapping",c1.and(c2));
  			while(it.hasNext())
  			{
  				Row r = (Row)it.next();
  				approverList.add((Long)r.get("USERID"));
  			}
  		}
  		else if(entity.equalsIgnoreCase("REGION"))
  		{
  			Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(reqId);
  			// getRegionIdFromSite gives -1 when the site is not found in the cached site data.
  			Long regionId = getRegionIdFromSite(siteId);
  			Criteria c1 = new Criteria(Column.getColumn("RegionRoleToUserMapping","REGIONID"),regionId,0);
  			Criteria c2 = new Criteria(Column.getColumn("RegionRoleToUserMapping","ORGROLEID"),roleId,0);
  			ServiceDeskUtil.getInstance();
  			if (ServiceDeskUtil.isMSPLicense())
  			{
  				c2 = addMSPCriteriaforOrgRole(c2,entity);
  			}
  			Iterator it = roleObj.getRows("RegionRoleToUserMapping",c1.and(c2));
  			while(it.hasNext())
  			{	
  				Row r = (Row)it.next();
  				approverList.add((Long)r.get("USERID"));
  			}
  		}
  		else if(entity.equalsIgnoreCase("ORG"))
  		{
  			Criteria c2 = new Criteria(Column.getColumn("OrganizationRoleToUserMapping","ORGROLEID"),roleId,0);
  			ServiceDeskUtil.getInstance();
  			if (ServiceDeskUtil.isMSPLicense())
  			{
  				c2 = addMSPCriteriaforOrgRole(c2,entity);
  			}
  			Iterator it = roleObj.getRows("OrganizationRoleToUserMapping", c2);
  			while(it.hasNext())
  			{
  				Row r = (Row)it.next();
  				approverList.add((Long)r.get("USERID"));
  			}
  		}
  		else if(entity.equalsIgnoreCase("GROUP"))
  		{
  			Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping","QUEUEID"),queueIDForroupRoles,0);
  			Criteria c2 = new Criteria(Column.getColumn("QueueRoleToUserMapping","ORGROLEID"),roleId,0);
  			Iterator it = roleObj.getRows("QueueRoleToUserMapping", c1.and(c2));
  			while(it.hasNext())
  			{
  				Row r = (Row)it.next();
  				approverList.add((Long)r.get("USERID"));
  			}
  		}
  		return approverList;
  	}
  	
  	/**
  	 * Returns -1 when the site is missing from the cached site data or the lookup fails.
  	 */
  	public Long getRegionIdFromSite(Long siteId)
  	{
  		logger.log(Level.FINE, " in getRegionIdFromSite "+siteId);
  		try
  		{
  			DataObject siteDo = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
  			if(siteDo.containsTable("SiteDefinition"))
  			{	 
  				Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),siteId,0);
  				Row r=siteDo.getRow("SiteDefinition",c);
  				if(r !=null)
  				{
  					return (Long)r.get("REGIONID");
  				}
  			}
  		}
  		catch(Exception e)
  		{
  			e.printStackTrace();
  		}
  		return -1L;
  	}
  	
  	/**
  	 * Groups roles by ASSOCIATEDENTITY into {orgroles:[{orgrole_type, orgrole_details:[{id, name,
  	 * description}]}]}. It applies a condition on ASSOCIATEDENTITY against GROUP and, under MSP,
  	 * the dropdown hook's criteria when the hook returns any. Roles without a RoleDefinition row
  	 * are skipped.
  	 */
  	public JSONObject getOrgRoleDropDownDefn()
  	{
  		logger.log(Level.FINE, " in getOrgRoleDropDownDefn ");
  		JSONObject result = new JSONObject();
  		Map<String,JSONObject> defnMap = new HashMap<String,JSONObject>();
  		try
  		{
  			DataObject roleDO = getRoleDOFromCache();
  			if(roleDO.containsTable("OrgRoles"))
  			{
  				Iterator it = null;
  				Criteria cri = new Criteria(Column.getColumn("OrgRoles","ASSOCIATEDENTITY"),"GROUP",3);
  				ServiceDeskUtil.getInstance();
  				if(ServiceDeskUtil.isMSPLicense())
  				{
  					Criteria mspCri = getOrgRoleDropDownMspCriteria();
  					if(mspCri != null)
  					{
  						cri = cri.and(mspCri);
  					}
  				}
  				it = roleDO.getRows("OrgRoles",cri);
  				Join j = new Join("OrgRoles","RoleDefinition",new String[] { "ORGROLEID" }, new String[] { "ROLEID" }, 2);
  				while(it.hasNext())
  				{
  					JSONObject roleDetail = new JSONObject();
  					Row rr = (Row)it.next();
  					Row r = roleDO.getRow("RoleDefinition",rr,j);
  					if(r!= null)
  					{
  						roleDetail.put("id", r.get("ROLEID"));
  						roleDetail.put("name", r.get("ROLENAME"));
  						roleDetail.put("description", rr.get("DESCRIPTION"));
  						String eType = (String)rr.get("ASSOCIATEDENTITY");
  						JSONObject eMap = defnMap.get(eType);
  						if(eMap == null)
  						{
  							eMap = new JSONObject();
  							defnMap.put(eType, eMap);
  						}
  						eMap.append("orgrole_details", roleDetail);
  					}
  				}
  				for(String key : defnMap.keySet())
  				{
  					JSONObject innerJson = defnMap.get(key);
  					innerJson.put("orgrole_type", key);
  					result.append("orgroles", innerJson);
  				}
  			}
  		}catch(Exception e)
  		{
  			e.printStackTrace();
  		}
  		return result;
  	}
  	
  	/**
  	 * Returns the cached RegionDefinition rows with all columns, loading them on a miss or an
  	 * empty entry. This uses the plain cache, not the LRU cache used for roles.
  	 */
  	public DataObject getRegionDOFromCache()
  	{
  		DataObject regionDO = null;
  		logger.log(Level.FINE, " in getRegionDOFromCache ");
  		try
  		{
  			regionDO  = (DataObject)CacheUtil.getFromCache("RegionDefinition");
  			if(regionDO ==null ||regionDO.isEmpty())
  			{
  				SelectQueryImpl sql= null;
  				sql = new SelectQueryImpl(Table.getTable("RegionDefinition"));
  				sql.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
  				regionDO = DataAccessUtil.getInstance().get(sql);
  				List tableNames = new ArrayList();
  				tableNames.add("RegionDefinition");
  				CacheUtil.addToCache("RegionDefinition", regionDO, tableNames);
  			}
  			else
  			{
  				logger.log(Level.FINE, " got regionDO from existing cache!! ");
  			}
  		}
  		catch(Exception e)
  		{
  			e.printStackTrace();
  		}
  		return regionDO;
  	}
  	
    /**
     * Adds to c a condition on USER_ID against 2 and one requiring STATUS ACTIVE, sorts by first
     * name and returns at most count users. The two MDH checks are exact opposites. Outside an MDH
     * setup, or for a current user without the SDOrgAdmin role, the user criteria are added and
     * the query runs normally; otherwise it runs through getAllHelpdeskData.
     */
    public DataObject getAaaUserDOWithCriteria(Criteria c, int count)
    {
		DataObject userDO = null;
		logger.log(Level.FINE, " in getAaaUserDOFromCache ");
		try
		{
			SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
			Join j1 = new Join("AaaUser","SDUser",new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
			sql.addJoin(j1);
			Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), 2, 5);
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
			if(!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
			{
				cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			}
			Range range = new Range(0, count);
			sql.setRange(range);
			sql.setCriteria(c.and(cri));
			sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
			if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
			{
				userDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
			}else
			{
				userDO = DataAccessUtil.getInstance().get(sql);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return userDO;
	}
    
  	/**
  	 * Ids of sites whose SDOrganization name matches siteText in the cached site data; the array
  	 * is empty when none match.
  	 */
  	public Long[] getMatchingSiteIds(String siteText) throws Exception
  	{
  		logger.log(Level.FINE, " in getMatchingSiteIds ");
  		List<Long> siteIds = new ArrayList<Long>();
  		DataObject siteDO= ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
  		Iterator it = null;
  		Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteText, 12, false);
  		it = siteDO.getRows("SDOrganization", c);
  		while (it.hasNext())
  		{
  			Row r = (Row)it.next();
  			siteIds.add((Long) r.get("ORG_ID"));
  		}  
  		return siteIds.toArray(new Long[siteIds.size()]);
  	}
  	
  	/**
  	 * User ids whose contact e-mail matches, read through the link rows. Contacts without a link
  	 * row are skipped.
  	 */
  	public Long[] getMatchingUserIds(String email) throws Exception
  	{
  		logger.log(Level.FINE, " in getMatchingUserIds ");
  		List<Long> userIds = new ArrayList<Long>();
  		Join j = new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
  		Criteria c = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), email, 12, false);
  		DataObject dobj = getContactInfoDOWithCriteria(c, -1);
  		if(dobj.containsTable("AaaContactInfo"))
  		{
  			Iterator it = dobj.getRows("AaaContactInfo");
  			while(it.hasNext())		
  			{
  				Row rr = (Row)it.next();
  				Row r = dobj.getRow("AaaUserContactInfo",rr,j);
  				if(r != null)
  				{
  					Long id = (Long)r.get("USER_ID");
  					userIds.add(id);
  				}
  			}  
  		}
  		return userIds.toArray(new Long[userIds.size()]);
  	}
  	
  	protected Criteria getModifiedCriteriaForDept(Criteria c)throws Exception
  	{
  		return c;
  	}



	/**
	 * Get the users who are associated with the given roleId
	 * 
	 * @param roleId 			The uniqueid of the role 		
	 * @param sList 			The uniqueids of the given entity
	 * @param assocEntity 		The associated entity of the perspective role
	 * @return Long[] user ids
	 * @throws Exception
	 */
	public Long[] getUsersAssociatedToEntity(Long roleId, Long[] sList, String assocEntity) throws Exception{
		// This loop covers all five types, so GROUP roles use the queue mapping table. Only the
		// cached role data is read: mappings of roleId whose entity column is in sList, in cache
		// order. A user appears once per matching entity.
		logger.log(Level.FINE, " in getUsersAssociatedToEntity ");
		List<Long> userIds = new ArrayList<Long>();
		DataObject roleDO = getRoleDOFromCache();
		int assocTableIndex = 0;
		for(int i = 0; i< ASSOCIATED_ENTITY.length; i++){
			if(ASSOCIATED_ENTITY[i].equals(assocEntity)){
				assocTableIndex = i;
				break;
			}
		}

		Criteria c1 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], "ORGROLEID"), roleId, 0);
		Criteria c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), sList, 8);
		Iterator it = roleDO.getRows(ASSOCIATION_TABLES[assocTableIndex], c1.and(c2));
		while (it.hasNext()) {
			Row r = (Row) it.next();
			userIds.add((Long) r.get("USERID"));
		}
		return userIds.toArray(new Long[userIds.size()]);
	}

	/**
	 * Map the Ciid with dept id from cache
	 * 
	 * @param ciid		The ciid of the department record
	 * @return Long		The uniqueid of the department
	 */
	public Long getDeptIdFromCiid(Long ciid){
		// Looks up the PortalDepartments row by CIID in the cached department data. Returns null
		// when the row is missing or the lookup fails.
		logger.log(Level.FINE, " in getDeptIdFromCiid ");
		try{
			DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
			Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciid, 0);
			Row r = deptDO.getRow("PortalDepartments", c);
			return (Long) r.get("DEPTID");
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Get the regions of the present organization
	 * 
	 * @param selectAll		if true fetch all the regions irrespective of deleted or not.
	 * @return Hashtable-key is the id and value is the name of the region
	 * @throws Exception
	 */
	private Hashtable getRegionDefinition(boolean selectAll) throws Exception {
		// Cached per flag under REGION_DEFINITION_true or REGION_DEFINITION_false, so the full
		// list and the list without deleted regions are kept apart.
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("RegionDefinition");
		Hashtable regionHash = (Hashtable) CacheUtil.getFromCache("REGION_DEFINITION_" + selectAll);
		if (regionHash == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RegionDefinition"));
			sql.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
			sql.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("RegionDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("RegionDefinition");
			regionHash = new Hashtable();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				regionHash.put(row.get("REGIONID"), row.get("REGIONNAME"));
			}
			CacheUtil.addToCache("REGION_DEFINITION_" + selectAll, regionHash, tableNames);
		}
		logger.log(Level.FINE, " RegionDefinition : " + regionHash);
		return regionHash;
	}

	/**
	 * Display name to id for every OrgRoles row, built fresh on each call. When two roles share a
	 * display name, the later row wins.
	 */
	public Map<String, Long> getAllRolesMap(){
		Map<String, Long> res = new HashMap<String, Long>();
		DataObject dobj = getRoleDOFromCache();
		try {
			if(dobj.containsTable("OrgRoles")){
				Iterator it = dobj.getRows("OrgRoles");
				while(it.hasNext()){
					Row r = (Row) it.next();
					res.put((String) r.get("ORGROLENAME"), (Long) r.get("ORGROLEID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns the all roles map
	 * @return Map-key:roleId and value: Name of the role
	 */
	public Map<Long, String> getAllRoleIDVsNameMap(){
		// Cached map from id to display name. Ids 1 and 2 are added by hand as $DEPT_HEAD$ and
		// $REPORTING_TO$, matching the ids getOrgRoleId returns for Dept Head and Reporting To.
		Map<Long, String> rolesMap = (HashMap)CacheUtil.getFromCache("ORG_ROLES_ID_NAME_MAP");
		if(rolesMap == null){
			rolesMap = new HashMap<Long, String>();
			DataObject dobj = getRoleDOFromCache();
			try {
				if(dobj.containsTable("OrgRoles")){
					Iterator it = dobj.getRows("OrgRoles");
					while(it.hasNext()){
						Row r = (Row) it.next();
						rolesMap.put((Long) r.get("ORGROLEID"), (String) r.get("ORGROLENAME"));
					}
				}
				rolesMap.put(1L, "$DEPT_HEAD$");
				rolesMap.put(2L, "$REPORTING_TO$");			
				ArrayList tableNames = new ArrayList();
				tableNames.add("OrgRoles");
				tableNames.add("RoleDefinition");
				CacheUtil.addToCache("ORG_ROLES_ID_NAME_MAP",rolesMap, tableNames);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return rolesMap;
	}

	/**
	 * Delete the department's roles
	 * 
	 * @param deptId	The uniqueid of the department	
	 */
	public void deleteDeptRoles(Long deptId){
		// Clears the department's role associations by sending an empty role_associations list
		// through updateAdminEntity. Failures are only printed.
		try {			
			JSONObject inputData = new JSONObject();
			inputData.put("role_associations",new JSONArray());
			updateAdminEntity("department", deptId, inputData);
			logger.log(Level.INFO, "Dept association deleted");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Delete the site's roles
	 * 
	 * @param siteId	The uniqueid of the site	
	 */
	public void deleteSiteRoles(Long siteId) throws Exception{
		// Clears the site's role associations with an empty list through the site update API; the
		// asset build skips this entirely. A failed call throws with the API's first message,
		// which is printed and rethrown.
		try {			
			if(!ServiceDeskUtil.getInstance().isAssetBuild()){
				JSONObject inputData = new JSONObject();
				inputData.put("role_associations",new JSONArray());
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("site", siteId, null, inputData, null,true,false,true,false,null,false,Boolean.FALSE);
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
					JSONArray responseMessages = response.getJSONArray("messages");
					throw new Exception(responseMessages.getJSONObject(0).getString("message"));
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Delete the region's roles
	 * 
	 * @param regionId	The uniqueid of the region	
	 */
	public void deleteRegionRoles(Long regionId){
		// Same clearing for a region. Only exceptions thrown by the call are caught and printed.
		try {			
			JSONObject inputData = new JSONObject();
			inputData.put("role_associations",new JSONArray());
			SDPAPIUtil.invokeUpdateAPI("region", regionId, null, inputData, null,true,false,true,false,null,false,Boolean.FALSE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete all the roles of the user
	 * 
	 * @param userIds	Uniqueids of the users	
	 */
	public void deleteUserRoles(Long[] userIds){
		// Deletes the users' rows directly from the region, site, department and organization
		// mapping tables. Support-group mappings are not touched, errors are only printed, and the
		// role cache is not dropped here.
		try {			
			Criteria crit = new Criteria(Column.getColumn("RegionRoleToUserMapping", "USERID"), userIds, 8);
			ResourcesUtil.getInstance().delete(crit);
			crit = new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userIds, 8);
			ResourcesUtil.getInstance().delete(crit);
			crit = new Criteria(Column.getColumn("DeptRoleToUserMapping", "USERID"), userIds, 8);
			ResourcesUtil.getInstance().delete(crit);
			crit = new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "USERID"), userIds, 8);
			ResourcesUtil.getInstance().delete(crit);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the org role details
	 *  
	 * @param orgRoleId		The uniqueId of the perspective role
	 * @return JSONObject	The details of the perspective role
	 * @throws Exception
	 */
	public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception{
		// Needs both the OrgRoles row and the RoleDefinition row; if either is missing, a bare
		// Exception propagates to the caller.
		DataObject dataObject = getRoleDOFromCache();
		Criteria roleCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, 0);
		Row orgRoleRow = dataObject.getRow("OrgRoles", roleCrit);

		roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), orgRoleId, 0);
		Row roleDefinitionRow = dataObject.getRow("RoleDefinition", roleCrit);

		if(orgRoleRow != null && roleDefinitionRow != null){
			JSONObject roleJSON = new JSONObject();
			roleJSON.put("id", orgRoleId);
			roleJSON.put("name", roleDefinitionRow.get("ROLENAME"));
			roleJSON.put("display_name", orgRoleRow.get("ORGROLENAME"));
			roleJSON.put("associated_entity", orgRoleRow.get("ASSOCIATEDENTITY"));
			roleJSON.put("description", orgRoleRow.get("DESCRIPTION"));
			return roleJSON;
		}
		else{
			throw new Exception();
		}
	}

	/**
	 * Check whether the user is in the given OrgRole
	 * 
	 * @param userId		The uniqueid of the user
	 * @param orgRoleId		The uniqueid of the perspective OrgRole
	 * @return Boolean 		TRUE / FALSE
	 * @throws Exception
	 */
	public Boolean isUserInOrgRoles(Long userId, Long orgRoleId) throws Exception{
		// True when getAssociationDetails finds any mapping of the user for the role, on any
		// entity.
		JSONArray assocDetails = getAssociationDetails(null, orgRoleId, userId);

		if(assocDetails != null && assocDetails.length()> 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Get the User who assigned in the entity for the given role
	 * 
	 * @param entityId		The unique id of the entity
	 * @param orgRoleId		The unique id of the Org Role
	 * @return Long 		The unique id of the user
	 * @throws Exception
	 */
	public Long getAssignedUserForRole(Long entityId, Long orgRoleId) throws Exception{
		// When several users are mapped to the entity, the first mapping found decides.
		if (entityId != null && orgRoleId != null)
		{
			JSONArray assocDetails = getAssociationDetails(entityId, orgRoleId, null);
			Long userId = null;
			if(assocDetails != null && assocDetails.length() > 0){
				userId = assocDetails.getJSONObject(0).getJSONObject("user").getLong("id");
			}
			return userId;
		}
		return null;
	}

	/**
	 * Get the ID of the actual TableRow
	 * 
	 * @param orgRoleID		The unique id of the Org Role
	 * @param entityID		The unique id of the entity
	 * @param userID		The unique id of the user
	 * @return Long 		The unique id of the mapping row
	 * @throws Exception
	 */
	public Long getMappingID(Long orgRoleID, Long entityID, Long userID)throws Exception{
		// Without an entity id, only ORG roles are looked up, since their mappings have no entity;
		// other roles return null. Otherwise the id of the first matching mapping is returned, or
		// null when there is none.
		if (orgRoleID != null && (entityID != null || "ORG".equals(getEntityName(orgRoleID))))
		{
			JSONArray assocDetails = getAssociationDetails(entityID, orgRoleID, userID);
			Long mappingID = null;
			if(assocDetails != null && assocDetails.length() > 0){
				mappingID = assocDetails.getJSONObject(0).getLong("id");
			}
			return mappingID;
		}
		return null;
	}

	/**
	 * Get the association details of the perspective user or entity for the given role
	 * 
	 * @param entityID		The uniqueid of the entity
	 * @param orgRoleId		The uniqueid of the perspective role
	 * @param userID				The uniqueid of the specified user
	 * @return JSONArray  	The org role association details of the given entity or user for the perspective role
	 * @throws Exception
	 */
	public JSONArray getAssociationDetails(Long entityID, Long orgRoleId, Long userID) throws Exception{
		// Returns the role's mappings from the cached role data as API-shaped JSON: {id: mapping
		// id, user:{id}, org_role or group_role with the role details, and the entity under its
		// ENTITIES key}. userID and entityID narrow the result when given, and null means any.
		JSONArray assocDetails = new JSONArray();

		JSONObject orgRoleJSON = getOrgRoleDetails(orgRoleId);
		String entityType = orgRoleJSON.getString("associated_entity");

		int assocTableIndex = 0;
		// This loop covers all five types, so GROUP roles read the queue mapping table.
		for(int i = 0; i< ASSOCIATED_ENTITY.length; i++){
			if(ASSOCIATED_ENTITY[i].equals(entityType)){
				assocTableIndex = i;
				break;
			}
		}

		DataObject dobj = getRoleDOFromCache();

		Criteria orgRoleCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], "ORGROLEID"), orgRoleId, 0);
		if(userID != null){
			orgRoleCrit = orgRoleCrit.and(new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], "USERID"), userID, 0));
		}
		if(!"ORG".equals(entityType) && entityID != null){
			if("SITE".equals(entityType)){
				// -1 stands for the rows without a site
				if(entityID == -1l){
					orgRoleCrit = orgRoleCrit.and(new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex],ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), null, 0));
				}
				else{
					orgRoleCrit = orgRoleCrit.and(new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex],ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), entityID, 0));
				}
			}
			else {
				orgRoleCrit = orgRoleCrit.and(new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex],ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), entityID, 0));
			}
		}
		ServiceDeskUtil.getInstance();
		// Under MSP the addMSPCriteria hook may narrow the filter; here it returns it unchanged.
		if(ServiceDeskUtil.isMSPLicense())
		{
			orgRoleCrit = addMSPCriteria(orgRoleCrit, assocTableIndex, entityID, entityType);
		}

		if(dobj.containsTable(ASSOCIATION_TABLES[assocTableIndex])){
			Iterator rows = dobj.getRows(ASSOCIATION_TABLES[assocTableIndex],orgRoleCrit);
			while (rows.hasNext()) {
				Row orgRow = (Row) rows.next();
				JSONObject respJSON = new JSONObject();
				respJSON.put("id", orgRow.get("MAPPINGID"));
				respJSON.put("user", new JSONObject().put("id", orgRow.get("USERID")));
				if("GROUP".equals(entityType)){
					respJSON.put("group_role", orgRoleJSON);					
				}
				else{
					respJSON.put("org_role", orgRoleJSON);
				}
				if(!"ORG".equals(entityType)){
					if("SITE".equals(entityType)){
						// A null SITEID is reported as -1, the same value accepted above as input
						// for no-site mappings.
						if (orgRow.get("SITEID")==null){
							respJSON.put(ENTITIES[assocTableIndex], new JSONObject().put("id", -1L));
						}else{
							respJSON.put(ENTITIES[assocTableIndex], new JSONObject().put("id", orgRow.get(ASSOCIATION_ENTITY_COLUMNS[assocTableIndex])));
						}
					}
					else{
						respJSON.put(ENTITIES[assocTableIndex], new JSONObject().put("id", orgRow.get(ASSOCIATION_ENTITY_COLUMNS[assocTableIndex])));
					}
				}

				assocDetails.put(respJSON);
			}

		}

		return assocDetails;
	}

	/**
	 * Get the org roles for the parameters
	 * 
	 * @param sText					Text value to be search		
	 * @param limit					The limit of the roles
	 * @param includeDefaultRole	true if $DEPT_HEAD$ has to be included
	 * @return JSONObject			The org role details for the parameters	
	 */
	public JSONObject searchOrgRoles(String sText, Long limit, Boolean includeDefaultRole){
		// Returns up to limit roles whose RoleDefinition name matches sText. A leading $DEPT_HEAD$
		// entry is added when includeDefaultRole is true and sText, lower-cased, is part of
		// "$dept_head$", for example "dept" or an empty string. That entry does not count toward
		// limit, so limit 5 can give 6 entries. A null or negative limit becomes 100.
		JSONObject result = new JSONObject();
		if(limit == null || limit < 0){
			limit = 100l;
		}
		try{

			Long counter = 0l;
			JSONArray innerArr = new JSONArray();
			if(includeDefaultRole && "$dept_head$".contains(sText.toLowerCase())){
				try{
					// The $DEPT_HEAD$ id is read from OrgRoles once and kept. Errors here are
					// printed and skip only that entry.
					if(deptHeadRoleId == null){
						SelectQuery sq = null;
						sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
						sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
						Criteria cri = new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$DEPT_HEAD$", 0,false);
						sq.setCriteria(cri);
						sq.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"),true));

						DataObject orgRoleDObj = DataAccessUtil.getInstance().get(sq);
						Row roleRow = orgRoleDObj.getRow("OrgRoles");
						if(roleRow != null){
							deptHeadRoleId =(Long) roleRow.get("ORGROLEID");
						}
					}
					if(deptHeadRoleId != null){
						JSONObject innerJson = new JSONObject();
						innerJson.put("id", deptHeadRoleId);
						innerJson.put("name", "$DEPT_HEAD$");
						innerArr.put(innerJson);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			DataObject roleDO = getRoleDOFromCache();
			Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), sText, 12,false);
			Iterator it = roleDO.getRows("RoleDefinition", c);
			while (it.hasNext() && counter < limit) {
				Row r = (Row) it.next();
				JSONObject innerJson = new JSONObject();
				innerJson.put("id", r.get("ROLEID"));
				innerJson.put("name", r.get("ROLENAME"));
				innerArr.put(innerJson);

				counter++;
			}
			result.put("orgroles", innerArr);	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Hook for organization entity details under MSP; the base version returns null.
	 */
	protected JSONObject getEntityDetailsForORG(String entity, Long mappingId){
		return null;
	}

	/**
	 * Hook for adjusting the sample import sheet; here it returns the sheet unchanged.
	 */
	public WritableSheet modifySampleXLSSheet(WritableSheet sheet) throws Exception{

		return sheet;
	}


	/**
	 * Returns the ids of users holding any of the named roles, reached from AaaLogin through
	 * AaaAccount and SDAuthorizedRole to AaaRole. Ids in excludeUserID are left out when that list
	 * is not empty.
	 */
	public ArrayList<Long> getAllUserForRole(ArrayList<String> roleName,ArrayList<Long> excludeUserID) throws Exception{
		ArrayList<Long> userIDforRole=new ArrayList<Long>();
		SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
		sqlImpl.addSelectColumn(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"));
		sqlImpl.addSelectColumn(Column.getColumn("SDAuthorizedRole","ROLE_ID"));
		sqlImpl.addSelectColumn(Column.getColumn("SDAuthorizedRole","SDROLEID"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));

		Criteria crit=new Criteria(Column.getColumn("AaaRole", "NAME"),roleName.toArray(),8);
		if(excludeUserID.size()>0){
			crit=crit.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"),excludeUserID.toArray(),9));
		}
		sqlImpl.setCriteria(crit);
		Join j=new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 1);
		sqlImpl.addJoin(j);
		Join j1=new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1);
		sqlImpl.addJoin(j1);
		Join j2	=new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
		sqlImpl.addJoin(j2);

		logger.log(Level.FINE, "select query is ++ debug servlet "+RelationalAPI.getInstance().getSelectSQL(sqlImpl));
		DataObject adminRoleUsersDO = DataAccessUtil.getInstance().get(sqlImpl);

		if(adminRoleUsersDO.containsTable("AaaLogin")){
			Iterator it = adminRoleUsersDO.getRows("AaaLogin");
			while(it.hasNext()){
				Row useridRow = (Row) it.next();
				userIDforRole.add((Long) useridRow.get("USER_ID"));
			}
		}

		return userIDforRole;
	}
	/**
	 * Builds a query over one mapping table that also brings each user's first name, e-mail
	 * address and department name; getAssociatedUsersForOrgRoles runs it for each mapping table.
	 */
	private SelectQuery getQueryForOrgroleUsers(String table){
		SelectQuery sql=new SelectQueryImpl(Table.getTable(table));
		Join userJoin =new Join(table,"AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, 1);
		Join userContactJoin =new Join("AaaUser","AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1);
		Join contactJoin =new Join("AaaUserContactInfo","AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1);
		Join userDeptJoin =new Join("AaaUser","UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, 1);
		Join deptJoin =new Join("UserDepartment","DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1);

		sql.addJoin(userJoin);
		sql.addJoin(userContactJoin);
		sql.addJoin(contactJoin);
		sql.addJoin(userDeptJoin);
		sql.addJoin(deptJoin);
		sql.addSelectColumn(Column.getColumn(table,"*"));
		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
		sql.addSelectColumn(Column.getColumn("UserDepartment","*"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));

		return sql;
	}



/**
 * Role-related helpers that look up organisation roles, their associated
 * users, implied roles and MSP-specific hooks.
 */

	public Map<Long, Map<Long, List<Map<String, Object>>>> getAssociatedUsersForOrgRoles() throws Exception {
		// Reads from the cache, or builds, a map of role id to entity value to a list of user maps
		// {USER_ID, FIRST_NAME, EMAILID, DEPTNAME}, covering all five mapping tables. Organization
		// mappings and mappings without an entity value are keyed -1. Each user's map is built
		// once and shared by every list the user is in. The outer map is wrapped unmodifiable
		// before caching, and the cache entry is tied to the mapping, user, contact and department
		// tables.
		List<String> cachedTables = new ArrayList<>(6);
		cachedTables.addAll(Arrays.asList(ASSOCIATION_TABLES));
		cachedTables.add("AaaUser");
		cachedTables.add("AaaUserContactInfo");
		cachedTables.add("AaaContactInfo");
		cachedTables.add("UserDepartment");
		cachedTables.add("DepartmentDefinition");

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
						if (!ASSOCIATION_TABLES[i].equals("OrganizationRoleToUserMapping")) {
							// The entity value is read by column position from the mapping row. A
							// null becomes -1 so it matches the -1 lookups in getAssociatedUsers.
							entityValue = roleRow.getLong(4);
							if (entityValue == null) {
								entityValue = -1L;
							}
						}
						Long userId = roleRow.getLong("USERID");
						Map<String, Object> userDetails = availableUsers.get(userId);
						if (userDetails == null) {
							userDetails = new HashMap<>();
							// Details are read by user id from the joined rows of this query. A
							// user met in several tables is therefore read only from the first
							// table, and later tables reuse that map.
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
			orgRoleUsers = Collections.unmodifiableMap(orgRoleUsers);
			CacheUtil.addToCache("ORG_ROLES_ASSOCIATED_USERS", orgRoleUsers, cachedTables);
			logger.log(Level.WARNING, "Time taken to build up ORG_ROLES_ASSOCIATED_USERS cache : "+(System.currentTimeMillis() - start)+" ms");
		}
		return orgRoleUsers;
	}

	/**
	 * Resolves a role to concrete users for a requester. $DEPT_HEAD$ comes from
	 * getUserDepartmentHead and $REPORTING_TO$ from getReportingTo. Other roles are looked up in
	 * the associated-users cache under the requester's department, site or the region of that
	 * site, and ORG roles under -1. Returns null when nothing matches.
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
					// A requester without a site uses -1, the key under which no-site mappings are
					// cached.
					entityValue = userAdminUtil.getUserSite(requesterId);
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
				// GROUP or any other type leaves entityValue null. No cache key is null, so such a
				// lookup finds nothing.
				return orgRoleUsers.get(orgRoleId).get(entityValue);
			}
		}
		return userDetailsArr;
	}

	/**
	 * Dept Head and Reporting To, ignoring case, map to the fixed ids 1 and 2. Other names are
	 * looked up in RoleDefinition, and an unknown name gives null.
	 */
	public Long getOrgRoleId(String orgRoleName) throws Exception {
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

	/**
	 * Returns a compact {id, name} with the id as text. Ids 1 and 2 get the fixed names depthead
	 * and reportingto, other ids get their RoleDefinition name, and an unknown id gives null.
	 */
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
					orgRoleJSON = new JSONObject().put("id", orgRoleRow.get("ROLEID").toString()).put("name", orgRoleRow.get("ROLENAME".toString()));
				}
			}
		}
		return orgRoleJSON;
	}

	/**
	 * An id key takes precedence over a name. optLong reads a non-numeric id as 0, which is then
	 * looked up like any other id. A name is resolved through getOrgRoleId. Returns null when
	 * neither resolves.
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

	/**
	 * Collects the ids of the given role objects, with a missing id read as 0, and returns the
	 * names of those roles and of the roles they imply. Returns null for a null or empty list.
	 */
	public ArrayList<String> getImpliedRolesForList(JSONArray rolesList) throws Exception {
		if (rolesList != null) {
			ArrayList<Long> roles = new ArrayList<>();
			for (int i = 0; i < rolesList.length(); i++) {
				roles.add(Long.valueOf(rolesList.getJSONObject(i).optLong("id")));
			}
			if (roles.size() > 0) {
				return getImpliedRolesForIdList(roles);
			}
		}
		return null;
	}

	/**
	 * Takes the roles of the user's account, found through getAccountID and getAllRolesForUser,
	 * and adds the roles they imply. Returns null when the user has no account or no roles.
	 */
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
	 * Names from the aliased IMPLEROLE rows come first, then the names of the roles themselves,
	 * and a name can appear in both parts.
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

	/**
	 * Reads the AaaRole rows for the ids, joined to AaaImpliedRole and then to AaaRole again under
	 * the alias IMPLEROLE to reach the implied roles. An empty result throws a
	 * ServiceDeskException with the ER_NO_DATA_EXISTS error code.
	 */
	private DataObject getRoleDetailsByIdList(ArrayList<Long> roleList) throws Exception {
		logger.entering("RoleUtils", "getRoleDetailsByIdList ", roleList);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Criteria crit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleList.toArray(), 8);
		sq.setCriteria(crit);
		String[] baseTableColumns = { "ROLE_ID" };
		String[] referencedTableColumns = { "ROLE_ID" };
		Join join = new Join("AaaRole", "AaaImpliedRole", baseTableColumns, referencedTableColumns, 1);
		sq.addJoin(join);
		Join sdroles = new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" }, baseTableColumns, "AaaImpliedRole", "IMPLEROLE", 1);
		sq.addJoin(sdroles);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject roleDO = DataAccessUtil.getInstance().get(sq);
		if (roleDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		logger.exiting("RoleUtils", "getRoleDetailsByIdList", roleDO);
		return roleDO;
	}

	/**
	 * Maps role id to role name for the account, read through SDAuthorizedRole; the table is empty
	 * when the account has no roles.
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

	/**
	 * Sends role_associations for an entity through its update API. Under MSP each association
	 * first passes through addMSPInputData with the entity's index and type, found by matching
	 * entityName against ENTITIES: department gives index 2 and DEPARTMENT. An unmatched name
	 * keeps index 0 and an empty type. Throws when the API call fails.
	 */
	public void updateAdminEntity(String entityName, Long entityId, JSONObject inputJson) throws Exception {
		ServiceDeskUtil.getInstance();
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

	/**
	 * Maps role id to display name for GROUP roles only, read from the cached role data.
	 */
	public Map<Long, String> getGroupRolesAsMap() {
		Map<Long, String> groupRoles = new HashMap<>();
		DataObject dobj = getRoleDOFromCache();
		Row r;
		try {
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

	/**
	 * Clears a support group's role associations and throws with the API's first message on
	 * failure. The result JSON is read before the success check, so it is read on failure too.
	 */
	public void handleGroupRoleAssociationDeletion(Long groupID) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put("role_associations", new JSONArray());
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("support_group", groupID, null, inputData, null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
				null, Boolean.valueOf(false), Boolean.FALSE);
		JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");

		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONArray responseMessages = response.getJSONArray("messages");
			throw new Exception(responseMessages.getJSONObject(0).getString("message"));
		}
	}

	/**
	 * MSP hook for association payloads; here it returns the payload unchanged.
	 */
	protected JSONObject addMSPInputData(JSONObject inputJSON, int assocTableIndex, Long entityID, String associatedEntity) throws Exception {
		return inputJSON;
	}

	/**
	 * MSP hook for association lookups; here it returns the criteria unchanged.
	 */
	protected Criteria addMSPCriteria(Criteria orgRoleCrit, int assocTableIndex, Long entityID, String entityType) throws Exception {
		return orgRoleCrit;
	}

	/**
	 * MSP hook for the approver lookups in getOrgRoleUserFor; here it returns the criteria
	 * unchanged.
	 */
	protected Criteria addMSPCriteriaforOrgRole(Criteria roleCrit, String associatedEntity) throws Exception {
		return roleCrit;
	}

	/**
	 * MSP hook for the role dropdown. It returns null here, which getOrgRoleDropDownDefn treats as
	 * no extra condition.
	 */
	protected Criteria getOrgRoleDropDownMspCriteria() throws Exception {
		return null;
	}
}

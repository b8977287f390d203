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
	private Long deptHeadRoleId = null;
	
	public static final String[] ASSOCIATIONS = { "organization_role_association",
			"region_role_association",
			"department_role_association",
			"site_role_association",
			"support_group_role_association" };
	/**
	 * ASSOCIATION_TABLES, ASSOCIATION_ENTITY_COLUMNS and ASSOCIATED_ENTITY are read with the same
	 * index, so their order must stay aligned.
	 */
	private static final String[] ASSOCIATION_TABLES = { "OrganizationRoleToUserMapping",
			"RegionRoleToUserMapping",
			"DeptRoleToUserMapping",
			"SiteRoleToUserMapping",
			"QueueRoleToUserMapping" };
	/**
	 * The ORG slot has no entity column; callers pass null instead of reading it for ORG.
	 */
	private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ","REGIONID","DEPTID","SITEID","QUEUEID"};
	private static final String[] ASSOCIATED_ENTITY={"ORG","REGION","DEPARTMENT","SITE","GROUP"};
	public static final String[] ENTITIES = { "org",
			"region",
			"department",
			"site",
			"support_group" };
protected SDResourceBundle bnd;
	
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
	 * Holder class defers building the instance until the first getInstance call.
	 */
	private static class ObjectHolder 
    { 
        public static RoleUtils instance = null; 
        static
        {
        	try
        	{
        		// ServiceDeskUtil is initialised before it is asked for a configured ROLE_UTIL
        		// class.
        		ServiceDeskUtil.getInstance();
			ObjectHolder.instance = (RoleUtils) ServiceDeskUtil.getUtilClassInstance("ROLE_UTIL", null);
        		// Falls back to this base class when no ROLE_UTIL class is configured.
        		if(ObjectHolder.instance == null){
        			ObjectHolder.instance = new RoleUtils();
        		}
        	}
        	catch(Exception e)
        	{
        		// The exception is caught, so class setup completes and getInstance keeps
        		// returning whatever was assigned, possibly null.
        		logger.log(Level.SEVERE, "Unable to instantiate class for ROLE_UTIL:" , e);
        	}
        }
    } 
 
    public static RoleUtils getInstance() 
    { 
        return RoleUtils.ObjectHolder.instance; 
    }
    
    
    /**
     * Counts roles per ASSOCIATEDENTITY; a null or empty array counts all entities. Counts are
     * stored as strings, and an error returns whatever was collected so far.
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
			// The helpdesk criteria are added before the query runs.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			ds = rapi.executeQuery(sql, conn);
			while(ds.next()){
				result.put(ds.getString(1), ds.getString(2));
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return result;
	}
	
	/**
	 * Extension point for subclasses; this class returns the query unchanged.
	 */
	protected SelectQueryImpl getModifedUserSQL(SelectQueryImpl sql, long roleId,Boolean addAccountCriteria) throws Exception{
		return sql;
	}
	
	public  JSONObject getUsersForRole(JSONObject ipJson, long roleId){
		// The entity name comes from the shared instance, which may be a configured subclass.
		return getUsersForRole(ipJson, roleId, RoleUtils.getInstance().getEntityName(roleId));
	}
	
	public  JSONObject getUsersForRole(JSONObject ipJson, long roleId,String assocEntity){
		return getUsersForRole(ipJson, roleId, false, assocEntity);
	}
	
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
		
		// A name that is not matched leaves index 0, the organization mapping table.
		for(int i=0;i<ASSOCIATED_ENTITY.length-1;i++){
			if(ASSOCIATED_ENTITY[i].equals(assocEntity)){
				assocEntityIndex=i;
				break;
			}
		}
		
		// Each value is "tableIndex.COLUMN", where the index selects from AaaContactInfo, AaaUser,
		// SDUser in the tables array below.
		Map<String,String> allFields = new HashMap<String,String>();
		allFields.put("email_id", "0.EMAILID");
		allFields.put("landline", "0.LANDLINE");
		allFields.put("mobile", "0.MOBILE");
		allFields.put("first_name", "1.FIRST_NAME");
		allFields.put("last_name", "1.LAST_NAME");
		allFields.put("job_title", "2.JOBTITLE");
		allFields.put("id", "2.USERID");
		allFields.put("is_vip_user", "2.ISVIPUSER");
		// config_details is skipped when copying user fields; it is filled from entity details per
		// mapping row.
		allFields.put("config_details", "1.xxx");
		
		try{
		logger.log(Level.FINE, " in getUsersForRole ");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[assocEntityIndex]));
		sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "*"));
		sql.addSortColumn(new SortColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID", true));
		
		Criteria c = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId,0);
		Criteria searchCrit=null;
		Join j = null;
		
		JSONObject listInfo = (JSONObject)ipJson.opt("list_info");
		if(listInfo != null){
			
			// get_total_count is only ever switched on here; absent or false leaves it false.
			if (listInfo.optBoolean("get_total_count") == true){
				needCount = listInfo.getBoolean("get_total_count");
			}
			if(listInfo.optJSONObject("search_fields")!=null){
				JSONObject search=listInfo.getJSONObject("search_fields");
				needSearch=true;
				if(search.opt("entity")!=null){
					searchEntity=search.getString("entity").split(",");
					eList = getLongArray(searchEntity);
					uList = getUsersAssociatedToEntity(roleId, eList,assocEntity);
					searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
					logger.log(Level.FINE, " set search criteria as : "+Arrays.toString(uList));
				}
				else if(search.opt("user")!=null){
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
					// Any other eType leaves -1, and no case below builds a search criteria.
					if("SITE".equalsIgnoreCase(eText)){eType=1;}
					else if("DEPARTMENT".equalsIgnoreCase(eText)){eType=2;}
					else if("REGION".equalsIgnoreCase(eText)){eType=3;}
					
					if(sType==1){
						switch(eType){
						case 1: uList = getUsersAssociatedToEntity(roleId, getMatchingSiteIds(sText),assocEntity);
						searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
						break;
						case 2: {
						// The trailing " , " makes split(",")[1] always exist: "HR" becomes "HR ,
						// ", whose second part trims to empty, so no site filter is added.
						sText=sText+" , ";
						searchCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),sText.split(",")[0].trim(),12,false);
						if(!sText.split(",")[1].trim().isEmpty()){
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
						uList = getUsersAssociatedToEntity(roleId, deptIds.toArray(new Long[deptIds.size()]),assocEntity);
						searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList,8);
						break;
						}
						case 3: {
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
						// Same trailing " , " so the second part exists even when the text has no
						// comma.
						sText=sText+" , ";
						searchCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), sText.split(",")[0].trim(),12,false);
						if(!sText.split(",")[1].trim().isEmpty()){
							Long[] userIds = getMatchingUserIds(sText.split(",")[1].trim());
							searchCrit = searchCrit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds,8));
						}
					}
					logger.log(Level.FINE, " set search criteria as : "+Arrays.toString(uList));
				}
			}
			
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
					
					// One id past the page is requested to detect further rows; with start_index
					// 10 and row_count 5, up to 6 ids come back, and a 6th is dropped and sets
					// has_more_rows.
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
					// The page of user ids found above narrows the main query, so the later row
					// range is not applied in this branch.
					c = c.and(new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), userIds.toArray(new Long[userIds.size()]), 8));
				}
				else{
					// This range also asks for one row past row_count.
					Range range = new Range(offset, (limit + 1));
					sql.setRange(range);
					logger.log(Level.FINE, " in getUsersForRole: set range successfully ");
				}
			}
		}
		
		if (needSearch) {
			sql.setCriteria(c.and(searchCrit));
		}
		else {
			sql.setCriteria(c);
		}
		
		// The hook gets true for its last argument only when the request JSON has no keys at all.
		sql = getModifedUserSQL(sql, roleId,ipJson.length()==0);
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		List<String> reqFields = getRequiredFields(ipJson, allFields);
		// Seeded with the first row's USERID so the first row does not count as an id change;
		// stays -1 when there are no mapping rows.
		Long userid = -1L;
		if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])){
			userid = (Long)dObject.getFirstValue(ASSOCIATION_TABLES[assocEntityIndex], "USERID");
		}
		
		String entityname = getEntityName(roleId);
		JSONObject innerJson = new JSONObject();
		if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])){
			Iterator it = dObject.getRows(ASSOCIATION_TABLES[assocEntityIndex]);
			String[] tables = new String[]{"AaaContactInfo","AaaUser","SDUser"};
			Row r = null;
			while(it.hasNext()){
				r = (Row)it.next();
				
				// Rows come back sorted by USERID, so all mapping rows of one user are adjacent;
				// when the id changes, the entry built for the previous user is written out and a
				// new one is started.
				if(userid.longValue() != ((Long)r.get("USERID")).longValue()){
					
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
					}
					// When sorting by user, users with no config_details are left out of "users";
					// unsorted results keep every user.
					if(isUserSorted && ((innerJson.optJSONArray("config_details")!=null) && (innerJson.optJSONArray("config_details").length()>0))){
						result.append("users", innerJson);
					}
					else if(!isUserSorted){
						result.append("users", innerJson);
					}
					innerJson = new JSONObject();
					
					userid = (Long)r.get("USERID");		
					logger.log(Level.FINE, " user Id changed. ");
				}
				if(reqFields.contains("config_details")){
					// config_details gathers one entry per mapping row of the current user; for
					// ORG no entity column is read and null is passed as the entity id.
					JSONObject configJson = getEntityDetails(entityname,(ORG.equals(assocEntity))? null : (Long)r.get(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex]));
					if(ServiceDeskUtil.getInstance().isMSPLicense() && (entityname.equalsIgnoreCase(ORG))){
					configJson = getEntityDetailsForORG(entityname,(Long)r.get("MAPPINGID"));
					}
					if(configJson.opt("id")!=null){
					innerJson.append("config_details", configJson);
					}
				}
								
				// The last user is written here because no later id change will flush it; a
				// single-row result is written only here.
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
		if(listInfo != null){
			JSONObject listJson = new JSONObject();
			listJson.put("row_count",limit);
			listJson.put("start_index",offset);
			listJson.put("has_more_rows",flag);
			listJson.put("get_total_count",needCount);
			if(needCount == true){
				int cnt = 0;
				Criteria cc = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId,0);
				// The sorted count includes the search criteria; the unsorted count uses only the
				// role id.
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
	 * The result has the same length as the input; entries that are not valid longs stay null.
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
	
}

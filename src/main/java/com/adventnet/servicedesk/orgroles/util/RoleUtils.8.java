package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import jxl.write.WritableSheet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {

	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

	private Long deptHeadRoleId = null;

	/**
	 * These four arrays are parallel: the same index picks the mapping table, its entity column,
	 * the stored entity name and the JSON key, so an entry added to one must be added to all at
	 * the same position.
	 */
	private static final String[] ASSOCIATION_TABLES = { "OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping" };
	/**
	 * Index 0 is the organization level, which has no entity column, so it holds only a blank
	 * placeholder.
	 */
	private static final String[] ASSOCIATION_ENTITY_COLUMNS = { " ", "REGIONID", "DEPTID", "SITEID", "QUEUEID" };
	private static final String[] ASSOCIATED_ENTITY = { "ORG", "REGION", "DEPARTMENT", "SITE", "GROUP" };
	public static final String[] ENTITIES = {"org", "region", "department", "site", "support_group"};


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
		logger.log(Level.FINE, " in getUsersAssociatedToEntity ");
		List<Long> userIds = new ArrayList<Long>();
		DataObject roleDO = getRoleDOFromCache();
		// An unmatched or null assocEntity leaves index 0, so the organization table is read.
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
		logger.log(Level.FINE, " in getDeptIdFromCiid ");
		try{
			DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
			Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciid, 0);
			// When no department has this CIID, r is null and the get throws, which ends in the
			// catch and returns null.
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
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("RegionDefinition");
		// The flag is part of the key, so the full list and the list without deleted regions are
		// cached apart.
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
			// The table list ties this entry to RegionDefinition.
			CacheUtil.addToCache("REGION_DEFINITION_" + selectAll, regionHash, tableNames);
		}
		logger.log(Level.FINE, " RegionDefinition : " + regionHash);
		return regionHash;
	}

	public Map<String, Long> getAllRolesMap(){
		Map<String, Long> res = new HashMap<String, Long>();
		DataObject dobj = getRoleDOFromCache();
		try {
			if(dobj.containsTable("OrgRoles")){
				Iterator it = dobj.getRows("OrgRoles");
				while(it.hasNext()){
					Row r = (Row) it.next();
					// Names are the keys, so when two rows share a name, the later row's id is
					// kept.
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
				// Ids 1 and 2 are written after the table rows, so they replace any table row that
				// has the same id.
				rolesMap.put(1L, "$DEPT_HEAD$");
				rolesMap.put(2L, "$REPORTING_TO$");			
				ArrayList tableNames = new ArrayList();
				tableNames.add("OrgRoles");
				tableNames.add("RoleDefinition");
				// The entry is tied to OrgRoles and RoleDefinition. If anything above throws,
				// nothing is cached and the partly filled map is returned.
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
		try {			
			// An empty role_associations list is sent as the update for the department; any
			// exception is printed and dropped.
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
		try {			
			// On an asset build nothing is sent and the method returns normally.
			if(!ServiceDeskUtil.getInstance().isAssetBuild()){
				JSONObject inputData = new JSONObject();
				inputData.put("role_associations",new JSONArray());
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("site", siteId, null, inputData, null,true,false,true,false,null,false,Boolean.FALSE);
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				// On failure only the first message from the response status is thrown; it is
				// printed here and rethrown to the caller.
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
		try {			
			JSONObject inputData = new JSONObject();
			inputData.put("role_associations",new JSONArray());
			// The update result is not checked, and any exception is printed and dropped.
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
		try {			
			// Covers region, site, department and organization mappings; queue mappings are left
			// as they are. If one delete throws, the deletes before it stay done and the rest are
			// skipped.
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
			// The exception has no message; callers see only its type.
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
		// With no entity given, membership at any entity of the role counts.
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
		if (entityId != null && orgRoleId != null)
		{
			JSONArray assocDetails = getAssociationDetails(entityId, orgRoleId, null);
			Long userId = null;
			// Only the first matching mapping is used, so with several users for the same role and
			// entity the row order decides.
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
		// ORG roles have no entity, so a null entityID is accepted only for them.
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
		JSONArray assocDetails = new JSONArray();

		// Throws when the role is missing from either OrgRoles or RoleDefinition, so callers of
		// this method fail on an unknown role id.
		JSONObject orgRoleJSON = getOrgRoleDetails(orgRoleId);
		String entityType = orgRoleJSON.getString("associated_entity");

		int assocTableIndex = 0;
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
		// A null entityID, or an ORG role, adds no entity filter, so every mapping of the role is
		// matched.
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
		if(ServiceDeskUtil.isMSPLicense())
		{
			orgRoleCrit = addMSPCriteria(orgRoleCrit, assocTableIndex, entityID, entityType);
		}

		// A cached object without the mapping table yields an empty array.
		if(dobj.containsTable(ASSOCIATION_TABLES[assocTableIndex])){
			Iterator rows = dobj.getRows(ASSOCIATION_TABLES[assocTableIndex],orgRoleCrit);
			while (rows.hasNext()) {
				Row orgRow = (Row) rows.next();
				JSONObject respJSON = new JSONObject();
				respJSON.put("id", orgRow.get("MAPPINGID"));
				respJSON.put("user", new JSONObject().put("id", orgRow.get("USERID")));
				// Support group roles are reported under group_role and every other level under
				// org_role.
				if("GROUP".equals(entityType)){
					respJSON.put("group_role", orgRoleJSON);					
				}
				else{
					respJSON.put("org_role", orgRoleJSON);
				}
				if(!"ORG".equals(entityType)){
					if("SITE".equals(entityType)){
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
		JSONObject result = new JSONObject();
		// Null or negative limits become 100.
		if(limit == null || limit < 0){
			limit = 100l;
		}
		try{

			Long counter = 0l;
			JSONArray innerArr = new JSONArray();
			// An empty sText is contained in every string, so it always adds the department head
			// entry. A null includeDefaultRole, or a null sText while it is true, throws inside
			// the outer try and returns an object without orgroles.
			if(includeDefaultRole && "$dept_head$".contains(sText.toLowerCase())){
				try{
					// The id is kept on this instance once found; while it is not found, every
					// call queries again.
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
			// The department head entry is not counted, so up to limit + 1 roles can be returned,
			// and a limit of 0 returns only that entry.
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
	 * Always returns null in this class.
	 */
	protected JSONObject getEntityDetailsForORG(String entity, Long rumId){
		return null;
	}

	/**
	 * Returns the sheet unchanged in this class.
	 */
	public WritableSheet modifySampleXLSSheet(WritableSheet sheet) throws Exception{

		return sheet;
	}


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
		// The exclusion is added only when the list has ids, so an empty list excludes nobody. A
		// null roleName or excludeUserID throws here.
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

		// Without any matching login the table is absent and an empty list is returned.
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
	 * Builds a query on the given mapping table, joined through AaaUser to contact info and to the
	 * user's department, with a name, email and department name for each mapped user.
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


}

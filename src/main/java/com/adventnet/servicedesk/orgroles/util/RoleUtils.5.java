package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for organization-role associations. They delete a user's mappings for a role, and they
 * list sites, regions or departments that have no mapping yet for a role.
 */
public class RoleUtils
{
	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
	/**
	 * These five arrays are parallel. Index i names the same level in each of them, from 0 =
	 * organization to 4 = support group.
	 */
	public static final String[] ASSOCIATIONS = {"organization_role_association", "region_role_association", "department_role_association", "site_role_association", "support_group_role_association"};
	private static final String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping"};
	/**
	 * Index 0 is a blank because organization mappings carry no entity id column. The org branch
	 * in deleteAssociation never reads it.
	 */
	private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ","REGIONID", "DEPTID", "SITEID", "QUEUEID"};
	private static final String[] ASSOCIATED_ENTITY = {"ORG", "REGION", "DEPARTMENT", "SITE", "GROUP"};
	public static final String[] ENTITIES = {"org", "region", "department", "site", "support_group"};
	protected SDResourceBundle bnd;
	
	public JSONObject deleteAssociation(JSONObject ipJson){
		JSONObject result = new JSONObject();
		logger.log(Level.FINE," in deleteAssociation ");
		
		try {
			// Expects {"orgroles":[{"role_id":..,"user_details":[{"id":..}]}]}. Only the first
			// element of each array is used. A missing key throws and ends up as a status 400
			// response.
			ipJson = ipJson.getJSONArray("orgroles").getJSONObject(0);
			Long roleId = ipJson.getLong("role_id");
			String associatedEntity = getEntityName(roleId);

			int assocEntityIndex = 0;
			// If the role's entity matches none of the checked names, the index stays 0 and the
			// organization mapping table is searched.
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
				Long mappingId = (Long) row.getLong("MAPPINGID");
				// Organization mappings use a flat URL. Other levels nest under the entity id, so
				// site mapping 5 for site 42 is deleted through "/sites/42/role_associations".
				if(ENTITIES[assocEntityIndex].equals("org")){
					String apiurl = "/organization_role_associations";
					SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[assocEntityIndex], mappingId, apiurl, null, true, false, false, null);
				}
				else{
					Long entityId = (Long) row.getLong(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex]);
					String apiurl = "/"+ENTITIES[assocEntityIndex]+"s/"+entityId+"/role_associations";
					SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[assocEntityIndex], mappingId, apiurl, null, true, false, false, null);
				}
			}
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted all Orgrole associations for:"+getRoleNameFromId(roleId)+" ["+ServiceDeskUtil.getInstance().getUserName(userId)+"]", "", 2, 3);
			// The role cache is dropped after the deletions, so later cached reads such as
			// isDefaultSiteNotConfigured see the removed mappings.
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
	 * Returns entities of type eType that have no mapping row for roleId, ordered by name. A limit
	 * of 0 or less turns paging off. An unknown eType gives an empty object, and errors are
	 * printed and yield whatever was built so far.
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
			if(limit > 0){
				needLimit = true;
			}
			if(sText != null){
				sText = sText.replace("'", "''");
				if(eType.equalsIgnoreCase("SITE")){
					searchText = " and sdo.name like ?";
				}
				else if(eType.equalsIgnoreCase("DEPARTMENT")){
					// Appending " , " guarantees split(",") yields at least two parts. "HR"
					// becomes ["HR ", " "], giving dept "HR" and site "". "HR, Paris" gives dept
					// "HR" and site "Paris".
					sText = sText + " , ";
					String deptText =sText.split(",")[0].trim();
					String siteText = sText.split(",")[1].trim();	
					String idText = "";
					if(!siteText.isEmpty()){
						Long[] siteIds = null;
						siteIds = getMatchingSiteIds(siteText);
						// The -1 keeps the IN list non-empty when no site matches. The first id is
						// repeated to close the trailing comma, so ids {3,7} give "in (-1,
						// 3,7,3)".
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
			// Placeholder order is the same in every query: 1 is roleId, 2 is the search pattern
			// when sText is given, and the next two are the paging values. The mssql form pages on
			// a row_number column instead of limit/offset.
			if(eType.equalsIgnoreCase("SITE")){
				String limAndOff = " limit ? offset ?";
				String dbServer = ConnectionUtil.getActiveDBServer();
				if("mssql".equals(dbServer)){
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
				// Only the department part is bound as the pattern, because the site part is
				// already written into the SQL as ids.
				if(sText != null){
					sText =sText.split(",")[0].trim(); // for department search text is of form deptname, sitename
				}
				constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "DEPARTMENT", dbServer, sText);
			}

			// These writes rely on constructAndRunQuery having stored "list_info" in result.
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
	 * Fetches one row past the page to detect more data. With limit 10 and offset 20, non-mssql
	 * asks for 11 rows from offset 20, and mssql asks for rownum 21..31. The 11th row only sets
	 * has_more_rows and is not added.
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
					pstmt.setInt(2+sTextIncluded, offset);
					pstmt.setInt(3+sTextIncluded, offset+limit+1);
				} else{
					pstmt.setInt(2+sTextIncluded, limit+1);
					pstmt.setInt(3+sTextIncluded, offset);
				}
			}
			rs = pstmt.executeQuery();
			int count = 0;			
			int flag = 0;
			// On the first site page a "no site" entry with id -1 is put ahead of the query rows,
			// and it counts toward the page size.
			if(offset == 0 && eType.equalsIgnoreCase("SITE") && isDefaultSiteNotConfigured(roleId)){
				JSONObject innerJson = new JSONObject();
				innerJson.put("id", -1L);
				// bnd must be assigned before a site listing or getSiteIdFromName runs, because
				// nothing in this class sets it.
				innerJson.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
				result.append("entities",innerJson);
				count++;
			}
			while(rs.next()){
				count++;
				// isLast is only guaranteed on scrollable result sets, which is why the mssql
				// statements are created TYPE_SCROLL_INSENSITIVE. A limit of -1 never marks more
				// rows.
				if(rs.isLast() && limit != -1 && count > limit){
					flag = 1;
				}
				else{
					JSONObject innerJson = new JSONObject();
					innerJson.put("id", rs.getLong(1));
					innerJson.put("name", rs.getString(2));
					if (eType.equalsIgnoreCase("DEPARTMENT")){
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
	 * Reads the cached role data, not the database. The result is true when the role has no site
	 * mapping with a null SITEID, which is the case in which the id -1 "no site" choice is
	 * offered.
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
	
	protected void addRowForXLSImport (DataObject roleDO, Row roleRow, String eVal, String email, Long accId, Long roleType) throws Exception{
		// eVal must be a decimal id, otherwise parseLong throws NumberFormatException.
		roleRow.set("ENTITYVALUE", Long.parseLong(eVal)); //eVal is the id
		roleDO.addRow(roleRow);
	}
	
	protected Long getSiteIdFromName(DataObject siteDO, String siteName, Long accountId) throws Exception{
		// Only siteDO is searched. A name not found there throws with the localized "unknown site"
		// message followed by the name.
		Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL,false);
		Row ir = siteDO.getRow("SDOrganization", c);
		if(ir == null){
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site")+": "+siteName);
		}
			return (Long)ir.get("ORG_ID");
	}
}

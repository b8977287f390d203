package com.adventnet.servicedesk.orgroles.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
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
 * Lookups behind the organization-role screens: autocomplete of sites, regions, departments and
 * users, and resolving the users who hold a role for a request. Entity names are matched
 * case-insensitively.
 */
public class RoleUtils
	{
    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
    protected SDResourceBundle bnd ;

    // Maps each given e-mail address to the id of the user that owns it.
    private Map<String, Long> getUserIdList(List<String> mailList) throws Exception
    {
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
    			// Users with no AaaUserContactInfo row are left out of the map.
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
  	 * sType 1 searches the entity named by eType (SITE, REGION or DEPARTMENT). 2 searches users as
  	 * "name, mail". 3 searches contact e-mail and 4 searches landline. Any other sType, or any
  	 * exception, returns null. Otherwise the result always has an "entities" array, even if it is
  	 * empty.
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
  					// With no text typed, a "no site" choice with id -1 is put ahead of the
  					// matching sites.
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
  					// A null partialText lists every region instead of filtering by name.
  					if(partialText != null)
  					{
  						it = regionDO.getRows("RegionDefinition", c);
  					}else
  					{
  						it = regionDO.getRows("RegionDefinition");
  					}
  					// count caps the entries. A negative count never equals countSoFar, so every
  					// matching row is returned, and a count of 0 returns none.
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
  					// The added " , " makes sure split always yields a second element. "Finance"
  					// becomes ["Finance ", " "], giving an empty site text. "Finance,London"
  					// becomes ["Finance", "London ", " "], giving site text "London".
  					partialText = partialText + " , ";
  					String deptText = partialText.split(",")[0].trim();
  					String siteText = partialText.split(",")[1].trim();
  					Criteria c1 = null;
  					c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptText, 12, false);
  					if(!siteText.isEmpty())
  					{
  						// A site text that matches no site gives an empty id array, still ANDed
  						// into the filter.
  						Long [] siteIds = getMatchingSiteIds(siteText);
  						c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, 8));
  					}
  					// Hook for subclasses. The base version returns the criteria unchanged.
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
  						// The site name goes out as "association" so departments with the same
  						// name can be told apart.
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
  				// Same split as for departments: the text before the first comma filters by first
  				// name, and the text after it narrows by e-mail.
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
  				// count is applied in the query here, not by a loop counter.
  				DataObject dobj = getAaaUserDOWithCriteria(c1, count);
  				if(dobj.containsTable("AaaUser"))
  				{
  					Iterator it = dobj.getRows("AaaUser");
  					while(it.hasNext())
  					{
  						Row r= (Row)it.next();
  						DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache((Long)r.get("USER_ID"));
  						// Users whose cached record has no contact info are skipped, so fewer than
  						// count entries can come back.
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
  				// This join only walks from a contact row to its link row inside the fetched
  				// DataObject. It matches the join used by getContactInfoDOWithCriteria.
  				Join j = new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
  				Criteria c = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), partialText, 12, false);
  				dobj = getContactInfoDOWithCriteria(c, count);
  				if(dobj.containsTable("AaaUserContactInfo"))
  				{
  					Iterator it = dobj.getRows("AaaContactInfo");
  					while(it.hasNext())
  					{
  						Row rr = (Row)it.next();
  						Row r = dobj.getRow("AaaUserContactInfo",rr,j);
  						String email = (String)rr.get("EMAILID");
  						// Contacts without an e-mail produce no entry.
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
  						// Contacts without a landline produce no entry.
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
  	 * A null criteria fetches every contact. A count of 0 or less sets no range. Returns null if
  	 * the query throws.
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
  	 * Returns the ids of the users mapped to roleId for the entity the role is tied to. For
  	 * DEPARTMENT, SITE and REGION that entity is taken from the request's requester. For GROUP it
  	 * is queueIDForroupRoles. An entity type not listed here gives an empty list.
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
  			// -1 means the requester has no site, so the criteria is built with null rather than
  			// -1.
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
  			// getRegionIdFromSite gives -1 when the site or its region cannot be found.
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
  	 * Returns -1 when the site is absent from the cache, the cache has no SiteDefinition table, or
  	 * the lookup throws.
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
  	 * Output shape is {"orgroles":[{"orgrole_type":...,
  	 * "orgrole_details":[{id,name,description},...]}]}. If no role qualifies, or on any exception,
  	 * the "orgroles" key is left out. Types come out in HashMap order, which is not fixed.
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
  					// A null MSP criteria leaves the base filter as it is.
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
  					// Roles with no RoleDefinition row are left out.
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
  						// append creates the array on the first role of each type.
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
  	 * A missing or empty cache entry is reloaded and stored again, keyed to the RegionDefinition
  	 * table. Returns null if loading throws.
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
     * c must not be null, since it is ANDed directly. Only users whose SDUser status is ACTIVE are
     * returned, sorted by first name and capped at count rows.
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
			// This condition is the exact opposite of the one below. Callers that read across all
			// help desks skip the per-help-desk user filter, and everyone else gets it.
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
  	 * Matches on SDOrganization names held in the site cache. Returns an empty array when nothing
  	 * matches.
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
  	
  	public Long[] getMatchingUserIds(String email) throws Exception
  	{
  		logger.log(Level.FINE, " in getMatchingUserIds ");
  		List<Long> userIds = new ArrayList<Long>();
  		Join j = new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
  		Criteria c = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), email, 12, false);
  		// -1 turns off the row limit so every matching address is considered.
  		DataObject dobj = getContactInfoDOWithCriteria(c, -1);
  		if(dobj.containsTable("AaaContactInfo"))
  		{
  			Iterator it = dobj.getRows("AaaContactInfo");
  			while(it.hasNext())		
  			{
  				Row rr = (Row)it.next();
  				Row r = dobj.getRow("AaaUserContactInfo",rr,j);
  				// Addresses not linked to a user are skipped.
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
}

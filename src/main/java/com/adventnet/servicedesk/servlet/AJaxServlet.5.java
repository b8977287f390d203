package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;

/**
 * Builds select queries for user lookups. The protected methods are hooks that a subclass can
 * override to reshape the query.
 */
public class AJaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

    /**
     * Builds the user lookup query over AaaUser with its SDUser, contact, department and portal
     * rows. The query is sorted by FIRST_NAME.
     */
    private SelectQuery getMatchingUsersSQL(String searchText, boolean isForTech, String module) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        Criteria filter = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        // A null or empty search leaves only the ACTIVE status filter, so every active user
        // matches.
        if (searchText != null && !searchText.equals("")) {
            // The trimmed text is wrapped in asterisks, e.g. " bob " becomes "*bob*".
            searchText = "*" + searchText.trim() + "*";
            Criteria nameFilter = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
            filter = filter.and(nameFilter);
        }
        String[] joinCol1 = { "USER_ID" };
        String[] joinCol2 = { "USERID" };
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(j);
        String[] joinCol21 = { "USER_ID" };
        String[] joinCol22 = { "USER_ID" };
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
        sq.addJoin(j2);
        String[] joinCol31 = { "CONTACTINFO_ID" };
        String[] joinCol32 = { "CONTACTINFO_ID" };
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
        sq.addJoin(j3);
        String[] joinCol41 = { "USERID" };
        String[] joinCol42 = { "USERID" };
        Join j4 = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, 1);
        sq.addJoin(j4);
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
        String[] joinCol51 = { "DEPTID" };
        String[] joinCol52 = { "DEPTID" };
        Join j5 = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);
        sq.addJoin(j5);
        Criteria siteCriteria = null;
        // This condition is repeated in getModifiedQueryForUserSearch and both copies must stay in
        // step. Otherwise siteCriteria stays null here while the other method still adds the
        // technician restriction, or the reverse.
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)) {
            siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, "DepartmentDefinition", "SITEID", "SDP_REQUEST");
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                // The user may also see users that belong to no site.
                if (siteCriteria != null) {
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
                } else {
                    siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
                }
            }
            logger.log(Level.FINE, "siteCriteria added " + siteCriteria);
        }
        // The name and status filter must be on the query before the hook runs, because
        // getModifiedQueryForUserSearch reads it back with getCriteria() and rebuilds it.
        sq.setCriteria(filter);
        // The site criteria is passed in rather than applied here, so the hook decides how it is
        // combined. Select and sort columns are added after the hook, so an override sees only the
        // joins and criteria.
        sq = getModifiedQueryForUserSearch(sq, siteCriteria, loggedUserID, module, isForTech);
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        logger.log(Level.FINE, "getMatchingUsersSQL >>> Select query is " + sq);
        return sq;
    }

    /**
     * Rewrites the query criteria according to the RequesterSearch global setting. The criteria
     * already on sq is the starting filter and is replaced, not extended in place.
     */
    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq, Criteria siteCriteria, Long loggedUserID, String module, boolean isForTech) throws Exception {
        DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
        
        String userSearchFltr = (String) gDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
        Criteria filter = sq.getCriteria();
        
        // A missing RequesterSearch value, any other value, or a technician search all take the
        // else branch.
        if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && !isForTech) {
            String[] joinCol61 = { "USERID" };
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
            Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
            filter = filter.and(techCriteria);
            techCriteria = null;
            if ("Request".equals(module)) {
                // In the request module the logged-in user is listed as well.
                techCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), loggedUserID, 0);
            }
            if(techCriteria != null){
              // The OR wraps everything built so far (status, name and no-technician). So in the
              // Request module the logged-in user matches even when the name or status filter
              // would exclude them. The site criteria below is then applied to both sides.
              filter = filter.or(techCriteria);
            }
            
            filter = filter.and(siteCriteria);
        } else {            
            filter = filter.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)) {
                ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long) null,"RequesterList");                
                Criteria viewCrit = null;
                // With no associated technicians, viewCrit stays null.
                if (techList.size() != 0) {
                    viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);  
                } 
                if (siteCriteria != null) {
                    // Users in a permitted site, or users among the associated technicians, are
                    // kept.
                    filter = filter.and(siteCriteria.or(viewCrit));                    
                } else {
		    filter = filter.and(viewCrit);
                }
            }
        }
        sq.setCriteria(filter);
        return sq;
    }

    private SelectQuery getMatchingOBOUsersSQL(String searchText, boolean isFormSubmit) throws Exception {
    	return getMatchingOBOUsersSQL(searchText, isFormSubmit, null);
    }
    
    /**
     * oboReqID is parsed with Long.parseLong up to three times, so a non-numeric value throws
     * NumberFormatException.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText, boolean isFormSubmit, String oboReqID) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        // This value must not be null, because it is dereferenced by equalsIgnoreCase at the Site
        // and Department checks.
        String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        Criteria filter = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        if (searchText != null && !searchText.equals("")) {
            Criteria nameFilter = null;
            // A form submit matches the trimmed name exactly, while typing matches a name
            // containing the text.
            if(isFormSubmit){
                searchText = searchText.trim();
               nameFilter = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 0);     
            }
            else{
                // Escaping runs before the asterisks are added, so the added asterisks never pass
                // through it.
                searchText = JSUtil.getEscapedString(searchText);
                searchText = "*" + searchText.trim() + "*";
               nameFilter = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
            }
            filter = filter.and(nameFilter);
        }
       
        String[] joinCol1 = { "USER_ID" };
        String[] joinCol2 = { "USERID" };
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(j);
        String[] joinCol21 = { "USER_ID" };
        String[] joinCol22 = { "USER_ID" };
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
        sq.addJoin(j2);
        String[] joinCol31 = { "CONTACTINFO_ID" };
        String[] joinCol32 = { "CONTACTINFO_ID" };
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
        sq.addJoin(j3);
        String[] joinCol41 = { "USERID" };
        String[] joinCol42 = { "USERID" };
        Join j4 = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, 1);
        sq.addJoin(j4);
        String[] joinCol51 = { "DEPTID" };
        String[] joinCol52 = { "DEPTID" };
        Join j5 = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);
        sq.addJoin(j5);
        String[] joinCol61 = { "USERID" };
        String[] joinCol62 = { "USERID" };
        sq.addJoin(new Join("SDUser", "PortalUsers", joinCol61, joinCol62, 1));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
        filter = filter.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));
        if(userSearchFltr.equalsIgnoreCase("Site")){
        	Long reqSiteId = null;
        	if(oboReqID != null){
        	   reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(Long.parseLong(oboReqID));
        	}
        	else{
        	   reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
        	}
        	// Null, 0 and -1 all count as no site for the requester.
        	if (reqSiteId !=null && !reqSiteId.equals(0L) && !reqSiteId.equals(-1L)) {
                // Restrict to users of the requester's site
                filter = filter.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0));
        	} else{
        		// No usable site for the requester: restrict to users without a site
                filter = filter.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
        	}
        }
        else if(userSearchFltr.equalsIgnoreCase("Department")){ 
        	Long deptId = null;
        	if(oboReqID != null){
            	deptId = ServiceDeskUtil.getInstance().getUserDeptID(Long.parseLong(oboReqID));
        	}
        	else{
        		deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
        	}            	
        	filter = filter.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
        }
        // This uses the same user ID that was chosen for the site or department lookup.
        if (oboReqID != null) {
    		filter = filter.and(new Criteria(Column.getColumn("SDUser", "USERID"), Long.parseLong(oboReqID), 1));
    	} else {
    		filter = filter.and(new Criteria(Column.getColumn("SDUser", "USERID"), loggedUserID, 1));
    	}
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sq.setCriteria(filter);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        // Unlike the user-search hook, this one runs after criteria, select columns and sort are
        // all set. The base version returns the query unchanged.
        sq = getModifiedQueryForOBOUserSearch(sq, loggedUserID, userSearchFltr);
        return sq;
    }

    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq, Long loggedUserID, String userSearchFltr) throws Exception {
    	return sq;
    }

    /**
     * Forwards to the five-argument overload with null as the fourth argument.
     */
    protected String getUserDetails(String user, String mappedId, String userID, boolean forOBOUser) throws Exception {
        return getUserDetails(user, mappedId, userID, null, forOBOUser);
    }

}

package com.adventnet.servicedesk.servlet;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AJaxServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
	/**
	 * Builds an HTML list from the map's values in key order, with each value HTML-encoded. An
	 * empty map gives "<ul><li></li></ul>", so the caller always gets a list element.
	 */
	protected String getAsString(TreeMap allUserName){
		String reqNames=null;
		Set set = allUserName.keySet();
		Collection col = allUserName.values();
		Iterator it  = set.iterator();
		Iterator it1 = col.iterator();
		String value=null;
		while(it1.hasNext()) {
			try{
				value=(String)it1.next();
				value=XSSEncoder.getInstance().encodeHTML(value);
			}catch(Exception e){}
			if(reqNames==null){
				reqNames="<ul><li>"+value+"</li>";
			}else{
				reqNames=reqNames+"<li>"+value+"</li>";
			}
		}
		if(reqNames!=null){
			reqNames=reqNames+"</ul>";
		}else{
			reqNames="<ul><li></li></ul>";
		}
		return reqNames;
	}
	
	public String getMatchingMailId(String sText)throws Exception 
	{
		String eMailID = null;
		TreeMap mailIDTree = new TreeMap<String, String>(new AlphabeticSortImpl());
		if(sText != null && !sText.equals("")){
			// A trailing "*" turns the typed text into a prefix match. Null or empty text skips
			// the query and yields the empty list markup.
			sText = sText+"*";
			SelectQuery sq = constructSQL(sText);
			DataObject emailDO =(com.adventnet.persistence.DataObject) DataAccessUtil.getInstance().get(sq);
			int count = 1;
			for (Iterator it = emailDO.getRows("AaaContactInfo"); it.hasNext();) {
				Row row = (Row) it.next();
				String val = (String)row.get("EMAILID");
				// Keys equal values, so this skips an address that is already listed. The TreeMap
				// then orders the entries with AlphabeticSortImpl.
				if (!mailIDTree.containsValue(val)) {
					mailIDTree.put(val, val);
				}
				// The counter starts at 1 and is checked after each row, so at most 10 rows are
				// read (the tenth row raises it to 11). Duplicate addresses still count toward
				// that limit, so fewer than 10 entries can come back.
				if (++count > 10){ 
					break;
				}
			}
		}
		eMailID = getAsString(mailIDTree);
		return eMailID;
	}
	
	public LinkedHashMap getReportData(String value) throws Exception{
		String reportDetails ="";
		List list = new ArrayList<String>(3);
		list.add("Mode");
		list.add("Stat");
	   	list.add("Technician");
		list.add("SLA");
		 LinkedHashMap linkedHM = new LinkedHashMap();
		 LinkedHashMap resultHM = new LinkedHashMap();
		try{
			// Each category's drill-down map is stored as its toString() text. If one category
			// throws, the categories already collected are still returned.
			for(int i=0;i<list.size();i++) {
				linkedHM =ReportUtil.getInstance().getData4DrillDownRpt(list.get(i).toString(),value);
				resultHM.put(list.get(i),linkedHM.toString());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return resultHM;
	}
	
	public ArrayList getTicketData(String ticketData) throws Exception{
		String[] entries = null;
		String[] pair = null;
		LinkedHashMap resultHM = new LinkedHashMap();
		ArrayList result = new ArrayList();
		try{
			// Expected input is "key@value-key@value". Entries without exactly one "@" are
			// dropped, and a repeated key keeps its last value. A "-" inside a key or value splits
			// the entry. A null argument is caught below, and an empty list is returned.
			entries = ticketData.split("-");
			for(int i=0;i<entries.length;i++) {
				pair = entries[i].split("@");
				if(pair.length == 2){
					resultHM.put(pair[0],pair[1]);
				}
			}
			 result = ReportUtil.getInstance().getTicketDetails(resultHM);	
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
	private String getMatchingWorkstation(String sText,Long swId)throws Exception {
		//CI,SoftwareInfo,Resources,SystemInfo
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
		String[] ws_Id={"WORKSTATIONID"};
		String[] resId={"RESOURCEID"};
		Join res_join=new Join("SystemInfo","Resources",ws_Id,resId,Join.INNER_JOIN);
		sq.addJoin(res_join);

		String[] ciId={"CIID"};		
		Join ci_join=new Join("Resources","CI",ciId,ciId,Join.INNER_JOIN);
		sq.addJoin(ci_join);

		sq.addSelectColumn(Column.getColumn("SystemInfo","*"));
		logger.log(Level.INFO,": Inside the Matching Workstation{0}{1}",new Object[]{swId,sText});
		Criteria c=new Criteria(new Column("SoftwareInfo","SOFTWAREID"),swId,QueryConstants.EQUAL);
		Vector alreadyExistingWS=DBUtilities.getInstance().getResultVector("SoftwareInfo",c,"WORKSTATIONID");
		// sText must be non-null here, because trim() is called on it. The "*" makes this a prefix
		// match on the workstation name.
		Criteria searchCr= new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),sText.trim()+"*",QueryConstants.LIKE,false);
		// Workstations that already carry this software are left out of the suggestions. Several
		// ids use NOT_IN and a single id uses NOT_EQUAL. With none, only the name prefix filters.
		if(!alreadyExistingWS.isEmpty()){
			if(alreadyExistingWS.size()>1){
				searchCr= searchCr.and(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),alreadyExistingWS.toArray(),QueryConstants.NOT_IN));
			}
			else{
				searchCr= searchCr.and(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),alreadyExistingWS.get(0),QueryConstants.NOT_EQUAL));
			}
		}

		sq.setCriteria(searchCr);
		
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) { // if the user is having site restricted access
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(), "CI",false);
		}
	
		String wsDetails=null;
		DataObject wsObj = ResourcesUtil.getInstance().get(sq);
		logger.log(Level.INFO,": wsObj{0}",new Object[]{wsObj});
		Iterator it = wsObj.getRows("SystemInfo");
		int count = 1;
		while(it.hasNext()) {
			Row row = (Row) it.next();
			if (row==null) {
				continue;
			}
			String wsName = (String)row.get("WORKSTATIONNAME");
			Long wsId = (Long)row.get("WORKSTATIONID");
			if(wsDetails != null) {				
				// The id travels inside a hidden <b> element, so the client can read it while only
				// the encoded name is shown.
				wsDetails = wsDetails +"<li>"+XSSEncoder.getInstance().encodeHTML(wsName)+"<span class=\"informal\"><b class='hide'>"+wsId+"</b></span></li>";


			}
			else {
				wsDetails  = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(wsName)+"<span class=\"informal\"><b class='hide'>"+wsId+"</b></span></li>";
			}
	
			// Same limit as the other lookups: at most 10 workstations are listed.
			if (++count > 10) {
				break;
			}
		}
		if(wsDetails != null) {
			wsDetails = wsDetails +"</ul>";
		} else {
			wsDetails  = "<ul><li></li></ul>";
			
		}
		
		return wsDetails;
	}
	public void setDepartmentWithSites(DataObject deptDO,Map sitesMap, HttpServletResponse response) throws Exception{
		// When no site map is passed, all sites are loaded so each department name can carry its
		// site.
		if(sitesMap == null){
			sitesMap = AssetUtil.getInstance().getAllSites();
		}
		StringBuffer sb=new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
		sb.append("<response>");
		for(Iterator itr=deptDO.getRows("DepartmentDefinition");itr.hasNext();){
			Row deptRow = (Row) itr.next();
			String deptName=(String)deptRow.get("DEPTNAME");
			Long deptId=(Long)deptRow.get("DEPTID");
			// Departments with a null or empty name are left out of the XML.
			if(deptName==null || "".equals(deptName)) {
				continue;
			}
			Long siteId = (Long)deptRow.get("SITEID");
			String site ="";
			if(sitesMap != null && siteId != null) {
				site = (String)sitesMap.get(siteId);
			}
			// A department with a site is shown as "name,site", so the client can tell apart
			// departments that share a name.
			deptName=("".equals(site.trim()))?deptName:deptName+","+site;
			// The siteid attribute is written only when the department has a site.
			if(siteId != null){
				sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\" siteid=\""+siteId+"\"/>");
			}else{
				sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\"/>");
			}
		}
		sb.append("</response>");
		String value=sb.toString();
		logger.log(Level.INFO,"response XML for getting department : "+sb);
		// The response writer is closed after this single write, so nothing more can be sent on
		// this response.
		PrintWriter out = response.getWriter();
		out.print(value);
		out.close();
	}
		public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception {

			logger.entering("HdSelectQueryUtil", "getTableModel", new Object[] {sqImpl});
			CVTableModel model = null;
			CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
			ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
			logger.log(java.util.logging.Level.FINEST, "View Data : {0}", viewData);
			model = (CVTableModel) viewData.getModel();
			logger.exiting("HdSelectQueryUtil", "getTableModel", model);
			return model;
		}
	private String getMatchingApprovers(String sText,HttpServletRequest req) throws Exception {
		String userDetails = null;   
		SelectQuery sq = getMatchingApproversSQL(sText,req);

		// Only requesters get the extra narrowing below. "ShowRequesters" decides whether they see
		// users of their site, their department, or active approvers. When no config row exists,
		// "Approver" is used.
		if (ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
	    	String filter = "Approver";
	    	DataObject daob = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria crt1 = new Criteria(new Column("GlobalConfig", "CATEGORY"), "RequestFeatures", QueryConstants.EQUAL);
			Criteria crt2 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "ShowRequesters", QueryConstants.EQUAL);
			crt1 = crt1.and(crt2);
			Row gc = daob.getRow("GlobalConfig", crt1);
			if(gc != null) {
				filter = (String)gc.get("PARAMVALUE");
			}
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			
			Criteria userCrit = sq.getCriteria();
	    	if (filter.equalsIgnoreCase("Site")) {
	    		Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
	    		// A site id of 0 or -1 is treated as no site, so the criteria then matches users
	    		// whose department has a null SITEID.
	    		if (reqSiteId.equals(0L) || reqSiteId.equals(-1L)) {
	    			reqSiteId = null;
	    		}

				if (userCrit != null) {		
					userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, QueryConstants.EQUAL));
				}
				else {
					userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, QueryConstants.EQUAL);
				}
				// This role also admits users whose department belongs to no site.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
					if (userCrit != null) {		
						userCrit = userCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
					}
					else {
						userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
					}
				}	
	    	} else if (filter.equalsIgnoreCase("Department")) {
	    		Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
	    		
	    		if (userCrit != null) {
	    			userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
	    		}
	    		else {
	    			userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
	    		}
	    	}	
	    	else if(filter.equalsIgnoreCase("Approver")){
	    		// Only approvers whose APPROVERSTATUS is true are offered.
	    		Criteria activeApprovers = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"), true, QueryConstants.EQUAL);
	    		DataObject dob = DataAccessUtil.getInstance().get("SRApproverDetails",activeApprovers);
	    		Iterator it = dob.getRows("SRApproverDetails");
	    		ArrayList<Long> list = new ArrayList<Long>();
	    		while(it.hasNext()){
	    			Row r = (Row) it.next();
	    			list.add((Long)r.get("APPROVER"));
	    		}
	    		if(userCrit == null){
	    			userCrit = new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), QueryConstants.IN);
	    		}
	    		else{
	    			userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), QueryConstants.IN));
	    		}
	    	}
			sq.setCriteria(userCrit);
	    }
		
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		int count = 1;
		while(it.hasNext()) {
			Row row = (Row) it.next();
			if (row==null) {
				continue;
			}
			String mail = "";
			String dept = "";
			
			Long userId = (Long)row.get("USER_ID");
			String usrName = (String)row.get("FIRST_NAME"); 
			
			// Mail and department come from the same fetched DataObject by key. Because of the
			// LEFT joins in the query, these rows may be absent, and the fields then fall back to
			// empty strings.
			Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long)row.get("USER_ID"), QueryConstants.EQUAL));
			if(r1 != null && r1.get("CONTACTINFO_ID") != null) {
				Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
				if(r2 != null) {
					mail = (String)r2.get("EMAILID");
				}
			}
			
			Row r3 = reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"), QueryConstants.EQUAL));
			if(r3 != null && r3.get("DEPTID") != null) {
				Row r4 = reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)r3.get("DEPTID"), QueryConstants.EQUAL));
				if(r4 != null) {
					dept = (String)r4.get("DEPTNAME");
				}
			}
			if(mail == null) {
				mail	= "";
			}
			if(dept == null){
				dept	= "";
			}
			if(userDetails != null) {
				userDetails = userDetails +"<li>"+XSSEncoder.getInstance().encodeHTML(usrName)+"<span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(mail)+"</span><span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
			}
			else {
				userDetails  = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(usrName)+"<span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(mail)+"</span><span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
			}
			
			// At most 10 users are listed.
			if (++count > 10) {
				break;
			}
		}
		
		if(userDetails != null) {
			userDetails = userDetails +"</ul>";
		} else {
			userDetails  = "<ul><li></li></ul>";
			
		}
		return userDetails;
	}
	
	private SelectQuery getMatchingApproversSQL(String sText,HttpServletRequest req) throws Exception{
		
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		DataObject gDO = (DataObject) ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequesterFeatures",QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterSearch",QueryConstants.EQUAL));
		String userSearchFltr = (String) gDO.getValue("GlobalConfig","PARAMVALUE",criteria);
		
		Criteria c1 = new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", QueryConstants.EQUAL);
		
		if(sText != null && !sText.equals("")){
			sText = sText.trim()+"*";
			Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),sText,QueryConstants.LIKE,false);
			c1 = c1.and(c);
		}
		
		String[] joinCol1 = {"USER_ID"};
		String[] joinCol2 = {"USERID"};	
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
		sq.addJoin(j);
		
		String[] joinCol21 = {"USER_ID"};
		String[] joinCol22 = {"USER_ID"};	
		Join j2 = new Join("AaaUser","AaaUserContactInfo",joinCol21,joinCol22,Join.LEFT_JOIN);
		sq.addJoin(j2);
		
		String[] joinCol31 = {"CONTACTINFO_ID"};
		String[] joinCol32 = {"CONTACTINFO_ID"};	
		Join j3 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32,Join.LEFT_JOIN);
		sq.addJoin(j3);
		
		String[] joinCol41 = {"USERID"};
		String[] joinCol42 = {"USERID"};	
		Join j4 = new Join("SDUser","UserDepartment",joinCol41,joinCol42,Join.LEFT_JOIN);
		sq.addJoin(j4);
		sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sq.addJoin(new Join("SDUser", "PortalUsers", new String[] {"USERID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		String[] joinCol51 = {"DEPTID"};
		String[] joinCol52 = {"DEPTID"};	
		
		Join j5 = new Join("UserDepartment","DepartmentDefinition",joinCol51,joinCol52,Join.LEFT_JOIN);
		
		sq.addJoin(j5);
		Criteria siteCriteria = null;
		if(!ServiceDeskUtil.getInstance().isAssetBuild() &&  ServiceDeskUtil.getInstance().isSiteEnabled() &&  isRestrictedAccess()){
			siteCriteria = getSiteCriteria(loggedUserID, req, "DepartmentDefinition", "SITEID", "SDP_REQUEST");
			logger.log(Level.FINE, "siteCriteria added ", siteCriteria);
		}
		
		// For requesters, the "EditorFeature" setting replaces the value read from the cached
		// GlobalConfig.
		if(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))
			userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch","EditorFeature");
		
		if(userSearchFltr != null && userSearchFltr.equalsIgnoreCase("RequesterOnly")){
			// The LEFT join plus the null-ID test keeps only portal users with no
			// PortalTechnicians row, which excludes technicians.
			sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));
			c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians","ID"), null, QueryConstants.EQUAL));
			c1 = c1.and(siteCriteria);
		}
		else{
			c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			// The site restriction for technicians (or MSP/SCP) combines the request-site criteria
			// with the users mapped to the viewer's sites through UserSiteMapping.
			if(!ServiceDeskUtil.getInstance().isAssetBuild() &&  ServiceDeskUtil.getInstance().isSiteEnabled() &&  isRestrictedAccess() && (ServiceDeskUtil.getInstance().isTechnicianCheck(loggedUserID) || ServiceDeskUtil.isMSPOrSCP())){
				Criteria viewCrit = getSiteCriteria(loggedUserID, req, "UserSiteMapping", "SITEID", "RequesterList");
				logger.log(Level.FINE, "siteCriteria added ", viewCrit);
				HashSet set1 = new HashSet();
				DataObject dob = DataAccessUtil.getInstance().get("UserSiteMapping", viewCrit);
				logger.log(Level.INFO, "UsersiteMapping DO>>>{0}", dob);
				for (Iterator itr = dob.getRows("UserSiteMapping");itr.hasNext();) {
					Row row = (Row)itr.next();
					set1.add(row.get("USERID"));
					}
				// The USERID IN criteria is built only when some mapping rows were found.
				if(set1.size()!=0){
					viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), set1.toArray(), QueryConstants.IN);
				}
				if(siteCriteria != null){
					c1 = c1.and(siteCriteria.or(viewCrit));
				}else{
					c1 = c1.and(viewCrit);
				}
				}
			}
		
		// These key and join columns are selected so that getMatchingApprovers can find the
		// contact and department rows with getRow.
		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("SDUser","USERID"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
		sq.setCriteria(c1);
		// Suggestions are sorted by first name, ascending.
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
		
		logger.log(Level.FINE, "getMatchingUsersSQL >>> Select query is "+sq);
		
		return sq;
	}

}

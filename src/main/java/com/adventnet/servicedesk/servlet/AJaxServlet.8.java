package com.adventnet.servicedesk.servlet;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class AJaxServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
	/**
	 * Builds the technician picker's HTML list items, starting with a "select all" item.
	 * Technicians already in alreadyAddedTechnicians are skipped. Any exception is printed, and
	 * whatever was built so far is returned.
	 */
	private String filterTechnicianBySite (Long siteId, List<Long> alreadyAddedTechnicians) throws Exception{
		StringBuffer buffer  = new StringBuffer();
		try {
			Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
			String template = null ;
			if(technicians != null && technicians.size() > 0){
				Long userId = null ;
				String mailId = null ;
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				String techDetails = "<li data-divid='showInTemplate' class='tmpthdr mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span> <span class='inrHtml'>"+bnd.getString("ae.cmdb.cirelationships.selectAll")+"</span></li>";
				buffer.append(techDetails);
				for (Iterator it = technicians.keySet().iterator(); it.hasNext();) {
					// The template is rebuilt on every pass because the no-email branch edits it.
					// Reusing it would drop hasvalidmailid for every later technician.
					template = "<li value='USERID' id='temp1' hasvalidmailid='true' data-divid='showInTemplate' class='ADD_CLASS mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span><span class='inrHtml'>USERNAME<i>- EMAILID</i> </span></li>";
					userId = (Long) it.next();
					if(alreadyAddedTechnicians != null &&  alreadyAddedTechnicians.contains(userId)){
						continue ;
					}
					mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
					if(mailId == null || mailId.equals("")) {
						mailId =  bnd.getString("sdp.purchase.request.admin.settings.noemail");
						// A technician without an email still gets an item, showing placeholder
						// text and lacking the hasvalidmailid attribute.
						template = template.replaceAll("hasvalidmailid='true'", "");
					}
					// The name and email are HTML-encoded before substitution. ADD_CLASS is always
					// replaced with an empty class here.
					techDetails = template.replaceAll("USERID",userId.toString()).replaceAll("USERNAME", XSSEncoder.getInstance().encodeHTML((String) technicians.get(userId))).replaceAll("EMAILID", XSSEncoder.getInstance().encodeHTML(mailId)).replaceAll("ADD_CLASS", "");
					buffer.append(techDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}
	/**
	 * Users with the ViewRequestsNotInAnySite role also see rows whose site column is null. That
	 * condition is OR-ed onto the site criteria, or used alone when there is no site criteria.
	 */
	protected Criteria getSiteCriteria(Long loggedUserID,HttpServletRequest req,String tableName,String columnName,String module) throws Exception {
		Criteria siteCri = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, tableName, columnName, module);
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
			if(siteCri!=null){
				siteCri=siteCri.or(new Criteria(Column.getColumn(tableName,columnName),null,0));
			}else{
				siteCri = new Criteria(Column.getColumn(tableName,columnName),null,0);
			}
		}
		return siteCri;
	}
	protected boolean isRestrictedAccess() throws Exception{
    	return ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST");
    }
	
	/**
	 * Looks up active users by EMAILID, also filtered by the MDH user criteria, and returns at
	 * most 10 rows.
	 */
	public SelectQuery constructSQL(String searchText) throws Exception {
		Criteria selectCondition = new Criteria( Column.getColumn("AaaContactInfo", "EMAILID"),searchText, 2,false);
		selectCondition = selectCondition.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0));
		selectCondition = selectCondition.and(MDHSettings.getInstance().getUserCriteria("SDUser"));

		String[] joinCol1 = new String[] {"USER_ID"};
		String[] joinCol2 = new String[] {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2,2);
		sq.addJoin(j);

		String[] joinCol21 = new String[] {"USER_ID"};
		String[] joinCol22 = new String[] {"USER_ID"};
		Join j2 = new Join("AaaUser","AaaUserContactInfo",joinCol21,joinCol22,1);
		sq.addJoin(j2);

		String[] joinCol31 = new String[] {"CONTACTINFO_ID"};
		String[] joinCol32 = new String[] {"CONTACTINFO_ID"};
		Join j3 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32,1);
		sq.addJoin(j3);

		sq.setCriteria(selectCondition);

		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.setRange(new Range(0,10));
		return sq;
	}

	/**
	 * Appends one user item to userDetails. A null userDetails starts a new list with an opening
	 * ul, so the caller must add the closing tag. Null name, mail or dept values stay null after
	 * encoding.
	 */
	protected String getModifiedUserDetails(String userDetails,String usrName, String mail, String dept, Long userId) throws Exception{
		usrName = encodeHTMLText(usrName);
		mail = encodeHTMLText(mail);
		dept = encodeHTMLText(dept);
		if(userDetails != null){
			userDetails = userDetails + "<li id='"+ userId + "'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";

		}else{
			userDetails = "<ul><li id='"+ userId + "'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
		}

		return userDetails;
	}

	/**
	 * Null passes through unencoded.
	 */
	private String encodeHTMLText(String value) {
		return value == null ? null : XSSEncoder.getInstance().encodeHTML(value);
	}

	private JSONArray getMatchingUsersForSurveyFilter(String searchText,boolean isexcludetech) throws Exception{
		JSONArray users = new JSONArray();
		SelectQuery sq = null;

		sq = getMatchingUsersSQL(searchText,true);
		if(isexcludetech){
			sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
			
			// Keep only active users that have no technician entry
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0);
			// Requiring a null PortalTechnicians.ID relies on the join above keeping portal users
			// that have no technician row.
			cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,0));
			sq.setCriteria(cri);
			
			logger.log(Level.INFO,"Excluded Technicians");
		}
		sq.setRange(new Range(0, 50));
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");

		// Null rows are skipped and not counted. The count starts at 1, so the loop stops once 50
		// users are added (count reaches 51), matching the 50-row range.
		int count=1;
		while(it.hasNext()){
			Row row = (Row)it.next();
			if(row == null)
			{
				continue;
			}
			Long userId = (Long)row.get("USER_ID");
			String usrName = (String)row.get("FIRST_NAME");
			JSONObject userobj = new JSONObject();
			userobj.put("id", userId);
			userobj.put("text", usrName);			
			users.put(userobj);
		    if(++count > 50){
		    	break;
		    }
		}
		return users;
	}
	/**
	 * Returns up to 10 departments as an HTML list, sorted by name.
	 */
	private String getMatchingDepartments(String searchText) throws Exception {
		String deptDetails = "<ul>";
		
		if(searchText != null && !"".equals(searchText.trim())){
			// A non-blank search is trimmed and given a trailing "*", so "Fin " becomes "Fin*". A
			// blank or null search is passed through unchanged.
			searchText = searchText.trim()+ "*";
		}
		Criteria cri = new Criteria( Column.getColumn("DepartmentDefinition", "DEPTNAME"),searchText, 2,false);
		cri = getModifiedCriteriaForDeptSiteList(cri);
		HashMap<Long , String> deptMap = ServiceDeskUtil.getInstance().getDeptSiteList(cri);
		// The map is keyed by department name. Names that AlphabeticSortImpl treats as equal share
		// one entry, and the last id put wins.
		TreeMap<String ,Long> sortedMap = new TreeMap<String,Long>(new AlphabeticSortImpl());
		for (Long key : deptMap.keySet()) {
			sortedMap.put(deptMap.get(key), key);
		} 
		
		Iterator iterKeys = sortedMap.keySet().iterator();
        // Both iterators walk the same TreeMap, so each name stays paired with its id.
        Iterator iterVals = sortedMap.values().iterator();
        
        int count=1;
        for(;iterKeys.hasNext();){
        	String  deptName = (String) iterKeys.next();
        	Long deptId = (Long) iterVals.next();
        	deptDetails = deptDetails + "<li id='"+ deptId + "'>"+ XSSEncoder.getInstance().encodeHTML(deptName) +"<span class=\"informal\"><b class='hide'>"+deptId+"</b></span></li>";
		    if(++count > 10){
		    	break;
		    }
         }  
		deptDetails = deptDetails+"</ul>";
		return deptDetails;
	}
	/**
	 * Hook that returns the criteria unchanged. Subclasses may narrow the department search.
	 */
	protected Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception{
		return searchCri;
	}
	
	/**
	 * Technicians always pass. Anyone else passes only when a projectid is given and the bridge
	 * allows adding or editing that project. The literal "null" stands for no project id, and any
	 * other non-numeric value throws.
	 */
	private boolean hasPermission(HttpServletRequest request) throws Exception{
		if(ServiceDeskUtil.getInstance().isTechnician()){
			return true;
		}
		if(request.getParameter("projectid") != null) {
			String projectId = request.getParameter("projectid");
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return sdpBridge.canUserAddOrEditProject("null".equals(projectId) ? null : Long.parseLong(projectId));
		}
		return false;
	}
	
	/**
	 * Saves the first uploaded file as the custom header logo. Types other than PNG and GIF leave
	 * success false with an empty message. Any exception, including a missing upload list, yields
	 * the generic failure message.
	 */
	private JSONObject updateHeaderImage(HttpServletRequest request) throws Exception{
		boolean isSuccess = false;
		String message = "";
		try {
			String filePath = "";
			ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
			UploadedFileItem uploadedFileItem = fileList.get(0);
			if(uploadedFileItem.getException() != null){
				message = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
			}else{
				// The type is lowercased before "image/" is stripped, so "image/PNG" becomes
				// "png".
				String fileType = uploadedFileItem.getRequestContentType().toLowerCase().replace("image/", "");
				// Only PNG and GIF header logos are accepted
				if("png".equals(fileType) || "gif".equals(fileType)){
					// The path is relative, so it resolves against the process working directory.
					filePath = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "Custom_HeadLogo." + fileType;
					// The old logo of the same type is deleted before copying.
					new File(filePath).delete();
					FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath));
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_FORMAT", "HEADER_IMAGE", fileType);
					isSuccess = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ResourceBundle resourceBundle = ResourcesUtil.getInstance().getResourceBundle(request);
			message = resourceBundle.getString("sdp.admin.SettingsAction.failure.headLogo") + "\n" + resourceBundle.getString("sdp.common.file.notmoved");
		}
		JSONObject result = new JSONObject();
		result.put("success", isSuccess);
		result.put("message", message);
		return result;
	}
	
	class SoftwareDetails{
		private Long softwareId = null;
		/**
		 * Counters start at 0 rather than null, so they can be added to without null checks.
		 */
		private Long purchased = 0l;
		private Long installed = 0l;
		private Long allocated = 0l;
		private Long directlyallocated = 0l;
		private Long allocatedtoothers = 0l;
		private Long frequentlyUsed = 0l;
		private Long occasionallyUsed = 0l;
		private Long rarelyUsed = 0l;
		private Long cal = 0l;
	}
	
	class SiteSoftwareDetails {
		private Long siteId = null;
		private Long softwareId = null;
		private Long purchased = 0l;
		private Long installed = 0l;
		private Long allocated = 0l;
		private Long directlyallocated = 0l;
		private Long allocatedtoothers = 0l;
		private Long frequentlyUsed = 0l;
		private Long occasionallyUsed = 0l;
		private Long rarelyUsed = 0l;
		private Long cal = 0l;
		
	  @Override
	public String toString() {
		
		// Only siteId, softwareId and purchased are printed.
		return " siteId = "+ siteId + ", softwareId = "+ softwareId+", purchased = "+purchased;
	}
	}
	/**
	 * Returns null unless the caller is an SDAdmin, SDSiteAdmin or HelpdeskConfig user and the
	 * chosen site resolves to a different referred site. The string "null" counts as a missing
	 * parameter.
	 */
	public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
		String siteIDStr = request.getParameter("siteID");
		String configIDStr = request.getParameter("configID");
		int configID = 0;
		Long siteID = null;
		JSONObject object = null;
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))
		{
			if(configIDStr != null && !"null".equalsIgnoreCase(configIDStr)){
				configID = Integer.parseInt(configIDStr);
			}
			if(siteIDStr != null && !"null".equalsIgnoreCase(siteIDStr)){
				siteID = Long.parseLong(siteIDStr);
			}
			Long choosenSiteID = siteID;
			boolean isReferredSite = false;
			// A site of -1 or a configID of 0 skips the lookup, so nothing is reported.
			if(siteID != null && siteID.longValue() != -1 && configID != 0){
				siteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID,configID);
				// choosenSiteID is non-null here because siteID was checked above.
				if(!choosenSiteID.equals(siteID))
				{
					isReferredSite = true;
				}
			}
			if(isReferredSite)
			{
				String siteName=null;
				String choosenSiteName=null;
				String siteStatus = null;
				if(siteID!=null)
				{
					siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
					choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
					// A referred site missing from getAllSite(true) is flagged "InActive".
					siteStatus = ServiceDeskUtil.getInstance().getAllSite(true).get(siteID) == null ? "InActive" : null;
				}
				else
				{
					// When the referred id is null, the result points to the default settings as
					// site -1.
					siteID = -1L;
					siteName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.defaultsetting");
					choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
				}
				object = new JSONObject();
				object.put("CHOOSENSITEID", choosenSiteID);
				object.put("SITEREFERID", siteID);
				object.put("CHOOSENSITENAME", choosenSiteName);
				object.put("SITEREFERNAME", siteName);
				if(siteStatus != null){
					object.put("parentSiteStatus", siteStatus);
				}
			}
		}
		return object;
	}
	
	/**
	 * The global config holds only the PasswordInfo row id, and the key itself lives in
	 * DOMAINPASSWORD. An existing id updates that row; otherwise a new row is added.
	 */
	private void addOrUpdateGoogleAPIKey(String passwordString) throws Exception{
		String passwordId = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "GOOGLE_API_KEY");
		if(passwordId != null && !passwordId.isEmpty()){
			SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
			passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
			passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
			Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"),Long.parseLong(passwordId),0);
			passwordSq.setCriteria(passwordCr);
			DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
			if(passwordDO != null) {
				Row passwordRow = passwordDO.getFirstRow("PasswordInfo");
				passwordRow.set("DOMAINPASSWORD",passwordString);
				passwordDO.updateRow(passwordRow);
				ResourcesUtil.getInstance().getPersistenceLite().update(passwordDO);
			}
		} else {	
			DataObject passwordDO = ResourcesUtil.getInstance().constructDataObject();
			Row pwdRow = new Row("PasswordInfo");
			pwdRow.set("DOMAINPASSWORD", passwordString);
			passwordDO.addRow(pwdRow);
			// Generated values are filled in before the add so that PASSWORDID is known and can be
			// stored in the global config afterwards.
			passwordDO = DataAccessUtil.getInstance().fillGeneratedValues(passwordDO);
			Row passwordRow = passwordDO.getRow("PasswordInfo");
			passwordId = String.valueOf(passwordRow.get("PASSWORDID"));
			ResourcesUtil.getInstance().getPersistenceLite().add(passwordDO);

			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "GOOGLE_API_KEY", passwordId.toString());
		}
		
	}
}

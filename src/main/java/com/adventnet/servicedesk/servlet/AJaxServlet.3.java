package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SoftwareInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SolarwindsUtil;
import com.calvodex.servicedesk.common.listview.MickeyListViewUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.software.util.SoftwareMeteringUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.zoho.servicedesk.util.SDPHAUtil;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {



   private static Logger logger= Logger.getLogger(AJaxServlet.class.getName());


   
   public void doGet(HttpServletRequest api_request,HttpServletResponse api_response) {
      try{
      PrintWriter out=null;
      String value=null;
      String action		= api_request.getParameter("action");
      api_request.getQueryString();
      String search		= api_request.getParameter("search");
      
      api_response.setCharacterEncoding("UTF-8");
      if(action!=null && action.equals("GetHeaderDetails"))
      {
    	  out = api_response.getWriter();
          JSONObject headerDetails = HeaderUtil.getInstance().getHeaderJSON(api_request);
          api_response.setContentType("application/json");
          api_response.setHeader("Content-Disposition", "attachment; filename=headerdetails.json");
          out.print(headerDetails);
          out.close();
          return;
      }
      if(action!=null && action.equals("GetTemplateSettings"))
      {
    	  out = api_response.getWriter();
          JSONObject headerDetails = HeaderUtil.getInstance().getUserTemplateSettings();
          api_response.setContentType("application/json");
          api_response.setHeader("Content-Disposition", "attachment; filename=templatesetting.json");
          out.print(headerDetails);
          out.close();
          return;
      }
      if(action!=null && action.equals("GetRecentItems"))
      {
    	  out = api_response.getWriter();
          JSONArray recentItems = HeaderUtil.getInstance().getRecentItems(api_request);
          api_response.setContentType("application/json");
          api_response.setHeader("Content-Disposition", "attachment; filename=recentitems.json");
          out.print(recentItems);
          out.close();
          return;
      }
      if(action != null && action.equals("getUEMProdName")) {
        api_response.setContentType("application/json");
        api_response.setHeader("Content-disposition", "attachment; filename=uemProdName.json");
        out = api_response.getWriter();
        JSONObject uemProdName = DCBundlingUtil.getInstance().getUEMProdName();
        out.print(uemProdName);
        out.close();
        return;
      }
      else if("calculateSoftwareCompliance".equals(action)) {
        if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
				value	=	"compliance_running";
        api_response.setContentType("text/plain");
        api_response.setCharacterEncoding("UTF-8");
        PrintWriter writer = api_response.getWriter();
        writer.print(value);
        writer.close();
				return;
		  }
		  else { 
        String[] tempSoftwareIds = api_request.getParameterValues("softwareId");
        Long[] softwareIds = null;
        if ( tempSoftwareIds != null && tempSoftwareIds.length>0 ){
          int i=0;
          softwareIds = new Long[tempSoftwareIds.length];
          for(String tempSoftwareId : tempSoftwareIds) {
            softwareIds[i++] = Long.parseLong(tempSoftwareId);
          }
          CalculateCompliance compliance = new CalculateCompliance();
          compliance.updateAllocatedDetails(softwareIds);
          compliance.applySuiteScanRule(softwareIds);
          compliance.updateOverallSoftwareCompliance(softwareIds);
          compliance.updateSoftwareComplianceForSite(softwareIds, 1);
        }
        return;
			}
      } else if("get_unlicensed_sw_installations".equals(action) || "search_user_or_workstation".equals(action) ){
        DataObject dObj = null;
        Long swId = null;
        Long siteId = null;
        Long deptId = api_request.getParameter("department") == null ? null : new Long(api_request.getParameter("department"));
        Long licenseID = new Long(api_request.getParameter("licenseID"));
        SDResourceBundle bnd = new SDResourceBundle(api_request);
         if(deptId != null && deptId != -1l && !AssetApiUtil.getInstance().isUserAllowedForDepartment(0L, deptId)){
             return;
         }
       if(SoftwareUtil.getInstance().isLicenseDisposed(licenseID)){
           return;
       }
        if(api_request.getParameter("site") != null){
          siteId = new Long(api_request.getParameter("site"));
       		 if(siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) { //Resources not in any site is the constant.
       		 	return;
       		 } else if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
       		 	return;
       		 }
       	}
       	if(licenseID != null && licenseID != -1 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseID)) {
       		return;
       	}
        if(api_request.getParameter("swId") != null){
	    	if( new SoftwareUtil().isServerSoftware(new Long(api_request.getParameter("swId")), new Long(api_request.getParameter("serverSWProduct"))) ){
                    // If product is server software, shows the alert message
                 PrintWriter writer = api_response.getWriter();
                 writer.print("<data>"+bnd.getString("sdp.software.CALDetails.ServerSoftware.notAllowed.search")+"</data>" );
                 writer.close();
                 return;
            }
           swId = new Long(api_request.getParameter("swId"));
          if(api_request.getParameter("licenseOption") != null && swId != null) {//Unlicensed users
           Long licenseOption = new Long(api_request.getParameter("licenseOption"));
          	if("Per Seat - User".equals(new SoftwareUtil().getLicenseOptionName(licenseOption))) {
             dObj =  new SoftwareUtil().getUnLicensedUsers( swId , deptId, siteId, licenseID, api_request.getParameter("searchText")) ;
            }else {//Unlicensed installations
            dObj =  new SoftwareUtil().getUnLicensedInstallations( swId , deptId, siteId, licenseID, api_request.getParameter("searchText")) ;
            }
          }else if(swId != null) {//Unlicensed installations
           dObj =  new SoftwareUtil().getUnLicensedInstallations( swId, deptId, siteId, licenseID, api_request.getParameter("searchText") ) ;
          }

        }
        else if(api_request.getParameter("compId") != null){
          Long compId = new Long(api_request.getParameter("compId"));
         swId = new SoftwareUtil().getSoftwareId(compId);
         if(swId != null)  {
           dObj =  new SoftwareUtil().getUnLicensedInstallations( swId , deptId, siteId, licenseID, api_request.getParameter("searchText")) ;
         }
        }

         if(dObj != null && !dObj.isEmpty()){
           api_response.setContentType("text/xml");
           api_response.setCharacterEncoding("UTF-8");
         if(dObj.containsTable("AaaUser") || dObj.containsTable("Resources")) {
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true, null, false, "UTF-8");
         } else {
             PrintWriter writer = api_response.getWriter();
             writer.print("<data>"+bnd.getString("sdp.inventory.addNewSWLicense.filter.nodatafoundmsg")+"</data>" );
             writer.close();
         }
        }
         else {
             PrintWriter writer = api_response.getWriter();
             writer.print("<data>"+bnd.getString("sdp.inventory.addNewSWLicense.filter.nodatafoundmsg")+"</data>" );
             writer.close();
         }
         return;
      } else if("fetchLicenseTypes".equals(action)){
        Long swManufacturer = new Long(api_request.getParameter("swManufacturer"));
        DataObject dObj = new SoftwareUtil().getSoftwareLicenseType(swManufacturer,null);
        if(dObj.containsTable("SoftwareLicenseTypes")) {
            Row row = null;
            String i18n = null;
            SDResourceBundle bnd = new SDResourceBundle(api_request);
            Iterator it = dObj.getRows("SoftwareLicenseTypes");
            while(it.hasNext()) {
                row = (Row)it.next();
                try {
                    i18n = bnd.getString((String)row.get("DISPLAYNAME"));
                } catch(Exception e) {
                    i18n = (String)row.get("DISPLAYNAME");
                }
                row.set("DISPLAYNAME", i18n);
                dObj.updateRow(row);
            }
        }
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        if(dObj.size("SoftwareLicenseTypes") > 0){
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true);
         } else {
             SDResourceBundle bnd = new SDResourceBundle(api_request);
             PrintWriter writer = api_response.getWriter();
             writer.print("<data>"+bnd.getString("sdp.admin.swlicensetypes.notypefound")+"</data>" );
             writer.close();
         }
        return;

      } else if("fetchLicenseOption".equals(action)){
        Long licenseTypeId = new Long(api_request.getParameter("licenseTypeId"));
        DataObject dObj = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
        DataObject dObjlt = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
        dObj.merge(dObjlt);
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        if(dObj.size("SoftwareLicenseOptions") > 0 || dObj.size("SoftwareLicenseTypes") > 0){
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true);
         } else {
             SDResourceBundle bnd = new SDResourceBundle(api_request);
             PrintWriter writer = api_response.getWriter();
             writer.print("<data>"+bnd.getString("sdp.admin.swlicenseoptions.notfound")+"</data>" );
             writer.close();
         }
        return;
      }
      else if( "edit_software_license_type".equals(action) ) {
          if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
        Long licenseTypeId = new Long(api_request.getParameter("licenseTypeId"));
        DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
        DataObject loption = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
        ArrayList a_nos = null;
		if(ltypeObj.containsTable("SoftwareLicenseTypes"))
		{
			Row row = ltypeObj.getRow("SoftwareLicenseTypes");
			Long createdBy = (Long) row.get("CREATEDBY");
			if(createdBy == null)
			{
				api_response.setStatus(500);
        api_response.setContentType("text/html");
         api_response.setCharacterEncoding("UTF-8");
		return;
			}
		}
		if(loption.containsTable("SoftwareLicenseOptions"))
		{
			Row row = null;
			a_nos = new ArrayList();
			Iterator it = loption.getRows("SoftwareLicenseOptions");
			while(it.hasNext())
			{
				row = (Row) it.next();
				a_nos.add((Long) row.get("LICENSEOPTIONID"));
			}
		}
		if(a_nos != null)
		{
			DataObject tmpoptions = DataAccessUtil.getInstance().get("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"),a_nos.toArray(),8));
			if(tmpoptions.containsTable("SoftwareLicenses"))
			{
				Row row = null;
				Iterator it = tmpoptions.getRows("SoftwareLicenses");
				while(it.hasNext())
				{
					row = (Row) it.next();
					if(a_nos.contains((Long)row.get("LICENSEOPTIONID")))
					{
						a_nos.remove(a_nos.indexOf((Long)row.get("LICENSEOPTIONID")));
					}
				}
			}
		}
		if(a_nos != null && a_nos.size() > 0)
		{
			String listValue = ",";
			for(Object obj : a_nos)
			{
				listValue += "," + obj;
			}
			listValue +=",";
			api_response.addHeader("unusedoptions",listValue);
		}

		api_response.addHeader("licenseTypeId",licenseTypeId.toString());
		DataObject tmptypeused = DataAccessUtil.getInstance().get("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","LICENSETYPEID"),licenseTypeId,0));
		if(tmptypeused.containsTable("SoftwareLicenses"))
		{
			api_response.addHeader("licensetypeusage","true");
		}
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        ltypeObj.merge(loption);
        if(ltypeObj.containsTable("SoftwareLicenseTypes")){
            Do2XmlConverter.transform(ltypeObj, api_response.getOutputStream(), "data", true);

        }
          }
          return;

      } else if( "get_associated_site_users".equals(action) ) {
        Long siteId = null;
        if(api_request.getParameter("siteId") != null && !"".equals(api_request.getParameter("siteId"))){
        siteId = new Long( api_request.getParameter("siteId") );
          if(siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) { //Resources not in any site is the constant.
         		 return;
          } 
          if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
          		return;
          }
       	}
       	DataObject dObj = null;
        if(siteId != null) {
      	   dObj = AssetUtil.getInstance().getSiteUsersList(new Long[] {siteId});
				}else {
				Long sites[] = null;
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				Map userSites = new SoftwareUtil().getUserSites();
					if(userSites.size() <= 0) { 
        	return;
        } else {
        int i = 0;
        sites = new Long[userSites.size()];
        for(Iterator it = userSites.keySet().iterator(); it.hasNext();) {
            sites[i++] = (Long) it.next();
           }
          }
          }
        dObj = AssetUtil.getInstance().getSiteUsersList(sites);
        }
        if(dObj != null && !dObj.isEmpty()){
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true);
        }
        return;

      } else if("get_associated_site_depts".equals(action) ) {
       Long sites[] = null;
       if(api_request.getParameter("siteId") != null) {
        Long siteId = new Long( api_request.getParameter("siteId") );
        if(siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) { //Resources not in any site is the constant.
        		 return;
       	} 
       	if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
        return;
       	}
       	sites = new Long[]{siteId};
       }
       if(sites == null && ServiceDeskUtil.getInstance().isRestrictedAccess() ) {
       Map<Long, String> userSites = SoftwareUtil.getInstance().getUserSites();
        if(userSites.size() <= 0) { //No users site found.
        	return;
        } else {
        	int i = 0;
        	sites = new Long[userSites.size()];
        	for(Iterator it = userSites.keySet().iterator(); it.hasNext();) {
            	sites[i++] = (Long) it.next(); 
        	}
        }
       }
        DataObject dObj = AssetUtil.getInstance().getSiteDeptList( sites  );
        if(dObj != null && !dObj.isEmpty()){
			Iterator it = dObj.getRows("DepartmentDefinition");
			String deptName = "";
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				deptName = (String) row.get("DEPTNAME");
				if(row.get("SITEID") != null && ((Long) row.get("SITEID")).longValue() != 0)
				{
					deptName+=", "+ ServiceDeskUtil.getInstance().getSiteName(((Long) row.get("SITEID")));
				}
				row.set("DEPTNAME",deptName);
				dObj.updateRow(row);
			}
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true,null,false,null);

        }
        return;
      } else if("get_swtype_details".equals(action)) {
          String swtypeid = api_request.getParameter("swtypeid");
          DataObject data = new SoftwareInfoUtil().getSwTypeDetails(swtypeid);
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
          Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
          return;

      } else if("get_swcategory_details".equals(action)) {
          String swcategoryid = api_request.getParameter("swcategoryid");
          DataObject data = new SoftwareInfoUtil().getSWCategoryDetails(swcategoryid);
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
          Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
          return;

      }
      else if(action != null && action.trim().equals("getSoftwareComplianceProgress")){
        api_response.setContentType("text/plain");
        api_response.setCharacterEncoding("UTF-8");
        PrintWriter writer	= api_response.getWriter();
        if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
          writer.print(new String("compliance_running"));
        }
        else {
          writer.print(CalculateCompliance.complianceCalculatedCount);
        }
        writer.close();
        return;
      }//Get the workstations licenses installed details.
      else if("get_installed_ws".equals(action)) {
        Long productId = new Long(api_request.getParameter("productId"));
        if(productId != null && productId > 0) {
        Long siteId = new Long(api_request.getParameter("siteId"));
        DataObject dObj = null; //Filter the workstations based on the users site.
        if(siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) { //Resources not in any site is the constant.
       		 return;
       	} else if(siteId == -1 && ServiceDeskUtil.getInstance().isRestrictedAccess()) { //All sites.
       		Map userSites = new SoftwareUtil().getUserSites();
        	if(userSites.size() <= 0) { //No users site found.
        		return;
        	} else {
        		int i = 0;
        		Long allSites[] = new Long[userSites.size()];
        		for(Iterator it = userSites.keySet().iterator(); it.hasNext();) {
            		allSites[i++] = (Long) it.next(); 
        		}
        		dObj =  new SoftwareUtil().getInstalledWorkstations( productId, allSites ) ;
        	}
        } else {
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
        		return;
        	}
       		dObj =  new SoftwareUtil().getInstalledWorkstations( productId, siteId ) ;
        }
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        if(dObj.containsTable("Resources")){
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data",true);
        }
        }
        return;
      } else if("fetchManagedSoftwares".equals(action)){  //Get all software list based on the manufacturer. 
        Long swManufacturer = new Long(api_request.getParameter("swManufacturer"));
        DataObject dObj = new SoftwareUtil().getAllManagedSoftwaresAsDObject(swManufacturer);
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        if(dObj.size("SoftwareList") > 0){
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true);
         } else {
             SDResourceBundle bnd = new SDResourceBundle(api_request);
             PrintWriter writer = api_response.getWriter();
             writer.print("<data>"+bnd.getString("sdp.inventory.listview.nosoftwaremessage")+"</data>" );
             writer.close();
         }
        return;
      }//Get the offset between the user timezone and the browser timezone.
      else if(action != null && action.trim().equals("usertimezoneoffset"))
      {
		api_response.setContentType("text/plain");
        api_response.setCharacterEncoding("UTF-8");
        api_response.setHeader("Content-disposition", "attachment; filename=timezonedifference.json");
          
        TimeZone defaultTime = TimeZone.getDefault(); 
        
        String usertimezone = api_request.getParameter("user_timezone");
        if(usertimezone == null)
        {
            usertimezone = defaultTime.getID();
        }
        String browsertimezone = api_request.getParameter("browser_timezone");
        if(browsertimezone == null)
        {
            browsertimezone = defaultTime.getID();
        }
        String selecteddate = api_request.getParameter("selected_date");
        
        //Selected date in format month/date/year/hours/minutes
        
        String arrOfStr[] = selecteddate.split("/");
        int month = Integer.parseInt(arrOfStr[0]) - 1;
        int date = Integer.parseInt(arrOfStr[1]);
        int year = Integer.parseInt(arrOfStr[2]);
        int hrs = Integer.parseInt(arrOfStr[3]);
        int mins = Integer.parseInt(arrOfStr[4]);
        
        //Time offset value of the user and browser.
        
		TimeZone browser_stm = TimeZone.getTimeZone(browsertimezone);
        GregorianCalendar browser_gC = new GregorianCalendar(browser_stm);
        browser_gC.set(year, month, date,hrs, mins , 0);
        long browser_offset_value = (browser_stm.getOffset(browser_gC.getTimeInMillis()))*(-1);
         
	    TimeZone user_stm = TimeZone.getTimeZone(usertimezone);
        GregorianCalendar user_gC = new GregorianCalendar(user_stm);
        user_gC.set(year, month, date,hrs, mins , 0);
        long user_offset_value = user_stm.getOffset(user_gC.getTimeInMillis());
           
       //Total time offset.
        
        long offset_value = browser_offset_value + user_offset_value;
        
        logger.log(Level.FINE, "usertimezoneOffsetvalue"+offset_value );
        value=String.valueOf(offset_value);
        
        PrintWriter writer	= api_response.getWriter();
       	writer.print(value);
        writer.close();
        return;
      }else if( FeatureConfigurator.IS_OFFICE_365_ENABLED && action != null && ( "checkO365Prerequisite".equals(action.trim()))) {
        JSONArray preRequisiteJson = O365Util.getInstance().getO365PrerequisiteCheckData();
        api_response.setContentType("application/json");
        api_response.setCharacterEncoding("UTF-8");
        api_response.setHeader("Content-disposition", "attachment; filename=PreRequisite.json");
        api_response.setHeader("Pragma", "public");
        api_response.setHeader("Cache-Control", "max-age=0");
        out	= api_response.getWriter();
        out.print(preRequisiteJson);
        out.close();
        return;
      }else if( FeatureConfigurator.IS_OFFICE_365_ENABLED && action != null && ( "checkO365PrimaryPrerequisite".equals(action.trim()))) {
        JSONObject primaryRequisiteJson = O365Util.getInstance().getPrimaryPrerequisiteCheck();
        api_response.setContentType("application/json");
        api_response.setCharacterEncoding("UTF-8");
        api_response.setHeader("Content-disposition", "attachment; filename=PrimaryRequisite.json");
        api_response.setHeader("Pragma", "public");
        api_response.setHeader("Cache-Control", "max-age=0");
        out	= api_response.getWriter();
        out.print(primaryRequisiteJson);
        out.close();
        return;
      }
      else if(search != null && ! search.trim().equals("") )
      {
       if(action != null && action.trim().equals("checkUser") && hasPermission(api_request))
       {
          Long userID =  ServiceDeskUtil.getInstance().getUserID(search);

          search = JSUtil.getEscapedString(search);

          api_response.setContentType("application/json");
          api_response.setCharacterEncoding("UTF-8");
          api_response.setHeader("Content-disposition", "attachment; filename=checkUser.json");
          StringBuffer result = new StringBuffer("{ ");

          if(userID != null){
             result.append("\"USER_PRESENT\": \"true\"");


           String requestFrom =  api_request.getParameter("requestFrom");
           if(requestFrom != null && ("Change".equalsIgnoreCase(requestFrom) || "Problem".equalsIgnoreCase(requestFrom)))
           {
               result.append(", \"IN_SITE\": \"true\"");
           }
           else if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
           {
               SelectQuery sq = getMatchingUsersSQL(search,false,requestFrom);
               DataObject reqDO = DataAccessUtil.getInstance().get(sq);

               if(reqDO.containsTable("AaaUser"))
               {
                  result.append(", \"IN_SITE\": \"true\"");
               }
               else
               {
                  result.append(", \"IN_SITE\": \"false\"");
               }
           }
           else
           {
              result.append(", \"IN_SITE\": \"true\"");
           }

          }
          else{
             result.append("\"USER_PRESENT\": \"false\"");
             result.append(", \"ADD_REQUESTER\": \""+ ( (!MDHSettings.getInstance().isMDHSetup()) && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester"))+"\"");

          }
          result.append(" }");

          out = api_response.getWriter();
       	out.print(result.toString());
          out.close();
          return;
       }else if(action != null && ( action.trim().equals("getUserDetails") || action.trim().equals("getOBOUserDetails")) )
       {
          String mappedId          = api_request.getParameter("mappedId");
          String reqId             = api_request.getParameter("reqId");
          api_response.setContentType("text/plain");
          api_response.setCharacterEncoding("UTF-8");

          value= getUserDetails(search, mappedId, reqId, action.trim().equals("getOBOUserDetails") );

          out = api_response.getWriter();
       	out.print(value);
          out.close();
          return;
       }else if(  (action != null) && (action.trim().equals("getUserDetailsForAsset")) )        
      {
          String mappedId          = api_request.getParameter("mappedId");
          api_response.setContentType("text/plain");
          api_response.setCharacterEncoding("UTF-8");

          String assetUserDetails = getUserDetailsForAsset(search, mappedId);

          out = api_response.getWriter();
       	out.print(assetUserDetails);
          out.close();
          return;
      }else if(action != null && action.trim().equals("getReportData"))
      {
              api_response.setContentType("text/plain");
              api_response.setCharacterEncoding("UTF-8");

              String val = "";
              LinkedHashMap result = getReportData(search);
              api_request.getSession().setAttribute("Flash_MainCrit", search);
              Set set = result.keySet();
              Iterator itr = set.iterator();
              while(itr.hasNext())
              {
                  Object obj = itr.next();
                  val += obj.toString()+"~"+(String)result.get(obj)+"&";
              }

              out = api_response.getWriter();
              if(val != null){
               	out.print(val);
              }
              out.close();
              return;
      }else if(action != null && action.trim().equals("getTicketData"))
      {
          //Checking permission if the user doesn't have view report permission then the flash chart should not display the tickets for the ViewReports flash tags.
          if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(api_request, "ViewReports"))
          {
                  api_response.setContentType("text/html");
                  api_response.setCharacterEncoding("UTF-8");

                  String val = "";
                  ArrayList list =getTicketData(search);
                  api_request.setAttribute("TICKETS", list);

                  RequestDispatcher dispatch = api_request.getRequestDispatcher("/reports/flash/ViewTickets.jsp");
                  dispatch.forward(api_request,api_response);
                  return;
          }else
          {
          api_response.sendRedirect("/jsp/AuthError.jsp");
          }
      }
      }
      if(action!=null && action.equals("isQGroupMailExists")){
			api_response.setContentType("application/json");
		    api_response.setHeader("Content-disposition", "attachment; filename=isQGroupMailExists.json");
			String groupEmailID = api_request.getParameter("qGroupEmailID");
			String queueID = api_request.getParameter("queueID");

			ArrayList QGrpMailList = new ArrayList(Arrays.asList(groupEmailID.trim().split("\\s*,\\s*")));
			ArrayList validQGrpMailList = AdminOperationalUtil.getInstance().getValidQGroupEmailIDs(QGrpMailList, queueID);
			JSONObject qGrpMailJSON = new JSONObject();

			if(QGrpMailList.size() != validQGrpMailList.size()){
				qGrpMailJSON.put("EMail_Exists", true);
				//Used to get count and EmailID of existing Queue Group EmailID
				qGrpMailJSON.put("Valid_EMail", validQGrpMailList);
				QGrpMailList.removeAll(validQGrpMailList);
				//Invalid Queue Group EmailID's
				qGrpMailJSON.put("Invalid_EMail", QGrpMailList);
			}else{
				qGrpMailJSON.put("EMail_Exists", false);
			}
	        out = api_response.getWriter();
	        out.print(qGrpMailJSON);
		    out.close();
	        return;
	  } else if(action != null && action.trim().equals("getSMSConfigJSON")){
         	String defautJsonFileName = "sms-integrations.json";
	        String customJsonFileName = "custom-sms-integrations.json";
            
                String defaultSmsConf = System.getProperty("user.dir")+File.separator+ ".."+File.separator + "conf"+File.separator+defautJsonFileName;
                JSONObject defaultSmsProvider = CommonUtil.getInstance().readJSONFile(defaultSmsConf);
		if(RebrandUtil.getInstance().isRebrand()){
                        JSONArray conf = new JSONArray();
                        defaultSmsProvider.put("configuration",conf);
                }
                String customSmsConf = System.getProperty("user.dir")+File.separator+ ".."+File.separator + "custom" + File.separator + "conf"+File.separator+customJsonFileName;
                JSONObject customSmsProvider = CommonUtil.getInstance().readJSONFile(customSmsConf);
			
                if(defaultSmsProvider == null && customSmsProvider == null) { 
                        value =  "{}";
                } 
                else {
                        if(defaultSmsProvider == null){
                                defaultSmsProvider = new JSONObject();
                                JSONArray config = new JSONArray();
                                defaultSmsProvider.put("configuration",config);
                        }
                        try{
                                if(customSmsProvider != null) {
                                    JSONArray defaultSmsProviderArray = defaultSmsProvider.getJSONArray("configuration");
                                    if(customSmsProvider.has("configuration")) {
                                        JSONArray customSmsProviderArray = customSmsProvider.getJSONArray("configuration");
                                        int len = customSmsProviderArray.length();
                                        for(int i = 0; i < len; i++){
                                                defaultSmsProviderArray.put(customSmsProviderArray.getJSONObject(i));
                                        }
                                    }
                                    defaultSmsProvider.put("configuration", defaultSmsProviderArray);
                                 
                                }
                        }
                        catch(Exception e){
                                e.printStackTrace();
                        }
                        value = defaultSmsProvider.toString();
                }
                api_response.setContentType("application/json");
                api_response.setHeader("Content-disposition", "attachment; filename=sms-integrations.json");
                out = api_response.getWriter();
                out.print(value);
                out.close();
                return;
          }
         else if("exportMickeyList".equals(action)){
			 String fileType = api_request.getParameter("file_type");
			 JSONObject stateData = new JSONObject(api_request.getParameter("stateData"));
			 api_request.setAttribute("isExportOperation","true");
			 MickeyListViewUtil.getInstance().export(api_request, api_response, fileType,stateData);
			 return;
		 }

		 else if("getMickeyListExportInfo".equals(action)){
           String viewName = api_request.getParameter("viewName");
           Long helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
           if(viewName.contains("_HD_")) {
        	   int index = viewName.lastIndexOf("_")+1;
        	   String helpdeskIdStr = viewName.substring(index);
        	   if(helpdeskIdStr != null)
        		   helpdeskId = Long.valueOf(helpdeskIdStr);
		   }
		   if (MDHSettings.getInstance().hasUserAccessToThisPortal(helpdeskId)) {
			   value = MickeyListViewUtil.getInstance().getExportInfo(api_request, viewName).toString();
		   }
		   else{
			   SDResourceBundle bnd = new SDResourceBundle(api_request);
			   api_response.sendRedirect("/jsp/AuthError.jsp");
		   }
           api_response.setContentType("application/json");
           api_response.setCharacterEncoding("UTF-8");
           api_response.setHeader("Content-disposition", "attachment; filename=MickeyListExportInfo.json");
           api_response.setHeader("Pragma", "public");
           api_response.setHeader("Cache-Control", "max-age=0");
          out = api_response.getWriter();
          out.print(value);
          out.close();
          return;
	 }
	 else if(action != null && action.trim().equalsIgnoreCase("healthmeter")){
                    JSONObject propertyJSON =null;
                    String properties = api_request.getParameter("prop");
                    logger.log(Level.FINE,"properties parameter entered is :"+":"+properties);
                    Method getSystemPropertiesMethod = null;
                    Object utilObject = null;

                    Class paramTypes[] = new Class[2];
                    paramTypes[0] = java.lang.String.class;
                    paramTypes[1] = javax.servlet.http.HttpServletRequest.class;

                    Object paramValues[] = new Object[2];
                   
                    try{
                        Class SystemInfoUtil = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
                        Method getInstanceMethod = SystemInfoUtil.getMethod("getInstance");
                        utilObject = getInstanceMethod.invoke(SystemInfoUtil);
                        getSystemPropertiesMethod = SystemInfoUtil.getMethod("getSystemProperties", paramTypes);
                    }catch(ClassNotFoundException ex)
                    {
                        logger.log(Level.INFO,"SystemInfoUtil class is not found" );
                    }catch(NoSuchMethodException ex)
                    {
                        logger.log(Level.INFO,"getSystemProperties method is not found" );
                    }
                    if(properties == null)
                    {
                        paramValues[0] = new String("ALLINFO");
                    }else{
                        paramValues[0] = new String(properties);
                    }
                    try{
                        paramValues[1] = api_request;
                        propertyJSON = (JSONObject) getSystemPropertiesMethod.invoke(utilObject, paramValues);
                    }catch(Exception ex)
                    {
                        logger.log(Level.INFO,"Exception while getting the properties" );
                        ex.printStackTrace();
                    }

                    api_response.setContentType("application/json");
                    out = api_response.getWriter();
                     if(propertyJSON != null){
                    	 out.print(propertyJSON);
                     }
                     else{
                         api_response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                     }
                    out.close();
                   return;
            }
           else if(action != null && action.trim().equalsIgnoreCase("doesSwHaveSameMfg")){
                String swIds  = api_request.getParameter("softwareId");
                value = "null";
                if(swIds != null ){
                    String[] swIdsArr  = swIds.split(",");
                    Long manufacturerId = SoftwareFactory.isSameManufacturer(swIdsArr);
                    if(manufacturerId != null){
                        value = String.valueOf(manufacturerId.longValue());
                    }
                }
                api_response.setContentType("text/plain");
                api_response.setCharacterEncoding("UTF-8");
               java.io.PrintWriter writer = api_response.getWriter();
            	writer.print(value);
            	writer.close();
                return;
          }else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "approveReqTechList".equals(action)) {
          		JSONObject requiredFieldsJson = new JSONObject();
          		requiredFieldsJson.put("name", true);
		  		JSONObject inputJson = new JSONObject();
		  		inputJson.put("role_name", "SDAdmin");
          		inputJson.put("required_fields", requiredFieldsJson);
		  		JSONArray json = UserAdminUtil.getInstance().getTechniciansWithRole(inputJson);
	      		api_response.setContentType("text/json");
           	        api_response.setCharacterEncoding("UTF-8");
        		java.io.PrintWriter writer = api_response.getWriter();
	     		writer.print(json);
           	        writer.close();
		}
      else if("fetchDepreciation".equals(action)){
               Long compId;
               if(api_request.getParameter("componentId") != null && !api_request.getParameter("componentId").trim().equals("") && !api_request.getParameter("componentId").equals("null")) {
                 compId = new Long(api_request.getParameter("componentId"));
               }
               else {
                 compId = CommonAssetUtil.getInstance().getComponentID(api_request.getParameter("componentName"));
               }
               DataObject data = AssetUtil.getInstance().getProductDetailsForAssetAddForm(compId);
               api_response.setContentType("text/xml");
               api_response.setCharacterEncoding("UTF-8");
               if(data.size("ComponentDefinition") >0){
                Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
               }
               else{
                   SDResourceBundle bnd = new SDResourceBundle(api_request);
                   PrintWriter writer = api_response.getWriter();
                   writer.print("<data>"+bnd.getString("sdp.admin.otherserversettings.listview.emptymessage")+"</data>" );
                   writer.close();
               }
               return;
      }
       else if("fetchProductDepreciation".equals(action)){
      	                DataObject data = null;
      	                if(!StringUtil.isNumeric(api_request.getParameter("ciId")) && api_request.getParameter("isFrom").trim().equals("addNewAssetPage"))
      	                {
      	                    Long componentID = CommonAssetUtil.getInstance().getComponentID(api_request.getParameter("ciId"));
      	                    data = AssetUtil.getInstance().getProductDetails(componentID);
      	                }
      	                else if(api_request.getParameter("isFrom").trim().equals("addNewAssetPage")){
      	                    data = AssetUtil.getInstance().getProductDetails(new Long (api_request.getParameter("ciId")));
      	                }
      	                else
      	                {
      	                    data = AssetUtil.getInstance().getProductDetails(new DepreciationUtil().getComponentId(new Long (api_request.getParameter("ciId"))));
      	                }

                        api_response.setContentType("text/xml");
                        api_response.setCharacterEncoding("UTF-8");
                        Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
                        return;
         }
      else if("fetchResourceDepreciation".equals(action)){
                Long resourceId = new Long (api_request.getParameter("ciId"));
                if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), resourceId))
                {
                   api_response.sendRedirect("/jsp/AuthError.jsp");
                   return;
                }
                DataObject data = new DepreciationUtil().getResourceDepreciationInfo(resourceId);
                api_response.setContentType("text/xml");
                api_response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
                return;
         }
            else if("fetchCIType".equals(action)){
            		api_response.setContentType("text/plain");
                    api_response.setCharacterEncoding("UTF-8");
                    PrintWriter writer = api_response.getWriter();
                    CMDBUtil.getInstance();
                    Long ciTypeId = CMDBUtil.getCITypeIdForComponent(new Long(api_request.getParameter("productId")));
                    if(ciTypeId != null){
                     writer.print(ciTypeId);
                    }
                    else{
                        writer.print("0");
                    }
                    writer.close();
                    return;
            }
       else if("fetchVendorDetails".equals(action)){
                String vendorString = new DepreciationUtil().getXMLResponseOfCompVendorList(new Long(api_request.getParameter("componentId")));
                api_response.setContentType("text/xml");
                api_response.setCharacterEncoding("UTF-8");
                PrintWriter writer = api_response.getWriter();
                writer.print(vendorString);
                writer.close();
                return;

            }
       else if("fetchComponentIdForName".equals(action)){
              Long componentId = CommonAssetUtil.getInstance().getComponentID(api_request.getParameter("componentName"));
              api_response.setContentType("text/xml");
              api_response.setCharacterEncoding("UTF-8");
              PrintWriter writer = api_response.getWriter();
              writer.print(componentId);
              writer.close();
              return;

            }
       else if("fetchComponentTypeDetails".equals(action)){
              api_response.setContentType("text/plain");
              api_response.setCharacterEncoding("UTF-8");
              PrintWriter writer = api_response.getWriter();
              String componenType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(new Long(api_request.getParameter("componentTypeId")));
              writer.print(componenType);
              writer.close();
              return;
      }else if("select_site_associated_asset".equals(action) ) {
       Long asset_id = new Long( api_request.getParameter("assetid") );
       if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), asset_id))
       {
          api_response.sendRedirect("/jsp/AuthError.jsp");
       }
       else
       {
       DataObject dObj = AssetUtil.getInstance().getSitesDataObjectForAsset(asset_id);
        if(dObj != null && !dObj.isEmpty()){
            api_response.setContentType("text/xml");
            api_response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true);
        }
       }
       return;
      } else if("select_site_associated_dept".equals(action) ) {
            Long dept_id = new Long(api_request.getParameter("deptid"));
            if(!AssetApiUtil.getInstance().isUserAllowedForDepartment(0L, dept_id))
            {
              api_response.sendRedirect("/jsp/AuthError.jsp");
            }
            else
            {
            	DataObject dObj = AssetUtil.getInstance().getSitesDataObject(dept_id);
            	if(dObj != null && !dObj.isEmpty()){
              		api_response.setContentType("text/xml");
              		api_response.setCharacterEncoding("UTF-8");
              		Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true,null,true,"UTF-8");
            	}
            }
            return;
      }
      else if("get_associated_site_assets".equals(action) ) {
         Long ignoreAsset = null;
         if(api_request.getParameter("ignoreAssetId") != null && !api_request.getParameter("ignoreAssetId").trim().equals("")) {
           try
           {
              ignoreAsset = new Long(api_request.getParameter("ignoreAssetId"));
           } catch (Exception e) { }
         }
        Object[] sites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getLoggedInUserID(api_request)).toArray();
        DataObject dObj = AssetUtil.getInstance().getSiteAssetList(sites,ignoreAsset);
        if(dObj != null && !dObj.isEmpty()){
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data",true);
        }
        return;
      } else if("getCITypeIds".equals(action))
      {
            String[] ciTypeNames =api_request.getParameterValues("citypename");
            JSONObject respObj = new JSONObject();
          for(int i=0;i<ciTypeNames.length;i++)
          {
          	Long id =CMDBUtil.getInstance().getInternalCITypeId(ciTypeNames[i]);
          	respObj.put(ciTypeNames[i],id);
          }
          api_response.setContentType("application/json");
          api_response.setCharacterEncoding("UTF-8");
          api_response.setHeader("Content-disposition", "attachment; filename=CITypeIds.json");
          api_response.setHeader("Pragma", "public");
          api_response.setHeader("Cache-Control", "max-age=0");
          value =  respObj.toString();
          out = api_response.getWriter();
          out.print(value);
          out.close();
          return;
      }else if(action != null && "checkLoginNotification_Outgoing".equalsIgnoreCase(action)){
      	
      	JSONObject jsonResponse = new JSONObject();
      	jsonResponse.put("status","success");
      	
      	if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") && !ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured()){
      		jsonResponse.put("status","failure");
      	} 
      	
    	api_response.setContentType("application/json");
		out = api_response.getWriter();
		out.print(jsonResponse);
		out.close();
		return;
      	
      }else if("getPwdPolicy".equals(action)){
    	  api_response.setContentType("application/json");
    	  api_response.setCharacterEncoding("UTF-8");
    	  JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
    	  out = api_response.getWriter();
    	  out.print(jsonResponse);
    	  out.close();
    	  return;
      }
	  else if ("checkNewPwd".equals(action)){
        JSONObject jsonResponse = new JSONObject();
        api_response.setContentType("application/json");
        api_response.setHeader("Content-disposition", "attachment; filename=response.txt");
        api_response.setCharacterEncoding("UTF-8");
        JSONObject jsonObject = new JSONObject(api_request.getParameter("input_data"));
        String newPwd = jsonObject.getString("newPwd");
        newPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
        jsonObject.put("newPwd", newPwd);
        if (SecuritySettingsUtil.validateNewPassword(jsonObject))
            jsonResponse.put("status", "Success");
        else
            jsonResponse.put("status", "Failure");
        out = api_response.getWriter();
        out.print(jsonResponse);
        out.close();
        return;
      }
if("getHAConfig".equals(action))
{
 api_response.setCharacterEncoding("UTF-8");
 api_response.setContentType("application/json");
 java.io.PrintWriter writer = api_response.getWriter();
 logger.log(Level.INFO, "inside getHAConfig action value");
 logger.log(Level.FINE, SDPHAUtil.getInstance().getHAConfAsJSON(action).toString());
 writer.print(SDPHAUtil.getInstance().getHAConfAsJSON(action));
 writer.close();
 return;
}
if("getHAConfigrepl".equals(action))
{
 api_response.setCharacterEncoding("UTF-8");
 api_response.setContentType("application/json");
 java.io.PrintWriter writer = api_response.getWriter();
 logger.log(Level.INFO, "inside getHAConfigrepl action value");
 logger.log(Level.FINE, SDPHAUtil.getInstance().getHAConfAsJSON(action).toString());
 writer.print(SDPHAUtil.getInstance().getHAConfAsJSON(action));
 writer.close();
 return;
}
if("getHAHistory".equals(action))
{
 api_response.setCharacterEncoding("UTF-8");
 api_response.setContentType("application/json");
 java.io.PrintWriter writer = api_response.getWriter();
 writer.print(SDPHAUtil.getInstance().getHistoryForModule(api_request.getParameter("operationmode"),"desc"));
 writer.close();
 return;
}//Get details of SolarWinds server.
      else if("getSolarwindsServerDetails".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ) {
      api_response.setContentType("application/json");
      api_response.setCharacterEncoding("UTF-8");
      api_response.setHeader("Content-disposition", "attachment; filename=getSolarwindsServerDetails.json");
      JSONObject responseJSON = new SolarwindsUtil().getServerDetails();
      out = api_response.getWriter();
      out.print(responseJSON);
      out.close();
      return;
      }//Get details of NextSchedule for software metering page.
      else if("getNextScheduleForSwMetering".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ) {
       api_response.setContentType("application/json");
       api_response.setCharacterEncoding("UTF-8");
       api_response.setHeader("Content-disposition", "attachment; filename=getNextScheduleForSwMetering.json");
       JSONObject responseJSON = SoftwareMeteringUtil.getInstance().getNextScheduleForSwMetering();
       out = api_response.getWriter();
       out.print(responseJSON);
       out.close();
       return;
      }//Get details of usage details for suite installation tab.
      else if("getUsageDetailsForSuiteInstallationTab".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ) {
       api_response.setContentType("application/json");
       api_response.setCharacterEncoding("UTF-8");
       api_response.setHeader("Content-disposition", "attachment; filename=getUsageForSuiteInstallationTab.json");
       Long wsId = Long.valueOf(api_request.getParameter("wsId"));
       //Filtering the users for restricted access
       if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)) {
       		RequestDispatcher requestDispatcher = api_request.getRequestDispatcher("/jsp/AuthError.jsp");
       		requestDispatcher.forward(api_request, api_response);
       		logger.log(Level.SEVERE, "Forwarded to auth error");
       		return;
       }
       if(AssetUtil.getInstance().isDisposedORExpired(wsId.longValue())) {
   	   		api_response.sendRedirect("/jsp/AuthError.jsp");
   	   }
       Long swInfoId = Long.valueOf(api_request.getParameter("swInfoId"));
       JSONArray responseJSON = SoftwareMeteringUtil.getInstance().getUsageDetailsForSuiteInstallationTab(swInfoId, wsId);
       out = api_response.getWriter();
       out.print(responseJSON);
       out.close();
       return;
      }
      else if ("validPredefinedPassword".equals(action)) {
  	    try {
  	    	value = String.valueOf(ADUtil.getInstance().validPredefinedPassword());
	    } catch (Exception e) {
	    	value = "Error";
	    	e.printStackTrace();
	    }
 	    api_response.setContentType("text/plain");
	    api_response.setCharacterEncoding("UTF-8");
	    java.io.PrintWriter writer = api_response.getWriter();
	    writer.print(value);
	    writer.close();
	    return;
      }
      else if("getAvailMDHLicense".equals(action)){
    	  if(!(MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
    		  return;
    	  }
			JSONObject jsonResponse = ServiceDeskUtil.getInstance().getAvailableLicense();
			api_response.setContentType("application/json");
			api_response.setCharacterEncoding("UTF-8");
			out = api_response.getWriter();
			out.print(jsonResponse);
		    out.close();
	        return;
	  }
      else if("getLicenseDetails".equals(action)){
    	  if(!(MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
    		  return;
    	  }
			String licenseKey = api_request.getParameter("license_key");
                        String portalID=api_request.getParameter("helpdeskID");
                        Long helpdeskID=null;
                        if(portalID!=null){
                        helpdeskID=Long.parseLong(api_request.getParameter("helpdeskID")); }
			JSONObject jsonResponse = ServiceDeskUtil.getInstance().getLicenseDetails(licenseKey,helpdeskID);
                        api_response.setContentType("application/json");
			api_response.setCharacterEncoding("UTF-8");
			out = api_response.getWriter();
			out.print(jsonResponse);
		    out.close();
	        return;
	  }
	  else if("getZRIntegrationStatus".equals(action)) {
               api_response.setContentType("text/plain");
               value = String.valueOf(ConfigurationInterface.getInstance().getZRIntegrationStatus());
               out = api_response.getWriter();
               if(value != null){
                   out.print(value);
               }
               out.close();
               return;
            }
	  else if("readExcelFile".equals(action)){
      		api_response.setContentType("application/json");
                api_response.setCharacterEncoding("UTF-8");
                api_response.setHeader("Content-disposition", "attachment; filename=response.json");
                String excelFile = api_request.getParameter("filename");
                excelFile = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(excelFile);
                JSONObject returnObj = new JSONObject();
                if(excelFile.endsWith(".xls"))
                {
                    String base_path = SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"conf";
                    if(CommonUtil.getInstance().isFileExist(excelFile, base_path)) {
                    String file_path = base_path+File.separator+excelFile;
                    JSONArray sheetsJSON = XLSParser.parseXLSToJSON(new File(file_path));
                    returnObj.put("sheets", sheetsJSON);
                 }   
                }
      		out = api_response.getWriter();
      		out.print(returnObj);
      		return;
      }
      else if("getAdvanceTrialLicenseDetails".equals(action) && ServiceDeskUtil.getInstance().isServiceDeskBuild()){
		  out = api_response.getWriter();
		  JSONObject licenseDetails = MDHLicense.getInstance().getAdvanceTrialLicenseDetails();
		    api_response.setContentType("application/json");
		    api_response.setCharacterEncoding("UTF-8");
		    api_response.setHeader("Content-disposition", "attachment; filename=trialLicense.json");
		    out.print(licenseDetails.toString());
		    out.close();
		    return;
      }
      else if("verifyDC".equals(action)) {
      	api_response.setContentType("text/plain");
        api_response.setCharacterEncoding("UTF-8");
        boolean result = ADUtil.getInstance().checkConnectionWithAD(new JSONObject(api_request.getParameter("input_data")));
        out = api_response.getWriter();
		out.print(result);
		out.close();
		return;
      }
      else if("getAllScheduleStatus".equals(action)) {
         String allScheduledReportStatus = Boolean.FALSE.toString();
         try {
              allScheduledReportStatus = ReportDataUtil.getInstance().getReportConfigParamValue("Scheduled_Reports","Disable_All");
         }
         catch(Exception exception) {
             logger.log(Level.INFO, "Exception occurred while fetching all scheduled report status");
         }
         api_response.setHeader("Content-disposition", "attachment; filename=response.txt");
         api_response.setCharacterEncoding("UTF-8");
         api_response.setContentType("text/plain");
         out = api_response.getWriter();
         out.print(allScheduledReportStatus);
         out.close();
         return;
       }
      else if ("getCustomReportFilters".equals(action)) {
          Long reportID = Long.valueOf(api_request.getParameter("reportID"));
          Map<String, String> chartColumnDetails = new HashMap();
          String otherNegate = api_request.getParameter("otherNegate");
          if(otherNegate != null && !"".equals(otherNegate)) {
              chartColumnDetails.put("otherNegate", otherNegate);
          }
          chartColumnDetails.put(api_request.getParameter("chartXCol"), api_request.getParameter("chartXVal"));
          if(api_request.getParameter("chartYCol") != null && (!api_request.getParameter("chartYCol").equals("null") && !api_request.getParameter("chartYCol").equals(""))){
            chartColumnDetails.put(api_request.getParameter("chartYCol"), api_request.getParameter("chartYVal"));
          }
          api_response.setHeader("Content-disposition", "attachment; filename=response.json");
          api_response.setContentType("application/json");
          out = api_response.getWriter();
          out.print(ReportUtil.getInstance().getListViewJSON(reportID, chartColumnDetails));
          out.close();
          return;
      }
      else if("check_if_schedule_location_exists".equals(action)){
          String attachmentPath=api_request.getParameter("attchPath");
          File attachmentPathFile=new File(attachmentPath);
          boolean isValidPath=false;
          String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
          String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase()+File.separator;
          String serverCanonicalPath= (new File(defaultAttachmentPath).getCanonicalPath().toLowerCase())+File.separator;
          String attachPattern="^(?!.*\\.\\.).*$";
          if((Files.isDirectory(Paths.get(attachmentPath))) && 
           (SecurityUtil.matchPattern(attachmentPath, attachPattern)) && 
           (newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath)!=0)){
          	isValidPath=true;  
          }
          boolean pathAccessible = false;
          try{
        	  pathAccessible = ReportUtil.getInstance().isPathAccessible(attachmentPath);
          }
          catch(Exception e) {
        	  logger.log(Level.INFO, "Exception while validating location");
          }
          value = "{\"status\":"+pathAccessible+",\"isValidPath\":"+isValidPath+"}";
          api_response.setHeader("Content-disposition", "attachment; filename=response.json");
          api_response.setContentType("application/json");
          out = api_response.getWriter();
          out.print(new JSONObject(value));
          out.close();
          return;
      }
      else if("checkScheduleExportTypes".trim().equals(action)){
          String[] selectedReports = api_request.getParameter("reportName").toString().split(",");
          boolean isSupported = true;
          for(String report : selectedReports) {
              if (ReportUtil.getInstance().isXMLExportSupported(Long.valueOf(report)) == false) {
                  isSupported = false;
                  break;
              }
          }
         api_response.setHeader("Content-disposition", "attachment; filename=response.txt");
         api_response.setCharacterEncoding("UTF-8");
         api_response.setContentType("text/plain");
         out = api_response.getWriter();
         out.print(isSupported);
         out.close();
      }
      else {
      	api_response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
      	return;
      }

      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
   }

}

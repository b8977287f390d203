package com.adventnet.servicedesk.servlet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestScheduler;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SolarwindsUtil;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.DefaultReports;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.servicedesk.util.SDPHAUtil;
import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet that handles AJAX requests: it reads the "action" parameter and writes the matching
 * response for searches, administration, asset, software, licence, and scheduling operations.
 */
public class AJaxServlet extends HttpServlet {

  private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, " AJaxServlet's doPost called ... ");
    try {
      String action = request.getParameter("action");
      logger.log(Level.INFO, " AJaxServlet's action = " + action);
      String param = request.getQueryString();
      String search = request.getParameter("search");
      response.setCharacterEncoding("UTF-8");
      String value = null;
      if (ServiceDeskUtil.getInstance().getUserId().longValue() == -1L && !ServiceDeskUtil.getInstance().reloadCredentials(request)) {
        logger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
        request.getSession().invalidate();
        return;
      }
      if ((action != null) && (action.trim().equals("getRemoteSites"))) {

        try {
          JSONObject paramMap = new JSONObject();
          String userAgent = request.getHeader("user-Agent");
          if (userAgent != null) {
            paramMap.put("user_agent", userAgent);
          }
          String ipAddress = request.getRemoteAddr();
          if (ipAddress != null) {
            paramMap.put("ip_address", ipAddress);
          }
          JSONObject sites = ExportImportUtil.getInstance().getRemoteSites(1, paramMap);
          response.setContentType("application/json");
          PrintWriter out = response.getWriter();
          out.print(sites);
          out.close();
          return;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else if ((action != null) && (action.trim().equals("getHandshakeStatus"))) {

        try {
          Long hStatusRes = ExportImportUtil.getInstance().testConnection(request);
          hStatusRes = Long.valueOf((hStatusRes == null) || (hStatusRes.longValue() == 0L) ? 5000L : hStatusRes.longValue());
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print(hStatusRes);
          out.close();
          return;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else if ((action != null) && (action.trim().equals("showADImportProgress"))) {

        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        String operations = "";
        HttpSession httpsession = request.getSession();
        synchronized (httpsession) {

          operations = (String) httpsession.getAttribute("ADI_PROGRESS");
          httpsession.removeAttribute("ADI_PROGRESS");
        }
        String scripts = "<script>" + operations + "</script>";
        logger.log(Level.FINE, "showADImportProgress >> SCRIPTS : " + scripts);
        PrintWriter out = response.getWriter();
        out.print(scripts);
        out.close();
        return;
      } else if ("filterTechnicianBySite".equals(action)) {
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try {
          if (request.getParameter("siteId") != null) {
            Long siteId = Long.valueOf(request.getParameter("siteId"));
            if (siteId.longValue() == -2L) {
              siteId = null;
            }
            String[] tempTechIds = request.getParameterValues("alreadyAddedTechnicianIds");

            List alreadyAddedTechnicians = null;
            if ((tempTechIds != null) && (tempTechIds.length > 0)) {
              alreadyAddedTechnicians = new ArrayList(tempTechIds.length);
              for (int i = 0; i < tempTechIds.length; i++) {
                alreadyAddedTechnicians.add(Long.valueOf(tempTechIds[i]));
              }
            }
            out.print(filterTechnicianBySite(siteId, alreadyAddedTechnicians));
          } else {
            out.print(new SDResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
          }
        } catch (Exception e) {
          out.print(new SDResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
        }
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("calculateSoftwareCompliance"))) {

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        try {
          if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
            value = "compliance_running";
          } else {
            CalculateCompliance compliance = new CalculateCompliance();
            CalculateCompliance.complianceCalculatedCount = 0;
            Boolean calculateForAllSoftware = Boolean.valueOf(request.getParameter("allsoftware"));
            Long[] softwareIds = null;
            if (!calculateForAllSoftware.booleanValue()) {
              String[] tempSoftwareIds = request.getParameterValues("softwareId");
              if ((tempSoftwareIds != null) && (tempSoftwareIds.length > 0)) {
                int i = 0;
                softwareIds = new Long[tempSoftwareIds.length];
                for (String tempSoftwareId : tempSoftwareIds) {
                  softwareIds[(i++)] = Long.parseLong(tempSoftwareId);
                }
              }
              compliance.updateAllocatedDetails(softwareIds);
            } else {
              compliance.updateAllocatedDetails(null);
            }
            compliance.applySuiteScanRule(softwareIds);
            compliance.updateOverallSoftwareCompliance(softwareIds);
            value = "started";
          }
        } catch (Exception exp) {
          exp.printStackTrace();
          CalculateCompliance.complianceCalculatedCount = -1;
        }
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
      }
      if ((action != null) && (action.trim().equalsIgnoreCase("deleteSwInstallation"))) {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try {
          SDResourceBundle bnd = new SDResourceBundle(request);
          String swId = request.getParameter("swId");
          String wsIdsStr = request.getParameter("wsIds");
          value = "null";
          if ((swId != null) && (wsIdsStr != null)) {
            String[] wsIdsArr = wsIdsStr.split(",");
            Long[] wsIds = new Long[wsIdsArr.length];
            for (int i = 0; i < wsIdsArr.length; i++) {
              wsIds[i] = Long.valueOf(Long.parseLong(wsIdsArr[i].trim()));
              if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                boolean isAllowedForSingleWSId = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsIds[i]);
                if (!isAllowedForSingleWSId) {
                  throw new Exception(bnd.getString("api.validation.unauthorised"));
                }
              }
              if (AssetUtil.getInstance().isDisposedORExpired(wsIds[i].longValue())) {
                throw new Exception(bnd.getString("api.validation.unauthorised"));
              }
            }
            boolean status = AssetUtil.getInstance().deleteSoftwareForWs(wsIds, Long.valueOf(swId));
            value = status ? "true" : "false";
          }
          out.print(value);
          return;
        } catch (Exception e) {
          e.printStackTrace();
          out.print("failed : " + e.getMessage());
          out.close();
          return;
        }
      }
      if ((action != null) && (action.trim().equals("getSoftwareSiteCompliance"))) {

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        Integer siteCount = Integer.valueOf(request.getParameter("siteCount"));
        try {
          CalculateCompliance.complianceCalculatedCount = 0;
          Boolean calculateForAllSoftware = Boolean.valueOf(request.getParameter("allsoftware"));
          Long[] softwareIds = null;
          if (!calculateForAllSoftware.booleanValue()) {
            String[] tempSoftwareIds = request.getParameterValues("softwareId");
            if ((tempSoftwareIds != null) && (tempSoftwareIds.length > 0)) {
              int i = 0;
              softwareIds = new Long[tempSoftwareIds.length];
              for (String tempSoftwareId : tempSoftwareIds) {
                softwareIds[(i++)] = Long.parseLong(tempSoftwareId);
              }
            }
          }
          if (siteCount.longValue() > 0L) {
            new CalculateCompliance().updateSoftwareComplianceForSite(softwareIds, siteCount);
          }
        } catch (Exception exp) {
          exp.printStackTrace();
          CalculateCompliance.complianceCalculatedCount = -1;
        }
        PrintWriter out = response.getWriter();
        out.print("started");
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("getWorkstationScanProgress"))) {

        String key = request.getParameter("key");
        logger.log(Level.FINE, "AjaxServlet >> getWorkstationScanProgress key " + key);
        String operations = "";
        HttpSession httpsession = request.getSession();
        synchronized (httpsession) {

          operations = (String) httpsession.getAttribute("WS_SCAN_PROGRESS_" + key);
          httpsession.removeAttribute("WS_SCAN_PROGRESS_" + key);
        }
        String scripts = "<script>" + operations + "</script>";
        logger.log(Level.FINE, "getWorkstationScanProgress >> SCRIPTS : " + scripts);
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.print(scripts);
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("checkReferSite"))) {

        JSONObject object = checkReferSite(request);
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=checkReferSite.json");
        PrintWriter out = response.getWriter();
        out.print(object);
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("searchSoftware"))) {

        logger.log(Level.FINE, " Action : searchSoftware ");
        String searchParameter = null;
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
          searchParameter = (String) e.nextElement();
          if (searchParameter.indexOf("item_name_") >= 0) {
            search = request.getParameter(searchParameter);
          }
        }
        value = getAllMatchingSoftware(search);
        if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
        }
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        if (value != null) {
          out.print(value);
        } else {
          SDResourceBundle bundle = new SDResourceBundle(request);
          response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
        }
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("searchProduct"))) {

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        logger.log(Level.FINE, " Action : searchProduct ");
        String searchParameter = null;
        Long productTypeId = null;
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
          searchParameter = (String) e.nextElement();
          if (searchParameter.indexOf("item_name_") >= 0) {
            search = request.getParameter(searchParameter);
          } else if (searchParameter.indexOf("unknownItemType_") >= 0) {
            productTypeId = Long.valueOf(request.getParameter(searchParameter));
          }
        }
        value = getAllMatchingProducts(search, productTypeId);
        if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
        }
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("searchUserForPurchase"))) {

        logger.log(Level.FINE, " Purchase Action : searchUserForPurchase ");
        if ((search == null) || (search.equals(""))) {
          String[] reqName = request.getParameterValues("reqName");
          search = reqName[(reqName.length - 1)];
        }
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        value = getMatchingUsers(search, false, false, null, Boolean.valueOf(true));
        if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
        }
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("searchUserForAutoAssign"))) {

        logger.log(Level.FINE, " Auto Assign Action : searchUserForAutoAssign ");
        if ((search == null) || (search.equals(""))) {
          search = request.getParameter("reqName");
        }
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        value = getAllMatchingUsers(search, request);
        if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
        }
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("searchUserForProblem")) && (hasPermission(request))) {

        logger.log(Level.FINE, " Action : searchUserForProblem ");
        String requestFrom = request.getParameter("requestFrom");
        if ((search == null) || (search.equals(""))) {
          String[] reqName = request.getParameterValues("reqName");
          search = reqName[(reqName.length - 1)];
        }
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        value = getMatchingUsers(search, false, false, requestFrom, Boolean.valueOf(true));
        if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
        }
        response.setHeader("Content-disposition", "attachment; filename=SearchUserForProblem.json");
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("searchOBOUser"))) {
                logger.log(Level.FINE, " Action : searchOBOUser ");
                logger.log(Level.FINE, "checking for userrole to searchOBOUser access");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                String showOBOUserField="";
                String uType="";
                try{
                     showOBOUserField = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD","RequesterFeatures");
                     uType = ServiceDeskUtil.getInstance().getUserType();
                }
                catch(Exception ex)
                {
                logger.log(Level.FINE, "Error while checking status of OBOUserField");
                ex.printStackTrace();
                }
        
                if(("true".equalsIgnoreCase(showOBOUserField))&& uType.equalsIgnoreCase("Requester"))
                {
                    if ((search == null) || (search.equals(""))) {
                      String[] oboName = request.getParameterValues("oboName");
                      search = oboName[(oboName.length - 1)];
                    }
                    value = getMatchingUsers(search, false, true);
                    if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
                          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                    }
                }
                else if(uType.equalsIgnoreCase("technician")){
                    value = new SDResourceBundle(request).getString("sdp.api.change.get.nopermission");
                }
                else {
                    value = new SDResourceBundle(request).getString("sdp.common.obouser.disabled");
                }
              }
        else
        {
          if ((action != null) && (action.trim().equals("searchEditors"))) {
                logger.log(Level.FINE, " Action : searchEditors ");
                if ((search == null) || (search.equals(""))) {
                    String reqName = getFromParam(param, "reqName");
                    search = reqName;
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                value = getMatchingApprovers(search, request);
                if ((value != null) && (value.equals("<ul><li></li></ul>")))
                {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
        } else if ((action != null) && (action.trim().equals("searchMailId"))) {
          if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
            logger.log(Level.FINE, " Action : searchMailId ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            String to = request.getParameter("to");
            String ccAddress = request.getParameter("ccAddress");
            String bccAddress = request.getParameter("bccAddress");
            if ((to != null) && (!to.equals(""))) {
              search = to;
            } else if ((ccAddress != null) && (!ccAddress.isEmpty())) {
              search = ccAddress;
            } else if ((bccAddress != null) && (!bccAddress.isEmpty())) {
              search = bccAddress;
            }
            logger.log(Level.FINE, " Search for {0} ", search);
            int index = search.lastIndexOf(",");
            if (index == -1) {
              index = search.lastIndexOf(";");
            }
            if ((index != -1) && (index != search.length())) {
              search = search.substring(index + 1, search.length());
            }
            value = getMatchingMailId(search);
            if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
              value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
            }
          } } else if ("add_additional_field".equals(action)) {
          Boolean status = new SoftwareUtil().createNewAdditionalField(request);
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print("<status>" + status + "</status>");
          out.close();
          return;
        }


        if ("add_software_license_type".equals(action)) {
          String licenseType = request.getParameter("licenseType");
          Long licenseTypeId = Long.valueOf(-1L);
          if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            DataObject dObject;
            if ((request.getParameter("licenseTypeId") != null) && ("edit".equalsIgnoreCase(request.getParameter("mode")))) {

              licenseTypeId = new Long(request.getParameter("licenseTypeId"));
              DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
              ArrayList list = null;
              if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                Row row = ltypeObj.getRow("SoftwareLicenseTypes");
                Long createdBy = (Long) row.get("CREATEDBY");
                if (createdBy == null) {
                  response.setContentType("text/plain");
                  response.setCharacterEncoding("UTF-8");
                  PrintWriter out = response.getWriter();
                  out.print("<status>500</status>");
                  out.close();
                  return;
                }
              }
            }
            Long swManufacturer = new Long(request.getParameter("swManufacturer"));
            Long swInstallationType = new Long(request.getParameter("swInstallationType"));
            Long swComplianceType = new Long(request.getParameter("swComplianceType"));

            Long userAccessType = null;
            if ((request.getParameter("userAccessType") != null) && (!request.getParameter("userAccessType").trim().equals("")) && (swComplianceType.longValue() == 2L)) {
                try {
                    userAccessType = new Long(request.getParameter("userAccessType"));
                } catch (Exception e) {
                    userAccessType = null;
                }
                if ((userAccessType != null) && (userAccessType.longValue() <= 0L)) {
                    userAccessType = null;
                }
            }
            Boolean isPerpetual = request.getParameter("isPerpetual") == null ? Boolean.FALSE : Boolean.TRUE;
            Boolean isFree = request.getParameter("isFree") == null ? Boolean.FALSE : Boolean.TRUE;
            Boolean isNodeLocked = request.getParameter("isNodeLocked") == null ? Boolean.FALSE : Boolean.TRUE;
            String mode = request.getParameter("mode");
            String[] licenseOptions = request.getParameterValues("swLicenseOption");
            if ("add".equals(mode)) {
              dObject = new SoftwareUtil().addSoftwareLicenseType(licenseType, swManufacturer, swInstallationType, userAccessType, swComplianceType, isPerpetual, isFree, isNodeLocked, licenseOptions);

            } else {
              dObject = new SoftwareUtil().updateSoftwareLicenseType(licenseTypeId, licenseType, swManufacturer, swInstallationType, userAccessType, swComplianceType, isPerpetual, isFree, isNodeLocked, licenseOptions);
            }

            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            if (dObject.containsTable("SoftwareLicenseTypes")) {
              Do2XmlConverter.transform(dObject, response.getOutputStream(), "data", true);
            }
          }
          return;
        }
        if ("add_sw_mfg".equals(action)) {
          String swMfgName = request.getParameter("name");
          Long vendor = new Long(request.getParameter("swvendor"));
          String description = request.getParameter("description");
          DataObject dObj = new SoftwareUtil().addSoftwareManufacturer(swMfgName, vendor, description);
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          if (dObj.containsTable("SoftwareManufacturer")) {
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
          }
          return;
        }
        if ("change_as_managed_software".equals(action)) {
          Long swId = new Long(request.getParameter("softwareId"));
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          SDResourceBundle bnd = new SDResourceBundle(request);

          try {
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
              new SoftwareFactory().updateSoftwareType(new SoftwareRepository().getSoftwareTypeId("Managed"), new Long[]{swId});

              out.print("success");
            } else {
              out.print(bnd.getString("sdp.robo.messages.accessdenied"));
            }

          } catch (Exception exp) {
            exp.printStackTrace();
            out.print("Failure : " + bnd.getString("sdp.inventory.softwareAction.moveFailMsg"));
          }
          out.close();
          return;
        }
        if ("delete_license_types".equals(action)) {
          String[] licenseTypeIds = request.getParameterValues("licenseTypeId");
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");

          if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            SDResourceBundle bnd = new SDResourceBundle(request);

            if ((licenseTypeIds != null) && (licenseTypeIds.length > 0)) {
              int i = 0; for (int l = licenseTypeIds.length; i < l; i++) {
                DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(Long.valueOf(licenseTypeIds[i]));
                if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                  Row row = ltypeObj.getRow("SoftwareLicenseTypes");
                  Long createdBy = (Long) row.get("CREATEDBY");
                  if (createdBy == null) {
                    response.setStatus(500);
                    response.setContentType("text/html");
                    response.setCharacterEncoding("UTF-8");
                    return;
                  }
                }
              }
              PrintWriter out = response.getWriter();
              out.print("<data>");
              try {
                new SoftwareUtil().deleteLicenseTypes(licenseTypeIds);
                out.print("<status>200</status>");
              } catch (Exception ex) {
                out.print("<status>400</status>");
                out.print("<message>" + bnd.getString("sdp.admin.software.licensetype.deleteltype") + "</message>");
              }
              out.print("</data>");
              out.close();
              return;
            }
          }
          return;
        }
        if ("update_software_desc".equals(action)) {
          Long swId = new Long(request.getParameter("swId"));
          String desc = request.getParameter("description");
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try
          {
            UpdateQuery uquery = new UpdateQueryImpl("SoftwareList");
            uquery.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0));

            uquery.setUpdateColumn("DESCRIPTION", desc);
            ResourcesUtil.getInstance().update(uquery);
            out.print("success");
          } catch (Exception e) {
            e.printStackTrace();
            out.print("Failure : " + e.getMessage());
          }
          out.close();
          return;
        }
        if ("get_site_associated_dept".equals(action)) {
          Long dept_id = new Long(request.getParameter("deptid"));
          DataObject dObj = AssetUtil.getInstance().getSitesDataObject(dept_id);
          if ((dObj != null) && (!dObj.isEmpty())) {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
          }
          return;
        }
        if ("isAssetCIType".equals(action)) {
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          if (CMDBUtil.getInstance().isAsset(new Long(request.getParameter("ciTypeId")))) {
            out.print("yes");
          } else {
            out.print("no");
          }
          out.close();
          return;
        }
        if (("get_associated_user_dept".equals(action)) && ((hasPermission(request)) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")))) {

          Long userId = new Long(request.getParameter("userId"));
          Long siteId = null;
          if ((request.getParameter("siteId") != null) && (!"".equals(request.getParameter("siteId")))) {
            siteId = new Long(request.getParameter("siteId"));
          }
          DataObject dObj = AssetUtil.getInstance().getUserDepartment(userId, siteId);
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");

          if (!dObj.isEmpty()) {
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
          }
          return;
        }
        if ("get_associated_user_dept_for_assets".equals(action)) {
          Long userId = new Long(request.getParameter("userId"));
          Long siteId = null;
          Long deptId = null;
          String siteName = null;
          String deptName = null;
          Boolean isLoggedUserAllowedForUser = Boolean.valueOf(false);
          if (!AssetApiUtil.getInstance().isLoggedUserAllowedForUser(userId)) {
            response.sendRedirect("/jsp/AuthError.jsp");
          }
          DataObject dObj = AssetUtil.getInstance().getUserDepartment(userId, null);
          try {
            if (dObj.containsTable("DepartmentDefinition")) {
              Row deptRow = dObj.getFirstRow("DepartmentDefinition");
              deptId = (Long) deptRow.get("DEPTID");
              deptName = (String) deptRow.get("DEPTNAME");
              siteId = (Long) deptRow.get("SITEID");

            }

          } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching department details");
          }
          try {
            if (dObj.containsTable("SDOrganization")) {
              Row siteRow = dObj.getFirstRow("SDOrganization");
              siteName = (String) siteRow.get("NAME");
            }

          } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching site details");
          }
          if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
            if ((sites != null) && (sites.size() > 0) && (sites.contains(siteId))) {
              isLoggedUserAllowedForUser = Boolean.valueOf(true);
            }
          } else {
            isLoggedUserAllowedForUser = Boolean.valueOf(true);
          }
          JSONObject responseJSON = new JSONObject();
          responseJSON.put("department", new JSONObject().put("id", deptId).put("name", deptName));
          responseJSON.put("site", new JSONObject().put("id", siteId).put("name", siteName));
          responseJSON.put("isLoggedUserAllowedForUser", isLoggedUserAllowedForUser.booleanValue());
          response.setContentType("application/json");
          response.setCharacterEncoding("UTF-8");
          response.setHeader("Content-disposition", "attachment; filename=associatedSitesofUser.json");
          PrintWriter out = response.getWriter();
          out.print(responseJSON);
          out.close();
          return;
        }
        if ("fetchVendorCurrency".equals(action)) {
          JSONObject currencyDetails = new CurrencyUtil().getVendorCurrencyInfo(new Long(request.getParameter("vendorId")));
          response.setContentType("application/json");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print(currencyDetails);
          out.close();
          return;
        }
        if ("fetchBaseCurrency".equals(action)) {
          JSONObject baseCurrencyJson = new CurrencyUtil().getBaseCurrencyJson();
          response.setContentType("application/json");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print(baseCurrencyJson);
          out.close();
          return;
        }
        if (("add_new_vendor".equals(action)) && (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AddingNewVendor"))) {
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print("<result>");
          try {
            String vendor = request.getParameter("vendorName");
            String vendorCurrencyID = request.getParameter("vendorCurrency");
            if ("otherCurrencyDiv".equals(request.getParameter("currencyDiv"))) {
              new CurrencyUtil().addNewFrequentCurrency(Long.valueOf(vendorCurrencyID), request.getParameter("currencySymbol"), Double.valueOf(request.getParameter("currencyExchangeRate")));
            }
            String door = request.getParameter("doorNo");
            String street = request.getParameter("street");
            String landmark = request.getParameter("landMark");
            String city = request.getParameter("city");
            String pcode = request.getParameter("postalCode");
            String state = request.getParameter("state");
            String country = request.getParameter("country");
            String contactPerson = request.getParameter("contactPerson");
            String phone = request.getParameter("phone");
            String fax = request.getParameter("fax");
            String emailId = request.getParameter("email");
            VendorDefForm vendorForm = new VendorDefForm();
            if (vendor != null) {
              vendorForm.setOrganizationName(vendor);
            }
            if (vendorCurrencyID != null) {
              vendorForm.setVendorCurrency(vendorCurrencyID);
            }
            if (door != null) {
              vendorForm.setDoorNumber(door);
            }
            if (street != null) {
              vendorForm.setStreet(street);
            }
            if (landmark != null) {
              vendorForm.setLandmark(landmark);
            }
            if (city != null) {
              vendorForm.setCity(city);
            }
            if (pcode != null) {
              vendorForm.setPostalCode(pcode);
            }
            if (state != null) {
              vendorForm.setState(state);
            }
            if (country != null) {
              vendorForm.setCountry(country);
            }
            if (emailId != null) {
              vendorForm.setOrganizationEmail(emailId);
            }
            if (phone != null) {
              vendorForm.setOrganizationPhone(phone);
            }
            if (fax != null) {
              vendorForm.setOrganizationFax(fax);
            }
            if (contactPerson != null) {
              vendorForm.setContactPerson(contactPerson);
            }
            vendorForm.setOrganizationDesc("");
            DataObject vendorObj = VendorUtil.getInstance().addVendorInfo(vendorForm);
            if (vendorObj.containsTable("SDOrganization")) {
              Row orgRow = vendorObj.getFirstRow("SDOrganization");
              out.print("<status>200</status>");
              out.print("<org_id>" + orgRow.get("ORG_ID") + "</org_id>");
              out.print("<org_name>" + XSSEncoder.getInstance().encodeXML((String) orgRow.get("NAME")) + "</org_name>");
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            String message = ex.getMessage();
            SDResourceBundle bnd = new SDResourceBundle(request);
            if ((message != null) && (message.indexOf("Exception occured while inserting rows") >= 0)) {
              message = bnd.getString("sdp.purchase.newvendor.exists");
            } else {
              message = bnd.getString("sdp.purchase.newvendor.errmsg");
            }
            out.print("<status>500</status>");
            out.print("<error>" + message + "</error>");
          }
          out.print("</result>");
          out.close();
          return;
        }
        if ("loadOUsTree".equals(action)) {


          response.setContentType("text/html");
          response.setCharacterEncoding("UTF-8");
          String domainName = request.getParameter("domainName");
          boolean isRefresh = (Boolean.valueOf(request.getParameter("isRefresh"))).booleanValue();
          String objectType = request.getParameter("objectType");
          String serverName = "";

          String userName = "";
          String userPassword = "";
          DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);
          if (!dObject.isEmpty()) {
            if (dObject.containsTable("SDActiveDirectoryInfo")) {
              Row row = dObject.getFirstRow("SDActiveDirectoryInfo");
              serverName = (String) row.get("SERVER_NAME");
            }

            if (dObject.containsTable("PasswordInfo")) {
              Row row = dObject.getFirstRow("DomainLoginInfo");
              userName = (String) row.get("DOMAINLOGINNAME");
            }
            if (dObject.containsTable("PasswordInfo")) {
              Row row = dObject.getFirstRow("PasswordInfo");
              userPassword = (String) row.get("DOMAINPASSWORD");
            }
          }
          OUImporter ouImporter = new OUImporter(domainName, serverName, userName, userPassword, objectType, isRefresh);
          value = ouImporter.startOUImport();

        }
        else if (action.equalsIgnoreCase("hideAgentUpgradeMsg")) {
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try {
            AssetUtil.getInstance().hideAgentUpgradeMsgForCurrentUser();
            out.print("success");
          } catch (Exception e) {
            e.printStackTrace();
            out.print("Failure : " + e.getMessage());
          }
          out.close();
          return;
        }
        else if (action.equalsIgnoreCase("hideAgenthttpsModeMsg")) {
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try {
            AssetUtil.getInstance().hideAgenthttpsMsgForCurrentUser();
            out.print("success");
          } catch (Exception e) {
            e.printStackTrace();
            out.print("Failure : " + e.getMessage());
          }
          out.close();
          return;
        }
        else if ((action != null) && (action.trim().equals("searchTech"))) {

          logger.log(Level.FINE, " Action : searchTech ");
          if ((search == null) || (search.equals(""))) {
            String techName = request.getParameter("techName");
            search = techName;
          }
          logger.log(Level.INFO, " Search for {0} ", search);
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          value = getMatchingUsers(search, true, false);
          if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
            value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
          }
        }
        else {
          if ((action != null) && (action.trim().equals("get_allCITypes"))) {

            logger.log(Level.FINE, " Action : get_allCITypes ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            Criteria baseEleCr = new Criteria(Column.getColumn("CIType", "TYPENAME"), "Base Element", 1);

            DataObject data = CMDBUtil.getInstance().getAllCITypesDO(baseEleCr);
            Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
            return;
          }
          if ((action != null) && (action.trim().equals("get_associated_deptsite_users"))) {

            logger.log(Level.FINE, " Action : get_associated_deptsite_users ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            Object[] sites = null;
            Map keyMap = null;
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
              keyMap = AssetUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));

              sites = keyMap.keySet().toArray();
            }
            DataObject data = AssetUtil.getInstance().getSiteDeptList(sites);
            logger.log(Level.INFO, ": data dept {0} {1}", new Object[]{data, sites});


            if (!data.isEmpty()) {
              setDepartmentWithSites(data, keyMap, response);
            }
            return;
          }
          if ((action != null) && (action.trim().equals("get_associated_region_users"))) {

            logger.log(Level.FINE, " Action : get_associated_region_users ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            DataObject data = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getUserRegionsAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request));

            logger.log(Level.INFO, ": Data Region{0}", new Object[]{data});
            if (!data.isEmpty()) {
              Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
            }
            return;
          }
          if ((action != null) && (action.trim().equals("get_associated_sites_users"))) {

            logger.log(Level.FINE, " Action : get_associated_sites_users ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            DataObject data = ServiceDeskUtil.getInstance().getUserSitesAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Assets");

            Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
            return;
          }
          if ((action != null) && (action.trim().equals("getWOListViewCount"))) {

            String countValue = "false";
            HttpSession httpsession = request.getSession();
            SelectQuery countSql = (SelectQuery) httpsession.getAttribute("WOLISTVIEW_COUNT_QUERY");
            if (ServiceDeskUtil.isMSPOrSCP())
            {
              countSql = (SelectQuery) ServiceDeskUtil.getInstance().getFromLocalCache("WOLISTVIEW_COUNT_QUERY", request);
            }
            logger.log(Level.INFO, "countSql : " + countSql);
            List tableList = countSql.getTableList();
            Column countCol = null;
            for (int i = 0; i < tableList.size(); i++) {
              Table sqlTable = (Table) tableList.get(i);
              if (sqlTable.getTableName().equalsIgnoreCase("WORKORDER")) {
                countCol = new Column("wo", "WORKORDERID").count();
                break;
              }
              if (sqlTable.getTableName().equalsIgnoreCase("AaaUserContactInfo")) {
                countCol = Column.getColumn("AaaUser", "USER_ID").count();
                break;
              }
            }
            List selectColumns = countSql.getSelectColumns();
            for (int i = selectColumns.size() - 1; i >= 0; i--) {
              countSql.removeSelectColumn(i);
            }
            List sortColumns = countSql.getSortColumns();
            for (int i = sortColumns.size() - 1; i >= 0; i--) {
              countSql.removeSortColumn(i);
            }
            List groupByColumns = countSql.getGroupByColumns();
            for (int i = groupByColumns.size() - 1; i >= 0; i--) {
              countSql.removeGroupByColumn(i);
            }
            countCol.setColumnAlias("Count");
            countSql.addSelectColumn(countCol);
            countSql.setRange(new Range(1, 0));
            logger.log(Level.INFO, "countSql : " + RelationalAPI.getInstance().getSelectSQL(countSql));


            CVTableModel model = getTableModel(countSql);
            Integer totalCount = Integer.valueOf(0);
            if (model != null) {
              totalCount = (Integer) model.getValueAt(0, 0);
            }
            countValue = Integer.toString(totalCount.intValue());
            logger.log(Level.INFO, "getWOListViewCount : " + countValue);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(countValue);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("getDefaultReportQuery"))) {

            String reportID = request.getParameter("reportID");
            DefaultReports reportObject = new DefaultReports();
            String fromDate = request.getParameter("fromDate");
            String toDate = request.getParameter("toDate");
            String sqlString = reportObject.processReportRequest(reportID, fromDate, toDate);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(sqlString);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("changeAllScheduleStatus"))) {

            boolean userContainsSDAdminRole = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            if (userContainsSDAdminRole) {
              String allScheduledReportStatus = Boolean.valueOf(request.getParameter("allScheduledReportStatus")).toString();
              try
              {
                ReportDataUtil.getInstance().updateReportConfigParamValue("Scheduled_Reports", "Disable_All", allScheduledReportStatus);

                String status = allScheduledReportStatus.equalsIgnoreCase(Boolean.TRUE.toString()) ? "Suspended" : "Reinstated";
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", "All Scheduled Report Status Changed To: " + status + "\nAction Performed By: " + ServiceDeskUtil.getInstance().getUserName(), "Changing Status initiated", 2, 2);
              }
              catch (Exception exception) {
                logger.log(Level.INFO, "Exception occurred while change all scheduled report status");
              }


              response.setHeader("Content-disposition", "attachment; filename=response.txt");
              response.setCharacterEncoding("UTF-8");
              response.setContentType("text/plain");
              PrintWriter out = response.getWriter();
              out.print(allScheduledReportStatus);
              out.close();
            }
            return;
          }
          if ((action != null) && (action.trim().equals("changeReportScheduleStatus"))) {

            String scheduleId = request.getParameter("instance_id");
            String scheduleStatus = request.getParameter("report_status");
            boolean actionStatus = false;
            try {
              ReportRequestScheduler rrs = new ReportRequestScheduler();
              rrs.changeScheduleStatus(Long.valueOf(scheduleId), Long.valueOf(scheduleStatus));
              actionStatus = true;
            } catch (Exception exception) {
              logger.log(Level.INFO, "Exception occurred while fetching all scheduled report status");
              exception.printStackTrace();
            }
            response.setHeader("Content-disposition", "attachment; filename=response.txt");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(actionStatus);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("fetchWSNameForServiceTag"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String scannedWSName = new POUtil().fetchValidWsNameForServiceTag(request.getParameter("ser_Tag"));
            out.print(scannedWSName);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("fetchSerTagForScanWS"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String ser_Tag = new POUtil().getSerTagForWSName(request.getParameter("scan_wsName"));
            out.print(ser_Tag);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("serTagCheckForReceive"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            Vector duplicateSerTags = new POUtil().getAllDuplicateSerTags(request.getParameter("serTags"));
            if (duplicateSerTags.size() > 0) {
              str = duplicateSerTags.toString();
            }
            out.print(str);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("checkInactiveServices"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            ArrayList<String> inactiveServicesName = VendorServicesUtil.getInstance().getAllInActiveServices((String[]) request.getParameterValues("serviceNames"));
            if ((inactiveServicesName != null) && (inactiveServicesName.size() > 0)) {
              str = inactiveServicesName.toString().replaceAll("[\\s\\[\\]]", "");
            }
            out.print(str);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("checkUnManagedSoftware"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            ArrayList<String> unManagedSoftwareName = new PurchaseRequestRepository().getUnManagedSoftware((String[]) request.getParameterValues("softwareNames"));
            if ((unManagedSoftwareName != null) && (unManagedSoftwareName.size() > 0)) {
              str = unManagedSoftwareName.toString().replaceAll("[\\s\\[\\]]", "");
            }
            out.print(str);
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("deleteWidgetFromDashboard"))) {

            Long reportID = Long.valueOf(request.getParameter("reportId"));
            Long widgetId = Long.valueOf(request.getParameter("widgetId"));
            String msg = "Success";
            try {
              WidgetUtil.getInstance().deleteWidget(widgetId, reportID);
            } catch (Exception ex) {
              msg = ex.getMessage();
              ex.printStackTrace();
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            PrintWriter out = response.getWriter();
            out.print(msg);
            out.close();
            return;
          }
          if ((ServiceDeskUtil.isMSPOrSCP()) && ("get_User_Info".equals(action))) {

            logger.log(Level.INFO, " Ctrl is here :: {0}", action);
            String requesterId = request.getParameter("requesterId");
            StringBuffer output = new StringBuffer("{\"userDetails\": [{");
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {

              String accountName = MSPFactory.getAccountUtil().getRequesterAccountName(Long.parseLong(requesterId));
              output.append("\"accountName\":\"").append(XSSEncoder.getInstance().encodeHTML(accountName)).append("\",");
              logger.log(Level.INFO, " accountName :: {0}", accountName);
            }
            String siteName = ServiceDeskUtil.getInstance().getRequesterSiteName(Long.parseLong(requesterId));
            output.append("\"siteName\":\"" + XSSEncoder.getInstance().encodeHTML(siteName) + "\"}");
            logger.log(Level.INFO, " siteName :: {0}", siteName);
            output.append("]}");
            response.setContentType("text/x-json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(output.toString().replaceAll("&", "&"));
            out.close();
            return;
          }
          if ((action != null) && (action.trim().equals("check_if_attachment_path_exists"))) {

            String attachmentPath = request.getParameter("attchPath");
            File attachmentPathFile = new File(attachmentPath);
            boolean isValidPath = false;
            String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
            String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase() + File.separator;
            String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
            String attachPattern = "^(?!.*\\.\\.).*$";
            if ((SecurityUtil.matchPattern(attachmentPath, attachPattern)) && ((newCanonicalPath.equals(serverCanonicalPath)) || (newCanonicalPath.indexOf(serverCanonicalPath) != 0))) {
              isValidPath = true;
            }
            String testFile = "checkForPresence";
            Boolean pathAccessible = Boolean.valueOf(false);
            File checkIfPresent = null;
            try {
              checkIfPresent = new File(attachmentPath + File.separator + testFile);
              if ((isValidPath) && (attachmentPathFile.exists()) && (checkIfPresent.mkdirs())) {
                checkIfPresent.delete();
                pathAccessible = Boolean.valueOf(true);
              } else {
                pathAccessible = Boolean.valueOf(false);
              }
            } catch (Exception e) {
              pathAccessible = Boolean.valueOf(false);
            }
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            value = "{\"status\":" + pathAccessible + ",\"isValidPath\":" + isValidPath + "}";
          }
          else if ("hideReportInfoPanel".equals(action)) {
            String isInfoPanelHidden = ServiceDeskUtil.getInstance().getUserPreference(request, "Hide_Report_Info_Panel");
            if (!"true".equals(isInfoPanelHidden)) {
              ServiceDeskUtil.getInstance().setUserPreference(request, "Hide_Report_Info_Panel", "true");
            }
          }
          else {
            if ("saveAD".equals(action)) {
              JSONObject FulljsonResponse = new JSONObject();
              JSONObject DeljsonResponse = new JSONObject();
              JSONObject mergedJSON = new JSONObject();

              if (ADUtil.getInstance().validateInput("saveAD", request)) {
                try {
                  String scheduleStr = request.getParameter("schedule");
                  Boolean schedule = Boolean.parseBoolean(scheduleStr);

                  String dateStr = null;
                  Long date = null;
                  String startdate = null;
                  if ("true".equals(scheduleStr)) {
                    dateStr = request.getParameter("scheduleDays");
                    date = Long.parseLong(dateStr);
                    startdate = request.getParameter("scheduleDate");
                  }
                  FulljsonResponse = ADUtil.getInstance().updateSchedule(schedule, date, startdate, request, "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");


                  if ((FulljsonResponse.has("status")) && (FulljsonResponse.get("status").equals("Success"))) {
                    DeljsonResponse = ADUtil.getInstance().updateSchedule(schedule, null, null, request, "ADDeltaUserSyncTemplate", "ADDeltaUserSyncSchedule");
                  }

                  mergedJSON = new JSONObject(FulljsonResponse, JSONObject.getNames(FulljsonResponse));

                  if (!DeljsonResponse.isEmpty()) {
                    for (String key : JSONObject.getNames(DeljsonResponse)) {
                      mergedJSON.put(key, DeljsonResponse.get(key));
                    }
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  mergedJSON.put("status", "Failure");
                  mergedJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.save.failure"));
                }
              } else {
                mergedJSON.put("status", "Failure");
                mergedJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
              }

              response.setContentType("application/json");
              PrintWriter out = response.getWriter();
              out.print(mergedJSON);
              out.close();
              return;
            }
            if ("userDeleteSettings".equals(action)) {
              JSONObject jsonResponse = new JSONObject();

              if (ADUtil.getInstance().validateInput("userDeleteSettings", request)) {
                try {
                  String deleteSyncStr = request.getParameter("deleteSync");

                  Boolean deleteSync = Boolean.parseBoolean(deleteSyncStr);
                  String deleteOption = request.getParameter("deleteOption");
                  String delSchedule = request.getParameter("delSchedule");
                  String delScheduleDays = request.getParameter("delScheduleDays");
                  String delScheduleDate = request.getParameter("delScheduleDate");

                  jsonResponse = ADUtil.getInstance().updateDeleteUserSettings(deleteSync, deleteOption, request, Boolean.parseBoolean(delSchedule), delScheduleDays, delScheduleDate);
                }
                catch (Exception e) {
                  e.printStackTrace();
                  jsonResponse.put("status", "Failure");
                  jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.addelete.save.failure"));
                }
              } else {
                jsonResponse.put("status", "Failure");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
              }

              response.setContentType("application/json");
              PrintWriter out = response.getWriter();
              out.print(jsonResponse);
              out.close();
              return;
            }
            if ("saveLdapSchedule".equals(action)) {
              JSONObject jsonResponse = new JSONObject();
              response.setCharacterEncoding("UTF-8");
              if (SDDataManager.getInstance().isDemoBuild()) {
                jsonResponse.put("status", "Failure");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"));
              }
              else {
                try {
                  String ldapSchedule = request.getParameter("ldapSchedule");
                  String ldapScheduleDays = request.getParameter("ldapScheduleDays");
                  String ldapScheduleDate = request.getParameter("ldapScheduleDate");
                  jsonResponse = ADUtil.getInstance().updateLdapSchedule(request, Boolean.parseBoolean(ldapSchedule), ldapScheduleDays, ldapScheduleDate);
                }
                catch (Exception e) {
                  e.printStackTrace();
                  jsonResponse.put("status", "Failure");
                  jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.addelete.save.failure"));
                }
              }

              response.setContentType("application/json");
              PrintWriter out = response.getWriter();
              out.print(jsonResponse);
              out.close();
              return;
            }
            if ("disable_ADScheduleUpdateBanner".equals(action)) {
              try {
                ADUtil.getInstance().updateADConfig("SHOW_BANNER", "false");
              } catch (Exception e) {
                Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, "Exception occured while disabling schedule banner");

                e.printStackTrace();
              }
              return;
            }
            if ("saveAdAuth".equals(action)) {
              JSONObject jsonResponse = new JSONObject();

              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");

              try
              {
                jsonResponse = ADUtil.getInstance().saveAD(request);
              } catch (Exception e) {
                e.printStackTrace();
                jsonResponse.put("status", "Failure");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adsso.save.failure"));
              }

              PrintWriter out = response.getWriter();
              out.print(jsonResponse);
              out.close();
              return;
            }
            if (action.equalsIgnoreCase("hidePortUsedMsg")) {
              response.setContentType("text/xml");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              try {
                ServiceDeskUtil.getInstance().setUserPreference(request, WebRemoteUtil.wrPortUsed, "true");
                out.print("success");
              } catch (Exception e) {
                e.printStackTrace();
                out.print("Failure : " + e.getMessage());
              }
              out.close();
              return;
            }
            if ("laPassSettings".equals(action)) {
              JSONObject jsonResponse = new JSONObject();

              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");

              if (SDDataManager.getInstance().isDemoBuild()) {
                jsonResponse.put("status", "Failure");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"));
              }
              else {
                jsonResponse = ServiceDeskUtil.getInstance().getUpdateLocalAuthPass(request);
              }

              PrintWriter out = response.getWriter();
              out.print(jsonResponse);
              out.close();
              return;
            }
            if ("reconcile".equals(action)) {
              response.setContentType("text/xml");
              response.setCharacterEncoding("UTF-8");
              PrintWriter pout = response.getWriter();
              String r1 = request.getParameter("resource1");
              String r2 = request.getParameter("resource2");
              String assetType = request.getParameter("assetType");
              SDResourceBundle bnd = new SDResourceBundle(request);
              try {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {

                  Boolean isUserAllowedToViewAsset1 = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(r1));

                  Boolean isUserAllowedToViewAsset2 = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(r2));
                  if (!(isUserAllowedToViewAsset1.booleanValue() & isUserAllowedToViewAsset2.booleanValue())) {
                    throw new Exception("user.permission.reconcile.site");
                  }

                }

                Long resource1 = CMDBUtil.getInstance().getResourceID(Long.parseLong(r1));
                Long resource2 = CMDBUtil.getInstance().getResourceID(Long.parseLong(r2));
                AssetUtil.getInstance().reconcile(resource1, resource2, assetType);
              } catch (Exception e) {
                e.printStackTrace();
                String message = e.getMessage();
                try {
                  message = bnd.getString(message);
                }
                catch (Exception localException1) {}

                pout.print("<result>");
                pout.print("<status>500</status>");
                pout.print("<error>" + message + "</error>");
                pout.print("</result>");
                pout.close();
              }

              pout.print("<result>");
              pout.print("<status>200</status>");

              pout.print("<message>" + bnd.getString("ae.po.reconcile.success") + "</message>");
              pout.print("</result>");
              pout.close();
              return;
            }
            if ("sendAMSRenewalMail".equalsIgnoreCase(action.trim())) {

              response.setContentType("text/plain");
              if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

                String cause = "-";
                int type = 0;
                String message = "-";
                Wield wield = Wield.getInstance();
                ConcurrentHashMap users = ServiceDeskUtil.getInstance().getLicenseProperties();
                Properties licenseDetails = Wield.getInstance().getModuleProperties("LicenseDetails");
                String logTitle = "";
                String licensedetails = "";
                String contentType = "text/html";
                String toAddress = "renewals@vendor.example";
                String comments = request.getParameter("notes");
                String emails = request.getParameter("mail");
                String mailType = request.getParameter("type");

                licensedetails = "<br><table><tr><th align=\"left\"><b>LicenseID</th><td>:</td><td>" + licenseDetails.getProperty("LicenseID") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Name</th><td>:</td><td>" + Wield.getInstance().getUserName() + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>EmailID</th><td>:</td><td>" + licenseDetails.getProperty("PrimaryContact") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>CompanyName</th><td>:</td><td>" + wield.getCompanyName() + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Number Of Technicians</th><td>:</td><td>" + users.get("NoOfUsers") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Number Of Nodes</th><td>:</td><td>" + users.get("NoOfDevices") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Edition</th><td>:</td><td>" + wield.getLicenseTypeString() + "</td></tr>";
                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Add-Ons</th><td>:</td><td>" + LicenseReminderUtil.getInstance().getAddOns() + "</td></tr>";

                String commentsHtml = comments != null ? XSSEncoder.getInstance().encodeHTML(comments) : null;
                licensedetails = licensedetails + "<tr style='vertical-align:top;'><th align=\"left\"><b>Comments</th><td style='vertical-align:top;'>:</td><td style='word-wrap: break-word; width: 40em; vertical-align:top;'>" + commentsHtml + "</td></tr></table>";

                if ("updateAMS".equals(mailType)) {

                  String title = "Need AMS as XML for ServiceDeskPlus";

                  String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; We are willing to get AMS as XML file. Consider this email as a request for AMS XML file and provide us the AMS. Mentioned below are our license details.<br>";
                  description = description + licensedetails + "</body></html>";

                  try {
                    String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, emails, contentType);
                    if (messageID != null) {
                      value = "success";
                      type = 2;
                      message = "Request for AMS XML file has been sent successfully.\n";
                    }
                  } catch (ServiceDeskException sde) {
                    Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, "Exception occured while sending mail", new Object[]{Integer.valueOf(sde.getErrorCode()), sde.getMessage()});

                    sde.printStackTrace();
                    value = "failed";
                    type = 1;
                    cause = sde.getLocalizedMessage();
                    message = "Request for AMS XML file has failed to send.\n";
                  }
                  catch (Exception ex) {
                    Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, "Exception occured", ex.getMessage());
                    value = "failed";
                    type = 1;
                    cause = ex.getLocalizedMessage();
                    message = "Request for AMS XML file has failed to send.\n";
                  }
                  message = message + "CC Address : " + emails + ",\n" + "Comments : " + comments;

                  logTitle = "Update AMS";
                } else if ("renewAMS".equals(mailType)) {
                  try
                  {
                    String days = String.valueOf(wield.getRemainingDaysForModule("AMS"));
                    String messageContent;
                    if (Integer.valueOf(days).intValue() > 0) {
                      messageContent = "is about to expire in " + days + " days";
                    } else if (Integer.valueOf(days).intValue() == 0) {
                      messageContent = "expires today";
                    } else {
                      messageContent = "has expired";
                    }
                    String title = "AMS Renewal for ServiceDesk Plus ";
                    String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; AMS license for our ServiceDesk Plus application " + messageContent + ". We would like to renew the license for the same. Mentioned below are our license details.<br>";
                    description = description + licensedetails + "</body></html>";
                    String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, emails, contentType);
                    if (messageID != null) {
                      value = "success";
                      type = 2;
                      message = "AMS License Renewal Request has been sent successfully.\n";
                    }
                  }
                  catch (ServiceDeskException sde) {
                    Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, "Exception occured while sending mail", new Object[]{Integer.valueOf(sde.getErrorCode()), sde.getMessage()});

                    sde.printStackTrace();
                    value = "failed";
                    type = 1;
                    cause = sde.getLocalizedMessage();
                    message = "AMS License Renewal Request has failed to send.\n";
                  }
                  catch (Exception ex) {
                    Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, "Exception occured", ex.getMessage());
                    value = "failed";
                    type = 1;
                    cause = ex.getLocalizedMessage();
                    message = "AMS License Renewal Request has failed to send.\n";
                  }
                  message = message + "CC Address : " + emails + ",\n" + "Comments : " + comments;

                  logTitle = "AMS Renewal";
                }

                ServiceDeskUtil.getInstance().populateSystemLog(logTitle, "-", message, cause, type, 4);
              }
              else {
                value = "Not Authorized";
              }

              PrintWriter out = response.getWriter();
              out.print(value);
              out.close();
              return;
            }
            if ("hideAMSUpdateBand".equals(action.trim())) {

              response.setContentType("text/plain");
              if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                try {
                  GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AMSUpdateBand", "LicenseReminder", "false");

                  value = "success";
                }
                catch (Exception ex) {
                  Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, "Exception occurs while updating AMSUpdateBand parameter in DB");

                  ex.printStackTrace();
                }
              }
              else {
                value = "Not Authorized";
              }

              PrintWriter out = response.getWriter();
              out.print(value);
              out.close();
              return;
            }
            if ("getPrivacySettings".equals(action)) {
              JSONObject jsonResponse = new JSONObject();
              JSONObject gdprObj = new JSONObject();

              gdprObj.put("GDPR_COMPLIANCE_ENABLED", PIIUtil.getInstance().getGDPRStatus_User());
              jsonResponse.put("GDPR", gdprObj);
              value = jsonResponse.toString();
            }
            else if ("disableAdminAuditScheduleBanner".equals(action)) {
              GlobalConfigUtil.getInstance().updateGlobalConfigValue("BANNER_PREVIEW", "ADMIN_HISTORY", "false");

            }
            else if ("getFileProtectionSettings".equals(action)) {
              JSONObject jsonResponse = new JSONObject();
              JSONObject gdprObj = new JSONObject();
              gdprObj.put("FILE_PROTECTION_ENABLED", Boolean.parseBoolean(PIIUtil.getInstance().isFileProtectionRequired()));

              gdprObj.put("FILE_PROTECTION_PASSWORD", PIIUtil.getInstance().getCommonFileProtectPassword());
              jsonResponse.put("GDPR", gdprObj);
              value = jsonResponse.toString();
            }
            else if ("updatePrivacySettings".equals(action)) {
              JSONObject statusObj = new JSONObject();

              String privacySettings = request.getParameter("PrivacySettings");
              JSONObject privacyObj = new JSONObject(privacySettings);
              privacyObj = privacyObj.getJSONObject("PRIVACYSETTINGS");
              JSONObject gdprObj = privacyObj.getJSONObject("GDPR");
              try {
                statusObj.put("STATUS", PIIUtil.getInstance().updateGDPRSettings(gdprObj));
              } catch (Exception e) {
                statusObj.put("STATUS", false);
              }
              value = statusObj.toString();
            }
            else if ("updateFileProtectionSettings".equals(action)) {
              String filePrtoectSettings = request.getParameter("FileProtectionSettings");
              JSONObject fileProtect = new JSONObject(filePrtoectSettings);
              fileProtect.put("FILE_PROTECTION_PASSWORD", com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(fileProtect.getString("FILE_PROTECTION_PASSWORD")));

              boolean fileProtectStatus;
              try {
                PIIUtil.getInstance().saveFileProtectData(fileProtect);
                fileProtectStatus = true;
              } catch (Exception e) {
                fileProtectStatus = false;
                logger.log(Level.SEVERE, "Exception while updating file protection settings");
                e.printStackTrace();
              }
              JSONObject responseObj = new JSONObject();
              if (fileProtectStatus) {
                responseObj.put("status", "success");
              }
              else {
                responseObj.put("status", "failure");
              }
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              out.write(responseObj.toString());
              out.close();
            }
            else if ((action != null) && (action.trim().equals("fetchProductWithDoubleValue"))) {

              response.setContentType("text/plain");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              String message = new POUtil().fetchProductWithDoubleValue((String[]) request.getParameterValues("requestIds"));

              out.print(message);
              out.close();
              return;
            }
            if ((action != null) && (action.trim().equals("add_new_product"))) {

              logger.log(Level.INFO, " Action : add_new_product ");

              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              JSONObject jsonResponse = new JSONObject();
              if ((request.getParameter("componentName") != null) && (request.getParameter("componentType") != null)) {

                String componentManufacturer = null;
                Long componentTypeId = Long.valueOf(request.getParameter("componentType"));

                if ((request.getParameter("manufacturer") != null) && (request.getParameter("manufacturer") != "")) {

                  componentManufacturer = request.getParameter("manufacturer");
                }
                jsonResponse = com.adventnet.servicedesk.common.util.CommonAssetUtil.getInstance().addNewProduct(request.getParameter("componentName"), componentTypeId, componentManufacturer);

                out.print(jsonResponse.toString());
                out.close();
                return;
              }

              jsonResponse.put("status", "500");

              SDResourceBundle bnd = new SDResourceBundle(request);
              jsonResponse.put("mesage", bnd.getString("ae.addproduct.mandatoryvalue.message"));

              out.print(jsonResponse.toString());
              out.close();
              return;
            }

            if ((action != null) && ("saveMapsConfiguration".equals(action))) {
              JSONObject returnValue = new JSONObject();
              try {
                SDResourceBundle bnd = new SDResourceBundle(request);
                Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
                Boolean isGMapsEnabled = Boolean.valueOf(request.getParameter("isGmapsEnabled"));
                String description = "";
                if (isEnabled.booleanValue()) {
                  GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Maps", "true");


                  if (isGMapsEnabled.booleanValue()) {
                    String apikey = request.getParameter("apikey").toString();
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Google_Maps", "true");

                    addOrUpdateGoogleAPIKey(apikey);
                    description = bnd.getString("sdp.admin.map.google_map.enabled");
                  } else {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Google_Maps", "false");

                    addOrUpdateGoogleAPIKey("");
                    description = bnd.getString("sdp.admin.map.zoho_map.enabled");
                  }

                } else {
                  GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Maps", "false");

                  description = bnd.getString("sdp.admin.map.disabled");
                }

                returnValue.put("statusmessage", "success");
                returnValue.put("description", description);
              } catch (Exception e) {
                e.printStackTrace();
                returnValue.put("statusmessage", "Failed");
                returnValue.put("description", "Error occurred while saving Maps Configuration!");

                e.printStackTrace();
              }

              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              out.print(returnValue.toString());
              out.close();
            } else if ("update_globalconfig".equals(action))
            {
              boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

              if (isSDAdmin)
              {
                String data = request.getParameter("input_data");
                if (data != null) {
                  JSONObject inputObj = new JSONObject(data);
                  try
                  {
                    JSONArray globalConfigArray = inputObj.getJSONArray("global_config");
                    int len = globalConfigArray.length();

                    for (int i = 0; i < len; i++) {
                      JSONObject globalConfigObj = globalConfigArray.getJSONObject(i);
                      if ((globalConfigObj.has("category")) && (globalConfigObj.has("parameter")) && (globalConfigObj.has("value")))
                      {

                        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), globalConfigObj.get("category").toString(), 0);

                        Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), globalConfigObj.get("parameter").toString(), 0);

                        Criteria criteria = crit1.and(crit2);
                        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                        Row globalConfigRow = globaConfigDO.getRow("GlobalConfig", criteria);
                        if (globalConfigRow != null) {
                          UpdateQueryImpl updateSql = new UpdateQueryImpl("GlobalConfig");
                          updateSql.setCriteria(criteria);

                          updateSql.setUpdateColumn("PARAMVALUE", globalConfigObj.get("value").toString());
                          ResourcesUtil.getInstance().update(updateSql);
                        }
                      }
                    }
                    value = "success";
                  }
                  catch (Exception e) {
                    e.printStackTrace();
                    value = "failure";
                  }
                }
              }
              else
              {
                SDResourceBundle bnd = new SDResourceBundle(request);
                value = bnd.getString("sdp.common.operation.autherror");
              }
              response.setContentType("plain/text");
              response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            }
            else if ("convertExcelToJson".equals(action)) {
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              List<UploadedFileItem> uploadedFiles = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
              if (uploadedFiles != null) {
                UploadedFileItem uploadedItem = (UploadedFileItem)uploadedFiles.get(0);
                File excelFile = uploadedItem.getUploadedFile();
                if (excelFile != null) {
                  SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), excelFile.getName(), excelFile.length(), excelFile.getCanonicalPath(), ServiceDeskUtil.getInstance().getUserId(), ImageUtil.UploadEntity.QUESTION_OPTION.name, SDPAPIUtil.getClientIP(request), true);

                  JSONArray sheetsJSON = XLSParser.parseXLSToJSON(excelFile);
                  JSONObject toRet = new JSONObject().put("sheets", sheetsJSON);
                  PrintWriter out = response.getWriter();
                  out.print(toRet);
                }
              }
              return;
            }
            if ("hideSLANonProcessedMsg".equalsIgnoreCase(action)) {
              response.setContentType("text/xml");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              try {
                ServiceDeskUtil.getInstance().setUserPreference(request, "hideSLANonProcessedMsg", "true");
                out.print("success");
              } catch (Exception e) {
                e.printStackTrace();
                out.print("Failure : " + e.getMessage());
              }
              out.close();
              return;
            }
            if ("hideSLAEscMigrationMsg".equalsIgnoreCase(action)) {
              response.setContentType("text/xml");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              try {
                ServiceDeskUtil.getInstance().setUserPreference(request, "hideSLAEscMigrationMsg", "true");
                out.print("success");
              } catch (Exception e) {
                e.printStackTrace();
                out.print("Failure : " + e.getMessage());
              }
              out.close();
              return;
            }
            if ("updatePwdPolicy".equals(action)) {
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              JSONObject pwd_Policy = new JSONObject(request.getParameter("input_data"));
              SecuritySettingsUtil securitySettingsUtil = new SecuritySettingsUtil();
              JSONObject jsonResponse = securitySettingsUtil.getUpdatePasswordPolicy(pwd_Policy);
              PrintWriter out = response.getWriter();
              out.print(jsonResponse);
              out.close();
              return;
            }
            if ("hideDCContentMsg".equals(action)) {
              PrintWriter out = response.getWriter();
              try {
                DCBundlingUtil.getInstance().setDCParameter("SHOW_HEADER_SUCCESS", "false");
              } catch (Exception e) {
                e.printStackTrace();
              }
              out.close();return;
            }
            if ("closeDCHeaderMsg".equals(action)) {
              try {
                String operation = request.getParameter("operation");
                ServiceDeskUtil.getInstance().setUserPreference(request, operation, "false");
                return;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
              return;
            }
            if ("saveThemes".equals(action)) {
                if(MDHSettings.getInstance().canAllowHelpdeskDBOperations()){
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    JSONObject colors = new JSONObject(request.getParameter("input_data"));
                    value = CSSUtil.getInstance().applyCustomizedCssSettings(colors);
                }
            } else if ("updateHeaderImage".equals(action)) {
              value = updateHeaderImage(request).toString();
              response.setHeader("Content-Disposition", "attachment; filename=response.json");
            } else if ("deleteCI".equals(action)) {
              JSONObject responseObj = null;
              String ciIdStr = request.getParameter("ids");
              Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
              if ((ciIdStr != null) && (!ciIdStr.equals("")))
              {
                JSONArray ciIdArray = new JSONArray(ciIdStr);
                ArrayList<String> assetIds = getAssetIdsFromCiIds(ciIdArray, userId);
                String[] ciIds = new String[assetIds.size()];
                try {
                  if ((assetIds != null) && (assetIds.size() > 0)) {
                    ciIds = (String[]) assetIds.toArray(new String[assetIds.size()]);
                  }
                  if (ciIds != null) {
                    CMDBUtil.getInstance().handleSoftwareDeleteInCIHis(ciIds);
                  }
                  ArrayList associatedResourcesIds = CMDBUtil.getInstance().getAssociatedResources(ciIds);
                  AssetUtil assetUtilObj = AssetUtil.getInstance();
                  ArrayList<Long> resIdsInDC = new ArrayList();
                  for (int i = 0; i < ciIds.length; i++) {
                    Long assetId = new Long(ciIds[i]);
                    Long resId = CMDBUtil.getInstance().getResourceID(assetId);
                    Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(resId, "UEM Agent");
                    if (dcResId != null)
                    {
                      resIdsInDC.add(dcResId);
                    }
                  }
                  Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                  for (int i = 0; i < associatedResourcesIds.size(); i++)
                  {
                    Long rId = (Long)associatedResourcesIds.get(i);
                    assetUtilObj.handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(), true, "After deleting main asset the associated resources are moved to In Store state.");
                  }




                  if (FeatureConfigurator.IS_DC_BUNDLED) {
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    String uemprodName = DCBundlingUtil.getInstance().getIntegProdName();
                    logger.log(Level.INFO, "UEM prod name : " + uemprodName);
                    try {
                      if (resIdsInDC.size() > 0) {
                        DCAPIChannel apiChannel = new DCAPIChannel();
                        if (!DCBundlingUtil.getInstance().isDCDeployed()) {
                          logger.log(Level.INFO, "Cannot delete assets as uem prod is not deployed");

                          String msg = bnd.getString("sdp.uem.assetdelete.failure.notdeployed", new Object[] { uemprodName });


                          throw new DCAPIException(msg, null);
                        }
                        if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                          logger.log(Level.INFO, "Cannot delete assets as uem prod is unreachable");

                          String msg = bnd.getString("sdp.uem.assetdelete.failure.unreachable", new Object[] { uemprodName });


                          throw new DCAPIException(msg, null);
                        }
                        try {
                          String apiKey = apiChannel.getAPIKeyOfDCForUser();
                          ArrayList<Long> dcResIds = new ArrayList();
                          JSONObject resp = apiChannel.deleteWorkstationinDC(resIdsInDC, apiKey);
                          if (resp != null) {
                            if (!resp.getJSONObject("workstationStatus").getBoolean("status")) {
                              logger.log(Level.INFO, "Failed to delete the asset in uem product");

                              String msg = bnd.getString("sdp.uem.assetdelete.failure", new Object[] { uemprodName });


                              throw new DCAPIException(msg, null);
                            }
                            JSONArray retainedComputerIDs = resp.getJSONObject("workstationStatus").getJSONArray("retainedComputerIDs");


                            Iterator<Object> idIter = retainedComputerIDs.iterator();
                            ArrayList<String> excludeListFromDC = new ArrayList();
                            while (idIter.hasNext()) {
                              Long dcId = Long.parseLong((String)idIter.next());
                              Long sdpciid = NodeDiscovery.getInstance().getCIIDForOtherAppId(dcId, "UEM Agent");
                              excludeListFromDC.add(sdpciid.toString());
                            }
                            String[] holder = new String[excludeListFromDC.size()];
                            Long currentLoginId = ServiceDeskUtil.getInstance().getUserId().longValue();
                            DiscoveryUtil.getInstance().handleAddScanExclude((String[])excludeListFromDC.toArray(holder), currentLoginId);
                            logger.log(Level.SEVERE, "Asset deleted in DC. proceeding to delete in SDP");
                          }
                        }
                        catch (DCAPIException dce) {
                          dce.printStackTrace();
                          if ("Requested user is not present in DesktopCentral".equals(dce.getMessage())) {
                            String msg = bnd.getString("sdp.uem.user.notpresent", new Object[] { uemprodName });


                            throw new DCAPIException(msg, null);
                          }
                          throw dce;
                        }
                        catch (Exception e) {
                          e.printStackTrace();
                          logger.log(Level.INFO, "Failed to delete the asset in uem product");

                          String msg = bnd.getString("sdp.uem.assetdelete.failure", new Object[] { uemprodName });


                          throw new DCAPIException(msg, null);
                        }
                      } else {
                        logger.log(Level.INFO, "No DC workstations ,proceeding to normal delete");
                      }
                    }
                    catch (DCAPIException dce) {
                      responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", dce.getMessage()));


                      response.setStatus(400);
                      response.setContentType("application/json");
                      response.setHeader("Content-disposition", "attachment; filename=deleteCI.json");
                      PrintWriter out = response.getWriter();
                      out.print(responseObj);
                      out.close();
                      dce.printStackTrace();
                      return;
                    }
                  }
                  CMDBUtil.getInstance().deleteCI(ciIds);
                  response.setStatus(202);
                  responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "2000").put("status", "success"));
                }
                catch (DataAccessException dae)
                {
                  String msg = null;
                  if (dae.getMessage() != null) {
                    msg = dae.getMessage();
                    responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", msg));
                  }

                  response.setStatus(400);
                  dae.printStackTrace();
                }
                catch (Exception innerE) {
                  String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException");
                  if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException");
                    
                  }
                  responseObj = new JSONObject().put("response_status", new JSONObject()
                    .put("status_code", "4001").put("status", "Failed").put("message", message));
                  response.setStatus(400);
                  innerE.printStackTrace();
                }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(responseObj);
                out.close();
                return;
              }
            }
            else if ("haConfig".equals(action)) {
              response.setCharacterEncoding("UTF-8");
              response.setContentType("text/plain");
              JSONObject jsonResponse = new JSONObject(request.getParameter("haConfig"));
              value = SDPHAUtil.getInstance().haSetupProcess(jsonResponse);

              CacheManager.getCacheRepository().removeCachedData("HA_getHAConfig");
              logger.log(Level.INFO, "removed cached data in gethaconfig action");
              PrintWriter out = response.getWriter();
              out.print(value);
              out.close();
              return;
            }
            else if ("haConfig_repl".equals(action)) {
              response.setCharacterEncoding("UTF-8");
              response.setContentType("text/plain");
              String primary_server_IP = SDPHAUtil.getInstance().getHAConfigValue("PRIMARY_IP");
              String secondary_server_IP = SDPHAUtil.getInstance().getHAConfigValue("SECONDARY_IP");
              logger.log(Level.INFO, "primary server ip in DB:");
              logger.log(Level.FINE, primary_server_IP);
              if ((primary_server_IP != null) && (!primary_server_IP.isEmpty())) {
                JSONObject jsonResponse = new JSONObject(request.getParameter("haConfigRepl"));
                if ((primary_server_IP.equals(jsonResponse.getString("primary_server_IP"))) && (secondary_server_IP.equals(jsonResponse.getString("secondary_server_IP")))) {
                  value = SDPHAUtil.getInstance().haSetupProcess(jsonResponse);
                  CacheManager.getCacheRepository().removeCachedData("HA_getHAConfigrepl");
                  logger.log(Level.INFO, "removed cached data in gethaConfig_repl action");
                }
                else {
                  SDResourceBundle bnd = new SDResourceBundle(request);
                  value = bnd.getString("sdp.fos.ui.sameip.check");
                  logger.log(Level.SEVERE, value);
                }
              }
              else {
                SDResourceBundle bnd = new SDResourceBundle(request);
                value = bnd.getString("sdp.fos.ui.replication.check");
                logger.log(Level.SEVERE, value);
              }
              PrintWriter out = response.getWriter();
              out.print(value);
              out.close();
              return;
            }
            else if (("testAndSaveSolarwindsServerDetails".equals(action)) && (ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {

              JSONObject responseJson = new JSONObject();
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              response.setHeader("Content-disposition", "attachment; filename=testAndSaveSolarwindsServerDetails.json");
              try
              {
                JSONObject updateJSON = new JSONObject();
                updateJSON.put("SERVER_NAME", request.getParameter("serverName"));
                updateJSON.put("USER_NAME", request.getParameter("userName"));
                String passwd = request.getParameter("password");
                if (passwd != null) {
                  passwd = SDAuthUtil.getSDAuthHandler().decryptPassword(passwd);
                  updateJSON.put("PASSWORD", passwd);
                }
                updateJSON.put("start_date", request.getParameter("startDate"));
                updateJSON.put("repeat_freq", request.getParameter("repeatFreq"));
                updateJSON.put("isCheckBoxEnable", request.getParameter("isCheckBoxEnable"));

                String userAgent = request.getHeader("user-Agent");
                JSONObject paramMap = new JSONObject();
                if (userAgent != null) {
                  paramMap.put("user_Agent", userAgent);
                }
                String ipAddress = request.getRemoteAddr();
                if (ipAddress != null) {
                  paramMap.put("ip_Address", ipAddress);
                }
                responseJson = new SolarwindsUtil().testSSLAndSave(updateJSON, paramMap);
              } catch (Exception e) {
                responseJson = new JSONObject().put("status", "Failure");
                e.printStackTrace();
              }
              PrintWriter out = response.getWriter();
              out.print(responseJson);
              out.close();
              return;
            }
            else if (("removeSolarwindsSettings".equals(action)) && (ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {

              JSONObject responseJson = new JSONObject();
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              response.setHeader("Content-disposition", "attachment; filename=removeSolarwindsSettings.json");
              try
              {
                JSONObject paramMap = new JSONObject();
                String userAgent = request.getHeader("user-Agent");
                if (userAgent != null) {
                  paramMap.put("user_Agent", userAgent);
                }
                String ipAddress = request.getRemoteAddr();
                if (ipAddress != null) {
                  paramMap.put("ip_address", ipAddress);
                }
                String msg = new SolarwindsUtil().removeServerDetails(paramMap);
                responseJson = new JSONObject();
                if (!msg.equalsIgnoreCase("Success")) {
                  responseJson.put("msg", msg);
                }
                responseJson.put("status", true);
              } catch (Exception e) {
                responseJson = new JSONObject().put("status", false);
                e.printStackTrace();
              }
              PrintWriter out = response.getWriter();
              out.print(responseJson);
              out.close();
              return;
            }
            else if (("applyAdvanceTrialLicense".equals(action)) && (ServiceDeskUtil.getInstance().isServiceDeskBuild())) {

              PrintWriter out = response.getWriter();
              JSONObject jsonResponse = new JSONObject();
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              response.setHeader("Content-disposition", "attachment; filename=advanceTrial.json");
              jsonResponse.put("status", MDHLicense.getInstance().applyAdvanceTrialLicense(request));
              out.print(jsonResponse.toString());
              out.close();
              return;
            }
            else if (("cancelTrial".equals(action)) && (ServiceDeskUtil.getInstance().isServiceDeskBuild())) {

              PrintWriter out = response.getWriter();
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              JSONObject licenseStatus = MDHLicense.getInstance().cancelTrial(false);
              response.setHeader("Content-disposition", "attachment; filename=cancelTrial.json");
              out.print(licenseStatus.toString());
              out.close();
              return;
            }
          }
        }
      }
      logger.log(Level.FINE, " Search Result :: {0}", value);
      PrintWriter out = response.getWriter();

      if (value != null) {
        out.print(value);
      } else {
        SDResourceBundle bundle = new SDResourceBundle(request);
        response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
      }

      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public ArrayList<String> getAssetIdsFromCiIds(JSONArray ciIdArray, Long userId)
    throws Exception
  {
    SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
    sq.addSelectColumn(Column.getColumn("Resources", "CIID"));
    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sq.addJoin(new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));

    Criteria cri = new Criteria(Column.getColumn("Resources", "CIID"), ciIdArray.toList().toArray(), 8);
    cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), null, 1));
    sq.setCriteria(cri);
    if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
      ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, userId);
    }

    DataObject dObj = ResourcesUtil.getInstance().get(sq);

    ArrayList<String> assetIds = new ArrayList();
    if ((dObj != null) && (dObj.containsTable("Resources"))) {
      Iterator it = dObj.getRows("Resources");
      while (it.hasNext()) {
        Row assetRow = (Row)it.next();
        assetIds.add(assetRow.get("CIID").toString());
      }
    }
    return assetIds;
  }

  protected String getFromParam(String param, String value)
  {
    String retValue = null;
    try {
      if (param != null) {
        String[] params = param.split("&");
        if (params != null) {
          for (int i = 0; i < params.length; i++) {
            if (params[i].startsWith(value)) {
              String[] split = params[i].split("=");
              if (split.length >= 2) {
                retValue = URLDecoder.decode(split[1], "UTF-8");
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      Logger.getLogger(AJaxServlet.class.getName()).log(Level.SEVERE, "Exception while trying to parse parameter values");
    }

    return retValue;
  }

}

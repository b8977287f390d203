/*
 * Serves browser AJAX calls and two v3 app-resource endpoints from a single servlet. service()
 * sends the build_info and post_login_props paths to handleV3Call, which writes JSON through
 * AuthenticationUtil; every other request reaches doPost or doGet, which branch on the "action"
 * parameter, and most branches write their own text, XML or JSON reply and return at once. doPost
 * branches that only set the local value fall through to a shared tail that prints it, or
 * redirects to the invalid-parameter page when it is null. The helpers further down build
 * SelectQuery objects for user, approver, mail, software and product searches, and most render
 * their matches as an HTML list of at most ten items, with "<ul><li></li></ul>" as the empty
 * result. Per-session progress attributes and the static compliance counter on CalculateCompliance
 * are the shared state that later polling actions read back.
 */
package com.adventnet.servicedesk.servlet;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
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
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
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
import com.zoho.servicedesk.util.SDPHAUtil;
import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import javax.servlet.http.HttpSession;
import com.adventnet.client.util.web.JSUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SoftwareInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.listview.MickeyListViewUtil;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.software.util.SoftwareMeteringUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;
import javax.servlet.RequestDispatcher;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.io.BufferedWriter;
import java.io.StringWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIResult;
import java.util.TreeMap;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.QueryConstants;
import java.util.Collection;
import java.util.HashSet;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import java.util.Hashtable;
import java.util.ResourceBundle;
import org.apache.commons.io.FileUtils;

/**
 * One servlet instance serves every request, so the class holds no per-request fields: the only
 * field is the static logger, and request data lives in locals, the session, request attributes or
 * the utility singletons the branches call.
 */
@SuppressWarnings("serial")
public class AJaxServlet extends HttpServlet
{
	/**
	 * Shared class logger. Several branches call Logger.getLogger with the same class name instead
	 * of using this field, which asks java.util.logging for the logger of that same name.
	 */
	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
	
	/**
	 * Overrides HttpServlet.service so the two v3 app-resource paths are answered whatever the
	 * HTTP method is; any other path goes through the normal servlet dispatch, which ends in doGet
	 * or doPost below.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The path comes from SecurityUtil rather than from request.getRequestURI, and it is
		// compared as a whole string below.
		String uri = SecurityUtil.getRequestPath(request);
		// The comparison is exact, so a trailing slash or an extra path segment does not match and
		// that request falls through to super.service and the action-based dispatch.
		if ("/api/v3/app_resources/build_info".equals(uri) || "/api/v3/app_resources/post_login_props".equals(uri)) {
			handleV3Call(request, response);
		} else {
			super.service(request, response);
		}
	}
	

	/**
	 * To handle the v3 app resource operations.
	 * 
	 * @param request
	 *            {@link HttpServletRequest}
	 * @param response
	 *            {@link HttpServletResponse}
	 */
	public void handleV3Call(HttpServletRequest request, HttpServletResponse response)
	{
		// Every failure inside this block is turned into an API error response, so handleV3Call
		// itself never throws back into service().
		try
		{
			// The operation name is derived again from the request by AuthenticationUtil; only
			// build_info and post_login_props are served, and any other name raises error 4001
			// through the final else.
			String operation = AuthenticationUtil.getOperationName(request);
			if("build_info".equals(operation))
			{
				handleBuildInfoCall(request,response);
			}
			else if("post_login_props".equals(operation)){
				// post_login_props is limited to the mobile clients, recognised either by an
				// APICLIENT header of sdp_mobile or by a requestFrom header of sdpmobilenative;
				// any other caller gets error 4510 even though the path is known.
				if("sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom")))
				{
					handlePostLoginPropsCall(request,response);
				}
				else
				{
					// The message echoes the operation name so the client sees which operation was
					// refused.
					throw new SDPAPIException(4510, new JSONObject().put("message", "Operation : '" + operation + "' is not supported"));
				}
			}
			else
			{
				throw new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'"));
			}
		}
		catch (SDPAPIException ex)
		{
			// An SDPAPIException already carries its code and message, and writeResponse renders
			// them as the API error body.
			AuthenticationUtil.writeResponse(response, ex);
		}
		catch(Exception e)
		{
			// Any other failure, including one thrown from the post-login helper, is reported only
			// as the generic code 4004, with the stack trace printed to standard error.
			e.printStackTrace();
			AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
		}
	}

	
	/**
	 * Builds one JSON object with build number, product name, version, licence type, MSP flag and
	 * remote-server flag and writes it; nothing in it depends on who is logged in.
	 */
	public static void handleBuildInfoCall(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resultJson = new JSONObject();
		String buildNumber   = SDDataManager.getInstance().getBuildNumber();
		resultJson.put("build_number", buildNumber);
		// With rebranding active the product name is a fixed literal instead of the name
		// SDDataManager reports.
		if(RebrandUtil.getInstance().isRebrand()){
			resultJson.put("product_name", "CalvoDex ServiceDesk Plus");
		}
		else{
			resultJson.put("product_name", SDDataManager.getInstance().getProductName());
		}
		resultJson.put("product_version", SDDataManager.getInstance().getReleaseNumber());

		// The two licence lookups are isolated from each other: a failure leaves isMSPBuild false
		// or licenseType null, and the JSON is still written with those defaults.
		Boolean isMSPBuild = false;
		String licenseType = null;
		try {
			isMSPBuild = ServiceDeskUtil.getInstance().isMSPLicense();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			licenseType = ServiceDeskUtil.getInstance().getLicenseType();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// org.json drops a key whose value is null, so a failed licence-type lookup means
		// license_type is simply missing from the reply rather than present as null.
		resultJson.put("license_type", licenseType);
		resultJson.put("is_msp_build", isMSPBuild);
		// is_remote_server_build reads the static AssetUtil.isRemote flag as it stands when the
		// call is made.
		resultJson.put("is_remote_server_build", AssetUtil.isRemote);
		AuthenticationUtil.writeResponse(response, resultJson);
	}

	/**
	 * Assembles the mobile client's post-login profile: base currency, build number, default
	 * portal, user fields from an in-process v3 user GET, locale, roles, the maps flag and, under
	 * an MSP licence, the permitted accounts. Exceptions are not caught here; they propagate to
	 * handleV3Call, which answers with error 4004.
	 */
	public static void handlePostLoginPropsCall(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The current user id comes from ServiceDeskUtil and is reused below as the portal lookup
		// key, the entity id and the acting user of the user GET, and the locale and role lookups.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONObject resultJson = new JSONObject();

		CurrencyUtil currencyUtil = new CurrencyUtil();
		JSONObject baseCurrency = currencyUtil.getBaseCurrencyJson();
		// base_currency is added only when a base currency is configured; its exchange rate is
		// looked up by the base currency code, and name, symbol, code and rate are copied into a
		// new object with the client's key names.
		if(baseCurrency != null)
		{
			Double exchangeRate = currencyUtil.getAssociatedExchangeRate(baseCurrency.getString("baseCurrencyCode"));
			JSONObject currencyJson = new JSONObject();
			currencyJson.put("name",baseCurrency.get("baseCurrencyName"))
			.put("symbol",baseCurrency.get("baseCurrencySymbol"))
			.put("code", baseCurrency.getString("baseCurrencyCode"))
			.put("exchange_rate",exchangeRate);
			resultJson.put("base_currency",currencyJson);
		}
		String buildNumber   = SDDataManager.getInstance().getBuildNumber();
		resultJson.put("build_number", buildNumber);
		resultJson.put("portal_id", MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request));
		// Runs the v3 "user" GET for the same id through SDPAPIUtil inside this process; the
		// outcome is read afterwards from apiRequest.er rather than from a return value.
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.GET,null,null,null,Boolean.FALSE,userId,Boolean.valueOf(false),null);
		JSONObject apiJson = apiRequest.er.getResultJSON(EntityOperation.GET);
		// Only a status code of 2000 copies the user fields; with any other code the name, email,
		// technician, department and id keys are simply absent from the reply.
		if(apiJson.getJSONObject("response_status").optLong("status_code") == 2000L)
		{
			JSONObject user = apiJson.getJSONObject("user");
			resultJson.put("name",user.get("name"));
			resultJson.put("email_id",user.get("email_id"));
			resultJson.put("is_technician",user.get("is_technician"));
			resultJson.put("department",user.get("department"));
			// id is read with opt, so a user object without an id just leaves the key out, while
			// the four fields above use get and would throw if missing.
			resultJson.put("id",user.opt("id"));
		}
		resultJson.put("language",ResourcesUtil.getInstance().getLocale(userId));
		// The role list is appended to in place below, so getUserRolesForApi has to hand back a
		// list that accepts add.
		List<String> userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
		// The CloseComment pseudo-role is added only outside asset-only builds and only when close
		// confirmation is enabled, so the client learns about close confirmation through the role
		// list.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().isCloseConfirmationEnabled()) {
			userRoles.add("CloseComment");
		}
		JSONArray rolesJson = new JSONArray();
		for(String role:userRoles){
			rolesJson.put(role);
		}
		resultJson.put("roles",rolesJson);

		// The maps object is sent only when the IS_MAPS_ENABLED flag is set. Its enabled value is
		// a string: the stored Maps Enabled config value, or 'false' when no such value exists or
		// the user is not a technician.
		if(ServiceDeskUtil.getInstance().IS_MAPS_ENABLED){
            String isMapsEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps");
            if (isMapsEnabled == null || !ServiceDeskUtil.getInstance().isTechnician())
             isMapsEnabled = "false";
            JSONObject mapsObj = new JSONObject();
            mapsObj.put("enabled",isMapsEnabled);
            resultJson.put("maps",mapsObj);
        }
		
		// Under an MSP licence the accounts map, keyed by Long id with String names, is flattened
		// into {totalRows, accounts:[{accountid, accountname}]}.
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			Map accountsMap = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
			JSONObject accountsObj = new JSONObject();
			accountsObj.put("totalRows",accountsMap.size());
			// append creates the accounts array on the first call, so with an empty map the reply
			// has totalRows 0 and no accounts key at all.
			for (Iterator iterator = accountsMap.keySet().iterator(); iterator.hasNext();) {
				JSONObject resultObj = new JSONObject();
				Long key = (Long) iterator.next();
				String value = (String) accountsMap.get(key);
				// Account ids are sent as strings, e.g. 301 becomes "301", while totalRows stays a
				// number.
				resultObj.put("accountid",String.valueOf(key));
				resultObj.put("accountname",value);
				accountsObj.append("accounts",resultObj);
			}
			resultJson.put("permittedaccounts",accountsObj);
			// ORG_ACC_ID carries whatever getMSPOrganization returns, so clients can tell the
			// organisation account apart from the listed ones.
			resultJson.put("ORG_ACC_ID",MSPFactory.getAccountUtil().getMSPOrganization());
		}
		AuthenticationUtil.writeResponse(response,resultJson);
	}


/**
 * Servlet that handles AJAX requests: it reads the "action" parameter and writes the matching
 * response for searches, administration, asset, software, licence, and scheduling operations.
 */

  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    // Every POST is logged at INFO. The action, the raw query string and the search parameter are
    // read up front; the query string is used only by getFromParam in the searchEditors branch,
    // and search is the default text most search branches start from.
    Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, " AJaxServlet's doPost called ... ");
    try {
      String action = request.getParameter("action");
      logger.log(Level.INFO, " AJaxServlet's action = " + action);
      String param = request.getQueryString();
      String search = request.getParameter("search");
      // The charset is set before any writer is taken, because getWriter fixes the response
      // encoding at its first call; later branches set it again before their own getWriter for the
      // same reason.
      response.setCharacterEncoding("UTF-8");
      String value = null;
      // A user id of -1 means this request carries no loaded credentials; reloadCredentials is
      // tried once and, if it fails, the session is invalidated and the method returns with an
      // empty response.
      if (ServiceDeskUtil.getInstance().getUserId().longValue() == -1L && !ServiceDeskUtil.getInstance().reloadCredentials(request)) {
        logger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
        request.getSession().invalidate();
        return;
      }
      // Passes the caller's user agent and remote address, when present, to getRemoteSites with
      // the constant 1 and writes the JSON it returns.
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
          // A failure here only prints the trace; the request then continues down the later action
          // checks, matches none of them and ends at the invalid-parameter redirect in the shared
          // tail.
          ex.printStackTrace();
        }
      } else if ((action != null) && (action.trim().equals("getHandshakeStatus"))) {

        try {
          // testConnection reads what it needs from the request itself.
          Long hStatusRes = ExportImportUtil.getInstance().testConnection(request);
          // A null or zero result is reported as 5000; any other value is printed unchanged as
          // plain text.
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

        // Returns the pending AD import progress script text and clears it, so each piece of
        // progress is delivered once; when nothing is pending the attribute is null and the reply
        // is literally "<script>null</script>".
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        String operations = "";
        HttpSession httpsession = request.getSession();
        // Reading and removing under the session lock keeps the pair atomic against any other code
        // that locks the same session object while it updates the attribute.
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
            // A siteId of -2 is turned into null before the technician lookup; any other number is
            // passed on as given.
            if (siteId.longValue() == -2L) {
              siteId = null;
            }
            // alreadyAddedTechnicianIds lists technicians the page already shows; they are left
            // out of the returned HTML. Each value must be numeric, or the catch below answers
            // with the error text.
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
          // A missing siteId and any failure, such as a non-numeric id, both produce the same
          // localised fetch-error text rather than an HTTP error.
          out.print(new SDResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
        }
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("calculateSoftwareCompliance"))) {

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        try {
          // The scheduled-run check comes first so a manual start never overlaps the scheduled
          // job.
          if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
            value = "compliance_running";
          } else {
            CalculateCompliance compliance = new CalculateCompliance();
            // complianceCalculatedCount is static and shared by all requests; it is reset to 0
            // here and read back by getSoftwareComplianceProgress in doGet, where -1 marks a
            // failed start.
            CalculateCompliance.complianceCalculatedCount = 0;
            // Boolean.valueOf treats a missing allsoftware or anything other than 'true' as false,
            // which selects the per-software path using the softwareId values.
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
              // With no softwareId values, softwareIds stays null and this is the same
              // updateAllocatedDetails(null) call the all-software path makes.
              compliance.updateAllocatedDetails(softwareIds);
            } else {
              compliance.updateAllocatedDetails(null);
            }
            // The allocation, suite-scan and overall steps run in this order with the same id
            // array; with allsoftware true the array is null for all three.
            compliance.applySuiteScanRule(softwareIds);
            compliance.updateOverallSoftwareCompliance(softwareIds);
            value = "started";
          }
        } catch (Exception exp) {
          exp.printStackTrace();
          // On failure value stays null, so the client receives the text "null" while the counter
          // reads -1.
          CalculateCompliance.complianceCalculatedCount = -1;
        }
        PrintWriter out = response.getWriter();
        // On success the reply is "started" and progress is polled separately.
        out.print(value);
        out.close();
        return;
      }
      // Matched case-insensitively. wsIds is a comma list such as "5, 7", which parses to [5, 7]
      // after trimming; every id is checked before anything is deleted, so one unauthorised,
      // disposed or expired workstation aborts the whole request with "failed : " plus the
      // localised message.
      if ((action != null) && (action.trim().equalsIgnoreCase("deleteSwInstallation"))) {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try {
          SDResourceBundle bnd = new SDResourceBundle(request);
          String swId = request.getParameter("swId");
          String wsIdsStr = request.getParameter("wsIds");
          // The literal "null" is the reply when swId or wsIds is missing.
          value = "null";
          if ((swId != null) && (wsIdsStr != null)) {
            // A non-numeric entry throws NumberFormatException inside the try and is reported
            // through the same "failed : " text.
            String[] wsIdsArr = wsIdsStr.split(",");
            Long[] wsIds = new Long[wsIdsArr.length];
            for (int i = 0; i < wsIdsArr.length; i++) {
              wsIds[i] = Long.valueOf(Long.parseLong(wsIdsArr[i].trim()));
              // Under restricted access each workstation must belong to the user's permitted
              // assets; without restriction only the disposed or expired check applies.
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
            // All listed workstations are passed to one deleteSoftwareForWs call, and its boolean
            // is printed as "true" or "false".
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
      // Runs the per-site compliance pass for the selected software, or for all software when
      // allsoftware is true, and always answers "started".
      if ((action != null) && (action.trim().equals("getSoftwareSiteCompliance"))) {

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        // siteCount is parsed before the try, so a missing or non-numeric value throws to doPost's
        // outer catch and nothing is written.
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
          // Only a positive site count triggers the site pass; zero or a negative count does
          // nothing but still answers "started".
          if (siteCount.longValue() > 0L) {
            new CalculateCompliance().updateSoftwareComplianceForSite(softwareIds, siteCount);
          }
        } catch (Exception exp) {
          exp.printStackTrace();
          CalculateCompliance.complianceCalculatedCount = -1;
        }
        PrintWriter out = response.getWriter();
        // A failure inside the pass is visible only through the shared counter set to -1, not in
        // this reply.
        out.print("started");
        out.close();
        return;
      } else if ((action != null) && (action.trim().equals("getWorkstationScanProgress"))) {

        String key = request.getParameter("key");
        logger.log(Level.FINE, "AjaxServlet >> getWorkstationScanProgress key " + key);
        String operations = "";
        HttpSession httpsession = request.getSession();
        // The session lock pairs the read and the removal so one chunk of progress is never sent
        // twice.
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

        // checkReferSite returns null for callers without the admin roles or when no referral
        // applies, and printing null writes the text "null", which is still valid JSON.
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
        // The text comes from any parameter whose name contains item_name_; with several such
        // parameters the last one enumerated wins, and it replaces the search parameter.
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
          searchParameter = (String) e.nextElement();
          if (searchParameter.indexOf("item_name_") >= 0) {
            search = request.getParameter(searchParameter);
          }
        }
        value = getAllMatchingSoftware(search);
        // "<ul><li></li></ul>" is the helpers' empty result; it is replaced by the HTML-encoded
        // search text, so the list shows what was typed instead of nothing.
        if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
        }
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // getAllMatchingSoftware always returns a string, so in practice the print branch runs.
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
        // A non-numeric unknownItemType_ value throws to the outer catch and the request gets no
        // reply.
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
          searchParameter = (String) e.nextElement();
          if (searchParameter.indexOf("item_name_") >= 0) {
            search = request.getParameter(searchParameter);
          } else if (searchParameter.indexOf("unknownItemType_") >= 0) {
            productTypeId = Long.valueOf(request.getParameter(searchParameter));
          }
        }
        // productTypeId stays null when no type parameter was sent, which leaves the type filters
        // off.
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
        // With no search parameter the last reqName value is used, so reqName must be sent
        // whenever search is empty.
        if ((search == null) || (search.equals(""))) {
          String[] reqName = request.getParameterValues("reqName");
          search = reqName[(reqName.length - 1)];
        }
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        // Calls the five-argument getMatchingUsers with applyRestrictions true, so email,
        // department and the VIP flag are shown only when UserAPIUtil allows those API keys.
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
        // The request is passed so the helper can read the logged-in user id from it.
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
        // requestFrom is passed as the module name: 'Change' drops the site restriction in
        // getMatchingUsersSQL, and 'Request' lets the logged-in user appear under the
        // RequesterOnly setting.
        String requestFrom = request.getParameter("requestFrom");
        if ((search == null) || (search.equals(""))) {
          String[] reqName = request.getParameterValues("reqName");
          search = reqName[(reqName.length - 1)];
        }
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        // applyRestrictions is true here as well, so hidden API fields are blanked in the list.
        value = getMatchingUsers(search, false, false, requestFrom, Boolean.valueOf(true));
        if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
        }
        // The attachment header makes browsers treat the reply as a download rather than render it
        // inline.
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
                // If either lookup throws, uType stays "" and matches neither Requester nor
                // technician below, so the disabled text is chosen.
                try{
                     showOBOUserField = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD","RequesterFeatures");
                     uType = ServiceDeskUtil.getInstance().getUserType();
                }
                catch(Exception ex)
                {
                logger.log(Level.FINE, "Error while checking status of OBOUserField");
                ex.printStackTrace();
                }
        
                // The config value is compared ignoring case, so 'TRUE' also enables the search.
                if(("true".equalsIgnoreCase(showOBOUserField))&& uType.equalsIgnoreCase("Requester"))
                {
                    if ((search == null) || (search.equals(""))) {
                      String[] oboName = request.getParameterValues("oboName");
                      search = oboName[(oboName.length - 1)];
                    }
                    // The three-argument overload takes the OBO route, whose query keeps active
                    // requesters without a technician entry, leaves out the searching user and
                    // applies the SHOW_OBOUSERS scope.
                    value = getMatchingUsers(search, false, true);
                    if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
                          value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                    }
                }
                else if(uType.equalsIgnoreCase("technician")){
                    // Technicians cannot use this field, so they get the no-permission text
                    // instead of the disabled one.
                    value = new SDResourceBundle(request).getString("sdp.api.change.get.nopermission");
                }
                else {
                    value = new SDResourceBundle(request).getString("sdp.common.obouser.disabled");
                }
              }
        else
        {
          // Editor search for request forms; with no search parameter the reqName value is read
          // from the raw query string by getFromParam, so only a URL parameter supplies it on a
          // POST.
          if ((action != null) && (action.trim().equals("searchEditors"))) {
                logger.log(Level.FINE, " Action : searchEditors ");
                if ((search == null) || (search.equals(""))) {
                    // getFromParam returns null when reqName is absent, and the approver search
                    // then runs without a name filter.
                    String reqName = getFromParam(param, "reqName");
                    search = reqName;
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                // For requesters getMatchingApprovers adds a site, department or active-approver
                // filter on top of the base query.
                value = getMatchingApprovers(search, request);
                if ((value != null) && (value.equals("<ul><li></li></ul>")))
                {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
        } else if ((action != null) && (action.trim().equals("searchMailId"))) {
          // Requesters are refused by leaving value null, which sends them to the
          // invalid-parameter redirect in the shared tail.
          if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
            logger.log(Level.FINE, " Action : searchMailId ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            String to = request.getParameter("to");
            String ccAddress = request.getParameter("ccAddress");
            String bccAddress = request.getParameter("bccAddress");
            // The first non-empty of to, ccAddress and bccAddress becomes the search text; if all
            // three are empty the search parameter is kept.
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
            // The result lists matching addresses of active users, sorted and rendered by
            // getAsString.
            value = getMatchingMailId(search);
            if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
              value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
            }
          } } else if ("add_additional_field".equals(action)) {
          // createNewAdditionalField reads its own parameters from the request; its Boolean is
          // wrapped as "<status>true</status>" or "<status>false</status>".
          Boolean status = new SoftwareUtil().createNewAdditionalField(request);
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print("<status>" + status + "</status>");
          out.close();
          return;
        }


        // Adds or edits a software licence type. Only SDAdmin users act; anyone else gets an empty
        // reply because the branch returns without writing.
        if ("add_software_license_type".equals(action)) {
          String licenseType = request.getParameter("licenseType");
          Long licenseTypeId = Long.valueOf(-1L);
          // The role check guards both add and edit modes.
          if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            DataObject dObject;
            // In edit mode the existing type is loaded first, so a system type can be refused
            // before any parameter parsing.
            if ((request.getParameter("licenseTypeId") != null) && ("edit".equalsIgnoreCase(request.getParameter("mode")))) {

              licenseTypeId = new Long(request.getParameter("licenseTypeId"));
              DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
              ArrayList list = null;
              if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                Row row = ltypeObj.getRow("SoftwareLicenseTypes");
                Long createdBy = (Long) row.get("CREATEDBY");
                // A null CREATEDBY marks a type not created by a user; editing it is refused with
                // "<status>500</status>".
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
            // The three ids are parsed with new Long, so a missing or non-numeric value throws to
            // the outer catch and nothing is written.
            Long swManufacturer = new Long(request.getParameter("swManufacturer"));
            Long swInstallationType = new Long(request.getParameter("swInstallationType"));
            Long swComplianceType = new Long(request.getParameter("swComplianceType"));

            Long userAccessType = null;
            // userAccessType is kept only when swComplianceType is 2 and the value parses to a
            // positive number; a blank, unparsable, zero or negative value becomes null.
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
            // The three flags are checkbox style: the parameter being present with any value means
            // TRUE, and absence means FALSE.
            Boolean isPerpetual = request.getParameter("isPerpetual") == null ? Boolean.FALSE : Boolean.TRUE;
            Boolean isFree = request.getParameter("isFree") == null ? Boolean.FALSE : Boolean.TRUE;
            Boolean isNodeLocked = request.getParameter("isNodeLocked") == null ? Boolean.FALSE : Boolean.TRUE;
            String mode = request.getParameter("mode");
            String[] licenseOptions = request.getParameterValues("swLicenseOption");
            // Only mode 'add' creates a type; any other mode, including a missing one, updates
            // licenseTypeId, which is -1 unless edit mode supplied an id.
            if ("add".equals(mode)) {
              dObject = new SoftwareUtil().addSoftwareLicenseType(licenseType, swManufacturer, swInstallationType, userAccessType, swComplianceType, isPerpetual, isFree, isNodeLocked, licenseOptions);

            } else {
              dObject = new SoftwareUtil().updateSoftwareLicenseType(licenseTypeId, licenseType, swManufacturer, swInstallationType, userAccessType, swComplianceType, isPerpetual, isFree, isNodeLocked, licenseOptions);
            }

            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            // The saved row is returned as XML under a data root; if the result lacks the table
            // the body stays empty.
            if (dObject.containsTable("SoftwareLicenseTypes")) {
              Do2XmlConverter.transform(dObject, response.getOutputStream(), "data", true);
            }
          }
          // Return here so this action never reaches the shared tail.
          return;
        }
        // Adds a software manufacturer linked to the given vendor id and returns the new row as
        // XML.
        if ("add_sw_mfg".equals(action)) {
          String swMfgName = request.getParameter("name");
          Long vendor = new Long(request.getParameter("swvendor"));
          String description = request.getParameter("description");
          // swvendor must be numeric; new Long above throws otherwise and nothing is written.
          DataObject dObj = new SoftwareUtil().addSoftwareManufacturer(swMfgName, vendor, description);
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          if (dObj.containsTable("SoftwareManufacturer")) {
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
          }
          return;
        }
        // Moves one software to the Managed type when the user holds the ModifyInventoryWS
        // permission, answering "success", the access-denied text, or a failure text.
        if ("change_as_managed_software".equals(action)) {
          Long swId = new Long(request.getParameter("softwareId"));
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          SDResourceBundle bnd = new SDResourceBundle(request);

          try {
            // The permission is checked against the request, not by role name.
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
        // Deletes licence types for SDAdmin users only; others get an empty reply.
        if ("delete_license_types".equals(action)) {
          String[] licenseTypeIds = request.getParameterValues("licenseTypeId");
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");

          if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            SDResourceBundle bnd = new SDResourceBundle(request);

            if ((licenseTypeIds != null) && (licenseTypeIds.length > 0)) {
              // Every id is checked before anything is deleted, so if any type has a null
              // CREATEDBY the whole request ends with HTTP 500 and no type is removed.
              int i = 0; for (int l = licenseTypeIds.length; i < l; i++) {
                DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(Long.valueOf(licenseTypeIds[i]));
                if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                  Row row = ltypeObj.getRow("SoftwareLicenseTypes");
                  Long createdBy = (Long) row.get("CREATEDBY");
                  // The 500 reply has no body; only status, content type and charset are set.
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
                // All ids go to a single deleteLicenseTypes call, and the reply is
                // <data><status>200</status></data>, or status 400 with the localised message when
                // it throws.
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
        // Updates DESCRIPTION of the SoftwareList row whose SOFTWAREID is swId and answers
        // "success" or "Failure : " with the exception message.
        if ("update_software_desc".equals(action)) {
          Long swId = new Long(request.getParameter("swId"));
          String desc = request.getParameter("description");
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try
          {
            // The update goes straight through an UpdateQuery, and the description is stored
            // exactly as sent.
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
        // Returns the sites of a department as UTF-8 XML; a null or empty result leaves the body
        // empty.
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
        // Answers "yes" or "no" for whether the CI type id is an asset type; ciTypeId must be
        // numeric.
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
        // Allowed for technicians, for project editors through hasPermission, or for holders of
        // ViewInventoryWS; other callers skip the branch and end at the invalid-parameter
        // redirect.
        if (("get_associated_user_dept".equals(action)) && ((hasPermission(request)) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")))) {

          Long userId = new Long(request.getParameter("userId"));
          Long siteId = null;
          // siteId is optional, and an empty string counts as absent.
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
        // Returns {department:{id,name}, site:{id,name}, isLoggedUserAllowedForUser} for a user's
        // department and site.
        if ("get_associated_user_dept_for_assets".equals(action)) {
          Long userId = new Long(request.getParameter("userId"));
          Long siteId = null;
          Long deptId = null;
          String siteName = null;
          String deptName = null;
          Boolean isLoggedUserAllowedForUser = Boolean.valueOf(false);
          // isLoggedUserAllowedForUser decides whether the caller may look at this user at all.
          if (!AssetApiUtil.getInstance().isLoggedUserAllowedForUser(userId)) {
            response.sendRedirect("/jsp/AuthError.jsp");
          }
          // The department is looked up without a site filter, unlike get_associated_user_dept.
          DataObject dObj = AssetUtil.getInstance().getUserDepartment(userId, null);
          try {
            // The department and site reads are wrapped separately, so a failure in one still lets
            // the other fill in; values left null are dropped by org.json, so the id or name key
            // is simply missing.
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
          // Under restricted access the flag is true only when the user's department site is among
          // the caller's mapped sites; unrestricted callers always get true.
          if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
            // A null siteId, for a user without a department, matches only if the cache itself
            // holds null.
            if ((sites != null) && (sites.size() > 0) && (sites.contains(siteId))) {
              isLoggedUserAllowedForUser = Boolean.valueOf(true);
            }
          } else {
            isLoggedUserAllowedForUser = Boolean.valueOf(true);
          }
          // The flag is put as a primitive boolean, so it is always present in the reply.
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
        // Prints the vendor's currency JSON; vendorId must be numeric.
        if ("fetchVendorCurrency".equals(action)) {
          JSONObject currencyDetails = new CurrencyUtil().getVendorCurrencyInfo(new Long(request.getParameter("vendorId")));
          response.setContentType("application/json");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print(currencyDetails);
          out.close();
          return;
        }
        // Prints the base currency JSON, or the text "null" when no base currency is configured.
        if ("fetchBaseCurrency".equals(action)) {
          JSONObject baseCurrencyJson = new CurrencyUtil().getBaseCurrencyJson();
          response.setContentType("application/json");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print(baseCurrencyJson);
          out.close();
          return;
        }
        // Creates a vendor from the quick-add form for users holding the AddingNewVendor
        // permission; callers without it skip the branch and end at the tail redirect.
        if (("add_new_vendor".equals(action)) && (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AddingNewVendor"))) {
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print("<result>");
          try {
            String vendor = request.getParameter("vendorName");
            String vendorCurrencyID = request.getParameter("vendorCurrency");
            // When currencyDiv is otherCurrencyDiv, the chosen currency is first registered as a
            // frequent currency with the posted symbol and exchange rate, before the vendor itself
            // is built.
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
            // Only parameters that were sent are copied, so an omitted field keeps the
            // VendorDefForm default.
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
            // The description is always set to an empty string.
            vendorForm.setOrganizationDesc("");
            // On success the reply holds status 200, org_id and the XML-encoded org_name of the
            // first SDOrganization row.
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
            // A message containing "Exception occured while inserting rows" selects the localised
            // 'vendor exists' text; any other failure gets the generic error text, both with
            // status 500.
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
        // Starts an OU import for the domain using its stored server name, login name and
        // password; the import's returned text becomes value for the shared tail.
        if ("loadOUsTree".equals(action)) {


          response.setContentType("text/html");
          response.setCharacterEncoding("UTF-8");
          String domainName = request.getParameter("domainName");
          // isRefresh defaults to false when the parameter is missing.
          boolean isRefresh = (Boolean.valueOf(request.getParameter("isRefresh"))).booleanValue();
          String objectType = request.getParameter("objectType");
          String serverName = "";

          String userName = "";
          String userPassword = "";
          // When the domain has no stored info, server, user and password all stay "".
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
          // objectType and isRefresh are passed through unchanged to the importer.
          OUImporter ouImporter = new OUImporter(domainName, serverName, userName, userPassword, objectType, isRefresh);
          value = ouImporter.startOUImport();

        }
        else if (action.equalsIgnoreCase("hideAgentUpgradeMsg")) {
          // From this point on action is used without a null check, so a request with no action
          // parameter ends in doPost's outer catch with nothing written. This branch stores the
          // per-user flag hiding the agent upgrade message.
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
          // Same pattern for the agent HTTPS-mode message: "success", or "Failure : " with the
          // exception message.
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

          // Technician search; the result goes to the shared tail.
          logger.log(Level.FINE, " Action : searchTech ");
          if ((search == null) || (search.equals(""))) {
            String techName = request.getParameter("techName");
            search = techName;
          }
          logger.log(Level.INFO, " Search for {0} ", search);
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          // isForTech true makes getMatchingUsers add its PortalUsers and PortalTechnicians joins
          // and criteria to the user query.
          value = getMatchingUsers(search, true, false);
          if ((value != null) && (value.equals("<ul><li></li></ul>"))) {
            value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
          }
        }
        else {
          // Returns CI types as XML, filtered by a criterion on TYPENAME with the value 'Base
          // Element'.
          if ((action != null) && (action.trim().equals("get_allCITypes"))) {

            logger.log(Level.FINE, " Action : get_allCITypes ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            // The criterion is passed to getAllCITypesDO, which runs the query.
            Criteria baseEleCr = new Criteria(Column.getColumn("CIType", "TYPENAME"), "Base Element", 1);

            DataObject data = CMDBUtil.getInstance().getAllCITypesDO(baseEleCr);
            Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
            return;
          }
          // Department list with site names as hand-built XML.
          if ((action != null) && (action.trim().equals("get_associated_deptsite_users"))) {

            logger.log(Level.FINE, " Action : get_associated_deptsite_users ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            Object[] sites = null;
            Map keyMap = null;
            // Under restricted access only the logged-in user's sites are used and their names
            // reused; otherwise sites is null and setDepartmentWithSites loads every site name
            // itself.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
              keyMap = AssetUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));

              sites = keyMap.keySet().toArray();
            }
            // getSiteDeptList receives the site keys, or null for the unrestricted case.
            DataObject data = AssetUtil.getInstance().getSiteDeptList(sites);
            logger.log(Level.INFO, ": data dept {0} {1}", new Object[]{data, sites});


            // An empty result writes nothing at all, not even an empty response element.
            if (!data.isEmpty()) {
              setDepartmentWithSites(data, keyMap, response);
            }
            return;
          }
          // Region list of the logged-in user as XML; an empty result gives an empty body.
          if ((action != null) && (action.trim().equals("get_associated_region_users"))) {

            logger.log(Level.FINE, " Action : get_associated_region_users ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            // The user id is taken from the request by getLoggedInUserID.
            DataObject data = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getUserRegionsAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request));

            logger.log(Level.INFO, ": Data Region{0}", new Object[]{data});
            if (!data.isEmpty()) {
              Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
            }
            return;
          }
          // Sites of the logged-in user for the Assets module, transformed even when the result is
          // empty.
          if ((action != null) && (action.trim().equals("get_associated_sites_users"))) {

            logger.log(Level.FINE, " Action : get_associated_sites_users ");
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            // The "Assets" module name selects which site mapping applies.
            DataObject data = ServiceDeskUtil.getInstance().getUserSitesAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Assets");

            Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
            return;
          }
          // Counts the rows of the work order list view by rewriting its stored query into a count
          // query.
          if ((action != null) && (action.trim().equals("getWOListViewCount"))) {

            String countValue = "false";
            HttpSession httpsession = request.getSession();
            // The query comes from the session; MSP/SCP setups read it from the local cache
            // instead. The stored object itself is altered by the steps below.
            SelectQuery countSql = (SelectQuery) httpsession.getAttribute("WOLISTVIEW_COUNT_QUERY");
            // isMSPOrSCP is static, unlike most ServiceDeskUtil checks here.
            if (ServiceDeskUtil.isMSPOrSCP())
            {
              countSql = (SelectQuery) ServiceDeskUtil.getInstance().getFromLocalCache("WOLISTVIEW_COUNT_QUERY", request);
            }
            logger.log(Level.INFO, "countSql : " + countSql);
            List tableList = countSql.getTableList();
            Column countCol = null;
            // Tables are checked in list order and the first match decides the count column: the
            // work order id for WORKORDER, or the user id for AaaUserContactInfo.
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
            // Removing from the end keeps the remaining indexes valid while the list shrinks; the
            // same applies to the sort and group-by loops below.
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
            // The alias names the single column the count query now selects.
            countCol.setColumnAlias("Count");
            countSql.addSelectColumn(countCol);
            // Range(1, 0) replaces whatever paging range the list view had stored.
            countSql.setRange(new Range(1, 0));
            logger.log(Level.INFO, "countSql : " + RelationalAPI.getInstance().getSelectSQL(countSql));


            // getTableModel runs the query through the custom view manager; the cell at row 0,
            // column 0 holds the count, cast to Integer.
            CVTableModel model = getTableModel(countSql);
            Integer totalCount = Integer.valueOf(0);
            if (model != null) {
              // A null model leaves the count at 0, so the reply is "0".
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
          // Returns the SQL text DefaultReports builds for the report id and date range, as plain
          // text.
          if ((action != null) && (action.trim().equals("getDefaultReportQuery"))) {

            String reportID = request.getParameter("reportID");
            DefaultReports reportObject = new DefaultReports();
            String fromDate = request.getParameter("fromDate");
            String toDate = request.getParameter("toDate");
            // fromDate and toDate are passed as received strings.
            String sqlString = reportObject.processReportRequest(reportID, fromDate, toDate);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(sqlString);
            out.close();
            return;
          }
          // Suspends or reinstates all scheduled reports; SDAdmin only, and other callers get an
          // empty reply.
          if ((action != null) && (action.trim().equals("changeAllScheduleStatus"))) {

            boolean userContainsSDAdminRole = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            if (userContainsSDAdminRole) {
              // Boolean.valueOf normalises the parameter, so anything other than 'true' is stored
              // as 'false'.
              String allScheduledReportStatus = Boolean.valueOf(request.getParameter("allScheduledReportStatus")).toString();
              try
              {
                ReportDataUtil.getInstance().updateReportConfigParamValue("Scheduled_Reports", "Disable_All", allScheduledReportStatus);

                // 'true' is logged as Suspended and 'false' as Reinstated in the system log,
                // together with the acting user's name.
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
          // Changes one schedule's status; prints true when the scheduler accepted it and false on
          // any failure, including non-numeric ids.
          if ((action != null) && (action.trim().equals("changeReportScheduleStatus"))) {

            String scheduleId = request.getParameter("instance_id");
            String scheduleStatus = request.getParameter("report_status");
            boolean actionStatus = false;
            try {
              ReportRequestScheduler rrs = new ReportRequestScheduler();
              // Both parameters must parse as Long, or the catch turns the reply into false.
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
          // Prints the workstation name POUtil finds for the service tag.
          if ((action != null) && (action.trim().equals("fetchWSNameForServiceTag"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String scannedWSName = new POUtil().fetchValidWsNameForServiceTag(request.getParameter("ser_Tag"));
            out.print(scannedWSName);
            out.close();
            return;
          }
          // Reverse lookup: prints the service tag for a scanned workstation name.
          if ((action != null) && (action.trim().equals("fetchSerTagForScanWS"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String ser_Tag = new POUtil().getSerTagForWSName(request.getParameter("scan_wsName"));
            out.print(ser_Tag);
            out.close();
            return;
          }
          // Prints the duplicate tags found among serTags in Vector.toString form, e.g. "[A1,
          // B2]", or "" when there are none.
          if ((action != null) && (action.trim().equals("serTagCheckForReceive"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            // serTags is passed to POUtil as the raw parameter string.
            Vector duplicateSerTags = new POUtil().getAllDuplicateSerTags(request.getParameter("serTags"));
            if (duplicateSerTags.size() > 0) {
              str = duplicateSerTags.toString();
            }
            out.print(str);
            out.close();
            return;
          }
          // Prints the comma-joined names of inactive services among those sent, e.g. "Svc1,Svc2",
          // or "" when none are inactive.
          if ((action != null) && (action.trim().equals("checkInactiveServices"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            ArrayList<String> inactiveServicesName = VendorServicesUtil.getInstance().getAllInActiveServices(request.getParameterValues("serviceNames"));
            if ((inactiveServicesName != null) && (inactiveServicesName.size() > 0)) {
              str = String.join(",", inactiveServicesName);
            }
            out.print(str);
            out.close();
            return;
          }
          // Same pattern for software: comma-joined names of unmanaged software among those sent,
          // or "".
          if ((action != null) && (action.trim().equals("checkUnManagedSoftware"))) {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            ArrayList<String> unManagedSoftwareName = new PurchaseRequestRepository().getUnManagedSoftware(request.getParameterValues("softwareNames"));
            if ((unManagedSoftwareName != null) && (unManagedSoftwareName.size() > 0)) {
              str = String.join(",", unManagedSoftwareName);
            }
            out.print(str);
            out.close();
            return;
          }
          // Removes a widget from a dashboard and prints "Success", or the exception message on
          // failure.
          if ((action != null) && (action.trim().equals("deleteWidgetFromDashboard"))) {

            Long reportID = Long.valueOf(request.getParameter("reportId"));
            Long widgetId = Long.valueOf(request.getParameter("widgetId"));
            String msg = "Success";
            // Both ids are parsed before the try, so a non-numeric id ends in doPost's outer catch
            // with no reply.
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
          // MSP/SCP only: returns a requester's account and site names as hand-built JSON of the
          // form {"userDetails":[{"accountName":"...","siteName":"..."}]}.
          if ((ServiceDeskUtil.isMSPOrSCP()) && ("get_User_Info".equals(action))) {

            logger.log(Level.INFO, " Ctrl is here :: {0}", action);
            String requesterId = request.getParameter("requesterId");
            // The JSON is assembled as text, so every fragment appended below has to keep the
            // quotes and commas balanced.
            StringBuffer output = new StringBuffer("{\"userDetails\": [{");
            // accountName is present only under an MSP licence; under SCP the object holds
            // siteName alone.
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
          // Validates an attachment directory and probes whether it can be written; the JSON text
          // goes to the shared tail.
          if ((action != null) && (action.trim().equals("check_if_attachment_path_exists"))) {

            String attachmentPath = request.getParameter("attchPath");
            File attachmentPathFile = new File(attachmentPath);
            boolean isValidPath = false;
            String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
            // Both paths are canonicalised, lower-cased and given a trailing separator before
            // comparison.
            String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase() + File.separator;
            String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
            String attachPattern = "^(?!.*\\.\\.).*$";
            // The path is valid when it has no '..' and its canonical form either equals the
            // server home or does not begin with it; e.g. with home /srv/sd, '/data/att' is valid
            // and '/srv/sd/att' is not.
            if ((SecurityUtil.matchPattern(attachmentPath, attachPattern)) && ((newCanonicalPath.equals(serverCanonicalPath)) || (newCanonicalPath.indexOf(serverCanonicalPath) != 0))) {
              isValidPath = true;
            }
            String testFile = "checkForPresence";
            Boolean pathAccessible = Boolean.valueOf(false);
            File checkIfPresent = null;
            try {
              // The probe is a checkForPresence directory created inside the given path.
              checkIfPresent = new File(attachmentPath + File.separator + testFile);
              // mkdirs returns false if the probe directory already exists, so a leftover
              // checkForPresence directory makes the path read as inaccessible.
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
            // The reply is {"status":true|false,"isValidPath":true|false}.
            value = "{\"status\":" + pathAccessible + ",\"isValidPath\":" + isValidPath + "}";
          }
          else if ("hideReportInfoPanel".equals(action)) {
            // Writes the preference only when it is not already 'true', and answers "success"
            // either way.
            String isInfoPanelHidden = ServiceDeskUtil.getInstance().getUserPreference(request, "Hide_Report_Info_Panel");
            if (!"true".equals(isInfoPanelHidden)) {
              ServiceDeskUtil.getInstance().setUserPreference(request, "Hide_Report_Info_Panel", "true");
            }
            value = "success";
          }
          else {
            // Saves the AD user-sync schedules.
            if ("saveAD".equals(action)) {
              JSONObject FulljsonResponse = new JSONObject();
              JSONObject DeljsonResponse = new JSONObject();
              JSONObject mergedJSON = new JSONObject();

              // Invalid input skips every save and answers the missing-parameter failure.
              if (ADUtil.getInstance().validateInput("saveAD", request)) {
                try {
                  String scheduleStr = request.getParameter("schedule");
                  Boolean schedule = Boolean.parseBoolean(scheduleStr);

                  String dateStr = null;
                  Long date = null;
                  String startdate = null;
                  // scheduleDays is parsed only when schedule is exactly 'true'; a non-numeric
                  // value lands in the catch and the save-failure message.
                  if ("true".equals(scheduleStr)) {
                    dateStr = request.getParameter("scheduleDays");
                    date = Long.parseLong(dateStr);
                    startdate = request.getParameter("scheduleDate");
                  }
                  // The full-sync schedule is saved first with the interval and start date.
                  FulljsonResponse = ADUtil.getInstance().updateSchedule(schedule, date, startdate, request, "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");


                  // Only when the full-sync save reports status Success is the delta-sync schedule
                  // saved, with the same on/off flag but no interval or start date.
                  if ((FulljsonResponse.has("status")) && (FulljsonResponse.get("status").equals("Success"))) {
                    DeljsonResponse = ADUtil.getInstance().updateSchedule(schedule, null, null, request, "ADDeltaUserSyncTemplate", "ADDeltaUserSyncSchedule");
                  }

                  // The reply starts as a copy of the full-sync result's keys.
                  mergedJSON = new JSONObject(FulljsonResponse, JSONObject.getNames(FulljsonResponse));

                  // Delta-sync keys are copied over, replacing any full-sync key with the same
                  // name.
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
            // Saves the AD user-delete settings after input validation.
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

                  // The sync and schedule flags are parsed with parseBoolean, so only 'true' in
                  // any case enables them; days and date are passed as strings.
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
            // Saves the LDAP sync schedule; demo builds get a failure reply instead.
            if ("saveLdapSchedule".equals(action)) {
              JSONObject jsonResponse = new JSONObject();
              response.setCharacterEncoding("UTF-8");
              // The demo check runs before any parameter is read.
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
            // Turns off the AD schedule update banner by setting SHOW_BANNER to 'false'; nothing
            // is written back to the client.
            if ("disable_ADScheduleUpdateBanner".equals(action)) {
              try {
                ADUtil.getInstance().updateADConfig("SHOW_BANNER", "false");
              } catch (Exception e) {
                Logger.getLogger(AJaxServlet.class.getName()).log(Level.INFO, "Exception occured while disabling schedule banner");

                e.printStackTrace();
              }
              return;
            }
            // Saves AD authentication settings; ADUtil.saveAD reads everything from the request.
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
            // Hides the port-in-use message for the current user by storing 'true' under the key
            // held in WebRemoteUtil.wrPortUsed.
            if (action.equalsIgnoreCase("hidePortUsedMsg")) {
              response.setContentType("text/xml");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              try {
                // The preference key is a field of WebRemoteUtil rather than a literal, so this
                // action and its reader share the same key.
                ServiceDeskUtil.getInstance().setUserPreference(request, WebRemoteUtil.wrPortUsed, "true");
                out.print("success");
              } catch (Exception e) {
                e.printStackTrace();
                out.print("Failure : " + e.getMessage());
              }
              out.close();
              return;
            }
            // Updates the local authentication password; demo builds get a failure reply.
            if ("laPassSettings".equals(action)) {
              JSONObject jsonResponse = new JSONObject();

              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");

              if (SDDataManager.getInstance().isDemoBuild()) {
                jsonResponse.put("status", "Failure");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"));
              }
              else {
                // getUpdateLocalAuthPass reads the request and returns the JSON to send.
                jsonResponse = ServiceDeskUtil.getInstance().getUpdateLocalAuthPass(request);
              }

              PrintWriter out = response.getWriter();
              out.print(jsonResponse);
              out.close();
              return;
            }
            // Merges two resources into one for the given asset type.
            if ("reconcile".equals(action)) {
              response.setContentType("text/xml");
              response.setCharacterEncoding("UTF-8");
              PrintWriter pout = response.getWriter();
              String r1 = request.getParameter("resource1");
              String r2 = request.getParameter("resource2");
              String assetType = request.getParameter("assetType");
              SDResourceBundle bnd = new SDResourceBundle(request);
              try {
                // Under restricted access the user must be allowed to view both CIs.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {

                  Boolean isUserAllowedToViewAsset1 = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(r1));

                  Boolean isUserAllowedToViewAsset2 = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(r2));
                  // The bitwise & evaluates both checks; either being false raises the permission
                  // error, whose message is a resource key.
                  if (!(isUserAllowedToViewAsset1.booleanValue() & isUserAllowedToViewAsset2.booleanValue())) {
                    throw new Exception("user.permission.reconcile.site");
                  }

                }

                // The two CI ids are mapped to resource ids before AssetUtil.reconcile merges
                // them.
                Long resource1 = CMDBUtil.getInstance().getResourceID(Long.parseLong(r1));
                Long resource2 = CMDBUtil.getInstance().getResourceID(Long.parseLong(r2));
                AssetUtil.getInstance().reconcile(resource1, resource2, assetType);
              } catch (Exception e) {
                e.printStackTrace();
                // The exception message is tried as a resource key, so the permission error shows
                // its localised text.
                String message = e.getMessage();
                try {
                  // A message that is not a key keeps its raw text, since the lookup failure is
                  // ignored.
                  message = bnd.getString(message);
                }
                catch (Exception ex) {}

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
            // Sends an AMS request mail from an SDAdmin; other callers get "Not Authorized".
            if ("sendAMSRenewalMail".equalsIgnoreCase(action.trim())) {

              response.setContentType("text/plain");
              if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

                String cause = "-";
                int type = 0;
                String message = "-";
                Wield wield = Wield.getInstance();
                // Licence counts come from the licence properties map, and the remaining details
                // from the licence module properties.
                ConcurrentHashMap users = ServiceDeskUtil.getInstance().getLicenseProperties();
                Properties licenseDetails = Wield.getInstance().getModuleProperties("LicenseDetails");
                String logTitle = "";
                String licensedetails = "";
                String contentType = "text/html";
                String toAddress = "renewals@vendor.example";
                // notes, the mail CC list and the mail type are read from the request; only notes
                // is HTML-encoded before it goes into the mail body.
                String comments = request.getParameter("notes");
                String emails = request.getParameter("mail");
                String mailType = request.getParameter("type");

                // The licence table is built as HTML text, one row per detail, and reused by both
                // mail types.
                licensedetails = "<br><table><tr><th align=\"left\"><b>LicenseID</th><td>:</td><td>" + licenseDetails.getProperty("LicenseID") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Name</th><td>:</td><td>" + Wield.getInstance().getUserName() + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>EmailID</th><td>:</td><td>" + licenseDetails.getProperty("PrimaryContact") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>CompanyName</th><td>:</td><td>" + wield.getCompanyName() + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Number Of Technicians</th><td>:</td><td>" + users.get("NoOfUsers") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Number Of Nodes</th><td>:</td><td>" + users.get("NoOfDevices") + "</td></tr>";

                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Edition</th><td>:</td><td>" + wield.getLicenseTypeString() + "</td></tr>";
                licensedetails = licensedetails + "<tr><th align=\"left\"><b>Add-Ons</th><td>:</td><td>" + LicenseReminderUtil.getInstance().getAddOns() + "</td></tr>";

                // A missing notes parameter leaves commentsHtml null, which is printed as "null"
                // in the table.
                String commentsHtml = comments != null ? XSSEncoder.getInstance().encodeHTML(comments) : null;
                licensedetails = licensedetails + "<tr style='vertical-align:top;'><th align=\"left\"><b>Comments</th><td style='vertical-align:top;'>:</td><td style='word-wrap: break-word; width: 40em; vertical-align:top;'>" + commentsHtml + "</td></tr></table>";

                // updateAMS asks for the AMS XML file, renewAMS asks to renew the licence; any
                // other type sends nothing, leaves value null and logs with an empty title.
                if ("updateAMS".equals(mailType)) {

                  String title = "Need AMS as XML for ServiceDeskPlus";

                  String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; We are willing to get AMS as XML file. Consider this email as a request for AMS XML file and provide us the AMS. Mentioned below are our license details.<br>";
                  description = description + licensedetails + "</body></html>";

                  try {
                    // A non-null message id counts as sent; a null id leaves the defaults from
                    // above in place.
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
                  // The log message always ends with the CC addresses and the raw comments.
                  message = message + "CC Address : " + emails + ",\n" + "Comments : " + comments;

                  logTitle = "Update AMS";
                } else if ("renewAMS".equals(mailType)) {
                  try
                  {
                    // The remaining days of the AMS module decide the wording of the renewal mail.
                    String days = String.valueOf(wield.getRemainingDaysForModule("AMS"));
                    String messageContent;
                    // More than zero days gives "is about to expire in N days", zero gives
                    // "expires today" and a negative count gives "has expired"; e.g. 12 yields "is
                    // about to expire in 12 days".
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

                // type is 2 after a sent mail, 1 after a failure and 0 when neither mail type
                // matched; cause holds the exception text or "-".
                ServiceDeskUtil.getInstance().populateSystemLog(logTitle, "-", message, cause, type, 4);
              }
              else {
                // The reply text "Not Authorized" is sent with status 200.
                value = "Not Authorized";
              }

              PrintWriter out = response.getWriter();
              out.print(value);
              out.close();
              return;
            }
            // Hides the AMS update band for SDAdmin users by setting LicenseReminder AMSUpdateBand
            // to 'false'.
            if ("hideAMSUpdateBand".equals(action.trim())) {

              response.setContentType("text/plain");
              if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                try {
                  // If the update throws, value stays null and the reply is the text "null".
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
            // Returns {GDPR:{GDPR_COMPLIANCE_ENABLED:...}} through the shared tail.
            if ("getPrivacySettings".equals(action)) {
              JSONObject jsonResponse = new JSONObject();
              JSONObject gdprObj = new JSONObject();

              // The status comes from PIIUtil for the current user.
              gdprObj.put("GDPR_COMPLIANCE_ENABLED", PIIUtil.getInstance().getGDPRStatus_User());
              jsonResponse.put("GDPR", gdprObj);
              value = jsonResponse.toString();
            }
            else if ("disableAdminAuditScheduleBanner".equals(action)) {
              // Turns off the admin-history banner preview and answers "success" through the tail.
              GlobalConfigUtil.getInstance().updateGlobalConfigValue("BANNER_PREVIEW", "ADMIN_HISTORY", "false");
              value = "success";

            }
            else if ("getFileProtectionSettings".equals(action)) {
              // Returns the file-protection flag and the common file-protection password under a
              // GDPR key.
              JSONObject jsonResponse = new JSONObject();
              JSONObject gdprObj = new JSONObject();
              // PIIUtil reports the flag as a string, so it is parsed into a boolean here.
              gdprObj.put("FILE_PROTECTION_ENABLED", Boolean.parseBoolean(PIIUtil.getInstance().isFileProtectionRequired()));

              gdprObj.put("FILE_PROTECTION_PASSWORD", PIIUtil.getInstance().getCommonFileProtectPassword());
              jsonResponse.put("GDPR", gdprObj);
              value = jsonResponse.toString();
            }
            else if ("updatePrivacySettings".equals(action)) {
              // Updates privacy settings and reports {STATUS:...}.
              JSONObject statusObj = new JSONObject();

              String privacySettings = request.getParameter("PrivacySettings");
              // PrivacySettings must be JSON shaped {PRIVACYSETTINGS:{GDPR:{...}}}; a malformed
              // body throws before the try and ends in the outer catch.
              JSONObject privacyObj = new JSONObject(privacySettings);
              privacyObj = privacyObj.getJSONObject("PRIVACYSETTINGS");
              JSONObject gdprObj = privacyObj.getJSONObject("GDPR");
              try {
                // STATUS is whatever updateGDPRSettings returns, or false when it throws.
                statusObj.put("STATUS", PIIUtil.getInstance().updateGDPRSettings(gdprObj));
              } catch (Exception e) {
                statusObj.put("STATUS", false);
              }
              value = statusObj.toString();
            }
            else if ("updateFileProtectionSettings".equals(action)) {
              // Saves file-protection settings and answers {status:success} or {status:failure}.
              String filePrtoectSettings = request.getParameter("FileProtectionSettings");
              JSONObject fileProtect = new JSONObject(filePrtoectSettings);
              // The password arrives RSA-encrypted and is replaced by its decrypted form before
              // saving.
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

              // Prints the text POUtil builds for the listed request ids.
              response.setContentType("text/plain");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              // requestIds may repeat, and all values are passed.
              String message = new POUtil().fetchProductWithDoubleValue(request.getParameterValues("requestIds"));

              out.print(message);
              out.close();
              return;
            }
            // Adds a product quickly from the asset form and returns CommonAssetUtil's JSON.
            if ((action != null) && (action.trim().equals("add_new_product"))) {

              logger.log(Level.INFO, " Action : add_new_product ");

              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              PrintWriter out = response.getWriter();
              JSONObject jsonResponse = new JSONObject();
              // componentName and componentType are both required.
              if ((request.getParameter("componentName") != null) && (request.getParameter("componentType") != null)) {

                String componentManufacturer = null;
                Long componentTypeId = Long.valueOf(request.getParameter("componentType"));

                // manufacturer is optional, and '' counts as absent.
                if ((request.getParameter("manufacturer") != null) && (!"".equals(request.getParameter("manufacturer")))) {

                  componentManufacturer = request.getParameter("manufacturer");
                }
                jsonResponse = com.adventnet.servicedesk.common.util.CommonAssetUtil.getInstance().addNewProduct(request.getParameter("componentName"), componentTypeId, componentManufacturer);

                out.print(jsonResponse.toString());
                out.close();
                return;
              }

              // Missing fields give {status:"500", mesage:...}, with the key spelled "mesage",
              // which clients read as is.
              jsonResponse.put("status", "500");

              SDResourceBundle bnd = new SDResourceBundle(request);
              // The message comes from the request's resource bundle.
              jsonResponse.put("mesage", bnd.getString("ae.addproduct.mandatoryvalue.message"));

              out.print(jsonResponse.toString());
              out.close();
              return;
            }

            // Saves the maps settings and answers {statusmessage, description}.
            if ((action != null) && ("saveMapsConfiguration".equals(action))) {
              JSONObject returnValue = new JSONObject();
              try {
                SDResourceBundle bnd = new SDResourceBundle(request);
                Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
                Boolean isGMapsEnabled = Boolean.valueOf(request.getParameter("isGmapsEnabled"));
                String description = "";
                // Enabling maps also picks the provider; disabling only clears the Maps flag and
                // leaves the provider flag and stored key untouched.
                if (isEnabled.booleanValue()) {
                  GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Maps", "true");


                  // With isGmapsEnabled the posted API key is stored through
                  // addOrUpdateGoogleAPIKey.
                  if (isGMapsEnabled.booleanValue()) {
                    // apikey must be sent when isGmapsEnabled is true; toString on a missing
                    // parameter throws into the catch and the Failed reply.
                    String apikey = request.getParameter("apikey").toString();
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Google_Maps", "true");

                    addOrUpdateGoogleAPIKey(apikey);
                    description = bnd.getString("sdp.admin.map.google_map.enabled");
                  } else {
                    // Choosing the other provider clears its flag.
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Google_Maps", "false");

                    // The stored key is overwritten with an empty string rather than removed.
                    addOrUpdateGoogleAPIKey("");
                    description = bnd.getString("sdp.admin.map.zoho_map.enabled");
                  }

                } else {
                  // Only the Maps flag changes when disabling.
                  GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled", "Maps", "false");

                  description = bnd.getString("sdp.admin.map.disabled");
                }

                // description is the localised text for the chosen state.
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
              // Updates existing global config values in bulk; SDAdmin only, and others get the
              // auth-error text.
              boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

              if (isSDAdmin)
              {
                // input_data holds {global_config:[{category, parameter, value}]}; a missing
                // input_data leaves value null, which the tail turns into the redirect.
                String data = request.getParameter("input_data");
                if (data != null) {
                  JSONObject inputObj = new JSONObject(data);
                  try
                  {
                    JSONArray globalConfigArray = inputObj.getJSONArray("global_config");
                    int len = globalConfigArray.length();

                    for (int i = 0; i < len; i++) {
                      JSONObject globalConfigObj = globalConfigArray.getJSONObject(i);
                      // Entries missing any of the three keys are skipped silently.
                      if ((globalConfigObj.has("category")) && (globalConfigObj.has("parameter")) && (globalConfigObj.has("value")))
                      {

                        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), globalConfigObj.get("category").toString(), 0);

                        Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), globalConfigObj.get("parameter").toString(), 0);

                        Criteria criteria = crit1.and(crit2);
                        // Only category and parameter pairs already present in the cached
                        // GlobalConfig are updated, so no new rows are created; e.g.
                        // {category:'Maps', parameter:'Enabled', value:'true'} updates that one
                        // row.
                        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                        Row globalConfigRow = globaConfigDO.getRow("GlobalConfig", criteria);
                        // Unknown pairs leave nothing changed, and the reply is still "success".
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
              // The reply is sent as a response.txt attachment through the tail.
              response.setContentType("plain/text");
              response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            }
            else if ("convertExcelToJson".equals(action)) {
              // Converts an uploaded spreadsheet to JSON.
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              // The uploaded files are read from the MULTIPART_FORM_REQUEST request attribute, and
              // only the first one is used.
              List<UploadedFileItem> uploadedFiles = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
              if (uploadedFiles != null) {
                UploadedFileItem uploadedItem = uploadedFiles.get(0);
                File excelFile = uploadedItem.getUploadedFile();
                if (excelFile != null) {
                  // The file I/O is logged with the request path, name, size, canonical path,
                  // user, entity name and client IP.
                  SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), excelFile.getName(), excelFile.length(), excelFile.getCanonicalPath(), ServiceDeskUtil.getInstance().getUserId(), ImageUtil.UploadEntity.QUESTION_OPTION.name, SDPAPIUtil.getClientIP(request), true);

                  // The reply is {sheets:[...]} from XLSParser; with no upload or no file the body
                  // stays empty.
                  JSONArray sheetsJSON = XLSParser.parseXLSToJSON(excelFile);
                  JSONObject toRet = new JSONObject().put("sheets", sheetsJSON);
                  PrintWriter out = response.getWriter();
                  out.print(toRet);
                }
              }
              return;
            }
            // Stores 'true' in the hideSLANonProcessedMsg preference for the current user.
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
            // Stores 'true' in the hideSLAEscMigrationMsg preference for the current user.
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
            // Updates the password policy from input_data and returns SecuritySettingsUtil's JSON.
            if ("updatePwdPolicy".equals(action)) {
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              // input_data must be valid JSON, or the outer catch ends the request.
              JSONObject pwd_Policy = new JSONObject(request.getParameter("input_data"));
              SecuritySettingsUtil securitySettingsUtil = new SecuritySettingsUtil();
              JSONObject jsonResponse = securitySettingsUtil.getUpdatePasswordPolicy(pwd_Policy);
              PrintWriter out = response.getWriter();
              out.print(jsonResponse);
              out.close();
              return;
            }
            // Sets the DC parameter SHOW_HEADER_SUCCESS to 'false'; the reply body is empty.
            if ("hideDCContentMsg".equals(action)) {
              PrintWriter out = response.getWriter();
              try {
                DCBundlingUtil.getInstance().setDCParameter("SHOW_HEADER_SUCCESS", "false");
              } catch (Exception e) {
                e.printStackTrace();
              }
              out.close();return;
            }
            // The preference key comes from the operation parameter and is set to 'false'; nothing
            // is written back.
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
            // Applies custom theme colours when helpdesk DB operations are allowed, printing
            // CSSUtil's result through the tail.
            if ("saveThemes".equals(action)) {
                // When DB operations are not allowed, value stays null and the tail redirects.
                if(MDHSettings.getInstance().canAllowHelpdeskDBOperations()){
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    JSONObject colors = new JSONObject(request.getParameter("input_data"));
                    // input_data must be the colour JSON.
                    value = CSSUtil.getInstance().applyCustomizedCssSettings(colors);
                }
            } else if ("updateHeaderImage".equals(action)) {
              // The JSON result of updateHeaderImage is sent as text through the tail.
              value = updateHeaderImage(request).toString();
              response.setHeader("Content-Disposition", "attachment; filename=response.json");
            } else if ("deleteCI".equals(action)) {
              // Deletes CIs. ids is a JSON array of CI ids; only those with a visible resource row
              // are deleted. Associated resources go to In Store and, when the endpoint product is
              // bundled, agent-managed workstations are deleted there first; a failure in that
              // step stops the whole delete with a 400 JSON reply. Success answers 202.
              JSONObject responseObj = null;
              String ciIdStr = request.getParameter("ids");
              Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
              if ((ciIdStr != null) && (!ciIdStr.equals("")))
              {
                // ciIdStr must be a JSON array, e.g. [101,102].
                JSONArray ciIdArray = new JSONArray(ciIdStr);
                // getAssetIdsFromCiIds applies the user's site restriction, so ids outside the
                // user's sites are dropped.
                ArrayList<String> assetIds = getAssetIdsFromCiIds(ciIdArray, userId);
                // ciIds starts as an array of the matched size, so with no matches it is empty,
                // never null.
                String[] ciIds = new String[assetIds.size()];
                try {
                  if ((assetIds != null) && (assetIds.size() > 0)) {
                    ciIds = assetIds.toArray(new String[assetIds.size()]);
                  }
                  if (ciIds != null) {
                    CMDBUtil.getInstance().handleSoftwareDeleteInCIHis(ciIds);
                  }
                  // Associated resources are collected before the main delete so they can be moved
                  // afterwards.
                  ArrayList associatedResourcesIds = CMDBUtil.getInstance().getAssociatedResources(ciIds);
                  AssetUtil assetUtilObj = AssetUtil.getInstance();
                  ArrayList<Long> resIdsInDC = new ArrayList();
                  // Each asset's resource is mapped to its id in the endpoint product under "UEM
                  // Agent"; only those with an id are deleted there.
                  for (int i = 0; i < ciIds.length; i++) {
                    Long assetId = new Long(ciIds[i]);
                    Long resId = CMDBUtil.getInstance().getResourceID(assetId);
                    Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(resId, "UEM Agent");
                    if (dcResId != null)
                    {
                      resIdsInDC.add(dcResId);
                    }
                  }
                  // The In Store state id is looked up once and applied to every associated
                  // resource, with a fixed history note.
                  Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                  for (int i = 0; i < associatedResourcesIds.size(); i++)
                  {
                    Long rId = (Long)associatedResourcesIds.get(i);
                    assetUtilObj.handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(), true, "After deleting main asset the associated resources are moved to In Store state.");
                  }




                  // The endpoint-product step runs only in bundled setups; the software history
                  // handling and state moves above have already run by then.
                  if (FeatureConfigurator.IS_DC_BUNDLED) {
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    String uemprodName = DCBundlingUtil.getInstance().getIntegProdName();
                    logger.log(Level.INFO, "UEM prod name : " + uemprodName);
                    try {
                      // With no managed workstations among the ids, the delete goes ahead without
                      // contacting the product.
                      if (resIdsInDC.size() > 0) {
                        DCAPIChannel apiChannel = new DCAPIChannel();
                        // The product must be deployed; otherwise a DCAPIException with the
                        // localised message naming the product stops the delete.
                        if (!DCBundlingUtil.getInstance().isDCDeployed()) {
                          logger.log(Level.INFO, "Cannot delete assets as uem prod is not deployed");

                          String msg = bnd.getString("sdp.uem.assetdelete.failure.notdeployed", new Object[] { uemprodName });


                          throw new DCAPIException(msg, null);
                        }
                        // The product must also be reachable.
                        if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                          logger.log(Level.INFO, "Cannot delete assets as uem prod is unreachable");

                          String msg = bnd.getString("sdp.uem.assetdelete.failure.unreachable", new Object[] { uemprodName });


                          throw new DCAPIException(msg, null);
                        }
                        try {
                          // The product API key of the current user is used for the delete call.
                          String apiKey = apiChannel.getAPIKeyOfDCForUser();
                          ArrayList<Long> dcResIds = new ArrayList();
                          // A null reply skips the status check and the exclusion step, and the
                          // delete continues.
                          JSONObject resp = apiChannel.deleteWorkstationinDC(resIdsInDC, apiKey);
                          if (resp != null) {
                            // A false workstationStatus.status aborts the whole delete.
                            if (!resp.getJSONObject("workstationStatus").getBoolean("status")) {
                              logger.log(Level.INFO, "Failed to delete the asset in uem product");

                              String msg = bnd.getString("sdp.uem.assetdelete.failure", new Object[] { uemprodName });


                              throw new DCAPIException(msg, null);
                            }
                            // retainedComputerIDs lists machines the product kept, and their CIs
                            // are added to the scan-exclude list for the current user.
                            JSONArray retainedComputerIDs = resp.getJSONObject("workstationStatus").getJSONArray("retainedComputerIDs");


                            Iterator<Object> idIter = retainedComputerIDs.iterator();
                            ArrayList<String> excludeListFromDC = new ArrayList();
                            while (idIter.hasNext()) {
                              // Retained ids arrive as strings and are parsed before being mapped
                              // back to CI ids.
                              Long dcId = Long.parseLong((String)idIter.next());
                              Long sdpciid = NodeDiscovery.getInstance().getCIIDForOtherAppId(dcId, "UEM Agent");
                              excludeListFromDC.add(sdpciid.toString());
                            }
                            String[] holder = new String[excludeListFromDC.size()];
                            Long currentLoginId = ServiceDeskUtil.getInstance().getUserId().longValue();
                            // The holder array is sized to the list, so toArray fills it in place.
                            DiscoveryUtil.getInstance().handleAddScanExclude(excludeListFromDC.toArray(holder), currentLoginId);
                            logger.log(Level.SEVERE, "Asset deleted in DC. proceeding to delete in SDP");
                          }
                        }
                        catch (DCAPIException dce) {
                          dce.printStackTrace();
                          // The product's fixed user-not-present message is replaced by a
                          // localised text.
                          if ("Requested user is not present in DesktopCentral".equals(dce.getMessage())) {
                            String msg = bnd.getString("sdp.uem.user.notpresent", new Object[] { uemprodName });


                            throw new DCAPIException(msg, null);
                          }
                          // Other DCAPIExceptions pass through unchanged, and any other exception
                          // becomes the generic failure text below.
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
                      // The failure reply has status_code "4001" as a string, with the message
                      // from the exception.
                      responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", dce.getMessage()));


                      // Returning here skips the database delete.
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
                  // The database delete runs only after the product step succeeded or was not
                  // needed.
                  CMDBUtil.getInstance().deleteCI(ciIds);
                  // 202 with status_code "2000" marks success.
                  response.setStatus(202);
                  responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "2000").put("status", "success"));
                }
                catch (DataAccessException dae)
                {
                  String msg = null;
                  // A DataAccessException without a message leaves responseObj null, so the body
                  // is "null" with status 400.
                  if (dae.getMessage() != null) {
                    msg = dae.getMessage();
                    responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", msg));
                  }

                  response.setStatus(400);
                  dae.printStackTrace();
                }
                catch (Exception innerE) {
                  // Any other failure gets the generic delete error text.
                  String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException");
                  // Asset-only builds use the ae.* variant of the same text.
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
              // Runs the HA setup with the posted JSON.
              response.setCharacterEncoding("UTF-8");
              response.setContentType("text/plain");
              JSONObject jsonResponse = new JSONObject(request.getParameter("haConfig"));
              // haConfig must be valid JSON.
              value = SDPHAUtil.getInstance().haSetupProcess(jsonResponse);

              // The cached HA_getHAConfig entry is dropped so the next getHAConfig reads fresh
              // values.
              CacheManager.getCacheRepository().removeCachedData("HA_getHAConfig");
              logger.log(Level.INFO, "removed cached data in gethaconfig action");
              PrintWriter out = response.getWriter();
              out.print(value);
              out.close();
              return;
            }
            else if ("haConfig_repl".equals(action)) {
              // Runs the HA replication setup after checking the IPs.
              response.setCharacterEncoding("UTF-8");
              response.setContentType("text/plain");
              // Both stored IPs are read before the posted JSON is parsed.
              String primary_server_IP = SDPHAUtil.getInstance().getHAConfigValue("PRIMARY_IP");
              String secondary_server_IP = SDPHAUtil.getInstance().getHAConfigValue("SECONDARY_IP");
              logger.log(Level.INFO, "primary server ip in DB:");
              logger.log(Level.FINE, primary_server_IP);
              // It proceeds only when a primary IP is stored.
              if ((primary_server_IP != null) && (!primary_server_IP.isEmpty())) {
                JSONObject jsonResponse = new JSONObject(request.getParameter("haConfigRepl"));
                // Both posted IPs must equal the stored primary and secondary exactly; otherwise
                // the localised same-IP message is returned and logged at SEVERE.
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

              // Assets module only: tests the connection to the integration server and saves the
              // details.
              JSONObject responseJson = new JSONObject();
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              response.setHeader("Content-disposition", "attachment; filename=testAndSaveSolarwindsServerDetails.json");
              try
              {
                JSONObject updateJSON = new JSONObject();
                // Server, user, password and schedule fields are gathered into one object.
                updateJSON.put("SERVER_NAME", request.getParameter("serverName"));
                updateJSON.put("USER_NAME", request.getParameter("userName"));
                String passwd = request.getParameter("password");
                // The password arrives encrypted and is decrypted by the auth handler; when
                // absent, PASSWORD is left out of updateJSON.
                if (passwd != null) {
                  passwd = SDAuthUtil.getSDAuthHandler().decryptPassword(passwd);
                  updateJSON.put("PASSWORD", passwd);
                }
                updateJSON.put("start_date", request.getParameter("startDate"));
                updateJSON.put("repeat_freq", request.getParameter("repeatFreq"));
                updateJSON.put("isCheckBoxEnable", request.getParameter("isCheckBoxEnable"));

                // The caller's user agent and address go in a separate map with the keys
                // user_Agent and ip_Address.
                String userAgent = request.getHeader("user-Agent");
                JSONObject paramMap = new JSONObject();
                if (userAgent != null) {
                  paramMap.put("user_Agent", userAgent);
                }
                String ipAddress = request.getRemoteAddr();
                if (ipAddress != null) {
                  paramMap.put("ip_Address", ipAddress);
                }
                // testSSLAndSave returns the reply JSON.
                responseJson = new SolarwindsUtil().testSSLAndSave(updateJSON, paramMap);
              } catch (Exception e) {
                // Any exception gives {status:"Failure"}.
                responseJson = new JSONObject().put("status", "Failure");
                e.printStackTrace();
              }
              PrintWriter out = response.getWriter();
              out.print(responseJson);
              out.close();
              return;
            }
            else if (("removeSolarwindsSettings".equals(action)) && (ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {

              // Assets module only: removes the stored integration server details.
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
                // removeServerDetails returns "Success" or a message.
                String msg = new SolarwindsUtil().removeServerDetails(paramMap);
                responseJson = new JSONObject();
                // The reply is {status:true} plus msg when the message is not "Success".
                if (!msg.equalsIgnoreCase("Success")) {
                  responseJson.put("msg", msg);
                }
                responseJson.put("status", true);
              } catch (Exception e) {
                // An exception gives {status:false}.
                responseJson = new JSONObject().put("status", false);
                e.printStackTrace();
              }
              PrintWriter out = response.getWriter();
              out.print(responseJson);
              out.close();
              return;
            }
            else if (("applyAdvanceTrialLicense".equals(action)) && (ServiceDeskUtil.getInstance().isServiceDeskBuild())) {

              // Applies the advance trial licence on isServiceDeskBuild setups; status is whatever
              // MDHLicense returns.
              PrintWriter out = response.getWriter();
              JSONObject jsonResponse = new JSONObject();
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              response.setHeader("Content-disposition", "attachment; filename=advanceTrial.json");
              // The request is passed through to MDHLicense.
              jsonResponse.put("status", MDHLicense.getInstance().applyAdvanceTrialLicense(request));
              out.print(jsonResponse.toString());
              out.close();
              return;
            }
            else if (("cancelTrial".equals(action)) && (ServiceDeskUtil.getInstance().isServiceDeskBuild())) {

              // Cancels the trial and prints MDHLicense's status JSON.
              PrintWriter out = response.getWriter();
              response.setContentType("application/json");
              response.setCharacterEncoding("UTF-8");
              // The false argument is passed unchanged to cancelTrial.
              JSONObject licenseStatus = MDHLicense.getInstance().cancelTrial(false);
              response.setHeader("Content-disposition", "attachment; filename=cancelTrial.json");
              out.print(licenseStatus.toString());
              out.close();
              return;
            }
          }
        }
      }
      // Shared tail for branches that only set value: it is printed, or the invalid-parameter
      // redirect is sent when it is null.
      logger.log(Level.FINE, " Search Result :: {0}", value);
      PrintWriter out = response.getWriter();

      // A value of "" still counts as set and is printed.
      if (value != null) {
        out.print(value);
      } else {
        SDResourceBundle bundle = new SDResourceBundle(request);
        response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
      }

      out.close();
    } catch (Exception e) {
      // Every exception ends here with only a stack trace, so the client sees whatever was written
      // before the failure, often nothing.
      e.printStackTrace();
    }
  }

  /**
   * Maps CI ids from the JSON array to the CIs that have a Resources row, returning their CIIDs as
   * strings; the list may be empty.
   */
  public ArrayList<String> getAssetIdsFromCiIds(JSONArray ciIdArray, Long userId)
    throws Exception
  {
    // Resources is the base table, joined to ResourceLocation by RESOURCEID.
    SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
    sq.addSelectColumn(Column.getColumn("Resources", "CIID"));
    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    // The join to ResourceLocation gives addSiteCriteria a table to filter on.
    sq.addJoin(new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));

    // toList().toArray() turns the JSON array into the criterion's value array.
    Criteria cri = new Criteria(Column.getColumn("Resources", "CIID"), ciIdArray.toList().toArray(), 8);
    cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), null, 1));
    sq.setCriteria(cri);
    // Site criteria are added only when the user has restricted access to Assets, so ids outside
    // the user's sites are silently dropped.
    if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
      ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, userId);
    }

    DataObject dObj = ResourcesUtil.getInstance().get(sq);

    ArrayList<String> assetIds = new ArrayList();
    // A null or empty DataObject yields an empty list.
    if ((dObj != null) && (dObj.containsTable("Resources"))) {
      Iterator it = dObj.getRows("Resources");
      while (it.hasNext()) {
        Row assetRow = (Row)it.next();
        // CIID is converted with toString, so the caller gets decimal strings.
        assetIds.add(assetRow.get("CIID").toString());
      }
    }
    return assetIds;
  }

  /**
   * Scans the raw query string for a pair whose name starts with value and returns its URL-decoded
   * value; the last such pair wins, e.g. "a=1&reqName=J%20D" gives "J D". Returns null when param
   * is null or nothing matches.
   */
  protected String getFromParam(String param, String value)
  {
    String retValue = null;
    try {
      if (param != null) {
        // Pairs are separated by '&' only.
        String[] params = param.split("&");
        if (params != null) {
          for (int i = 0; i < params.length; i++) {
            // startsWith means "reqName" also matches "reqNameX=…".
            if (params[i].startsWith(value)) {
              // split on '=' keeps only the text between the first and second '=', so "q=a=b"
              // yields "a".
              String[] split = params[i].split("=");
              if (split.length >= 2) {
                // A decoding error jumps to the catch, and the method returns null or the earlier
                // match.
                retValue = URLDecoder.decode(split[1], "UTF-8");
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      // Errors are logged and swallowed.
      e.printStackTrace();
      Logger.getLogger(AJaxServlet.class.getName()).log(Level.SEVERE, "Exception while trying to parse parameter values");
    }

    return retValue;
  }




   
   /**
    * GET dispatcher on action: header data, licence and compliance lookups, site and department
    * lists, depreciation, user checks, report data, HA config and licence info. Nearly every
    * branch writes and returns; an action matched in neither chain ends at the invalid-parameter
    * redirect.
    */
   public void doGet(HttpServletRequest api_request,HttpServletResponse api_response) {
      try{
      PrintWriter out=null;
      String value=null;
      String action		= api_request.getParameter("action");
      api_request.getQueryString();
      String search		= api_request.getParameter("search");
      
      // The charset is set before any branch takes a writer.
      api_response.setCharacterEncoding("UTF-8");
      // Returns the page header JSON from HeaderUtil as a download-named attachment.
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
      // Returns the current user's template settings as JSON.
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
      // Returns the recent items list as a JSON array.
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
      // Returns the endpoint product name JSON.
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
        // Refuses with compliance_running while a scheduled run is active.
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
        // Unlike the POST form, this runs only for listed softwareId values and does not touch the
        // shared counter.
        String[] tempSoftwareIds = api_request.getParameterValues("softwareId");
        Long[] softwareIds = null;
        // With no ids nothing runs and the reply is empty.
        if ( tempSoftwareIds != null && tempSoftwareIds.length>0 ){
          int i=0;
          softwareIds = new Long[tempSoftwareIds.length];
          for(String tempSoftwareId : tempSoftwareIds) {
            softwareIds[i++] = Long.parseLong(tempSoftwareId);
          }
          // The allocation, suite-scan and overall steps run in the same order as in doPost.
          CalculateCompliance compliance = new CalculateCompliance();
          compliance.updateAllocatedDetails(softwareIds);
          compliance.applySuiteScanRule(softwareIds);
          compliance.updateOverallSoftwareCompliance(softwareIds);
          // The site pass runs with a site count of 1.
          compliance.updateSoftwareComplianceForSite(softwareIds, 1);
        }
        // Nothing is written on completion.
        return;
			}
      } else if("get_unlicensed_sw_installations".equals(action) || "search_user_or_workstation".equals(action) ){
        // Lists unlicensed users or installations for a licence. Access checks run first, and any
        // failed check ends the request with an empty reply.
        DataObject dObj = null;
        Long swId = null;
        Long siteId = null;
        // department is optional; licenseID is required, and new Long throws on a missing value.
        Long deptId = api_request.getParameter("department") == null ? null : new Long(api_request.getParameter("department"));
        // licenseID is never null after new Long, so its later null check always passes.
        Long licenseID = new Long(api_request.getParameter("licenseID"));
        SDResourceBundle bnd = new SDResourceBundle(api_request);
         // A department of -1 is not checked; any other id must pass the department access check.
         if(deptId != null && deptId != -1l && !AssetApiUtil.getInstance().isUserAllowedForDepartment(0L, deptId)){
             return;
         }
       // A disposed licence gets an empty reply.
       if(SoftwareUtil.getInstance().isLicenseDisposed(licenseID)){
           return;
       }
        // site is optional; when sent, -2 is refused for restricted users lacking the role in the
        // check, and any other id must be accessible.
        if(api_request.getParameter("site") != null){
          siteId = new Long(api_request.getParameter("site"));
       		 if(siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) { //Resources not in any site is the constant.
       		 	return;
       		 } else if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
       		 	return;
       		 }
       	}
       	// Under restricted access the user must be allowed on the licence id as well.
       	if(licenseID != null && licenseID != -1 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseID)) {
       		return;
       	}
        // With swId, server software is refused with a message; otherwise users or installations
        // are listed.
        if(api_request.getParameter("swId") != null){
	    	// serverSWProduct must be sent together with swId, since it is parsed for the
	    	// server-software check.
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
          	// An option whose name is exactly "Per Seat - User" lists unlicensed users; any other
          	// option lists unlicensed installations.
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
          // With compId instead, the component is mapped to its software id first.
          Long compId = new Long(api_request.getParameter("compId"));
         // A component without software leaves dObj null and yields the no-data message.
         swId = new SoftwareUtil().getSoftwareId(compId);
         if(swId != null)  {
           dObj =  new SoftwareUtil().getUnLicensedInstallations( swId , deptId, siteId, licenseID, api_request.getParameter("searchText")) ;
         }
        }

         // searchText narrows the list in every path.
         if(dObj != null && !dObj.isEmpty()){
           api_response.setContentType("text/xml");
           api_response.setCharacterEncoding("UTF-8");
         // XML is written only if users or resources came back; other tables alone count as no
         // data.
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
        // Lists licence types of a manufacturer as XML with translated display names.
        Long swManufacturer = new Long(api_request.getParameter("swManufacturer"));
        // The null argument is passed unchanged to getSoftwareLicenseType.
        DataObject dObj = new SoftwareUtil().getSoftwareLicenseType(swManufacturer,null);
        if(dObj.containsTable("SoftwareLicenseTypes")) {
            Row row = null;
            String i18n = null;
            SDResourceBundle bnd = new SDResourceBundle(api_request);
            Iterator it = dObj.getRows("SoftwareLicenseTypes");
            while(it.hasNext()) {
                row = (Row)it.next();
                // Display names that are resource keys are translated; if the lookup throws, the
                // stored name is kept.
                try {
                    i18n = bnd.getString((String)row.get("DISPLAYNAME"));
                } catch(Exception e) {
                    i18n = (String)row.get("DISPLAYNAME");
                }
                // The translated name replaces DISPLAYNAME in the in-memory row only; nothing in
                // this branch writes the DataObject back.
                row.set("DISPLAYNAME", i18n);
                dObj.updateRow(row);
            }
        }
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        // With no types, the localised no-type message is sent inside <data>.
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
        // Returns a licence type's options merged with its type details.
        Long licenseTypeId = new Long(api_request.getParameter("licenseTypeId"));
        DataObject dObj = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
        DataObject dObjlt = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
        // merge puts both tables in one DataObject, so one XML document carries them.
        dObj.merge(dObjlt);
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        // Either table being present is enough to send XML.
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
          // SDAdmin only; other callers get an empty reply.
          if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
        Long licenseTypeId = new Long(api_request.getParameter("licenseTypeId"));
        DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
        DataObject loption = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
        ArrayList a_nos = null;
		// A system type with a null CREATEDBY gets HTTP 500 and no body.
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
		// The ids of all options of the type are collected first.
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
		// a_nos stays null when the type has no options, which skips the usage and header steps
		// for options.
		if(a_nos != null)
		{
			// Licences using any of these options are fetched in one query.
			DataObject tmpoptions = DataAccessUtil.getInstance().get("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"),a_nos.toArray(),8));
			if(tmpoptions.containsTable("SoftwareLicenses"))
			{
				Row row = null;
				Iterator it = tmpoptions.getRows("SoftwareLicenses");
				while(it.hasNext())
				{
					row = (Row) it.next();
					// Each option id found on a licence is removed from a_nos, leaving only unused
					// ones.
					if(a_nos.contains((Long)row.get("LICENSEOPTIONID")))
					{
						a_nos.remove(a_nos.indexOf((Long)row.get("LICENSEOPTIONID")));
					}
				}
			}
		}
		// Unused option ids are sent in the unusedoptions response header.
		if(a_nos != null && a_nos.size() > 0)
		{
			// The value starts with ',' and each id adds ','+id, then a closing ',', so ids 4 and
			// 9 give ",,4,9,".
			String listValue = ",";
			for(Object obj : a_nos)
			{
				listValue += "," + obj;
			}
			listValue +=",";
			api_response.addHeader("unusedoptions",listValue);
		}

		// The type id is echoed in a header as well.
		api_response.addHeader("licenseTypeId",licenseTypeId.toString());
		// licensetypeusage is 'true' when any licence uses the type; otherwise the header is
		// absent.
		DataObject tmptypeused = DataAccessUtil.getInstance().get("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","LICENSETYPEID"),licenseTypeId,0));
		if(tmptypeused.containsTable("SoftwareLicenses"))
		{
			api_response.addHeader("licensetypeusage","true");
		}
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        // The options are merged into the type object before the XML is written.
        ltypeObj.merge(loption);
        if(ltypeObj.containsTable("SoftwareLicenseTypes")){
            Do2XmlConverter.transform(ltypeObj, api_response.getOutputStream(), "data", true);

        }
          }
          return;

      } else if( "get_associated_site_users".equals(action) ) {
        // Lists users of one site or of the user's sites as XML.
        Long siteId = null;
        // An empty siteId counts as absent.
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
        // With a site id only that site is listed.
        if(siteId != null) {
      	   dObj = AssetUtil.getInstance().getSiteUsersList(new Long[] {siteId});
				}else {
				Long sites[] = null;
				// Without one, restricted users get their own sites, and unrestricted users pass
				// null sites to getSiteUsersList.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				Map userSites = new SoftwareUtil().getUserSites();
					// A restricted user with no sites gets an empty reply.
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
        // The user's site ids are copied from the map keys in iteration order.
        dObj = AssetUtil.getInstance().getSiteUsersList(sites);
        }
        if(dObj != null && !dObj.isEmpty()){
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true);
        }
        return;

      } else if("get_associated_site_depts".equals(action) ) {
       // Lists departments of one site or of the user's sites.
       Long sites[] = null;
       // A sent siteId gets the same -2 and access checks as the site users action.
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
       // Restricted users without a siteId get their mapped sites; unrestricted users pass null.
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
        // The null-or-empty check below covers an empty department result.
        DataObject dObj = AssetUtil.getInstance().getSiteDeptList( sites  );
        if(dObj != null && !dObj.isEmpty()){
			Iterator it = dObj.getRows("DepartmentDefinition");
			String deptName = "";
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				deptName = (String) row.get("DEPTNAME");
				// A non-zero SITEID appends the site name after a comma, e.g. "IT" in site North
				// becomes "IT, North".
				if(row.get("SITEID") != null && ((Long) row.get("SITEID")).longValue() != 0)
				{
					deptName+=", "+ ServiceDeskUtil.getInstance().getSiteName(((Long) row.get("SITEID")));
				}
				row.set("DEPTNAME",deptName);
				dObj.updateRow(row);
			}
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
            // The trailing arguments are passed through to Do2XmlConverter unchanged.
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true,null,false,null);

        }
        return;
      } else if("get_swtype_details".equals(action)) {
          // Returns the details of one software type as XML; the id is passed as received.
          String swtypeid = api_request.getParameter("swtypeid");
          DataObject data = new SoftwareInfoUtil().getSwTypeDetails(swtypeid);
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
          Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
          return;

      } else if("get_swcategory_details".equals(action)) {
          // Returns the details of one software category as XML.
          String swcategoryid = api_request.getParameter("swcategoryid");
          DataObject data = new SoftwareInfoUtil().getSWCategoryDetails(swcategoryid);
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
          Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
          return;

      }
      else if(action != null && action.trim().equals("getSoftwareComplianceProgress")){
        // Polled while a compliance run is in progress.
        api_response.setContentType("text/plain");
        api_response.setCharacterEncoding("UTF-8");
        PrintWriter writer	= api_response.getWriter();
        // compliance_running means a scheduled run is active.
        if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
          writer.print(new String("compliance_running"));
        }
        else {
          // Otherwise the shared counter is printed; -1 marks a failed start.
          writer.print(CalculateCompliance.complianceCalculatedCount);
        }
        writer.close();
        return;
      }//Get the workstations licenses installed details.
      else if("get_installed_ws".equals(action)) {
        // Lists workstations that have a product installed, filtered by site; the productId must
        // be positive.
        Long productId = new Long(api_request.getParameter("productId"));
        // A zero or negative productId returns without a reply.
        if(productId != null && productId > 0) {
        Long siteId = new Long(api_request.getParameter("siteId"));
        DataObject dObj = null; //Filter the workstations based on the users site.
        // siteId -2 is refused for restricted users without the role in the check.
        if(siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) { //Resources not in any site is the constant.
       		 return;
       	} else if(siteId == -1 && ServiceDeskUtil.getInstance().isRestrictedAccess()) { //All sites.
       		// siteId -1 under restricted access expands to all of the user's sites; a user without
       		// sites gets an empty reply.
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
        	// Any other site must be accessible under restricted access; unrestricted callers pass
        	// the id, even -1, through unchanged.
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
        		return;
        	}
       		// getInstalledWorkstations is called with a single site id here and with an array of
       		// ids above.
       		dObj =  new SoftwareUtil().getInstalledWorkstations( productId, siteId ) ;
        }
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        // XML is sent only when Resources rows came back.
        if(dObj.containsTable("Resources")){
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data",true);
        }
        }
        return;
      } else if("fetchManagedSoftwares".equals(action)){  //Get all software list based on the manufacturer. 
        // Lists the managed software of a manufacturer as XML.
        Long swManufacturer = new Long(api_request.getParameter("swManufacturer"));
        DataObject dObj = new SoftwareUtil().getAllManagedSoftwaresAsDObject(swManufacturer);
        api_response.setContentType("text/xml");
        api_response.setCharacterEncoding("UTF-8");
        // With none, the localised no-software message is sent.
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
		// Returns, in milliseconds, the user time zone's offset minus the browser time zone's
		// offset at the selected local date and time.
		api_response.setContentType("text/plain");
        api_response.setCharacterEncoding("UTF-8");
        api_response.setHeader("Content-disposition", "attachment; filename=timezonedifference.json");
          
        // The server default zone stands in for either zone that was not sent.
        TimeZone defaultTime = TimeZone.getDefault(); 
        
        String usertimezone = api_request.getParameter("user_timezone");
        // Zone ids go through TimeZone.getTimeZone, which returns GMT for an unknown id.
        if(usertimezone == null)
        {
            usertimezone = defaultTime.getID();
        }
        String browsertimezone = api_request.getParameter("browser_timezone");
        if(browsertimezone == null)
        {
            browsertimezone = defaultTime.getID();
        }
        // selected_date is required; a missing or shorter value throws to the outer catch.
        String selecteddate = api_request.getParameter("selected_date");
        
        //Selected date in format month/date/year/hours/minutes
        
        String arrOfStr[] = selecteddate.split("/");
        // Calendar months are 0-based, hence the minus one.
        int month = Integer.parseInt(arrOfStr[0]) - 1;
        int date = Integer.parseInt(arrOfStr[1]);
        int year = Integer.parseInt(arrOfStr[2]);
        int hrs = Integer.parseInt(arrOfStr[3]);
        int mins = Integer.parseInt(arrOfStr[4]);
        
        //Time offset value of the user and browser.
        
		TimeZone browser_stm = TimeZone.getTimeZone(browsertimezone);
        // Each calendar is set to the same wall-clock time in its own zone, so each zone's
        // daylight-saving rules apply.
        GregorianCalendar browser_gC = new GregorianCalendar(browser_stm);
        browser_gC.set(year, month, date,hrs, mins , 0);
        // The browser offset is negated so that adding the user offset gives the difference: user
        // UTC+5:30 (19800000) with a UTC browser (0) gives 19800000, and swapped gives -19800000.
        long browser_offset_value = (browser_stm.getOffset(browser_gC.getTimeInMillis()))*(-1);
         
	    TimeZone user_stm = TimeZone.getTimeZone(usertimezone);
        GregorianCalendar user_gC = new GregorianCalendar(user_stm);
        user_gC.set(year, month, date,hrs, mins , 0);
        // The user offset is taken at the same wall-clock time in the user's zone.
        long user_offset_value = user_stm.getOffset(user_gC.getTimeInMillis());
           
       //Total time offset.
        
        long offset_value = browser_offset_value + user_offset_value;
        
        logger.log(Level.FINE, "usertimezoneOffsetvalue"+offset_value );
        // The value is sent as plain text despite the .json attachment name.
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
        // Same as above for the primary prerequisite check object.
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
       // checkUser also needs hasPermission; without it, the action falls through to the second
       // chain and the redirect.
       if(action != null && action.trim().equals("checkUser") && hasPermission(api_request))
       {
          // The id is looked up by the name exactly as sent.
          Long userID =  ServiceDeskUtil.getInstance().getUserID(search);

          // The escaped text is what the site query below matches on.
          search = JSUtil.getEscapedString(search);

          api_response.setContentType("application/json");
          api_response.setCharacterEncoding("UTF-8");
          api_response.setHeader("Content-disposition", "attachment; filename=checkUser.json");
          StringBuffer result = new StringBuffer("{ ");

          // When the user exists, IN_SITE is "true" for Change and Problem callers and for
          // non-technicians; for technicians it depends on the site-filtered query.
          if(userID != null){
             result.append("\"USER_PRESENT\": \"true\"");


           String requestFrom =  api_request.getParameter("requestFrom");
           // requestFrom is compared ignoring case.
           if(requestFrom != null && ("Change".equalsIgnoreCase(requestFrom) || "Problem".equalsIgnoreCase(requestFrom)))
           {
               result.append(", \"IN_SITE\": \"true\"");
           }
           else if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
           {
               // The query matches names containing the text, not only the exact name, so any such
               // match in the technician's sites counts as in site.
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
             // ADD_REQUESTER is true only outside a multi-helpdesk setup and when the caller holds
             // CreateRequester.
             result.append(", \"ADD_REQUESTER\": \""+ ( (!MDHSettings.getInstance().isMDHSetup()) && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester"))+"\"");

          }
          result.append(" }");

          out = api_response.getWriter();
       	out.print(result.toString());
          out.close();
          return;
       }else if(action != null && ( action.trim().equals("getUserDetails") || action.trim().equals("getOBOUserDetails")) )
       {
          // mappedId switches getUserDetails to hidden-div HTML output; otherwise it returns a
          // brace-wrapped key list.
          String mappedId          = api_request.getParameter("mappedId");
          String reqId             = api_request.getParameter("reqId");
          api_response.setContentType("text/plain");
          api_response.setCharacterEncoding("UTF-8");

          // getOBOUserDetails sets forOBOUser, which checks the user against the OBO candidate
          // list.
          value= getUserDetails(search, mappedId, reqId, action.trim().equals("getOBOUserDetails") );

          out = api_response.getWriter();
       	out.print(value);
          out.close();
          return;
       }else if(  (action != null) && (action.trim().equals("getUserDetailsForAsset")) )        
      {
          // Asset forms get hidden divs with id, phone, department and site.
          String mappedId          = api_request.getParameter("mappedId");
          api_response.setContentType("text/plain");
          api_response.setCharacterEncoding("UTF-8");

          // The search text is the user name looked up by getUserDetailsForAsset.
          String assetUserDetails = getUserDetailsForAsset(search, mappedId);

          out = api_response.getWriter();
       	out.print(assetUserDetails);
          out.close();
          return;
      }else if(action != null && action.trim().equals("getReportData"))
      {
              api_response.setContentType("text/plain");
              api_response.setCharacterEncoding("UTF-8");

              // Report drill-down data for flash charts.
              String val = "";
              // The search is the drill-down criteria string.
              LinkedHashMap result = getReportData(search);
              // The criteria are stored in the session as Flash_MainCrit.
              api_request.getSession().setAttribute("Flash_MainCrit", search);
              Set set = result.keySet();
              Iterator itr = set.iterator();
              while(itr.hasNext())
              {
                  Object obj = itr.next();
                  // Pairs are joined as key~value&, e.g. "Mode~{...}&Stat~{...}&", with a trailing
                  // '&'.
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
                  // Parses the search into ticket filters and forwards the ticket list to the JSP.
                  ArrayList list =getTicketData(search);
                  api_request.setAttribute("TICKETS", list);

                  // The forward hands the response to the JSP, so nothing is written here.
                  RequestDispatcher dispatch = api_request.getRequestDispatcher("/reports/flash/ViewTickets.jsp");
                  dispatch.forward(api_request,api_response);
                  return;
          }else
          {
          // Without ViewReports the caller is redirected to the error page.
          api_response.sendRedirect("/jsp/AuthError.jsp");
          }
      }
      }
      // Checks which queue group addresses are valid for the queue.
      if(action!=null && action.equals("isQGroupMailExists")){
			api_response.setContentType("application/json");
		    api_response.setHeader("Content-disposition", "attachment; filename=isQGroupMailExists.json");
			String groupEmailID = api_request.getParameter("qGroupEmailID");
			String queueID = api_request.getParameter("queueID");

			// The list is split on commas with surrounding spaces removed, e.g. "one , two" gives
			// [one, two].
			ArrayList QGrpMailList = new ArrayList(Arrays.asList(groupEmailID.trim().split("\\s*,\\s*")));
			// getValidQGroupEmailIDs returns the addresses that pass its check for this queue.
			ArrayList validQGrpMailList = AdminOperationalUtil.getInstance().getValidQGroupEmailIDs(QGrpMailList, queueID);
			JSONObject qGrpMailJSON = new JSONObject();

			// Any difference in count sets EMail_Exists true and lists both the valid and the
			// remaining addresses.
			if(QGrpMailList.size() != validQGrpMailList.size()){
				qGrpMailJSON.put("EMail_Exists", true);
				//Used to get count and EmailID of existing Queue Group EmailID
				qGrpMailJSON.put("Valid_EMail", validQGrpMailList);
				// removeAll leaves only the addresses not in the valid list.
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
         	// Merges the default and custom SMS provider configuration files.
         	String defautJsonFileName = "sms-integrations.json";
	        String customJsonFileName = "custom-sms-integrations.json";
            
                // Files are resolved against user.dir: ../conf for the default and ../custom/conf
                // for the custom file.
                String defaultSmsConf = System.getProperty("user.dir")+File.separator+ ".."+File.separator + "conf"+File.separator+defautJsonFileName;
                JSONObject defaultSmsProvider = CommonUtil.getInstance().readJSONFile(defaultSmsConf);
		// Rebranding empties the default provider list.
		if(RebrandUtil.getInstance().isRebrand()){
                        JSONArray conf = new JSONArray();
                        defaultSmsProvider.put("configuration",conf);
                }
                String customSmsConf = System.getProperty("user.dir")+File.separator+ ".."+File.separator + "custom" + File.separator + "conf"+File.separator+customJsonFileName;
                JSONObject customSmsProvider = CommonUtil.getInstance().readJSONFile(customSmsConf);
			
                // When neither file is read, the reply is "{}".
                if(defaultSmsProvider == null && customSmsProvider == null) { 
                        value =  "{}";
                } 
                else {
                        // A missing default file is replaced by an empty configuration list.
                        if(defaultSmsProvider == null){
                                defaultSmsProvider = new JSONObject();
                                JSONArray config = new JSONArray();
                                defaultSmsProvider.put("configuration",config);
                        }
                        try{
                                // Custom providers are appended after the defaults, so the
                                // defaults come first in the list.
                                if(customSmsProvider != null) {
                                    JSONArray defaultSmsProviderArray = defaultSmsProvider.getJSONArray("configuration");
                                    if(customSmsProvider.has("configuration")) {
                                        JSONArray customSmsProviderArray = customSmsProvider.getJSONArray("configuration");
                                        int len = customSmsProviderArray.length();
                                        for(int i = 0; i < len; i++){
                                                // Custom entries are added one by one in file order.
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
			 // Exports a list view in the given file type from stateData.
			 String fileType = api_request.getParameter("file_type");
			 JSONObject stateData = new JSONObject(api_request.getParameter("stateData"));
			 // isExportOperation tells downstream code that this request is an export.
			 api_request.setAttribute("isExportOperation","true");
			 MickeyListViewUtil.getInstance().export(api_request, api_response, fileType,stateData);
			 return;
		 }

		 else if("getMickeyListExportInfo".equals(action)){
           // A view name containing _HD_ carries its helpdesk id after the last underscore, e.g.
           // "Req_HD_12" gives 12; otherwise the default helpdesk is used.
           String viewName = api_request.getParameter("viewName");
           Long helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
           // helpdeskIdStr is never null here, so a non-numeric tail throws to the outer catch.
           if(viewName.contains("_HD_")) {
        	   int index = viewName.lastIndexOf("_")+1;
        	   String helpdeskIdStr = viewName.substring(index);
        	   if(helpdeskIdStr != null)
        		   helpdeskId = Long.valueOf(helpdeskIdStr);
		   }
		   // Export info is built only for users with access to that portal.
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
                    // Returns system properties from a utility class loaded by reflection.
                    JSONObject propertyJSON =null;
                    String properties = api_request.getParameter("prop");
                    logger.log(Level.FINE,"properties parameter entered is :"+":"+properties);
                    Method getSystemPropertiesMethod = null;
                    Object utilObject = null;

                    // The looked-up method takes a String and an HttpServletRequest.
                    Class paramTypes[] = new Class[2];
                    paramTypes[0] = java.lang.String.class;
                    paramTypes[1] = javax.servlet.http.HttpServletRequest.class;

                    Object paramValues[] = new Object[2];
                   
                    try{
                        // Loading by name keeps this servlet independent of whether that class is
                        // present.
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
                    // prop selects which properties are returned, defaulting to ALLINFO.
                    if(properties == null)
                    {
                        paramValues[0] = new String("ALLINFO");
                    }else{
                        paramValues[0] = new String(properties);
                    }
                    try{
                        paramValues[1] = api_request;
                        // If the class or method was not found, the invoke fails here and is
                        // caught, leaving propertyJSON null.
                        propertyJSON = (JSONObject) getSystemPropertiesMethod.invoke(utilObject, paramValues);
                    }catch(Exception ex)
                    {
                        logger.log(Level.INFO,"Exception while getting the properties" );
                        ex.printStackTrace();
                    }

                    api_response.setContentType("application/json");
                    out = api_response.getWriter();
                     // A null result redirects to the invalid-parameter page.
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
                // Prints the manufacturer id shared by all listed software ids, or "null" when
                // there is none or no ids were sent.
                String swIds  = api_request.getParameter("softwareId");
                value = "null";
                if(swIds != null ){
                    String[] swIdsArr  = swIds.split(",");
                    // The ids are passed as strings from the comma list.
                    Long manufacturerId = SoftwareFactory.getCommonManufacturerId(swIdsArr);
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
          		// With MSP/SCP and unapproved requesters enabled, lists technicians holding the
          		// SDAdmin role, with the name field requested.
          		JSONObject requiredFieldsJson = new JSONObject();
          		requiredFieldsJson.put("name", true);
		  		JSONObject inputJson = new JSONObject();
		  		inputJson.put("role_name", "SDAdmin");
          		inputJson.put("required_fields", requiredFieldsJson);
		  		// The input names the role and the required fields.
		  		JSONArray json = UserAdminUtil.getInstance().getTechniciansWithRole(inputJson);
	      		api_response.setContentType("text/json");
           	        api_response.setCharacterEncoding("UTF-8");
        		java.io.PrintWriter writer = api_response.getWriter();
	     		writer.print(json);
           	        writer.close();
		}
      else if("fetchDepreciation".equals(action)){
               // Returns the product's depreciation details as XML.
               Long compId;
               // componentId wins when present and not "null"; otherwise the id is looked up from
               // componentName.
               if(api_request.getParameter("componentId") != null && !api_request.getParameter("componentId").trim().equals("") && !api_request.getParameter("componentId").equals("null")) {
                 compId = new Long(api_request.getParameter("componentId"));
               }
               else {
                 // The name lookup may give null, which is passed on unchanged.
                 compId = CommonAssetUtil.getInstance().getComponentID(api_request.getParameter("componentName"));
               }
               DataObject data = AssetUtil.getInstance().getProductDetailsForAssetAddForm(compId);
               api_response.setContentType("text/xml");
               api_response.setCharacterEncoding("UTF-8");
               // No ComponentDefinition rows gives the localised empty message.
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
      	                // Depreciation for a product or for the product of a CI.
      	                DataObject data = null;
      	                // From the add-asset page ciId may be a product name or a numeric product
      	                // id.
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
      	                    // From elsewhere ciId is a CI id mapped to its component through
      	                    // DepreciationUtil.
      	                    data = AssetUtil.getInstance().getProductDetails(new DepreciationUtil().getComponentId(new Long (api_request.getParameter("ciId"))));
      	                }

                        api_response.setContentType("text/xml");
                        api_response.setCharacterEncoding("UTF-8");
                        Do2XmlConverter.transform(data, api_response.getOutputStream(), "data",true);
                        return;
         }
      else if("fetchResourceDepreciation".equals(action)){
                // Returns a resource's depreciation as XML after the access check.
                Long resourceId = new Long (api_request.getParameter("ciId"));
                // Users not allowed on the resource are redirected.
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
            		// Prints the CI type id for a product.
            		api_response.setContentType("text/plain");
                    api_response.setCharacterEncoding("UTF-8");
                    PrintWriter writer = api_response.getWriter();
                    CMDBUtil.getInstance();
                    // A null id is sent as "0".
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
                // Returns the vendor list of a component as ready-made XML text.
                String vendorString = new DepreciationUtil().getXMLResponseOfCompVendorList(new Long(api_request.getParameter("componentId")));
                api_response.setContentType("text/xml");
                api_response.setCharacterEncoding("UTF-8");
                PrintWriter writer = api_response.getWriter();
                writer.print(vendorString);
                writer.close();
                return;

            }
       else if("fetchComponentIdForName".equals(action)){
              // Prints the component id for a name, or "null".
              Long componentId = CommonAssetUtil.getInstance().getComponentID(api_request.getParameter("componentName"));
              api_response.setContentType("text/xml");
              api_response.setCharacterEncoding("UTF-8");
              PrintWriter writer = api_response.getWriter();
              writer.print(componentId);
              writer.close();
              return;

            }
       else if("fetchComponentTypeDetails".equals(action)){
              // Prints the resource type of a component type id.
              api_response.setContentType("text/plain");
              api_response.setCharacterEncoding("UTF-8");
              PrintWriter writer = api_response.getWriter();
              String componenType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(new Long(api_request.getParameter("componentTypeId")));
              writer.print(componenType);
              writer.close();
              return;
      }else if("select_site_associated_asset".equals(action) ) {
       // Returns the sites of an asset as XML after an access check.
       Long asset_id = new Long( api_request.getParameter("assetid") );
       // Users not allowed on the asset are redirected and nothing else is written.
       if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), asset_id))
       {
          api_response.sendRedirect("/jsp/AuthError.jsp");
       }
       else
       {
       // A null or empty result gives an empty body.
       DataObject dObj = AssetUtil.getInstance().getSitesDataObjectForAsset(asset_id);
        if(dObj != null && !dObj.isEmpty()){
            api_response.setContentType("text/xml");
            api_response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data", true);
        }
       }
       return;
      } else if("select_site_associated_dept".equals(action) ) {
            // Returns the sites of a department after a department access check.
            Long dept_id = new Long(api_request.getParameter("deptid"));
            // The first argument 0L is passed unchanged to isUserAllowedForDepartment.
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
         // Lists assets of the user's associated sites.
         Long ignoreAsset = null;
         // ignoreAssetId is optional, and a non-numeric value is ignored.
         if(api_request.getParameter("ignoreAssetId") != null && !api_request.getParameter("ignoreAssetId").trim().equals("")) {
           try
           {
              ignoreAsset = new Long(api_request.getParameter("ignoreAssetId"));
           } catch (Exception e) { }
         }
        // The sites come from the logged-in user read from the request.
        Object[] sites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getLoggedInUserID(api_request)).toArray();
        // The ignored asset is left out of the list by getSiteAssetList.
        DataObject dObj = AssetUtil.getInstance().getSiteAssetList(sites,ignoreAsset);
        if(dObj != null && !dObj.isEmpty()){
          api_response.setContentType("text/xml");
          api_response.setCharacterEncoding("UTF-8");
            Do2XmlConverter.transform(dObj, api_response.getOutputStream(), "data",true);
        }
        return;
      } else if("getCITypeIds".equals(action))
      {
            // Maps each citypename value to its internal id; at least one name must be sent.
            String[] ciTypeNames =api_request.getParameterValues("citypename");
            JSONObject respObj = new JSONObject();
          for(int i=0;i<ciTypeNames.length;i++)
          {
          	// A null id leaves the name out of the reply, since org.json drops null values.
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
      	
      	// Reports success unless login-info mails are on without outgoing mail.
      	JSONObject jsonResponse = new JSONObject();
      	jsonResponse.put("status","success");
      	
      	// failure means the EMail_Requester_On_Login_Info notification is enabled but the default
      	// helpdesk has no outgoing mail configured.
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
    	  // Returns the password policy JSON.
    	  JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
    	  out = api_response.getWriter();
    	  out.print(jsonResponse);
    	  out.close();
    	  return;
      }
	  else if ("checkNewPwd".equals(action)){
        // Validates a proposed password against the policy.
        JSONObject jsonResponse = new JSONObject();
        api_response.setContentType("application/json");
        api_response.setHeader("Content-disposition", "attachment; filename=response.txt");
        api_response.setCharacterEncoding("UTF-8");
        // input_data must be JSON with newPwd.
        JSONObject jsonObject = new JSONObject(api_request.getParameter("input_data"));
        String newPwd = jsonObject.getString("newPwd");
        // newPwd arrives RSA-encrypted and is replaced by its decrypted form before validation.
        newPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
        jsonObject.put("newPwd", newPwd);
        // Success or Failure is all the client learns.
        if (SecuritySettingsUtil.validateNewPassword(jsonObject))
            jsonResponse.put("status", "Success");
        else
            jsonResponse.put("status", "Failure");
        out = api_response.getWriter();
        out.print(jsonResponse);
        out.close();
        return;
      }
// Returns the HA configuration JSON.
if("getHAConfig".equals(action))
{
 api_response.setCharacterEncoding("UTF-8");
 api_response.setContentType("application/json");
 java.io.PrintWriter writer = api_response.getWriter();
 logger.log(Level.INFO, "inside getHAConfig action value");
 // The config is built twice, once for the FINE log line and once for the reply.
 logger.log(Level.FINE, SDPHAUtil.getInstance().getHAConfAsJSON(action).toString());
 writer.print(SDPHAUtil.getInstance().getHAConfAsJSON(action));
 writer.close();
 return;
}
// Same as above for the replication configuration.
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
// Returns the HA history for the operation mode, sorted with "desc".
if("getHAHistory".equals(action))
{
 api_response.setCharacterEncoding("UTF-8");
 api_response.setContentType("application/json");
 java.io.PrintWriter writer = api_response.getWriter();
 // operationmode is passed as received.
 writer.print(SDPHAUtil.getInstance().getHistoryForModule(api_request.getParameter("operationmode"),"desc"));
 writer.close();
 return;
}//Get details of SolarWinds server.
      else if("getSolarwindsServerDetails".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ) {
      // Assets module only: returns the stored integration server details.
      api_response.setContentType("application/json");
      api_response.setCharacterEncoding("UTF-8");
      api_response.setHeader("Content-disposition", "attachment; filename=getSolarwindsServerDetails.json");
      // The details come straight from the util's JSON.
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
       // Returns the next software metering schedule.
       JSONObject responseJSON = SoftwareMeteringUtil.getInstance().getNextScheduleForSwMetering();
       out = api_response.getWriter();
       out.print(responseJSON);
       out.close();
       return;
      }//Get details of usage details for suite installation tab.
      else if("getUsageDetailsForSuiteInstallationTab".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ) {
       // Usage details for the suite installation tab of one workstation.
       api_response.setContentType("application/json");
       api_response.setCharacterEncoding("UTF-8");
       api_response.setHeader("Content-disposition", "attachment; filename=getUsageForSuiteInstallationTab.json");
       // wsId must be numeric, or the outer catch ends the request.
       Long wsId = Long.valueOf(api_request.getParameter("wsId"));
       //Filtering the users for restricted access
       if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)) {
       		// Restricted users without access to the workstation are forwarded to the error page.
       		RequestDispatcher requestDispatcher = api_request.getRequestDispatcher("/jsp/AuthError.jsp");
       		requestDispatcher.forward(api_request, api_response);
       		logger.log(Level.SEVERE, "Forwarded to auth error");
       		return;
       }
       // A disposed or expired workstation triggers a redirect.
       if(AssetUtil.getInstance().isDisposedORExpired(wsId.longValue())) {
   	   		api_response.sendRedirect("/jsp/AuthError.jsp");
   	   }
       // swInfoId selects the suite installation.
       Long swInfoId = Long.valueOf(api_request.getParameter("swInfoId"));
       JSONArray responseJSON = SoftwareMeteringUtil.getInstance().getUsageDetailsForSuiteInstallationTab(swInfoId, wsId);
       out = api_response.getWriter();
       out.print(responseJSON);
       out.close();
       return;
      }
      else if ("validPredefinedPassword".equals(action)) {
  	    // Prints "true" or "false" from ADUtil, or "Error" when it throws.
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
    	  // Only organisation admins or SDAdmin users; others get an empty reply.
    	  if(!(MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
    		  return;
    	  }
			// Returns the available licence JSON.
			JSONObject jsonResponse = ServiceDeskUtil.getInstance().getAvailableLicense();
			api_response.setContentType("application/json");
			api_response.setCharacterEncoding("UTF-8");
			out = api_response.getWriter();
			out.print(jsonResponse);
		    out.close();
	        return;
	  }
      else if("getLicenseDetails".equals(action)){
    	  // Same admin check as above.
    	  if(!(MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
    		  return;
    	  }
			// license_key is passed as received.
			String licenseKey = api_request.getParameter("license_key");
                        String portalID=api_request.getParameter("helpdeskID");
                        Long helpdeskID=null;
                        // helpdeskID is optional and parsed only when sent.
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
               // Prints the integration status as text; String.valueOf never gives null, so the
               // check below always passes.
               value = String.valueOf(ConfigurationInterface.getInstance().getZRIntegrationStatus());
               out = api_response.getWriter();
               if(value != null){
                   out.print(value);
               }
               out.close();
               return;
            }
	  else if("readExcelFile".equals(action)){
      		// Reads a spreadsheet from the integration conf folder as JSON.
      		api_response.setContentType("application/json");
                api_response.setCharacterEncoding("UTF-8");
                api_response.setHeader("Content-disposition", "attachment; filename=response.json");
                String excelFile = api_request.getParameter("filename");
                // Traversal characters are stripped from the name before use.
                excelFile = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(excelFile);
                JSONObject returnObj = new JSONObject();
                // Only names ending in .xls are read; anything else gives "{}".
                if(excelFile.endsWith(".xls"))
                {
                    // The base path is integration/conf under the root dir.
                    String base_path = SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"conf";
                    // The file must exist under the base path, or the reply is "{}".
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
		  // Returns the advance trial licence details on isServiceDeskBuild setups.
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
        // Tests an AD connection from input_data and prints true or false.
        boolean result = ADUtil.getInstance().checkConnectionWithAD(new JSONObject(api_request.getParameter("input_data")));
        out = api_response.getWriter();
		out.print(result);
		out.close();
		return;
      }
      else if("getAllScheduleStatus".equals(action)) {
         // Defaults to "false" if the config read fails.
         String allScheduledReportStatus = Boolean.FALSE.toString();
         try {
              // The stored value is printed as is.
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
          // Builds the list view JSON for a chart segment of a custom report.
          Long reportID = Long.valueOf(api_request.getParameter("reportID"));
          Map<String, String> chartColumnDetails = new HashMap();
          // otherNegate is added only when sent and non-empty.
          String otherNegate = api_request.getParameter("otherNegate");
          if(otherNegate != null && !"".equals(otherNegate)) {
              chartColumnDetails.put("otherNegate", otherNegate);
          }
          // The X column and value always form one filter, e.g. chartXCol=status and
          // chartXVal=Open give {status:Open}.
          chartColumnDetails.put(api_request.getParameter("chartXCol"), api_request.getParameter("chartXVal"));
          // The Y column is added only when it is present and neither "null" nor "".
          if(api_request.getParameter("chartYCol") != null && (!api_request.getParameter("chartYCol").equals("null") && !api_request.getParameter("chartYCol").equals(""))){
            chartColumnDetails.put(api_request.getParameter("chartYCol"), api_request.getParameter("chartYVal"));
          }
          api_response.setHeader("Content-disposition", "attachment; filename=response.json");
          api_response.setContentType("application/json");
          out = api_response.getWriter();
          // ReportUtil builds the list view JSON from the filters.
          out.print(ReportUtil.getInstance().getListViewJSON(reportID, chartColumnDetails));
          out.close();
          return;
      }
      else if("check_if_schedule_location_exists".equals(action)){
          // Validates a schedule export location; the JSON reply carries status and isValidPath.
          String attachmentPath=api_request.getParameter("attchPath");
          File attachmentPathFile=new File(attachmentPath);
          boolean isValidPath=false;
          String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
          String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase()+File.separator;
          String serverCanonicalPath= (new File(defaultAttachmentPath).getCanonicalPath().toLowerCase())+File.separator;
          String attachPattern="^(?!.*\\.\\.).*$";
          // Same validity rule as the POST attachment check, with an extra test that the path is
          // an existing directory.
          if((Files.isDirectory(Paths.get(attachmentPath))) && 
           (SecurityUtil.matchPattern(attachmentPath, attachPattern)) && 
           (newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath)!=0)){
          	isValidPath=true;  
          }
          boolean pathAccessible = false;
          try{
        	  // Accessibility is left to ReportUtil.isPathAccessible, and any exception leaves it
        	  // false.
        	  pathAccessible = ReportUtil.getInstance().isPathAccessible(attachmentPath);
          }
          catch(Exception e) {
        	  logger.log(Level.INFO, "Exception while validating location");
          }
          // The text is parsed into a JSONObject before printing.
          value = "{\"status\":"+pathAccessible+",\"isValidPath\":"+isValidPath+"}";
          api_response.setHeader("Content-disposition", "attachment; filename=response.json");
          api_response.setContentType("application/json");
          out = api_response.getWriter();
          out.print(new JSONObject(value));
          out.close();
          return;
      }
      else if("checkScheduleExportTypes".trim().equals(action)){
          // reportName is a comma list of report ids.
          String[] selectedReports = api_request.getParameter("reportName").toString().split(",");
          boolean isSupported = true;
          for(String report : selectedReports) {
              // The reply is true only if every listed report supports XML export; the loop stops
              // at the first that does not.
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
      	// Any action matched in neither chain is redirected to the invalid-parameter page.
      	api_response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
      	return;
      }

      }
      catch(Exception e)
      {
          // Failures print a trace and leave whatever was already written.
          e.printStackTrace();
      }
   }



	/**
	 * Encapsulate the Element instance in string.
	 *
	 * @param root element to serialize
	 * @return String representation of Element instance
	 * @throws Exception
	 */
	public static String getString(Element root) throws Exception  {
		// Serialises the element with an identity Transformer: indented XML with ISO-8859-1
		// declared in the output properties, written through a BufferedWriter into a StringWriter
		// that starts with a capacity of 32000 chars.
		StringWriter strWriter = new StringWriter(32000);
		BufferedWriter writer = new BufferedWriter(strWriter);
		// The encoding goes only into the transformer's output properties; the text itself is
		// returned as a Java String.
		String encoding = "ISO-8859-1";
		Transformer transformer=TransformerFactory.newInstance().newTransformer();
		DOMSource source=new DOMSource(root);
        StreamResult result=new StreamResult(writer);
        Properties prop=new Properties();
        // Output properties are set as a group before the transform.
        prop.put(OutputKeys.INDENT,"yes");
        prop.put(OutputKeys.ENCODING,encoding);
        prop.put(OutputKeys.METHOD, "xml");
        transformer.setOutputProperties(prop);
        transformer.transform(source,result);
		return strWriter.toString();
	}

	
	/**
	 * Lists up to ten Managed software names starting with the search text as "<ul><li
	 * id='SOFTWAREID'>name</li>…</ul>"; with no search text the criteria stay null and the first
	 * ten software rows are listed. An empty result gives "<ul><li></li></ul>".
	 */
	private String getAllMatchingSoftware (String searchText) throws Exception {
		String productDetails = null;
		Criteria criteria = null;
		// "ex" becomes the pattern "ex*".
		if (searchText != null && !searchText.equals("")){
			searchText = searchText.trim() + "*";
			criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), searchText, 2, false);
			// Only the Managed software type is matched.
			criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), ((Long)(CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"))), 0);
		}
		// getAllSoftware receives the criteria, or null when there is no search text.
		DataObject dObj = AssetUtil.getInstance().getAllSoftware(criteria);
		Iterator it = dObj.getRows("SoftwareList");
		Row row = null;
		// count starts at 1 and is checked after each item, so the break comes after the tenth
		// item.
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
			if(productDetails!=null) {
				productDetails= productDetails + "<li id='" + (Long)(row.get("SOFTWAREID")) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString()) +
				"</li>";
			}
			else {
				productDetails= "<ul><li id='" + (Long)(row.get("SOFTWAREID")) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString()) +
				"</li>";
            } 
			// Null rows are skipped before they count.
			if (++count > 10) break;
		}
		if (productDetails!=null){
				productDetails=productDetails + "</ul>";
		}
		else{
				// The empty marker is what callers compare against to show the typed text.
				productDetails="<ul><li></li></ul>";
		}
		return productDetails;
	}

	/**
	 * Fills up to ten suggestions in up to three passes: product components whose name contains
	 * the text, then Managed software for IT helpdesks, then vendor services, each later pass
	 * skipping names already in the HTML. Software items carry their component id and services
	 * their SERVICEINFOID.
	 */
	private String getAllMatchingProducts (String searchText, Long productTypeId) throws Exception {
		final String componentDefinition = "ComponentDefinition";
		final String componentName = "COMPONENTNAME";
		final String componentId = "COMPONENTID";
		final String componentTypeId = "COMPONENTTYPEID";
		String productDetails = null;
		Criteria criteria = null;
		if (searchText != null && !searchText.equals("")){
			// Components match anywhere in the name: "lap" becomes "*lap*".
			searchText = "*" + searchText.trim() + "*";
			criteria = new Criteria(Column.getColumn(componentDefinition, componentName), searchText, 2, false);
                        if(productTypeId != null && productTypeId > 0){
                            criteria = criteria.and(Column.getColumn(componentDefinition, componentTypeId), productTypeId, 0);
                        }
		}
		// All products are loaded and filtered in memory by the criteria.
		DataObject dObj = AssetUtil.getInstance().getAllProducts();
		// A null criterion makes getRows return every component row.
		Iterator it = dObj.getRows(componentDefinition, criteria);
		Row row = null;
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
			if(productDetails!=null) {
				productDetails= productDetails + "<li id='" + row.get(componentId) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString()) +
				"</li>";
			}
			else {
				productDetails= "<ul><li id='" + row.get(componentId) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString()) +
				"</li>";
            } 
			if (++count > 10) break;
		}
		// The software pass applies only to IT helpdesks.
		if(MDHSettings.getInstance().isITHelpdesk()) {
			final String softwareList = "SoftwareList";
			final String softwareName = "SOFTWARENAME";
			final String softwareId = "SOFTWAREID";
			final String softwareTypeId = "SOFTWARETYPEID";
			// count is one more than the items listed, so count < 10 means at most eight so far.
			if(count<10) {
				criteria = null;
				if (searchText != null && !searchText.equals("")){
					// The pattern gains another trailing '*', e.g. "*lap*" becomes "*lap**".
					searchText = searchText.trim() + "*";
					criteria = new Criteria(Column.getColumn(softwareList, softwareName), searchText, 2, false);
					// The Managed filter is added only when the software type map has that entry.
					if(CommonAssetUtil.getInstance().getSoftwareTypes()!=null && CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed")!=null) {
						criteria = criteria.and(Column.getColumn(softwareList, softwareTypeId), ((Long)(CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"))), 0);
					}
				}
				dObj = AssetUtil.getInstance().getAllSoftware(criteria);
				it = dObj.getRows(softwareList);
				while (it.hasNext()) {
					row = (Row)it.next();
					if (row == null) {
						continue;
					}
					// The duplicate test searches the whole HTML string, so a name contained
					// anywhere in the list so far, even inside a longer name, is skipped.
					if(productDetails!=null && productDetails.indexOf(row.get(softwareName).toString()) < 0) {
						// Software rows are listed under their component id.
						productDetails= productDetails + "<li id='" + CommonAssetUtil.getInstance().getComponentId((Long)(row.get(softwareId))) + "'>" +
							XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString()) +
							"</li>";
					}
					else if (productDetails == null) {
						productDetails= "<ul><li id='" + CommonAssetUtil.getInstance().getComponentId((Long)(row.get(softwareId))) + "'>" +
							XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString()) +
							"</li>";
					}
					if (++count > 10) {
						break;
					}
				}
			}
		}
		final String serviceInfo = "ServiceInfo";
		final String serviceName = "SERVICENAME";
		final String serviceId = "SERVICEINFOID";
		final String serviceTypeId = "VENDORSERVICESTYPEID";
		// Services are added under the same count limit.
		if (count < 10) {
			criteria = null;
			if (searchText != null && !searchText.equals("")) {
				searchText = searchText.trim()+"*";
				criteria = new Criteria(Column.getColumn(serviceInfo, serviceName), searchText, 2, false);
				// productTypeId filters services by VENDORSERVICESTYPEID, as it filtered
				// components by COMPONENTTYPEID.
				if (productTypeId != null && productTypeId > 0) {
					criteria = criteria.and(Column.getColumn(serviceInfo, serviceTypeId), productTypeId, 0);
				}
			}
			// All services are loaded and filtered in memory like the components.
			dObj = VendorServicesUtil.getInstance().getAllServicesInfo();
			it = dObj.getRows(serviceInfo, criteria);
			while (it.hasNext()) {
				row = (Row)it.next();
				if (row == null) {
					continue;
				}
				// The same substring duplicate test applies.
				if (productDetails != null && productDetails.indexOf(row.get(serviceName).toString()) < 0) {
					productDetails = productDetails + "<li id='" + row.get(serviceId) + "'>" +
					XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName)) +
					"</li>";
				}
				else if (productDetails == null) {
					productDetails = "<ul><li id='" + row.get(serviceId) + "'>" +
					XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName)) +
					"</li>";
				}
				if (++count > 10) {
					break;
				}
			}
		}
		if (productDetails != null) {
			productDetails = productDetails + "</ul>";
		}
		else{
			productDetails = "<ul><li></li></ul>";
		}
		return productDetails;
	}
	
	/**
	 * Lists up to ten users from the logged-in user's asset users list whose FIRST_NAME starts
	 * with the text, with the account-manager and VIP icons added to the encoded name.
	 */
	protected String getAllMatchingUsers(String searchText,HttpServletRequest req) throws Exception  {
		String userDetails = null;
		Criteria c = null;
		if (searchText != null && !searchText.equals("")){
			searchText = searchText.trim() + "*";
			c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
		}
		// The two nulls are passed unchanged to getUsersList.
		DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(req),null,null);
		Iterator it = dObj.getRows("AaaUser", c);
		Row row = null;
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
            Long userId = (Long)row.get("USER_ID");
            String usrName = (String)row.get("FIRST_NAME");
            usrName = XSSEncoder.getInstance().encodeHTML(usrName);
            // Under an MSP licence the account-manager icon is added first.
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
            	usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName, userId);
            }
            // The VIP icon is added only when an SDUser row for the user is in the same
            // DataObject.
            Row vipRow = dObj.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
            if(vipRow != null) {
            	usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName, (Boolean)vipRow.get("ISVIPUSER"));
            }
			if(userDetails != null){
				userDetails = userDetails + "<li id='" + userId + "'>" +
                usrName +
                "</li>";
			}
			else{
				userDetails = "<ul><li id='" + userId + "'>" +
	                          usrName +
                              "</li>";
			}
			if (++count > 10) break;
		}
		if(userDetails !=null){
			userDetails = userDetails + "</ul>";
		}
		else{
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}

	/**
	 * Convenience overload with no module.
	 */
	protected String getMatchingUsers(String searchText,boolean isForTech, boolean oboUserSearch) throws Exception {
		return getMatchingUsers(searchText, isForTech, oboUserSearch, null);
	}
	
	/**
	 * Convenience overload with restrictions off.
	 */
	protected String getMatchingUsers(String searchText,boolean isForTech, boolean oboUserSearch, String module) throws Exception {
		return getMatchingUsers(searchText, isForTech, oboUserSearch, module,false);
	}
	
	/**
	 * Runs the user or OBO query, then for each AaaUser row looks up contact, department and
	 * SDUser rows in the same DataObject to build one li per user, up to ten. applyRestrictions
	 * blanks email, department and VIP flag unless UserAPIUtil allows those API keys.
	 */
	protected String getMatchingUsers(String searchText,boolean isForTech, boolean oboUserSearch, String module, Boolean applyRestrictions) throws Exception {
		String userDetails = null;
		DataObject reqDO = null;
		SelectQuery sq = null;
		// oboUserSearch picks the OBO query, which ignores isForTech and module.
		if(!oboUserSearch)
			sq = getMatchingUsersSQL(searchText,isForTech,module);
		else
			sq = getMatchingOBOUsersSQL(searchText, false);
		// Range(0, 10) bounds the fetch, and the loop separately caps the list at ten.
		sq.setRange(new Range(0, 10));
		// Technician searches join PortalUsers and PortalTechnicians again and AND their criteria
		// onto the existing filter, plus the ids those joins need selected.
		if(isForTech){
			Join joinUser = new Join("SDUser", "PortalUsers", 
									  new String[] { "USERID" },
									  new String[] { "USERID" }, 1);
			sq.addJoin(joinUser);
			Join joinTech = new Join("PortalUsers", "PortalTechnicians", 
									  new String[] { "ID" },
									  new String[] { "ID" }, 2);
			sq.addJoin(joinTech);
			Criteria c1 = sq.getCriteria();
			Criteria cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,1);
			cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			c1 = c1.and(cri);
			sq.setCriteria(c1);
			sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
			sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
			sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		}
		// USERID and ISVIPUSER are selected so each row's SDUser entry is available for the VIP
		// icon.
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		reqDO =  DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		Row row = null;
		Row userContactRow = null;
		Row contactInfoRow = null ;
		Row userDeptRow = null ;
		Row deptRow = null ;
		Row sdUserRow = null;
		// The allowed API keys are read once per call, not per row.
		Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
		
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
			String mail = "";
			String dept = "";
	        Long userId = (Long)row.get("USER_ID");
            String usrName = (String)row.get("FIRST_NAME");
             
			userContactRow = reqDO.getRow("AaaUserContactInfo",
					new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long)row.get("USER_ID"), 0));
			// Email is read only when the user has contact info and, under restrictions, the
			// email_id key is allowed.
			if(userContactRow!= null && userContactRow.get("CONTACTINFO_ID")!=null && !(applyRestrictions && !allowedKeys.contains("email_id"))){
				contactInfoRow =  reqDO.getRow("AaaContactInfo",
						new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)userContactRow.get("CONTACTINFO_ID"), 0));
				if (contactInfoRow!= null){
					mail = (String)contactInfoRow.get("EMAILID");
				}
			}
			 
			userDeptRow = reqDO.getRow("UserDepartment", 
				new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"), 0));
			// The department is read under the same rule with the department key.
			if (userDeptRow!= null && userDeptRow.get("DEPTID")!=null && !(applyRestrictions && !allowedKeys.contains("department"))){
				deptRow =  reqDO.getRow("DepartmentDefinition",
						new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)userDeptRow.get("DEPTID"), 0));
				if (deptRow!= null){
					dept = (String)deptRow.get("DEPTNAME");
				}
			}
			 
			// A null mail or department from the row becomes "" before encoding.
			if(mail==null){mail="";}
			if(dept==null){dept="";}
			usrName = XSSEncoder.getInstance().encodeHTML(usrName);
			sdUserRow = reqDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser","USERID"), (Long)row.get("USER_ID"), 0));
			// Under an MSP licence the account-manager icon is added to the encoded name.
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
            	usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName, (Long)row.get("USER_ID"));
            }
			// sdUserRow is read without a null check unless the VIP flag is hidden, so every returned
			// user needs an SDUser row with a non-null ISVIPUSER.
			Boolean is_vipuser = applyRestrictions && !allowedKeys.contains("is_vipuser") ? false : ((Boolean)sdUserRow.get("ISVIPUSER")).booleanValue();
            // The VIP icon follows, false when restrictions hide is_vipuser.
            usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName, is_vipuser);
			dept = XSSEncoder.getInstance().encodeHTML(dept);
			mail = XSSEncoder.getInstance().encodeHTML(mail);
			// getModifiedUserDetails appends the li and opens the list on the first user.
			userDetails = getModifiedUserDetails(userDetails, usrName, mail, dept, userId);
			if (++count > 10){break;}
		}
		if(userDetails !=null){
			userDetails = userDetails + "</ul>";
		}
		else{
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}

	/**
	 * Same list as getMatchingUsers for technicians, built through getReportingTOSQL, but without
	 * icons or restrictions and with each part encoded as it is appended.
	 */
	private String getMatchingReportingToUsers(String searchText) throws Exception  {
		String userDetails = null;
		DataObject reqDO = null;
		// isForTech is passed as true to the query builder.
		SelectQuery sq = getReportingTOSQL(searchText,true);
		sq.setRange(new Range(0, 10));
		reqDO =  DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		Row row = null;
		Row userContactRow = null ;
		Row contactInfoRow = null ;
		Row userDeptRow = null ;
		Row deptRow = null ;
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) {
				continue;
			}
			String mail = "";
			String dept = "";
			Long userId = (Long)row.get("USER_ID");
			String usrName = (String)row.get("FIRST_NAME");
			userContactRow = reqDO.getRow("AaaUserContactInfo",
					new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
			if(userContactRow!= null && userContactRow.get("CONTACTINFO_ID")!=null){
				contactInfoRow =  reqDO.getRow("AaaContactInfo",
						new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)userContactRow.get("CONTACTINFO_ID"), 0));
				if (contactInfoRow!= null){
					mail = (String)contactInfoRow.get("EMAILID");
				}
			}
			userDeptRow = reqDO.getRow("UserDepartment", 
				new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"), 0));
			if (userDeptRow!= null && userDeptRow.get("DEPTID")!=null){
				deptRow =  reqDO.getRow("DepartmentDefinition",
						new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)userDeptRow.get("DEPTID"), 0));
				if (deptRow!= null){
					dept = (String)deptRow.get("DEPTNAME");
				}
			}
			if(mail==null){mail="";}
			if(dept==null){dept="";}
			// Each li carries name, mail, department and a hidden user id.
			if(userDetails != null){
				userDetails = userDetails + "<li>" +XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span>"+"<span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			}
			else{
				userDetails = "<ul><li>" +XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span>"+"<span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			}
			if (++count > 10) {
				break;
			}
		}
		if (userDetails != null) {
			userDetails = userDetails + "</ul>";
		}
		else {
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}
    
                
	/**
	 * Overridable hook; here it returns the plain user query.
	 */
	protected SelectQuery getReportingTOSQL(String searchText,boolean isForTech) throws Exception {
		return getMatchingUsersSQL(searchText,isForTech);
	}

	/**
	 * Overload that searches non-technician users.
	 */
	protected SelectQuery getMatchingUsersSQL(String searchText) throws Exception{
		return getMatchingUsersSQL(searchText, false);
	}

	/**
	 * Overload with no module.
	 */
	protected SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech) throws Exception{
		return getMatchingUsersSQL(searchText, isForTech, null);
	}


    /**
     * Builds the user search: AaaUser joined to SDUser, contact info, department and portal user,
     * filtered by STATUS 'ACTIVE' and by a name pattern, sorted by FIRST_NAME. A site criterion is
     * computed for restricted request access outside asset builds and the Change module, and
     * handed with the query to getModifiedQueryForUserSearch.
     */
    private SelectQuery getMatchingUsersSQL(String searchText, boolean isForTech, String module) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        // STATUS is read from PortalUsers.
        Criteria filter = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        if (searchText != null && !searchText.equals("")) {
            // "ab" becomes "*ab*", matching names that contain it.
            searchText = "*" + searchText.trim() + "*";
            Criteria nameFilter = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
            filter = filter.and(nameFilter);
        }
        String[] joinCol1 = { "USER_ID" };
        String[] joinCol2 = { "USERID" };
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        // The SDUser join type differs from the others, which are added with type 1.
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(j);
        String[] joinCol21 = { "USER_ID" };
        String[] joinCol22 = { "USER_ID" };
        // Contact and department joins are added so the caller can read email and department from
        // the same rows.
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
        // The PortalUsers join supplies STATUS and the portal id.
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
        String[] joinCol51 = { "DEPTID" };
        String[] joinCol52 = { "DEPTID" };
        Join j5 = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);
        sq.addJoin(j5);
        Criteria siteCriteria = null;
        // The site criterion applies only outside asset builds, with sites enabled and restricted
        // request access, and never for module 'Change'.
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)) {
            // The criterion is built on DepartmentDefinition.SITEID for the SDP_REQUEST module.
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
        // The base filter is set before the hook so getModifiedQueryForUserSearch can extend
        // sq.getCriteria().
        sq.setCriteria(filter);
        // The hook may add joins and replace the criteria, and its returned query is used.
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
        // Names are sorted ascending.
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        logger.log(Level.FINE, "getMatchingUsersSQL >>> Select query is " + sq);
        return sq;
    }

    /**
     * Reads the RequesterSearch setting. With RequesterOnly for non-technician searches, users
     * without a technician entry are kept; otherwise the helpdesk user criteria and, under
     * restricted access, site or associated-technician scope apply.
     */
    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq, Criteria siteCriteria, Long loggedUserID, String module, boolean isForTech) throws Exception {
        DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
        
        // The setting is read from the cached GlobalConfig.
        String userSearchFltr = (String) gDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
        Criteria filter = sq.getCriteria();
        
        // Technician searches skip the RequesterOnly branch.
        if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && !isForTech) {
            String[] joinCol61 = { "USERID" };
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
            Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
            // The requester-only rule is ANDed onto the base filter.
            filter = filter.and(techCriteria);
            techCriteria = null;
            if ("Request".equals(module)) {
                // In the request module the logged-in user is listed as well.
                techCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), loggedUserID, 0);
            }
            if(techCriteria != null){
              // In the Request module the result is ((base and no technician entry) or the
              // logged-in user) and the site criterion.
              filter = filter.or(techCriteria);
            }
            
            // The site criterion is ANDed last.
            filter = filter.and(siteCriteria);
        } else {            
            // Outside RequesterOnly the helpdesk user criteria always apply.
            filter = filter.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)) {
                // Technicians associated through RequesterList are collected for the OR below.
                ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long) null,"RequesterList");                
                Criteria viewCrit = null;
                // viewCrit stays null when no technicians are associated.
                if (techList.size() != 0) {
                    viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);  
                } 
                // With a site criterion, users in the sites or associated technicians pass;
                // otherwise only viewCrit applies.
                if (siteCriteria != null) {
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
     * Builds the OBO candidate query: active users without a technician entry, excluding the
     * requester (or oboReqID), scoped by SHOW_OBOUSERS, sorted by name.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText, boolean isFormSubmit, String oboReqID) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        // SHOW_OBOUSERS chooses Site or Department scope.
        String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        Criteria filter = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        if (searchText != null && !searchText.equals("")) {
            Criteria nameFilter = null;
            // A form submit matches the exact trimmed name; a live search matches names containing
            // the text.
            if(isFormSubmit){
                searchText = searchText.trim();
               nameFilter = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 0);     
            }
            else{
                // Live searches are escaped before the wildcards are added.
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
        // Only users without a technician entry are candidates.
        filter = filter.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));
        // Any value other than Site or Department adds no scope filter.
        if(userSearchFltr.equalsIgnoreCase("Site")){
        	Long reqSiteId = null;
        	if(oboReqID != null){
        	   reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(Long.parseLong(oboReqID));
        	}
        	else{
        	   reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
        	}
        	if (reqSiteId !=null && !reqSiteId.equals(0L) && !reqSiteId.equals(-1L)) {
                // Restrict to users of the requester's site
                filter = filter.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0));
        	} else{
        		// No usable site for the requester: restrict to users without a site
                filter = filter.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
        	}
        }
        else if(userSearchFltr.equalsIgnoreCase("Department")){ 
        	// Department scope uses oboReqID's department when given, or else the logged-in
        	// user's.
        	Long deptId = null;
        	if(oboReqID != null){
            	deptId = ServiceDeskUtil.getInstance().getUserDeptID(Long.parseLong(oboReqID));
        	}
        	else{
        		deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
        	}            	
        	// A null department id is passed into the criterion unchanged.
        	filter = filter.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
        }
        // The requester, or oboReqID, is excluded from their own candidate list.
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
        // The hook may alter the finished query.
        sq = getModifiedQueryForOBOUserSearch(sq, loggedUserID, userSearchFltr);
        return sq;
    }

    /**
     * Extension point that returns sq unchanged.
     */
    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq, Long loggedUserID, String userSearchFltr) throws Exception {
    	return sq;
    }

    /**
     * Overload with no account id.
     */
    protected String getUserDetails(String user, String mappedId, String userID, boolean forOBOUser) throws Exception {
        return getUserDetails(user, mappedId, userID, null, forOBOUser);
    }



	/**
	 * Builds either hidden-div HTML (when mappedId is given) or a brace-wrapped key list for one
	 * user, resolved from the typed name or an explicit userID whose name matches. Unknown users
	 * or callers without permission get a short text or the NOT_IN_SITE marker inside the wrapper.
	 * Keys in the list are unquoted, so clients must read it leniently, not as strict JSON.
	 */
	protected String getUserDetails(String user, String mappedId, String userID, Long accountId,
			boolean forOBOUser) throws Exception {
		StringBuffer userDetails = new StringBuffer();
		// The opening wrapper depends on mappedId; the closing one is added at the end.
		if (mappedId != null && !"".equals(mappedId.trim())) {
			userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
		} else {
			userDetails.append("{");
		}
		// The name lookup is a hook, so subclasses may scope it by account.
		Long requesterID = getUserIdToFetchUserDetails(user, accountId);
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE,"in getUserDetails loggedUserID: {0}", loggedUserID);
		DataObject loggedUserDO = null;
		if (loggedUserID != null) {
			// The logged-in user's cached data is used later for the technician check.
			loggedUserDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(loggedUserID);
			logger.log(Level.FINE, "in getUserDetails logged-in loggedUserDO: {0}", loggedUserDO);
		}
		// An explicit userID replaces the name lookup only when that user's FIRST_NAME equals the
		// typed name exactly, so two users named "Sam" are told apart by userID.
		if (userID != null && !"".equals(userID)) {
			// Under an SCP licence an accountId of -1 skips this.
			if (!ServiceDeskUtil.isSCPLicense() || (accountId == null || (!(accountId == -1)))) {
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
				if (!userDO.isEmpty()) {
					String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
					if (userName != null && userName.equals(user)) {
						requesterID = new Long(userID);
					}
				}
			}
		}

		// The caller's request sites decide site visibility below.
		Vector loggedUserSites = null;
		if (loggedUserID != null) {
			loggedUserSites = ServiceDeskUtil.getInstance().getAllUserSites(loggedUserID, "SDP_REQUEST");
			logger.log(Level.FINE,"in getUserDetails logged-in userid:" + loggedUserID + " loggedUserSites: "
					+ loggedUserSites);
		}
		// Denied when the user is unknown, or when the caller is not a technician (unless OBO is
		// enabled for an OBO lookup), not an MSP account manager and not an MSP/SCP sales rep.
		if ((requesterID == null)
				|| (!ServiceDeskUtil.getInstance().isTechnician()
						&& !(forOBOUser
								&& ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(
										"RequesterFeatures", "ON_BEHALF_OF_USERFIELD")))
				&& !(ServiceDeskUtil.isMSPLicense()
						&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
				&& !((ServiceDeskUtil.isMSPOrSCP()) && (ServiceDeskUtil.getInstance().isSalesRepSDUserType()))) {
			// Technicians outside asset builds and without mappedId get the NOT_IN_SITE marker.
			if (!(ServiceDeskUtil.getInstance().isAssetBuild() || ((mappedId != null) && !(mappedId.equals(""))))) {
				if (ServiceDeskUtil.getInstance().isTechnician()) {
					userDetails.append("USER_SITEID: \"NOT_IN_SITE\"");
				}
			}
			// Non-technicians get the plain permission text inside the wrapper.
			if (!(ServiceDeskUtil.getInstance().isTechnician())) {
				userDetails.append("User does not have permissions to view.");
			}
		} else {
			boolean getUserDetails = true;
			// The target user's data comes from the LRU cache.
			DataObject reqDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
			// For OBO lookups the user must appear in the caller's OBO candidate list, or the
			// plain text "Invalid user id provided" is returned without the wrapper.
			if (forOBOUser) {
				SelectQuery oboSQL = getMatchingOBOUsersSQL("", false);
				DataObject oboAllowedDO = DataAccessUtil.getInstance().get(oboSQL);
				Row oboAllowedRow = oboAllowedDO.getRow("AaaUser",
						new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(requesterID.longValue()),
								0));
				if (oboAllowedRow == null) {
					return "Invalid user id provided";
				}
			}
			if (reqDO.containsTable("AaaUser")) {
				Row row = null;
				// With several AaaUser rows, userID picks one; otherwise the first or only row is
				// used.
				if (reqDO.size("AaaUser") > 1) {
					if (userID != null && !"".equals(userID)) {
						row = reqDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"),
								new Long(userID), 0));
					} else {
						row = reqDO.getFirstRow("AaaUser");
					}
				} else {
					row = reqDO.getRow("AaaUser");
				}
				if (row != null) {
					String contactNo = "";
					String dept = "";
					// site and siteID start at 0, meaning no site.
					Long site = 0L;
					Long siteID = 0L;
					String siteName = "";
					String reportingToUser = "";
					String reportingToEmail = "";
					String deptHeadUser = "";
					String deptHeadEmail = "";
					String reportingToDept = "";
					String deptHeadUserDept = "";
					String email = "";
					String jobTitle = "";
					String userId = "" + row.get("USER_ID");
					String usrName = (String) row.get("FIRST_NAME");
					Row userContactRow = reqDO.getRow("AaaUserContactInfo", new Criteria(
							Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long) row.get("USER_ID"), 0));
					if (userContactRow != null && userContactRow.get("CONTACTINFO_ID") != null) {
						Row contactInfoRow = reqDO.getRow("AaaContactInfo", new Criteria(
								Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) userContactRow.get("CONTACTINFO_ID"), 0));
						if (contactInfoRow != null) {
							contactNo = (String) contactInfoRow.get("LANDLINE");
							email = (String) contactInfoRow.get("EMAILID");
						}
					}
					Row userDeptRow = reqDO.getRow("UserDepartment",
							new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long) row.get("USER_ID"), 0));
					// A user without a department counts as site 0 and is shown only if the
					// caller's request sites include 0.
					if (userDeptRow == null || userDeptRow.get("DEPTID") == null) {
						logger.log(Level.FINE,"dept is null for technician.");
						// siteID is still 0 here, so the check asks whether the caller may see
						// users without a site.
						if ((loggedUserSites == null) || (!loggedUserSites.contains((siteID == null) ? new Long(0)
								: siteID))) {
							logger.log(Level.FINE,"(Typed)Requester's not in any site is NOT available in logged-in tech's site.");
							getUserDetails = false;
						} else {
							logger.log(Level.FINE,"(Typed)Requester's not in any site is available in logged-in tech's site.");
							siteName = ServiceDeskUtil.getInstance().getSiteName(site);
						}
					} else {
						Row deptRow = reqDO.getRow("DepartmentDefinition", new Criteria(
								Column.getColumn("DepartmentDefinition", "DEPTID"), (Long) userDeptRow.get("DEPTID"), 0));
						if (deptRow != null) {
							logger.log(Level.FINE,"departmentdefinition  " + deptRow);
							dept = (String) deptRow.get("DEPTNAME");
							site = (Long) deptRow.get("SITEID");
							Long deptHeadId = (Long) deptRow.get("DEPTHEADID");
							deptHeadUser = ServiceDeskUtil.getInstance().getUserName(deptHeadId);
							deptHeadEmail = ServiceDeskUtil.getInstance().getUserEMailID(deptHeadId);
							deptHeadUserDept = ServiceDeskUtil.getInstance().getUserDeptName(deptHeadId);
							// Site visibility is checked for requester targets or when the caller
							// is a technician.
							if (UserAdminUtil.getInstance().isRequester(requesterID)
									|| (loggedUserDO != null && loggedUserDO.containsTable("PortalTechnicians"))) {
								// A requester target is always visible; a technician target only
								// if its site, or 0 for none, is among the caller's sites.
								if ((UserAdminUtil.getInstance().isRequester(requesterID))
										|| (loggedUserSites.contains((site == null) ? new Long(0) : site))) {
									logger.log(Level.FINE,"(Typed)Requester's site is available in logged-in tech's site.");
									siteName = ServiceDeskUtil.getInstance().getSiteName(site);
								} else {
									logger.log(Level.FINE,"(Typed)Requester's site is NOT available in logged-in tech's site.");
									getUserDetails = false;
								}
							}
						}
					}
					// Job title and reporting-to details come from the SDUser row.
					Row sdUserRow = reqDO.getRow("SDUser",
							new Criteria(Column.getColumn("SDUser", "USERID"), (Long) row.get("USER_ID"), 0));
					if (sdUserRow != null) {
						logger.log(Level.FINE,"JobTitle " + sdUserRow);
						jobTitle = (String) sdUserRow.get("JOBTITLE");

						Long reportingToUserid = (Long) sdUserRow.get("REPORTINGTO");
						reportingToUser = ServiceDeskUtil.getInstance().getUserName(reportingToUserid);
						reportingToEmail = ServiceDeskUtil.getInstance().getUserEMailID(reportingToUserid);
						reportingToDept = ServiceDeskUtil.getInstance().getUserDeptName(reportingToUserid);
					}
					// The user's asset CIs are added as a JSON value.
					JSONObject userAssets = CMDBUtil.getInstance().getAssetCIsByUserAsJSON(new Long(userId));
					// Field visibility follows the allowed API keys.
					Set<String> allowedUserFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
					// Phone, site and job title are blanked unless the keys phone,
					// associated_sites and jobtitle are allowed; a blanked site becomes 0 and
					// NOT_IN_SITE.
					if ((contactNo == null) || (!(allowedUserFields.contains("phone")))) {
						contactNo = "";
					}
					if (email == null) {
						email = "";
					}
					if (dept == null) {
						dept = "";
					}
					// A null site also becomes 0.
					if ((site == null) || (!(allowedUserFields.contains("associated_sites")))) {
						site = 0L;
					}
					if ((siteName == null) || "".equals(siteName) || (!(allowedUserFields.contains("associated_sites")))) {
						siteName = "NOT_IN_SITE";
					}
					if ((jobTitle == null) || (!(allowedUserFields.contains("jobtitle")))) {
						jobTitle = "";
					}
					if (reportingToUser == null) {
						reportingToUser = "";
					}
					if (reportingToEmail == null) {
						reportingToEmail = "";
					}
					if (reportingToDept == null) {
						reportingToDept = "";
					}

					if (deptHeadUser == null) {
						deptHeadUser = "";
					}
					if (deptHeadEmail == null) {
						deptHeadEmail = "";
					}
					if (deptHeadUserDept == null) {
						deptHeadUserDept = "";
					}

					// Three output shapes: hidden divs for mappedId, full keys when the site is
					// visible, and the same keys with NOT_IN_SITE and no site name otherwise.
					if ((mappedId != null) && !"".equals(mappedId.trim())) {
						userDetails.append("<div class='hide' id='userId'>" + userId + "</div>");
						userDetails.append("<div class='hide' id='contactDiv'>"
								+ XSSEncoder.getInstance().encodeHTML(contactNo) + "</div>");
						userDetails.append("<div class='hide' id='deptDiv'>"
								+ XSSEncoder.getInstance().encodeHTML(dept) + "</div>");
						userDetails.append("<div class='hide' id='siteDiv'>" + site + "</div>");
					} else if (getUserDetails) {
						// Values are quoted with JSONObject.quote, while the keys stay unquoted.
						userDetails.append("USER_CONTACT: " + JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \"" + userId + "\"");
						userDetails.append(", USER_EMAIL: " + JSONObject.quote(email));
						userDetails.append(", USER_ASSET: " + userAssets.toString());
						userDetails.append(", USER_DEPT: " + JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \"" + site + "\"");
						userDetails.append(", USER_SITENAME: " + JSONObject.quote(siteName));
						userDetails.append(", USER_JOBTITLE: " + JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: " + JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL: " + JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: " + JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : " + JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: " + JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: " + JSONObject.quote(deptHeadUserDept));
					} else {
						// Without site visibility USER_SITEID is NOT_IN_SITE and USER_SITENAME is
						// left out.
						userDetails.append("USER_CONTACT: " + JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \"" + userId + "\"");
						userDetails.append(", USER_EMAIL: " + JSONObject.quote(email));
						userDetails.append(", USER_ASSET: " + userAssets.toString());
						userDetails.append(", USER_DEPT: " + JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \"" + "NOT_IN_SITE" + "\"");
						userDetails.append(", USER_JOBTITLE: " + JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: " + JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL:  " + JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: " + JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : " + JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: " + JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: " + JSONObject.quote(deptHeadUserDept));
					}
					// Org roles are looked up only when userID was sent.
					HashMap<Long, Long> roleMap = new HashMap<>();
					if (userID != null && !"".equals(userID)) {
						roleMap = getUserIdForOrgRole(Long.parseLong(userID));
					}
					HashMap roleDefnMap = new HashMap<>();
					// Each holder is rendered "[name] [email] [dept]", leaving out empty parts.
					for (Long key : roleMap.keySet()) {
						if (roleMap.get(key) != null) {
							Long value = roleMap.get(key);
							String orgUser = "[" + ServiceDeskUtil.getInstance().getUserName(value) + "]";
							String orgUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(value);
							if (orgUserEmail != null && !"".equals(orgUserEmail)) {
								orgUserEmail = " [" + orgUserEmail + "]";
							} else {
								orgUserEmail = "";
							}
							String orgUserDept = ServiceDeskUtil.getInstance().getUserDeptName(value);
							if (orgUserDept != null && !"".equals(orgUserDept)) {
								orgUserDept = " [" + orgUserDept + "]";
							} else {
								orgUserDept = "";
							}
							roleDefnMap.put(key, orgUser + orgUserEmail + orgUserDept);
						}
					}

					// The role map is keyed by role id.
					JSONObject orgRoleJson = new JSONObject(roleDefnMap);
					if (mappedId != null && !"".equals(mappedId)) {
						userDetails.append("<div class='hide' id='user_orgRoles'>"
								+ XSSEncoder.getInstance().encodeHTML(orgRoleJson.toString()) + "</div>");
					} else {
						userDetails.append(", " + "USER_ORGROLES: " + orgRoleJson.toString());
					}
				}
			}
		}
		// The closing wrapper matches the opening one.
		if (mappedId != null && !"".equals(mappedId.trim())) {
			userDetails.append("<div class='hide' id='mappedIdDiv'>" + XSSEncoder.getInstance().encodeHTML(mappedId)
					+ "</div>");
		} else {
			userDetails.append("}");
		}
		logger.log(Level.FINE,"returning from getUserDetails with :" + userDetails.toString());
		return userDetails.toString();
	}

	// to get user details for asset
	protected String getUserDetailsForAsset(String user, String mappedId) throws Exception {
		// Fetches the user through the v3 orguser GET and renders hidden divs with id, phone,
		// department and site id (0 when none); an unknown name gives the permission text.
		StringBuffer userDetails = new StringBuffer();
		userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
		// The name is resolved to an id first.
		Long requesterID = ServiceDeskUtil.getInstance().getUserID(user);
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE,"in getUserDetailsForAsset loggedUserID: {0}", loggedUserID);

		if (requesterID != null) {
			// The orguser GET runs inside this process.
			APIRequest userGetAPI = SDPAPIUtil.invokeGetAPI("orguser", requesterID, null, null, true, false, false,
					null);
			APIResult result = new APIResult(userGetAPI.er);
			// A reply without orguser adds no user divs.
			JSONObject orgUserDetails = result.getResultJSON(EntityOperation.GET).optJSONObject("orguser");
			if (orgUserDetails != null) {
				String contactNo = orgUserDetails.optString("phone");

				JSONObject departmentJSON = orgUserDetails.optJSONObject("department");
				String dept = null;
				Long site = null;
				// The site is read only from a department that has a name.
				if (departmentJSON != null && departmentJSON.has("name")) {
					dept = departmentJSON.optString("name");
					if (departmentJSON.has("site")) {
						JSONObject siteJSON = departmentJSON.optJSONObject("site");
						if (siteJSON != null && siteJSON.has("id")) {
							// optLong gives 0 when the id is not numeric.
							site = siteJSON.optLong("id");
						}
					}
				}
				String userId = "" + requesterID.toString();
				if (contactNo == null)
					contactNo = "";
				if (dept == null)
					dept = "";
				// No site becomes 0.
				if (site == null)
					site = 0L;
				Long userid = new Long(userId);
				userDetails.append("<div class='hide' id='userId'>" + userid + "</div>");
				userDetails.append("<div class='hide' id='contactDiv'>"
						+ XSSEncoder.getInstance().encodeHTML(contactNo) + "</div>");
				userDetails.append("<div class='hide' id='deptDiv'>"
						+ XSSEncoder.getInstance().encodeHTML(dept) + "</div>");
				userDetails.append("<div class='hide' id='siteDiv'>" + site + "</div>");
			}
		} else {
			userDetails.append("User does not have permissions to view.");
		}
		// mappedId must be numeric when sent; a missing one makes mappedIdDiv read "null".
		Long mappedIdLongValue = mappedId != null ? Long.valueOf(mappedId) : null;
		userDetails.append("<div class='hide' id='mappedIdDiv'>" + mappedIdLongValue + "</div>");
		logger.log(Level.FINE,"returning from getUserDetailsForAsset with :" + userDetails.toString());
		return userDetails.toString();
	}

	/**
	 * Default resolution of a typed name to a user id; accountId is ignored here.
	 */
	protected Long getUserIdToFetchUserDetails(String user, Long accountId) throws Exception {
		return ServiceDeskUtil.getInstance().getUserID(user);
	}

	/**
	 * Maps each organisation role id, except the four system roles, to the first user RoleUtils
	 * returns for the given user; roles with no holder are left out.
	 */
	private HashMap getUserIdForOrgRole(long userid) throws Exception {
		HashMap roleUserMp = new HashMap<>();
		Long roleUserID = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
		sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		// Roles are read in ORGROLENAME order.
		sq.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), Boolean.TRUE));
		DataObject desigListDO = DataAccessUtil.getInstance().get(sq);
		Iterator itr = desigListDO.getRows("OrgRoles");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			Long orgRoleID = (Long) row.get("ORGROLEID");
			String orgRoleName = (String) row.get("ORGROLENAME");
			// system roles are skipped
			if ((orgRoleName.equals("$DEPT_HEAD$")) || (orgRoleName.equals("$REPORTING_TO$"))
					|| (orgRoleName.equals("$ACCOUNT_MANAGERS$")) || (orgRoleName.equals("$POINT_OF_CONTACT$"))) {
				continue;
			}
			// The null third argument is passed unchanged to getOrgRoleUserFor.
			ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, null);
			if (roleUserIds.size() > 0) {
				// Only the first holder is kept.
				roleUserMp.put(orgRoleID, roleUserIds.get(0));
				logger.log(Level.INFO, "sssssssorgrolesssss--2::{0}",roleUserMp);
			} else {
				logger.log(Level.WARNING,"Reportingto : No orgRole user found for the user's Role ");
			}
		}
		return roleUserMp;
	}

	/**
	 * Returns a TreeMap of user id to name for active users whose name starts with the text,
	 * ordered by AlphabeticSortImpl over the keys.
	 */
	public TreeMap getUserNames(String searchText) throws Exception {
		TreeMap allUserName = new TreeMap(new AlphabeticSortImpl());
		Criteria c = null;
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), new String("RequesterFeatures"),
				0);
		criteria = criteria
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
		// RequesterSearch is read straight from the database here, not from the cache.
		String userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria,
				"PARAMVALUE");

		Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		if (searchText != null && !searchText.equals("")) {
			// The text is not trimmed before the '*' is appended.
			searchText = searchText + "*";
			c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
			c1 = c1.and(c);
		}
		String joinCol1[] = { "USER_ID" };
		String joinCol2[] = { "USERID" };
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
		sq.addJoin(j);
		// Under RequesterOnly PortalTechnicians is joined, but no criterion is added on it.
		if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
			sq.addJoin(new Join("SDUser", "PortalUsers", joinCol2, joinCol2, 1));
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" },
					1));
		} else {
			// Otherwise the helpdesk user criteria apply.
			sq.addJoin(new Join("SDUser", "PortalUsers", joinCol2, joinCol2, 1));
			c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.setCriteria(c1);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (row != null) {
				// Rows with the same id overwrite each other.
				allUserName.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
			}
		}

		return allUserName;
	}


	/**
	 * Renders the map's values in key order as an encoded HTML list, or "<ul><li></li></ul>" when
	 * empty.
	 */
	protected String getAsString(TreeMap allUserName){
		String reqNames=null;
		Set set = allUserName.keySet();
		Collection col = allUserName.values();
		Iterator it  = set.iterator();
		Iterator it1 = col.iterator();
		String value=null;
		// Only the values are used.
		while(it1.hasNext()) {
			try{
				value=(String)it1.next();
				value=XSSEncoder.getInstance().encodeHTML(value);
			}catch(Exception e){}
			// If encoding throws, the raw value is used.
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
	
	/**
	 * Prefix search on the email addresses of active helpdesk users, de-duplicated and ordered by
	 * AlphabeticSortImpl, then rendered by getAsString; empty text gives the empty list.
	 */
	public String getMatchingMailId(String sText)throws Exception 
	{
		String eMailID = null;
		TreeMap mailIDTree = new TreeMap<String, String>(new AlphabeticSortImpl());
		if(sText != null && !sText.equals("")){
			// "bo" becomes "bo*".
			sText = sText+"*";
			SelectQuery sq = constructSQL(sText);
			DataObject emailDO =DataAccessUtil.getInstance().get(sq);
			int count = 1;
			for (Iterator it = emailDO.getRows("AaaContactInfo"); it.hasNext();) {
				Row row = (Row) it.next();
				String val = (String)row.get("EMAILID");
				// Each address is both key and value.
				if (!mailIDTree.containsValue(val)) {
					mailIDTree.put(val, val);
				}
				// At most ten rows are read.
				if (++count > 10){ 
					break;
				}
			}
		}
		eMailID = getAsString(mailIDTree);
		return eMailID;
	}
	
	/**
	 * Collects drill-down data for the Mode, Stat, Technician and SLA groupings of the criteria
	 * string, storing each map as its toString text. A failure stops the loop and returns the
	 * groupings done so far.
	 */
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
			for(int i=0;i<list.size();i++) {
				// Each grouping is queried separately with the same criteria.
				linkedHM =ReportUtil.getInstance().getData4DrillDownRpt(list.get(i).toString(),value);
				resultHM.put(list.get(i),linkedHM.toString());
			}
		}catch (Exception e){
			// Errors are printed and swallowed.
			e.printStackTrace();
		}
		return resultHM;
	}
	
	/**
	 * Parses "k1@v1-k2@v2" into {k1:v1, k2:v2}, skipping segments without exactly one '@', and
	 * asks ReportUtil for the matching tickets; a value containing '-' is split too. Errors return
	 * an empty list.
	 */
	public ArrayList getTicketData(String ticketData) throws Exception{
		String[] entries = null;
		String[] pair = null;
		LinkedHashMap resultHM = new LinkedHashMap();
		ArrayList result = new ArrayList();
		try{
			// '-' separates the pairs.
			entries = ticketData.split("-");
			for(int i=0;i<entries.length;i++) {
				pair = entries[i].split("@");
				// Segments with no '@' or more than one are skipped.
				if(pair.length == 2){
					resultHM.put(pair[0],pair[1]);
				}
			}
			 // The parsed map is passed to ReportUtil.getTicketDetails.
			 result = ReportUtil.getInstance().getTicketDetails(resultHM);	
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Lists up to ten workstations whose name starts with the text and that do not already have
	 * swId installed, filtered to the user's sites when restricted; each li holds the encoded name
	 * and a hidden id.
	 */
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
		// Workstations already holding the software are read first.
		Vector alreadyExistingWS=DBUtilities.getInstance().getResultVector("SoftwareInfo",c,"WORKSTATIONID");
		// Names match by prefix, ignoring case as the false argument asks.
		Criteria searchCr= new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),sText.trim()+"*",QueryConstants.LIKE,false);
		// One existing workstation uses NOT_EQUAL and several use NOT_IN; none adds nothing.
		if(!alreadyExistingWS.isEmpty()){
			if(alreadyExistingWS.size()>1){
				searchCr= searchCr.and(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),alreadyExistingWS.toArray(),QueryConstants.NOT_IN));
			}
			else{
				searchCr= searchCr.and(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),alreadyExistingWS.get(0),QueryConstants.NOT_EQUAL));
			}
		}

		sq.setCriteria(searchCr);
		
		// Restricted users get site criteria on CI.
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
				wsDetails = wsDetails +"<li>"+XSSEncoder.getInstance().encodeHTML(wsName)+"<span class=\"informal\"><b class='hide'>"+wsId+"</b></span></li>";


			}
			else {
				wsDetails  = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(wsName)+"<span class=\"informal\"><b class='hide'>"+wsId+"</b></span></li>";
			}
	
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
	/**
	 * Writes XML of DepartmentDefinition elements with deptid, deptname and siteid; departments
	 * with an empty name are skipped, and the site name is appended after a comma, e.g.
	 * "Sales,East". Without a map, all site names are loaded.
	 */
	public void setDepartmentWithSites(DataObject deptDO,Map sitesMap, HttpServletResponse response) throws Exception{
		if(sitesMap == null){
			// The null map comes from unrestricted callers.
			sitesMap = AssetUtil.getInstance().getAllSites();
		}
		StringBuffer sb=new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
		sb.append("<response>");
		for(Iterator itr=deptDO.getRows("DepartmentDefinition");itr.hasNext();){
			Row deptRow = (Row) itr.next();
			String deptName=(String)deptRow.get("DEPTNAME");
			Long deptId=(Long)deptRow.get("DEPTID");
			// A null or empty name is skipped.
			if(deptName==null || "".equals(deptName)) {
				continue;
			}
			Long siteId = (Long)deptRow.get("SITEID");
			String site ="";
			if(sitesMap != null && siteId != null) {
				site = (String)sitesMap.get(siteId);
			}
			// Only a non-blank site name is appended.
			deptName=("".equals(site.trim()))?deptName:deptName+","+site;
			// Departments without a site get no siteid attribute.
			if(siteId != null){
				sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\" siteid=\""+siteId+"\"/>");
			}else{
				sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\"/>");
			}
		}
		sb.append("</response>");
		String value=sb.toString();
		logger.log(Level.INFO,"response XML for getting department : "+sb);
		PrintWriter out = response.getWriter();
		out.print(value);
		out.close();
	}
		/**
		 * Runs the query through the custom view manager and returns its table model; the entering
		 * and exiting log names are fixed strings.
		 */
		public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception {

			logger.entering("HdSelectQueryUtil", "getTableModel", new Object[] {sqImpl});
			CVTableModel model = null;
			CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
			ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
			logger.log(java.util.logging.Level.FINEST, "View Data : {0}", viewData);
			// The view model is cast to CVTableModel.
			model = (CVTableModel) viewData.getModel();
			logger.exiting("HdSelectQueryUtil", "getTableModel", model);
			return model;
		}
	/**
	 * Requesters get extra scope from the RequestFeatures ShowRequesters setting, default
	 * Approver: Site limits to their site, Department to their department, Approver to active
	 * approvers. The output is up to ten li items with name, mail, department and hidden id.
	 */
	private String getMatchingApprovers(String sText,HttpServletRequest req) throws Exception {
		String userDetails = null;   
		SelectQuery sq = getMatchingApproversSQL(sText,req);

		// Non-requesters use the base query unchanged.
		if (ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
	    	// Approver is the default when no setting exists.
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
	    	// The setting is compared ignoring case.
	    	if (filter.equalsIgnoreCase("Site")) {
	    		Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
	    		// Site 0 or -1 is replaced by null in the criterion.
	    		if (reqSiteId.equals(0L) || reqSiteId.equals(-1L)) {
	    			reqSiteId = null;
	    		}

				if (userCrit != null) {		
					userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, QueryConstants.EQUAL));
				}
				else {
					userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, QueryConstants.EQUAL);
				}
				// With ViewRequestsNotInAnySite, users without a site are ORed in.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
					if (userCrit != null) {		
						userCrit = userCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
					}
					else {
						userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
					}
				}	
	    	} else if (filter.equalsIgnoreCase("Department")) {
	    		// The requester's department scopes the list.
	    		Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
	    		
	    		if (userCrit != null) {
	    			userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
	    		}
	    		else {
	    			userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
	    		}
	    	}	
	    	else if(filter.equalsIgnoreCase("Approver")){
	    		// Approver ids come from SRApproverDetails rows with APPROVERSTATUS true.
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
			// The modified criteria replace the query's criteria.
			sq.setCriteria(userCrit);
	    }
		
		// The query runs once, and rows are rendered from the DataObject.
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
			
			Row userContactRow = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long)row.get("USER_ID"), QueryConstants.EQUAL));
			if(userContactRow != null && userContactRow.get("CONTACTINFO_ID") != null) {
				Row contactInfoRow = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)userContactRow.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
				if(contactInfoRow != null) {
					mail = (String)contactInfoRow.get("EMAILID");
				}
			}
			
			Row userDeptRow = reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"), QueryConstants.EQUAL));
			if(userDeptRow != null && userDeptRow.get("DEPTID") != null) {
				Row deptRow = reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)userDeptRow.get("DEPTID"), QueryConstants.EQUAL));
				if(deptRow != null) {
					dept = (String)deptRow.get("DEPTNAME");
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
	
	/**
	 * Same shape as getMatchingUsersSQL but with a prefix match, a COSTPERHOUR column and, for
	 * requesters, the EditorFeature RequesterSearch setting in place of RequesterFeatures.
	 */
	private SelectQuery getMatchingApproversSQL(String sText,HttpServletRequest req) throws Exception{
		
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequesterFeatures",QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterSearch",QueryConstants.EQUAL));
		// The general setting is read first.
		String userSearchFltr = (String) gDO.getValue("GlobalConfig","PARAMVALUE",criteria);
		
		Criteria c1 = new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", QueryConstants.EQUAL);
		
		if(sText != null && !sText.equals("")){
			// "al" becomes "al*".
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
		// The site criterion is built for restricted request access.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() &&  ServiceDeskUtil.getInstance().isSiteEnabled() &&  isRestrictedAccess()){
			siteCriteria = getSiteCriteria(loggedUserID, req, "DepartmentDefinition", "SITEID", "SDP_REQUEST");
			logger.log(Level.FINE, "siteCriteria added ", siteCriteria);
		}
		
		// For requesters the editor setting replaces the general one.
		if(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))
			userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch","EditorFeature");
		
		// RequesterOnly keeps users without a technician entry within the site criterion.
		if(userSearchFltr != null && userSearchFltr.equalsIgnoreCase("RequesterOnly")){
			sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));
			c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians","ID"), null, QueryConstants.EQUAL));
			c1 = c1.and(siteCriteria);
		}
		else{
			c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			// Restricted technicians, or MSP/SCP users, also see users mapped to their
			// RequesterList sites.
			if(!ServiceDeskUtil.getInstance().isAssetBuild() &&  ServiceDeskUtil.getInstance().isSiteEnabled() &&  isRestrictedAccess() && (ServiceDeskUtil.getInstance().isTechnicianCheck(loggedUserID) || ServiceDeskUtil.isMSPOrSCP())){
				Criteria viewCrit = getSiteCriteria(loggedUserID, req, "UserSiteMapping", "SITEID", "RequesterList");
				logger.log(Level.FINE, "siteCriteria added ", viewCrit);
				// User ids are collected from UserSiteMapping.
				HashSet set1 = new HashSet();
				DataObject dob = DataAccessUtil.getInstance().get("UserSiteMapping", viewCrit);
				logger.log(Level.INFO, "UsersiteMapping DO>>>{0}", dob);
				for (Iterator itr = dob.getRows("UserSiteMapping");itr.hasNext();) {
					Row row = (Row)itr.next();
					set1.add(row.get("USERID"));
					}
				// When the mapping yields no users, viewCrit stays the UserSiteMapping site
				// criterion itself.
				if(set1.size()!=0){
					viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), set1.toArray(), QueryConstants.IN);
				}
				// Users in the sites or in the mapping pass.
				if(siteCriteria != null){
					c1 = c1.and(siteCriteria.or(viewCrit));
				}else{
					c1 = c1.and(viewCrit);
				}
				}
			}
		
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
		// COSTPERHOUR is selected along with the user columns.
		sq.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
		sq.setCriteria(c1);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
		
		logger.log(Level.FINE, "getMatchingUsersSQL >>> Select query is "+sq);
		
		return sq;
	}


	/**
	 * Renders li items for each technician of the site after a select-all item, skipping already
	 * added ids; errors are printed and whatever HTML was built is returned.
	 */
	private String filterTechnicianBySite (Long siteId, List<Long> alreadyAddedTechnicians) throws Exception{
		StringBuffer buffer  = new StringBuffer();
		try {
			// A null siteId is passed on as is.
			Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
			String template = null ;
			if(technicians != null && technicians.size() > 0){
				Long userId = null ;
				String mailId = null ;
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				// The select-all item comes first.
				String techDetails = "<li data-divid='showInTemplate' class='tmpthdr mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span> <span class='inrHtml'>"+bnd.getString("ae.cmdb.cirelationships.selectAll")+"</span></li>";
				buffer.append(techDetails);
				for (Iterator it = technicians.keySet().iterator(); it.hasNext();) {
					// The template is reset each loop because the no-email branch edits it.
					template = "<li value='USERID' id='temp1' hasvalidmailid='true' data-divid='showInTemplate' class='ADD_CLASS mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span><span class='inrHtml'>USERNAME<i>- EMAILID</i> </span></li>";
					userId = (Long) it.next();
					// Already added technicians are skipped.
					if(alreadyAddedTechnicians != null &&  alreadyAddedTechnicians.contains(userId)){
						continue ;
					}
					mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
					// No email shows the localised no-email text and drops hasvalidmailid.
					if(mailId == null || mailId.equals("")) {
						mailId =  bnd.getString("sdp.purchase.request.admin.settings.noemail");
						template = template.replaceAll("hasvalidmailid='true'", "");
					}
					// The placeholders are replaced by regex: the encoded name and email fill
					// USERNAME and EMAILID, and ADD_CLASS is cleared.
					techDetails = template.replaceAll("USERID",userId.toString()).replaceAll("USERNAME", XSSEncoder.getInstance().encodeHTML((String) technicians.get(userId))).replaceAll("EMAILID", XSSEncoder.getInstance().encodeHTML(mailId)).replaceAll("ADD_CLASS", "");
					buffer.append(techDetails);
				}
			}
		} catch (Exception e) {
			// Errors are printed and swallowed.
			e.printStackTrace();
		}
		return buffer.toString();
	}
	/**
	 * Site criterion for the module, widened with an OR for users without a site for
	 * ViewRequestsNotInAnySite holders; req is not read.
	 */
	protected Criteria getSiteCriteria(Long loggedUserID,HttpServletRequest req,String tableName,String columnName,String module) throws Exception {
		Criteria siteCri = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, tableName, columnName, module);
		// The widening also applies when siteCri was null.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
			if(siteCri!=null){
				siteCri=siteCri.or(new Criteria(Column.getColumn(tableName,columnName),null,0));
			}else{
				siteCri = new Criteria(Column.getColumn(tableName,columnName),null,0);
			}
		}
		return siteCri;
	}
	/**
	 * Restricted access is checked for the SDP_REQUEST module only.
	 */
	protected boolean isRestrictedAccess() throws Exception{
    	return ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST");
    }
	
	/**
	 * Email search query: addresses matching the given pattern for active SDUser rows within the
	 * helpdesk user criteria, limited by Range(0, 10).
	 */
	public SelectQuery constructSQL(String searchText) throws Exception {
		Criteria selectCondition = new Criteria( Column.getColumn("AaaContactInfo", "EMAILID"),searchText, 2,false);
		// STATUS is read from SDUser here.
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
		// Range(0, 10) bounds the query.
		sq.setRange(new Range(0,10));
		return sq;
	}

	/**
	 * Appends one user item to userDetails. A null userDetails starts a new list with an opening
	 * ul, so the caller must add the closing tag. The name, mail and dept come HTML-encoded (the
	 * name with its icons), so they are not encoded again.
	 */
	protected String getModifiedUserDetails(String userDetails,String usrName, String mail, String dept, Long userId) throws Exception{
		// The li id and the hidden b both carry the user id, e.g. 42 gives "<li id='42'>…<b
		// class='hide'>42</b>…".
		if(userDetails != null){
			userDetails = userDetails + "<li id='"+ userId + "'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";

		}else{
			userDetails = "<ul><li id='"+ userId + "'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
		}

		return userDetails;
	}

	/**
	 * Null-safe wrapper: null stays null instead of being passed to the encoder.
	 */
	private String encodeHTMLText(String value) {
		return value == null ? null : XSSEncoder.getInstance().encodeHTML(value);
	}

	/**
	 * Returns up to 50 {id, text} objects for a user picker.
	 */
	private JSONArray getMatchingUsersForSurveyFilter(String searchText,boolean isexcludetech) throws Exception{
		JSONArray users = new JSONArray();
		SelectQuery sq = null;

		sq = getMatchingUsersSQL(searchText,true);
		// isexcludetech replaces the whole criteria, so the name filter and site rules are dropped
		// and only active users without a technician entry remain.
		if(isexcludetech){
			sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
			
			// Keep only active users that have no technician entry
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0);
			cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,0));
			// setCriteria discards the criteria built by getMatchingUsersSQL.
			sq.setCriteria(cri);
			
			logger.log(Level.INFO,"Excluded Technicians");
		}
		// Range(0, 50) bounds the fetch, and the loop caps at 50.
		sq.setRange(new Range(0, 50));
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");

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
	 * Department names starting with the text, sorted by AlphabeticSortImpl and capped at ten; two
	 * departments with the same display name collapse into one entry, since the name is the
	 * TreeMap key.
	 */
	private String getMatchingDepartments(String searchText) throws Exception {
		String deptDetails = "<ul>";
		
		// "fi" becomes "fi*".
		if(searchText != null && !"".equals(searchText.trim())){
			searchText = searchText.trim()+ "*";
		}
		Criteria cri = new Criteria( Column.getColumn("DepartmentDefinition", "DEPTNAME"),searchText, 2,false);
		cri = getModifiedCriteriaForDeptSiteList(cri);
		// getDeptSiteList returns dept id → display name.
		HashMap<Long , String> deptMap = ServiceDeskUtil.getInstance().getDeptSiteList(cri);
		// The map is inverted, so the name becomes the key.
		TreeMap<String ,Long> sortedMap = new TreeMap<String,Long>(new AlphabeticSortImpl());
		// A later duplicate name overwrites the earlier id.
		for (Long key : deptMap.keySet()) {
			sortedMap.put(deptMap.get(key), key);
		} 
		
		Iterator iterKeys = sortedMap.keySet().iterator();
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
	 * Extension point; here the criteria pass unchanged.
	 */
	protected Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception{
		return searchCri;
	}
	
	/**
	 * Technicians always pass; others pass only with a projectid the bridge says they may add or
	 * edit.
	 */
	private boolean hasPermission(HttpServletRequest request) throws Exception{
		if(ServiceDeskUtil.getInstance().isTechnician()){
			return true;
		}
		// Non-technicians without projectid are refused.
		if(request.getParameter("projectid") != null) {
			String projectId = request.getParameter("projectid");
			// The bridge class is loaded by name; "null" as projectid is passed on as null.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return sdpBridge.canUserAddOrEditProject("null".equals(projectId) ? null : Long.parseLong(projectId));
		}
		return false;
	}
	
	/**
	 * Takes the first uploaded file; an upload error gives its mapped message. Only image/png or
	 * image/gif uploads are saved, as Custom_HeadLogo with that extension, and the format is
	 * recorded in the HEADER_IMAGE FILE_FORMAT config. Any other type returns success false with
	 * an empty message.
	 */
	private JSONObject updateHeaderImage(HttpServletRequest request) throws Exception{
		boolean isSuccess = false;
		String message = "";
		try {
			String filePath = "";
			// The upload list is read from the MULTIPART_FORM_REQUEST request attribute.
			ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
			UploadedFileItem uploadedFileItem = fileList.get(0);
			// An upload error gives its mapped message.
			if(uploadedFileItem.getException() != null){
				message = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
			}else{
				// "image/png" becomes "png".
				String fileType = uploadedFileItem.getRequestContentType().toLowerCase().replace("image/", "");
				// Only PNG and GIF header logos are accepted
				if("png".equals(fileType) || "gif".equals(fileType)){
					// The path is relative, ../custom/customimages.
					filePath = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "Custom_HeadLogo." + fileType;
					// The old file with the same extension is deleted before the copy.
					new File(filePath).delete();
					FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath));
					// The format is recorded after the copy.
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_FORMAT", "HEADER_IMAGE", fileType);
					isSuccess = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ResourceBundle resourceBundle = ResourcesUtil.getInstance().getResourceBundle(request);
			// Any failure gives the combined localised failure text.
			message = resourceBundle.getString("sdp.admin.SettingsAction.failure.headLogo") + "\n" + resourceBundle.getString("sdp.common.file.notmoved");
		}
		JSONObject result = new JSONObject();
		result.put("success", isSuccess);
		result.put("message", message);
		return result;
	}
	
	/**
	 * Field holder for per-software counters, all Long and starting at 0 except softwareId; it has
	 * no methods.
	 */
	class SoftwareDetails{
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
	}
	
	/**
	 * Same counters with a site id added; toString shows only the site, software and purchased
	 * count.
	 */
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
		
	  /**
	   * e.g. " siteId = 3, softwareId = 7, purchased = 0".
	   */
	  @Override
	public String toString() {
		
		return " siteId = "+ siteId + ", softwareId = "+ softwareId+", purchased = "+purchased;
	}
	}
	/**
	 * Only SDAdmin, SDSiteAdmin or HelpdeskConfig holders get a result. With a site other than -1
	 * and a non-zero configID it asks which site the configuration refers to; if that differs, it
	 * returns the chosen and referred ids and names. Otherwise null.
	 */
	public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
		String siteIDStr = request.getParameter("siteID");
		String configIDStr = request.getParameter("configID");
		int configID = 0;
		Long siteID = null;
		JSONObject object = null;
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))
		{
			// "null" counts as absent for either parameter.
			if(configIDStr != null && !"null".equalsIgnoreCase(configIDStr)){
				configID = Integer.parseInt(configIDStr);
			}
			if(siteIDStr != null && !"null".equalsIgnoreCase(siteIDStr)){
				siteID = Long.parseLong(siteIDStr);
			}
			Long choosenSiteID = siteID;
			boolean isReferredSite = false;
			// No lookup happens for site -1 or configID 0.
			if(siteID != null && siteID.longValue() != -1 && configID != 0){
				siteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID,configID);
				// Different ids mean a referral.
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
					// A referred site missing from getAllSite(true) is marked InActive.
					siteStatus = ServiceDeskUtil.getInstance().getAllSite(true).get(siteID) == null ? "InActive" : null;
				}
				else
				{
					// A null referral is reported as -1 with the default-settings name.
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
	 * Stores the maps API key in PasswordInfo: when the "-" GOOGLE_API_KEY config holds an id,
	 * that row's DOMAINPASSWORD is overwritten; otherwise a new row is added and its generated id
	 * saved in that config.
	 */
	private void addOrUpdateGoogleAPIKey(String passwordString) throws Exception{
		String passwordId = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "GOOGLE_API_KEY");
		// An empty id counts as no key stored yet.
		if(passwordId != null && !passwordId.isEmpty()){
			SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
			passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
			passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
			Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"),Long.parseLong(passwordId),0);
			passwordSq.setCriteria(passwordCr);
			DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
			// The existing row is updated in place.
			if(passwordDO != null) {
				Row passwordRow = passwordDO.getFirstRow("PasswordInfo");
				passwordRow.set("DOMAINPASSWORD",passwordString);
				passwordDO.updateRow(passwordRow);
				ResourcesUtil.getInstance().getPersistenceLite().update(passwordDO);
			}
		} else {	
			// A new PasswordInfo row is created.
			DataObject passwordDO = ResourcesUtil.getInstance().constructDataObject();
			Row pwdRow = new Row("PasswordInfo");
			pwdRow.set("DOMAINPASSWORD", passwordString);
			passwordDO.addRow(pwdRow);
			// fillGeneratedValues assigns PASSWORDID before the add, so the id can be saved in the
			// config.
			passwordDO = DataAccessUtil.getInstance().fillGeneratedValues(passwordDO);
			Row passwordRow = passwordDO.getRow("PasswordInfo");
			passwordId = String.valueOf(passwordRow.get("PASSWORDID"));
			ResourcesUtil.getInstance().getPersistenceLite().add(passwordDO);

			// The config then points at the new row.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "GOOGLE_API_KEY", passwordId.toString());
		}
		
	}
}

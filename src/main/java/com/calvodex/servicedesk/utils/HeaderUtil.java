/*
 * Builds the JSON that drives the application header for the logged-in user: module tabs, scan
 * links, the quick-actions menu, search scopes, recent items, integration menus, licence notices
 * and many admin banners. getHeaderJSON is the main entry point; directly or through one another
 * it calls most of the other public methods and puts their results under fixed keys, so a client
 * reads one object per request. Each entry is decided by role checks, enabled modules, build flags
 * and global configuration values, with the user taken from the request, the session attribute
 * "userID" or thread-bound helpers. The larger builders catch their own exceptions and return what
 * they had built so far, while the cache and lookup helpers let exceptions reach the caller.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.perf.task.DBBannerStatus;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to load the header menu items.
 */
@SuppressWarnings({"java:S3578","java:S5270"})
public class HeaderUtil {

    private static Logger logger = Logger.getLogger(HeaderUtil.class.getName());
    // The one shared instance, filled on the first getInstance call. Because the value comes from
    // a lookup by key, it may be any HeaderUtil instance registered under "HEADER_UTIL" and not
    // only a plain HeaderUtil.
    private static HeaderUtil headerUtil = null;
    
    // Module names handed to ServiceDeskUtil.isModuleEnabled throughout the quick-actions and
    // search builders. Editing one of these values changes which module every check that uses the
    // constant consults, so the tab, link and search scope gated by it change together.
    public static final String REQUEST_MODULE = "Requests";
    public static final String PROBLEM_MODULE = "ProblemModule";
    public static final String CHANGE_MODULE = "ChangeModule";
    public static final String RELEASE_MODULE = "ChangeModule";
    public static final String PROJECT_MODULE = "Projects";
    public static final String SOLUTION_MODULE = "Solutions";
    public static final String ASSET_MODULE = "Assets";
    public static final String PURCHASE_MODULE = "Purchase";
    public static final String PRODUCT_MODULE = "Products";
    public static final String CONTRACT_MODULE = "Contracts";
    public static final String REPORT_MODULE = "Reports";
    public static final String REMOTEDESK_MODULE = "RemoteDesktop";
    public static final String SERVICE_CATALOG_MODULE = "ServiceCatalog";
    public static final String CMDB_MODULE = "CMDBModule";
    public static final String DASHBOARD_MODULE = "Dashboard";
    public static final String SPACE_MODULE = "Space";
    public static final String MAINTENANCE_MODULE = "Maintenance";
    
    // Resolves the instance lazily. It first asks ServiceDeskUtil for a utility object registered
    // under "HEADER_UTIL", passing null as the second argument, and only creates a plain
    // HeaderUtil when that lookup returns null. The result is kept in the static field, so later
    // calls skip the lookup entirely and return the same object; a lookup failure throws out of
    // this method and leaves the field unset, so the next call retries.
    public static HeaderUtil getInstance() throws Exception{
    	if(headerUtil==null){
	    	ServiceDeskUtil sdUtil= ServiceDeskUtil.getInstance();
	   		headerUtil = (HeaderUtil)sdUtil.getUtilClassInstance("HEADER_UTIL", null);
            if(headerUtil == null){
            headerUtil= new HeaderUtil();
            }
    	}
   		return headerUtil;
    }

    // Decides whether the change-password option is shown. The UI property "show.change.pwd"
    // starts it: absent or "true" means show, anything else hides it and no further checks run. A
    // session flagged "saml" hides it. Otherwise, on a Windows server with LDAP or AD
    // authentication enabled, or on any other server with LDAP enabled, the session attribute
    // "showChangePassword" decides, where absent or "true" shows. Example: property absent, no
    // SAML, Linux, LDAP on, attribute "false" gives false. Any exception is printed and the value
    // reached so far is returned.
    public Boolean showChangePW(HttpServletRequest request){
        boolean showChangePW = true;
        try{
            String changePwdVisible = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("show.change.pwd");
            showChangePW = (changePwdVisible==null || "true".equals(changePwdVisible));
            if(showChangePW) {
                // String.valueOf turns a missing attribute into the text "null", so only a session
                // whose "saml" attribute renders as "true" hides the option here.
                if("true".equals(String.valueOf(request.getSession(false).getAttribute("saml")))){
                    showChangePW = false;
                }
                else if (System.getProperty("os.name").indexOf("Windows") != -1){
                    HttpSession pwSession = request.getSession();
                    if(LDAPUtil.getInstance().isLDAPAuthenticationEnabled() || ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()){
                        String changePwAttr = (String) pwSession.getAttribute("showChangePassword");
                        showChangePW = (changePwAttr==null || "true".equals(changePwAttr));
                    }
                }
                else if(LDAPUtil.getInstance().isLDAPAuthenticationEnabled()){
                    HttpSession pwSession = request.getSession();
                    String changePwAttr = (String) pwSession.getAttribute("showChangePassword");
                    showChangePW = (changePwAttr==null || "true".equals(changePwAttr));
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return showChangePW;
    }

    // Delegates the module tab list to ServiceDeskUtil, passing AssetUtil.isRemote so the delegate
    // receives the remote-variant flag; exceptions propagate to getHeaderJSON, which then stops
    // building its remaining keys.
    public JSONArray getModulesJson(HttpServletRequest request) throws Exception {
    return ServiceDeskUtil.getInstance().getModulesJson(request, AssetUtil.isRemote);
    }
    
	// Returns scan shortcut links only for asset builds; every other build gets an empty array,
	// which getHeaderJSON reads as scanning disabled. Each entry has url, i18n_key and a
	// description localized through the request's resource bundle. SDAdmin gets three setup links,
	// the "Scan Now" role outside demo builds gets the device scan, and SDAdmin outside the remote
	// variant also gets CSV import. Example: an SDAdmin without "Scan Now" in a non-remote asset
	// build gets four entries. Exceptions are printed and the entries added so far are returned.
	public JSONArray getScanJson(HttpServletRequest request){
	        JSONArray tabsArray = new JSONArray();
	        try {
	            SDResourceBundle bnd = new SDResourceBundle(request);
	            if(ServiceDeskUtil.getInstance().isAssetBuild()){
	                JSONObject scanLinks = new JSONObject();
	                if(request.isUserInRole("SDAdmin")){
	                    scanLinks.put("url","/SetUpWizard.do?forwardTo=agentsettings");
	                    scanLinks.put("i18n_key","sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting");
	                    scanLinks.put("description",bnd.getString("sdp.asset.scan.desc.agent"));
	                    tabsArray.put(scanLinks);
	                    // A fresh object is created after each put because JSONArray.put stores
	                    // the object itself; reusing one object would make every entry in the
	                    // array show the values written last.
	                    scanLinks = new JSONObject();
	                    scanLinks.put("url","/SetUpWizard.do?forwardTo=domain");
	                    scanLinks.put("i18n_key","common.windowscan");
	                    scanLinks.put("description",bnd.getString("sdp.asset.scan.desc.domainscan"));
	                    tabsArray.put(scanLinks);
	                    scanLinks = new JSONObject();
	                    scanLinks.put("url","/SetUpWizard.do?forwardTo=network");
	                    scanLinks.put("i18n_key","common.networkscan");
	                    scanLinks.put("description",bnd.getString("sdp.asset.scan.desc.networkscan"));
	                    tabsArray.put(scanLinks);
	                }
	                // The role check here goes through request.isUserInRole, the servlet
	                // container's view of the caller's roles, and demo builds never offer the
	                // device scan.
	                if(request.isUserInRole("Scan Now") && !SDDataManager.getInstance().isDemoBuild()){
	                    scanLinks = new JSONObject();
	                    scanLinks.put("url","/NodeDiscovery.do?action=scanForm");
	                    scanLinks.put("i18n_key","sdp.admin.leftpanel.assetmgmt.devicescan");
	                    scanLinks.put("description",bnd.getString("sdp.asset.scan.desc.devicescan"));
	                    tabsArray.put(scanLinks);
	                }
	                if(request.isUserInRole("SDAdmin") && !AssetUtil.isRemote){
	                     scanLinks = new JSONObject();
	                     scanLinks.put("url","/ImportCIs.do?operation=showImportCIForm");
	                     scanLinks.put("i18n_key","sdp.admin.requesterList.importFromCSV");
	                     scanLinks.put("description",bnd.getString("sdp.asset.scan.desc.csvimport"));
	                     tabsArray.put(scanLinks);
	                }
	            }

	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }  
	        return tabsArray;
	    }
    
    // Builds the grouped quick-actions menu as an array of group objects, each with id, i18n_key
    // and an "items" array of links holding url, i18n_key, id and, for client-run actions, type
    // "script" and sometimes an icon. Groups come in a fixed order: create-new, scheduler, tasks,
    // reminders, communication, reply templates, asset groups, scan, archived requests and
    // support, each added only when its build, user type, role and module conditions hold. Any
    // exception is swallowed without logging and the groups added before it are returned, so the
    // menu can come back shortened.
    public JSONArray getQuickActionsMenu(HttpServletRequest request) {

        JSONArray quickActionsMenus = new JSONArray();
        JSONArray createNewLinksArr = new JSONArray();
        try {
        	// The bridge implementation is loaded by class name only in service desk builds and
        	// stays null otherwise, so each call made on it in this method sits inside a
        	// service-desk build check.
        	AeSdpBridgeInterface sdpBridge = null;
        	if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
        		sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        	}
        	SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();

            //Create New Links Start
        	ServiceDeskUtil sdUtil= ServiceDeskUtil.getInstance();
            // The user type is compared case-insensitively with "Requester" and "technician"
            // below; it picks the wording of the new-request link and gates the scheduler, tasks,
            // communication, reply-template and asset-group groups.
            String uType = sdUtil.getUserType();
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")){
                    JSONObject newRequestObject = new JSONObject();
                    // All three variants open the same new-request URL and differ only in label
                    // and id: requesters get the "issue" wording when the service catalog module
                    // is enabled and the "request" wording otherwise, while every other user type
                    // gets "new request" with id "incident".
                    if(uType.equalsIgnoreCase("Requester")){
                        if(sdpBridge.isServiceCatalogModuleEnabled()){
                            newRequestObject.put("url","/WorkOrder.do?woMode=newWO");
                            newRequestObject.put("i18n_key","common.issue");
                            newRequestObject.put("id","issue");
                        }
                        else{
                            newRequestObject.put("url","/WorkOrder.do?woMode=newWO");
                            newRequestObject.put("i18n_key","common.request");
                            newRequestObject.put("id","request");
                        }
                    }
                    else{
                        newRequestObject.put("url","/WorkOrder.do?woMode=newWO");
                        newRequestObject.put("i18n_key","common.newrequest");
                        newRequestObject.put("id","incident");

                    }
                    createNewLinksArr.put(newRequestObject);
                }
                // Problem, change, release and maintenance links each need their module enabled
                // and a permission checked through the authorization utility with the request,
                // while projects are checked only through the bridge and solutions only through
                // the CreateSolutions role.
                if(sdUtil.isModuleEnabled(PROBLEM_MODULE) && sdpAuthUtil.isUserPermitted(request,"CreateProblems")) {
                    JSONObject newProblemObject = new JSONObject();
                    newProblemObject.put("url","/ui/problems?mode=add");
                    newProblemObject.put("i18n_key","common.newproblem");
                    newProblemObject.put("id","problem");
                    createNewLinksArr.put(newProblemObject);
                }
                if(sdUtil.isModuleEnabled(CHANGE_MODULE) && sdpAuthUtil.isUserPermitted(request,"CreateChanges")) {
                    JSONObject newChangeObject = new JSONObject();
                    newChangeObject.put("url","/ui/changes?mode=add");
                	newChangeObject.put("i18n_key","common.change");
                    newChangeObject.put("id","change");
                    createNewLinksArr.put(newChangeObject);
                }
                if(sdpBridge.isUserPermittedTo("AddProject")) {
                	JSONObject newProjectObject = new JSONObject();
                    newProjectObject.put("url","/ProjectAction.do?submitaction=NewProject");
                    newProjectObject.put("i18n_key","common.project");
                    newProjectObject.put("id","project");
                    createNewLinksArr.put(newProjectObject);
                }
                if(sdUtil.isModuleEnabled(RELEASE_MODULE) && sdpAuthUtil.isUserPermitted(request,"CreateReleases")) {
                	JSONObject newReleaseObject = new JSONObject();
                    newReleaseObject.put("url","/ui/releases?mode=add");
                    newReleaseObject.put("i18n_key","common.release");
                    newReleaseObject.put("id","release");
                    createNewLinksArr.put(newReleaseObject);
                }
                if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions")) {
                    JSONObject newSolutionObject = new JSONObject();
                    newSolutionObject.put("url","/ui/solutions?mode=add");
                	newSolutionObject.put("i18n_key","common.newsolution");
                	newSolutionObject.put("id","solution");
                	createNewLinksArr.put(newSolutionObject);
                }
                if(sdUtil.isModuleEnabled(MAINTENANCE_MODULE) && sdpAuthUtil.isUserPermitted(request,"CreateRequestMaintenances")) {
                    JSONObject newMaintenanceObject = new JSONObject();
                    newMaintenanceObject.put("url","/ui/maintenances?mode=add");
                    newMaintenanceObject.put("i18n_key","common.maintenance");
                    newMaintenanceObject.put("id","maintenances");
                    createNewLinksArr.put(newMaintenanceObject);
                }
            }
            // Asset creation links need the Assets module and the CreateInventoryWS role. Inside,
            // the CI link also needs an asset build, the EnableCMDB role and the CMDB module, the
            // asset link is always added, and workstation, server and licence links appear only
            // when the current helpdesk from MDHThreadLocal is the default helpdesk.
            if(sdUtil.isModuleEnabled(ASSET_MODULE) && ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")){

                 if(ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") && ServiceDeskUtil.getInstance().isModuleEnabled(CMDB_MODULE)  ){
	                        JSONObject newCIObject = new JSONObject();
	                        // Links of type "script" carry a javascript: URL that the client runs
	                        // instead of navigating; the dialog or window arguments inside the
	                        // string are passed through to the page unchanged.
	                        newCIObject.put("url","javascript:showURLInDialog('/AddCI.do?mode=showDialog','closeButton=no,position=absolute,top=100,height=220,overflow=visible,left=350,modal=yes');"); 
	                        newCIObject.put("type","script");
	                        newCIObject.put("i18n_key","ae.cmdb.quicllicks.createnew.ci");
	                        newCIObject.put("id","ci");
	                        createNewLinksArr.put(newCIObject);
                  }
                JSONObject newAssetObject = new JSONObject();
                newAssetObject.put("url","javascript:NewWindow('/AddCI.do?mode=showAssetDialog&newwindow=true&filter=allassetproducts', 'Add_New_Asset', '400', '420', 'no', 'center', '350', '100');"); 
                newAssetObject.put("type","script");
                newAssetObject.put("i18n_key","common.asset");
                newAssetObject.put("id","asset");
                createNewLinksArr.put(newAssetObject);
                if(MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                    JSONObject newWorkStationObject = new JSONObject();
                    newWorkStationObject.put("url","/ManualNodeAddition.do?mode=get");                
                    newWorkStationObject.put("i18n_key","common.workstation");            
                    newWorkStationObject.put("id","workstation");
                    createNewLinksArr.put(newWorkStationObject);

                    JSONObject newServerObject = new JSONObject();
                    newServerObject.put("url","/ManualNodeAddition.do?mode=get&isServer=true");                
                    newServerObject.put("i18n_key","common.server");            
                    newServerObject.put("id","server");
                    createNewLinksArr.put(newServerObject);

                    // The software licence link is left out for the remote variant, and the
                    // licence agreement link additionally needs an asset build; both stay inside
                    // the default-helpdesk condition above.
                    if(!AssetUtil.isRemote) {	
                    JSONObject newSoftwareLicenseObject = new JSONObject();
                    newSoftwareLicenseObject.put("url","/SoftwareLicense.do?operation=new");
                    newSoftwareLicenseObject.put("i18n_key","common.swlicence");           
                    newSoftwareLicenseObject.put("id","software");
                    createNewLinksArr.put(newSoftwareLicenseObject);
                    if(ServiceDeskUtil.getInstance().isAssetBuild()){
                        JSONObject LicenseAgreementObject = new JSONObject();
                        LicenseAgreementObject.put("url","/LicenseAgreement.do?operation=newagreement");
                        LicenseAgreementObject.put("i18n_key","sdp.software.license.agreement.new");            
                        LicenseAgreementObject.put("id","license");
                        createNewLinksArr.put(LicenseAgreementObject);
                    }
                    }
                }
            }
            // Everything in this block is skipped for the remote variant: purchase order and
            // request, contract, user and technician, product and vendor, and the SCP account,
            // contract and product links.
            if(!AssetUtil.isRemote) {
                if(sdUtil.isModuleEnabled(PURCHASE_MODULE)) {
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder")) {
                        JSONObject newPurchaseObject = new JSONObject();
                        newPurchaseObject.put("i18n_key","common.newpo");
                        newPurchaseObject.put("url","/PurchaseOrder.do?module=newPO&sectionLoad=false");           
                        newPurchaseObject.put("id","purorder");
                        createNewLinksArr.put(newPurchaseObject);
                    }
                    // The purchase request link needs both the CreatePR role and purchase requests
                    // turned on, and sits inside the Purchase module check together with the
                    // purchase order link.
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR") && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                        JSONObject newPurchaseObject = new JSONObject();
                        newPurchaseObject.put("i18n_key","common.purchase.request");
                        newPurchaseObject.put("url","/PurchaseRequest.do?task=newPR&sectionLoad=false");           
                        newPurchaseObject.put("id","purreq");
                        createNewLinksArr.put(newPurchaseObject);
                    }
                }
                if(sdUtil.isModuleEnabled(CONTRACT_MODULE) && ServiceDeskUtil.getInstance().isUserContainsRole("CreateContract")) {
                    JSONObject newContractObject = new JSONObject();
                    newContractObject.put("url","/ContractDef.do?contractMode=newContract");
                    newContractObject.put("i18n_key","common.newcontract");            
                    newContractObject.put("id","contract");
                    createNewLinksArr.put(newContractObject);
                }
                // SDSiteAdmin is tested before SDAdmin, so a user holding both roles takes this
                // branch and never receives the product and vendor links of the SDAdmin branch. An
                // MDH setup suppresses the user and technician links in both branches. Here the
                // label is the requester wording under an MSP licence and the user wording
                // otherwise, while the SDAdmin branch also checks the SCP licence first for the
                // contact wording and skips both links when the UI property product.id holds one
                // particular value.
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !MDHSettings.getInstance().isMDHSetup()){
                    JSONObject newRequesterObject = new JSONObject();
                    newRequesterObject.put("url","/SetUpWizard.do?forwardTo=requester&isUser=true&viewType=add&tab=Admin");
                    if (ServiceDeskUtil.isMSPLicense()) {
                        newRequesterObject.put("i18n_key","sdp.header.requester");
                    }else {
                        newRequesterObject.put("i18n_key","sdp.header.user");
                    }
                    newRequesterObject.put("id","requester");
                    createNewLinksArr.put(newRequesterObject);

                    JSONObject newTechnicianObject = getJsonObjectForTechnicianToQuickMenu();
                    if (newTechnicianObject != null) {
                        createNewLinksArr.put(newTechnicianObject);
                    }
                }
                else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    if(!"IT360".equals(sdUtil.getUIConfigurationPropertyValue("product.id")) && !MDHSettings.getInstance().isMDHSetup()){
                        JSONObject newRequesterObject = new JSONObject();
                        newRequesterObject.put("url","/SetUpWizard.do?forwardTo=requester&isUser=true&viewType=add&tab=Admin");
                        if (ServiceDeskUtil.isSCPLicense()) {
                            newRequesterObject.put("i18n_key","scp.common.contact");
                        }else if (ServiceDeskUtil.isMSPLicense()) {
                            newRequesterObject.put("i18n_key","sdp.header.requester");
                        }else {
                            newRequesterObject.put("i18n_key","sdp.header.user");
                        }            
                        newRequesterObject.put("id","requester");
                        createNewLinksArr.put(newRequesterObject);

                        JSONObject newTechnicianObject = getJsonObjectForTechnicianToQuickMenu();
                        if (newTechnicianObject != null) {
                            createNewLinksArr.put(newTechnicianObject);
                        }
                    }
                    // Product and vendor links point into the newer single-page admin routes and
                    // need only the Assets module on top of the SDAdmin role.
                    if(sdUtil.isModuleEnabled(ASSET_MODULE)) {
                        JSONObject newProductObject = new JSONObject();
                        newProductObject.put("url","/app#/admin/modules/product/new");
                        newProductObject.put("i18n_key","common.newproduct");            
                        newProductObject.put("id","product");
                        createNewLinksArr.put(newProductObject);

                        JSONObject newVenderObject = new JSONObject();
                        newVenderObject.put("url","/app#/admin/modules/vendor/new");
                        newVenderObject.put("i18n_key","common.newvendor");            
                        newVenderObject.put("id","vendor");
                        createNewLinksArr.put(newVenderObject);
                    }
                }
                
                //For SCP Related Create New Links
                if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract") && ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract")) {
                		JSONObject newProductObject = new JSONObject();
                        newProductObject.put("url", "/AccountContract.do?mode=addNew");
                        newProductObject.put("i18n_key", "scp.common.contract");
                        newProductObject.put("id", "accountcontract");
                        createNewLinksArr.put(newProductObject);
                }
                if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts")) {
            		JSONObject newAccountObject = new JSONObject();
                    newAccountObject.put("url", "/AccountDef.do?fromAccTab=true&mode=accAdd");
                    newAccountObject.put("i18n_key", "sdp.msp.common.account");
                    newAccountObject.put("id", "account");
                    createNewLinksArr.put(newAccountObject);
                }
                if (ServiceDeskUtil.isSCPLicense() && sdUtil.isModuleEnabled("Product") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateProducts")) {
                    JSONObject newProductObject = new JSONObject();
                    newProductObject.put("url", "/ProductDef.do?action=newForm");
                    newProductObject.put("i18n_key", "common.newproduct");
                    newProductObject.put("id", "product");
                    createNewLinksArr.put(newProductObject);
                }
            }
            // The create-new group is added only when at least one link qualified, so the client
            // never receives an empty create-new group.
            if(createNewLinksArr.length() > 0){
                JSONObject newlinksObject = new JSONObject();
                newlinksObject.put("id","q_createnew");
                newlinksObject.put("i18n_key","common.createnew");
                newlinksObject.put("items", createNewLinksArr);
                quickActionsMenus.put(newlinksObject);
            }
            // From here the scheduler, tasks, reminders, communication and reply-template groups
            // exist only in service desk builds.
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            //Schedular Links Start
            if(uType.equalsIgnoreCase("technician")){
                JSONArray schedulerlinksArr = new JSONArray();
                JSONObject myScheduleObject = new JSONObject();
                myScheduleObject.put("url","/HomePage.do?view_type=calendar");
                myScheduleObject.put("i18n_key","common.myschedule");
                myScheduleObject.put("id","myschedule");
                schedulerlinksArr.put(myScheduleObject);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
                    JSONObject techAvailabilityObject = new JSONObject();
                    techAvailabilityObject.put("url","/HomePage.do?view_type=schedular");
                    techAvailabilityObject.put("i18n_key","common.techavailability");
                    techAvailabilityObject.put("id","tech-availability");
                    schedulerlinksArr.put(techAvailabilityObject);
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
                    JSONObject loggedTechObject = new JSONObject();
                    loggedTechObject.put("url","javascript:NewWindow('/LoggedInTechs.do','Loggedin_Technicians', '500', '325', 'yes', 'center', '300', '200');");
                    loggedTechObject.put("type","script");
                    loggedTechObject.put("i18n_key","common.loggedtechs");
                    loggedTechObject.put("id","logged-techs");
                    schedulerlinksArr.put(loggedTechObject);
                }
                JSONObject markTechCalObject = new JSONObject();
                // The user id from the session attribute "userID" is concatenated into the script
                // URL as TECHID, so the unavailability dialog receives the caller's own id; an
                // absent attribute would be written as the text "null".
                Long userId = (Long) request.getSession().getAttribute("userID");
                markTechCalObject.put("url","javascript:NewWindow('/calendar/MarkUnavailability.jsp?TECHID="+userId+"&mode=edit&newwindow=true', 'Mark_Unavailability', '392', '490', 'yes', 'center', '300', '200');");
                markTechCalObject.put("type","script");
                markTechCalObject.put("i18n_key","common.marktechiciancal");
                markTechCalObject.put("id","mark-unavailability");
                schedulerlinksArr.put(markTechCalObject);
                JSONObject schedulerlinksObject = new JSONObject();
                schedulerlinksObject.put("id","q_scheduler");
                schedulerlinksObject.put("i18n_key","common.scheduler");
                schedulerlinksObject.put("items", schedulerlinksArr);
                quickActionsMenus.put(schedulerlinksObject);
            
                //Tasks Links Start
                JSONArray taskslinksArr = new JSONArray();
                JSONObject myTaskObject = new JSONObject();
                myTaskObject.put("url","/ui/tasks?mode=list&from=showAllTasks&filter=my_all_tasks");
                myTaskObject.put("i18n_key","common.mytasks");
                myTaskObject.put("id","mytask");
                taskslinksArr.put(myTaskObject);
                JSONObject allTasksObject = new JSONObject();
                allTasksObject.put("i18n_key","common.alltasks");
                allTasksObject.put("url","/ui/tasks?mode=list&from=showAllTasks&filter=all_tasks");
                allTasksObject.put("id","alltask");
                taskslinksArr.put(allTasksObject);
                JSONObject addNewTaskObject = new JSONObject();
                addNewTaskObject.put("url","javascript:$tasks.loadTasks('form','general')");
                addNewTaskObject.put("type","script");
                addNewTaskObject.put("icon","add1");
                addNewTaskObject.put("i18n_key","common.addnew");
                addNewTaskObject.put("id","addnew-task");
                taskslinksArr.put(addNewTaskObject);
                JSONObject taskslinksObject = new JSONObject();
                taskslinksObject.put("id","q_reminderDisplay_heading");
                taskslinksObject.put("i18n_key","common.reminder");
                taskslinksObject.put("items", taskslinksArr);
                quickActionsMenus.put(taskslinksObject);
                
            }
            //Reminder Links Start
            JSONArray reminderlinksArr = new JSONArray();
            JSONObject myReminderObject = new JSONObject();
            myReminderObject.put("url","javascript:NewWindow('/jsp/Reminder.jsp?mode=view&newwindow=true','My_Reminder','720','270','yes','center');");
            myReminderObject.put("type","script");
            myReminderObject.put("i18n_key","common.myreminder");
            myReminderObject.put("id","myreminder");
            reminderlinksArr.put(myReminderObject);
            JSONObject newReminderObject = new JSONObject();
            newReminderObject.put("url","javascript:NewWindow('/ReminderDisplay.do?mode=get&from=Common&newwindow=true','Add_New_Reminder','500','500','yes','center');");
            newReminderObject.put("type","script");
            newReminderObject.put("icon","add1");
            newReminderObject.put("i18n_key","common.addnew");
            newReminderObject.put("id","addnew-reminder");
            reminderlinksArr.put(newReminderObject);
            JSONObject reminderlinksObject = new JSONObject();
            reminderlinksObject.put("id","q_allReminder");
            reminderlinksObject.put("i18n_key","common.allreminder");
            reminderlinksObject.put("items", reminderlinksArr);
            quickActionsMenus.put(reminderlinksObject);
            
            // The communication group currently holds a single broadcast-message action that runs
            // client-side script.
            if(uType.equalsIgnoreCase("technician")){
                //Communication Links Start
                JSONArray communicationLinksArr = new JSONArray();
                //Broadcasting
                JSONObject broad_cast_obj = new JSONObject();
                broad_cast_obj.put("url","javascript:$broadcast_mesg.broadcastMessageDialog()");
                broad_cast_obj.put("type","script");
                broad_cast_obj.put("i18n_key","broadcast.msg.label");
                broad_cast_obj.put("id","broadcast-msg");
                communicationLinksArr.put(broad_cast_obj);
                JSONObject communicationLinksObject = new JSONObject();
                communicationLinksObject.put("id","q_communicationLinks");
                communicationLinksObject.put("i18n_key","common.communication");
                communicationLinksObject.put("items", communicationLinksArr);
                quickActionsMenus.put(communicationLinksObject);
                
                //Reply Template Links section
                if(request.isUserInRole("ViewRequests") || request.isUserInRole("HelpdeskConfig")){
                    JSONArray rtLinksArr = new JSONArray();
                    String url = "/ReplyTemplate.do?mode=rtList";
                    if(!request.isUserInRole("ViewRequests")){
                        url = "SetUpWizard.do?forwardTo=ReplyTemplate";
                    }
                    JSONObject manageRTObj = new JSONObject();
                    manageRTObj.put("url", url);
                    manageRTObj.put("id", "manage-reply-template");
                    manageRTObj.put("i18n_key", "sdp.admin.newreplytemplate.manage");
                    rtLinksArr.put(manageRTObj);

                    JSONObject rtLinksObject = new JSONObject();
                    rtLinksObject.put("id", "q_reply_template");
                    rtLinksObject.put("i18n_key", "sdp.admin.replytemplates");
                    rtLinksObject.put("items", rtLinksArr);
                    quickActionsMenus.put(rtLinksObject);
                }
            }
            }
            // Asset group links: manage needs ViewInventoryWS and new needs CreateInventoryWS. The
            // group is added only when at least one of them qualified and the build is not the
            // remote variant.
            if(uType.equalsIgnoreCase("technician") && sdUtil.isModuleEnabled(ASSET_MODULE)){
                JSONArray assetlinksArr = new JSONArray();
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
                    JSONObject manageGroupsObject = new JSONObject();
                    manageGroupsObject.put("url", "/ManageGroups.do?mode=get");
                    manageGroupsObject.put("i18n_key","common.managegroups");            
                    manageGroupsObject.put("id", "manage-groups");
                    assetlinksArr.put(manageGroupsObject);
                }
                if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")){
                    JSONObject newGroupObject = new JSONObject();
                    newGroupObject.put("url", "/GroupResourcesDef.do?mode=get");
                    newGroupObject.put("i18n_key","common.newgroups");            
                   newGroupObject.put("id", "new-groups");
                    assetlinksArr.put(newGroupObject);
                }
                if(assetlinksArr.length() != 0 && !AssetUtil.isRemote){
                    JSONObject assetlinksObject = new JSONObject();
                    assetlinksObject.put("id", "q_assetgroups");
                    assetlinksObject.put("i18n_key","common.assetgroups");
                    assetlinksObject.put("items", assetlinksArr);
                    quickActionsMenus.put(assetlinksObject);
                }
                // The scan group is built only in service desk builds for an IT helpdesk. SDAdmin
                // always gets network scan and gets domain scan only when
                // FeatureConfigurator.IS_DC_BUNDLED is set; the "Scan Now" role outside demo
                // builds gets workstation scan. The group is added only when at least one link
                // qualified.
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && (MDHSettings.getInstance().isITHelpdesk())){
		            JSONArray scanlinksArr = new JSONArray();
		            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                        if(FeatureConfigurator.IS_DC_BUNDLED){
                            JSONObject domainScanObject = new JSONObject();
                            domainScanObject.put("url","/SetUpWizard.do?forwardTo=domain");
                            domainScanObject.put("id", "window-domain-scan");
                            domainScanObject.put("i18n_key","common.windowscan");
                            scanlinksArr.put(domainScanObject);
                        }
                        JSONObject networkScanObject = new JSONObject();
                        networkScanObject.put("url","/SetUpWizard.do?forwardTo=network");
                        networkScanObject.put("id", "network-scan");
                        networkScanObject.put("i18n_key","common.networkscan");
                        scanlinksArr.put(networkScanObject);
		            }
		            if(ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now") && !SDDataManager.getInstance().isDemoBuild()){
                        JSONObject workstationScanObject = new JSONObject();
                        workstationScanObject.put("url","/NodeDiscovery.do?action=scanForm");
                        workstationScanObject.put("id", "workstation-scan");
                        workstationScanObject.put("i18n_key","common.wsscan");
                        scanlinksArr.put(workstationScanObject);
		            }
		            if(scanlinksArr.length() != 0){
                        JSONObject scanlinksObject = new JSONObject();
                        scanlinksObject.put("id", "q_scan_head");
                        scanlinksObject.put("i18n_key","common.scan.head");
                        scanlinksObject.put("items", scanlinksArr);
                        quickActionsMenus.put(scanlinksObject);
		            }
		            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !FeatureConfigurator.IS_DC_BUNDLED){
                            JSONObject standaloneauditObject = new JSONObject();
                            standaloneauditObject.put("url","javascript:NewWindow('ImportWindowsWS.do','Stand_alone_audit','850','400','yes','center');");
                            standaloneauditObject.put("id", "Stand_alone_audit");
                            standaloneauditObject.put("i18n_key","common.standaloneaudit");
		            	scanlinksArr.put(standaloneauditObject);
		            }
                }
            }
            // Archived requests appear in service desk builds when the user may view requests, per
            // the authorization utility, or holds the DataArchiveConfig role on the request.
            // Viewing adds the archived list link and DataArchiveConfig adds the archive schedule
            // link; the group object carries its own url alongside the items.
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && (sdpAuthUtil.isUserPermitted(request, "ViewRequests") || request.isUserInRole("DataArchiveConfig"))){
                JSONArray archiveReqLinksArr = new JSONArray();
                if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")){
                    JSONObject archRequestObject = new JSONObject();
                    archRequestObject.put("url","/SDArchiveWOListView.do?mode=getWindow");
                    archRequestObject.put("id", "archived-req");
                    archRequestObject.put("i18n_key","common.arqrequests");
                    archiveReqLinksArr.put(archRequestObject);
                }
                if(request.isUserInRole("DataArchiveConfig")){
                    JSONObject scheduleArchiveObject = new JSONObject();
                    scheduleArchiveObject.put("url","/SDArchiveConfig.do");
                    scheduleArchiveObject.put("i18n_key","common.dataarchieve.schedule");
                    scheduleArchiveObject.put("id", "dataarchieve-schedule");
                    archiveReqLinksArr.put(scheduleArchiveObject);
                }
                JSONObject archiveReqlinksObject = new JSONObject();
                archiveReqlinksObject.put("url","/SDArchiveWOListView.do?mode=getWindow");
                archiveReqlinksObject.put("i18n_key","common.arqrequests");
                archiveReqlinksObject.put("items", archiveReqLinksArr);
                quickActionsMenus.put(archiveReqlinksObject);
            }
            
		    // The support group is for SDAdmin outside an MSP licence. Support file, thread dump
		    // and health meter are left out in demo builds, while the error log is always
		    // included. Example: an SDAdmin on a demo build gets a support group with only the
		    // error-log item.
		    if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.isMSPLicense()){
                JSONArray supportLinksArr = new JSONArray();
		        if(!SDDataManager.getInstance().isDemoBuild()){
                    JSONObject supportFileObject = new JSONObject();
                    supportFileObject.put("url","javascript:NewWindow('/jsp/SupportLoading.jsp','Support','500','270','No','center')");
                    supportFileObject.put("type","script");
                    supportFileObject.put("i18n_key","common.supportfile");	
                    supportFileObject.put("id", "support-file");
                    supportLinksArr.put(supportFileObject);
                    JSONObject threadDumpObject = new JSONObject();
                    threadDumpObject.put("url","javascript:window.open('/jsp/ThreadDump.jsp', 'TableData', 'width=600, height=650, scrollbars=1, location=1');");
                    threadDumpObject.put("type","script");
                    threadDumpObject.put("i18n_key","common.threaddump");
                    threadDumpObject.put("id", "thread-dump");
                    supportLinksArr.put(threadDumpObject);
		         }
                 JSONObject logViewerObject = new JSONObject();
                 logViewerObject.put("url","/ErrorLogListView.do?mode=get");
                 logViewerObject.put("i18n_key","common.errorlog");
                 logViewerObject.put("id", "error-log");
                 supportLinksArr.put(logViewerObject);
		         if(!SDDataManager.getInstance().isDemoBuild()){
                      JSONObject healthMeterObject = new JSONObject();
                      healthMeterObject.put("url","/app#/support/healthmeter");
                      healthMeterObject.put("i18n_key","sdp.support.healthmeter");
                      healthMeterObject.put("id", "health-meter");
                      supportLinksArr.put(healthMeterObject);
		        }
                 JSONObject supportLinksObject = new JSONObject();
                  supportLinksObject.put("id", "q_support");
                  supportLinksObject.put("i18n_key","common.support");
                  supportLinksObject.put("items", supportLinksArr);
                  quickActionsMenus.put(supportLinksObject);
		    }
        } catch (Exception e) {
        }
        return quickActionsMenus;
    }
    
	// Assembles the profile block for a user id: display name, e-mail, user type, a
	// technician-online flag in service desk builds, and IS_CUSTOM_PROFILEPIC when the user's
	// profile row has a MEDIAID. LOGINNAME comes from AuthUtil's current credential rather than
	// from userId, so it names the authenticated caller. isOrgAdmin is true only in an MDH setup
	// where the current user holds SDOrgAdmin. On an exception the trace is printed and the keys
	// put so far are returned.
	public JSONObject getUserDetails(Long userId) {
		JSONObject jsonObj = new JSONObject();
        try {
        	AeSdpBridgeInterface sdpBridge = null;
        	if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
        		sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        	}
    		Credential cred = AuthUtil.getUserCredential();
    		String loginName = cred.getLoginName();    		
    		ServiceDeskUtil sdUtil= ServiceDeskUtil.getInstance();
    		String userName = sdUtil.getUserName(userId);
    		String emailId = sdUtil.getUserEMailID(userId);
    		String sdpUserType = sdUtil.getUserType(userId); 
            Boolean isOrgAdmin=false;
            if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            	isOrgAdmin = true;
            }
            jsonObj.put("isOrgAdmin", isOrgAdmin);
            jsonObj.put("LOGGEDIN_USERID",userId);
            jsonObj.put("USERNAME", userName);
            jsonObj.put("USERTYPE",sdpUserType);
            jsonObj.put("LOGINNAME", loginName);
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            	jsonObj.put("ISTECHONLINE", sdpBridge.isTechnicianOnline(userId));
            }
            Boolean is_profilepic_existed = false;
            Row userRow = ResourcesUtil.getInstance().getSDUserProfileRow(userId);
            // A profile row without a MEDIAID, or no row at all, leaves the custom-picture flag
            // false, so the client falls back to its default avatar.
            if(userRow!=null && userRow.get("MEDIAID")!=null) {
            	is_profilepic_existed = true;
            }
            // JSONObject.NULL is used because put with a Java null removes the key in org.json;
            // this way EMAILID is always present, as JSON null when the user has no address.
            if(emailId == null){
                jsonObj.put("EMAILID", JSONObject.NULL);
            }
            else{
                jsonObj.put("EMAILID", emailId);
            }
            jsonObj.put("IS_CUSTOM_PROFILEPIC", is_profilepic_existed);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
		return jsonObj;
	}
	
    // Builds the complete header object in a fixed sequence: build flags, portal details,
    // password, API-key and two-factor flags, logo, locale, database strip, user details, licence
    // notices, templates, quick actions, jump links, security banners, modules, scan, integration
    // menus, overview and notification menus, chat, agent and HTTPS notices, desktop-integration
    // banners, search scopes, help, SSL, SAML, SLA, more integration menus and admin banners. Keys
    // are put as each step finishes, so an exception part-way prints its trace and returns the
    // object with every later key absent.
    public JSONObject getHeaderJSON(HttpServletRequest request) {
		JSONObject headerJson = new JSONObject();
        try {
        	AeSdpBridgeInterface sdpBridge = null;
        	if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
        		sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        	}
            String currentdid = (String) CacheUtil.getFromCache("DID");
            headerJson.put("did_key",currentdid);
            
            ServiceDeskUtil sdUtil= ServiceDeskUtil.getInstance();
            boolean isAssetBuild = sdUtil.isAssetBuild();
            SDResourceBundle bnd = new SDResourceBundle(request);
            SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            Long userId = (Long) request.getSession().getAttribute("userID");
            String usertype = sdUtil.getUserType(userId);
        	headerJson.put("isAssetBuild",isAssetBuild);

	        boolean isAssetModuleEnabled = sdUtil.isModuleEnabled("Assets");
	        // Portal details are built only outside the ESM directory view. The helpdesk name
	        // comes from the helpdesk details map and falls back to the restricted helpdesk name
	        // when the current helpdesk is missing there; multiple_instances is true when more
	        // than one portal is accessible, and is_technician_any_portal when either
	        // portal-technician check passes.
	        if(!MDHThreadLocal.isESMDirectory()) {
	            JSONObject esmDetails = new JSONObject();
	            JSONObject currentPortalDetails = new JSONObject();
	            Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
	            currentPortalDetails.put("id", currHelpdeskId);
	            String helpdeskName = (String)MDHSettings.getInstance().getHelpdeskDetails().get(currHelpdeskId);
	            if(helpdeskName==null){
	                helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(currHelpdeskId);
	            }
	            currentPortalDetails.put("name",helpdeskName);
	            JSONObject logoJson = new JSONObject();
	            logoJson.put("tiny_url", MDHSettings.getInstance().getPortalLogoPath("thumb", currHelpdeskId));
	            logoJson.put("big_url", MDHSettings.getInstance().getPortalLogoPath("big", currHelpdeskId));
	            currentPortalDetails.put("logo",logoJson);
	            String helpdesk_status = MDHSettings.getInstance().getHelpdeskStatus(currHelpdeskId);
	            currentPortalDetails.put("status_name",helpdesk_status);
	            // canAllowedDBOperation is derived from the status string fetched just above, so
	            // the flag and status_name always describe the same status reading.
	            currentPortalDetails.put("canAllowedDBOperation",MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpdesk_status));
	            currentPortalDetails.put("isRetired",MDHSettings.getInstance().isRetiredHelpdesk(currHelpdeskId));
				esmDetails.put("current_portal",currentPortalDetails);
				esmDetails.put("multiple_instances", MDHSettings.getInstance().getAccessiblePortals().size() >1 );
				esmDetails.put("mdh_setup",MDHSettings.getInstance().isMDHSetup());
				esmDetails.put("is_technician_any_portal",(MDHUsers.getInstance().isPortalTechnician(userId) || MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId))?true:false);
	            headerJson.put("esm_details",esmDetails);
	        }

            // is_early_access_build is true only when the stored value is "true" in any letter
            // case and the user type is Technician; requesters never see the early-access marker.
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("Earlier_Access_Build_SDP","EarlierAccessBuild");
            boolean isEarlyAccessBuild = false;
            if(value.equalsIgnoreCase("true") && usertype.equalsIgnoreCase("Technician")) {
            	isEarlyAccessBuild = true;
            }
            headerJson.put("is_early_access_build",isEarlyAccessBuild);

            boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild();
        	headerJson.put("is_not_demo_build", !isDemoBuild);

            // The PII file-protection setting, when it returns "true", forces show_change_pwd on
            // and overrides every outcome of showChangePW, including its SAML and LDAP cases.
            String isFileProtectionRequired = PIIUtil.getInstance().isFileProtectionRequired();  
            boolean showChangePW = showChangePW(request);
            if(isFileProtectionRequired.equals("true")) {
                showChangePW = true;
            }
        	headerJson.put("show_change_pwd", showChangePW);
                        
            // The API-key option reads CAN_GENERATE_AUTHTOKEN from the SDUser row of the
            // LRU-cached user data; when the cache returns nothing or lacks an SDUser table the
            // option stays off.
            DataObject dobj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            boolean isOwnApiKeyGenAllowed = false;
            if(dobj!=null && dobj.containsTable("SDUser")){
                isOwnApiKeyGenAllowed = (Boolean)dobj.getFirstValue("SDUser","CAN_GENERATE_AUTHTOKEN");
            }
            headerJson.put("show_api_key_gen", isOwnApiKeyGenAllowed);

            // Two-factor settings show when two-factor authentication is enabled and either the
            // licence is not SCP or the MSP desk utility says two-factor applies to the current
            // user.
            headerJson.put("show_tfa_settings",ADSTwoFactorHandler.isTwoFactorAuthEnabled() && (!ServiceDeskUtil.isSCPLicense() || MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(ServiceDeskUtil.getInstance().getUserId())));
		    if(sdUtil.isMSPBuild() && !ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.isIT360){
		        headerJson.put("is_getting_started", true);
		    }
            JSONObject uiProperties = new JSONObject();
            // Non-asset builds resolve the logo through getLogoURL, which honours custom and
            // rebranded logos; asset builds always use one fixed image path.
            if(!isAssetBuild){
            uiProperties.put("logo", getLogoURL(request));
            }
            else{
            uiProperties.put("logo", "/images/ae-logo.png");	
            }

            // Theme customization is always off in the ESM directory view; elsewhere CSSUtil
            // decides.
            boolean isUserAllowedToCustomizeTheme = MDHThreadLocal.isESMDirectory()?false:CSSUtil.getInstance().getUserAllowedCustomizeTheme();

            uiProperties.put("isUserAllowedToCustomizeTheme", isUserAllowedToCustomizeTheme);
            headerJson.put("ui_attributes", uiProperties);
            
            Locale loc = ResourcesUtil.getInstance().getLocale(request);
            JSONObject personalization = new JSONObject();
            personalization.put("locale", loc.toString());
            headerJson.put("personalization", personalization);      
            JSONObject dbperfJson = new JSONObject();	
            // The database performance strip defaults to show_strip false. For SDAdmin, when the
            // stability setting RCSIBanner "Show" is "true", the object is replaced by the banner
            // status from DBBannerStatus plus two help links; the MSP and then SCP licence checks
            // overwrite those links in turn, so an SCP licence wins if both hold.
            String bannerStatus = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("Show", "RCSIBanner");
            dbperfJson.put("show_strip", false);
            if("true".equalsIgnoreCase(bannerStatus) && request.isUserInRole("SDAdmin")){
                dbperfJson = DBBannerStatus.getInstance().getStatus();
                dbperfJson.put("autogrowthurl", "https://help-a.example/introduction/service-desk-system-requirements.html$AutoGrowth");
                dbperfJson.put("snapshotisolationurl", "https://help-a.example/introduction/service-desk-system-requirements.html$RCSI");
                if(ServiceDeskUtil.isMSPLicense()) {
                    dbperfJson.put("autogrowthurl", "https://www.vendor.example/products/service-desk-msp/help/adminguide/introduction/service-desk-system-requirements.html#auto-growth");
                    dbperfJson.put("snapshotisolationurl", "https://www.vendor.example/products/service-desk-msp/help/adminguide/introduction/service-desk-system-requirements.html#rcsi");
                }
                if(ServiceDeskUtil.isSCPLicense()) {
                    dbperfJson.put("autogrowthurl", "https://help-b.example/portal/en/kb/articles/system-requirements#How_to_configure_File_Autogrowth_Settings");
                    dbperfJson.put("snapshotisolationurl", "https://help-b.example/portal/en/kb/articles/system-requirements#How_to_enable_read_committed_snapshot_isolation");
                }
            }	
            headerJson.put("dbperf", dbperfJson);
            // getUserDetails runs for the session user id, so user_details describes the same user
            // whose roles gated the entries above.
            headerJson.put("user_details", getUserDetails(userId));
        	
        	// The bridge is only created in service desk builds, and this flag is read only
        	// outside asset builds.
        	if(!isAssetBuild) {
                headerJson.put("isTechAvailabilityEnabled", sdpBridge.isTechAvailabilityMarkingEnabled());
        	}
            headerJson.put("isServiceDeskBuild", ServiceDeskUtil.getInstance().isServiceDeskBuild());
            headerJson.put("isAERemoteBuild", AssetUtil.isRemote);
        
		    Wield wie = Wield.getInstance();
		    // Licence notices are built only for SDAdmin when the reminder utility says to show
		    // them. LicenseDate is the threshold and days the remaining days, compared as d below
		    // LSD. Licence types other than "R" take this branch: for types other than "F", d
		    // below the threshold adds license_alert, plus an extension link outside asset builds.
		    // Example: threshold 15 and 10 days left give license_alert with days 10.
		    if(request.isUserInRole("SDAdmin") && LicenseReminderUtil.getInstance().isShown(userId) ) {
		        JSONObject licenseMessages = new JSONObject();
		        Hashtable ht = LicenseReminderUtil.getInstance().getDetails();
		        Integer LSD = (Integer) ht.get("LicenseDate");
		        Integer d = (Integer) ht.get("days");
	                String expiryDate = Wield.getInstance().getEvaluationExpiryDate();
	                Vendee.getInstance().getEvaluationExpiryDate();
			 String lType = wie.getUserType();
		        if(!"R".equals(lType)) {
		            if(d.intValue() < LSD.intValue() && !"F".equals(lType)) {
		                JSONObject licenseAlertObj = new JSONObject();
		                licenseAlertObj.put("days", d);
		                licenseMessages.put("license_alert", licenseAlertObj);
		                if(!isAssetBuild) {
		                    JSONObject extensionObj = new JSONObject();
		                    String url   = bnd.getString("sdp.admin.sdplicense.expiry.extension.url");
		                    extensionObj.put("url",ServiceDeskUtil.appendDidVal(url));
		                    licenseMessages.put("show_extension",extensionObj);
		                }
		            }
		            // The standard free licence link needs a non-asset build and the bridge's
		            // consent; its URL comes from the resource bundle with the DID value appended.
		            boolean showStandardFreeLicenseUrl = false;
		            if(!isAssetBuild) {
		                showStandardFreeLicenseUrl = sdpBridge.showStandardFreeLicenseUrl();
		                if(showStandardFreeLicenseUrl) {
		                    JSONObject standardLicenseObj = new JSONObject();
		                    String url = bnd.getString("sdp.license.standard.free.url");
		                    standardLicenseObj.put("url", ServiceDeskUtil.appendDidVal(url));
		                    licenseMessages.put("standard_free_license",standardLicenseObj);
		                }
		            }
		            // Quote links are hidden in rebranded setups; outside asset builds the URL
		            // comes from the resource bundle with the DID value appended, while asset
		            // builds use a fixed page.
		            JSONObject getQuotesObj = new JSONObject();
		            if(!RebrandUtil.getInstance().isRebrand()){
		                if(!isAssetBuild) {
		                    String url   = bnd.getString("sdp.license.getquotelink");
		                    getQuotesObj.put("url",ServiceDeskUtil.appendDidVal(url));
		                } else {
		                    getQuotesObj.put("url","https://www.vendor.example/products/asset-explorer/getquote.html");
		                }
		                licenseMessages.put("get_quotes", getQuotesObj);
		            }
		            // For licence type "F" the notice carries isFreeLicense, an online-store link
		            // when not rebranded, and an expiredMessage. The message uses the registered
		            // wording unless an expired-licence record exists; then isPreviousLicense is
		            // set and a stored licenseType of "T" swaps in the sdp.license.exipred.trilmsg
		            // wording. The second getExpiriedLicenseInfo call is answered from the cache
		            // filled by the first.
		            if("F".equals(lType)) {
		                JSONObject isFreeLicense = new JSONObject();
		                isFreeLicense.put("isFree", "true");
		                licenseMessages.put("isFreeLicense", isFreeLicense);
		                
		                if(!RebrandUtil.getInstance().isRebrand()){
		                    JSONObject onlineStoreObj = new JSONObject();
		                    String url = bnd.getString("sdp.license.onlinestore");
		                    onlineStoreObj.put("url", url);
		                    licenseMessages.put("online_store",onlineStoreObj);
		                }
		                String expiredMessage = bnd.getString("sdp.license.freeversionMsg",new Object[]{bnd.getString("sdp.license.exipred.registerdmsg")});
		                if(getExpiriedLicenseInfo() != null){
		                    licenseMessages.put("isPreviousLicense", "true");
		                    String licenseTypeType = getExpiriedLicenseInfo().getProperty("licenseType");
		                    if("T".equalsIgnoreCase(licenseTypeType)){
		                        expiredMessage = bnd.getString("sdp.license.freeversionMsg",new Object[]{bnd.getString("sdp.license.exipred.trilmsg")});
		                    }
		                }
		                licenseMessages.put("expiredMessage", expiredMessage);
		            }
		            else if(!RebrandUtil.getInstance().isRebrand()){
		                JSONObject evalZoneObj = new JSONObject();
		                String url   = bnd.getString("sdp.license.evalzonelink");
		                if(!isAssetBuild) {
		                evalZoneObj.put("url", ServiceDeskUtil.appendDidVal(url));
		                } else {
		                evalZoneObj.put("url","https://www.vendor.example/products/asset-explorer/download.html?demo");
		                }
		                evalZoneObj.put("days",d);
		                licenseMessages.put("eval_zone",evalZoneObj);
		            }
		        }
		        else {    
		    		// For type "R", a renew notice appears when the days left are below the
		    		// threshold and the expiry date is not "never". The renew URL appends
		    		// CustomerID, LicenseID, PrimaryContact, CompanyName and licenseUserType in
		    		// that order to the bundle link, taken from the LicenseDetails module
		    		// properties; a free-trial setup swaps the message and sets hiderenewbutton.
		    		if(d.intValue() < LSD.intValue() && !expiryDate.equals("never")) {
		    			Properties licenseProp = wie.getModuleProperties("LicenseDetails");
		                    String custId =     (String)licenseProp.get("CustomerID");
		                    String licenseId = (String)licenseProp.get("LicenseID");
		                    String prCont =     (String)licenseProp.get("PrimaryContact");
		                    String licenseUserType = (String)licenseProp.get("licenseusertype");
		                    JSONObject licenseObj = new JSONObject();
		                    licenseObj.put("days",d);
		                    String message = bnd.getString("common.licensealert");
                            if(MDHLicense.getInstance().isFreeTrailSetup()){
                                message = bnd.getString("advance.license.expiry.alert");
                                licenseObj.put("hiderenewbutton",true);
                            }
                            licenseObj.put("message",message);
		    			if(!RebrandUtil.getInstance().isRebrand()){
		                    String url = bnd.getString("sdp.license.renewlink");
		                    url += "CustomerID="+custId+"&LicenseID="+licenseId+"&PrimaryContact="+prCont+"&CompanyName="+wie.getCompanyName()+"&licenseUserType="+licenseUserType;
		                    licenseObj.put("url", ServiceDeskUtil.appendDidVal(url));
		                    licenseMessages.put("renew",licenseObj);
		    			}
		    		}
		    		
		    		// A licence that never expires but lacks the AMS module gets an amsrenew
		    		// notice naming the update key; showUpdateStrip is added only when the
		    		// AMSUpdateBand setting parses as true.
		    		if(expiryDate.equals("never") && !Wield.getInstance().isModulePresent("AMS") ) {
	    			JSONObject amsObj = new JSONObject();
	    			amsObj.put("showUpdateAMS", "sdp.ams.topband.update");
	    			 boolean showUpdateBand = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMSUpdateBand", "LicenseReminder"));
	    			 if(showUpdateBand ) {
	    				 amsObj.put("showUpdateStrip", "true");
	    			 }
	                    licenseMessages.put("amsrenew",amsObj);
	    		}
		    		
		    		// When the AMS module is present its remaining days are compared against a
		    		// separate threshold from the "AMS" reminder setting, and amsrenew overwrites
		    		// any earlier amsrenew. Zero days adds the expires-today key, a negative count
		    		// the expired key. Example: threshold 30 with 45 days left adds nothing; with
		    		// -2 days it adds days -2 and "sdp.ams.expired". The AMSUpdateBand row is then
		    		// deleted, with failures printed and not passed on.
		    		if(Wield.getInstance().isModulePresent("AMS")) {
		    		    Integer amsdays = Wield.getInstance().getRemainingDaysForModule("AMS");
		    		    LSD = Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMS", "LicenseReminder"));
		    		    if(amsdays.intValue() < LSD.intValue() ) {
		    		            JSONObject amsObj = new JSONObject();
		    		            amsObj.put("days", amsdays);
		    		            if( new Integer("0").equals(amsdays) ) {
		    		                amsObj.put("expired", "sdp.ams.expires.today");
		    		            }
		    		            else if (amsdays.intValue() < 0) {
                            		amsObj.put("expired", "sdp.ams.expired");

		    		            }
		    		            licenseMessages.put("amsrenew",amsObj);
		    		    }
		    		    try {
			    	            Row updateRow = GlobalConfigUtil.getInstance().getGlobalConfigRow("LicenseReminder","AMSUpdateBand");
			    	            if(updateRow != null) {
			    		        GlobalConfigUtil.getInstance().deleteGlobalconfigRow("AMSUpdateBand", "LicenseReminder");
			    	            }
		    		    }
		    		    catch(Exception ex){
		    		        ex.printStackTrace();
		    		    }
		    	    }
		        }
                // The licence object is attached only when at least one notice was added, so
                // clients see no "license" key when nothing applies.
                if(licenseMessages.length() > 0) {
                headerJson.put("license", licenseMessages);
                }
	    }
            
            // Technicians in non-rebranded setups are flagged with invalid_license when the
            // licence user name equals either of two fixed names, compared without regard to case.
            if(("Technician").equalsIgnoreCase(usertype) && !SDDataManager.getInstance().isRebranded()){
                String licenseUserName = wie.getUserName();
                if(licenseUserName.equalsIgnoreCase("Shockie") || licenseUserName.equalsIgnoreCase("TEAM FFF")){
                    headerJson.put("invalid_license", true);
                }
            }
            // Template settings stay an empty object for asset builds; otherwise
            // getUserTemplatesJSON fills them from the request's roles.
            JSONObject templateSettings = new JSONObject();
            if(!isAssetBuild){
            	templateSettings = getUserTemplatesJSON(request, userId);
            }
            headerJson.put("template_settings", templateSettings);
            
            // Quick actions are allowed outside the remote variant for technicians, or for anyone
            // when the bridge's showTask answer is "true" (asset builds default to "true"). An
            // empty menu from getQuickActionsMenu turns the flag back off, and items is present
            // only when the menu was built.
            boolean isQuickActionsAllowed = false;
            String ShowTask = "true";
            if(!isAssetBuild){
            	ShowTask = sdpBridge.showTask();
            }
            JSONObject quickActionSettings = new JSONObject();
            if(!AssetUtil.isRemote && (usertype.equalsIgnoreCase("Technician") || ShowTask!= null && "true".equals(ShowTask)) ){
                isQuickActionsAllowed = true;
                JSONArray quickActionMenus =  getQuickActionsMenu(request);
                if(quickActionMenus.length() == 0){
                    isQuickActionsAllowed = false;
                }
                quickActionSettings.put("items", quickActionMenus);
            }
            quickActionSettings.put("isenabled", isQuickActionsAllowed);
            headerJson.put("quick_actions_menu", quickActionSettings);
            boolean isITHelpdesk = MDHSettings.getInstance().isITHelpdesk();
            if(!isAssetBuild){
		            boolean isJumpLinksAllowed = false;
		            JSONObject jumpLinkSettings = new JSONObject();
		            // Jump links need a Technician, an IT helpdesk and jump-to settings enabled;
		            // getJumpToUrl is called without a response object, and the flag is turned
		            // back off when no link results.
		            if(usertype != null && "Technician".equalsIgnoreCase(usertype) && isITHelpdesk && ServiceDeskUtil.getInstance().isJumptoSettingsEnabled()){
		                isJumpLinksAllowed = true;
		                JSONArray jumpLinks = getJumpToUrl(request,null);
		                int jumpLinksLen = jumpLinks.length();
		                JSONArray jumpLinkItems = new JSONArray();
                        boolean isSite247Configured = false;
			        // Each link name is mapped to an icon class and dialog id the client expects;
			        // names not in the chain keep empty strings, and the bundled-endpoint entry is
			        // renamed to the integration product name from DCBundlingUtil. The last branch
			        // also records that its service is configured.
			        for (int i = 0; jumpLinks != null && i < jumpLinksLen; i++) {
			            String name = jumpLinks.getJSONObject(i).getString("name");
			            String url = jumpLinks.getJSONObject(i).getString("url");
			            String icon = "";
			            String dialogId = "";
			            if ("ADManager Plus".equals(name)) {
			                icon = "header-admp-icon";
			                dialogId = "admp";
			            } else if ("ADSelfService Plus".equals(name)) {
			                icon = "header-adssp-icon";
			                dialogId = "adssp";
			            } else if ("OpManager".equals(name)) {
			                icon = "header-opm-icon";
			                dialogId = "opm";
			            } else if ("Password Manager Pro".equals(name)) {
			                icon = "header-pmp-icon";
			                dialogId = "pmp";
			            } else if ("Mobile Device Manager Plus".equals(name)) {
			                icon = "header-mdmp-icon";
			                dialogId = "mdm";
			            } else if ("Key Manager Plus".equals(name)) {
			                icon = "header-kmp-icon";
			                dialogId = "kmp";
			            } else if ("UEM Products".equals(name)) {
			                icon = "header-dc-icon";
			                dialogId = "dc";
			                name = DCBundlingUtil.getInstance().getIntegProdName();
			            } else if ("Site24x7 Integration".equals(name)) {
			                icon = "header-24x7-icon";
			                dialogId = "site24x7";
							isSite247Configured = true;
			            }
						JSONObject linkObject = new JSONObject();
			            linkObject.put("icon", icon);
			            linkObject.put("name", name);
			            linkObject.put("url", url);
			            linkObject.put("dialogId", dialogId);
						jumpLinkItems.put(linkObject);
			        }
				jumpLinkSettings.put("items", jumpLinkItems);
				// When none of the returned links matched the last name in the chain above,
				// SDAdmin users get an extra entry with the same icon and dialog id pointing at a
				// local static page, so admins can still reach its setup.
				if(!isSite247Configured && request.isUserInRole("SDAdmin")){
                          String site247URL = "/html/site24x7"; 
					JSONObject linkObject = new JSONObject();
					linkObject.put("icon", "header-24x7-icon");
					linkObject.put("dialogId", "site24x7");
					linkObject.put("name", "Site24x7");
					linkObject.put("url", site247URL);
					jumpLinkItems.put(linkObject);
				}
		                if(jumpLinkItems.length() == 0){
		                    isJumpLinksAllowed = false;
		                }            
		            }
		            jumpLinkSettings.put("isenabled", isJumpLinksAllowed);
		            headerJson.put("jump_links", jumpLinkSettings);
        	}
            // Security banners and the advisory come from BannerUtil for every user; the contact
            // banner and the change end-of-life flag are only for organization admins, the former
            // also only when not rebranded.
            JSONArray securityBannerArr = BannerUtil.getInstance().getSecurityConfigurationDetails(request, false);
            String dc_url = DCCommonUtil.getInstance().getDCAppURL()+"/webclient#/uems/admin/user-administration/users";
            headerJson.put("security_banner",securityBannerArr);
            headerJson.put("security_advisory", BannerUtil.getInstance().getSecurityAdvisory(request));
            if(!RebrandUtil.getInstance().isRebrand() && MDHSettings.getInstance().isOrganizationAdmin()) {
                JSONObject cntCtlObj = BannerUtil.getInstance().isShowContactBanner();
                headerJson.put("contact_collection",cntCtlObj);
            }
            if(MDHSettings.getInstance().isOrganizationAdmin() && SDPAPIUtil.validateLicenseForEntity("change")) {
                headerJson.put("change_v1_EOL",true);
            }

            // The ESM directory shows no module tabs unless a helpdesk creation is in progress;
            // otherwise the tabs come from getModulesJson.
            JSONArray moduleTabs = (MDHThreadLocal.isESMDirectory() && !MDHSettings.getInstance().isAnyHelpdeskCreationInProcess())?new JSONArray():getModulesJson(request);
            JSONObject modulesJson = new JSONObject();
            Boolean isScanEnabled = false;
            modulesJson.put("items",moduleTabs);
            headerJson.put("modules",modulesJson);
            
            // Scanning counts as enabled exactly when getScanJson returned at least one link,
            // which only happens in asset builds.
            JSONArray scanmodule = getScanJson(request);
            if(scanmodule.length() > 0) {
                isScanEnabled = true;
            }
            JSONObject scanJson = new JSONObject();
            scanJson.put("items",scanmodule);
            scanJson.put("isscanenabled",isScanEnabled);
            headerJson.put("scan", scanJson);
		          
		    // Integration menus are built only outside asset builds. The desktop menu needs an IT
		    // helpdesk, desktop settings enabled and the plugin option "true"; when the
		    // integration is set up the user needs DCAdmin or DCGuest, otherwise SDAdmin. Example:
		    // integrated, settings on, plugin "true", user with only SDAdmin gives isenabled
		    // false.
		    if(!isAssetBuild){
		        boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
		        String isDCPluginMode = sdpBridge.getDCPluginOption();
		        boolean isDCEnabled = false;
		        if(isITHelpdesk){
		            if(isDCIntegrated){
		                if(sdUtil.isDCSettingsEnabled() && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true") &&
		                    (request.isUserInRole("DCAdmin") || request.isUserInRole("DCGuest")) ){
		                    isDCEnabled = true;
		                }
		            }
		            else {
		                if(sdUtil.isDCSettingsEnabled() && request.isUserInRole("SDAdmin") && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")){
		                    isDCEnabled = true;
		                }
	                 }
		        }
		        JSONObject dcMenuSettings = new JSONObject();
		        dcMenuSettings.put("isenabled", isDCEnabled);
		        // The download link depends on the bridge's isWindows answer and is always
		        // present; isintegrated and uemproduct are added only when the menu is enabled.
		        boolean isWindowsVal = sdpBridge.isWindows();
	            JSONObject dcDownloadLink = new JSONObject();
	            if(isWindowsVal){
	                String windowUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.downloadwin");			
	                dcDownloadLink.put("url",ServiceDeskUtil.appendDidVal(windowUrl));
	            } else {
	                String linuxUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.downloadlin");			
	                dcDownloadLink.put("url",ServiceDeskUtil.appendDidVal(linuxUrl));
	            }
	            dcMenuSettings.put("download",dcDownloadLink);
	   		    if(isDCEnabled){
                    dcMenuSettings.put("isintegrated", isDCIntegrated);
                    dcMenuSettings.put("uemproduct", GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product","UEMPRODUCTS"));
                }
        		headerJson.put("desktop_central_menu", dcMenuSettings);

        		// The desktop mobile-management menu follows the same pattern but also needs the
        		// Assets module and the mobile-device service enabled, and it checks roles through
        		// ServiceDeskUtil instead of the request.
        		String isShowDCMDMMenu = IntegrationUtil.getInstance().isServiceEnabled("Mobile Device Manager Plus") ? "true" : "false";
                boolean isDCMDMEnabled = false;
                if(isITHelpdesk){
                    if(isDCIntegrated){
                        if(sdUtil.isModuleEnabled("Assets") && sdUtil.isDCSettingsEnabled() && isDCPluginMode != null && isShowDCMDMMenu.equalsIgnoreCase("true") && 
                           (ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")) ){
                            isDCMDMEnabled = true;
                        }
                    }
                    else {
                        if(sdUtil.isModuleEnabled("Assets") && sdUtil.isDCSettingsEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isDCPluginMode != null && isShowDCMDMMenu.equalsIgnoreCase("true")){
                            isDCMDMEnabled = true;
                        }
                    }
                }   
                JSONObject dcMdmMenuSettings = new JSONObject();
                dcMdmMenuSettings.put("iswindows",isWindowsVal);
                //MDMP menu	
		        boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
		        String isShowMDMPMenu = (IntegrationUtil.getInstance().isServiceEnabled("Mobile Device Manager Plus"))?"true":"false";
		        boolean isMDMPEnabled = false;
		        if(isITHelpdesk){
		            if(isMDMPIntegrated){
		                if(sdUtil.isModuleEnabled("Assets") && isShowMDMPMenu != null && isShowMDMPMenu.equalsIgnoreCase("true") && 
		                   (request.isUserInRole("MDMPAdmin") || request.isUserInRole("MDMPGuest")) ){
		                    isMDMPEnabled = true;
		                }
		            }
		            else {
		                if(sdUtil.isModuleEnabled("Assets") && request.isUserInRole("SDAdmin") && isShowMDMPMenu.equalsIgnoreCase("true")){
		                    isMDMPEnabled = true;
		                }       
		             }
		        }
		        JSONObject mdmpMenuSettings = new JSONObject();
	            String windowUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.downloadwin");			
	            JSONObject mdmpDownloadLink = new JSONObject();
	            mdmpDownloadLink.put("url",ServiceDeskUtil.appendDidVal(windowUrl));
		        mdmpMenuSettings.put("download", mdmpDownloadLink);
		        if(isMDMPEnabled){
		            mdmpMenuSettings.put("isenabled", isShowMDMPMenu.equalsIgnoreCase("true"));
		            mdmpMenuSettings.put("isintegrated", isMDMPIntegrated);
		        }
		        // The combined mdm_menu is enabled when either mobile menu is; its isintegrated
		        // counts the desktop integration too only when the bundled product name equals one
		        // specific value, and otherwise reflects the second mobile integration alone.
		        JSONObject mdmSettings = new JSONObject();
		        String selectedUEMProduct = DCBundlingUtil.getInstance().getIntegProdName();
		        mdmSettings.put("isenabled", isDCMDMEnabled || isMDMPEnabled);
		        if("Endpoint Central".equals(selectedUEMProduct))
		        {
			        mdmSettings.put("isintegrated", isDCIntegrated || isMDMPIntegrated);
		        }
		        else
		        {
			        mdmSettings.put("isintegrated", isMDMPIntegrated);
		        }
		        headerJson.put("mdm_menu", mdmSettings);
		        headerJson.put("mdmp_menu", mdmpMenuSettings);
		        // This menu is forced off outside an IT helpdesk, or when it is not integrated and
		        // the user lacks SDAdmin. Only technicians then get details: integrated setups get
		        // data_url and the bridge's allowed menus, with isenabled turned off when that
		        // list is empty; non-integrated setups get a download link. Every other user type
		        // gets isenabled false.
		        boolean isADMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("ADManager Plus");
		        boolean isADMPmenuEnabled = IntegrationUtil.getInstance().isServiceEnabled("ADManager Plus");
		        if(!isITHelpdesk || (!isADMPIntegrated && !sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk)){
		            isADMPmenuEnabled = false;
		        }
		        JSONObject admpSettings = new JSONObject();
			admpSettings.put("isenabled", isADMPmenuEnabled);
			if (isADMPmenuEnabled && "Technician".equalsIgnoreCase(usertype)) {
		            admpSettings.put("isintegrated", isADMPIntegrated);
		            if(isADMPIntegrated){
		                String appURL = IntegrationUtil.getInstance().getMEAppURL("ADManager Plus");
				admpSettings.put("data_url", appURL);
				JSONObject allowedMenus = sdpBridge.getAllowedAdmpMenus(request);
				if (allowedMenus.length() == 0) {
					admpSettings.put("isenabled", false);
				}
	                admpSettings.put("allowedAdmpMenus", allowedMenus);				
	            }else {
		                JSONObject admpLink = new JSONObject();
		                String admpUrl = bnd.getString("admp.menu.servernotconfigure.infomessage.downloadurl");
		                admpLink.put("url", ServiceDeskUtil.appendDidVal(admpUrl));
		                admpSettings.put("download", admpLink);
		            }
		        }
		        else {
				admpSettings.put("isenabled", false);
		        }
		        headerJson.put("admp_menu", admpSettings);
		        //Adv Anal Product menu
		        boolean isAdv_Anal_enabled = false;
			    boolean isAnalyticsIntegrated = false;
		        JSONObject adv_analytic_settings = new JSONObject();
		        if(sdpAuthUtil.isUserPermitted(request, "SDAdmin")) {
			        String isenabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ADVANCED_ANALYTICS_MENU_TECH","ADVANCEDANALYTICPLUS");
                    if("true".equals(isenabled)) {
                        isAdv_Anal_enabled = true;
		                String analytics_url = getAdvancedAnalyticsAppUrl();
					    if(analytics_url != null){
					    	isAnalyticsIntegrated = true;
					    	adv_analytic_settings.put("url", analytics_url);
					    }
				    	adv_analytic_settings.put("isintegrated", isAnalyticsIntegrated);
				    }
                    }
                adv_analytic_settings.put("isenabled", isAdv_Anal_enabled);
			    headerJson.put("adv_analytics_menu", adv_analytic_settings);
                
		        //opm Product menu
		        boolean is_opm_menu_enabled = false;
		        boolean isOPMIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("OpManager");
		        JSONObject opm_settings = new JSONObject();
				if (sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk) {
		            String isOPMEnabled = ( IntegrationUtil.getInstance().isServiceEnabled("OpManager") )?"true":"false" ;
		            if("true".equals(isOPMEnabled)) {
		                is_opm_menu_enabled = true;
			            opm_settings.put("isintegrated", isOPMIntegrated);
			            if(isOPMIntegrated){
		                    String opmURL = IntegrationUtil.getInstance().getMEAppURL("OpManager");
				            opm_settings.put("url", opmURL);
				        }
		        	}
                    }
                opm_settings.put("isenabled", is_opm_menu_enabled);
		        headerJson.put("opm_menu", opm_settings);
		        
                //pmp Product menu
		        boolean is_pmp_menu_enabled = false;
		        boolean isPMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Password Manager Pro");
		        JSONObject pmp_settings = new JSONObject();
				if (sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk) {
		            String isPMPEnabled = ( IntegrationUtil.getInstance().isServiceEnabled("Password Manager Pro") )?"true":"false" ;
		            if("true".equals(isPMPEnabled)) {
		                is_pmp_menu_enabled = true;
			            pmp_settings.put("isintegrated", isPMPIntegrated);
			            if(isPMPIntegrated){
		                    String pmpURL = IntegrationUtil.getInstance().getMEAppURL("Password Manager Pro");
				            pmp_settings.put("url", pmpURL);
				        }
		        	}
                    }
                pmp_settings.put("isenabled", is_pmp_menu_enabled);
			    headerJson.put("pmp_menu", pmp_settings);
		        
                //adspp Product menu
		        boolean isADSSPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("ADSelfService Plus");
                boolean isADSSPPluginMode = false;
		        if(isITHelpdesk){
                    if("Technician".equals(usertype)){
                        isADSSPPluginMode = IntegrationUtil.getInstance().isMEAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_TECH");
                    }
                    else if(usertype.equalsIgnoreCase("requester")){
                        isADSSPPluginMode = IntegrationUtil.getInstance().isMEAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ");
                    }
	            }
		        JSONObject adSSPSettings = new JSONObject();
			adSSPSettings.put("isenabled", isADSSPPluginMode);
                if(isADSSPPluginMode){
		            adSSPSettings.put("isintegrated", isADSSPIntegrated);
		            if(isADSSPIntegrated){
		                String appURL = IntegrationUtil.getInstance().getMEAppURL("ADSelfService Plus");
				    adSSPSettings.put("data_url", appURL);
		            }else {
		                JSONObject adSSPLink = new JSONObject();
		                String adSSPUrl = bnd.getString("sdp.adssp.menus.servernotconfigure.infomessage.downloadurl");
		                adSSPLink.put("url", ServiceDeskUtil.appendDidVal(adSSPUrl));
		                adSSPSettings.put("download", adSSPLink);
		            }
                    }
                headerJson.put("ad_self_service_menu", adSSPSettings);
                    
		        // External links come from getCreatorLinkSettings for the same session user, which
		        // filters them for requesters.
		        JSONObject creatorLinkSettings = getCreatorLinkSettings(userId);
			headerJson.put("external_links", creatorLinkSettings);
		    }
            
            //product overview menu
            boolean showTechSpace = false;
		    // The product overview menu is on only for SDAdmin when the Product_Overview setting
		    // is "true".
		    String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview", "Product_Overview");
            JSONObject productOverviewMenu = new JSONObject();
            boolean showProductOverviewMenu = false;
            if("true".equals(toShowProductOverview)) {
                if(sdpAuthUtil.isUserPermitted(request, "SDAdmin")) {
                    showProductOverviewMenu = true;
                }
            }
            productOverviewMenu.put("isenabled",showProductOverviewMenu);
            headerJson.put("product_overview", productOverviewMenu);
            JSONObject techSpace = new JSONObject();
            // The dynamic notification menu needs a Technician or an organization admin, and the
            // technician space feature enabled.
            if(("Technician".equals(usertype) || MDHSettings.getInstance().isOrganizationAdmin() ) && TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                    showTechSpace = true;
            }
            techSpace.put("isenabled",showTechSpace);
            headerJson.put("dynamic_notification_menu", techSpace);
            
		    // Chat is off in the ESM directory. For technicians with chat enabled, is_new_chats is
		    // added only when the in-memory message list for the user is non-empty; is_call_active
		    // needs telephony enabled and a live call.
		    if(!isAssetBuild){
		        JSONObject chatObj = new JSONObject();
		        boolean isChatEnabled = !MDHThreadLocal.isESMDirectory() && sdpBridge.isChatEnabled(userId, usertype);
		        chatObj.put("isenabled", isChatEnabled);
		        headerJson.put("chat_notification",chatObj);
		        if("Technician".equals(usertype) && isChatEnabled) {
		            List<Message> chatMessageList = NotificationUtil.getInstance().getUserChatMemoryMessages(userId.toString());
		            int len = chatMessageList.size();
		            if(len > 0){
			            headerJson.put("is_new_chats", true);
		            }	
		        }
		        boolean isCallActive = false;
		        if(sdpBridge.isTelephonyEnabled(userId) && sdpBridge.isCallActive(userId)){
			        isCallActive = true;
		        }
		        headerJson.put("is_call_active", isCallActive);
		    }
		
		    Boolean isAgentUpgradeForUser =  false;
		    // The agent-upgrade notice is checked only when AssetUtil's static flag is set, the
		    // Assets module is enabled and the helpdesk is an IT helpdesk.
		    if((AssetUtil.showAgentUpgradeMsg && sdUtil.isModuleEnabled("Assets") && isITHelpdesk)){
		        isAgentUpgradeForUser = AssetUtil.getInstance().isAgentUpMsgForCurrentUser();
		    }
		    headerJson.put("is_agent_upgrade_needed", isAgentUpgradeForUser);
		
		    // The HTTPS-mode notice is considered only when Assets is enabled, the request scheme
		    // is not https and the user holds SDAdmin; AssetUtil then decides per user.
		    SDClientUtil clientUtilObj = new  SDClientUtil();
		    String scheme = clientUtilObj.getRequestScheme();
		    boolean displayHttpsMode = false;
		    if(isAssetModuleEnabled && !scheme.equalsIgnoreCase("https") && sdUtil.isUserContainsRole("SDAdmin")){
		        displayHttpsMode = AssetUtil.getInstance().displayHttpsModeMsgForCurrentUser();
		    }
		    headerJson.put("display_https_mode", displayHttpsMode);
		    
            // The remote-access flags all start false and at most one turns true, in the order
            // restart needed, port in use, port updated. Port updated also needs no user
            // preference under the wrPortUsed key and then adds WR_port. Example: restart and
            // port-in-use both set gives only WR_restart_needed.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isITHelpdesk){
			headerJson.put("WR_port_updated", false);
			headerJson.put("WR_port_used", false);
			headerJson.put("WR_restart_needed", false);
			boolean WebRemotePortUsed = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.wrPortUsed).equals("true");
			boolean WebRemoteRestartNeeded = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.restartRequired).equals("true");
			boolean WebRemotePortUpdated = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.wrPortUpdated).equals("true");
			if(WebRemoteRestartNeeded){
				headerJson.put("WR_restart_needed", true);
			}
			else if(WebRemotePortUsed){
				headerJson.put("WR_port_used", true);
			}
			else if(WebRemotePortUpdated && ServiceDeskUtil.getInstance().getUserPreference(request, WebRemoteUtil.wrPortUsed) == null){
				headerJson.put("WR_port_updated", true);
				headerJson.put("WR_port", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort));
			}
			
			boolean isDCReachable = DCBundlingUtil.getInstance().isDCConfigured(false);
			boolean isDeployed = DCBundlingUtil.getInstance().isDCDeployed();
			
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
			boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
            
			// ishttps comes from the "protocol" value of the UEM integration configuration; a
			// missing key or any failure leaves it false, which later selects which
			// protocol-mismatch banner may appear.
			boolean ishttps = false;
			try{
				JSONObject dcAppJSON = null;
				dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
				String proto = "";
				if(dcAppJSON.has("protocol"))
				{
					proto = dcAppJSON.getString("protocol");
				}
				if("https".equals(proto))
				{
					ishttps = true;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

            // OLD_SCAN_ENABLED is read with "false" as the default, and parseBoolean treats any
            // other text as false.
            String old_scan_allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED","DESKTOPCENTRAL","false");
            boolean isSpecialBuild = (old_scan_allowed == null) ? false : Boolean.parseBoolean(old_scan_allowed);

            // Each banner below follows one rule: not a demo build, admin, Assets enabled, and a
            // user preference under the banner's own key that is absent or parses as true. Any
            // stored value other than "true" dismisses it. Example: preference "false" hides
            // dc_service_down_admin even while the desktop service is unreachable and deployed.
            boolean isDemoSetup = SDDataManager.getInstance().isDemoBuild();
    		headerJson.put("dc_service_down_admin", !isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down_admin") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down_admin"))) &&
                            !isDCReachable && isDeployed);

            headerJson.put("dc_rebranding_message", !isDemoSetup && isSpecialBuild && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_rebranding_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_rebranding_message"))) &&
                            isDeployed && DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus()) && DCBundlingUtil.getInstance().getIntegProdName().equals("Endpoint Central"));
                    
            headerJson.put("uem_prods_supported_message", !isDemoSetup && isAdmin && isAssetModuleEnabled && !isDCIntegrated &&
                            "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED","DESKTOPCENTRAL")) && 
            				(ServiceDeskUtil.getInstance().getUserPreference(request, "uem_prods_supported_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "uem_prods_supported_message"))));

			// The protocol-mismatch banners compare the integration protocol with the scheme of
			// this request: the http banner needs a reachable non-https integration while the user
			// is on https, and the https banner the reverse. Example: integration protocol "http"
			// with the user on https gives dc_service_running_http true and
			// dc_service_running_https false.
			headerJson.put("dc_service_running_http", (!isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_http") == null||
							Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_http"))) && isDCReachable && !ishttps)?
							("https".equalsIgnoreCase((new SDClientUtil()).getRequestScheme())?true:false):false);
			
	        headerJson.put("dc_service_running_https",(!isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_https") == null||
	        		        Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_https"))) && isDCReachable && ishttps)?
	        				("http".equalsIgnoreCase((new SDClientUtil()).getRequestScheme())?true:false):false);

            // The default-agent message is added when the integration is reachable, Assets is
            // enabled and DCBundlingUtil requires it; an isUnsupportedVersion flag in its details
            // suppresses the security-update banner below.
            boolean donotShowSecurityUpdateMsg = false;                
            if(isDCReachable && isAssetModuleEnabled && DCBundlingUtil.getInstance().isDCDefaultAgentNowMessageRequired()) {
	            headerJson.put("show_dc_default_agent_message", !isDemoSetup && isAdmin && isAssetModuleEnabled   && (ServiceDeskUtil.getInstance().getUserPreference(request, "show_dc_default_agent_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "show_dc_default_agent_message"))));
	            JSONObject defaultMsgJSON = DCBundlingUtil.getInstance().getDefaultAgentMsgJson();
	            headerJson.put("dc_default_agent_message_details", defaultMsgJSON);
	            if(defaultMsgJSON.has("isUnsupportedVersion") && defaultMsgJSON.optBoolean("isUnsupportedVersion")){
	            	donotShowSecurityUpdateMsg = true;
	            }
            }

            // When not already suppressed, an unsupported-version status computes dc_incompatible,
            // and that same result is reused as the suppression flag, so showing the
            // incompatibility banner hides the upgrade banner.
            if(!donotShowSecurityUpdateMsg){
	            Integer status = DCBundlingUtil.getInstance().getDCStatus();
				if(status == DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION) {
					donotShowSecurityUpdateMsg = !isDemoSetup && isAdmin && isAssetModuleEnabled && isDCIntegrated && isDCReachable && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_incompatible") == null || 
											   Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_incompatible")));

					headerJson.put("dc_incompatible", donotShowSecurityUpdateMsg);
				}
			}

            // The upgrade banner also needs SHOW_DC_SECURITY_UPDATE_MSG "true" and no active
            // postponement from isDCUpgMsgBanner.
            headerJson.put("dc_upgrade_latest_version", !isDemoSetup && isAdmin && isAssetModuleEnabled && isDCIntegrated && isDCReachable && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_DC_SECURITY_UPDATE_MSG","DESKTOPCENTRAL")) &&
														  true == isDCUpgMsgBanner() && !donotShowSecurityUpdateMsg);

            headerJson.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());

            // The end-of-support banner needs a DC_EOS_MSG value other than "0" and no active
            // postponement; dc_eos_msg is sent as stored in every case.
            headerJson.put("dc_eos_msg_check", !isDemoSetup && isAdmin && isAssetModuleEnabled && isDCIntegrated && isDCReachable && !"0".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_EOS_MSG","DESKTOPCENTRAL")) &&
													 isDCEOSMsgBanner());

            headerJson.put("dc_eos_msg", GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_EOS_MSG","DESKTOPCENTRAL"));

            headerJson.put("dc_show_https_msg", !isDemoSetup && isAdmin && ishttps && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_show_https_msg") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_show_https_msg"))) &&
                            "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_HTTPS_ENFORCED_MSG","DESKTOPCENTRAL")));


			headerJson.put("dc_download_and_deploy_message", !isDemoSetup && FeatureConfigurator.IS_DC_BUNDLED && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_download_and_deploy_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_download_and_deploy_message"))) &&
							DCBundlingUtil.getInstance().isDCDeployMessageRequired());
			
			headerJson.put("dc_deploy_timeout", !isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_deploy_timeout") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_deploy_timeout"))) &&
							"true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_TIMEOUT")));
			
			headerJson.put("dc_deployment_success", !isDemoSetup && isAdmin && isAssetModuleEnabled && isDCReachable && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_deployment_success") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_deployment_success"))) &&
							DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus()) && "true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_HEADER_SUCCESS")));

    	    // The convert-to-free banner applies when Assets is enabled and CONVERTFREE is "true",
    	    // and needs the ViewInventoryWS role rather than admin rights; dc_url is sent only
    	    // then, otherwise the flag is plainly false.
    	    if(isAssetModuleEnabled && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE","DESKTOPCENTRAL"))){
                headerJson.put("dc_convert_to_free",!isDemoSetup && isAssetModuleEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_convert_to_free") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_convert_to_free"))));
    			headerJson.put("dc_url", DCCommonUtil.getInstance().getDCAppURL());
    	    }else{
    	    	headerJson.put("dc_convert_to_free", false);
    	    }
            
            }
            else if(isITHelpdesk){
			headerJson.put("dc_service_down", !SDDataManager.getInstance().isDemoBuild() && isAssetModuleEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down") == null || 
        						 Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down"))) && !DCBundlingUtil.getInstance().isDCConfigured(false) &&
								 DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus()));
					}
            headerJson.put("uem_prod_names",DCBundlingUtil.getInstance().getUEMProdName());
            headerJson.put("is_lucene_search_enabled", LuceneIndexUtil.getInstance().isLuceneSearchEnabled());
            JSONArray searchItemArr = new JSONArray();
            // The user-specific search keyword is read in service desk builds; technicians default
            // to "wo_requestid" when none is stored, while other users keep null. It becomes the
            // top-level configuration of search_items.
            String searchPersonalize = null;
            if(sdUtil.isServiceDeskBuild()) {
            	searchPersonalize = PersonalizationUtil.getInstance().getUserPersonalization("req_search_"+userId,"search_keyword");
            }
            if("Technician".equals(usertype)){
                // Global search leads the list when the build is service desk, full-text search is
                // on and the search-across feature is enabled.
                if(sdUtil.isServiceDeskBuild() && LuceneIndexUtil.getInstance().isLuceneSearchEnabled() && FeatureConfigurator.IS_SEARCH_ACROSS_ENABLED){
                    JSONObject gsJson = new JSONObject();
                    gsJson.put("i18n_key","sdp.search.global");
                    gsJson.put("id","global_search");
                    gsJson.put("url","SearchN.do?mode=GS");
                    searchItemArr.put(gsJson); 
                }
                if(searchPersonalize == null) {
                        searchPersonalize = "wo_requestid";
                }

                // The requests scope lists the fields searchable within requests, adding tags only
                // in service desk builds; its configuration comes from the shared "req_search"
                // personalization and falls back to "requestid". An archived-requests scope with
                // default and request id fields follows, fixed to "requestid".
                if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.requests");
                    searchJson.put("id","requests");
                    JSONArray subitems = new JSONArray();
                    JSONObject itemjson = new JSONObject();
                    itemjson.put("i18n_key","sdp.admin.requestdefault.search");
                    itemjson.put("data_skey","default");
                    subitems.put(itemjson);
                    
                    itemjson = new JSONObject();
                    itemjson.put("i18n_key","sdp.common.notes");
                    itemjson.put("data_skey","notes");
                    subitems.put(itemjson);
                    
                    itemjson = new JSONObject();
                    itemjson.put("i18n_key","sdp.common.worklog");
                    itemjson.put("data_skey","worklog");
                    subitems.put(itemjson);
                    
                    itemjson = new JSONObject();
                    itemjson.put("i18n_key","sdp.reportcols.mod1.resolution");
                    itemjson.put("data_skey","resolution");
                    subitems.put(itemjson);
                    
                    itemjson = new JSONObject();
                    itemjson.put("i18n_key","sdp.requests.common.requestid");
                    itemjson.put("data_skey","requestid");
		    subitems.put(itemjson);
		    if(sdUtil.isServiceDeskBuild()) {
		                    itemjson = new JSONObject();
		                    itemjson.put("i18n_key","sdp.advsearch.tag");
		                    itemjson.put("data_skey","tags");
		                    subitems.put(itemjson);
		    }

                    searchJson.put("items",subitems);
                    String personalize = PersonalizationUtil.getInstance().getUserPersonalization("req_search","search_keyword");
                    if(personalize == null) {
                            searchJson.put("configuration", "requestid");                
                    }
                    else{
                            searchJson.put("configuration", personalize);
                    }
                    searchItemArr.put(searchJson); 
                    JSONObject searchJson1 = new JSONObject();
                    searchJson1.put("i18n_key","sdp.archive.arcRequests");
                    searchJson1.put("id","arcrequests");
                    JSONArray arcSubitems = new JSONArray();
		            itemjson = new JSONObject();
	                itemjson.put("i18n_key","sdp.admin.requestdefault.search");
	                itemjson.put("data_skey","default");
		            arcSubitems.put(itemjson);
		            itemjson = new JSONObject();
	                itemjson.put("i18n_key","sdp.requests.common.requestid");
	                itemjson.put("data_skey","requestid");
	                arcSubitems.put(itemjson);
                    searchJson1.put("items",arcSubitems);
                    searchJson1.put("configuration", "requestid");
                    searchItemArr.put(searchJson1); 
                }
                
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && sdpAuthUtil.isUserPermitted(request, "ViewProblems")){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.problems");
                    searchJson.put("id","problems");
                    searchItemArr.put(searchJson);
                }
                
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && sdpAuthUtil.isUserPermitted(request, "ViewChanges")){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.changes");
                    searchJson.put("id","changes");
                    searchItemArr.put(searchJson);
                }
                
                if(ServiceDeskUtil.getInstance().isModuleEnabled(MAINTENANCE_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewRequestMaintenances")){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","common.maintenance");
                    searchJson.put("id","maintenances");
                    searchItemArr.put(searchJson);
                }
                
                // The space scope appears only when the portal's short name is "facility" in any
                // letter case, the Space module is enabled and the user may view spaces.
                if("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isModuleEnabled(SPACE_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewSpace")){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.space");
                    searchJson.put("id","spaces");
                    searchItemArr.put(searchJson);
                }
                
                // Asset search needs the Assets module and ViewInventoryWS; workstation and
                // software scopes are added only in an IT helpdesk.
                if(ServiceDeskUtil.getInstance().isModuleEnabled(ASSET_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS")){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.asset");
                    searchJson.put("id","assets");
                    searchItemArr.put(searchJson);
                    if(MDHSettings.getInstance().isITHelpdesk()){
	                    JSONObject searchJson1 = new JSONObject();
	                    searchJson1.put("i18n_key","sdp.header.workstation");
	                    searchJson1.put("id","workstation");
	                    searchItemArr.put(searchJson1);
                        JSONObject searchJson2 = new JSONObject();
                        searchJson2.put("i18n_key","sdp.header.software");
                        searchJson2.put("id","software");
                        searchItemArr.put(searchJson2);
                    }
                }
                if(ServiceDeskUtil.getInstance().isModuleEnabled(CMDB_MODULE) && sdpAuthUtil.isUserPermitted(request, "EnableCMDB") && !AssetUtil.isRemote){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","ae.cmdb.search.cis");
                    searchJson.put("id","cis");
                    searchItemArr.put(searchJson);
                }
                if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder") && !AssetUtil.isRemote){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.purchase");
                    searchJson.put("id","purchase");
                    searchItemArr.put(searchJson);
                }
                
                if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && sdpAuthUtil.isUserPermitted(request, "ViewContract") && !AssetUtil.isRemote){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.contracts");
                    searchJson.put("id","contracts");
                    searchItemArr.put(searchJson);
                }
            }
            else {
                if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.header.requests");
                    searchJson.put("id","requests");
                    searchItemArr.put(searchJson);
                }
            }
            // The releases scope is offered to any user type when the change module is enabled and
            // the bridge allows release access.
            if(ServiceDeskUtil.getInstance().isModuleEnabled(CHANGE_MODULE) && sdpBridge.toAccessReleaseModule()){
                JSONObject searchJson = new JSONObject();
                searchJson.put("i18n_key","admin.module.releases");
                searchJson.put("id","releases");
                searchItemArr.put(searchJson);
            }
            // Projects and solutions are skipped in the ESM directory. Solutions are offered to
            // technicians with ViewSolutions, or to requesters the bridge allows, where under an
            // MSP or SCP licence a sales-representative user is excluded. Its configuration comes
            // from "sol_search" and defaults to "default".
            if(!MDHThreadLocal.isESMDirectory()) {            
	            if(!isAssetBuild && ServiceDeskUtil.getInstance().isModuleEnabled(PROJECT_MODULE) && sdpBridge.isUserAllowedToViewProjectsTab()){
	                JSONObject searchJson = new JSONObject();
	                searchJson.put("i18n_key","sdp.header.projects");
	                searchJson.put("id","projects");
	                searchItemArr.put(searchJson);
	            }
                if(("Technician".equals(usertype) && sdpAuthUtil.isUserPermitted(request, "ViewSolutions")) || ("Requester".equals(usertype) && sdpBridge.canRequesterAccessSolution() && (!ServiceDeskUtil.isMSPOrSCP() || !ServiceDeskUtil.getInstance().isSalesRepSDUserType()))){                
	                   JSONObject searchJson = new JSONObject();
	                   searchJson.put("i18n_key","sdp.header.solutions");
	                   searchJson.put("id","solutions");
		                JSONArray subitems = new JSONArray();
		                JSONObject itemjson = new JSONObject();
		                itemjson.put("i18n_key","sdp.admin.requestdefault.search");
		                itemjson.put("data_skey","default");
		                subitems.put(itemjson);

		                itemjson = new JSONObject();
		                itemjson.put("i18n_key","sdp.solutions.search.fields.title");
		                itemjson.put("data_skey","title");
		                subitems.put(itemjson);
                                        
		                itemjson = new JSONObject();
		                itemjson.put("i18n_key","sdp.solutions.search.fields.description");
		                itemjson.put("data_skey","description");
		                subitems.put(itemjson);
                                        
		                itemjson = new JSONObject();
		                itemjson.put("i18n_key","sdp.solutions.search.fields.topic");
		                itemjson.put("data_skey","topic");
		                subitems.put(itemjson);
                                
		                itemjson = new JSONObject();
		                itemjson.put("i18n_key","sdp.solutions.search.fields.keywords");
		                itemjson.put("data_skey","keywords");
		                subitems.put(itemjson);
		            
		                searchJson.put("items",subitems);
                                
                                String personalize = PersonalizationUtil.getInstance().getUserPersonalization("sol_search","search_keyword");
                                if(personalize == null) {
                                        personalize = "default";                
                                }
	                searchJson.put("configuration", personalize);
	                searchItemArr.put(searchJson);   
                }
            }
              
            // Admin technicians also get the system log scope, and outside an MSP licence the
            // users scope.
            if("Technician".equals(usertype) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                JSONObject searchJson1 = new JSONObject();
                searchJson1.put("i18n_key","sdp.header.systemlog");
                searchJson1.put("id","support");
                searchItemArr.put(searchJson1);

                if(!ServiceDeskUtil.getInstance().isMSPLicense()){
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("i18n_key","sdp.admin.leftpanel.users");
                    searchJson.put("id","admin");
                    searchItemArr.put(searchJson);
                }
            }

            // Asset builds fix recent items on and quick create off; otherwise quick create needs
            // the bridge flag, a Technician and CreateRequests permission, and is_exclude_tech is
            // true when the requester search option is "RequesterOnly".
            if(!isAssetBuild){
	                headerJson.put("is_recent_items_enabled", !(sdpBridge.isRecentItemsDisabled()));
	                headerJson.put("is_quick_create_enabled", sdpBridge.isQuickCreateEnabled() && ("Technician").equals(usertype) && sdpAuthUtil.isUserPermitted(request, "CreateRequests"));
	                headerJson.put("is_exclude_tech", "RequesterOnly".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqSearchOption()));
            }
            else {
                headerJson.put("is_recent_items_enabled", true);	
                headerJson.put("is_quick_create_enabled", false);	
            }
            JSONObject searchItems = new JSONObject();
            searchItems.put("items",searchItemArr);
            searchItems.put("configuration", searchPersonalize);
            headerJson.put("search_items", searchItems);
            
            // The help link comes from the resource bundle outside asset builds and from a fixed
            // page in asset builds, with the DID value appended in both cases.
            JSONObject helpLink = new JSONObject();
            String helpUrl = null;
            if(!isAssetBuild){
                helpUrl =  bnd.getString("sdp.help.link");
            }
            else{
                helpUrl = "https://www.vendor.example/products/asset-explorer/help/index.html";
            }
            helpLink.put("url", ServiceDeskUtil.appendDidVal(helpUrl));
            headerJson.put("help",helpLink);
            // SSL notices are for SDAdmin. The restart flag is true when the cache says a restart
            // is pending and the per-user read map lacks a "true" entry for this user. The renewal
            // notice applies when the days to certificate expiry are at or below the threshold,
            // again unless read. Example: threshold 30, 12 days left, unread gives
            // is_renewal_message_to_be_displayed true with days_left_for_expiry 12.
            if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")){
                JSONObject sslJSON = new JSONObject();
                String isServerToBeRestarted = String.valueOf(CacheUtil.getFromCache("IS_SERVER_TO_BE_RESTARTED"));
                if ("true".equalsIgnoreCase(isServerToBeRestarted)) {
                    HashMap<Long, String> readServerRestartMap = (HashMap<Long,String>) CacheUtil.getFromCache("SERVER_RESTART_READ_MAP");
                    if(readServerRestartMap != null) {
                        String ifRead = readServerRestartMap.get(ServiceDeskUtil.getInstance().getUserId());
                        if ("true".equalsIgnoreCase(ifRead)) {
                            sslJSON.put("is_server_to_be_restarted", false);
                        } else {
                            sslJSON.put("is_server_to_be_restarted", true);
                        }
                    } else {
                        sslJSON.put("is_server_to_be_restarted", true);
                    }
                } else {
                    sslJSON.put("is_server_to_be_restarted", false);
                }
                int noOfDaysToExpiry = ImportSSLUtil.getInstance().fetchNumberofDaysToExpiry();
                if(noOfDaysToExpiry <= ImportSSLUtil.getInstance().getSSLRenewalThresholdInDays()) {
                    HashMap<Long, String> readSSLRenewalMap = (HashMap<Long,String>) CacheUtil.getFromCache("SSL_RENEWAL_READ_MAP");
                    if(readSSLRenewalMap != null) {
                        String ifRead = readSSLRenewalMap.get(ServiceDeskUtil.getInstance().getUserId());
                        if ("true".equalsIgnoreCase(ifRead)) {
                                sslJSON.put("is_renewal_message_to_be_displayed", false);
                        } else
                        {
                                sslJSON.put("is_renewal_message_to_be_displayed", true);
                                sslJSON.put("days_left_for_expiry", noOfDaysToExpiry);
                        }
                    } else {
                        sslJSON.put("is_renewal_message_to_be_displayed", true);
                        sslJSON.put("days_left_for_expiry", noOfDaysToExpiry);
                    }
                }
                headerJson.put("ssl", sslJSON);
            }
		    // The technician space count is taken from the notifCount key and sent as a string.
		    if(("Technician").equals(usertype) && TechnicianSpaceUtil.getInstance().isTSEnabled()) {
			    JSONObject countObj = TechnicianSpaceUtil.getInstance().getNotificationCount(new Long(userId.longValue()));
		        Integer notifCount = (Integer) countObj.get("notifCount");
		        headerJson.put("tech_notif_count", notifCount.toString());
		    }

		    // For SAML sessions the saml key is true when the identity provider's single logout
		    // URL is configured, so the client can offer single logout; other sessions get no saml
		    // key.
		    if("true".equals(String.valueOf(request.getSession(false).getAttribute("saml")))){
                boolean isSloEnabled = SamlUtil.getSamlSettings().getIdpSingleLogoutServiceUrl() != null;
                headerJson.put("saml", isSloEnabled);
            }
            if(!isAssetBuild) {
            	if(("Technician").equals(usertype)){
		            // Boolean.valueOf yields true only for the text "true", so any other stored
		            // value keeps the SLA migration notice eligible until the user hides it.
		            Boolean isSLAMigrationCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Migration_Completed", "Request_SLA_Escalation").toString());
		            if(!isSLAMigrationCompleted && ServiceDeskUtil.getInstance().getUserPreference(request, "hideSLAEscMigrationMsg") == null){
		                headerJson.put("sla_migration", true);
		            }

		            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
		                // The non-processed count defaults to "0", so the notice appears only when
		                // a positive count is stored and the admin has not hidden it.
		                Integer nonProcessedCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Non_Processed_Count", "Request_SLA_Escalation", "0").toString());
		                if(nonProcessedCount > 0 && ServiceDeskUtil.getInstance().getUserPreference(request, "hideSLANonProcessedMsg") == null){
		                    headerJson.put("sla_migration_non_processed", Boolean.TRUE);
		                }
		            }
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                boolean showInvalidRulesRequestInfo = ServiceDeskUtil.getInstance().showInvalidRequestRulesInfo();
			        headerJson.put("showInvalidRulesRequestInfo", showInvalidRulesRequestInfo);
                    }
                }
    		    boolean isSite24x7Integrated = false;
    		    boolean isSite24x7menuEnabled = false;
			    // The next menu is filled only in service desk builds for admin technicians of an
			    // IT helpdesk; both of its flags stay false for everyone else.
			    if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
		            if(sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk && "Technician".equals(usertype)){
		                isSite24x7Integrated = sdpBridge.isSite24x7Integrated();
					    isSite24x7menuEnabled = IntegrationUtil.getInstance().isMEAppEnabled("SITE24x7", "SITE24X7_TECH_MENU");
		        	}
    		    }
                JSONObject site24x7Settings = new JSONObject();
                site24x7Settings.put("isenabled",isSite24x7menuEnabled);
                site24x7Settings.put("isintegrated", isSite24x7Integrated);
                headerJson.put("site24x7_menu", site24x7Settings);
                Boolean iskmpmenuEnabled =false; Boolean iskmpmenuIntegrated =false;
                JSONObject kmp_menu = new JSONObject();
                String serviceUrl = "";
                // When the feature is visible in the UI, admin technicians of an IT helpdesk get
                // isEnabled from the bridge's service details. Each action named "Basic" with
                // request_configs.request_params.url supplies the url, the last such action
                // winning; the url key is added only when a non-empty url was found.
                if(FeatureConfigurator.IS_KEYMANAGERPLUS_VISIBLE_IN_UI){
					if(sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk && "Technician".equals(usertype)){
						JSONObject serviceDetails = new JSONObject();
						serviceDetails = sdpBridge.getIntegrationService("Key Manager Plus");
						iskmpmenuEnabled = serviceDetails.getBoolean("isEnabled");
						JSONArray actions = serviceDetails.getJSONArray("actions");
						for(int i=0;i<actions.length();i++) {
							JSONObject action = (JSONObject)actions.get(i);
							if(action.getString("name").equals("Basic") && null != action.optJSONObject("request_configs") && null != action.getJSONObject("request_configs").optJSONObject("request_params") && action.getJSONObject("request_configs").optJSONObject("request_params").has("url")) {
								serviceUrl = action.getJSONObject("request_configs").getJSONObject("request_params").getString("url");
								iskmpmenuIntegrated = true;
							}
						}
					}
                }
                if(!"".equals(serviceUrl)) {
                    iskmpmenuIntegrated = true;
                    kmp_menu.put("url",serviceUrl);
                }
                kmp_menu.put("isenabled",iskmpmenuEnabled);
                kmp_menu.put("isintegrated",iskmpmenuIntegrated);
                headerJson.put("kmp_menu", kmp_menu);
			    // The admin audit banner goes to the organization admin in an MDH setup, or to
			    // SDAdmin otherwise; the history limit is added only when the banner value is
			    // anything other than -1.
			    if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId())
			    ||
			    !MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
			    ) {
			        Long adminAuditHistorySchedule = SDPAPIUtil.getAdminAuditScheduleBannerInfo();
				headerJson.put("showAdminScheduleBanner", adminAuditHistorySchedule);
			    if(adminAuditHistorySchedule != -1L) {
				headerJson.put("adminAuditHistoryLimit", GlobalConfigUtil.getInstance().getGlobalConfigValue("HISTORY_LIMIT", "ADMIN_HISTORY"));
					}
				}

            }

			// The same organization-admin-or-SDAdmin rule gates the database statistics and
			// auto-upgrade banners.
			if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId())
			            || 
		                !MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
		   ){
				        headerJson.put("showUpdateDBStatisticsBanner", PerformanceUtil.showUpdateDBStatisticsBanner());
				      headerJson.put("showAUNotifyUserBanner", SDAutoUpgradeUtil.getInstance().showAUNotifyUserBanner());
					headerJson.put("showAUNetworkBanner", SDAutoUpgradeUtil.getInstance().showNetworkConnectivityBanner());
			}

			if ( ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ) {
				headerJson.put("showAAOAuthBanner", ZRConfigurator.getInstance().showOAUTHAABanner());
				headerJson.put("isPremiumSupport", MDHLicense.getInstance().isShowPremiumLicenseInfo());
			}
			// isPGSQL is false only when the active database server is "mssql" in any letter case;
			// every other server name yields true.
			if(("mssql").equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
				headerJson.put("isPGSQL", false);
			}
			else {
				headerJson.put("isPGSQL", true);
			}

	        if(request.isUserInRole("SDAdmin")){
                        headerJson.put("showAntiVirusCustomizationBanner", PerformanceUtil.showAntiVirusCustomizationBanner());
	        }	
			if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId()) ||
					 !MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
			{
				headerJson.put("showADScheduleUpdateBanner", ADUtil.getInstance().scheduleBannerNeeded());
			}
           headerJson.put("org_name",CommonAssetUtil.getInstance().getOrganizationName());
        }catch(Exception e){
            e.printStackTrace();
        }
        return headerJson;
    }
    
    // Lists recent items: service desk builds ask the bridge, others ServiceDeskUtil. Each entry
    // gets url, module, a title of "#id - title" and a display text of the trimmed title; purchase
    // order titles get a localized prefix in the text, and images are kept only for four modules.
    // Example: title "Printer issue" with id "42" gives title "#42 - Printer issue" and text
    // "Printer issue". A null title leaves text empty and drops the title key.
    public JSONArray getRecentItems(HttpServletRequest request){
        JSONArray recentItemArr = new JSONArray();
        Vector recentItems = null;
        try{
            AeSdpBridgeInterface sdpBridge = null;
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            Long userId = (Long) request.getSession().getAttribute("userID");
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                recentItems = sdpBridge.getAllRecentItems(userId, request);
            }else{
                recentItems = ServiceDeskUtil.getInstance().getAllRecentItems(userId, request);
            }
			SDResourceBundle bnd = new SDResourceBundle(request);
            if(recentItems.size() > 0){
                for(int i = 0; i < recentItems.size(); i++){
                    JSONObject item = new JSONObject();
                    HashMap<String, String> riDataMap = (HashMap<String, String>)recentItems.get(i);
                    String itemUrl = riDataMap.get("RECENTITEMS_URL");
                    String itemStrh = riDataMap.get("RECENTITEMS_TITLE");
                    String module = riDataMap.get("RECENTITEMS_MODULE");
                    String image = riDataMap.get("RECENTITEMS_IMAGE");
                    String itemId = riDataMap.get("RECENTITEMS_DETAILID");
					String itemDisStr = "";
                    if(itemStrh != null){
						itemDisStr = itemStrh.trim();
                        // The prefix is added only when both the title text and the module name
                        // mention PurchaseOrder, and it is applied to the untrimmed title.
                        if (itemStrh.contains("PurchaseOrder") && "PurchaseOrder".equals(module)){
							itemDisStr = bnd.getString("sdp.purchase.addNew.view.topHead")+ " " + itemStrh;
                            }
						itemStrh = "#" + itemId + " - " + itemStrh;
                    }
                    if(module.equals("Change") || "CI".equals(module) || "AdminUser".equals(module) || "CMDBUser".equals(module)){
                        if(image !=null){
                            item.put("image", image);
                        }
                    }
                    item.put("url", itemUrl);
                    item.put("title", itemStrh);
                    item.put("text", itemDisStr);
                    item.put("module", module);
                    recentItemArr.put(item);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return recentItemArr;
    }

    private JSONObject convertJsontoJson2(JSONObject inputJson){
        String inputJsonString = inputJson.toString();
        JSONObject outputJson = new JSONObject();
        try {
            outputJson = new JSONObject(inputJsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputJson;
    }
    
    // Resolves the header logo path. A user-defined head logo wins, with the current time appended
    // as a query so browsers fetch the new file; otherwise a rebranded logo is used when present,
    // else the default image. Under an MSP licence a per-account SVG replaces it when the session,
    // or failing that the cookies, mark the logo as user defined and name an account. Exceptions
    // are swallowed and the path reached so far is returned.
    public String getLogoURL(HttpServletRequest request) {
    	String logoUrl = "/images/default-logo.png";
    	try
    	{
	    	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
	        String logo = GlobalConfigUtil.getInstance().getGlobalConfigValue("HeadLogo", "SetHeadLogo");
	        String fileType=GlobalConfigUtil.getInstance().getGlobalConfigValue("FILE_FORMAT", "HEADER_IMAGE");
	        if(logo != null && "UserDefined".equals(logo)){
	            logoUrl = "/custom/customimages/Custom_HeadLogo."+fileType+"?"+System.currentTimeMillis();
	        } else{
	            if (SDDataManager.getInstance().getRebrandProperties("HEADERLOGO") != null && SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value") != null) {
	                logoUrl = (String) SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value");
	            }
	        }
	
	        if(ServiceDeskUtil.isMSPLicense()){
	            String headImg = (String)request.getSession().getAttribute("himg");
	            if(headImg != null && ("userDefined").equalsIgnoreCase(headImg)){
	                String accountID = (String)request.getSession().getAttribute("cli");
	                if(accountID != null){
	                    logoUrl =  "/custom/customimages/Custom_HeadLogo_"+accountID+"."+"svg";
	                }
	            }
	            else{
	                Cookie imgCookie = sdUtil.getCookie(request, "himg");
	                if(imgCookie != null && ("userDefined").equalsIgnoreCase(imgCookie.getValue())){
	                    Cookie accCookie = sdUtil.getCookie(request, "cli");
	                    if(accCookie != null){
	                        logoUrl =  "/custom/customimages/Custom_HeadLogo_"+accCookie.getValue()+"."+"svg";
	                    }
	                }
	            }
	        }
    	}
        catch(Exception e){
        }
        return logoUrl;
    }
    
    // Returns the creator-link rows from the application cache. On a miss it queries every column
    // of CreatorLinkDetails sorted on ORDERID and caches the result under "CREATORLINKDETAILS",
    // registering the table name with the cache entry. Query failures propagate to the caller.
    public DataObject getCreatorLinksCache() throws Exception {
        DataObject creatorLinksDO = (DataObject)CacheUtil.getFromCache("CREATORLINKDETAILS");
        if(creatorLinksDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CreatorLinkDetails"));
            sq.addSelectColumn(Column.getColumn("CreatorLinkDetails", "*"));
            sq.addSortColumn(new SortColumn("CreatorLinkDetails", "ORDERID", true));
            creatorLinksDO = DataAccessUtil.getInstance().get(sq);
            ArrayList cacheTableNames = new ArrayList(1);
            cacheTableNames.add("CreatorLinkDetails");
            CacheUtil.addToCache("CREATORLINKDETAILS", creatorLinksDO, cacheTableNames);

        }
        return creatorLinksDO;
    }

    // True when creator links are enabled, the display name contains "creator" in any letter case
    // and no link rows exist. Example: "My Creator Apps" with an empty table gives true. A null
    // display name throws.
    public boolean showMarkettingPage(boolean isCreatorLinksEnabled, String displayName) throws Exception{
        return isCreatorLinksEnabled && displayName.toLowerCase().contains("creator") && getCreatorLinksCache().isEmpty();
    }

    // Builds the external-links block. Requesters see links only when the feature and the
    // show-to-requesters setting are both true, and never the marketing page. Other users follow
    // the feature flag, and get contact details with empty-string fallbacks when the marketing
    // page applies. When enabled, items come from the cached rows, filtered on SHOW_TO_REQUESTERS
    // for requesters. display_name is always added last, unless an exception stops the build
    // first.
    public JSONObject getCreatorLinkSettings(Long userId){
    	String CREATOR_LINKS = "CreatorLinks";
    	String IS_ENABLED = "is_enabled";
    	String DISPLAY_NAME = "display_name";
    	String SHOW_TO_REQUESTERS ="show_to_requesters";
    	JSONObject creatorLinkSettings = new JSONObject();
        try{
            boolean isCreatorLinksEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED, CREATOR_LINKS));
            String show_to_req = GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS);
            String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS);
    		if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
                creatorLinkSettings.put(IS_ENABLED, isCreatorLinksEnabled && Boolean.parseBoolean(show_to_req));
                creatorLinkSettings.put("show_marketing_page",false);
            } else{
                creatorLinkSettings.put(IS_ENABLED, isCreatorLinksEnabled);
                boolean isShowCreatorMarketingPage = showMarkettingPage(isCreatorLinksEnabled, displayName);
                creatorLinkSettings.put("show_marketing_page",isShowCreatorMarketingPage);
                if(isShowCreatorMarketingPage) {
                String zc_user_email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                if(zc_user_email == null){
                    zc_user_email = "";
                }
                String zc_user_contactno = ServiceDeskUtil.getInstance().getUserContactNumber(userId);
                if(zc_user_contactno == null){
                    zc_user_contactno = "";
                }
                String zc_user_name = ServiceDeskUtil.getInstance().getUserName(userId);
                creatorLinkSettings.put("user_email",zc_user_email);
                creatorLinkSettings.put("user_name",zc_user_name);
                creatorLinkSettings.put("user_contactno",zc_user_contactno);
                }
            }
            // getBoolean is reached safely because both branches above always put the enabled key
            // before this check.
            if(creatorLinkSettings.getBoolean(IS_ENABLED)) {
                JSONArray creatorLinksList = new JSONArray();
                Iterator ite;
                DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
           		if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
                    Criteria criteria = new Criteria(Column.getColumn("CreatorLinkDetails", "SHOW_TO_REQUESTERS"), Boolean.valueOf(true), 0);
                    ite = creatorLinksDO.getRows("CreatorLinkDetails",criteria);
                } else{
                    ite = creatorLinksDO.getRows("CreatorLinkDetails");
                }
                while(ite.hasNext()) {
                    Row r = (Row)ite.next();
                    JSONObject creatorLinkJson = new JSONObject();
                    creatorLinkJson.put("name",(String)r.get("NAME"));
                    creatorLinkJson.put("url",(String)r.get("URL"));
                    creatorLinkJson.put("description",(String)r.get("DESCRIPTION"));
                    creatorLinksList.put(creatorLinkJson);
                }
                creatorLinkSettings.put("items", creatorLinksList);
            }
            creatorLinkSettings.put(DISPLAY_NAME,displayName);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return creatorLinkSettings;
    }

    // Resolves the advanced analytics address. Demo builds return the demo URL property. Without a
    // DBID the configured URL is returned as is, possibly null. Otherwise the URL is converted
    // through the client-URL method when the ZROP flag is false, and then the DATA_SHEET_URL
    // property and the DBID are appended. Example: base B, sheet path P and DBID D give B then P
    // then D. On an exception the configured URL is returned.
    public String getAdvancedAnalyticsAppUrl(){
        String adv_analytics_url = null;
        try{
            ConfigurationInterface zrConfig = ConfigurationInterface.getInstance();	
            String dbid = ConfigurationInterface.getConfigDetails("DBID");
            adv_analytics_url = ConfigurationInterface.getConfigDetails("URL");
            boolean isZROP = Boolean.valueOf(ConfigurationInterface.getConfigDetails("ZROP"));
		    if(SDDataManager.getInstance().isDemoBuild()){
		        adv_analytics_url = zrConfig.getPropertyValue("APLUS_DEMO_URL");
		        return adv_analytics_url;
		    }		
            if(dbid == null) {
			return adv_analytics_url;
            }
            String reportUrl = adv_analytics_url;
            if(!isZROP && reportUrl != null) {
                reportUrl = zrConfig.getZohoAnalyticsClientURL(reportUrl);
            }
            reportUrl = reportUrl + zrConfig.getPropertyValue("DATA_SHEET_URL") + dbid;
            return reportUrl;
        }catch(Exception e){
            e.printStackTrace();
            }
            return adv_analytics_url;
        }
    
    // Builds the jump-to list of integrated applications. For each service the first action's
    // request_configs.request_params.url is parsed for protocol, host and port, java.net.URL
    // giving -1 when no port is written. Services without a host are listed only for SDAdmin.
    // Three application names are swapped for their rebranded names, and two of them reset the
    // display name to the fixed strings getHeaderJSON matches for icons. Exceptions propagate.
    public JSONArray getJumpToUrl(HttpServletRequest request, HttpServletResponse response)throws Exception{
        JSONArray urlJSON = new JSONArray();
        AeSdpBridgeInterface sdpBridge = null;
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        }
        JSONArray serviceDetails = IntegrationUtil.getInstance().getMEIntegrationServicesDetails();
        int len = serviceDetails.length();
        for(int i=0;i<len;i++){
            JSONObject serviceObject = serviceDetails.getJSONObject(i);
	        JSONObject configObject = new JSONObject();
	        JSONArray actionsArray = new JSONArray();
	        if(serviceObject.has("configuration")){
	           configObject = serviceObject.getJSONObject("configuration");
	        }
		    if(serviceObject.has("actions")){
		       actionsArray = serviceObject.getJSONArray("actions");
		    }
	        String jProtocol = null;
		    String host = null;
		    Long port = null;
	        if(actionsArray.length() > 0){
		        String url = null;
		        JSONObject actionObject = actionsArray.getJSONObject(0);
		        if(actionObject.has("request_configs")){
		            JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
		            if(reqConfigs.has("request_params")){
		                JSONObject requestParams = reqConfigs.getJSONObject("request_params");
		                if(requestParams.has("url")){
		                    url = requestParams.getString("url");
		                }
		            }
	            }
		    if(url != null){
			     URL conUrl = new URL(url);
 	             host= conUrl.getHost();
 	             port =(long) conUrl.getPort();
 	             jProtocol = conUrl.getProtocol();       			
			}
		    }
	        String jPage = configObject.optString("default_page");
	        String appName = serviceObject.optString("name");
	        String dispName = appName;
	        if(host != null || request.isUserInRole("SDAdmin")){
                if("OpManager".equals(appName)){
                   appName = (String) SDDataManager.getInstance().getRebrandProperties("OPMANAGER").get("name");                               
                }else if(appName.contains("ADManager") ){
                   appName = (String) SDDataManager.getInstance().getRebrandProperties("ADMANAGER").get("name");
		        dispName = "ADManager Plus";
	            }else if(appName.contains("ADSelfService") ){
		           appName = (String) SDDataManager.getInstance().getRebrandProperties("ADSELFSERVICE").get("name");
		           dispName = "ADSelfService Plus";
	            }
	            StringBuffer jumpUrl = new StringBuffer();
		        jumpUrl.append("");
	            if(jProtocol!= null && !"".equals(jProtocol)){
                	jumpUrl.append(jProtocol);
                	jumpUrl.append("://");
                	jumpUrl.append(host);
                    if(port != null && !"".equals(port) && !"null".equals(port) && port != -1){
                       jumpUrl.append(":");
		               jumpUrl.append(port);
		            }
		            if(jPage != null && !"".equals(jPage) && !"null".equals(jPage)){
		               jumpUrl.append("/");
		               jumpUrl.append(jPage);
                	}
		            if(DCBundlingUtil.getInstance().getIntegProdName().equals(appName)){
		               jumpUrl = sdpBridge.getDCJumpToURL(request,response,jumpUrl);
                            jumpUrl = jumpUrl.append("&baseurl="+request.getRequestURL());
		            }
                    if("Mobile Device Manager Plus".equals(appName)){
		                  StringBuffer mdmpBaseJumpUrl = new StringBuffer(jumpUrl);
		                  sdpBridge.setMDMPURLParams(request,response,mdmpBaseJumpUrl);
		            }
    		    }else{
		        	String marketingPage = configObject.optString("marketing_page");
		            jumpUrl.append("/html/");
		       	    if("ADManager Plus".equals(appName)){
		                jumpUrl.append("admp/");
		            }else if("ADSelfService Plus".equals(appName)){
		                jumpUrl.append("adssp/");
		            }else if("OpManager".equals(appName)){
		                jumpUrl.append("opm/");
		            }
		            jumpUrl.append(marketingPage);
		            jumpUrl.append(".html");
					
		        }
		        String urlStr = jumpUrl.toString();
                     urlJSON.put(new JSONObject().put("name", dispName).put("url", urlStr));
	        }   
        }
    	return urlJSON;
    }  

    // Reads details of an expired licence file under the server home directory and caches them
    // under "EXPIRED_LICENSEDETAILS". When the file is absent it returns null and caches nothing,
    // so each call checks the file again. The type starts as "T" and becomes "R" when a
    // LicenseDetails component exists, which also stores those details and the expiry date; sdProp
    // comes from the SupportCenter component under an SCP licence and from ServiceDesk otherwise.
    public Properties getExpiriedLicenseInfo() throws Exception {
    	Properties expiredLicenseObj = (Properties)CacheManager.getCacheRepository().getFromCache("EXPIRED_LICENSEDETAILS");
    	if(expiredLicenseObj == null){
	            String expiredLicensePath= System.getProperty("server.home") + File.separator + "licenses" + File.separator + "expiredlicense" + File.separator + "ExpiredLicense.xml";
	            if(new File(expiredLicensePath).exists()){
                    	expiredLicenseObj = new Properties();
	                    InputFileParser parse = new InputFileParser(expiredLicensePath);
	                    DataClass parseData=parse.getDataClass();
	                    Details data = parseData.getDetails("ID");
	                    CMDClass cmd= new CMDClass();
                        // Only the first user listed in the file is read; a file listing no users
                        // throws here.
                        String userName = (String) cmd.getUserList(expiredLicensePath).elementAt(0);
	                    User user = parseData.getUserObject(userName);
                    	expiredLicenseObj.put("licenseType","T");
                    	expiredLicenseObj.put("companyName",user.getCompanyName());
                    	expiredLicenseObj.put("sdpVersion",data.getProductLicenseType());
                    	expiredLicenseObj.put("licenseTo",userName);
	                    Properties licenseProp = data.getComponentProperties("LicenseDetails");
	                    if(licenseProp != null){
	                            expiredLicenseObj.put("licenseDetails",licenseProp);
	                            expiredLicenseObj.put("licenseType","R");
								expiredLicenseObj.put("expiredDate",user.getExpiryDate());
	                    }
                        Properties sdProp = null;
                          if(ServiceDeskUtil.isSCPLicense()) {
                              sdProp = data.getComponentProperties("SupportCenter");
                          }else{
                                           sdProp = data.getComponentProperties("ServiceDesk"); 
                          }
	                    expiredLicenseObj.put("sdProp",sdProp);
                        CacheManager.getCacheRepository().addToCache("EXPIRED_LICENSEDETAILS", expiredLicenseObj);
                    }
    	}
     	return expiredLicenseObj;
    }
    
    // Builds the fixed add-technician link used by both admin branches of the quick-actions menu.
    public JSONObject getJsonObjectForTechnicianToQuickMenu() throws Exception{
        JSONObject newTechnicianObject = new JSONObject();
        newTechnicianObject.put("url", "/SetUpWizard.do?forwardTo=technician&viewType=add");
        newTechnicianObject.put("i18n_key","common.technician");            
        newTechnicianObject.put("id", "technician");
        return newTechnicianObject;
    }

    // Builds request-template settings. The role check uses the request when one is given and
    // otherwise looks up the roles of userId, accepting CreateRequests or
    // CreateRequestMaintenances. Without either role the object stays empty; with one, it carries
    // service-catalog, merge and default-template details from the bridge. Bridge loading happens
    // before the try block, so its failures propagate while later ones are printed.
    public JSONObject getUserTemplatesJSON(HttpServletRequest request, Long userId) throws Exception{
    	JSONObject templateJSON = new JSONObject();
    	AeSdpBridgeInterface sdpBridge = null;
    	if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
    		sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();    		
    	}
        try {
            boolean is_templates_available = false;
            boolean is_userInRole=false;
            if(request != null){
                is_userInRole = request.isUserInRole("CreateRequests")||request.isUserInRole("CreateRequestMaintenances");
            }
            else {
                is_userInRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequestMaintenances", userId);
            }
            if(is_userInRole){
                is_templates_available = true;
            	boolean isServiceCatalogEnabled = sdpBridge.isServiceCatalogModuleEnabled();
            	boolean isIncidentAndServiceMerged = sdpBridge.isIncidentAndServiceMerged();
    	    	templateJSON.put("is_service_catalog_enabled", isServiceCatalogEnabled);
    	    	templateJSON.put("ismerged", isIncidentAndServiceMerged);
                templateJSON.put("is_default_template_enabled", !sdpBridge.isDefaultRequestTemplateDisabled());
                templateJSON.put("is_enabled",is_templates_available);
                templateJSON.put("is_default_template_in_servicecategory", sdpBridge.isDefaultTemplateAssocToSCategory());
                templateJSON.put("default_template_id", sdpBridge.getDefaultTemplateID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateJSON;
    }

    // Reports template availability and the redirect flag from the bridge; outside service desk
    // builds the object stays empty, and bridge-call failures leave the keys put so far.
    public JSONObject getUserTemplateSettings() throws Exception{
        JSONObject templateSettings = new JSONObject();
        AeSdpBridgeInterface sdpBridge = null;
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
            sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            try {
                boolean isIncidentTemplateAvailable = sdpBridge.isIncidentTemplatesAvailable();
                boolean isServiceTemplateAvailable = sdpBridge.isServiceTemplatesAvailable();
                templateSettings.put("is_incident_templates_available", isIncidentTemplateAvailable);
                templateSettings.put("is_service_templates_available", isServiceTemplateAvailable);
                templateSettings.put("not_redirect_to_new_request", !sdpBridge.isRedirectedToNewRequest());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return templateSettings;
    }

    // Decides whether the desktop upgrade banner may show. A stored "DC_UPGRADE_MSG_PREFERENCE"
    // personalization with an endtime later than now suppresses it; a missing, empty or null
    // endtime, or one in the past, allows it. Example: endtime one hour ahead gives false. The
    // personalization is logged at INFO on every call.
    private boolean isDCUpgMsgBanner() throws Exception {
        JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization("DC_UPGRADE_MSG_PREFERENCE");
        logger.log(Level.INFO, "ReorderJSON:"+reorderJSON);
        boolean isDCUpgMsgBanner = true;
        if(reorderJSON != null && !reorderJSON.isEmpty() && !reorderJSON.isNull("endtime")) {
            Long endTime = reorderJSON.getLong("endtime");
            if(endTime > System.currentTimeMillis()) {
                isDCUpgMsgBanner = false;
            }
        }
        return isDCUpgMsgBanner;
    }


    // Applies the same endtime rule to the "DC_EOS_MSG" personalization for the end-of-support
    // banner: a future endtime returns false, anything else true.
    private boolean isDCEOSMsgBanner() throws Exception {
    	boolean isDCEOSMsgBanner = true;
        JSONObject eosJSON = PersonalizationUtil.getInstance().getPersonalization("DC_EOS_MSG");
        logger.log(Level.INFO, "DCEOSMsgBannerJSON:"+eosJSON);
        if(eosJSON != null && !eosJSON.isEmpty() && !eosJSON.isNull("endtime")) {
	        Long endTime = eosJSON.getLong("endtime");
            if(endTime > System.currentTimeMillis()) {
                isDCEOSMsgBanner = false;
            }
        }
        return isDCEOSMsgBanner;
    }
}

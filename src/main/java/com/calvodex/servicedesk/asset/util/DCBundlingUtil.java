/*
 * Manages a DC server bundled with this application: its download and install status, its service
 * script, its registration as an integrated application, and the data synced to it. State is kept
 * in two places. A numeric deployment status lives in global config under DEPLOYMENTSTATUS /
 * DESKTOPCENTRAL, and named string flags live in the DCParameters table, read through a cached
 * DataObject. The remaining methods call the DC server's servlets and REST API to validate keys,
 * check that it runs, push technician accounts, read and write agent settings, download agent
 * bundles and apply licenses. Callers reach most of this through getInstance(), and long-running
 * steps are handed to DCBundlingThread workers.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Used as a lazily created singleton through getInstance(); the constructor is private. Much of
 * the state is static (dc_status, isSDPRegistered and the UI override map), so it is shared by
 * every caller in the JVM.
 */
public class DCBundlingUtil {
	
	/**
	 * Deployment status codes, stored as strings in global config. Values 0 to 4 follow download
	 * and then install order. initializeDCService treats 1 or 3 found at startup as a step cut
	 * short and resets the status to 0.
	 */
	public static final Integer DC_STATUS_YET_TO_DOWNLOAD = 0;
	public static final Integer DC_STATUS_DOWNLOADING = 1;
	public static final Integer DC_STATUS_DOWNLOADED = 2;
	public static final Integer DC_STATUS_INSTALLING = 3;
	public static final Integer DC_STATUS_INSTALLED = 4;
	
	/**
	 * Codes outside the normal sequence. isDCDeployed counts -2 as deployed together with 4.
	 */
	public static final Integer DC_STATUS_SDP_UNSUPPORTED_VERSION = -2;
	public static final Integer DC_STATUS_ERROR = -1;
	
	/**
	 * Values written to the DCParameters entry named "STATUS" by startDCService, stopDCService and
	 * markUEMProductAsRunning. DC_STATUS holds that same entry name.
	 */
	public static final String DC_RUNNING = "RUNNING";
	public static final String DC_STARTING = "STARTING";
	public static final String DC_NOT_RUNNING = "NOT RUNNING";
	public static final String DC_BUNDLED = "BUNDLED";
	public static final String DC_LICENSED = "LICENSED";
	public static final String DC_STATUS = "STATUS";
	
	/**
	 * Name of the DCParameters entry whose value is "NOT_REQUIRED", "DEPLOY_DC" or
	 * "DEFAULT_AGENT". It decides the results of the is...MessageRequired checks and of
	 * getCustomerTypeForDC.
	 */
	public static final String DC_MESSAGE = "DC_MESSAGE";
	
	/**
	 * DCParameters names for the install preconditions and outcome. getDCErrorsIfAny reads them
	 * into the error JSON, and resetDCParams puts the availability and timeout flags back to their
	 * passing values.
	 */
	public static final String IS_DISK_SPACE_AVAILABLE = "IS_DISK_SPACE_AVAILABLE";
	public static final String DISK_SPACE_REQUIRED = "DISK_SPACE_REQUIRED";
	public static final String DISK_SPACE_FREE = "DISK_SPACE_FREE";
	public static final String ARE_PORTS_AVAILABLE = "ARE_PORTS_AVAILABLE";
	public static final String PORTS_REQUIRED = "REQUIRED_PORTS";
	public static final String PORTS_AVAILABLE = "PORTS_AVAILABLE";
	public static final String PORTS_NOT_AVAILABLE = "PORTS_NOT_AVAILABLE";
	public static final String INSTALLATION_TIMEOUT_VALUE = "INSTALLATION_TIMEOUT_VALUE";
	public static final String IS_TIMEOUT = "IS_TIMEOUT";
	public static final String INTEGRATION_FAILED="INTEGRATION_FAILED";
	
	/**
	 * Set to "true" when a download was found interrupted at startup.
	 */
	public static final String IS_PROCEED_MANUAL = "IS_PROCEED_MANUAL";
	
	/**
	 * Asset counts kept as strings. getDefaultAgentMsgJson parses them with Long.parseLong and
	 * ignores values that fail to parse.
	 */
	public static final String OLD_WINDOWS_ASSET_COUNT = "OLD_WINDOWS_ASSET_COUNT";
	public static final String OLD_SSH_ASSET_COUNT = "OLD_SSH_ASSET_COUNT";
	public static final String IS_OLD_CUSTOMER = "IS_OLD_CUSTOMER";
	
	/**
	 * Chosen once at class load from the licensed product name. It is sent as the User-Agent and
	 * used to build the download file name for every agent request.
	 */
	public static final String DC_USER_AGENT = "AdventNet CalvoDex AssetExplorer".equals(MDHLicense.getInstance().getProductName()) ? "AssetExplorer": "ServiceDesk Plus";
	public static final String DC_ADMIN = "DCAdmin";
	public static final String DC_GUEST = "DCGuest";
	public static final String DC_REMOTECONTROLLER = "DCRMC";

	/**
	 * Holds the last status loaded by getInstance or written by setDCStatus. getDCStatus reads
	 * global config directly and does not consult this field. It stays null if the first load
	 * fails.
	 */
	public static Integer dc_status;
	private static DCBundlingUtil bundUtil = null;
	/**
	 * Install and setup paths under the server root. Wherever both install folders could exist,
	 * the code checks DC_INSTALLED_LOCATION first and UEM_INSTALLED_LOCATION second.
	 */
	public static final String DC_SETUP_FOLDER = SDDataManager.getInstance().getRootDir() + File.separator + "DC";
	public static final String DC_SETUP_FILENAME = "dc_setup";
	public static final String DC_INSTALLED_LOCATION = SDDataManager.getInstance().getRootDir() + File.separator + "DesktopCentral_Server";
	public static final String UEM_INSTALLED_LOCATION = SDDataManager.getInstance().getRootDir() + File.separator + "UEMS_CentralServer";
	public static final String DCTECHNICIAN = "administrator";
	
	private static final String DC_ERROR="DC_ERROR";
	
	/**
	 * Folders searched for websettings.conf by updateDCServerInfo, tried in this order.
	 */
	public static final String DC_CONF_LOC = SDDataManager.getInstance().getRootDir() + "DesktopCentral_Server" + File.separator + "conf";
	public static final String UEM_CONF_LOC = SDDataManager.getInstance().getRootDir() + "UEMS_CentralServer" + File.separator + "conf";
	
	/**
	 * The only role names getDCRolesForUser looks for.
	 */
	private static final String[] DC_ROLES = new String[]{"DCAdmin", "DCGuest"};
	/**
	 * Name under which the DC server is registered with IntegrationUtil. Every isMEAppIntegrated,
	 * getServiceID and testConnection check uses it.
	 */
	public static final String APPLICATION_DESKTOPCENTRAL = "UEM Products";
	private static final String AGENT_VERSION = "";
	public static final String DC_CODE = "DCEE";
	/**
	 * Keys used both in the Properties returned by license application and as request attribute
	 * names.
	 */
	public static final String STATUS = "DesktopCentral_status";
	public static final String STATUS_MESSAGE = "DesktopCentral_statusMessage";
	
	/**
	 * Guard so that registerShutDown adds its hook at most once per JVM.
	 */
	public static boolean isSDPRegistered = false;

	public static final String UEM_PRODUCTS = "UEM Products";
	public static final String ENDPOINT_CENTRAL = "Endpoint Central";
	public static final String PATCH_MANAGER_PLUS = "Patch Manager Plus";
	public static final String REMOTE_ACCESS_PLUS = "Remote Access Plus";
	public static final String APPLICATION_CONTROL_PLUS = "Application Control Plus";
	public static final String VULNERABILITY_MANAGER_PLUS = "Vulnerability Manager Plus";
	public static final String DEVICE_CONTROL_PLUS = "Device Control Plus";
	public static final String UEM_PRODUCT = "UEM Product";
	public static final String UEM_CENTRAL_DC = "Endpoint Central(formerly Desktop Central)";
	
	/**
	 * Maps each product display name to a key string. It is a raw HashMap filled once in the
	 * static block below.
	 */
	public static final HashMap PRODUCT_TO_KEY_MAP = new HashMap();
	static {
		PRODUCT_TO_KEY_MAP.put(REMOTE_ACCESS_PLUS, "me.remote.access.plus");
		PRODUCT_TO_KEY_MAP.put(PATCH_MANAGER_PLUS, "me.patch.manager.plus");
		PRODUCT_TO_KEY_MAP.put(ENDPOINT_CENTRAL, "me.endpoint.central");
		PRODUCT_TO_KEY_MAP.put(DEVICE_CONTROL_PLUS, "me.device.control.plus");
		PRODUCT_TO_KEY_MAP.put(APPLICATION_CONTROL_PLUS, "me.application.control.plus");
		PRODUCT_TO_KEY_MAP.put(VULNERABILITY_MANAGER_PLUS, "me.vulnerability.manager.plus");
		PRODUCT_TO_KEY_MAP.put(UEM_PRODUCT, "sdp.uemproduct.remote");
		PRODUCT_TO_KEY_MAP.put(UEM_PRODUCTS, "sdp.uem.products");
		PRODUCT_TO_KEY_MAP.put(UEM_CENTRAL_DC, "dc.uem.product.name");
		
	}
	private static Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());
	
	/**
	 * Process-wide overrides for connection settings entered from the UI, keyed "SERVER", "PORT"
	 * and "API_KEY". Entries stay until removeOverriddenDCConfigurationValues clears the whole
	 * map.
	 */
	private static HashMap<String , String> dcUIConfigurationHolderForHTTPs = new HashMap<String, String>();

	/**
	 * Creates the instance on the first call and tries once to load dc_status from global config.
	 * A parse or lookup failure is logged and leaves dc_status null, and later calls do not retry
	 * because bundUtil is already set.
	 */
	public static DCBundlingUtil getInstance() {
		if(bundUtil==null) {
			bundUtil = new DCBundlingUtil();
			try {
				dc_status = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEPLOYMENTSTATUS", "DESKTOPCENTRAL"));
			}catch(NumberFormatException e) {
				logger.log(Level.WARNING,"failed to initialize dc_status. Will be loaded during first operation.");
				e.printStackTrace();
			}
			catch(Exception e) {
				logger.log(Level.WARNING,"failed to initialize dc_status. Will be loaded during first operation.");
				e.printStackTrace();
			}
		}
		return bundUtil;
	}
	
	private DCBundlingUtil() {
		
	}

	/**
	 * Startup recovery. If the stored status is INSTALLED, the service is started. If a shutdown
	 * left it at INSTALLING or DOWNLOADING, the status goes back to YET_TO_DOWNLOAD and IS_TIMEOUT
	 * or IS_PROCEED_MANUAL is set, so getDCErrorsIfAny and the UI can report the interruption.
	 */
	public void initializeDCService() throws NumberFormatException, Exception {
		dc_status = getDCStatus();
		if(dc_status.equals(DC_STATUS_INSTALLED)) {
			startDCService();
		}
		else if(dc_status.equals(DC_STATUS_INSTALLING)) {
			logger.log(Level.INFO,"Installation failed in last server shutdown");
			getInstance().setDCStatus(DC_STATUS_YET_TO_DOWNLOAD);
			getInstance().setDCParameter(IS_TIMEOUT,"true");
		}
		else if(dc_status.equals(DC_STATUS_DOWNLOADING)) {
			logger.log(Level.INFO,"Download failed in last server shutdown");
			getInstance().setDCStatus(DC_STATUS_YET_TO_DOWNLOAD);
			getInstance().setDCParameter(IS_PROCEED_MANUAL,"true");
		}
	}
	
	private void startDCService() throws IOException, DataAccessException, Exception {
		logger.log(Level.INFO , "starting DC service...");
		boolean isDCRunning = false;
		try {
			// isDCConfigured() checks integration and validates the API key over the network. A
			// server that already answers is marked running and the script launch below is
			// skipped. Any exception is logged and treated as not running.
			if (isDCConfigured()) {
				logger.log(Level.INFO , "DC Service already running!");
				isDCRunning = true;
				markUEMProductAsRunning(getIntegProdName());
			}
		} catch (Exception e) {
			logger.log(Level.INFO , "Exception in startDCService: " + e.getMessage());
		}
		// The script launches only when nothing answered, the status is still INSTALLED, and one
		// of the two install folders exists on disk. STATUS is set to STARTING before the launch.
		if(!isDCRunning && getDCStatus().equals(DC_STATUS_INSTALLED) && (new File(DC_INSTALLED_LOCATION).exists() || new File(UEM_INSTALLED_LOCATION).exists())){
			logger.log(Level.INFO , "Starting DC service preparation");
			setDCParameter("STATUS", DC_STARTING);
			String cmd = null;
			if (new File(DC_INSTALLED_LOCATION).exists()) {
				cmd = "\"" + DC_INSTALLED_LOCATION + File.separator + "bin" + File.separator + "DCService.bat\" -t";
			} else if (new File(UEM_INSTALLED_LOCATION).exists()) {
				cmd = "\"" + UEM_INSTALLED_LOCATION + File.separator + "bin" + File.separator + "DCService.bat\" -t";
			}
			SecurityUtil.logRemoteCommand("Scan : Start DC Service", cmd);
			// Runtime.exec starts the script and returns without waiting for it. Success is not
			// checked here, and STATUS stays STARTING until markUEMProductAsRunning later sets
			// RUNNING.
			Runtime.getRuntime().exec(cmd);
		}
	}
	
	/**
	 * The status is written to global config first, and the static field is updated only if that
	 * write succeeds. On failure the error is logged and the field keeps its old value.
	 */
	public void setDCStatus(Integer status) {
		try {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DEPLOYMENTSTATUS", "DESKTOPCENTRAL", status.toString());
			dc_status=status;
		}catch(Exception e) {
			logger.log(Level.SEVERE,"failed to update DC status in global config",e);
		}
	}
	
	/**
	 * Returns 0 (YET_TO_DOWNLOAD) when the build is not bundled. Otherwise it parses the stored
	 * config value on every call, so a missing or non-numeric value throws NumberFormatException
	 * to the caller.
	 */
	public Integer getDCStatus() throws NumberFormatException , Exception{
		return FeatureConfigurator.IS_DC_BUNDLED ? Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEPLOYMENTSTATUS", "DESKTOPCENTRAL")) : 0;
	}
	
	/**
	 * Hands the download to a DCBundlingThread started with mode "0" and returns at once. Progress
	 * is reported only through the status and parameters that the thread writes.
	 */
	public void initiateDCDeployment(String url) throws NumberFormatException, Exception {
		DCBundlingThread downloadThread = new DCBundlingThread("0");
		downloadThread.setDownloadUrl(url);
		downloadThread.start();
	}	
	
	/**
	 * Builds the silent-install command line, for example "<root>/DC/dc_setup.exe" /a /s
	 * -f1"<cwd>/InstallDC.iss". The -f1 switch is followed directly by the quoted response-file
	 * path with no space between them. The .iss path is resolved against the process working
	 * directory.
	 */
	public String getInstallCommand() {
		File dcSetup = new File(SDDataManager.getInstance().getRootDir() + File.separator + "DC" + File.separator + "dc_setup" +  ".exe");
		String command = dcSetup.getAbsolutePath();
		command = "\""+command+"\""+" /a /s -f1";
		File issFile = new File("InstallDC.iss");
		command += "\""+issFile.getAbsolutePath()+"\"";
		logger.log(Level.INFO, "command to install DC :: "+command);
		return command;
	}
	
	/**
	 * The mode "2" thread runs as a JVM shutdown hook. The static flag stops repeated calls from
	 * registering more than one hook.
	 */
	public static void registerShutDown() throws Exception {
		if(!isSDPRegistered) {
			Runtime.getRuntime().addShutdownHook(new DCBundlingThread("2"));
			isSDPRegistered = true;
		}
	}
	
	/**
	 * Rewrites the install response file so that its literal placeholder install path becomes the
	 * canonical server home directory plus a trailing separator. readFile loads the content from
	 * the root bin folder with newlines kept, and the result is written to InstallDC.iss relative
	 * to the working directory.
	 */
	public void updateISSFile() throws Exception{
		File issFile = new File("InstallDC.iss");
		if(issFile.exists()) {
			String content = readFile(issFile.getPath(),true);
			File rootDir = new File(ServiceDeskUtil.getInstance().getServerHomeDir());
			String installDir = rootDir.getCanonicalPath()+File.separator;
			content = content.replace("C:\\CalvoDex", installDir);
			FileOutputStream issOutput = null;
			try {
				issOutput = new FileOutputStream(issFile);
				issOutput.write(content.getBytes());
				issOutput.close();
			}catch(Exception e) {
				logger.log(Level.SEVERE,"failed to write the destination in installDC file");
			}
			finally {
				if(issOutput!=null) {
					issOutput.close();
				}
			}
			logger.log(Level.INFO,"server home is "+installDir+issFile.getAbsolutePath());
		}
		else {
			logger.log(Level.SEVERE,"ISS file for installing DC is missing. Please contact support");
		}
	}
	
	/**
	 * Fallback account used when "administrator" has no login. It takes the first user returned
	 * for the SDAdmin role, records an error-log entry naming that user, and returns its login ID.
	 * It returns null when no SDAdmin user exists.
	 */
	public Long getLoginIDforAltAdmin() throws Exception {
		Long loginId = null;
		ArrayList<String> roleNameAL = new ArrayList<String>();
		roleNameAL.add("SDAdmin");
		ArrayList<Long> excludeList = new ArrayList<Long>();
		ArrayList<Long> userIDofSDAdmin = RoleUtils.getInstance().getAllUserForRole(roleNameAL, excludeList);
		if(userIDofSDAdmin!=null && userIDofSDAdmin.size()>0){
			Long userID = userIDofSDAdmin.get(0);
			String userName = ServiceDeskUtil.getInstance().getUserName(userID);
			String message = "User : "+userName+", user ID : "+userID+"is being used for UEM Product integration.";
			AssetUtil.getInstance().addErrorLog(message,"UEM Product","");
			loginId = getLoginIDForUserID(userID);
		}
		return loginId;
	}
	
	/**
	 * Creates a new technician API key on every call for the "administrator" login, or for the
	 * fallback admin when that login is missing. If a key row already exists, it is updated with
	 * the encrypted new key and VALIDITY -1. Otherwise a new key row is added. Earlier keys
	 * returned by this method are replaced.
	 */
	public String getDCTechAPIKey() throws Exception{
		String apiKey = null;
		Long loginId = getLoginIDForUserID(ServiceDeskUtil.getInstance().getUserID("administrator"));
		if (loginId == null) {
			loginId = getLoginIDforAltAdmin();
		}
		DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginId);
		if(techKeyDO!=null && !techKeyDO.isEmpty()) {
			apiKey = TechnicianKeyUtil.getInstance().generateTechAPIKey("administrator","-");
			Hashtable<String, Object> updateValueHash = new Hashtable<String, Object>();
			updateValueHash.put("TECHNICIANKEY",TechnicianKeyUtil.getInstance().getEncryptedTechKey(apiKey));
			updateValueHash.put("VALIDITY",new Long("-1"));
			TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateValueHash, techKeyDO);
		}
		else {
			apiKey = TechnicianKeyUtil.getInstance().generateTechAPIKey("administrator","-");
			TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(apiKey,null,loginId);
		}
		return apiKey;	
	}
	
	/**
	 * Upsert into DCParameters. The cached DataObject decides whether the name already exists. An
	 * existing row is changed with an UpdateQuery; otherwise a fresh DataObject holding a single
	 * new row is added. Adding a fresh DataObject in both insert branches stops the cached object
	 * from being sent back to the database.
	 */
	public void setDCParameter(String parameter , String paramValue) throws Exception {
		Criteria c = new Criteria(Column.getColumn("DCParameters", "PARAMNAME"), parameter, 0);
		DataObject dcParamDO = getDCParamterCache();
		
		if(dcParamDO != null && !dcParamDO.isEmpty()) {
			Row paramRow = dcParamDO.getRow("DCParameters",c);
			
			if (paramRow != null) {
				UpdateQuery updateQuery = new UpdateQueryImpl("DCParameters");
				updateQuery.setCriteria(c);
				updateQuery.setUpdateColumn("PARAMVALUE", paramValue);
				ResourcesUtil.getInstance().update(updateQuery);
			} else {
				dcParamDO = DataAccessUtil.getInstance().constructDataObject();
				Row newParamRow = new Row("DCParameters");
				newParamRow.set("PARAMNAME", parameter);
				newParamRow.set("PARAMVALUE", paramValue);
				dcParamDO.addRow(newParamRow);
				ResourcesUtil.getInstance().add(dcParamDO);
			}
		}else {
			if(dcParamDO == null) {
				dcParamDO = DataAccessUtil.getInstance().constructDataObject();
			}
			Row paramRow = new Row("DCParameters");
			paramRow.set("PARAMNAME", parameter);
			paramRow.set("PARAMVALUE", paramValue);
			dcParamDO.addRow(paramRow);
			ResourcesUtil.getInstance().add(dcParamDO);
		}
	}
	
	/**
	 * Looks the name up only in the cached DataObject and returns null when the table or the row
	 * is absent. Callers that call .equals on the result need the entry to exist.
	 */
	public String getDCParameter(String parameter) throws Exception {
		Criteria c = new Criteria(Column.getColumn("DCParameters", "PARAMNAME"), parameter, 0);
		DataObject dcParamDO = getDCParamterCache();
		if (dcParamDO.containsTable("DCParameters")) {
			Row paramRow = dcParamDO.getRow("DCParameters", c);
			if(paramRow!=null) {
				return (String) paramRow.get("PARAMVALUE");
			}
		}
		return null;
	}
	
	/**
	 * Runs the service script with -p, preferring the DC install folder over the UEM folder.
	 * STATUS is set to NOT RUNNING even when the exec throws, because the two steps are in
	 * separate try blocks.
	 */
	public void stopDCService(){
		logger.log(Level.INFO,"Going to stop DC service...");
		String cmd = null;
		if (new File(DC_INSTALLED_LOCATION).exists()) {
			cmd = "\"" + DC_INSTALLED_LOCATION + File.separator + "bin" + File.separator + "DCService.bat\" -p";
		} else if (new File(UEM_INSTALLED_LOCATION).exists()) {
			cmd = "\"" + UEM_INSTALLED_LOCATION + File.separator + "bin" + File.separator + "DCService.bat\" -p";
		}
		try {
			SecurityUtil.logRemoteCommand("Scan : Stop DC Service", cmd);
			Runtime.getRuntime().exec(cmd);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Issue in stopping DC service");
			e.printStackTrace();
		}
		
		try {
			setDCParameter("STATUS",DC_NOT_RUNNING);
		}catch(Exception e) {
			logger.log(Level.INFO,"Unable to update status");
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the values updateSDPUserToDC sends for a user: login name and domain from AaaLogin,
	 * the stored password hash and salt from AaaPassword, and email and mobile from the contact
	 * tables. The first AaaLogin row for the user supplies LOGIN_ID for the password query.
	 */
	public Properties getTechnicianDetailsAsProperties(Long userId) throws Exception{
		Properties props = new Properties();
		Row infoRow;
		Long loginId;
		DataObject infoDO = DataAccessUtil.getInstance().get("AaaLogin",
				(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)));
		infoRow = infoDO.getFirstRow("AaaLogin");
		props.put("userID", userId);
		loginId = (Long) infoRow.get("LOGIN_ID");
		props.put("userName", (String) infoRow.get("NAME"));
		props.put("userDomain", (String) infoRow.get("DOMAINNAME"));

		SelectQuery accQuery = new SelectQueryImpl(Table.getTable("AaaAccount"));
		accQuery.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] { "ACCOUNT_ID" },
				new String[] { "ACCOUNT_ID" }, 1));
		accQuery.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] { "PASSWORD_ID" },
				new String[] { "PASSWORD_ID" }, 1));
		accQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0));
		
		accQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaAccPassword", "PASSWORD_ID"));
	    accQuery.addSelectColumn(Column.getColumn("AaaPassword", "PASSWORD_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "PASSWORD"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "ALGORITHM"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "CREATEDTIME"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "SALT"));
		infoDO = DataAccessUtil.getInstance().get(accQuery);
		String createdtime = String.valueOf(System.currentTimeMillis());
		Row aaaPassRow = infoDO.getFirstRow("AaaPassword");

		// The hash is passed on only for bcrypt or MD5 rows. "algorithm" becomes "1" for MD5 and
		// "2" for bcrypt. For any other algorithm, bpassword, bsalt and algorithm are left out of
		// the properties.
		if (aaaPassRow != null && aaaPassRow.get("PASSWORD") != null
				&& ("bcrypt".equals((String) aaaPassRow.get("ALGORITHM"))
						|| "MD5".equals((String) aaaPassRow.get("ALGORITHM")))) {
			props.put("bpassword", aaaPassRow.get("PASSWORD"));
			props.put("bsalt", aaaPassRow.get("SALT"));
			if ("MD5".equals((String) aaaPassRow.get("ALGORITHM"))) {
				props.put("algorithm", "1");
			} else {
				props.put("algorithm", "2");
			}
		}
		// When no password row or creation time is found, the current epoch milliseconds are used,
		// so createdtime always has a value.
		props.put("createdtime", (aaaPassRow != null && aaaPassRow.get("CREATEDTIME") != null) ? aaaPassRow.get("CREATEDTIME") : createdtime);

		SelectQuery contactQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		contactQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
				new String[] { "CONTACTINFO_ID" }, 1));
		contactQuery
				.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
		contactQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
		infoDO = DataAccessUtil.getInstance().get(contactQuery);
		Row contactRow = infoDO.getFirstRow("AaaContactInfo");
		// Missing contact data is sent as an empty string, not omitted.
		props.put("email", ((contactRow == null || contactRow.get("EMAILID")==null) ? "" : (String)contactRow.get("EMAILID")));
		props.put("phNumber", ((contactRow == null || contactRow.get("MOBILE")==null) ? "" : (String)contactRow.get("MOBILE")));
		
		return props;
	}
	
	/**
	 * Maps help desk role names to a DC role by priority: SDAdmin gives DCAdmin, then
	 * AERemoteControl gives DCRMC, then ViewInventoryWS gives DCGuest. For example,
	 * ["ViewInventoryWS","SDAdmin"] gives "DCAdmin". A null, empty or unmatched list gives "".
	 */
	public String getDCroleforSDPRole(ArrayList list) {
		String sdprole = "";
		if(list!=null && list.size()>0) {
			if(list.contains("SDAdmin")){
				sdprole = "DCAdmin";
			}
			else if(list.contains("AERemoteControl")){
				sdprole = "DCRMC";
			}
			else if(list.contains("ViewInventoryWS")){
				sdprole = "DCGuest";
			}
		}
		return sdprole;
	}
	
	/**
	 * Returns LOGIN_ID from the first AaaLogin row for the user, or null when the query brings
	 * back no AaaLogin table.
	 */
	private Long getLoginIDForUserID(Long userID) throws Exception {
		logger.log(Level.INFO, "getLoginIDForUserID : " + userID);
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null && dObj.containsTable("AaaLogin")) {
			Row row = dObj.getFirstRow("AaaLogin");
			toReturn = (Long) row.get("LOGIN_ID");
		}
		logger.log(Level.INFO, "key : " + toReturn);
		return toReturn;
	}
	
	/**
	 * Reads seven settings groups from the DC REST API using one key and merges them into the
	 * general-settings object, which it returns. A null apiKey is first replaced by the channel's
	 * per-user key. Each required piece that is missing throws DCAPIException with code -1, so
	 * callers receive either a full object or an exception.
	 */
	public JSONObject getAllAgentSettings(String apiKey) throws Exception{
			DCAPIChannel apiChannel = new DCAPIChannel();
			if(apiKey==null) {
			apiKey = apiChannel.getAPIKeyOfDCForUser();
			}
			JSONObject generalSettings = apiChannel.getGeneralAgentSettings(apiKey);
			JSONObject macSettings = apiChannel.getMACAgentSettings(apiKey);
			JSONObject linuxSettings = apiChannel.getLinuxAgentSettings(apiKey);
			JSONObject natSettings = apiChannel.getNATSettings(apiKey);
			JSONObject promptSettings = apiChannel.getPromptSettings(apiKey);
			JSONObject remoteControlSettings = apiChannel.getRemoteControlSettings(apiKey);
			JSONObject securityJSON = apiChannel.getSecuritySettings(apiKey);
			logger.log(Level.INFO, "promptSettings ::" + promptSettings);
			boolean isPromptEnabled = false;
			// Integer flags from the API become booleans: isPromptEnabled 1 gives true, and any
			// other value gives false. isAlwaysPrompt is required and copied only when prompting
			// is on.
			if(promptSettings!=null && promptSettings.has("isPromptEnabled") && !promptSettings.isNull("isPromptEnabled")) {
				Integer isPromptEnabledInt = (Integer)promptSettings.get("isPromptEnabled");
				isPromptEnabled = (isPromptEnabledInt!=null && isPromptEnabledInt == 1);
				generalSettings.put("remotecontrolprompt",isPromptEnabled);
				if(isPromptEnabled) {
					if(!promptSettings.has("isAlwaysPrompt")) {
						throw new DCAPIException("show confirmation in locked and logged off option not found", -1l);
					}
					Integer isAlwaysPromptInt = (Integer)promptSettings.get("isAlwaysPrompt");
					boolean isAlwaysPrompt = isAlwaysPromptInt!=null && isAlwaysPromptInt==1;
					generalSettings.put("isAlwaysPrompt", isAlwaysPrompt);
				}
				// The remote-control block needs showAgentWindow, isIdleSessionTimeout,
				// endUserDisconnect, idleTimeout and timeoutAction. showAgentWindow maps to
				// notifyUser as true only for the value 100, so a value of 1 gives notifyUser
				// false.
				if(remoteControlSettings!=null &&remoteControlSettings.has("showAgentWindow")&&remoteControlSettings.has("isIdleSessionTimeout")) {
					Integer showAgentWindowInt = (Integer) remoteControlSettings.get("showAgentWindow");
					boolean showAgentWindow = showAgentWindowInt!=null && showAgentWindowInt==100;
					generalSettings.put("notifyUser", showAgentWindow);
					if(remoteControlSettings.has("endUserDisconnect")) {
						Integer endUserDisconnectInt = (Integer) remoteControlSettings.get("endUserDisconnect");
						boolean endUserDisconnect = endUserDisconnectInt!=null && endUserDisconnectInt==1;
						generalSettings.put("endUserDisconnect", endUserDisconnect);
						Integer isIdleSessionTimeoutInt = (Integer) remoteControlSettings.get("isIdleSessionTimeout");
						boolean isIdleSessionTimeout = isIdleSessionTimeoutInt!=null && isIdleSessionTimeoutInt==1;
						generalSettings.put("isIdleSessionTimeout", isIdleSessionTimeout);
						if(remoteControlSettings.has("idleTimeout") && remoteControlSettings.has("timeoutAction")) {
							generalSettings.put("idleTimeout", remoteControlSettings.get("idleTimeout"));
							generalSettings.put("timeoutAction", remoteControlSettings.get("timeoutAction"));
						}
						else{
							throw new DCAPIException("RemoteControl setings returned improper", -1l);
						}
					}
					else{
						throw new DCAPIException("Allow end user to disconnect details not found", -1l);
					}
				}
				else {
					throw new DCAPIException("RemoteControl setings returned as null", -1l);
				}
			}
			else{
				throw new DCAPIException("promptSettings returned as null", -1l);
			}
			// Linux configuration defaults to false when the key is absent. linuxAgentSettings is
			// copied only when the flag is true. natAddress is read with getString, so a missing
			// NAT address throws JSONException.
			Boolean isLinuxEnabled = (linuxSettings!=null && linuxSettings.has("isLinuxSettingsConfigured")) ? linuxSettings.getBoolean("isLinuxSettingsConfigured") : false;
			generalSettings.put("isLinuxSettingsConfigured", isLinuxEnabled);
			generalSettings.put("call_status", "success");
			generalSettings.put("natAddress", natSettings.getString("natAddress"));		
			if(isLinuxEnabled) {
				generalSettings.put("linuxAgentSettings",linuxSettings.getJSONObject("linuxAgentSettings"));
			}
			// advancedSecuritySettingsDetails takes precedence over securitySettingsDetails. The
			// chosen block must hold both isClientCertAuthEnabled and isStrictHttpsCommEnabled;
			// otherwise the whole read fails.
			if(securityJSON!=null) {
				JSONObject securitySettings = null;
				if(securityJSON.has("advancedSecuritySettingsDetails")) {
					securitySettings = securityJSON.getJSONObject("advancedSecuritySettingsDetails");
				}
				else if(securityJSON.has("securitySettingsDetails")) {
					securitySettings = securityJSON.getJSONObject("securitySettingsDetails");
				}
				if(securitySettings!=null && securitySettings.has("isClientCertAuthEnabled") && securitySettings.has("isStrictHttpsCommEnabled")) {
					generalSettings.put("isClientCertAuthEnabled", securitySettings.get("isClientCertAuthEnabled"));
					generalSettings.put("isStrictHttpsCommEnabled", securitySettings.get("isStrictHttpsCommEnabled"));
				}
				else {
					logger.log(Level.SEVERE,"securityJSON :: "+securityJSON);
					throw new DCAPIException("Error occurred in getting Security settings settings", -1l);
				}
			} else {
				logger.log(Level.SEVERE,"securityJSON :: "+securityJSON);
				throw new DCAPIException("Error occurred in getting Security settings settings", -1l);
			}

			
			return generalSettings;
		}
	
	
	/**
	 * Applies a settings object from the UI through five separate DC API updates, in this order:
	 * general, NAT, prompt, remote control, security. It then downloads fresh agents. A failure
	 * stops the remaining calls but does not undo earlier ones. DCAPIException is rethrown. Other
	 * exceptions, such as JSONException from a missing required boolean in updJSON, end in a false
	 * return.
	 */
	public Boolean updateAllAgentSettings(JSONObject updJSON) throws DCAPIException{
		Boolean status = false;
		DCAPIChannel apiChannel = new DCAPIChannel();
		try {
		String apiKey = apiChannel.getAPIKeyOfDCForUser();
		Set<String> updKeySet = updJSON.keySet();
	
		// The current settings are fetched first so that keys the caller did not send keep their
		// present values when the general update is posted back.
		JSONObject settingsJSON = getAllAgentSettings(apiKey);
		JSONObject natJSON = apiChannel.getNATSettings(apiKey);
		JSONObject promptSettings = apiChannel.getPromptSettings(apiKey);
		
		settingsJSON.remove("isLinuxSettingsConfigured");
		settingsJSON.remove("isMacSettingsConfigured");
		settingsJSON.remove("macAgentSettings");
		settingsJSON.remove("linuxAgentSettings");
		settingsJSON.remove("call_status");
		
		// Update keys are copied over the current values, except domain names and the prompt,
		// remote-control and security keys. Those belong to other endpoints and are sent by the
		// later calls.
		Iterator<String> updIter = updKeySet.iterator();
		while(updIter.hasNext()) {
			String key = updIter.next();
			if(("macDomainName".equals(key))||("linuxDomainName".equals(key))) {
				continue;
			}
			// The key values remotecontrolprompt and isAlwaysPrompt needs to be manually taken care of
			if(("remotecontrolprompt".equals(key))||("isAlwaysPrompt".equals(key))) {
				continue;
			}
			// The key values in remote control settings JSON which needs to be manually taken care of
			if(("notifyUser".equals(key))||("endUserDisconnect".equals(key))||("isIdleSessionTimeout".equals(key))||("idleTimeout".equals(key))||("timeoutAction".equals(key))) {
				continue;
			}
			// The key values in security settings to be manually taken care of
			if(("isStrictHttpsCommEnabled".equals(key))||("isClientCertAuthEnabled".equals(key))) {
				continue;
			}
			Object value = updJSON.get(key);
			settingsJSON.put(key, value);
		}
	
	
			// updJSON must contain natAddress. The fields removed below are stripped from the NAT
			// payload, and isUpdateSafe is set to true before the NAT update is sent.
			natJSON.put("natAddress", updJSON.getString("natAddress"));
			
			settingsJSON.remove("natAddress");	
			settingsJSON.remove("remotecontrolprompt");	
			settingsJSON.remove("isAlwaysPrompt");
			settingsJSON.remove("notifyUser");
			settingsJSON.remove("endUserDisconnect");
			settingsJSON.remove("isIdleSessionTimeout");
			settingsJSON.remove("idleTimeout");
			settingsJSON.remove("timeoutAction");
			settingsJSON.remove("isClientCertAuthEnabled");
			settingsJSON.remove("isStrictHttpsCommEnabled");
			// The NAT update succeeds whenever the response has any "status" value. Only a missing
			// status counts as a failure.
			natJSON.remove("isNATConfigured");
			natJSON.remove("chatPort");
			natJSON.remove("serverAddress");
			natJSON.remove("rdsPort");
			natJSON.remove("nsPort");
			natJSON.remove("httpsPort");
			natJSON.remove("fileTransferPort");
			natJSON.put("isUpdateSafe", true);
			JSONObject callStatus = apiChannel.updateGeneralAgentSettings(settingsJSON, apiKey);
			if(!callStatus.getBoolean("status")) {
				throw new DCAPIException("Failed to update agent settings", -1l);
			}
			JSONObject natCallStatus = apiChannel.updateNATSettings(natJSON, apiKey);
			String resStatus = natCallStatus.optString("status", null);
			logger.log(Level.INFO,"NatSettings update response :  "+resStatus);
			if(resStatus==null) {
				throw new DCAPIException("Failed to update NAT settings", -1l);
			}

			// UI booleans are turned back into the API's integers: prompt flags become 1 or 0.
			// isAlwaysPrompt is sent only when prompting is enabled. The platform list keys are
			// removed from the prompt payload before it is sent.
			int isPromptEnabledInt = updJSON.getBoolean("remotecontrolprompt") ? 1 : 0;
			promptSettings.put("isPromptEnabled", isPromptEnabledInt);
			if(isPromptEnabledInt==1) {
				int isAlwaysPrompt = updJSON.getBoolean("isAlwaysPrompt") ? 1 : 0; 
				promptSettings.put("isAlwaysPrompt", isAlwaysPrompt);
			}
			promptSettings.remove("osPlatformListSize");
			promptSettings.remove("isMacEnabled");
			promptSettings.remove("osIdList");
			promptSettings.remove("isLinuxEnabled");
			promptSettings.remove("osPlatformList");

			callStatus = apiChannel.updatePromptSettings(promptSettings, apiKey);
			// The prompt update counts as saved only when responseMessage equals the exact text
			// "Saved changes successfully!", compared without regard to case. Any other reply
			// throws, after logging errorMsg when one is present.
			if(callStatus==null || !callStatus.has("responseMessage") || !"Saved changes successfully!".equalsIgnoreCase(callStatus.getString("responseMessage"))) {
				if(callStatus!=null && callStatus.has("errorMsg")) {
					logger.log(Level.SEVERE, "Could not update Prompt settings to DC, Exception :: "+callStatus.getString("errorMsg"));
				}
				throw new DCAPIException("Failed to update prompt Settings", -1l);
			}
			JSONObject remoteSettingsJSON = apiChannel.getRemoteControlSettings(apiKey);
			// notifyUser true is written as showAgentWindow 100, the same value
			// getAllAgentSettings maps back to true. endUserDisconnect is sent only when
			// notifyUser is on, and idleTimeout and timeoutAction only when the idle timeout is
			// on.
			int notifyUser = updJSON.getBoolean("notifyUser") ? 100 : 0;
			remoteSettingsJSON.put("showAgentWindow", notifyUser);
			if(notifyUser==100) {
				remoteSettingsJSON.put("endUserDisconnect", updJSON.getBoolean("endUserDisconnect") ? 1 : 0);
			}
			int isIdleSessionTimeout = updJSON.getBoolean("isIdleSessionTimeout") ? 1 : 0;
			remoteSettingsJSON.put("isIdleSessionTimeout", isIdleSessionTimeout);
			if(isIdleSessionTimeout==1) {
				remoteSettingsJSON.put("idleTimeout", updJSON.get("idleTimeout"));
				remoteSettingsJSON.put("timeoutAction", updJSON.get("timeoutAction"));
			}
			JSONObject remoteSettingsCallStatus = apiChannel.updateRemoteControlSettings(remoteSettingsJSON, apiKey);
			if(remoteSettingsCallStatus==null) {
				throw new DCAPIException("Failed to update RemoteControl Settings", -1l);
			}else {
				logger.log(Level.INFO, "remoteSettingsCallStatus :: "+remoteSettingsCallStatus);
			}
			// An errorMsg in the remote-control reply is only logged; unlike the security step
			// below, it does not stop the update.
			if(remoteSettingsCallStatus.has("errorMsg")) {
				logger.log(Level.SEVERE, "Could not update RemoteControl settings to DC, Exception :: "+remoteSettingsCallStatus.getString("errorMsg"));
			}
			JSONObject securitySettings = new JSONObject();
			securitySettings.put("isClientCertAuthEnabled", updJSON.getBoolean("isClientCertAuthEnabled"));
			securitySettings.put("isStrictHttpsCommEnabled", updJSON.getBoolean("isStrictHttpsCommEnabled"));
			JSONObject securitySettingsCallStatus = apiChannel.updateSecuritySettings(securitySettings, apiKey);
			if(securitySettingsCallStatus!=null && securitySettingsCallStatus.has("errorMsg")) {
				logger.log(Level.SEVERE, "Could not update Security settings to DC, Exception :: "+securitySettingsCallStatus.getString("errorMsg"));
				throw new DCAPIException("Failed to update Security Settings", -1l);
			}
			if(securitySettingsCallStatus==null) {
				throw new DCAPIException("Failed to update security Settings", -1l);
			}
	
			// Refreshes the stored agent bundles so that they reflect the new settings.
			// downloadAgentsFromDC catches its own errors, so a download failure does not change
			// the returned status.
			downloadAgentsFromDC(apiKey);
	
			status = true;
		}catch(DCAPIException dce) {
			logger.log(Level.INFO,"Exception while updating agent settings : "+dce.getMessage());
			dce.printStackTrace();
			throw dce;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Failed to update agent settings");
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	/**
	 * Chooses the DC download URL for this build number from an entry list. A local
	 * conf/dcpluginUpdateDetails.json is used when present; otherwise the remote copy is fetched.
	 * Asset builds compare against the AE_ field names instead of the SDP_ ones.
	 */
	public String getDCDownloadURL() throws DCAPIException, UnknownHostException, Exception
	{
		int sdpVersion = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
		JSONArray sdpBundledVersions = null;
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+"conf"+File.separator+"dcpluginUpdateDetails.json";
		File file = new File(filePath);
		Boolean islocalfile = false;
		if(file.exists()) {
			islocalfile = true;
			sdpBundledVersions = CommonUtil.getInstance().readJSONFile(filePath).getJSONArray("SDPBundledVersion");
		}
		else {
			HttpClient client = new HttpClient();
			GetMethod method = new GetMethod("https://patchdb.vendor.example/crs/dcpluginUpdateDetails.json");
			client.executeMethod(method);
			String responseJSON = method.getResponseBodyAsString();
			JSONObject resp = new JSONObject(responseJSON);
			sdpBundledVersions = resp.getJSONArray("SDPBundledVersion");
		}
		String majorFieldName = "SDP_Supported_Majorversion";
		String minorFieldName = "SDP_Supported_Minorversion";
		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			majorFieldName = "AE_Supported_Majorversion";
			minorFieldName = "AE_Supported_Minorversion";
		}
		String dcUrl =null;
		int max = 0;
		// The first entry whose range contains the build wins. Otherwise the entry with the
		// highest upper bound below the build is kept. Example: build 14300 with entries
		// [14000..14200], [14100..14250] and [14400..-] gives the second URL. "-" marks an open
		// upper bound.
		for(int index=0; index<sdpBundledVersions.length(); index++) {
			JSONObject sdpBundledVersion = (JSONObject) sdpBundledVersions.get(index);
			String minReqVersion = sdpBundledVersion.getString(minorFieldName);
			String maxReqVersion = sdpBundledVersion.getString(majorFieldName);
			if((Integer.parseInt(minReqVersion)<=sdpVersion && "-".equals(maxReqVersion))|| (Integer.parseInt(minReqVersion)<=sdpVersion && (Integer.parseInt(maxReqVersion)>=sdpVersion))) {
				dcUrl = sdpBundledVersion.optString("DCPLUGIN_LargeNL_URL");
				logger.log(Level.INFO,"Getting Large NL download link");
				break;
			}else if(!"-".equals(maxReqVersion) && max < Integer.parseInt(maxReqVersion) && Integer.parseInt(maxReqVersion) < sdpVersion) {
				max = Integer.parseInt(maxReqVersion);
				dcUrl = sdpBundledVersion.optString("DCPLUGIN_LargeNL_URL");
				logger.log(Level.INFO,"Getting Large NL download link");
				continue;
			}
		}
		// A URL from the remote list gets a unique suffix, and a URL from the local file is
		// returned unchanged. When nothing matches, null is returned.
		return (dcUrl!=null && !islocalfile) ? appendUniqId(dcUrl) : dcUrl;
	}

	/**
	 * Uses the same range selection as getDCDownloadURL but reads License_Agreement_Url and adds
	 * no suffix. Any error is logged and ends the search, returning the value picked so far, which
	 * may be null.
	 */
	public String getDCAgreementLink() throws DCAPIException, UnknownHostException, Exception
	{
		String dcUrl = null;
		try {
			int sdpVersion = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
			JSONArray sdpBundledVersions = null;
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+"conf"+File.separator+"dcpluginUpdateDetails.json";
			File file = new File(filePath);
			if(file.exists()) {
				sdpBundledVersions = CommonUtil.getInstance().readJSONFile(filePath).getJSONArray("SDPBundledVersion");
			}
			else {
				HttpClient client = new HttpClient();
				GetMethod method = new GetMethod("https://patchdb.vendor.example/crs/dcpluginUpdateDetails.json");
				client.executeMethod(method);
				String responseJSON = method.getResponseBodyAsString();
				JSONObject resp = new JSONObject(responseJSON);
				sdpBundledVersions = resp.getJSONArray("SDPBundledVersion");
			}
			String majorFieldName = "SDP_Supported_Majorversion";
			String minorFieldName = "SDP_Supported_Minorversion";
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				majorFieldName = "AE_Supported_Majorversion";
				minorFieldName = "AE_Supported_Minorversion";
			}
			int max = 0;
			for(int index=0; index<sdpBundledVersions.length(); index++) {
				JSONObject sdpBundledVersion = (JSONObject) sdpBundledVersions.get(index);
				String minReqVersion = sdpBundledVersion.getString(minorFieldName);
				String maxReqVersion = sdpBundledVersion.getString(majorFieldName);
				if((Integer.parseInt(minReqVersion)<=sdpVersion && "-".equals(maxReqVersion))|| (Integer.parseInt(minReqVersion)<=sdpVersion && (Integer.parseInt(maxReqVersion)>=sdpVersion))) {
					dcUrl = sdpBundledVersion.getString("License_Agreement_Url");
					break;	
				} else if(!"-".equals(maxReqVersion) && max < Integer.parseInt(maxReqVersion) && Integer.parseInt(maxReqVersion) < sdpVersion) {
					max = Integer.parseInt(maxReqVersion);
					dcUrl = sdpBundledVersion.getString("License_Agreement_Url");
					continue;	
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Error while getting DC Agreement Link: "+e.getMessage());
		}
		logger.log(Level.INFO,"DC Agreement Link: "+dcUrl);
		return dcUrl;
	}
	
	/**
	 * Flattens every object in SupportedUEMSProducts into one JSONObject of string values, where
	 * later entries overwrite earlier entries with the same key. Returns null when the array is
	 * empty or reading it fails.
	 */
	public JSONObject getUEMProdsCompatibilityVersion() throws DCAPIException, UnknownHostException, Exception
	{
		JSONObject uemProdsVerComp = null;
		try {
			JSONArray uemProdsVerCompResp = null;
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+"conf"+File.separator+"dcpluginUpdateDetails.json";
			File file = new File(filePath);
			if(file.exists()) {
				uemProdsVerCompResp = CommonUtil.getInstance().readJSONFile(filePath).getJSONArray("SupportedUEMSProducts");
			}
			else {
				HttpClient client = new HttpClient();
				GetMethod method = new GetMethod("https://patchdb.vendor.example/crs/dcpluginUpdateDetails.json");
				client.executeMethod(method);
				String responseJSON = method.getResponseBodyAsString();
				JSONObject resp = new JSONObject(responseJSON);
				uemProdsVerCompResp = resp.getJSONArray("SupportedUEMSProducts");
			}
			for(int index=0; index<uemProdsVerCompResp.length(); index++) {
				JSONObject uemProdsVerCompRespJson = (JSONObject) uemProdsVerCompResp.get(index);
				for(String key : uemProdsVerCompRespJson.keySet()) {
					if(uemProdsVerComp==null) {
						uemProdsVerComp = new JSONObject();
					}
					uemProdsVerComp.put(key, uemProdsVerCompRespJson.getString(key));
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Error while getting UEM products version compatibility : "+e.getMessage());
		}
		logger.log(Level.INFO,"UEM products version compatibility : "+ (uemProdsVerComp!=null ? uemProdsVerComp.toString() : "null"));
		return uemProdsVerComp;
	}
	
	/**
	 * Appends "-yyyy-MM-dd-HH-mm-ss-NNNNN" using local time. The random part lies in 10000..99999,
	 * because Math.random() in [0,1) times 90000, plus 10000, is truncated to an int.
	 */
	private String appendUniqId(String dcUrl) throws Exception {
		int min = 10000;
        int max = 99999;
		int randomNum = (int) (Math.random() * (max - min + 1) + min);
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");  
		LocalDateTime now = LocalDateTime.now(); 
		String dcDownloadUrl = dcUrl + "-" + dtf.format(now) + "-" + randomNum;
		logger.log(Level.INFO,"Unique DC Download URL : "+dcDownloadUrl);
		return dcDownloadUrl;
	}
	
	/**
	 * Returns fixed relative paths that map each platform to a DCActions.do download action.
	 */
	public JSONObject getDCAgentDownloadLinksAsJSON() throws Exception{
		JSONObject resp = new JSONObject();
		DCCommonUtil.getInstance().getDCAppURL();
		resp.put("windows_agent", "/DCActions.do?action=download_windows_agent");
		resp.put("linux_agent", "/DCActions.do?action=download_linux_agent");
		resp.put("mac_agent", "/DCActions.do?action=download_mac_agent");
		return resp;
	}
	
	public boolean isDCConfigured() throws Exception {
		return isDCConfigured(true);
	}
	
	/**
	 * With connectivity checking, this performs the integration test and the network key
	 * validation, and updates the shared reachability notice. Without it, it only returns the
	 * reachability value last recorded in UEMMetaDataUtil.
	 */
	public boolean isDCConfigured(boolean checkConnectivity) throws Exception {
		if (checkConnectivity) {
			return isDCIntegerated();
		} else {
			return UEMMetaDataUtil.getIsReachable();
		}
	}
	
	/**
	 * Integration counts only when the app is registered and the key validation returns exactly
	 * "true". A null (error), "false" or "invalid_apikey" result marks the service down.
	 */
	private boolean isDCIntegerated()  throws Exception{
		if (!IntegrationUtil.getInstance().isMEAppIntegrated(APPLICATION_DESKTOPCENTRAL)) {
			UEMMetaDataUtil.notifyUEMServiceDown(false);
			return false;
		} else {
			if ("true".equals(requestValidateAPIKey())) {
				UEMMetaDataUtil.notifyUEMServiceUp();
				return true;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(false);
				return false;
			}
		}
	}
	
	/**
	 * The literal-first equals makes a missing DC_MESSAGE parameter yield false instead of
	 * throwing.
	 */
	public Boolean isDCDefaultAgentNowMessageRequired() throws Exception {
		if("DEFAULT_AGENT".equals(DCBundlingUtil.getInstance().getDCParameter(DCBundlingUtil.DC_MESSAGE))){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Builds flags for the default-agent banner. isUnsupportedVersion is set when the DC build is
	 * not compatible. new_agents_required is set when the old Windows count, or failing that the
	 * old SSH count, is above zero. Errors are printed and the flags gathered so far are returned.
	 */
	public JSONObject getDefaultAgentMsgJson() throws Exception{
		JSONObject msgObject = new JSONObject();
		try {
		if(!UEMMetaDataUtil.isUEMCompatible()) {
			msgObject.put("isUnsupportedVersion", true);
		}
		Long windowsCount = null;
		try {
			// A missing or non-numeric parameter counts as no old assets and does not fail the
			// method.
			windowsCount = Long.parseLong(getDCParameter(DCBundlingUtil.OLD_WINDOWS_ASSET_COUNT));
		}catch(Exception e) {
			windowsCount = null;
		}
		if(windowsCount!=null && windowsCount>0L) {
			msgObject.put("new_agents_required", true);
		}
		else {
			Long linuxCount = null;
			try {
				linuxCount = Long.parseLong(getDCParameter(DCBundlingUtil.OLD_SSH_ASSET_COUNT));
			}catch(Exception e) {
				linuxCount = null;
			}
			if(linuxCount!=null && linuxCount>0) {
				msgObject.put("new_agents_required", true);
			}
		}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return msgObject;
	}
	
	public Boolean isDCDeployMessageRequired() throws Exception {
		if("DEPLOY_DC".equals(DCBundlingUtil.getInstance().getDCParameter(DCBundlingUtil.DC_MESSAGE))){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Downloads the Windows, Linux and Mac bundles in sequence. An exception in one platform is
	 * logged and skips the ones after it. A null key makes each download look up its own key.
	 */
	public void downloadAgentsFromDC(String dcApiKey) {
		try {
			logger.log(Level.INFO,"Going to download windows agent...");
			downloadWindowsAgentFromDC(dcApiKey);
			logger.log(Level.INFO,"Going to download linux agent...");
			downloadLinuxAgentFromDC(dcApiKey);
			logger.log(Level.INFO,"Going to download mac agent...");
			downloadMacAgentFromDC(dcApiKey);
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Could not download the agent from DC");
			e.printStackTrace();
		}
	}
	
	public void downloadAgentsFromDC() {
		downloadAgentsFromDC(null);
	}
	
	public void downloadWindowsAgentFromDC(String dcAPIKey) throws Exception {
		downloadWindowsAgentFromDC(dcAPIKey , null);
	}
	
	/**
	 * Fetches the Windows agent zip. It streams either to the servlet response, when one is given,
	 * or to agent/LocalOffice_windows.zip under the server home. The key goes in the Authorization
	 * header, and the target file is created even when the bytes go to the response.
	 */
	public void downloadWindowsAgentFromDC(String dcApiKey, HttpServletResponse response) throws Exception {
		String baseUrl= new DCAPIChannel().getDCBaseURL();
		logger.log(Level.INFO,"Going to download agents from DC...");
		GetMethod get = new GetMethod(baseUrl+"/dcapi/som/agents/download?branchID=1");
		HttpClient client = new HttpClient();
		get.setRequestHeader("Accept", "application/octet-stream");
		if(dcApiKey==null) {
			dcApiKey = new DCAPIChannel().getAPIKeyOfDCForUser();
		}
		get.setRequestHeader("Authorization", dcApiKey);
		get.setRequestHeader("User-Agent", DC_USER_AGENT);
		get.setRequestHeader("Content-disposition", AttachmentUtil.getInstance().getFileName("LocalOffice.zip", DC_USER_AGENT)+ ";");
		client.executeMethod(get);
		InputStream is = get.getResponseBodyAsStream();
		File windowsAgent = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"agent"+File.separator+"LocalOffice_windows.zip");
		if(!windowsAgent.exists()) {
			windowsAgent.createNewFile();
		}
		OutputStream fileStream = null;
		BufferedInputStream inputStream = null;
		try {
			// Content type and cache headers are set before any bytes are written, because the
			// response may commit once the copy starts.
			if(response != null) {
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
			}
			else {
				fileStream = new FileOutputStream(windowsAgent);
			}
			// Copies in 1024-byte chunks until read returns -1. Copy errors are logged and
			// rethrown to the caller.
			inputStream = new BufferedInputStream(get.getResponseBodyAsStream());
			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				fileStream.write(dataBuffer, 0, bytesRead);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Failed to download windows agent");
			throw e;
		}
		finally {
			// Closing the output stream also flushes the file or response. releaseConnection runs
			// whether or not the close succeeded.
			try {
				fileStream.close();
				inputStream.close();
			}catch(Exception e) {
					logger.log(Level.SEVERE,"Failed to close stream");
			}
			get.releaseConnection();
		}
	}
	
	public void downloadLinuxAgentFromDC(String dcApiKey) throws Exception {
		downloadLinuxAgentFromDC(dcApiKey , null);
	}
	
	/**
	 * Same download flow as the Windows agent, with linuxAgent=true and
	 * agent/LocalOffice_linux.zip as the target file.
	 */
	public void downloadLinuxAgentFromDC(String dcApiKey, HttpServletResponse response) throws Exception {
		if(dcApiKey==null) {
			dcApiKey = new DCAPIChannel().getAPIKeyOfDCForUser();
		}
		DCAPIChannel channel = new DCAPIChannel();
		String baseUrl= channel.getDCBaseURL();
		JSONObject linuxSettings = channel.getLinuxAgentSettings(dcApiKey);
		// When the server reports Linux settings as not configured, a default domain
		// "linuxosgroup" with Linux enabled is saved before the download. The channel is renewed
		// before that update is posted.
		if(linuxSettings.has("isLinuxSettingsConfigured")&&Boolean.FALSE.equals(linuxSettings.getBoolean("isLinuxSettingsConfigured"))) {
			logger.log(Level.INFO,"Linux agent has no domain, initiating upate for domain as: linuxosgroup");
			JSONObject defaultDomainJSON = new JSONObject();
			defaultDomainJSON.put("linuxDomainName", "linuxosgroup");
			defaultDomainJSON.put("isLinuxEnabled", Boolean.TRUE);
			channel.renewChannel();
			channel.updateLinuxAgentSettings(defaultDomainJSON, dcApiKey);
		}
		logger.log(Level.INFO,"Going to download agents from DC...");
		GetMethod get = new GetMethod(baseUrl+"/dcapi/som/agents/download?branchID=1&linuxAgent=true");
		HttpClient client = new HttpClient();
		get.setRequestHeader("Accept", "application/octet-stream");
		get.setRequestHeader("User-Agent", DC_USER_AGENT);
		get.setRequestHeader("Authorization", dcApiKey);
		get.setRequestHeader("Content-disposition", AttachmentUtil.getInstance().getFileName("LocalOffice_UEMSLinuxAgent.zip", DC_USER_AGENT)+ ";");
		client.executeMethod(get);
		InputStream is = get.getResponseBodyAsStream();
		File windowsAgent = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"agent"+File.separator+"LocalOffice_linux.zip");
		if(!windowsAgent.exists()) {
			windowsAgent.createNewFile();
		}

		OutputStream fileStream = null;
		BufferedInputStream inputStream = null;
		try {
			if(response != null) {
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
			}
			else {
				fileStream = new FileOutputStream(windowsAgent);
			}
			inputStream = new BufferedInputStream(get.getResponseBodyAsStream());
			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				fileStream.write(dataBuffer, 0, bytesRead);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Failed to download linux agent");
			throw e;
		}
		finally {
			try {
				fileStream.close();
				inputStream.close();
			}catch(Exception e) {
					logger.log(Level.SEVERE,"Failed to close stream");
			}
			get.releaseConnection();
		}
	}
	
	
	public void downloadMacAgentFromDC(String dcApiKey) throws Exception {
		downloadMacAgentFromDC(dcApiKey , null);
	}
	
	/**
	 * Same download flow as the Windows agent, with macAgent=true and agent/LocalOffice_mac.zip as
	 * the target file.
	 */
	public void downloadMacAgentFromDC(String dcApiKey, HttpServletResponse response) throws Exception {
		if(dcApiKey==null) {
			dcApiKey = new DCAPIChannel().getAPIKeyOfDCForUser();
		}
		DCAPIChannel channel = new DCAPIChannel();
		String baseUrl= channel.getDCBaseURL();
		JSONObject macSettings = channel.getMACAgentSettings(dcApiKey);
		logger.log(Level.INFO,"Going to download agents from DC...");
		GetMethod get = new GetMethod(baseUrl+"/dcapi/som/agents/download?branchID=1&macAgent=true");
		HttpClient client = new HttpClient();
		get.setRequestHeader("Accept", "application/octet-stream");
		get.setRequestHeader("User-Agent", DC_USER_AGENT);
		get.setRequestHeader("Authorization", dcApiKey);
		get.setRequestHeader("Content-disposition", AttachmentUtil.getInstance().getFileName("LocalOffice_UEMSMacAgent", DC_USER_AGENT)+ ";");
		client.executeMethod(get);
		InputStream is = get.getResponseBodyAsStream();
		File windowsAgent = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"agent"+File.separator+"LocalOffice_mac.zip");
		if(!windowsAgent.exists()) {
			windowsAgent.createNewFile();
		}

		OutputStream fileStream = null;
		BufferedInputStream inputStream = null;
		try {
			if(response != null) {
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
			}
			else {
				fileStream = new FileOutputStream(windowsAgent);
			}
			inputStream = new BufferedInputStream(get.getResponseBodyAsStream());
			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				fileStream.write(dataBuffer, 0, bytesRead);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Failed to download MAC agent");
			throw e;
		}
		finally {
			try {
				fileStream.close();
				inputStream.close();
			}catch(Exception e) {
					logger.log(Level.SEVERE,"Failed to close stream");
			}
			get.releaseConnection();
		}
	}
	
	

	/**
	 * Stored under the private DC_ERROR name. resetDCParams clears it to "".
	 */
	public void setDCError(String error) throws Exception {
		setDCParameter(DC_ERROR,error);
	}
	
	/**
	 * Gives 0 for NOT_REQUIRED, 1 for DEPLOY_DC and 2 for any other value of DC_MESSAGE.
	 */
	public Integer getCustomerTypeForDC() throws Exception {
		if(getInstance().getDCParameter(DC_MESSAGE).equals("NOT_REQUIRED")) return 0;
		else if(getInstance().getDCParameter(DC_MESSAGE).equals("DEPLOY_DC")) return 1;
		else return 2;
	}
	
	/**
	 * Any OS name that does not contain "windows" in lowercase is reported as "linux".
	 */
	public String getSDPServerOSType() {
		String os_name = System.getProperty("os.name");
		if(os_name.toLowerCase().contains("windows")) {
			return "windows";
		}
		else {
			return "linux";
		}
	}
	
	/**
	 * INSTALLED and SDP_UNSUPPORTED_VERSION both count as deployed. A failure reading the status
	 * is logged and gives false.
	 */
	public boolean isDCDeployed() throws Exception {
		try {
			Integer status = getInstance().getDCStatus();
			if(status == DCBundlingUtil.DC_STATUS_INSTALLED || status == DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION) {
				return true;
			}
			else {
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to find DC status. Internal error");
		}
		return false;
	}
	
	/**
	 * Builds the install-error JSON from DCParameters. There is one section each for disk space,
	 * ports, timeout and integration failure, and each carries "status" "true" or "false".
	 * Localized messages use the current user's resource bundle.
	 */
	public JSONObject getDCErrorsIfAny() throws Exception {
		JSONObject errorJSON = new JSONObject();
		
		JSONObject diskSpaceErrorJSON = new JSONObject();
		
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		if(getInstance().getDCParameter(IS_DISK_SPACE_AVAILABLE).equals("false")) {
			diskSpaceErrorJSON.put("status", "true");
			diskSpaceErrorJSON.put("required_space", getInstance().getDCParameter(DISK_SPACE_REQUIRED));
			diskSpaceErrorJSON.put("free_space", getInstance().getDCParameter(DISK_SPACE_FREE));
			diskSpaceErrorJSON.put("error_message", bnd.getString("sdp.dc.no.diskspace.message",new Object[] {getInstance().getDCParameter(DISK_SPACE_REQUIRED),getInstance().getDCParameter(DISK_SPACE_FREE)}));
		}
		else {
			diskSpaceErrorJSON.put("status", "false");
		}
		errorJSON.put("not_enough_disk_space", diskSpaceErrorJSON);
		
		JSONObject portErrorJSON = new JSONObject();
		
		if(getInstance().getDCParameter(ARE_PORTS_AVAILABLE).equals("false")) {
			portErrorJSON.put("status", "true");
			portErrorJSON.put("ports_available", getInstance().getDCParameter(PORTS_AVAILABLE));
			portErrorJSON.put("ports_not_available",getInstance().getDCParameter(PORTS_NOT_AVAILABLE));
			String portsRequired = getDCParameter(PORTS_REQUIRED);

			// Splits the port list so the message can show the last port on its own.
			// "8020,8383,8027,8028" gives "8020,8383,8027," and "8028". With no comma the whole
			// value becomes the last port and the prefix is "". An empty parameter falls back to
			// that same default list.
			String lastPortRequired = null;
			if(portsRequired==null || "".equals(portsRequired.trim())) {
				portsRequired = "8020,8383,8027,";
				lastPortRequired = "8028";
			}
			else {
				lastPortRequired = portsRequired.substring(portsRequired.lastIndexOf(",")+1);
				portsRequired = portsRequired.substring(0, portsRequired.lastIndexOf(",")+1);
			}
			portErrorJSON.put("error_message", bnd.getString("sdp.dc.ports.unavailable.message",new Object[] {portsRequired, lastPortRequired}));
		}
		else {
			portErrorJSON.put("status", "false");
		}
		errorJSON.put("port_not_available_error", portErrorJSON);
		
		JSONObject timeoutError = new JSONObject();
		if(getInstance().getDCParameter(IS_TIMEOUT).equals("true")) {
			timeoutError.put("status", "true");
		}else {
			timeoutError.put("status", "false");
		}
		errorJSON.put("timeout_error", timeoutError);
		
		JSONObject intFailedError = new JSONObject();
		if(getInstance().getDCParameter(INTEGRATION_FAILED).equals("true")) {
			intFailedError.put("status", "true");
		}else {
			intFailedError.put("status", "false");
		}
		errorJSON.put("integration_error", intFailedError);
		
		return errorJSON;
	}
	
	/**
	 * JSONObject.put with a null value leaves the key out, so a missing count leaves out the
	 * "windows" or "ssh" key.
	 */
	public JSONObject getOldAssetCountForSDP() throws Exception {
		JSONObject json = new JSONObject();
		json.put("windows", getInstance().getDCParameter(OLD_WINDOWS_ASSET_COUNT));
		json.put("ssh", getInstance().getDCParameter(OLD_SSH_ASSET_COUNT));
		return json;
	}
	
	public Object getAgentVersion() {
		return "";
	}

	/**
	 * Startup sync. Customer details are pushed only when the Assets module is on and
	 * IS_OLD_CUSTOMER is "true". The IS_FULL_SYNC_ENABLED flag chooses the mode "3" or the mode
	 * "5" worker, and the mode "4" worker always starts. The workers run in the background and are
	 * not waited for.
	 */
	public void handleDCSyncForStartUp() throws DataAccessException, Exception{
		String apiKey = getDCAPIKey();
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && "true".equals(getDCParameter(DCBundlingUtil.IS_OLD_CUSTOMER))) {
			DCAPIChannel apiChannel = new DCAPIChannel();
			apiChannel.updateSDPCustomerDetailsToDC(apiKey);
		}
		
		if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_FULL_SYNC_ENABLED","DESKTOPCENTRAL"))) {
			DCBundlingThread synchTechThread=new DCBundlingThread("3");
			synchTechThread.start();
		}
		else {
			DCBundlingThread synchBacklog = new DCBundlingThread("5");
			synchBacklog.start();
		}
		DCBundlingThread agentDownloadThread=new DCBundlingThread("4");
		agentDownloadThread.start();
	}
	
	/**
	 * DC_MESSAGE is set to NOT_REQUIRED only when the status is INSTALLED. The other flags are
	 * always set to their no-error values.
	 */
	public void resetDCParams() throws Exception {
		setDCParameter(DCBundlingUtil.DC_ERROR , "");
		if(getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_INSTALLED)) {
			setDCParameter(DCBundlingUtil.DC_MESSAGE,"NOT_REQUIRED");
		}
		setDCParameter(DCBundlingUtil.IS_DISK_SPACE_AVAILABLE, "true");
		setDCParameter(DCBundlingUtil.IS_TIMEOUT,"false");
		setDCParameter(DCBundlingUtil.IS_PROCEED_MANUAL,"false");
		setDCParameter(DCBundlingUtil.ARE_PORTS_AVAILABLE , "true");
	}

	public UserCallState updateSDPUserToDC(String module,Properties props) throws Exception{
		return updateSDPUserToDC(module, props,null);
	}
	
	/**
	 * Pushes one user to the DC plugin servlet and reports the result as a UserCallState. The user
	 * is added to the backlog on every failure path: the server is unreachable, the connection
	 * fails, there is no document, or a non-success status comes back. userDobj, when given, is
	 * what goes to the backlog; otherwise the numeric userID from props is used.
	 */
	public UserCallState updateSDPUserToDC(String module,Properties props,DataObject userDobj) throws Exception{

		UserCallState callState = null;

		try {
			boolean hiddenUser = false;
			String sdp_role = null;

			String dc_role = (String)props.get("role");
			if (props.containsKey("sdpRole")) {
				sdp_role = (String)props.get("sdpRole");
			}
			// Uses only the cached reachability flag, with no network call, so a down server is
			// detected quickly and the user is queued.
			boolean isServerRunning = false;
			long beforeTime = System.currentTimeMillis();
			isServerRunning = DCBundlingUtil.getInstance().isDCConfigured(false);
			long afterTime  = System.currentTimeMillis();
			logger.log(Level.WARNING, "Time taken for checking DCServer running :- "+(afterTime - beforeTime)+" ms");

			if(!isServerRunning) {
				logger.log(Level.WARNING,"----------------------------------------------------");
				logger.log(Level.WARNING,"--    DesktopCentral Server is not running ---------");
				logger.log(Level.WARNING,"----------------------------------------------------");
				callState = UserCallState.FAILURE_BACKLOG;
				UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
				return callState;
			}


			int dcBuildId = UEMMetaDataUtil.getBuildNumber();
			logger.log(Level.WARNING,"DC build version :- "+dcBuildId+" ");

			// DC builds at or above this number count as new. New builds receive sdpRole and a
			// role derived from it; old builds treat hidden users as DCAdmin.
			int thisBuild = 101213809;
			boolean isOldDCBuild;
			if(dcBuildId>=thisBuild) {
				isOldDCBuild = false;
			}
			else {
				isOldDCBuild = true;
			}
			logger.log(Level.WARNING,"Old build :- "+isOldDCBuild+" ");

			// An empty DC role marks a hidden user. On new builds the help desk role then stands
			// in as the DC role, while on old builds dc_role stays empty.
			if(dc_role == null || "".contentEquals(dc_role.trim())) {
				hiddenUser = true;
				if(!isOldDCBuild) {
					dc_role = sdp_role;
				}
			}
			DCCommonUtil dcCommUtil = DCCommonUtil.getInstance();
			String servletUrl = "/servlets/DCPluginServelet";
			String appApiKey = DCCommonUtil.getInstance().getDCApiKey(true);
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "action", "addPlugInUser");
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "operation", module);
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userName", (String) props.get("userName"));
			String userDomain = (String) props.get("userDomain");
			if (userDomain != null && !userDomain.equals("")) {
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain", userDomain);
			} else {
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain", "-");
			}

			// Credential and profile fields are sent only for saving modules. delete_tech_details,
			// disableLogin, delete and move_tech_to_requester send just the identity, userID and
			// callback.
			if (module != null && !module.equalsIgnoreCase("delete_tech_details")
					&& !module.equalsIgnoreCase("disableLogin") && !module.equalsIgnoreCase("delete") && !module.equalsIgnoreCase("move_tech_to_requester")) {
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "password", (String) props.get("password"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "salt", String.valueOf(props.get("salt")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bpassword",
						(String)props.get("bpassword"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bsalt", String.valueOf(props.get("bsalt")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "algorithm",
						String.valueOf(props.get("algorithm")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "createdtime",
						String.valueOf(props.get("createdtime")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "email", String.valueOf(props.get("email")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "phNumber",
						String.valueOf(props.get("phNumber")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "oldDomainName",
						String.valueOf(props.get("oldDomainName")));
				if(hiddenUser) {
					servletUrl = dcCommUtil.addRequestParameter(servletUrl, "isHiddenUser","true");
					if(isOldDCBuild) {
						servletUrl = dcCommUtil.addRequestParameter(servletUrl, "role", "DCAdmin");
						servletUrl = dcCommUtil.addRequestParameter(servletUrl, "isHiddenUser","true");
					}
				}
				if(!isOldDCBuild) {
					servletUrl = dcCommUtil.addRequestParameter(servletUrl, "sdpRole",sdp_role);
				}
				// Trace: an old build with a hidden user gets role=DCAdmin only. An old build with
				// a visible user gets its DC role. A new build always gets both sdpRole and role,
				// which for a hidden user equals sdpRole.
				if((isOldDCBuild && !hiddenUser) || !isOldDCBuild) {
					servletUrl = dcCommUtil.addRequestParameter(servletUrl, "role",dc_role);
				}
			}
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userID", String.valueOf(props.get("userID")));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "CallbackURL",
					"/servlets/DCPluginServelet?action=addDCLogin&userID=" + props.get("userID"));

			String contentType = "text/xml; charset=\"UTF-8\"";

			URLConnection urlConn;
			Document doc = null;

			// A connection or parse failure queues the user and throws. The outer catch below then
			// queues the user again and returns callState, which is still null.
			try {
				urlConn = DCCommonUtil.getInstance().createSDPURLConnection(servletUrl,
						contentType, true, true, true, appApiKey);
				doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			}catch(Exception exp) {
				logger.log(Level.SEVERE,"DC unable to process our request");
				if(userDobj==null) {
					UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
				}
				else {
					UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
				}
				throw new Exception("Response from Dc server throws exception");
			}

			if (doc == null) {
				logger.log(Level.WARNING, "User sync encountered an error. Adding to backlog.");
				if(userDobj==null) {
					UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
				}
				else {
					UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
				}
				callState = UserCallState.FAILURE_BACKLOG;
				return callState;
			}

			Element root = doc.getDocumentElement();

			String status;
			NodeList list = root.getElementsByTagName("DCStatus");

			// Every DCStatus element that carries a status attribute overwrites callState, so the
			// last one wins. Without such elements the method returns null.
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if(node.getAttributes().getNamedItem("status") == null) {
					continue;
				}
				
				status = node.getAttributes().getNamedItem("status").getNodeValue();
				logger.log(Level.INFO, "status :: " + status);

				// Success is recognised by the literal "sucess", compared without regard to case.
				if (status != null && status.equalsIgnoreCase("sucess")) {
					logger.log(Level.WARNING,"Sucrssfully Update the userdetails to   DCServer  ");
					callState = UserCallState.SUCCESS;
				} else if (status != null && status.equalsIgnoreCase("failure")) {
					String errorCode = node.getAttributes().getNamedItem("errorcode").getNodeValue();
					logger.log(Level.INFO, "Error Code in Tech syc : " + errorCode);
					// Error code 2002 stops further syncing and does not queue the user. Any other
					// failure code, or any unknown status, queues the user.
					if ("2002".equals(errorCode)) {
						logger.log(Level.WARNING, "Error code 2002. Integrated SDP to DC server, sync inturrupted.");
						callState = UserCallState.FAILURE_STOPSYNC;
					} else {
						logger.log(Level.WARNING, "User sync encountered an error. Adding to backlog.");
						if(userDobj==null) {
							UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
						}
						else {
							UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
						}
						callState = UserCallState.FAILURE_BACKLOG;
					}
				} else {
					new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					if(userDobj==null) {
						UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
					}
					else {
						UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
					}
					callState = UserCallState.FAILURE_BACKLOG;

				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while synching technician. Adding to back log.:: ");
			if(userDobj==null) {
				UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
			}
			else {
				UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
			}
		}
		return callState;
	}
	
	
	/**
	 * Results of updateSDPUserToDC. FAILURE_BACKLOG means the user was queued for a retry, and
	 * FAILURE_STOPSYNC means syncing should stop.
	 */
	public enum UserCallState {
		SUCCESS, FAILURE_NOBACKLOG, FAILURE_BACKLOG, FAILURE_STOPSYNC
	}
	
	/**
	 * Expects server_name, server_port, api_key and is_https. getString throws JSONException when
	 * any of them is missing. is_https "true" selects https and any other value selects http.
	 * Plugin mode is set to "true" after the server info is saved.
	 */
	public void addOrUpdateDCServerSettings(HttpServletRequest request , JSONObject dcSettings) throws Exception{
		String serverName = dcSettings.getString("server_name");
		String port = dcSettings.getString("server_port");
		String apiKey = dcSettings.getString("api_key");
		String httpsMode = dcSettings.getString("is_https");
		String serverProtocol = "http";
		if("true".equals(httpsMode)) {
			serverProtocol = "https";
		}
		updateSDPServerInfo(request, serverName, port, serverProtocol, apiKey);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_PLUGIN_MODE", "DESKTOPCENTRAL", "true");
	}

	/**
	 * Returns null when the stored key cannot be read, so callers must handle a missing key.
	 */
	public static String getDCAPIKey() {
		String apiKey = null;
		try {
			apiKey = DCCommonUtil.getInstance().getDCApiKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apiKey;
	}
	
	/**
	 * This method will check whether SDP server is connected to DC server or not
	 */
	public boolean testDCConnection() throws Exception {

		// When the app is not integrated, it returns false before any network call, and the early
		// return skips the up/down notification below. Otherwise any ServerStatus element with
		// status "running" makes it true.
		String servletUrl = "/DCRequestServlet";
		boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated(APPLICATION_DESKTOPCENTRAL);
		String appApiKey = "";
		if(isDCIntegrated) {
			appApiKey = DCCommonUtil.getInstance().getDCApiKey();
		}
		String url = servletUrl + "?action=" + "isServerRunning";
		URLConnection urlConn;
		boolean isServerRunning = false;
		try {
			if(!isDCIntegrated){
				return isDCIntegrated;
			}
			else {
				String contentType = "text/xml; charset=\"UTF-8\"";
					urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url, contentType, true, true, true, appApiKey);
					Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
					Element root = doc.getDocumentElement();
					NodeList list = root.getElementsByTagName("ServerStatus");
					for (int i = 0; i < list.getLength(); i++) {
						Node node = list.item(i);
						NamedNodeMap map = node.getAttributes();
						Node statusNode = map.getNamedItem("status");
						String statusValue = statusNode.getNodeValue();
						if (statusValue != null && statusValue.equals("running")) {
							isServerRunning = true;
						}
					}
			}
		} catch (SSLHandshakeException hex) {
			hex.printStackTrace();
			isServerRunning = false;
			throw new Exception(hex.getMessage());
		} catch (MalformedURLException malEx) {
			isServerRunning = false;
		} catch (ConnectException conEx) {
			isServerRunning = false;
		} catch (FileNotFoundException fnfEx) {
			isServerRunning = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			isServerRunning = false;
		}
		
		if (isServerRunning) {
			UEMMetaDataUtil.notifyUEMServiceUp();
		} else {
			UEMMetaDataUtil.notifyUEMServiceDown(false);
		}

		return isServerRunning;
	}
	
	/**
	 * Returns "invalid_apikey", "success" or "failure". An explicit "false" from key validation,
	 * or a DCAPIException while connecting, gives invalid_apikey. A null validation result,
	 * meaning an error, does not stop the server-status check.
	 */
	public String validateDCServerSettings(String appProtocol, String appServerName, String appServerPort, String apiKey) throws Exception {

		String servletUrl = "/DCRequestServlet";
		String url = servletUrl + "?action=" + "isServerRunning";
		boolean isDCServerRunning = false;
		String isAPIValid = requestValidateAPIKey(appProtocol, appServerName, appServerPort, "/DCRequestServlet?action=validateAPIkey", apiKey.trim());
		if(isAPIValid!=null && isAPIValid.equalsIgnoreCase("false")){
			return "invalid_apikey";
		}
		String contentType = "text/xml; charset=\"UTF-8\"";
		URLConnection urlConn = null;
		try {
			urlConn = DCCommonUtil.getInstance().createSDPURLConnection(appProtocol, appServerName, appServerPort, url, contentType, true, true, true, apiKey.trim());
		}catch(DCAPIException dce) {
			logger.log(Level.INFO,"Exception while validating DCServer settings : "+dce.getMessage());
			return "invalid_apikey";
		}
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("ServerStatus");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			String statusValue = statusNode.getNodeValue();
			if (statusValue != null && statusValue.equals("running")) {
				isDCServerRunning = true;
			}
		}
		if (isDCServerRunning) {
			return "success";
		} else {
			return "failure";
		}
	}
	
	/**
	 * Returns "true" or "false" from the last APIStatus element, "invalid_apikey" when the
	 * connection raises DCAPIException, and null on any other error or when no element is found. A
	 * null url or apiKey falls back to the validateAPIkey servlet path or the stored DC key.
	 */
	public String requestValidateAPIKey(String protocol,String host,String port,String url,String apiKey) {
		String isVaildKey = null;
		try {
			if(url==null) {
				url = "/DCRequestServlet?action=validateAPIkey";
			}
			
			if(apiKey==null){
				apiKey = DCCommonUtil.getInstance().getDCApiKey();
			}
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = null;
			try {
				urlConn = DCCommonUtil.getInstance().createSDPURLConnection(protocol, host, port, url, contentType, true, true, true, apiKey);
			}catch(DCAPIException dce) {
				logger.log(Level.INFO,"Exception while validating DCServer settings : "+dce.getMessage());
				return "invalid_apikey";
			}
			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("APIStatus");

			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status");
				String statusValue = statusNode.getNodeValue();
				if (statusValue != null && statusValue.equalsIgnoreCase("Success")) {
					isVaildKey = "true";
				} else if (statusValue != null && statusValue.equalsIgnoreCase("Failed")) {
					isVaildKey = "false";
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,"Exception while trying validating API Key " + ex);
		}
		return isVaildKey;
	}
	
	/**
	 * Registers a DC server on this host from an incoming request. It takes the local host name
	 * and the https.port value from websettings.conf, defaulting to 8383. If the file exists but
	 * has no https.port, serverPort becomes null and the request ends in the failure reply. The
	 * key comes from the apiKey header, or from the parameter of the same name for older callers.
	 */
	public boolean updateDCServerInfo(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException, Exception {

		String serverName = InetAddress.getLocalHost().getHostName();
		File dcPortFile = null;
		if (new File(DC_CONF_LOC).exists()) {
			dcPortFile = new File(DC_CONF_LOC + File.separator + "websettings.conf");
		} else if (new File(UEM_CONF_LOC).exists()) {
			dcPortFile = new File(UEM_CONF_LOC + File.separator + "websettings.conf");
		}
		String serverPort = "8383";
		if (dcPortFile.exists()) {
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(dcPortFile);
				props.load(fis);
				serverPort = props.getProperty("https.port");
				logger.log(Level.INFO,"Got ittt");
			} catch (Exception readEx) {
				logger.log(Level.WARNING,"Caught exception while reading desktop central properties from file: "+ dcPortFile, readEx);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception closeEx) {
					closeEx.printStackTrace();
				}
			}
		}
		String serverProtocol = "https";
		String apiKey = request.getHeader("apiKey");
		if(apiKey==null) {
			logger.log(Level.INFO,"Got through older flow!");
			apiKey = request.getParameter("apiKey");
		}
		// The entered values go into the static override map before the test and stay there
		// whether or not the test succeeds.
		overRideDCConfigurationForUIOperation("SERVER", serverName);
		overRideDCConfigurationForUIOperation("PORT", serverPort);
		overRideDCConfigurationForUIOperation("API_KEY", apiKey);

		String server_check = testConnection(APPLICATION_DESKTOPCENTRAL, serverName, serverPort, serverProtocol, apiKey);
		// Only a "success" test with all three connection values present saves the settings.
		// Either way a small XML result is written and the writer is closed.
		if(server_check != null && server_check.equalsIgnoreCase("success") && serverName != null && serverPort != null && serverProtocol != null) {
			updateSDPServerInfo(request, serverName, serverPort, serverProtocol, apiKey);
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<Result>Success</Result>");
			out.close();
			return true;
		}
		else {
			PrintWriter out = response.getWriter();
			response.setContentType("text/xml");
			out.print("<Result>Failure</Result>");
			out.print("<Error>Required parameters not passed</Error>");
			out.close();
			return false;
		}
		
	}
	
	/**
	 * Registers or updates the DC integration. It builds a service JSON with one "Basic" action
	 * that holds the server URL and the key as accesstoken. Existing service and action IDs are
	 * included so the save updates them instead of creating new ones. The product name is fixed to
	 * ENDPOINT_CENTRAL and the product is marked running.
	 */
	public static void updateSDPServerInfo(HttpServletRequest request, String serverName, String serverPort, String serverProtocol, String dcAPIKey) throws Exception{
		
		SDResourceBundle bnd = new SDResourceBundle(request);
		String manageContent = bnd.getString("sdp.admin.dcserversettings.defaultpage");
		String marketingcontent = bnd.getString("sdp.admin.dcserversettings.marketingpage");

		JSONObject globalConfig = new JSONObject().put("parameter", "UEM_product");
		globalConfig.put("category", "UEMPRODUCTS");
		globalConfig.put("paramvalue", ENDPOINT_CENTRAL);

		JSONObject inputData = new JSONObject();
		inputData.put("globalConfig", globalConfig);

		Long actionId = IntegrationUtil.getInstance().getActionID("Basic", IntegrationUtil.getInstance().getServiceID(APPLICATION_DESKTOPCENTRAL));

		JSONObject action = new JSONObject();
		JSONObject requestParameters = new JSONObject().put("http_method", "POST");
		requestParameters.put("url", serverProtocol + "://" + serverName + ":" + serverPort);
		JSONObject request_config = new JSONObject().put("request_params", requestParameters);
		JSONObject auth_details = new JSONObject().put("auth_mechanism", "Basic");
		auth_details.put("accesstoken", dcAPIKey);
		request_config.put("auth_details", auth_details);

		action.put("request_configs", request_config);
		if (actionId != null) {
			action.put("id", actionId);
		}
		action.put("auth_details", auth_details);
		action.put("isEnabled", true);
		action.put("name", "Basic");
		action.put("description", "Authentication Info for UEM Products");

		JSONArray actionArray = new JSONArray();
		actionArray.put(action);
		inputData.put("actions", actionArray);
		inputData.put("name", "UEM Products");
		
		//Update UEM Product name and point global config JSON to this UEM Product name
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("UEM_product", "UEMPRODUCTS", ENDPOINT_CENTRAL);
		
		Long serviceID = IntegrationUtil.getInstance().getServiceID(APPLICATION_DESKTOPCENTRAL);
		if (serviceID != null) {
			inputData.put("id", serviceID);
		}
		IntegrationUtil.getInstance().saveServiceDetails(inputData, serviceID);
		DCBundlingUtil.getInstance().markUEMProductAsRunning(ENDPOINT_CENTRAL);
		// Resetting this static flag lets DCAPIChannel sync the admin again against the newly
		// saved server.
		DCAPIChannel.isAdminSynched = false;

	}

	public static void addOrUpdateDCPluginOption(String isDCPluginMode) throws Exception {
		ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_PLUGIN_MODE", isDCPluginMode);
	}
	
	/**
	 * Builds the addConfig servlet query that tells the DC server how to reach this application.
	 * Calling it generates a fresh technician API key through getDCTechAPIKey, so the key
	 * previously given to DC stops being current.
	 */
	public StringBuffer getServerConfigURL() throws Exception{
		StringBuffer url;
		String servletUrl = "/DCRequestServlet?action=addConfig";
		url = new StringBuffer(servletUrl);
		url.append("&serverProtocol=");
		url.append(ServiceDeskUtil.getInstance().getScheme());
		url.append("&serverName=");
		
		String sdUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
		String port = "";
		// Everything after the last colon becomes the port. For a web URL ending in ":8080",
		// serverPort is "8080" and the part before the last colon is sent as serverName.
		if(sdUrl.lastIndexOf(":")>-1) {
		    port = sdUrl.substring( sdUrl.lastIndexOf(":")+1);
			sdUrl = sdUrl.substring(0, sdUrl.lastIndexOf(":"));
		}

		url.append(sdUrl);
		url.append("&serverPort=");
		url.append(port);
		url.append("&productName=");
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			url.append("SDP");
		} else {
			url.append("AE");
		}
		url.append("&sdpAuthKey=");
		String apiKey = DCBundlingUtil.getInstance().getDCTechAPIKey();
		url.append(apiKey);

		return url;
	}

	/**
	 * True when any ServerStatus element reports "success". All errors are logged and give false.
	 */
	public static boolean updateSDPServerConfigToDC(StringBuffer url) {
		boolean dcConfigSaved = false;
		try {
			String contentType = "text/xml; charset=\"UTF-8\"";
			String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url.toString(),
					contentType, true, true, true, appApiKey);
			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());

			Element root = doc.getDocumentElement();
			String status;
			NodeList list = root.getElementsByTagName("ServerStatus");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				status = node.getAttributes().getNamedItem("status").getNodeValue();
				if (status.equals("success")) {
					dcConfigSaved = true;
				}
			}
			if (!dcConfigSaved) {
				logger.log(Level.INFO,"Unknown error while trying to save SDP details in DC");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO,"Exception while trying to save SDP details in DC " + ex.getMessage());
		}
		return dcConfigSaved;
	}

	/**
	 * Used by updateDCServerInfo. For the DC application name it validates the key and then checks
	 * the server status, returning invalid_apikey, "false" when the connection raises
	 * DCAPIException, success or failure. For any other name invokeServlet stays "", so the
	 * generic check is skipped and "failure" is returned.
	 */
	public String testConnection(String appName, String appServerName, String appServerPort, String appProtocol, String apiKey)
			throws Exception {

		boolean isServerRunning = false;
		String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
		String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
		TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
		Properties sysProp = trayIconInfoParser.getSystemInfo();
		String sdpProtocol = (String) sysProp.get("RequestScheme");
		String sdpPort = (String) sysProp.get("WebPort");
		String sdpServerName = InetAddress.getLocalHost().getHostName();
		String invokeServlet = "";
			
		if (appName.equalsIgnoreCase(APPLICATION_DESKTOPCENTRAL)) {
			
			String isAPIValid = requestValidateAPIKey(appProtocol, appServerName, appServerPort, "/DCRequestServlet?action=validateAPIkey", apiKey.trim());
			if(isAPIValid!=null && isAPIValid.equalsIgnoreCase("false")){
				return "invalid_apikey";
			}
			
			String servletUrl = "/DCRequestServlet";
			String url = servletUrl + "?action=" + "isServerRunning";
			boolean isDCServerRunning = false;
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = null;

			try {
				urlConn = DCCommonUtil.getInstance().createSDPURLConnection(appProtocol, appServerName, appServerPort, url,
						contentType, true, true, true, apiKey.trim());
			} catch (DCAPIException dce) {
				logger.log(Level.INFO, "Invalid api Key");
				return "false";
			}

			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("ServerStatus");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status");
				String statusValue = statusNode.getNodeValue();
				if (statusValue != null && statusValue.equals("running")) {
					isDCServerRunning = true;
				}
			}
			if (isDCServerRunning) {
				return "success";
			} else {
				return "failure";
			}

		}

		if (!"".equals(invokeServlet)) {
			HttpClient httpClient = new HttpClient();
			HttpMethod method = new GetMethod(invokeServlet);

			try {
				method.setFollowRedirects(false);
				httpClient.executeMethod(method);
				String outStr = method.getResponseBodyAsString();
				logger.log(Level.FINE,"output string from other ME servers ::" + outStr);
				if ((outStr.contains("Successfully Configured.")) || (outStr.contains("Successfully connected to the server !!")) || (outStr.contains("Successfully connected to the OpManagerCentral server !!"))) {
					isServerRunning = true;
				}
			} catch (SSLHandshakeException hex) {
				hex.printStackTrace();
				isServerRunning = false;
				throw new Exception(hex.getMessage());
			} catch (MalformedURLException malEx) {
				isServerRunning = false;
			} catch (ConnectException conEx) {
				isServerRunning = false;
			} catch (FileNotFoundException fnfEx) {
				isServerRunning = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				isServerRunning = false;
			} finally {
				method.releaseConnection();
			}
		}
		if (isServerRunning) {
			return "success";
		} else {
			return "failure";
		}

	}
	
	/**
	 * Collects the login-page flags: key validity, whether the server is running, integration,
	 * compatibility, and the user's DC role when an account is given. isAPIKeyValid stays JSON
	 * null unless validation returns a value. A failure in the checks leaves their defaults, and
	 * an outer failure adds isEnableDCLogin false.
	 */
	public JSONObject getDCLoginDetails(Long acctID){
		JSONObject toReturn = new JSONObject();
		try{
			boolean isServerRunning = false;
			String isAPIKeyValid = null;
			toReturn.put("isAPIKeyValid", JSONObject.NULL);
			try{
				isAPIKeyValid = requestValidateAPIKey();
				isServerRunning = testDCConnection();
			}catch(Exception ex) {
				logger.log(Level.WARNING, "Exception ", ex);
			}
				String dcRole=null;
				if(acctID!=null){
					dcRole = DCBundlingUtil.getInstance().getDCRolesForUser(acctID);
					toReturn.put("dcRole",dcRole);
				}
				boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated(APPLICATION_DESKTOPCENTRAL);
				toReturn.put("isDCIntegrated", isDCIntegrated);
				String isDCCompatable = String.valueOf(UEMMetaDataUtil.isUEMCompatible());
				toReturn.put("isDCCompatable", isDCCompatable);
				toReturn.put("isDCServerRunning", isServerRunning);

				if(isAPIKeyValid != null){
					toReturn.put("isAPIKeyValid", isAPIKeyValid);
				}
			
			
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception ", e);
			toReturn.put("isEnableDCLogin", false);
		}
		return toReturn;
	}
	
	public String requestValidateAPIKey() {
		return requestValidateAPIKey(null , null , null , null , null); 
	}
	
	/**
	 * Finds the account's role under this AAA service whose name is DCAdmin or DCGuest, with a
	 * condition on AaaRoleToCategory.ROLE_ID. Returns the first matching role name, or null when
	 * the account has neither.
	 */
	public String getDCRolesForUser(Long acctID) throws Exception {
		logger.entering("AssociateRoleAction", "getDCRolesForUser", acctID);
		Hashtable<Long, Long> toReturn = new Hashtable<>();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Join join = new Join("AaaRole", "SDAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1);
		sq.addJoin(join);

		String[] baseTableColumns1 = { "ROLE_ID" };
		String[] referencedTableColumns1 = { "ROLE_ID" };
		Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, 1);
		sq.addJoin(join1);

		Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, 0);
		crit = crit.and(serviceIDCrit);
		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 1);
		crit = crit.and(criteria);
		Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), DCBundlingUtil.DC_ROLES, 8);
		crit = crit.and(sdAppRoleCrit);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);

		String roleName=null;

		if (userRoles.size("AaaRole") > 0) {
			Row row = userRoles.getRow("AaaRole");
			roleName = (String) row.get("NAME");
		}
		logger.exiting("AssociateRoleAction", "getDCRolesForUser", roleName);
		return roleName;

	}
	
	public static void overRideDCConfigurationForUIOperation(String key , String value) {
		dcUIConfigurationHolderForHTTPs.put(key, value);
	}
	
	public static String getOverridenDCConfigurationForUIOperation(String key) {
		return dcUIConfigurationHolderForHTTPs.get(key);
	}
	
	public static void removeOverriddenDCConfigurationValues() {
		dcUIConfigurationHolderForHTTPs.clear();
	}
	
	/**
	 * True while any UI override is held, until removeOverriddenDCConfigurationValues clears the
	 * map.
	 */
	public static boolean isDCConfigurationValueOverriddenForUI() {
		return !dcUIConfigurationHolderForHTTPs.isEmpty();
	}
	
	/**
	 * This method will return the technician name of SDP for corresponding technician ids in DC
	 * @param techIdArray, array of technician id 
	 * @return List, list of technician details (returns rows of AaaLogin table)
	 */
	public List getSDPLoginName(String[] techIdArray){
		// Returns an empty list when the plugin is disabled or the query fails, so callers cannot
		// tell those cases apart from no matches.
		List userDetailsList = new ArrayList();
		try{
			boolean isDCServerAndPlugInEnabled = DCPluginUtil.getInstance().isDCSeverAndPluginEnabled();
			if(!isDCServerAndPlugInEnabled){
				return userDetailsList;
			}
			
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techIdArray, 8);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			if(userNameDO.size("AaaLogin") > 0){
				Iterator itr = userNameDO.getRows("AaaLogin");
				while(itr.hasNext()){
					Row aaaloginRow = (Row) itr.next();
					userDetailsList.add(aaaloginRow);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return userDetailsList;
	}
	
	/**
	 * Sends each AaaLogin row to updateSDPUserToDC with only userID, name and domain. Deleting
	 * modules need no credentials, and the returned states are not checked. Nothing is sent when
	 * the plugin is off or the license is MSP.
	 */
	public void deleteUserDetails(List<Row> userDetailsList , String module){
		try{
			if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled() || ServiceDeskUtil.isMSPLicense()){
				return;
			}
			boolean isDCCompatable = UEMMetaDataUtil.isUEMCompatible();
			if(isDCCompatable){
				logger.log(Level.INFO, " deleteUserDetails DC Server incompatable found **** ");
			}
			for (int i = 0; i < userDetailsList.size(); i++) {
				Row aaaLogInRow = userDetailsList.get(i);
				Properties props = new Properties();
				props.put("userID", aaaLogInRow.get("USER_ID"));
				props.put("userName", aaaLogInRow.get("NAME"));
				props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));
				UserCallState callState = updateSDPUserToDC(module, props);
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception ", e);
		}	
	}
	
	/**
	 * Applies the license only to the DC entry in the map and copies its outcome into request
	 * attributes. When no outcome was set, they default to "true" and "Successfully upgraded".
	 */
	public HashMap applyLicenseDependentPluginServers(HttpServletRequest request , HashMap map){
		logger.log(Level.INFO, "applyLicenseDependentPluginServers() map {0} ", map);
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext()){
			String serviceName = (String) itr.next();
			if(APPLICATION_DESKTOPCENTRAL.equals(serviceName)){
				Properties props = (Properties)map.get(serviceName);
				props = applyPluginLicense(request , props);
				request.setAttribute(STATUS, props.getProperty(STATUS, "true"));
				request.setAttribute(STATUS_MESSAGE, props.getProperty(STATUS_MESSAGE, "Successfully upgraded"));
				map.put(serviceName, props);
			}
		}
		return map;
	}
	
	/**
	 * Uploads DCCommonUtil.DC_LICENSE_FILE to the DC operations servlet and parses the XML reply
	 * into STATUS and STATUS_MESSAGE. A failed connection test records a false status and a
	 * message, but the upload is still attempted, and the parsed reply then overwrites both
	 * values.
	 */
	public Properties applyPluginLicense(HttpServletRequest request,Properties prop){
		String fileName = DCCommonUtil.DC_LICENSE_FILE;
		InputStream in = null;
		try{
			boolean isDCServerRunning = testDCConnection();
			if(!isDCServerRunning){
				prop.setProperty(STATUS, "false");
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.dcconfig.connection.error.message");
				prop.setProperty(STATUS_MESSAGE, "<li>"+message+"</li>");
			}
			String uri = "/servlets/DCOperationsServlet?operation=applyLicense&SaveLicenseFile=true";
			uri = uri + "&fileName="+URLEncoder.encode(fileName,"UTF-8");
			String urlString = uri;

			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection conn = DCCommonUtil.getInstance().createSDPURLConnection(urlString, contentType, true, true, true, getDCAPIKey());
			OutputStream ostr = conn.getOutputStream();

			DataOutputStream writer = null;
			BufferedInputStream rd = null;
			// Copies the license file in 10 KB chunks and flushes after each one. A read or write
			// error marks STATUS false and goes on to read whatever reply comes back.
			try{
				InputStream fis = new FileInputStream(new File(fileName));
				rd = new BufferedInputStream(fis);
				writer = new DataOutputStream(ostr);
				byte input[] = new byte[1024*10];
				for (;;) {
					int k = rd.read(input, 0, 10240);
					if (k == -1) {
						break;
					}
					writer.write(input, 0, k);
					writer.flush();
				}
			}catch(Exception exc){
				exc.printStackTrace();
				prop.setProperty(STATUS, "false");
			}finally{
				try{
					if(writer!=null){
						writer.close();
					}
					if(rd!=null){
						rd.close();
					}
				}catch(Exception exce){
					exce.printStackTrace();
				}
			}

			logger.log(Level.WARNING, " connection content length... " +conn.getHeaderField("Content-Length"));
			logger.log(Level.WARNING, " connection content ... " +conn.getContentType());
			BufferedReader rd1 = null;
			String line="";
			// Reply lines are joined without separators before parsing, which is harmless for the
			// XML parser.
			try{
				rd1 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String s = null;
				while ((s = rd1.readLine()) != null) {
					line = line+s;
				}
				rd1.close();
			}catch(Exception exec){
				exec.printStackTrace();
			}finally{
				if(rd1!=null){
					rd1.close();
				}
			}
			prop = getLicenseStatus(line, prop);
		}catch(Exception e){
			logger.log(Level.WARNING, " errorMsg... " +e.getMessage(), e);
			prop.setProperty(STATUS, "false");

			// When the message contains "Connection refused", the thread waits 5 seconds before
			// returning.
			if(e.getMessage() != null && e.getMessage().indexOf("Connection refused")!=-1){
				try{
					Thread.sleep(5000L);
				}catch(Exception te){
					te.printStackTrace();
				}
			}
		}
		finally{
			try{
				if(in!=null){
					in.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return prop;
	}
	
	/**
	 * Flattens the operation element's children into a map. STATUS is "true" only when
	 * operationstatus is exactly "Success", and the message text is copied as-is.
	 */
	private Properties getLicenseStatus(String line,Properties prop) throws Exception{
		logger.log(Level.INFO,"getLicenseStatus() properties {0} ",prop);
		logger.log(Level.INFO,"getLicenseStatus() line {0} ",line);
		Document doc = getXMLDoc(line);

		NodeList nodeLst = doc.getElementsByTagName("operation");
		LinkedHashMap responseDetailsMap = new LinkedHashMap();
		responseDetailsMap = getNodeList(nodeLst, responseDetailsMap, true);
		logger.log(Level.INFO,"getLicenseStatus() responseDetailsMap {0} ",responseDetailsMap);
		String statusValue = (String)responseDetailsMap.get("operationstatus");
		String statusMessageValue = (String)responseDetailsMap.get("message");
		boolean status = false;
		if(statusValue!=null && statusValue.equals("Success")){
			status = true;
		}

		if(status){
			prop.setProperty(STATUS, "true");
		}else{
			prop.setProperty(STATUS, "false");
		}
		prop.setProperty(STATUS_MESSAGE, statusMessageValue);
		return prop;
	}
	
	/**
	 * Returns null without parsing when the string is null, empty or "null" in any case. A parse
	 * error is logged and rethrown.
	 */
	public Document getXMLDoc(String xmlStr) throws Exception{
		Document xmlDoc=null;
		try {
			if ((xmlStr != null) && !("".equals(xmlStr)) && !("null".equalsIgnoreCase(xmlStr))) {
				DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
				InputSource inputSrc = new InputSource(new StringReader(xmlStr));
				inputSrc.setEncoding("UTF-8");
				xmlDoc = builder.parse(inputSrc);
			} else {
				logger.log(Level.INFO,"No xml string data to construct xml document");
			}
			return xmlDoc;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception when parsing input xml string data to construct xml document",e);
			throw e;
		}
	}
	
	/**
	 * Walks nodes depth-first and stores each leaf element's name with its text in sourceMap,
	 * where a later duplicate name replaces the earlier value. Example: operation holding
	 * operationstatus "Success" and message "Done" gives {operationstatus=Success, message=Done}.
	 * Whitespace text nodes are skipped because they are not elements.
	 */
	private static LinkedHashMap getNodeList(NodeList nodeLst, LinkedHashMap sourceMap, boolean isFirstTime) throws Exception{
		String nodeName = "";

		try{
			for (int s = 0; s < nodeLst.getLength(); s++) {

				Node fstNode = nodeLst.item(s);
				NodeList childNodes1 = fstNode.getChildNodes();
				nodeName= fstNode.getNodeName();

				int len = childNodes1.getLength();

				// A node with more than one child is descended into. When that node's parent is
				// named "operation", the loop stops after it, so only the first such child of an
				// operation is read.
				if(len>1){
					sourceMap = getNodeList(childNodes1, sourceMap, false);
					Node parentNode = fstNode.getParentNode();
					String parenNodeName = parentNode.getNodeName();
					if(parenNodeName!=null && parenNodeName.equalsIgnoreCase("operation")){
						break;
					}
				}else{
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt1  = (Element) fstNode;
						NodeList lstNm = fstElmnt1.getChildNodes();
						// An element with no child makes item(0) null, which raises an exception.
						// It is printed, and the map gathered so far is returned.
						String nodeValue= lstNm.item(0).getNodeValue();
						sourceMap.put(nodeName, nodeValue);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return sourceMap;
	}
	 
	 /**
	  * Syncs a technician only when their roles include ViewInventoryWS, AERemoteControl, DCAdmin
	  * or DCGuest. An explicit DC role is chosen with DCAdmin ahead of DCGuest; otherwise the role
	  * stays unset and the user is sent as hidden. Returns true only for a SUCCESS result, and
	  * false for any other result or exception.
	  */
	 public boolean syncTechToDC(Long userId) {
		 logger.log(Level.INFO, "user id in syncTechToDC :: "+userId);
		 try {
			 String userName = ServiceDeskUtil.getInstance().getUserName(userId);
			 ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
			 if(roleList!=null && (roleList.contains("ViewInventoryWS") || roleList.contains("AERemoteControl") || roleList.contains("DCAdmin") || roleList.contains("DCGuest"))) {
						Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);
						if(roleList.contains("DCAdmin")) {
							prop.put("role", "DCAdmin");
						}
						else if(roleList.contains("DCGuest")) {
							prop.put("role", "DCGuest");
						}
						prop.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(roleList));
						UserCallState callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save",prop);
						logger.log(Level.INFO, "callState :: "+callState);
						if(callState.equals(UserCallState.SUCCESS)){
							logger.log(Level.INFO, "User ID: " + userId + " synced successfully");
							return true;
						}
					}
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception while synching technician to DC : "+e.getMessage());
				e.printStackTrace();
			}
		return false;
	 }
	 
	 /**
	  * The first time a product is seen running, the status is moved to INSTALLED, the error flags
	  * are reset and SHOW_HEADER_SUCCESS is set. Every call then sets STATUS to RUNNING, posts a
	  * down notice followed by an up notice, and records the product name.
	  */
	 public void markUEMProductAsRunning(String productName) throws Exception {
		if(!getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_INSTALLED)) {
			getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
			getInstance().resetDCParams();
			getInstance().setDCParameter("SHOW_HEADER_SUCCESS", "true");
		}
		getInstance().setDCParameter(DCBundlingUtil.DC_STATUS,DCBundlingUtil.DC_RUNNING);
		UEMMetaDataUtil.notifyUEMServiceDown(false);
		UEMMetaDataUtil.notifyUEMServiceUp();
		UEMMetaDataUtil.setProductName(productName);
	 }
	/**
	 * Uses the DC_PATCH_URL global config value unless it is "-" or missing. Otherwise a fixed
	 * page is chosen by build type, and for non-asset builds by rebranding.
	 */
	public static String getDCUpgradeLink() throws Exception{
		String url = null;
		Criteria upgMsgCri = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DC_PATCH_URL",0);
		DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig",upgMsgCri); 
		Row upgMsgRow = gcDO.getRow("GlobalConfig",upgMsgCri);
		if(upgMsgRow!=null && !upgMsgRow.get("PARAMVALUE").equals("-")) {
			url = (String)upgMsgRow.get("PARAMVALUE");
		}
		else {
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				url = "https://www.vendor.example/products/asset-explorer/unified-asset-inventory-agent.html";
			}
			else {
				if(RebrandUtil.getInstance().isRebrand()) {
					url = "https://rebrand.example";
				}
				else {
					url = "https://www.vendor.example/products/service-desk/integrations/unified-asset-inventory-agent.html";
				}
			}
		}
		logger.log(Level.INFO,"dc patch url: "+url);
		return url;
	}
	 
	/**
	 * Sets PERSONALIZEDDATA to "" on every UserPersonalize row whose PERSONALIZEKEY meets the
	 * criteria built from prefName, for all users at once.
	 */
	public void resetDCUserPref(String prefName) throws Exception{
		logger.log(Level.INFO,"Going into User preference: ");
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("UserPersonalize");
		Column personalizeColumn = Column.getColumn("UserPersonalize", "PERSONALIZEKEY");
		Criteria personalizeCriteria = new Criteria(personalizeColumn, prefName, 2);
		updateQuery.setCriteria(personalizeCriteria);
		updateQuery.setUpdateColumn("PERSONALIZEDDATA", "");
		ResourcesUtil.getInstance().update(updateQuery);
		logger.log(Level.INFO,"User preference reset");
	}
	 
	
	/**
	 * Reads a text file only when its name is on the one-entry allow list and its canonical path
	 * stays under <root>/bin. It returns null for a null path, a disallowed name, a path outside
	 * that folder or a missing file.
	 */
	private String readFile(String filePath,boolean isNewLine) throws IOException {
		String inputData = null;
		ArrayList allowedFileList = new ArrayList();
		allowedFileList.add("InstallDC.iss");
		if (filePath == null) {
			return inputData;
		}
		
		File rootFile = new File(SDDataManager.getInstance().getRootDir());
		String rootDir = rootFile.getCanonicalPath();
		File newFile = new File(rootDir + File.separator + "bin"+File.separator + filePath);
		String canoFile = newFile.getCanonicalPath();
	
		if(!canoFile.startsWith(rootDir+File.separator+"bin"))
		{
			return inputData;
		}
		if(!allowedFileList.contains(filePath))
		{
			return inputData;
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(canoFile));
			try {
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();

				while (line != null) {
					sb.append(line);
					// With isNewLine true, "\n" follows every line including the last, so "a" then
					// "b" reads as "a\nb\n".
					if(isNewLine){
						sb.append("\n");
					}
					line = br.readLine();
				}
				inputData = sb.toString();
			} catch (IOException e) {
				logger.log(Level.INFO,"I/O exception while reading file->" + filePath);
				e.printStackTrace();
			} finally {
				try {
					br.close();
				} catch (IOException ex) {
					logger.log(Level.INFO,"I/O exception while reading file->" + filePath);
				}
			}
		} catch (FileNotFoundException f) {
			logger.log(Level.INFO,"File not found exception while reading file->" + filePath);
		}
		return inputData;

	}
	 
	 /**
	  * Gives the UI both generic product labels along with the name currently integrated.
	  */
	 public JSONObject getUEMProdName() {
		 JSONObject uemProdName = new JSONObject();
		 uemProdName.put("uem_prod",UEM_PRODUCT);
		 uemProdName.put("uem_central",UEM_CENTRAL_DC);
		 uemProdName.put("uem_integ_prod",getIntegProdName());
		 return uemProdName;
	}
	 
	 /**
	  * Returns UEM_PRODUCT when not integrated or on error. When integrated, it returns the stored
	  * UEM_product value, or ENDPOINT_CENTRAL when none is stored.
	  */
	 public String getIntegProdName() {
		 try {
			if(!IntegrationUtil.getInstance().isMEAppIntegrated(APPLICATION_DESKTOPCENTRAL)) {
				 return UEM_PRODUCT;
			}
			else {
				String prodName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
				if(prodName==null) {
					return ENDPOINT_CENTRAL;
				}
				return prodName;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while retrieving integrated UEM product name",e);
		}
		 return UEM_PRODUCT;
	}
	 
	/**
	 * Appends " and MDM" only for ENDPOINT_CENTRAL or UEM_CENTRAL_DC, so "Endpoint Central"
	 * becomes "Endpoint Central and MDM".
	 */
	public String getPluginProdName() {
		String uemPluginProdName = getIntegProdName();
		if(uemPluginProdName.equals(ENDPOINT_CENTRAL) || uemPluginProdName.equals(UEM_CENTRAL_DC)) {
			uemPluginProdName += " and MDM";
		}
		return uemPluginProdName;
	}
	
	/**
	 * Loads the whole DCParameters table into the cache when the entry is missing or empty, and
	 * registers it against that table name. An empty table is queried again on each call because
	 * an empty result is never treated as cached.
	 */
	private DataObject getDCParamterCache() throws Exception {
		DataObject dcParamsCache = (DataObject) CacheUtil.getFromCache("DCPARAMETERS");
		if(dcParamsCache == null || dcParamsCache.isEmpty()){
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DCParameters"));
			sqImpl.addSelectColumn(Column.getColumn("DCParameters", "PARAMID"));
			sqImpl.addSelectColumn(Column.getColumn("DCParameters", "PARAMNAME"));
			sqImpl.addSelectColumn(Column.getColumn("DCParameters", "PARAMVALUE"));
			dcParamsCache = DataAccessUtil.getInstance().get(sqImpl);
			ArrayList cacheTableNames = new ArrayList(1);
			cacheTableNames.add("DCParameters");
			CacheUtil.addToCache("DCPARAMETERS", dcParamsCache, cacheTableNames);
		}
		return dcParamsCache;
	}
}

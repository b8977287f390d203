/*
 * Wraps the HTTP calls the help desk makes to a remote endpoint-management server, which is
 * reached through the "UEM Products" integration configuration. Each call is built as a
 * commons-httpclient method with typed JSON media headers, an Authorization key and the bundling
 * user agent, and most JSON calls go through one of the sendAPICall overloads. sendAPICall keeps
 * the raw body on the instance, reports whether the service is up or down, and returns the parsed
 * object or null. getAPIKeyOfDCForUser resolves the per-user key, re-syncing the technician once
 * if needed; execute dispatches UI tool actions that chain status lookups, key lookups and tool
 * calls. The static API version string and admin-sync flag are shared by every instance.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.HttpDeleteWithBody;
import com.calvodex.servicedesk.ssl.util.DCSSLProtocolSocketFactory;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import java.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance reads the integration protocol, host and port when it is constructed, and it
 * keeps only the outcome of its most recent call (callStatus, apiResponse). The API version
 * segment and the admin-sync flag are static, so they are shared by all instances and all threads.
 * The public methods return parsed JSON, raw strings or null. Callers must handle null because
 * transport and parse failures are mostly caught and logged here, not rethrown.
 */
public class DCAPIChannel {

	private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());

	/**
	 * Starts false. It becomes true once a request has run and its body has been read, even when
	 * that body later fails to parse. renewChannel clears it. getFullResponseObject returns
	 * apiResponse only while this flag is true.
	 */
	private Boolean callStatus;
	/**
	 * Holds the raw response body String of the last call made through sendAPICall or
	 * getWorkstationDetailsInBulk. It is stored before JSON parsing, so an unparsable body is
	 * still kept here.
	 */
	private Object apiResponse;
	/**
	 * Parsed from the configured port. It stays 0 if parsing throws, and in that case the https
	 * setup below is skipped.
	 */
	private int dcPort;
	/**
	 * Becomes true only when the configured protocol equals "https" exactly, which is a
	 * case-sensitive check, and the port parsed first. getDCBaseURL uses it to choose the
	 * "dc"-prefixed scheme.
	 */
	private boolean isDCHttps = false;
	/**
	 * Version segment for the "/api/<version>/..." URLs built here. It is static and mutable, so a
	 * call to setDesktopCentralAPIVersion changes the URLs that every instance builds afterwards.
	 */
	public static String desktopCentralAPIVersion = "1.3";
	
	/**
	 * Set to true only inside getAPIKeyOfDCForUser, once the administrator is seen holding all
	 * three integration roles. Nothing in this class resets it, so after one successful check the
	 * role lookup is skipped for the rest of the JVM's life.
	 */
	public static boolean isAdminSynched = false;

	/**
	 * The order matters: protocol and port are read before the https branch. A missing key or a
	 * bad port therefore leaves isDCHttps false, and URLs fall back to the plain scheme. Every
	 * exception is logged and swallowed, so construction never fails.
	 */
	public DCAPIChannel() {
		callStatus = false;
		try {
			JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			String proto = dcAppJSON.get("protocol").toString();
			dcPort = Integer.parseInt(dcAppJSON.get("port").toString());
			String host = dcAppJSON.get("server").toString();
			if ("https".equals(proto)) {
				isDCHttps = true;

				// The keystore for this host and port is prepared first, and only then is the
				// custom socket factory registered under the "dchttps" scheme.
				DCCommonUtil.getInstance().handleKeystoreFile(host, dcPort, DCCommonUtil.DC_KEYSTORE_PATH, DCCommonUtil.DC_KEYSTORE_PASSPHRASE, "uemproducts");
				Protocol myhttps = new Protocol("dchttps", new DCSSLProtocolSocketFactory(), dcPort);
				// Protocol.registerProtocol stores the scheme in commons-httpclient's JVM-wide
				// registry and replaces any earlier entry. Because getInstance builds a new object
				// on each call, this re-registration happens on every construction.
				Protocol.registerProtocol("dchttps", myhttps);
			}
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "NumberFormatException while initializing DCAPIChannel");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while initializing DCAPIChannel : " + e.getMessage());
		}
	}

	/**
	 * This is not a singleton: every call creates a fresh channel and re-reads the configuration.
	 * A caller that wants getFullResponseObject afterwards must keep the same instance it used for
	 * the request.
	 */
	public static DCAPIChannel getInstance() {
		return new DCAPIChannel();
	}

	public boolean isDcHttps() {
		return isDCHttps;
	}

	/**
	 * Returns the raw body String, not a JSONObject. It returns null before any call and after
	 * renewChannel.
	 */
	public Object getFullResponseObject() {
		if (callStatus) {
			return apiResponse;
		}
		return null;
	}

	/**
	 * Clears the stored outcome so that a reused instance cannot hand back the previous call's
	 * body.
	 */
	public void renewChannel() {
		callStatus = false;
		apiResponse = null;
	}

	public String getDCBaseURL() {
		String url = null;
		try {
			// the "dc" prefix selects the registered "dchttps" protocol
			if (isDCHttps)
				url = "dc" + DCCommonUtil.getInstance().getDCAppURL();
			else
				url = DCCommonUtil.getInstance().getDCAppURL();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * PUTs the JSON body with typed agent-settings media types, passing the key as the raw
	 * Authorization value. The result comes from sendAPICall, so it is null when the server is
	 * unreachable, the body is not a JSON object, or the errorCode is IAM0001.
	 */
	public JSONObject updateGeneralAgentSettings(JSONObject updJSON,String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/som/agents/settings";
		
		PutMethod method = new PutMethod(baseUrl+apiUrl);
		method.setRequestHeader("Content-Type","application/agentSettings.v1+json");
		method.setRequestHeader("Accept","application/agentSettingsUpdateStatus.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(updJSON.toString());
		return sendAPICall(method);
	}

	/**
	 * The server build number chooses the endpoint: at or above 112230201 the body goes to
	 * "/emsapi/nat/details", and below it goes to "/dcapi/nat/settings". The headers are the same
	 * on both paths. getNATSettings uses the same threshold, so the two must be changed together.
	 */
	public JSONObject updateNATSettings(JSONObject updJSON,String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "";
		
		int compDcBuildId = 112230201;
		int dcBuildId = UEMMetaDataUtil.getBuildNumber();
		if (dcBuildId >= compDcBuildId ) {
			apiUrl = "/emsapi/nat/details";
			logger.log(Level.INFO,"emsapi nat :: ");
		}else {
			apiUrl = "/dcapi/nat/settings";
			logger.log(Level.INFO,"dcapi nat :: ");
		}
		
		PutMethod method = new PutMethod(baseUrl+apiUrl);
		method.setRequestHeader("Content-Type","application/natSettingsParameters.v1+json");
		method.setRequestHeader("Accept","application/natSettingsSaveStatus.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(updJSON.toString());
		return sendAPICall(method);
	}	

	/**
	 * PUTs the remote-control prompt settings and returns sendAPICall's parsed result, or null.
	 */
	public JSONObject updatePromptSettings(JSONObject updJSON,String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/tools/remoteControl/rdsPromptSettings";
		
		PutMethod method = new PutMethod(baseUrl+apiUrl);
		method.setRequestHeader("Content-Type","application/rdsPromptSettingsInfo.v1+json");
		method.setRequestHeader("Accept","application/rdsPromptSettingsStatus.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(updJSON.toString());
		return sendAPICall(method);
	}	

	/**
	 * PUTs the remote-control settings and returns sendAPICall's parsed result, or null.
	 */
	public JSONObject updateRemoteControlSettings(JSONObject updJSON,String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/tools/remoteControl/rdsSettings";
		
		PutMethod method = new PutMethod(baseUrl+apiUrl);
		method.setRequestHeader("Content-Type","application/remoteSettingsInfo.v1+json");
		method.setRequestHeader("Accept","application/remoteSettingsStatus.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(updJSON.toString());
		return sendAPICall(method);
	}
	/**
	 * PUTs the mac agent settings, using the mac-specific media types in both the request and the
	 * Accept header.
	 */
	public JSONObject updateMACAgentSettings(JSONObject updJSON,String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/som/agents/macSettings";
		
		PutMethod method = new PutMethod(baseUrl+apiUrl);
		method.setRequestHeader("Content-Type","application/macAgentSettings.v1+json");
		method.setRequestHeader("Accept","application/macSettingsUpdateStatus.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(updJSON.toString());
		return sendAPICall(method);
	}
	/**
	 * PUTs the linux agent settings, using the linux-specific media types in both the request and
	 * the Accept header.
	 */
	public JSONObject updateLinuxAgentSettings(JSONObject updJSON,String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/som/agents/linuxSettings";
		
		PutMethod method = new PutMethod(baseUrl+apiUrl);
		method.setRequestHeader("Content-Type","application/linuxAgentSettings.v1+json");
		method.setRequestHeader("Accept","application/linuxSettingsUpdateStatus.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(updJSON.toString());
		return sendAPICall(method);
	}

	/**
	 * At or above build 101214501 this POSTs to the emsapi path; below that it PUTs to the dcapi
	 * path. Each branch uses its own Content-Type and neither sends an Accept header.
	 * getSecuritySettings uses the same threshold and must stay in line with it.
	 */
	public JSONObject updateSecuritySettings(JSONObject updJSON,String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		int compDcBuildId = 101214501;
		int dcBuildId = UEMMetaDataUtil.getBuildNumber();
		String apiUrl =null;
		JSONObject response = null;
		
		if (dcBuildId >= compDcBuildId ) {
			apiUrl = "/emsapi/security/settings";
			PostMethod method = new PostMethod(baseUrl+apiUrl);
			method.setRequestHeader("Content-Type","application/securitySettings.v1+json");
			method.setRequestHeader("Authorization",apiKey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setRequestBody(updJSON.toString());
			response = sendAPICall(method);
		}else {
			apiUrl = "/dcapi/security/settings";
			PutMethod method = new PutMethod(baseUrl+apiUrl);
			method.setRequestHeader("Content-Type","application/securitySettingsDetails.v1+json");
			method.setRequestHeader("Authorization",apiKey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setRequestBody(updJSON.toString());
			response = sendAPICall(method);
		}
	
		return response;
	}
	
	
	
	/**
	 * GET counterpart of updateGeneralAgentSettings on the same path. Only Accept, Authorization
	 * and User-Agent are sent.
	 */
	public JSONObject getGeneralAgentSettings(String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/som/agents/settings";
		
		GetMethod method = new GetMethod(baseUrl+apiUrl);
		method.setRequestHeader("Accept","application/agentSettings.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		return sendAPICall(method);
	}

	/**
	 * Uses the same build threshold and paths as updateNATSettings, so reads and writes always go
	 * to the same endpoint family.
	 */
	public JSONObject getNATSettings(String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "";
		
		int compDcBuildId = 112230201;
		int dcBuildId = UEMMetaDataUtil.getBuildNumber();
		if (dcBuildId >= compDcBuildId ) {
			apiUrl = "/emsapi/nat/details";
			logger.log(Level.INFO,"emsapi nat :: ");
		}else {
			apiUrl = "/dcapi/nat/settings";
			logger.log(Level.INFO,"dcapi nat :: ");
		}
		GetMethod method = new GetMethod(baseUrl+apiUrl);
		method.setRequestHeader("Accept","application/natSettingsDetails.v1+json");
		method.setRequestHeader("Content-Type","application/natSettingsDetails.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		return sendAPICall(method);
	}

	/**
	 * Sends no Accept or Content-Type header. The parsed response, which may be null, is logged at
	 * INFO before it is returned.
	 */
	public JSONObject getPromptSettings(String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/tools/remoteControl/rdsPromptSettings";
		
		GetMethod method = new GetMethod(baseUrl+apiUrl);
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		JSONObject response = sendAPICall(method);
		logger.log(Level.INFO,"Prompt Settings :: "+response);
		return response;
	}

	/**
	 * Same shape as getPromptSettings, but for the remote-control settings path.
	 */
	public JSONObject getRemoteControlSettings(String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/tools/remoteControl/rdsSettings";
		
		GetMethod method = new GetMethod(baseUrl+apiUrl);
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		JSONObject response = sendAPICall(method);
		logger.log(Level.INFO,"Remotecontrol Settings :: "+response);
		return response;
	}
	
	
	/**
	 * GET counterpart of updateMACAgentSettings on the same path.
	 */
	public JSONObject getMACAgentSettings(String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/som/agents/macSettings";
		
		GetMethod method = new GetMethod(baseUrl+apiUrl);
		method.setRequestHeader("Accept","application/macAgentSettings.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		return sendAPICall(method);
	}

	/**
	 * GET counterpart of updateLinuxAgentSettings on the same path.
	 */
	public JSONObject getLinuxAgentSettings(String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		String apiUrl = "/dcapi/som/agents/linuxSettings";
		
		GetMethod method = new GetMethod(baseUrl+apiUrl);
		method.setRequestHeader("Accept","application/linuxAgentSettings.v1+json");
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		return sendAPICall(method);
	}

	/**
	 * The build threshold picks both the path and the Content-Type that this GET sends. The emsapi
	 * branch asks for a different media type than the dcapi branch.
	 */
	public JSONObject getSecuritySettings(String apiKey) throws Exception{
		String baseUrl = getDCBaseURL();
		
		int compDcBuildId = 101214501;
		int dcBuildId = UEMMetaDataUtil.getBuildNumber();
		String apiUrl =null;
		String contentType = null;
		
		if (dcBuildId >= compDcBuildId ) {
			apiUrl = "/emsapi/security/settings";
			contentType = "application/securitySettingsInfo.v1+json";
		}else {
			apiUrl = "/dcapi/security/settings";
			contentType = "application/securitySettingsDetails.v1+json";
		}
		GetMethod method = new GetMethod(baseUrl+apiUrl);
		method.setRequestHeader("Content-Type",contentType);
		method.setRequestHeader("Authorization",apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		return sendAPICall(method);
	}
	
	/**
	 * The ids are sent as one comma-joined string, not as an array. For example, [101, 102]
	 * becomes {"scanType":"networkScan","resourceIDs":"101,102"}. A null apiKey is replaced with
	 * the per-user key, which can throw DCAPIException before any request is made.
	 */
	public JSONObject initiateBulkWorkstationScan(List<Long> dcResourceIds, String apiKey) throws Exception {
		String apiUrl = "/dcapi/inventory/computers/scan";
		String baseUrl = getDCBaseURL();
		PostMethod method = new PostMethod(baseUrl + apiUrl);

		String dcResIds = StringUtils.join(dcResourceIds.toArray(), ",");

		JSONObject requestBody = new JSONObject();
		requestBody.put("scanType", "networkScan");
		requestBody.put("resourceIDs", dcResIds);
		
		method.setRequestHeader("Content-Type", "application/inventoryScan.v1+json");
		method.setRequestHeader("Accept", "application/scanStatus.v1+json");
		if(apiKey == null) {
			apiKey = getAPIKeyOfDCForUser();
		}
		method.setRequestHeader("Authorization", apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(requestBody.toString());
		return sendAPICall(method);
	}
	
	/**
	 * Sends the same scan request with no resourceIDs, authenticated with the configured
	 * integration key rather than a user's key.
	 */
	public JSONObject initiateScanForAllDCComputers() throws Exception {
		String apiUrl = "/dcapi/inventory/computers/scan";
		String baseUrl = getDCBaseURL();
		String body = "{\"scanType\":\"networkScan\"}";
		PostMethod method = new PostMethod(baseUrl + apiUrl);
		method.setRequestHeader("Content-Type", "application/inventoryScan.v1+json");
		method.setRequestHeader("Accept", "application/scanStatus.v1+json");
		method.setRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setRequestBody(body);
		return sendAPICall(method);
	}
	
	/**
	 * An empty list returns null without sending anything. Otherwise the DELETE carries a body,
	 * for example {"workstation":{"inverse":false,"deviceIDs":[7,9],"isSDPRequest":true}} for ids
	 * 7 and 9.
	 */
	public JSONObject deleteWorkstationinDC(ArrayList<Long> resIdsInDC, String apiKey) throws Exception {
		
		if(!resIdsInDC.isEmpty()) {
			String apiUrl = "/dcapi/devices";
			String baseUrl = getDCBaseURL();
			HttpDeleteWithBody method = new HttpDeleteWithBody(baseUrl + apiUrl);
			method.setRequestHeader("Content-Type", "application/devicesIDs.v1+json");
			method.setRequestHeader("Accept", "application/devicesDeletedStatus.v1+json");
			method.setRequestHeader("Authorization", apiKey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			JSONObject reqBody = new JSONObject();
			JSONObject workstationBody = new JSONObject();
			workstationBody.put("inverse", false);
	
			JSONArray deviceIds = new JSONArray(resIdsInDC);
			workstationBody.put("deviceIDs", deviceIds);
			workstationBody.put("isSDPRequest", true);
			reqBody.put("workstation", workstationBody);
			method.setRequestBody(reqBody.toString());
			return sendAPICall(method);
		}
		return null;
	}
	
	/**
	 * Scans one computer by putting its resource id into the path. Redirects are disabled, and the
	 * customer id goes in the X-customer header.
	 */
	public JSONObject initiateImmediateScan(Long dcResId, Long dcCusId, String apiKey) throws Exception {
		String apiUrl = "/dcapi/inventory/computers/" + dcResId + "/scanComputer";
		String baseUrl = getDCBaseURL();
		GetMethod method = new GetMethod(baseUrl + apiUrl);
		method.setFollowRedirects(false);
		method.setRequestHeader("Accept", "application/scanComputer.v1+json");
		method.setRequestHeader("X-customer", dcCusId.toString());
		method.setRequestHeader("Authorization", apiKey);
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		return sendAPICall(method);
	}

	/**
	 * Allows one technician re-sync before giving up.
	 */
	public String getAPIKeyOfDCForUser() throws Exception {
		return getAPIKeyOfDCForUser(true);
	}

	/**
	 * Without a logged-in user id this returns the configured key. Otherwise it asks the server
	 * for the user's key, MIME-Base64 decodes it, and returns it. For the local administrator, the
	 * integration roles are checked first. When the user is unknown, the technician is synced and
	 * the lookup is repeated once with tryAgain false, so recursion is at most one level deep.
	 * Each path that does not return a key ends in DCAPIException.
	 */
	public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		logger.log(Level.INFO, "userId :: " + userId);
		if (userId == null) {
			logger.log(Level.INFO, "No user ID so returning configured api Key");
			return DCBundlingUtil.getDCAPIKey();
		}

		String userName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
		String userDomain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
		String apiUrl = null;
		// A domain of "_" or "-" means local authentication, so only user is sent. For example,
		// user "tech1" in domain "CORP" gives ".../getAPIKeyForSDPUser?user=tech1&domain=CORP".
		if (userDomain != null && (userDomain.equalsIgnoreCase("_") || userDomain.equalsIgnoreCase("-"))) {
			apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8");
		} else {
			apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8") + "&domain=" + URLEncoder.encode(userDomain, "UTF-8");
		}

		String baseUrl = getDCBaseURL();
		PostMethod post = new PostMethod(baseUrl+apiUrl);
		post.setFollowRedirects(false);
		// The lookup itself is authenticated with the configured integration key, and fromSDP=true
		// is sent as a form parameter.
		post.addParameter("fromSDP", "true");
		post.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		post.setRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
		JSONObject response = sendAPICall(post);
		
		String status = response.getString("status");
		logger.log(Level.INFO, "status of api key api : " + status);
		if (status.equalsIgnoreCase("success")) {
			JSONObject message = response.getJSONObject("message_response");
			JSONObject users = message.getJSONObject("users");
			if (users.has("APIKEY")) {
				String apikey = users.getString("APIKEY");
				// The MIME decoder tolerates line breaks in the encoded value. The bytes are
				// turned into a String with the platform default charset.
				byte[] decodedBytes = Base64.getMimeDecoder().decode(apikey);
				String decodedAPIKey = new String(decodedBytes);
				
				logger.log(Level.INFO,"isAdminSynched" +isAdminSynched);
				// the local administrator needs the integration roles before its key is used
				if(!isAdminSynched && "administrator".equals(userName) && (userDomain==null || "-".equals(userDomain))) {
					// Reads the roles that the freshly decoded key carries on the server. A null
					// meta or one without "allRoles" skips the loop and leads straight to the
					// re-sync branch.
					JSONObject userMeta = getUserMeta(decodedAPIKey);
					if(userMeta!=null && userMeta.has("allRoles")) {
						JSONArray allRoles = userMeta.getJSONArray("allRoles");
						boolean hasAssetRole = false;
						boolean hasFullRole = false;
						boolean hasRMC = false;
						int length = allRoles.length();
						// The three roles may appear in any order. The method returns as soon as
						// the last of them has been seen, and it sets the shared flag first so
						// later calls skip this check.
						for(int i = 0; i < length ; i++) {
							String role = allRoles.getString(i);
							if("Integ_Asset".equals(role)) {
								hasAssetRole = true;
							}else if("Integ_Full".equals(role)) {
								hasFullRole = true;
							}else if("Integ_RMC".equals(role)) {
								hasRMC = true;
							}
							if(hasAssetRole && hasFullRole && hasRMC) {
								isAdminSynched = true;
								return decodedAPIKey;
							}
						}
						
					}
					// Reached when the meta was unavailable or at least one of the three roles was
					// absent.
					if(!isAdminSynched) {
						logger.log(Level.INFO,"Admin not synched");
						// Only the first attempt may sync. The recursive call passes false, so a
						// second failure logs an error and throws instead of looping.
						if(tryAgain && DCBundlingUtil.getInstance().syncTechToDC(userId)) {
							return getAPIKeyOfDCForUser(false);
						}else {
							logger.log(Level.INFO,"Try again failed");
							AssetUtil.getInstance().addErrorLog("Administrator roles could not be synched to the UEM Product","Inventory","");
							throw new DCAPIException("Administrator roles could not be synched to the UEM Product",1L);
						}
					}
				}
				return decodedAPIKey;
			}
			// The server sent a message instead of a key.
			if (users.has("MESSAGE")) {
				String errorMessage = users.optString("MESSAGE");
				// Without a prior admin sync, every message triggers the retry path. After a sync,
				// only the "requested user is not in" message does, and any other message falls
				// through to the final exception.
				if(!isAdminSynched || errorMessage.toUpperCase().startsWith("REQUESTED USER IS NOT IN") ){
					if (tryAgain) {
						logger.log(Level.INFO, "Technician not found in UEM Product, trying to sync again.");
						AssetUtil.getInstance().addErrorLog("Technician not found in UEM Product, trying to sync again." + " Userid " + userId,"Inventory","");
						if (DCBundlingUtil.getInstance().syncTechToDC(userId)) {
							AssetUtil.getInstance().addErrorLog("Technician synched to UEM Product: Userid " + userId,"Inventory","");
							logger.log(Level.INFO, "Technician synched to UEM Product, trying to sync again. UserID : " + userId);
						} else {
							logger.log(Level.INFO, "Technician could not be synched.Check backlog");
							AssetUtil.getInstance().addErrorLog("Technician could not be synched.Check backlog: Userid " + userId,"Inventory","");
						}

						logger.log(Level.INFO, "Trying again");
						// The lookup is retried even when the sync reported failure. The inner
						// call has tryAgain false, so it throws if the user is still unknown.
						return getAPIKeyOfDCForUser(false);
					} else {
						throw new DCAPIException("Requested user is not present in UEM Product",1L);
					}
				}
			}else {
				logger.log(Level.INFO, "response to get API KEY :: "+response);
			}
		}
		
		// Reached for a non-success status, for a users object with neither APIKEY nor MESSAGE,
		// and for a MESSAGE that the condition above does not accept.
		throw new DCAPIException();
	}

	// To Get the Computer Details From Desktop Central
	public JSONArray getWorkstationDetailsInBulk(List identifiers, String domainName, String identifierType, String apiKey) throws Exception {
		// identifierType picks which filter list the identifiers fill. Names are sent with the
		// domain, while IPs and ids are sent alone. For other values the filter stays null.
		String apiUrl = "/dcapi/som/computersInfo";
		String baseUrl = getDCBaseURL();
		PostMethod post = new PostMethod(baseUrl + apiUrl);
		JSONObject filter = null;
		if ("resuorce_names".equals( identifierType) ){
			filter = prepareFilterForBulkData(identifiers, null, null, domainName);
		}else if ("resource_ips".equals( identifierType) ){
			filter = prepareFilterForBulkData(null, null, identifiers, null);
		}else if ("resource_ids".equals( identifierType) ){
			filter = prepareFilterForBulkData(null, identifiers, null, null);
		}
		logger.log(Level.INFO, "DC bulk filter: "+filter);
		post.setRequestHeader("Content-Type","application/somComputersInfo.v1+json;charset=UTF-8");
		post.setRequestHeader("Accept","application/somComputersInfo.v1+json");
		// A null key is replaced by the per-user key, so DCAPIException can surface from here.
		if( apiKey == null) {
			apiKey = getAPIKeyOfDCForUser();
		}
		post.setRequestHeader("Authorization", apiKey);
		post.setRequestBody(filter.toString());
		post.setRequestHeader("User-Agent",  DCBundlingUtil.DC_USER_AGENT);
		
		// The request is sent directly instead of through sendAPICall because the body is a JSON
		// array, not an object. So there is no up/down notification, and transport errors
		// propagate as exceptions.
		HttpClient client = new HttpClient();
		client.executeMethod(post);
		logger.log(Level.INFO, "DC call status: "+post.getStatusCode() + post.getName());
		String response = post.getResponseBodyAsString();
		this.apiResponse = response;
			callStatus = true;
			post.releaseConnection();
			// An empty body becomes "[]", so no results parse as an empty array instead of
			// throwing.
			if(response.equals("")) {
				response = "[]";
			}
			logger.log(Level.FINE,"response :: " + response);
			JSONArray responseJSON = new JSONArray(response);
			
		return responseJSON;
	}

	// Constructing JSON body for getting computer details in bulk
	private JSONObject prepareFilterForBulkData(List<String> names, List<Long> computerIDs, List<Long> ips, String domainName) {
		// Each non-null list adds one condition object under "filterBy". For example, names ["pc01
		// "] with domain "CORP" give
		// {"filterBy":[{"domainName":"CORP","computerNames":["pc01"]}]}.
		JSONObject filter = new JSONObject();

		JSONArray filterCondition = new JSONArray();
		if (names != null) {
			JSONObject obj = new JSONObject();
			if (domainName != null) {
				obj.put("domainName", domainName);
			}
			JSONArray nameArray = new JSONArray();
			// Names are trimmed so that stray whitespace does not defeat an exact match on the
			// server.
			names.forEach(n -> nameArray.put(n.toString().trim()));
			obj.put("computerNames", nameArray);
			filterCondition.put(obj);
		}
		if (computerIDs != null) {
			JSONObject obj = new JSONObject();
			if (domainName != null) {
				obj.put("domainName", domainName);
			}
			JSONArray idArray = new JSONArray();
			// Ids are sent as strings, for example 42L becomes "42".
			computerIDs.forEach(n -> idArray.put(n.toString()));
			obj.put("computerIDs", idArray);
			filterCondition.put(obj);
		}
		if (ips != null) {
			JSONObject obj = new JSONObject();
			JSONArray ipArray = new JSONArray();
			// Each numeric IP is converted by IpUtil.convertAddr. A failed conversion is logged
			// and skipped, so the array can be shorter than the input list.
			ips.forEach(n -> {
				try {
					ipArray.put(IpUtil.convertAddr(n));
				} catch (Exception e) {
					logger.log(Level.WARNING, "Failed to convert lonng ip to ip: " + n.toString());
					e.printStackTrace();
				}
			});

			obj.put("ipAddress", ipArray);

			filterCondition.put(obj);
		}

		filter.put("filterBy", filterCondition);

		return filter;

	}
	
	/**
	 * POSTs form parameters to the request servlet, falling back to the configured key when none
	 * is given. It succeeds when the body contains "success" in any letter case. Transport errors
	 * propagate to the caller.
	 */
	public boolean updateSDPCustomerDetailsToDC(String dcApiKey) throws Exception {
		String baseUrl = getDCBaseURL();
		String apiUrl = "/DCRequestServlet";
		if(dcApiKey == null) {
			dcApiKey = DCBundlingUtil.getDCAPIKey();
		}

		PostMethod post = new PostMethod(baseUrl+apiUrl);
		post.addParameter("action", "updateSDPDetails");
		post.addParameter("isOldSDPCustomer","yes");
		post.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		post.setRequestHeader("Authorization", dcApiKey);
		HttpClient client = new HttpClient();
		client.executeMethod(post);
		String response = post.getResponseBodyAsString();
		logger.log(Level.INFO,"Attempt made to update customer details to DC. Detail ---> "+response);
		if(response.toLowerCase().contains("success")) {
			return true;
		}else {
			return false;
		}
	}
	
	public boolean updateSDPCustomerDetailsToDC() throws Exception {
		return updateSDPCustomerDetailsToDC(null);
	}

	/**
	 * After the request runs, the raw body is stored and callStatus is set before parsing, so
	 * getFullResponseObject still returns the body if parsing fails. An errorCode of IAM0001
	 * reports the service down with false and returns null. Any other parsed object reports it up.
	 * Any exception, including a body that is not a JSON object, reports it down with true and
	 * returns null.
	 */
	private JSONObject sendAPICall(PostMethod post) {
		try {

			if(ServiceDeskUtil.getInstance().isMSPLicense() && FeatureConfigurator.IS_SCAN_NOW_ENABLED) {
				// Under an MSP license with scan-now enabled, every POST through this overload
				// carries X-Customer 1, whichever customer the call concerns.
				Long customerId = 1L;
				post.setRequestHeader("X-Customer", String.valueOf(customerId));
			}
			HttpClient client = new HttpClient();
			client.executeMethod(post);
			String response = post.getResponseBodyAsString();
			this.apiResponse = response;
			callStatus = true;
			post.releaseConnection();
			JSONObject respObj = new JSONObject(response);
			if(respObj!=null && "IAM0001".equals(respObj.optString("errorCode"))) {
				UEMMetaDataUtil.notifyUEMServiceDown(false);
				return null;
			}else {
				UEMMetaDataUtil.notifyUEMServiceUp();
			}
			return respObj;
		} catch (Exception e) {
			UEMMetaDataUtil.notifyUEMServiceDown(true);
			e.printStackTrace();
			logger.log(Level.WARNING, "DC Service is not reachable");
		}
		return null;
	}

	/**
	 * Same contract as the POST overload, but without the X-Customer header.
	 */
	private JSONObject sendAPICall(GetMethod get) {
		try {

			HttpClient client = new HttpClient();
			client.executeMethod(get);
			String response = get.getResponseBodyAsString();
			this.apiResponse = response;
			callStatus = true;
			get.releaseConnection();
			JSONObject respObj = new JSONObject(response);
			if(respObj!=null && "IAM0001".equals(respObj.optString("errorCode"))) {
				UEMMetaDataUtil.notifyUEMServiceDown(false);
				return null;
			}else {
				UEMMetaDataUtil.notifyUEMServiceUp();
			}
			return respObj;
		} catch (Exception e) {
			UEMMetaDataUtil.notifyUEMServiceDown(true);
			e.printStackTrace();
			logger.log(Level.WARNING, "DC Service is not reachable");
		}
		return null;
	}

	/**
	 * Same contract as the POST overload, for PUT requests. The parameter name "get" does not
	 * reflect the method type.
	 */
	private JSONObject sendAPICall(PutMethod get) {
		try {

			HttpClient client = new HttpClient();
			client.executeMethod(get);
			String response = get.getResponseBodyAsString();
			this.apiResponse = response;
			callStatus = true;
			get.releaseConnection();
			JSONObject respObj = new JSONObject(response);
			if(respObj!=null && "IAM0001".equals(respObj.optString("errorCode"))) {
				UEMMetaDataUtil.notifyUEMServiceDown(false);
				return null;
			}else {
				UEMMetaDataUtil.notifyUEMServiceUp();
			}
			return respObj;
		} catch (Exception e) {
			UEMMetaDataUtil.notifyUEMServiceDown(true);
			e.printStackTrace();
			logger.log(Level.WARNING, "DC Service is not reachable");
		}
		return null;
	}

	/**
	 * Same contract as the POST overload, for DELETE requests that carry a body.
	 */
	private JSONObject sendAPICall(HttpDeleteWithBody get) {
		try {

			HttpClient client = new HttpClient();
			client.executeMethod(get);
			String response = get.getResponseBodyAsString();
			this.apiResponse = response;
			callStatus = true;
			get.releaseConnection();
			JSONObject respObj = new JSONObject(response);
			if(respObj!=null && "IAM0001".equals(respObj.optString("errorCode"))) {
				UEMMetaDataUtil.notifyUEMServiceDown(false);
				return null;
			}else {
				UEMMetaDataUtil.notifyUEMServiceUp();
			}
			return respObj;
		} catch (Exception e) {
			UEMMetaDataUtil.notifyUEMServiceDown(true);
			e.printStackTrace();
			logger.log(Level.WARNING, "DC Service is not reachable");
		}
		return null;
	}

	/**
	 * Dispatches one UI tool action, taken from the "action" field, and returns a status object
	 * for the page. Common context comes first: license, user, base URL, build number and the
	 * per-user key. Each action then has its own if-block, and the blocks are independent checks
	 * rather than an else-if chain. Most blocks resolve the computer with
	 * getComputerAvailabeStatus, check that its live status is "1", call the server and may add a
	 * note to the request. Any exception is logged and the partly filled result is returned.
	 */
	public JSONObject execute(ExecutorData data) throws Exception {
		JSONObject resultJson = new JSONObject();
		try {
			JSONObject dataJson = data.getHtmlDataJson();
			String action = dataJson.getString("action");
			String licenseType = null;
			Long userIdforSDP = null;
			String userNameforSDP = null;
			String domainNameforSDP = null;
			String URL = null;
			String requestId = null;
			int compatablity = 0;
			String apiKey = null;
			// Holding the SDAdmin role chooses the "admin_"-prefixed status values returned below.
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
			String accountName = null;
			Long dcCustomerId = null;

			// Under MSP, builds below 100699 use customer id 0. Newer builds look the id up by
			// account name, defaulting to "All Customer".
			if (ServiceDeskUtil.isMSPLicense()) {
				compatablity = UEMMetaDataUtil.getBuildNumber();
				accountName = dataJson.optString("accountName", "All Customer");
				dcCustomerId = compatablity < 100699 ? 0L : getDCCustomerID(accountName).longValue();
			}

			// Failures in this block are only logged, so execution continues with whichever values
			// were set. When the integration is configured, compatablity is re-read as the build
			// number, which gates the old and new APIs below.
			try {
				licenseType = ServiceDeskUtil.getInstance().getLicenseType();
				userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
				userNameforSDP = ServiceDeskUtil.getInstance().getUserName(userIdforSDP);
				domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
				URL = getDCBaseURL();
				if (!(DCBundlingUtil.getInstance().isDCConfigured())) {
					if (isAdmin) {
						resultJson.put("sdp_status","admin_server_down");
						return resultJson;
					} else {
						resultJson.put("sdp_status","server_down");
						return resultJson;
					}
				} else {
					compatablity = UEMMetaDataUtil.getBuildNumber();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while getting the Basic details " + e);
			}
	
			// If the per-user key cannot be obtained, the action stops here. The user and domain
			// are returned so that the page can report who is missing.
			try {
				apiKey = getAPIKeyOfDCForUser();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in getting user API Key : " + e.getMessage());

				resultJson.put("userName", userNameforSDP);
				// The local-authentication marker "-" is shown as a readable label.
				if (domainNameforSDP.equalsIgnoreCase("-")) {
					domainNameforSDP = "Local Authentication";
				}
				resultJson.put("domainName", domainNameforSDP);
				if (isAdmin) {
					resultJson.put("sdp_status","adminusernot available");
					return resultJson;
				} else {
					resultJson.put("sdp_status","usernot available");
					return resultJson;
				}
			}
			
			// Chat only records a work-order note here. The note is added only when a request id,
			// a computer name and a service-desk build are all present.
			if (action.equalsIgnoreCase("chat")) {
				String workstationNameforDC = dataJson.getString("computerName");
				if (dataJson.has("requestId")) {
					requestId = dataJson.getString("requestId");
				}
				String notesText = action;
				notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b> using " + DCBundlingUtil.getInstance().getIntegProdName();
				if (requestId != null && workstationNameforDC != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
				}
			}
			// Lists the users logged on to the computer. Builds below 100677 use the older users
			// API; newer builds use resourceUsers and also return a chat URI.
			if (action.equalsIgnoreCase("getChatUsers")) {

				String workstationNameforDC = dataJson.getString("computerName");
				JSONObject computerStatus = new JSONObject();
				if (ServiceDeskUtil.isMSPLicense()) {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName);
				} else {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey);
				}
				String response = null;
				String resource_id = null;
				String computerLiveStatus = null;
				if (computerStatus.has("resource_id") && (computerStatus.has("computer_live_status"))) {
					resource_id = String.valueOf(computerStatus.get("resource_id"));
					computerLiveStatus = computerStatus.getString("computer_live_status");
					if (computerLiveStatus != null && computerLiveStatus.equalsIgnoreCase("1")) {
						HashMap map = new HashMap<String, String>();
						JSONObject userJSON = null, responseJSON;
						JSONArray userArray = null;
						JSONObject resuljs = new JSONObject();
						if (compatablity < 100677) {
							String servletURL = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getUsersforComputer?resourceId=" + resource_id;
							if (ServiceDeskUtil.isMSPLicense()) {
								response = getResponseFromDC(servletURL, dcCustomerId);
							} else {
								response = getResponseFromDC(servletURL);
							}
							JSONObject responsefromDC = new JSONObject(response);
							if (responsefromDC.has("error_code")) {
								resultJson.put("sdp_status", "failed");
								resultJson.put("error_code", String.valueOf(responsefromDC.get("error_code")));
								resultJson.put("error_description", String.valueOf(responsefromDC.get("error_description")));
								return resultJson;
							}

							responseJSON = responsefromDC.getJSONObject("message_response");
							userJSON = responseJSON.getJSONObject("users");
							if (userJSON.has("MESSAGE")) {
								String errorMessage = userJSON.getString("MESSAGE");
								if (errorMessage.equalsIgnoreCase("User is not available for that computer")) {
									resultJson.put("sdp_status", "User not available");
									return resultJson;
								}
							}

							userArray = userJSON.getJSONArray(resource_id);
							if (userArray.length() > 0) {
								try {
									// The loop has no length bound. It ends when getJSONObject
									// throws past the last index, and the catch below absorbs that
									// exception.
									for (int i = 0; userArray.getJSONObject(i) != null; i++) {
										JSONObject value = userArray.getJSONObject(i);
										String userId = value.getString("resourceID");
										String userName = value.getString("name");
										map.put("userresourceId", userId);
										map.put("username", userName);
										resuljs.put(userName, map);
									}
								} catch (Exception e) {
									logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP" + e);
								}
							}
						} else {
							String servletURL = "/dcapi/tools/" + resource_id + "/resourceUsers?";
							if (ServiceDeskUtil.isMSPLicense()) {
								response = getResponseFromDCGet(servletURL, null, dcCustomerId);
							} else {
								response = getResponseFromDCGet(servletURL);
							}
							JSONArray userResponse = new JSONArray();
							// A null or empty body leaves resuljs empty, so the status becomes "No
							// users".
							if (response != null && !response.isEmpty()) {
								JSONObject resourceUsers = new JSONObject(response).optJSONObject("resourceUsers");
								if (resourceUsers == null) {
									resultJson.put("sdp_status", "No users");
									return resultJson;
								}
								resuljs = getDatafromResponse(resourceUsers);
							}
						}
						// One user gives "onlyoneuser", none gives "No users", and any other count
						// gives "success".
						if (resuljs.length() == 1) {
							resultJson.put("sdp_status", "onlyoneuser");
						} else if (resuljs.length() == 0) {
							resultJson.put("sdp_status", "No users");
						} else {
							resultJson.put("sdp_status", "success");
						}
						if (compatablity >= 100677) {
							String chat_uri;
							if (ServiceDeskUtil.isMSPLicense()) {
								chat_uri = getToolBaseUrl(dcCustomerId) + "/webclient?sdp&customerID=" + dcCustomerId + "#/uems/tools/chat/" + resource_id + "/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
							} else {
								chat_uri = getToolBaseUrl() + "/webclient#/uems/tools/chat/" + resource_id + "/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
							}
							resultJson.put("chat_uri", chat_uri);
						}
						resultJson.put("computerList", resuljs);
					} else {
						resultJson.put("sdp_status", "computerisnotlive");
					}
				} else {
					if (computerStatus.has("sdp_status")) {
						String sdpStatus = computerStatus.getString("sdp_status");
						if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
							resultJson.put("sdp_status", "adminusernot available");
						} else {
							resultJson.put("sdp_status", "usernot available");
						}

					} else {
						resultJson.put("sdp_status", "computernotavailable");
					}

				}
			}
			// Finds the computers that a requester is logged on to. This needs build 100677 or
			// newer; older builds return "build below" with the login name.
			if (action.equalsIgnoreCase("getLoggedInComp")) {

				String userId = String.valueOf(dataJson.get("userId"));
				String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
				String requesterDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(userId));
				if (loginName == null) {
					resultJson.put("sdp_status", "No loginName");
					return resultJson;
				}
				if (compatablity >= 100677) {

					String servletURL = "/dcapi/tools/chat/computerNames?domainName=" + URLEncoder.encode(String.valueOf(requesterDomainName), "UTF-8") + "&loginName=" + URLEncoder.encode(loginName, "UTF-8");
					String response = null;
					JSONObject resuljs = new JSONObject();
					if (ServiceDeskUtil.isMSPLicense()) {
						response = getResponseFromDCGet(servletURL, null, dcCustomerId);
					} else {
						response = getResponseFromDCGet(servletURL);
					}
					if (response != null) {
						JSONObject responseJson = new JSONObject(response);
						// optLong returns 0 when the field is absent, so a missing id and an
						// explicit 0 both mean that the user is not known to the server.
						Long userResourceID = responseJson.optLong("userResourceID");
						if (userResourceID == 0) {
							resultJson.put("sdp_status", "User not in product");
							return resultJson;
						}
						JSONObject loggedInComp = responseJson.optJSONObject("loggedInComputers");
						if (loggedInComp != null) {
							resuljs = getDatafromResponse(loggedInComp);
							if (resuljs.length() == 1) {
								resultJson.put("sdp_status", "onlyoneuser");
							} else {
								resultJson.put("sdp_status", "success");
							}
							String chat_uri = "";
							if (ServiceDeskUtil.isMSPLicense()) {
								chat_uri = getToolBaseUrl(dcCustomerId) + "/webclient?sdp&customerID=" + dcCustomerId + "#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=" + loginName;
							} else {
								chat_uri = getToolBaseUrl() + "/webclient#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=" + loginName;
							}
							resultJson.put("chat_uri", chat_uri);
						} else {
							resultJson.put("sdp_status", "User not available");
						}
						resultJson.put("computerList", resuljs);
					}

				} else {
					resultJson.put("sdp_status", "build below");
					resultJson.put("requesterName", loginName);
				}
			}
			// Starts a remote session. Old builds return the server's connection URI. Newer builds
			// initiate the session first and then fetch the connect details, from which they build
			// an HTML viewer URL on the tool base URL.
			if (action.equalsIgnoreCase("remotecontrol")) {

				String workstationNameforDC = dataJson.getString("computerName");
				String rmcRequestId = dataJson.optString("rmcRequestId");
				JSONObject computerStatus = new JSONObject();
				if (ServiceDeskUtil.isMSPLicense()) {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName);
				} else {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey);
				}
				String resource_id = null;
				String computerLiveStatus = null;
				if (computerStatus.has("resource_id") && (computerStatus.has("computer_live_status"))) {
					resource_id = String.valueOf(computerStatus.get("resource_id"));
					computerLiveStatus = computerStatus.getString("computer_live_status");
					// A JSON null requestId is skipped here, while the other power actions read
					// requestId whenever the key exists.
					if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {

						requestId = dataJson.getString("requestId");
					}
					if (computerLiveStatus.equalsIgnoreCase("1")) {
						if (compatablity < 100677) {
							String servletURL = "/api/" + desktopCentralAPIVersion + "/remotecontrol/computers/connect?resource_id=" + resource_id + "&sdp_ticket_id=" + requestId;
							String response = "";
							if (ServiceDeskUtil.isMSPLicense()) {
								response = getResponseFromDC(servletURL, dcCustomerId);
							} else {
								response = getResponseFromDC(servletURL);
							}
							JSONObject responsefromDC = new JSONObject(response);
							String success = responsefromDC.getString("status");
							if (success.equalsIgnoreCase("success")) {
								JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
								JSONObject remoteControlJSON = responseJSON.getJSONObject("computers");
								if (remoteControlJSON != null) {
									String url = remoteControlJSON.getString("connection_uri");
									String connectionid = String.valueOf(remoteControlJSON.get("connection_id"));
									resultJson.put("sdp_status", "success");
									resultJson.put("rds_uri", url);
									resultJson.put("connection_id", connectionid);
									// A work-log URL is added only when an rmcRequestId was given.
									// Its parameters are copied out of the connection URI with
									// getParamValue.
									if (!(rmcRequestId == null || rmcRequestId.equalsIgnoreCase(""))) {
										String viewerkey = "viewerkey";
										String useTcp = "useTcp";
										String clientId = "clientId";
										String useMyComputerGateway = "useMyComputerGateway";
										String displayname = "displayname";
										String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL() + "/jsp/tools/worklog.jsp?viewerkey=" + getParamValue(url, viewerkey) + "&" + "clientId=" + getParamValue(url, clientId) + "&" + "useTcp=" + getParamValue(url, useTcp) + "&" + "useMyComputerGateway=" + getParamValue(url, useMyComputerGateway) + "&" + "displayname=" + getParamValue(url, displayname) + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + XSSEncoder.getInstance().encodeHTML(domainNameforSDP);
										resultJson.put("WorkLogUrl", WorkLogUrl);
									}
								}
							} else {
								resultJson.put("sdp_status", "failed");
								String errorDesc = responsefromDC.getString("error_description");
								resultJson.put("errorDesc", errorDesc);
							}
						} else {
							String servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/initiate";
							String reasonMsg = dataJson.getString("reasonMessage");
							String response = null;
							// Newlines in the reason are replaced with spaces. For example, a
							// reason "fix\nprinter" is sent as
							// {"shadowUserSessionName":"Desktop","reasonMessage":"fix printer"}.
							String requestEntity = new JSONObject().put("shadowUserSessionName", "Desktop").put("reasonMessage", reasonMsg.replaceAll("\n", " ")).toString();
							if (ServiceDeskUtil.isMSPLicense()) {
								response = getRemoteControlInitiationResponse(servletURL, requestEntity, null, accountName);
							} else {
								response = getRemoteControlInitiationResponse(servletURL, requestEntity);
							}
							if (response != null) {
								JSONObject responseJson = new JSONObject(response);
								if (responseJson.optBoolean("isSuccess")) {
									Long connectionId = responseJson.getJSONObject("connectionDetails").getLong("connectionId");
									// requestId is preferred for sdpTicketID, and a non-empty
									// rmcRequestId is used only when requestId is null.
									servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/connect?isAlreadyConnectTech=false";
									if (requestId != null) {
										servletURL += "&sdpTicketID=" + requestId;
									} else if ((rmcRequestId != null && !rmcRequestId.equalsIgnoreCase(""))) {
										servletURL += "&sdpTicketID=" + rmcRequestId;
									}
									String connectResponse = "";
									if (ServiceDeskUtil.isMSPLicense()) {
										connectResponse = getResponseFromDCGet(servletURL, null, dcCustomerId);
									} else {
										connectResponse = getResponseFromDCGet(servletURL);
									}
									// A null or non-JSON connect response throws here. That
									// exception is outside the inner try, so it reaches the outer
									// catch and sdp_status stays unset.
									JSONObject connectJSON = new JSONObject(connectResponse);
									try {
										JSONObject fileTransferSetting = connectJSON.getJSONObject("fileTransferSettings");
										String clientIP = connectJSON.getString("clientIp");
										// Any required connect field that is absent makes get or
										// getString throw. The inner catch then logs the error and
										// returns without rds_uri.
										String remoteControlURI = "/htmlViewer?resourceId=" + resource_id + "&connectReason=" + reasonMsg + "&connectTo=Desktop" + "&displayname=" + connectJSON.getString("computerName") + "&viewerkey=" + connectJSON.get("meetingKey") + "&clientId=" + connectJSON.get("clientId") + "&isUserHasCallAccess=" + connectJSON.getBoolean("isUserHasCallAccess") + "&gatewayname=" + connectJSON.get("serverName") + "&email=" + connectJSON.getString("email") + "&viewOnlyMode=" + connectJSON.get("viewOnlyMode") + "&showQuickLaunch=" + connectJSON.get("showQuickLaunch") + "&osName=" + connectJSON.getString("osName") + "&hideCursor=" + connectJSON.get("isHideCursor") + "&clientIp=" + clientIP + "&defBlankScreen=" + connectJSON.get("isDefaultBlankScreen") + "&defBlockInput=" + connectJSON.get("isDefaultBlockInput") + "&showMMMsg=" + connectJSON.getBoolean("showMultiMonitorMsg") + "&serverLogLevel=" + connectJSON.getString("serverLogLevel") + "&isRtcEnabled=" + connectJSON.getBoolean("isRtcEnabled") + "&isFTDisabled=" + connectJSON.getBoolean("isFTDisabled") + "&relayIp=" + connectJSON.optString("relayIp") + "&isMSP=" + ServiceDeskUtil.getInstance().isMSPBuild() + "&loginID=" + connectJSON.get("loginID") + "&wsSecurePort=" + connectJSON.get("wsSecurePort") + "&wsNonSecurePort=" + connectJSON.get("wsNonSecurePort") + "&wsSecurePortStatus=" + connectJSON.get("wsSecurePortStatus") + "&wsNonSecurePortStatus=" + connectJSON.get("wsNonSecurePortStatus") + "&natPort=" + connectJSON.opt("natPort") + "&enableSSL=" + connectJSON.getBoolean("useSSL") + "&turnPortStatus=" + connectJSON.optInt("turnPortStatus", 0) + "&FtpPort=" + connectJSON.get("ftpPort") + "&agent_ipaddress=" + connectJSON.get("ipAddress") + "&webServerPort=" + connectJSON.get("webserverport") + "&lanNumofThreads=" + fileTransferSetting.get("lanThreadCount") + "&compressionEnabled=" + fileTransferSetting.get("isCompressionEnabled") + "&wanCompressionType=" + fileTransferSetting.get("wanCompressionType") + "&checksumEnabled=" + fileTransferSetting.get("isChecksumEnabled") + "&lanChunkSize=" + fileTransferSetting.get("lanChunkSize");
										String auth = connectJSON.optString("ticket");
										// The auth ticket is appended only when it is non-blank,
										// because optString returns "" for a missing key.
										if (auth != null && !"".equals(auth.trim())) {
											remoteControlURI += "&authticket=" + auth;
										}
										resultJson.put("sdp_status", "success");
										if (ServiceDeskUtil.isMSPLicense()) {
											resultJson.put("rds_uri", getToolBaseUrl(dcCustomerId) + remoteControlURI);
										} else {
											resultJson.put("rds_uri", getToolBaseUrl() + remoteControlURI);
										}
										resultJson.put("connection_id", connectionId);
										boolean worklog = connectJSON.optBoolean("worklog");
										if ((rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")) && worklog) {
											String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL() + "/jsp/tools/worklog.jsp?viewerkey=" + connectJSON.get("meetingKey") + "&" + "clientId=" + connectJSON.get("clientId") + "&" + "displayname=" + connectJSON.getString("computerName") + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + XSSEncoder.getInstance().encodeHTML(domainNameforSDP);
											resultJson.put("WorkLogUrl", WorkLogUrl);
										}
									} catch (Exception e) {
										logger.log(Level.SEVERE, "Error while forming htmlviewer url " + e);
									}

								} else {
									// A failed initiation reports the server's errorCode as
									// errorDesc and logs the errorMsg.
									String errorCode = String.valueOf(responseJson.get("errorCode"));
									resultJson.put("sdp_status", "failed");
									resultJson.put("errorDesc", errorCode);
									logger.log(Level.WARNING, "RemoteControl Status failed " + String.valueOf(responseJson.opt("errorMsg")));
								}

							}
						}
					} else {
						resultJson.put("sdp_status", "computerisnotlive");
					}
				} else {
					if (computerStatus.has("sdp_status")) {
						String sdpStatus = computerStatus.getString("sdp_status");
						if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
							resultJson.put("sdp_status", "adminusernot available");
						} else {
							resultJson.put("sdp_status", "usernot available");
						}

					} else {
						resultJson.put("sdp_status", "computernotavailable");
					}

				}
			}
			// Opens the system manager tool. On success, sdp_status carries the URL itself rather
			// than a status word, and a note is added when the request id exists.
			if (action.equalsIgnoreCase("system manager")) {

				String workstationNameforDC = dataJson.getString("computerName");
				if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {
					requestId = dataJson.getString("requestId");
				}
				JSONObject computerStatus = new JSONObject();
				if (ServiceDeskUtil.isMSPLicense()) {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName);
				} else {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey);
				}
				String resource_id = null;
				String computerLiveStatus = null;
				if (computerStatus.has("resource_id") && (computerStatus.has("computer_live_status"))) {
					resource_id = String.valueOf(computerStatus.get("resource_id"));
					computerLiveStatus = computerStatus.getString("computer_live_status");
					if (computerLiveStatus.equalsIgnoreCase("1")) {
						String servletURL = "/api/" + desktopCentralAPIVersion + "/sysmanager/computers/connect?resource_id=" + resource_id;
						String response = "";
						if (ServiceDeskUtil.isMSPLicense()) {
							// Under MSP, the account is passed as a customerName query parameter,
							// and the call uses the per-user key without an X-Customer header.
							servletURL += getDCMSPParam("&", accountName);
							response = getResponseFromDC(servletURL);
						} else {
							response = getResponseFromDC(servletURL);
						}
						JSONObject responsefromDC = new JSONObject(response);
						String success = responsefromDC.getString("status");
						if (success.equalsIgnoreCase("success")) {
							JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
							JSONObject systemManagerJSON = responseJSON.getJSONObject("computers");
							if (systemManagerJSON != null) {
								String url = systemManagerJSON.getString("system_manager_uri");
								// Under MSP with a known customer id, the id is appended to the
								// returned URL. Otherwise the plug-in mode flag is appended.
								if (ServiceDeskUtil.isMSPLicense()) {
									if(dcCustomerId != null){
										url += "customerID=" + dcCustomerId;
									}
									else{
										url += "&isPlugInMode=true";
									}
								}
								resultJson.put("sdp_status", url);
								String notesText = action;

								notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + " </b>using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName());
								if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
									AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
									sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
								}
								resultJson.put("notesText", notesText);
							}
						} else {
							if (responsefromDC.has("error_code")) {
								resultJson.put("error_code", String.valueOf(responsefromDC.get("error_code")));
							}
							resultJson.put("sdp_status", "failed");
							String errorDesc = responsefromDC.getString("error_description");
							resultJson.put("errorDesc", errorDesc);
						}
					} else {
						resultJson.put("sdp_status", "computerisnotlive");
					}
				} else {
					if (computerStatus.has("sdp_status")) {
						String sdpStatus = computerStatus.getString("sdp_status");
						if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
							resultJson.put("sdp_status", "adminusernot available");
						} else {
							resultJson.put("sdp_status", "usernot available");
						}

					} else {
						resultJson.put("sdp_status", "computernotavailable");
					}

				}
			}
			// The power actions share one path. The action word goes into the URL, and the
			// computer's resource id goes into a JSON body.
			if (action.equalsIgnoreCase("lock") || action.equalsIgnoreCase("shutdown") || action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("standby") || action.equalsIgnoreCase("Hibernate")) {

				String workstationNameforDC = dataJson.getString("computerName");
				JSONObject computerStatus = new JSONObject();
				if (ServiceDeskUtil.isMSPLicense()) {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName);
				} else {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey);
				}
				String resource_id = null;
				String computerLiveStatus = null;
				if (dataJson.has("requestId")) {
					requestId = dataJson.getString("requestId");
				}
				if (computerStatus.has("resource_id") && (computerStatus.has("computer_live_status"))) {
					resource_id = computerStatus.getString("resource_id");
					computerLiveStatus = computerStatus.getString("computer_live_status");

					// The resource id is placed unquoted, so id 12 gives {"resource_ids": [12] }.
					String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";
					if (computerLiveStatus.equalsIgnoreCase("1")) {
						// For example, "Hibernate" becomes the segment
						// ".../remoteshutdown/computers/hibernate/".
						action = action.toLowerCase();
						String servletURL = "/api/" + desktopCentralAPIVersion + "/remoteshutdown/computers/" + action + "/";
						if (ServiceDeskUtil.isMSPLicense()) {
							servletURL += getDCMSPParam("?", accountName);
						}
						// Sent directly with a JSON entity and the integration header, instead of
						// through sendAPICall. So there is no service up/down notification, and a
						// non-JSON body throws to the outer catch.
						HttpClient httpClient = new HttpClient();
						PostMethod method = new PostMethod(URL + servletURL);
						StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);
						method.setFollowRedirects(false);
						method.addRequestHeader("Authorization", apiKey);
						method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
						method.setRequestEntity(entity);
						method.setFollowRedirects(false);
						httpClient.executeMethod(method);

						String response = method.getResponseBodyAsString();
						method.releaseConnection();
						JSONObject toolsJSON = new JSONObject(response);
						String status = toolsJSON.getString("status");
						if (status.equalsIgnoreCase("success")) {
							resultJson.put("sdp_status", "success");
							String notesText = action;
							notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b> using " + DCBundlingUtil.getInstance().getIntegProdName();
							if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
								AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
							}
							resultJson.put("notesText", notesText);
						} else {
							if (toolsJSON.has("error_code")) {
								resultJson.put("error_code", String.valueOf(toolsJSON.get("error_code")));
							}
							resultJson.put("sdp_status", "failed");
							String errorDesc = toolsJSON.getString("error_description");
							resultJson.put("errorDesc", errorDesc);
						}
					} else {
						resultJson.put("sdp_status", "computerisnotlive");
					}
				} else {
					if (computerStatus.has("sdp_status")) {
						String sdpStatus = computerStatus.getString("sdp_status");
						if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
							resultJson.put("sdp_status", "adminusernot available");
						} else {
							resultJson.put("sdp_status", "usernot available");
						}

					} else {
						resultJson.put("sdp_status", "computernotavailable");
					}

				}
			}
			// Wake on LAN follows the power-action flow, but posts to the wake endpoint. The
			// optional resourceId field is read but not used afterwards.
			if (action.equalsIgnoreCase("wakeonlan") || action.equalsIgnoreCase("wake on lan")) {
				String id = null;
				String workstationNameforDC = dataJson.getString("computerName");
				if (dataJson.has("resourceId")) {
					id = dataJson.getString("resourceId");
				}
				JSONObject computerStatus = new JSONObject();
				if (ServiceDeskUtil.isMSPLicense()) {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName);
				} else {
					computerStatus = getComputerAvailabeStatus(workstationNameforDC, apiKey);
				}
				String resource_id = null;
				String computerLiveStatus = null;
				if (computerStatus.has("resource_id") && (computerStatus.has("computer_live_status"))) {
					resource_id = computerStatus.getString("resource_id");
					computerLiveStatus = computerStatus.getString("computer_live_status");
					if (dataJson.has("requestId")) {
						requestId = dataJson.getString("requestId");
					}

					String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";

					if (computerLiveStatus.equalsIgnoreCase("1")) {

						String servletURL = "/api/" + desktopCentralAPIVersion + "/wakeonlan/computers/wake/";
						if (ServiceDeskUtil.isMSPLicense()) {
							servletURL += getDCMSPParam("?", accountName);
						}
						HttpClient httpClient = new HttpClient();
						PostMethod method = new PostMethod(URL + servletURL);
						StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);
						method.setFollowRedirects(false);
						method.addRequestHeader("Authorization", apiKey);
						method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
						method.setRequestEntity(entity);
						method.setFollowRedirects(false);
						httpClient.executeMethod(method);
						String response = method.getResponseBodyAsString();

						JSONObject wolJSON = new JSONObject(response);
						String status = wolJSON.getString("status");

						if (status.equalsIgnoreCase("success")) {
							resultJson.put("sdp_status", "success");
							String notesText = action;
							notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b>  using " + DCBundlingUtil.getInstance().getIntegProdName();
							if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
								AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
							}
							resultJson.put("notesText", notesText);
						} else {
							if (wolJSON.has("error_code")) {
								resultJson.put("error_code", String.valueOf(wolJSON.get("error_code")));
							}
							resultJson.put("sdp_status", "failed");
							String errorDesc = wolJSON.getString("error_description");
							resultJson.put("errorDesc", errorDesc);
						}

					} else {
						resultJson.put("sdp_status", "computerisnotlive");
					}

				} else {
					if (computerStatus.has("sdp_status")) {
						String sdpStatus = computerStatus.getString("sdp_status");
						if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
							resultJson.put("sdp_status", "adminusernot available");
						} else {
							resultJson.put("sdp_status", "usernot available");
						}

					} else {
						resultJson.put("sdp_status", "computernotavailable");
					}

				}
			}

			// Checks connectivity, key validity and build compatibility, in that order of
			// precedence for the returned status. It then lists which of the request's computers
			// can use the chosen tool. A null or "Standard" license returns "uemproducts" instead
			// of a list.
			if (action.equalsIgnoreCase("getComputersforId")) {
				boolean isServerRunning = false;
				try {
					isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
					// This changes the static API version for every instance. The version is 1.3
					// when compatablity is above 100370 and 1.0 otherwise.
					setDesktopCentralAPIVersion(compatablity);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while getting the DC server details", e);
				}
				// Only the literal "false" means that the key was rejected; a null result lets
				// execution continue.
				String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
				if (isValidAPIKey != null && isValidAPIKey.equals("false")) {
					if (isAdmin) {
						resultJson.put("sdp_status", "admin_auth_failed");
					} else {
						resultJson.put("sdp_status", "auth_failed");
					}
					return resultJson;
				}
				if (!isServerRunning) {
					if (isAdmin) {
						resultJson.put("sdp_status", "admin_server_down");
					} else {
						resultJson.put("sdp_status", "server_down");
					}
					return resultJson;
				} else if (compatablity < 100211) {
					if (isAdmin) {
						resultJson.put("sdp_status", "admin_incompatiable");
					} else {
						resultJson.put("sdp_status", "incompatiable");
					}
					return resultJson;
				}

				else if (licenseType != null && !licenseType.equalsIgnoreCase("standard")) {
					HashMap workstationmap = new HashMap();
					JSONArray assetList = new JSONArray();
					JSONObject citoWorkorderID = new JSONObject();

					// With a request id and a name on a service-desk build, the request's
					// associated assets are checked. Otherwise only the single wsName given is
					// checked.
					if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && !dataJson.isNull("wsName") && !dataJson.isNull("requestId")) {
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						requestId = dataJson.getString("requestId");
						assetList = sdpBridge.getAssociatedASSETsAsJSON(Long.valueOf(requestId));
					} else {
						JSONObject wsName = new JSONObject();
						wsName.put("text", dataJson.getString("wsName"));
						assetList.put(wsName);
					}
					JSONArray computerList = new JSONArray();
					int size = assetList.length();
					String toolsAction = dataJson.getString("toolAction");
					if (size > 0) {
						for (int i = 0; i < size; i++) {
							JSONObject assetJSON = assetList.getJSONObject(i);
							String workstationName = assetJSON.getString("text");
							Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
							String osName = AssetUtil.getInstance().getOSName(workstationID);
							String os = "notaccepted";
							// Remote control accepts any OS. Wake on LAN, chat and system manager
							// need an OS name containing "windows". Other tools accept windows or
							// mac. A null OS name is rejected except for remote control.
							if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
								os = "accepted";
							} else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
								if (osName != null && osName.toLowerCase().contains("windows")) {
									os = "accepted";
								}
							} else {
								if (osName != null && (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("mac"))) {
									os = "accepted";
								}
							}

							if (os.equalsIgnoreCase("accepted")) {
								JSONObject jobj = new JSONObject();
								jobj.put("id", workstationID);
								jobj.put("text", workstationName);
								computerList.put(jobj);
							}
						}
					}
					size = computerList.length();
					// Exactly one accepted computer gives "onlyone", and two or more give
					// "morethanone". With none, only an empty "workstationnames" object is
					// returned.
					if (size == 1) {
						JSONObject ciJSON = computerList.getJSONObject(0);
						String workstationId = String.valueOf(ciJSON.get("id"));
						String workstationName = ciJSON.getString("text");
						Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
						workstationmap.put("workstationID", String.valueOf(workstationID));
						workstationmap.put("ComputerName", workstationName);
						citoWorkorderID.put(String.valueOf(workstationID), workstationmap);
						resultJson.put("sdp_status", "onlyone");
					} else if (size > 1) {
						for (int i = 0; i < size; i++) {
							JSONObject ciJSON = computerList.getJSONObject(i);
							String workstationId = String.valueOf(ciJSON.get("id"));
							String workstationName = ciJSON.getString("text");
							Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
							workstationmap.put("ComputerName", workstationName);
							workstationmap.put("resourceId", workstationID);
							citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
							resultJson.put("sdp_status", "morethanone");
						}

					}
					resultJson.put("workstationnames", citoWorkorderID);
				} else {
					resultJson.put("sdp_status", "uemproducts");
				}
			}
			// A "Standard" license searches the server's computers with the configured key. Any
			// other license searches the local inventory tables. Both return a map keyed by id
			// with ComputerName and resourceId.
			if (action.equalsIgnoreCase("getComputers")) {
				String searchString = dataJson.getString("searchString");
				String toolsAction = dataJson.getString("toolAction");
				if (licenseType != null && (licenseType.equalsIgnoreCase("standard"))) {

					String servletURL = null;
					String encodedSearch = URLEncoder.encode(searchString, "UTF-8");
					if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
						servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?searchcomputerfilter=" + encodedSearch;
					} else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
						// For wake on LAN, chat and system manager, the server search adds
						// platformfilter=1 to the name search.
						servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?platformfilter=" + 1 + "&searchcomputerfilter=" + encodedSearch;
					} else {
						servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?searchcomputerfilter=" + encodedSearch;
					}
					if (ServiceDeskUtil.isMSPLicense()) {
						servletURL += getDCMSPParam("&", accountName);
					}
					String response = commonAPICallDC(URL + servletURL, true, DCBundlingUtil.getDCAPIKey());
					JSONObject responsefromDC = new JSONObject(response);
					JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
					JSONArray responseArray = responseJSON.getJSONArray("computers");
					JSONObject workstationJson = new JSONObject();
					for (int i = 0; i < responseArray.length(); i++) {
						JSONObject objects = responseArray.getJSONObject(i);
						HashMap<String, String> workstationmap = new HashMap<String, String>();
						String osPlatform = objects.getString("os_platform_name");
						if (toolsAction.equalsIgnoreCase("Remotecontrol") || toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {

							String computerName = objects.getString("fqdn_name");
							String resourceid = String.valueOf(objects.get("resource_id"));

							// Computers whose fqdn_name is "--" are left out.
							if (!computerName.equalsIgnoreCase("--")) {
								workstationmap.put("ComputerName", computerName);
								workstationmap.put("resourceId", resourceid);
								workstationJson.put(resourceid, workstationmap);
							}
						} else {
							// For tools outside the named four, only Windows and Mac platform
							// names pass, and the check is case-sensitive.
							if (osPlatform.contains("Windows") || osPlatform.contains("Mac")) {
								String computerName = objects.getString("fqdn_name");
								String resourceid = String.valueOf(objects.get("resource_id"));

								if (!computerName.equalsIgnoreCase("--")) {
									workstationmap.put("ComputerName", computerName);
									workstationmap.put("resourceId", resourceid);
									workstationJson.put(resourceid, workstationmap);

								}
							}

						}

					}
					resultJson.put("computerList", workstationJson);
				} else {
					// The local search joins SystemInfo to OsInfo by workstation id and sorts by
					// WORKSTATIONID ascending. The OS criteria follow the same tool rules as the
					// server search.
					SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
					workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
					workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
					workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
					Criteria osCrit = null;
					Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, 12, Boolean.FALSE.booleanValue());

					if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
						osCrit = null;
					} else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
						osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false);
					} else {
						osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false);
						Criteria macCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "mac", 12, false);
						osCrit = osCrit.or(macCrit);
					}
					searchCrit = searchCrit.and(osCrit);
					workstationQuery.setCriteria(searchCrit);
					workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
					DataObject resultDO = DataAccessUtil.getInstance().get(workstationQuery);
					LinkedHashMap map = new LinkedHashMap();
					Iterator iter = resultDO.getRows("SystemInfo");
					JSONObject resuljs = new JSONObject();
					while (iter.hasNext()) {
						Row softwareRow = (Row) iter.next();
						map.put("ComputerName", (String) softwareRow.get("WORKSTATIONNAME"));
						map.put("resourceId", (Long) softwareRow.get("WORKSTATIONID"));
						resuljs.put(((Long) softwareRow.get("WORKSTATIONID")).toString(), map);
					}
					resultJson.put("computerList", resuljs);

				}

			}
			// Reads the first history entry for the connection and adds a work-order note. The
			// note holds the computer name, the formatted start and end times, the duration and,
			// when a recording path is present, a download link.
			if (action.equalsIgnoreCase("getRemoteControlHistory")) {
				String connectionid = String.valueOf(dataJson.get("connectionid"));
				String servletURL = "/api/" + desktopCentralAPIVersion + "/remotecontrol/history?connidfilter=" + connectionid;
				String response = "";
				if (ServiceDeskUtil.isMSPLicense()) {
					servletURL += getDCMSPParam("&", accountName);
					response = getResponseFromDCGet(servletURL, null, dcCustomerId);
				} else {
					response = getResponseFromDCGet(servletURL);
				}
				JSONObject responsefromDC = new JSONObject(response);
				JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
				JSONArray historyArray = responseJSON.getJSONArray("history");
				JSONObject value = historyArray.getJSONObject(0);
				String computer_name = value.getString("computer_name");
				String endTime = value.optString("end_time");
				String startingTime = value.optString("start_time");
				String time_duration = value.optString("time_duration");
				// A reported duration of "0" is shown as 1 minute.
				if (time_duration != null && !time_duration.equalsIgnoreCase("") && time_duration.equalsIgnoreCase("0")) {
					time_duration = "1";
				}

				// Start and end are epoch milliseconds. They are formatted with the user's
				// configured pattern, and an absent value is shown as "-".
				Long startTime = startingTime != null && !startingTime.equalsIgnoreCase("") ? Long.valueOf(startingTime) : null;
				Long endingTime = endTime != null && !endTime.equalsIgnoreCase("") ? Long.valueOf(endTime) : null;
				String timeZoneCode = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());

				startingTime = startTime != null ? new SimpleDateFormat(timeZoneCode).format(new Date(startTime)) : "-";
				endTime = endingTime != null ? new SimpleDateFormat(timeZoneCode).format(new Date(endingTime)) : "-";
				String filePath = XSSEncoder.getInstance().encodeURL(value.getString("file_path"));
				String notestext;
				// Recording paths that contain the server-data marker are cut to start at
				// "\server-data" and prefixed with the base URL. Paths with "actionToCall" are
				// prefixed with the base URL and a backslash and open in a new tab.
				if (filePath.contains("server-data")) {
					String indexdata = "\\server-data";
					int value1 = filePath.indexOf(indexdata);
					filePath = filePath.substring(value1);
					filePath = URL + filePath;
					notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> <table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br>" + "<tr><td>Session Video <a href=" + filePath + ">click here</a> to download</td></tr></table>";
				} else {
					if (filePath.contains("actionToCall")) {
						filePath = URL + "\\" + filePath;
						notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> <table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br>" + "<tr><td>Session Video <a href=" + filePath + " target=\"_blank\">click here</a> to download</td></tr></table>";

					} else {

						notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> " + " <table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></table>";
					}

				}
				// getString throws when requestId is absent. So this action needs a request id,
				// and without one it ends in the outer catch with no note added.
				requestId = dataJson.getString("requestId");
				if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
				}
			}

			// Searches local logins whose domain matches "-" and whose name matches the search
			// text. It returns them keyed by LOGIN_ID and stops dispatching.
			if (action.equalsIgnoreCase("getUserList")) {
				String searchString = dataJson.getString("searchString");
				SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
				userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
				Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 1);
				Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchString, 10, false);
				domainCrit = domainCrit.and(searchCrit);

				userQuery.setCriteria(domainCrit);
				userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
				DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
				Iterator userIter = userDO.getRows("AaaLogin");
				JSONObject userNameJson = new JSONObject();
				while (userIter.hasNext()) {
					Row userNameRow = (Row) userIter.next();
					HashMap<String, String> usernameMap = new HashMap<String, String>();
					String userName = (String) userNameRow.get("NAME");
					Long userID = (Long) userNameRow.get("LOGIN_ID");
					usernameMap.put("userName", userName);
					usernameMap.put("userNameid", String.valueOf(userID));
					userNameJson.put(String.valueOf(userID), usernameMap);

				}
				resultJson.put("usernamelist", userNameJson);
				return resultJson;
			}

			if (action.equalsIgnoreCase("getWorkstationlist")) {
				String searchString = dataJson.getString("searchString");
				String osType = dataJson.getString("ostype");
				// ostype must be numeric, otherwise parseInt throws to the outer catch. "1", "2"
				// and "3" map to windows, mac and Ubuntu for the local query.
				int os = Integer.parseInt(osType);
				if (osType.equalsIgnoreCase("1")) {
					osType = "windows";
				} else if (osType.equalsIgnoreCase("2")) {
					osType = "mac";
				} else if (osType.equalsIgnoreCase("3")) {
					osType = "Ubuntu";
				}
				if (licenseType != null && (licenseType.equalsIgnoreCase("Standard"))) {

					// This path is fixed at API version 1.0, whatever desktopCentralAPIVersion
					// holds, and it sends the numeric ostype as platformfilter.
					String servletURL = "/api/1.0/som/computers?platformfilter=" + os + "&searchcomputerfilter=" + URLEncoder.encode(searchString, "UTF-8");
					String response = commonAPICallDC(URL + servletURL, true, DCBundlingUtil.getDCAPIKey());
					JSONObject responsefromDC = new JSONObject(response);
					JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
					JSONArray responseArray = responseJSON.getJSONArray("computers");
					JSONObject workstationJson = new JSONObject();
					for (int i = 0; i < responseArray.length(); i++) {
						JSONObject objects = responseArray.getJSONObject(i);
						HashMap<String, String> workstationmap = new HashMap<String, String>();
						String computerName = objects.getString("fqdn_name");
						String resourceid = String.valueOf(objects.get("resource_id"));
						if (!computerName.equalsIgnoreCase("--")) {
							workstationmap.put("WorkstationName", computerName);
							workstationmap.put("Workstationid", resourceid);
							workstationJson.put(resourceid, workstationmap);

						}
					}
					resultJson.put("workstationlist", workstationJson);
					return resultJson;

				} else {
					// The local query matches OSNAME against the mapped OS word and
					// WORKSTATIONNAME against the search text.
					SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
					workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
					workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
					workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
					Criteria osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), osType, 12, false);
					Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, 10, false);
					searchCrit = searchCrit.and(osCrit);
					workstationQuery.setCriteria(searchCrit);
					workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
					DataObject result = DataAccessUtil.getInstance().get(workstationQuery);
					Iterator workstationIter = result.getRows("SystemInfo");
					JSONObject workstationJson = new JSONObject();

					while (workstationIter.hasNext()) {
						Row workstationRow = (Row) workstationIter.next();
						HashMap<String, String> workstationmap = new HashMap<String, String>();
						String workstationName = (String) workstationRow.get("WORKSTATIONNAME");
						Long workstationid = (Long) workstationRow.get("WORKSTATIONID");
						workstationmap.put("WorkstationName", workstationName);
						workstationmap.put("Workstationid", String.valueOf(workstationid));
						workstationJson.put(String.valueOf(workstationid), workstationmap);

					}

					resultJson.put("workstationlist", workstationJson);

				}
			}

		} catch (Exception e) {
			// Every failure inside execute ends here. The caller receives whatever resultJson held
			// at that point, possibly an empty object.
			logger.log(Level.SEVERE, "Error in Deploy template configuration" + e);

			e.printStackTrace();
		}

		return resultJson;
	}

	/**
	 * Non-MSP form; accountName is null.
	 */
	public JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api) {
		return getComputerAvailabeStatus(workstationNameforDC, api, null);
	}

	/**
	 * Resolves a computer on the server in steps. First it uses the asset's linked agent id, if
	 * any. Otherwise it uses the name as an FQDN, appending the local domain when the name has no
	 * dot. If no computer is found, it retries with the domain plus the short name. A hit gives
	 * resource_id, computer_live_status and domainName. A miss gives
	 * {"status":"computernotavailable"}, and callers treat that key like an empty result, as
	 * "computernotavailable". An error_code response or an exception gives an empty or partial
	 * object.
	 */
	public JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api, String accountName) {

		String computerLiveStatus = null;
		String resource_id = null;
		String domainName = null;
		String response = null;
		JSONObject computerStatus = new JSONObject();
		try {
			// A null or empty name returns an empty object without any query.
			if (workstationNameforDC == null || workstationNameforDC.equalsIgnoreCase("")) {
				return computerStatus;
			}
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
			sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
			sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
			sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, 2));
			sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));
			DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
			Iterator it;
			Row domain, sysRow;
			Long wsId = null;
			// When several rows match, the last DomainInfo and SystemInfo rows read win.
			if (domainObject != null) {
				it = domainObject.getRows("DomainInfo");
				while (it.hasNext()) {
					domain = (Row) it.next();
					domainName = (String) domain.get("DOMAINNAME");
				}
				it = domainObject.getRows("SystemInfo");
				while (it.hasNext()) {
					sysRow = (Row) it.next();
					wsId = (Long) sysRow.get("WORKSTATIONID");
				}

			}
			Long dcResIdTemp = null;
			if (wsId != null) {
				// When the asset is linked to an agent id, the lookup by resource id is used and
				// the name-based filters are skipped.
				dcResIdTemp = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
			}

			if (dcResIdTemp != null) {
				if (ServiceDeskUtil.isMSPLicense()) {
					response = getComputerStatusfromResourceId((String.valueOf(dcResIdTemp)), accountName);
				} else {
					response = getComputerStatusfromResourceId((String.valueOf(dcResIdTemp)));
				}
			} else {
				// Only a dot after the first character counts. For example, "pc01" in domain
				// "CORP" is looked up as "pc01.CORP", while "pc01.corp.local" is sent unchanged.
				int index = workstationNameforDC.toLowerCase().indexOf(".");
				if (index > 0) {
					if (ServiceDeskUtil.isMSPLicense()) {
						response = getComputerStatus(domainName, workstationNameforDC, api, accountName);
					} else {
						response = getComputerStatus(domainName, workstationNameforDC, api);
					}
				} else {
					if (ServiceDeskUtil.isMSPLicense()) {
						response = getComputerStatus(domainName, workstationNameforDC + "." + domainName, api, accountName);
					} else {
						response = getComputerStatus(domainName, workstationNameforDC + "." + domainName, api);
					}
				}
			}
			// A null response from a failed helper makes this constructor throw, so the method
			// falls to the catch and returns the object as it stands.
			JSONObject responsefromDC = new JSONObject(response);

			if (responsefromDC.has(("error_code"))) {
				return computerStatus;
			} else {
				JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
				JSONArray responseArray = responseJSON.getJSONArray("computers");

				if (responseArray.length() > 0) {
					JSONObject value = responseArray.getJSONObject(0);
					domainName = value.getString("domain_netbios_name");
					resource_id = Long.toString(value.getLong("resource_id"));
					computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
					computerStatus.put("resource_id", resource_id);
					computerStatus.put("computer_live_status", computerLiveStatus);
					computerStatus.put("domainName", domainName);
					return computerStatus;
				} else {
					// The fallback query uses the short name. For example, "PC01.corp.local"
					// becomes "pc01", with "-" as the domain when none was found locally.
					if (domainName == null) {
						domainName = "-";
					}
					int index = workstationNameforDC.toLowerCase().indexOf(".");
					if (index > 0) {
						workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);

					}
					if (ServiceDeskUtil.isMSPLicense()) {
						response = getComputerStatusfromdomain(domainName, workstationNameforDC, api, accountName);
					} else {
						response = getComputerStatusfromdomain(domainName, workstationNameforDC, api);
					}
					responsefromDC = new JSONObject(response);
					responseJSON = responsefromDC.getJSONObject("message_response");
					responseArray = responseJSON.getJSONArray("computers");
					if (responseArray.length() > 0) {
						JSONObject value = responseArray.getJSONObject(0);
						domainName = value.getString("domain_netbios_name");
						resource_id = Long.toString(value.getLong("resource_id"));
						computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
						computerStatus.put("resource_id", resource_id);
						computerStatus.put("computer_live_status", computerLiveStatus);
						computerStatus.put("domainName", domainName);
						return computerStatus;
					} else {
						String status = "computernotavailable";
						computerStatus.put("status", status);
						return computerStatus;

					}

				}
			}
		}

		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
		}
		return computerStatus;
	}

	private String getComputerStatusfromResourceId(String resourceId) {
		return getComputerStatusfromResourceId(resourceId, null);
	}

	/**
	 * Uses the configured integration key rather than the caller's key, and sends fromSDP=true as
	 * a form parameter. Returns the raw body, or null on failure.
	 */
	private String getComputerStatusfromResourceId(String resourceId, String accountName) {
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?residfilter=" + resourceId;
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL += getDCMSPParam("&", accountName);
			}
			String URL = getDCBaseURL();
			HttpClient httpClient = new HttpClient();
			PostMethod method = new PostMethod(URL + servletURL);
			method.setFollowRedirects(false);
			method.addRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.addParameter("fromSDP", "true");
			httpClient.executeMethod(method);
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
		}
		return null;
	}

	private String getComputerStatus(String domainName, String workstationNameforDC, String api) {
		return getComputerStatus(domainName, workstationNameforDC, api, null);
	}

	/**
	 * Filters by fully qualified name with the caller's key. Returns the raw body, or null on any
	 * exception.
	 */
	private String getComputerStatus(String domainName, String workstationNameforDC, String api, String accountName) {
		String response;
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?fqdnfilter=" + URLEncoder.encode(workstationNameforDC, "UTF-8");
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL += getDCMSPParam("&", accountName);
			}
			String URL = getDCBaseURL();
			HttpClient httpClient = new HttpClient();
			PostMethod method = new PostMethod(URL + servletURL);
			method.setFollowRedirects(false);
			method.addRequestHeader("Authorization", api);
			method.addParameter("fromSDP", "true");
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
		}
		return null;
	}

	private String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api) {
		return getComputerStatusfromdomain(domainName, workstationNameforDC, api, null);
	}

	/**
	 * Filters by domain and computer name. String.valueOf turns a null domain into the text "null"
	 * before encoding. Returns null on failure.
	 */
	private String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api, String accountName) {
		String response;
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?domainfilter=" + URLEncoder.encode(String.valueOf(domainName), "UTF-8") + "&computernamefilter=" + URLEncoder.encode(workstationNameforDC, "UTF-8");
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL += getDCMSPParam("&", accountName);
			}
			String URL = getDCBaseURL();
			HttpClient httpClient = new HttpClient();

			PostMethod method = new PostMethod(URL + servletURL);
			method.setFollowRedirects(false);
			method.addRequestHeader("Authorization", api);
			method.addParameter("fromSDP", "true");
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
		}
		return null;
	}

	/**
	 * Returns "" unless the license is MSP. Otherwise it returns the separator plus an encoded
	 * name, for example "&" and "Main Office" give "&customerName=Main+Office". A null name makes
	 * URLEncoder throw; the exception is caught and "" is returned.
	 */
	private String getDCMSPParam(String symbol, String customerName) {
		String servletURL = "";
		try {
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				servletURL += symbol + "customerName=" + URLEncoder.encode(customerName, "UTF-8");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in appendDCMSPParam" + e);
		}
		return servletURL;

	}

	/**
	 * POSTs an operation name as a form parameter and parses the reply. Any failure, including a
	 * non-JSON reply, returns null.
	 */
	private JSONObject getResponseFromDC(String servlet, String operation, String apiKey) throws IOException, JSONException {
		String response;
		try {

			String url = getDCBaseURL();
			HttpClient httpClient = new HttpClient();
			PostMethod method = new PostMethod(url + servlet);
			method.setFollowRedirects(false);
			method.addParameter("OPERATION_NAME", operation);
			method.addParameter("fromSDP", "true");
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setRequestHeader("Authorization", apiKey);
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
			method.releaseConnection();
			JSONObject responseJSON = new JSONObject(response);
			return responseJSON;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
		}
		return null;
	}

	public String getResponseFromDC(String servletURL) {
		return getResponseFromDC(servletURL, null);
	}

	public String getResponseFromDC(String servletURL, Long accountId) {
		return getResponseFromDC(servletURL, null, accountId);
	}

	/**
	 * POSTs with the per-user key when none is given, and adds X-Customer when an account id is
	 * passed. Unlike getResponseFromDCGet, failures return "" rather than null, so callers that
	 * parse the result see an empty string.
	 */
	public String getResponseFromDC(String servletURL, String apiKey, Long accountId) {
		String response = "";
		try {
			if (apiKey == null) {
				apiKey = getAPIKeyOfDCForUser();
			}
			HttpClient httpClient = new HttpClient();
			String URL = getDCBaseURL();
			PostMethod method = new PostMethod(URL + servletURL);
			method.setFollowRedirects(false);
			method.addRequestHeader("Authorization", apiKey);
			method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			if (accountId != null) {
				method.addRequestHeader("X-Customer", String.valueOf(accountId));
			}
			method.setFollowRedirects(false);
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
			method.releaseConnection();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
		}
		return response;
	}

	private String getResponseFromDCGet(String servletURL) {
		return getResponseFromDCGet(servletURL, null);
	}

	private String getResponseFromDCGet(String servletURL, String apiKey) {
		return getResponseFromDCGet(servletURL, apiKey, null);
	}

	/**
	 * GETs with the per-user key when none is given, and adds X-Customer for a non-null customer
	 * id. Failures, including failing to get a key, return null.
	 */
	private String getResponseFromDCGet(String servletURL, String apiKey, Long dcCustomerId) {
		String response = "";
		String URL = getDCBaseURL();
		try {

			if (apiKey == null) {
				apiKey = getAPIKeyOfDCForUser();
			}
			HttpClient httpClient = new HttpClient();
			GetMethod method = new GetMethod(URL + servletURL);
			method.setFollowRedirects(false);
			method.addRequestHeader("Authorization", apiKey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
			if(dcCustomerId != null) {
				method.addRequestHeader("X-Customer", String.valueOf(dcCustomerId));
			}
			method.setFollowRedirects(false);
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
		}
		return null;
	}

	/**
	 * POSTs to a full URL, not a path. The key and integration header are sent only when
	 * isAPIKeyNeeded is true. Transport errors propagate to the caller.
	 */
	public String commonAPICallDC(String url, boolean isAPIKeyNeeded, String apiKey) throws Exception {
		HttpClient httpClient = new HttpClient();
		PostMethod method = new PostMethod(url);
		if (isAPIKeyNeeded) {
			method.addRequestHeader("Authorization", apiKey);
			method.setRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
		}
		method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setFollowRedirects(false);
		httpClient.executeMethod(method);
		String response = method.getResponseBodyAsString();
		return response;

	}

	/**
	 * Finds the first occurrence of the name anywhere in the URL, skips the name and one more
	 * character (the "=") and reads up to the next "&". For example, "clientId" in
	 * "...&clientId=5&useTcp=1" gives "5". A name not present gives "".
	 */
	private String getParamValue(String url, String query_param) {
		int index = url.indexOf(query_param);
		if (index != -1) {
			index = index + query_param.length() + 1;
			String param_value = url.substring(index, url.indexOf("&", index));
			return param_value;
		}
		return "";

	}
	
	/**
	 * Builds above 100370 get "1.3", and all others, including 0 when the build is unknown, get
	 * "1.0".
	 */
	public static void setDesktopCentralAPIVersion(int compatibleBuildNumber) {
		if(compatibleBuildNumber > 100370) {
			desktopCentralAPIVersion = "1.3";
		}else {
			desktopCentralAPIVersion = "1.0";
		}
	}
	
	private String getToolBaseUrl(){
		return getToolBaseUrl(null);
	}
	
	
	private String getToolBaseUrl(Long dcCustomerId) {
		String proto = "";
		String host = "";
		String port = "";
		
		try {
			JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			proto = dcAppJSON.get("protocol").toString();
			host = dcAppJSON.get("server").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String response = "";
		if(ServiceDeskUtil.isMSPLicense()){
			response = getResponseFromDCGet("/dcapi/tools/ws/wsProperties", null, dcCustomerId);
		}
		else{
			response = getResponseFromDCGet("/dcapi/tools/ws/wsProperties");
		}
		if (response!=null) {
			JSONObject result = new JSONObject(response);
			JSONObject portDetails = result.getJSONObject("portDetails");
			// The plain configured protocol is used here, not the "dc"-prefixed scheme, because
			// this URL is handed to the browser.
			if(proto.equalsIgnoreCase("https")){
				port = String.valueOf(portDetails.get("gwSecurePort"));
			}
			else{
				port = String.valueOf(portDetails.get("gwNonSecurePort"));
			}
		}
		StringBuffer url = new StringBuffer();
		if(proto != null && host != null && !proto.equals("") && !host.equals("")) {
			url = url.append(proto);
			url = url.append("://");
			url = url.append(host);
		}
		if(port != null && !port.equals("")) {
			url = url.append(":");
			url = url. append(port);
		}
		
		return url.toString();
	}
	
	private String getRemoteControlInitiationResponse(String servletURL, String requestBody) {
		return getRemoteControlInitiationResponse(servletURL, requestBody, null, null);
	}

	/**
	 * POSTs the JSON request body for starting a session, using the per-user key when none is
	 * given. Under MSP, X-customer is the id looked up from accountName. Returns the raw body, or
	 * null on failure.
	 */
	private String getRemoteControlInitiationResponse(String servletURL, String requestBody, String apiKey, String accountName) {
		String response;
		String URL = getDCBaseURL();
		try {
			if (apiKey == null) {
				apiKey = getAPIKeyOfDCForUser();
			}
			HttpClient httpClient = new HttpClient();

			PostMethod method = new PostMethod(URL + servletURL);
			StringRequestEntity entity = new StringRequestEntity(requestBody.toString(),"application/rdsConnectComputer.v1+json",null);
			method.addRequestHeader("Content-Type","application/rdsConnectComputer.v1+json");
			method.addRequestHeader("Accept","application/rdsConnectionInfo.v1+json");
			method.addRequestHeader("Authorization",apiKey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				method.setRequestHeader("X-customer", String.valueOf(getDCCustomerID(accountName)));
			}
			method.setRequestEntity(entity);
			method.setFollowRedirects(false);
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initiating Remote control in DC", e);
		}
		return null;
	}

	/**
	 * Inverts a name-to-id object into entries keyed by id. For example, {"tech1":301} gives
	 * {"301":{"username":"tech1","userresourceId":"301"}}. Users with the same id overwrite each
	 * other, and the last one read wins.
	 */
	private JSONObject getDatafromResponse(JSONObject response) {
        JSONObject resuljs = new JSONObject();
        Iterator responseIterator = response.keys();
        while (responseIterator.hasNext()) {
            try {
                HashMap map = new HashMap<String, String>();
                String userName = String.valueOf(responseIterator.next());
                map.put("username", userName);
                map.put("userresourceId", String.valueOf(response.get(userName)));
                resuljs.put(String.valueOf(response.get(userName)), map);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP" + e);
            }

        }
        return resuljs;
    }
	
	/**
	 * The call goes through a new channel from getInstance, so this instance's callStatus and
	 * apiResponse are not updated. A null result means the server was unreachable or returned
	 * IAM0001.
	 */
	public JSONObject getDCUpgradeMessage(String apikey){
		try{
			logger.log(Level.INFO,"getDCUpgradeMessage :: Entry");
			String baseUrl = getDCBaseURL();
			String url = "/dcapi/serverUpdates/check";
			GetMethod method = new GetMethod(baseUrl+url);
			method.addRequestHeader("Accept","application/checkForUpdates.v1+json");
			method.setRequestHeader("Authorization", apikey);
			JSONObject responseJSON = DCAPIChannel.getInstance().sendAPICall(method);
			logger.log(Level.INFO,"getDCUpgradeMessage :: Response : "+responseJSON); 
			return responseJSON;
		}catch(Exception e){
			logger.log(Level.INFO,"Error in getDCUpgradeMessage :: "+e.getMessage());
			e.printStackTrace();
			logger.log(Level.INFO,"getDCUpgradeMessage :: Exit");
		}
		return null;
	}
	
	/**
	 * Returns the raw body without parsing it, or null on any exception.
	 */
	public String getHttpsResponse(String apikey){
		try{
			logger.log(Level.INFO,"getDcHttpsMsg :: Entry");
			String baseUrl = getDCBaseURL();
			
			String url = "/emsapi/security/settings/securityEnforceDetails";
			GetMethod method = new GetMethod(baseUrl+url);
			method.addRequestHeader("Content-Type","application/securitySecurityEnforceDetails.v1+json");
			method.addRequestHeader("Authorization", apikey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setFollowRedirects(false);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(method);
			
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			logger.log(Level.INFO,"getDcHttpsMsg :: Response : "+response); 
			return response;
		}catch(Exception e){
			logger.log(Level.INFO,"Error in getDcHttpsMsg :: "+e.getMessage());
			e.printStackTrace();
			logger.log(Level.INFO,"getDcHttpsMsg :: Exit");
		}
		return null;
	}
	
	/**
	 * Returns null for an empty body and for replies that carry errorCode or errorMsg, so only
	 * successful metadata reaches the caller.
	 */
	public JSONObject getProductMeta(String apikey){
		try{
			logger.log(Level.INFO,"getDCProductMeta :: Entry");
			String baseUrl = getDCBaseURL();
			String url = "/dcapi/productMeta";
			GetMethod method = new GetMethod(baseUrl+url);
			method.setRequestHeader("Accept","application/productMeta.v1+json");
			method.addRequestHeader("Authorization", apikey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setFollowRedirects(false);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(method);
			
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			if(response == null || response.isEmpty()){
				return null;
			}
			JSONObject responseJSON = new JSONObject(response);
			if(!responseJSON.has("errorCode") && !responseJSON.has("errorMsg") ){
				return responseJSON;
			}else{
				logger.log(Level.INFO,"getDCProductMeta :: error Response : "+response); 
				return null;
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Error in getProductMeta :: "+e.getMessage());
			e.printStackTrace();
		}finally{
			logger.log(Level.INFO,"getDCProductMeta :: Exit");
		}
		return null;
	}
	
	/**
	 * Parses whatever body comes back, error replies included. getAPIKeyOfDCForUser reads
	 * "allRoles" from the result.
	 */
	public JSONObject getUserMeta(String apikey){
		try{
			logger.log(Level.INFO,"getDCUserMeta :: Entry");
			String baseUrl = getDCBaseURL();
			String url = "/dcapi/uac/userMeta";
			GetMethod method = new GetMethod(baseUrl+url);
			method.addRequestHeader("Authorization", apikey);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setFollowRedirects(false);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(method);
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			logger.log(Level.FINE,"getDCUserMeta :: Response : "+response);
			if(response == null){
				return null;
			}
			JSONObject responseJSON = new JSONObject(response);
			
			return responseJSON;
		}catch(Exception e){
			logger.log(Level.INFO,"Error :: "+e.getMessage());
			e.printStackTrace();
		}finally{
			logger.log(Level.INFO,"getDCUserMeta :: Exit");
		}
		return null;
	}
	
	/**
	 * Fetches the customer list with the per-user key. On builds at or above 113240105, an IAM0002
	 * error triggers a retry with the integration key. The first name that matches, ignoring case,
	 * gives the id. No match, a null response or a parse failure returns null.
	 */
	public Long getDCCustomerID(String customerName) throws Exception {
		String servletURL = "/dcapi/customers?fields=customerName%2CcustomerID";
		String response = getResponseFromDCGet(servletURL, null);
		try {
			int dcBuild = UEMMetaDataUtil.getBuildNumber();
			
			if (response.contains("errorCode") && response.contains("IAM0002") && dcBuild >= 113240105){
				String apiKey = DCCommonUtil.getInstance().getDCApiKey();
				response = getResponseFromDCGet(servletURL, apiKey);
			}	
			
			JSONArray customerJson = new JSONArray(response);
			for (int i = 0; i < customerJson.length(); i++) {
				JSONObject customerData = customerJson.getJSONObject(i);
				String cusName = customerData.getString("customerName");
				if (cusName.equalsIgnoreCase(customerName)) {
					String customerID = String.valueOf(customerData.get("customerID"));
					return new Long(customerID);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting the CustoemrID" + e);
		}
		return null;
	}

	/**
	 * Like getDCUpgradeMessage, this goes through a fresh channel, so this instance's stored
	 * outcome does not change.
	 */
	public JSONObject getDCEOSMessage(String apikey) {
		try {
			logger.log(Level.INFO, "getDCEOSMessage :: inside");
			String baseUrl = getDCBaseURL();
			String url = "/dcapi/serverUpdates/eosVersion/details";
			GetMethod method = new GetMethod(baseUrl + url);
			method.setRequestHeader("Authorization", apikey);
			JSONObject responseJSON = DCAPIChannel.getInstance().sendAPICall(method);
			logger.log(Level.INFO, "getDCEOSMessage :: Response : " + responseJSON);
			return responseJSON;
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in getDCEOSMessage :: " + e.getMessage());
			e.printStackTrace();
			logger.log(Level.INFO, "getDCEOSMessage:: out");
		}
		return null;
	}

	/**
	 * GETs the scan schedule with the configured key through sendAPICall. Returns null when the
	 * call fails.
	 */
	public JSONObject getScheduleInfo() {
		try {
			String baseUrl = getDCBaseURL();
			String url = "/dcapi/inventory/scheduleScan";
			GetMethod method = new GetMethod(baseUrl + url);
			method.addRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setRequestHeader("Content-Type", "application/getScheduleScanJobID.v1+json");
			method.setFollowRedirects(false);
			return sendAPICall(method);

		} catch (Exception e) {
			logger.log(Level.INFO, "Error in getScheduleInfoForJobID:: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A reported jobID of 0 and a reply without jobID both return null. Failures are caught and
	 * also return null.
	 */
	public Long getJobIDForSchedule(Long scheduleID) {
		try {
			String baseUrl = getDCBaseURL();
			String url = "/dcapi/inventory/scheduleScan/jobID/" + scheduleID;
			GetMethod method = new GetMethod(baseUrl + url);
			method.addRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setRequestHeader("Content-Type", "application/getScheduleScanJobID.v1+json");
			method.setFollowRedirects(false);
			JSONObject jobObj = sendAPICall(method);
			logger.log(Level.INFO, "jobObj : " + jobObj);
			if (jobObj != null && jobObj.has("jobID")) {
				Long jobID = jobObj.getLong("jobID");
				if (jobID.equals(0L)) {
					return null;
				}
				return jobID;
			} else {
				logger.log(Level.INFO, "job obj for schedule ID : " + jobObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * POSTs the schedule JSON for an inventory scan with the configured key. Returns sendAPICall's
	 * result, or null.
	 */
	public JSONObject createUEMSchedule(JSONObject scheduleInfo) {
		try {
			String baseUrl = getDCBaseURL();
			String url = "/dcapi/inventory/scheduleScan?scanType=inventoryscan";
			PostMethod method = new PostMethod(baseUrl + url);
			method.addRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setRequestHeader("Content-Type", "application/addScheduleValues.v1+json");
			method.setRequestBody(scheduleInfo.toString());
			method.setFollowRedirects(false);
			return sendAPICall(method);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null id returns null without a request. For example, id 42 with isDisable true posts to
	 * "/dcapi/inventory/scheduleScan/42/disable".
	 */
	public JSONObject disableEnableUEMSchedule(Long id, boolean isDisable) {
		try {
			if (id == null) {
				return null;
			}
			String baseUrl = getDCBaseURL();
			String url = isDisable ? "/dcapi/inventory/scheduleScan/" + id + "/disable" : "/dcapi/inventory/scheduleScan/" + id + "/enable";
			PostMethod method = new PostMethod(baseUrl + url);
			method.addRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setFollowRedirects(false);
			String contentType = isDisable ? "application/disableSchedule.v1+json" : "application/enableSchedulev1+json";
			method.setRequestHeader("Content-Type", contentType);
			return sendAPICall(method);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Tries the emsapi path first. If the body holds errorCode IAM0027, the dcapi path is called
	 * instead. The final body is parsed as a JSON array, and every failure is caught, logged and
	 * returned as null.
	 */
	public JSONArray getTimeZones() throws Exception {
		try {
			String baseUrl = getDCBaseURL();
			String url = "/emsapi/timezones";
			GetMethod method = new GetMethod(baseUrl + url);
			method.addRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			method.setFollowRedirects(false);
			
			HttpClient client = new HttpClient();
			client.executeMethod(method);
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			if(response!=null && response.contains("errorCode")) {
				JSONObject errorResp = new JSONObject(response);
				logger.log(Level.INFO, "Error Response : " + errorResp);
				if("IAM0027".equals(errorResp.getString("errorCode"))) {
					//alternative API
					String altUrl = "/dcapi/timezones";
					method = new GetMethod(baseUrl + altUrl);
					method.addRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
					method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
					method.setFollowRedirects(false);
					client = new HttpClient();
					client.executeMethod(method);
					response = method.getResponseBodyAsString();
					method.releaseConnection();
				}
			}
			if(response == null) {
				return null;
			}
			return new JSONArray(response);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while getting timezonesL "+e.getMessage());
		}
		return null;
	}

}

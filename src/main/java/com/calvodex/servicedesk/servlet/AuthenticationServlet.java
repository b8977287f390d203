/*
 * Routes login and account-recovery requests by request path: GET serves the password policy,
 * new-password checks, login page properties and domain lists, and POST handles reset-link
 * requests, password resets, login, logout and the step after multi-factor authentication. Each
 * handler writes its own JSON reply to the response. The two dispatch methods write any
 * SDPAPIException back as the error reply and turn every other exception into code 4004. Password
 * reset takes two requests: handleSendPasswordResetLink stores a token for a user ID and queues an
 * email, and handleResetPassword later resolves that token, updates the password, deletes the
 * token and ends the user's sessions.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticationServlet extends HttpServlet { //NO I18N

	private static Logger logger = Logger.getLogger(AuthenticationServlet.class.getName());
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The path is matched exactly for the two fixed paths and by prefix for the app_resources
		// API, so a call like /api/v3/app_resources/properties reaches the API branch.
		String uri = SecurityUtil.getRequestPath(request);
		try { //No I18N
			if(uri.equals("/ResetPassword")) { //No I18N
				// This redirects rather than forwards, so the browser loads the forgot-password
				// page as a new request carrying the same query string.
				response.sendRedirect("/jsp/ForgotPassword.jsp?"+request.getQueryString()); //No I18N
			} else if(uri.equals("/servlet/AuthenticationServlet")) { //No I18N
				String action = request.getParameter("action"); //No I18N
				// The action parameter selects the handler; a missing or unknown action throws
				// 4001, which the catch below writes as the error reply.
				if("getPwdPolicy".equals(action)) { //No I18N
					handleGetPasswordPolicy(request, response);
				} else if("checkNewPwd".equals(action)) { //No I18N
					handleCheckNewPassword(request, response);
				} else {
					throw new SDPAPIException(4001);
				}
			} else if(uri.startsWith("/api/v3/app_resources")) { //No I18N
				// For an unrecognised operation the message repeats the name, e.g. "Unknown
				// Operation : 'foo'", and no exception is thrown.
				String operation = AuthenticationUtil.getOperationName(request);
				if("properties".equals(operation)) { //No I18N
					handlePropertiesCall(request, response);
				} else if("domains".equals(operation)) { //No I18N
					handleDomainsCall(request, response);
				} else {
					AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'")));
				}
			} else {
				throw new SDPAPIException(4001);
			}
		} catch (SDPAPIException ex) {
			AuthenticationUtil.writeResponse(response, ex);
		} catch (Exception e) {
			e.printStackTrace();
			AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Clears the ZSEC_REQUEST_PATH request attribute before the path is read on the next line;
		// doGet reads the path without doing this.
		request.removeAttribute("ZSEC_REQUEST_PATH"); //No I18N
		String uri = SecurityUtil.getRequestPath(request);
		try { //No I18N
			// POST matches the servlet path by prefix, not exactly as doGet does, and a path that
			// matches neither prefix leaves this method without writing anything.
			if(uri.startsWith("/servlet/AuthenticationServlet")) { //No I18N
				String action = request.getParameter("action"); //No I18N
				if("sendPasswordResetLink".equals(action)) { //No I18N
					handleSendPasswordResetLink(request, response);
				} else if("resetPassword".equals(action)) { //No I18N
					handleResetPassword(request, response);
				} else {
					AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown action : '" + action + "'")));
				}
			} else if(uri.startsWith("/api/v3/app_resources")) { //No I18N
				String operation = AuthenticationUtil.getOperationName(request);
				if("authenticate".equals(operation)) { //No I18N
					handleAuthenticateCall(request, response);
				} else if ("logout".equals(operation)) { //No I18N
					handleLogoutCall(request, response);
                } else if ("post_mfa".equals(operation)) { //No I18N
                    handlePostMfaCall(request, response);
                } else {
					AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'")));
				}
			}
		} catch(SDPAPIException ex) {
			AuthenticationUtil.writeResponse(response, ex);
		} catch (Exception e) {
			e.printStackTrace();
			AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
		}
	}

    /**
     * Expects a JSONObject in the POST_AUTHN_DATA request attribute. A missing attribute gives
     * 4001. A result that is not a successful Login module result is echoed back unchanged with
     * HTTP status 400. A successful one gets the same key-and-roles reply as a normal login.
     */
    private void handlePostMfaCall(HttpServletRequest request, HttpServletResponse response) throws Exception{
         JSONObject postAuthnData = (JSONObject) request.getAttribute("POST_AUTHN_DATA");
         if (postAuthnData != null){
            if ("success".equals(postAuthnData.optString("authn_result")) && "Login".equals(postAuthnData.optString("module_name"))) { //No I18N
			 		// Fixed to true here, whereas handleAuthenticateCall works it out from request
			 		// headers.
			 		boolean callFromMobileApp = true;
					String username = null;
					String domain = null;
			 		// getLong throws if user_id is absent, and doPost turns that into 4004.
			 		Long userId = postAuthnData.getLong("user_id"); //No I18N

					username = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId);
					domain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
			 		JSONObject resultJson = AuthenticationUtil.populateKeyAndRoles(username, domain, callFromMobileApp, request);
					AuthenticationUtil.writeResponse(response, resultJson);
				}else {
					APIFrameworkUtil.writeResponse(response, postAuthnData.toString(), "application/json", 400); //No I18N
				}
         } else {
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Invalid input for the operation")));
         }
    }

	/**
	 * The token only has to be valid; the policy returned is the same for every token.
	 */
	private static void handleGetPasswordPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String uuid = request.getParameter("token"); //No I18N
		if(!AuthenticationUtil.isUuidValid(uuid)) {
			throw new SDPAPIException(4001, new JSONObject().put("message", "The token is not valid")); //No I18N
		}
		
		JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
		response.setContentType("application/json");//No I18N
		// Sent as an attachment named response.txt, with the same headers handleCheckNewPassword
		// uses.
		response.setHeader("Content-disposition", "attachment; filename=response.txt");        
        response.setCharacterEncoding("UTF-8");//No I18N
		response.getWriter().print(jsonResponse);		
	}
	
	private static void handleCheckNewPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// input_data must be a JSON string; a value that does not parse throws, and doGet reports
		// it as 4004.
		JSONObject inputJson = new JSONObject(request.getParameter("input_data")); //No I18N
		// The token is optional. When present it must be valid, and the user it maps to is added
		// as USERID so validation can check the password against that user; without it the input
		// is validated as given.
		if(inputJson.has("token")) {
			String uuid = inputJson.getString("token"); //No I18N
			if(!AuthenticationUtil.isUuidValid(uuid)) {
				throw new SDPAPIException(4001, new JSONObject().put("message", "The token is not valid")); //No I18N
			}
		
			Long userId = AuthenticationUtil.getUserId(uuid);
			inputJson.put("USERID", userId);
		}
		String newPwd = inputJson.getString("newPwd"); //No I18N
		// The password arrives RSA-encrypted, matching the public key that login_props advertises
		// when password encryption is on, and is replaced by its plain form before validation.
		newPwd=com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
		inputJson.put("newPwd", newPwd);
		
		JSONObject jsonResponse = new JSONObject();
		// A failed check is not an error: the reply is a normal response whose status field reads
		// Failure.
		if(SecuritySettingsUtil.validateNewPassword(inputJson)) {
			jsonResponse.put("status", "Success"); //No I18N
		} else {
			jsonResponse.put("status", "Failure"); //No I18N
		}
		response.setContentType("application/json");//No I18N
		response.setHeader("Content-disposition", "attachment; filename=response.txt");        
        response.setCharacterEncoding("UTF-8");//No I18N
		response.getWriter().print(jsonResponse);	
	}
	
	/**
	 * Every path that does not throw ends with the same "link sent" message, so whether the user
	 * exists or got an email cannot be told from the reply. Only a disabled feature or missing
	 * outgoing mail produces an error.
	 */
	private static void handleSendPasswordResetLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!AuthenticationUtil.canAllowForgotPassword()) {
			throw AuthenticationUtil.logAndThrow("Forgot Password option is not enabled"); //No I18N
		}
		
		String username = request.getParameter("username"); //No I18N
		
		String domain = request.getParameter("domain"); //No I18N
		if(!AuthenticationUtil.isDomainDropdownEnabled() && !ServiceDeskUtil.IS_EMAIL_BASED_FORGOTPASSWORD) {
			if(username.contains("\\")) {
				domain = username.split("\\\\")[0];
				username = username.split("\\\\")[1];
			}
		}
		// "Not in Domain" is the entry handleDomainsCall puts first for local accounts; it becomes
		// "-", the same placeholder handleAuthenticateCall uses for a null domain.
		if("Not in Domain".equals(domain)) {
			domain = "-";
		}
		
		Long userId = null;
		Long portalId = null;

		String emailid = request.getParameter("email");
		Boolean isPasswordResetlink= false;		
		// In email-based mode the user ID comes from the AaaUser row and the username is looked up
		// again from that ID, so the username parameter is replaced. The reset-link flag passed to
		// the lookup is true only under an SCP license.
		if(ServiceDeskUtil.IS_EMAIL_BASED_FORGOTPASSWORD){	
			if(ServiceDeskUtil.getInstance().isSCPLicense())
			{
				isPasswordResetlink = true;
			}		
			DataObject dObj = UserAdminUtil.getInstance().getAllPortalUserDO(emailid,isPasswordResetlink);
			if(dObj.containsTable("AaaUser")){
				Row aaaUserRow = dObj.getFirstRow("AaaUser");
				userId = (Long)aaaUserRow.get("USER_ID");	
				username  = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId);		
			}
			if(dObj.containsTable("PortalUsers")){
				portalId =	(Long)dObj.getFirstRow("PortalUsers").get("HELPDESKID");
			}
		} else{
			// Otherwise the user is found from the username and domain worked out above.
			userId = new RememberMeUtil().getUserId(username, domain);
		}
		
		// Returns early with the normal success message, so no token is created for an unknown
		// user.
		if(userId == null) {
			logger.log(Level.SEVERE,"No user found"); //No I18N
			// Not throwing any error here as we do not want to give away details of users.
			AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent"))); //No I18N
			return;
		}
		Long accountId = null;
		// Under an MSP license the account is found through the user's site, so the outgoing mail
		// check below applies to that account; otherwise accountId stays null.
		if(ServiceDeskUtil.isMSPLicense()) {
			Long userSiteId = UserAdminUtil.getInstance().getUserSite(userId);
			accountId = MSPFactory.getAccountUtil().getAccountForSite(userSiteId);
		}
		
		// Unlike the user checks, a missing mail setup is reported as an error.
		if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured(accountId)) {
			throw AuthenticationUtil.logAndThrow("Outgoing email is not configured"); //No I18N
		}
		
		// In an asset build only portal technicians get a link; other users silently receive the
		// normal message.
		if( ServiceDeskUtil.getInstance().isAssetBuild() && !(MDHUsers.getInstance().isPortalTechnician(userId))){
			logger.log(Level.SEVERE,"Requesters are not allowed to reset password"); //No I18N
			// Not throwing any error here as we do not want to give away details of users.
			AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent"))); //No I18N
			return;
		}
		
		String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
		if(email == null || email.trim().isEmpty()) {
			logger.log(Level.SEVERE,"No email found for the user"); //No I18N
			// Not throwing any error here as we do not want to give away details of users.
			AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent"))); //No I18N
			return;
		}
		
		// If more than one AaaUser row shares this email address, no mail is sent.
		if(AuthenticationUtil.getAccountDOForEmail(email).size("AaaUser") > 1) {
			logger.log(Level.SEVERE,"More than one user present for the given email, so not sending email"); //No I18N
			// Not throwing any error here as we do not want to give away details of users.
			AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent"))); //No I18N
			return;
		}
		
		// The token is stored against the user before the task is queued, so the emailed token
		// already resolves through getUserId.
		String uuid = AuthenticationUtil.generateUuid();
		AuthenticationUtil.assignUuid(userId, uuid);
		
		JSONObject data = new JSONObject();
		data.put("uuid", uuid); //No I18N
		data.put("from", "forgot_password"); //No I18N
		data.put("userId", userId); //No I18N
		data.put("username", username); //No I18N
		data.put("domain", domain); //No I18N
		data.put("email", email); //No I18N
		ResourcesUtil resUtil = ResourcesUtil.getInstance();
		// The notification runs asynchronously and the reply does not wait for it; "from" is
		// forgot_password here and success_mail in handleResetPassword, which queues the same
		// task.
		resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("PasswordResetNotificationTemplate"), 10, null, null, -1, data, "PasswordResetNotification"); //No I18N
		
		AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent"))); //No I18N
	}
	
	private static void handleResetPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String uuid = request.getParameter("token"); //No I18N
		if(!AuthenticationUtil.isUuidValid(uuid)) {
			throw AuthenticationUtil.logAndThrow("The link has expired or is invalid"); //No I18N
		}
		// The token is deleted only after a successful update, so a rejected password leaves the
		// link usable for another try.
		Long userId = AuthenticationUtil.getUserId(uuid);
		
		String newPwd = request.getParameter("newPwd"); //No I18N
		String confirmNewPwd = request.getParameter("confirmNewPwd"); //No I18N
		
		newPwd=com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
		confirmNewPwd=com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(confirmNewPwd);
		// Both values are compared after decryption; Objects.equals also counts two nulls as
		// equal.
		if(!Objects.equals(newPwd,confirmNewPwd)) {					
			throw AuthenticationUtil.logAndThrow("Passwords do not match"); //No I18N
		}
		
		try {
			// The isSchedule thread-local flag is set to "true" for the update unless it is
			// already set, and the finally block removes it only when this method set it, so a
			// flag set by an outer caller survives.
			boolean isSchedule = "true".equals(MDHThreadLocal.getAdditionalInfo("isSchedule"));
			try{
				if(!isSchedule){
					MDHThreadLocal.setAdditionalInfo("isSchedule", "true");//No I18N			
				}
				JSONObject userApiJson = new JSONObject();				
				userApiJson.put("password",newPwd);
				HashMap transientObj = new HashMap();
				transientObj.put("isForgotPassword","true");
				// The update runs as the system user on "orguser" in an MDH setup and on "user"
				// otherwise, with isForgotPassword passed as a transient value; the boolean flags
				// are passed as they stand.
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI( MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user", userId, null, userApiJson,ServiceDeskUtil.getInstance().getSystemUser(),false,false,true,false,transientObj,false,false);
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					// Only the first message of the first entity result is read; the loginname
					// rule is mapped to a readable error and any other message is logged and
					// reported as 4004.
					JSONArray message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"); //No I18N
					if("password cannot be the same as loginname".equals(((JSONObject)message.get(0)).getString("message"))) { //No I18N
						throw AuthenticationUtil.logAndThrow("Username and Password cannot be the same"); //No I18N
					} else {
						logger.log(Level.INFO, "Exception occurred while updating user password: " +message); //No I18N
						throw new SDPAPIException(4004);
					}
				}
				AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("sdp.pwdpolicy.pwdupdated"))); //No I18N
				
				AuthenticationUtil.removeUuid(uuid);
				
				// Ends every remembered session of the user, so old logins stop working once the
				// password has changed.
				new RememberMeUtil().removeAllActiveSessions(userId);
				String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
				String username = ServiceDeskUtil.getInstance().getUserName(userId);
				
				JSONObject data = new JSONObject();
				data.put("from", "success_mail"); //No I18N
				data.put("userId", userId); //No I18N
				data.put("username", username); //No I18N
				data.put("email", email); //No I18N
				ResourcesUtil resUtil = ResourcesUtil.getInstance();
				resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("PasswordResetNotificationTemplate"), 10, null, null, -1, data, "PasswordResetNotification"); //No I18N
				
			} finally{
				if(!isSchedule){
					MDHThreadLocal.removeAdditionalInfo("isSchedule");
				}
			}
		} catch(Exception e) {
			// SDPAPIException is rethrown unchanged so its message reaches doPost; any other
			// failure inside becomes 4004.
			if(e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);
			}
		}
	}
	
	private static void handlePropertiesCall(HttpServletRequest request, HttpServletResponse response) throws SDPAPIException {
        JSONObject resultObj = new JSONObject();
        resultObj.put("login_props", getBasePropsJson(request)); //No I18N
        AuthenticationUtil.writeResponse(response, resultObj);
    }
	
	
	/**
	 * input_data must supply username and auth_type. When the domain dropdown is off, an empty
	 * domains_list is returned instead of an error.
	 */
	private static void handleDomainsCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonObject = AuthenticationUtil.ensureAndGetJson(request, "input_data"); //No I18N
		String username = AuthenticationUtil.ensureAndGetString(jsonObject, "username"); //No I18N
		String authType = AuthenticationUtil.ensureAndGetString(jsonObject, "auth_type"); //No I18N
		
		ArrayList<String> domains = new ArrayList<>();
		if(AuthenticationUtil.isDomainDropdownEnabled())
		{
			// For local_auth the unfiltered list gets "Not in Domain" at index 0, so the client
			// can pick a local account; ad_auth lists domains without that entry, and any other
			// auth_type throws 4001.
			if("local_auth".equals(authType)) { //NO I18N
				if(AuthenticationUtil.isDomainFilteringEnabled()) {
					domains = AuthenticationUtil.searchLocalAuthDomain(username);
				} else {
					domains = AuthenticationUtil.getAllDomainForLogin(true);
					domains.add(0, "Not in Domain"); //No I18N
				}
			} else if("ad_auth".equals(authType)) { //No I18N
				if(AuthenticationUtil.isDomainFilteringEnabled()) {
					domains = AuthenticationUtil.searchDomain(username);
				} else {
					domains = AuthenticationUtil.getAllDomainForLogin(true);
				}
			} else {
				throw new SDPAPIException(4001);
			}
		}
		else
		{
			logger.log(Level.INFO, "Domain Dropdown is disabled. Hence, not returning domain names of the given user"); //No I18N
		}
		JSONObject resultObj = new JSONObject();
		resultObj.put("domains_list", new JSONArray(domains));
		AuthenticationUtil.writeResponse(response, resultObj);
	}
	
	private static void handleLogoutCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The AUTHTOKEN header takes precedence over the parameter of the same name. A device UID
		// is required, and the key is removed only for that token and device pair.
		String techKey = request.getHeader("AUTHTOKEN") != null ? request.getHeader("AUTHTOKEN") : request.getParameter("AUTHTOKEN");//No I18N
		String deviceUid = AuthenticationUtil.getDeviceUid(request);
		if (deviceUid == null || deviceUid.isEmpty()) throw new SDPAPIException(4001, new JSONObject().put("message", "device-uid is missing"));//No I18N
		
		JSONObject resultJSON = new JSONObject();
		try {
			boolean removed = MobileAuthKeyUtil.removeMobileAuthKey(techKey, deviceUid);
			resultJSON.put("logout_status", (removed ? "success" : "failure"));//No I18N
		} catch (Exception e) {
			e.printStackTrace();
			resultJSON.put("logout_status", "failure");//No I18N
		}
		AuthenticationUtil.writeResponse(response, resultJSON);
	}
	
	private static void handleAuthenticateCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject inputJson = AuthenticationUtil.ensureAndGetJson(request, "input_data");//No I18N
		boolean callFromMobileApp = false;
		// When an APICLIENT header is present, it alone decides: only "sdp_mobile" counts as
		// mobile. Otherwise a requestFrom header of "sdpmobilenative" does.
		if(request.getHeader("APICLIENT")!=null){
			callFromMobileApp = "sdp_mobile".equals(request.getHeader("APICLIENT"));
		}else{
			callFromMobileApp = "sdpmobilenative".equals(request.getHeader("requestFrom"));
		}
		// The presence of a mobile-app-version header alone turns on the mobile MFA path further
		// down.
		boolean headercheckforMFA=request.getHeader("mobile-app-version")!=null;
		boolean mfaAppliesToMobile = ADSTwoFactorHandler.isTwoFactorAuthEnabled() && AuthenticationUtil.isTwoFactorAuthEnabledForMobileApp();
		// The skip flag is set for a mobile call with a version header, or when MFA does not cover
		// mobile; e.g. a mobile call without the header while MFA covers mobile leaves it unset.
		if(callFromMobileApp && (headercheckforMFA || !mfaAppliesToMobile)) {
			request.getSession().setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE); // NO I18N
		}
		try {
			AuthenticationUtil.authenticateUser(inputJson, request);
		} finally {
			// Removed in finally so the skip flag never outlives this authentication call, even if
			// it throws.
			request.getSession().removeAttribute("SKIP_TWO_FACTOR_AUTHENTICATION");
		}
		String username = AuthenticationUtil.ensureAndGetString(inputJson, "username");//No I18N
		String domain = AuthenticationUtil.getDomainFromInputJson(inputJson);
		// The key-and-roles reply is built before the MFA check; if the request is forwarded
		// below, this reply is never written.
		JSONObject resultJson = AuthenticationUtil.populateKeyAndRoles(username, domain, callFromMobileApp, request);
		// The MFA path needs the version header and both MFA settings; a mobile app that is not
		// MFA compatible is rejected with 4510.
		if(headercheckforMFA && ADSTwoFactorHandler.isTwoFactorAuthEnabled() && AuthenticationUtil.isTwoFactorAuthEnabledForMobileApp()){
			if(AuthenticationUtil.isRequestFromMobileApp(request) && (!AuthenticationUtil.isMFACompatible(request))){
				throw new SDPAPIException(4510, new JSONObject().put("message", "Please upgrade your mobile application to continue")); //No I18N
			}
			domain=domain==null?"-":domain;
			boolean isTFA_ApplicableforUser;
			// Only under an SCP license is MFA decided per user; in every other case it applies to
			// all users.
			if(ServiceDeskUtil.isSCPLicense())
			{
				isTFA_ApplicableforUser = MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(ServiceDeskUtil.getInstance().getUserIdFromLoginName(username));
			}
			else
			{
				isTFA_ApplicableforUser = true;
			}
			if(isTFA_ApplicableforUser) {				
				MFAMigrationHandler.migrateTFAtoMFAEnrollment(username, domain);
				// Username and domain are URL-encoded into the preauthn query, and
				// module_name=Login matches what handlePostMfaCall checks; the return prevents
				// writing a second reply after the forward.
				request.getRequestDispatcher("/ids-authn/v1/mfa/preauthn?module_name=Login&user_name="+URLEncoder.encode(username)+"&domain_name="+URLEncoder.encode(domain)).forward(request, response);
				return;
			}		
		}
		
		
		AuthenticationUtil.writeResponse(response, resultJson);
	}
	
	/**
	 * Builds the login_props object the properties call returns. Any failure while gathering it is
	 * printed and reported as 4004. The public key is included only when password encryption is
	 * on.
	 */
	private static JSONObject getBasePropsJson(HttpServletRequest request) throws SDPAPIException {
		JSONObject baseProperties = new JSONObject();	
		try {
			JSONObject productJson = new JSONObject();
			productJson.put("product_name", MDHLicense.getInstance().getProductName());
			productJson.put("release_number", SDDataManager.getInstance().getReleaseNumber());
			baseProperties.put("product_info", productJson);
			Boolean dynamicUserEnabled = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
			baseProperties.put("dynamic_user_addition", dynamicUserEnabled);
			JSONObject authType = getAuthTypeStatusJson(request);
			baseProperties.put("auth_types", authType);
			JSONObject domainProps = getDomainPropsJson();
			baseProperties.put("domain_props", domainProps);
			// password encryption details
			JSONObject pwdEncJson = new JSONObject();
			Boolean pwdEncEnable = new LoginUtil().isPasswordEncryptEnabled();
			pwdEncJson.put("is_enabled", pwdEncEnable);
			if(pwdEncEnable)
			{
				String publicKey = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getPublicKey();
				pwdEncJson.put("public_key", publicKey);
			}
			baseProperties.put("password_encryption", pwdEncJson);
			//Forgot password settings
			JSONObject forgotPasswordJson = new JSONObject();
			Boolean isForgotPasswordEnabled = AuthenticationUtil.canAllowForgotPassword();
			forgotPasswordJson.put("is_enabled", isForgotPasswordEnabled);
			baseProperties.put("forgot_password", forgotPasswordJson);
			baseProperties.put("v3_header_supported", true);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}

		return baseProperties;
	}
	
	/**
	 * The SAML entry gets req_url, collapse_loginform and only_saml only when SAML is enabled;
	 * String.valueOf turns a null request URI into the text "null".
	 */
	private static JSONObject getAuthTypeStatusJson(HttpServletRequest request) throws SDPAPIException {
		JSONObject authType = new JSONObject();
		try {
			Boolean isAdAuthEnabled = AuthenticationUtil.isAdAuthEnabled();
			authType.put("ad_auth", new JSONObject().put("is_enabled", isAdAuthEnabled));//No I18N
			Boolean isLDAPAuthEnabled = AuthenticationUtil.isLdapAuthEnabled();
			authType.put("ldap_auth", new JSONObject().put("is_enabled", isLDAPAuthEnabled));//No I18N
			Boolean isLocalAuthEnabled = AuthenticationUtil.isLocalAuthEnabled();
			authType.put("local_auth", new JSONObject().put("is_enabled", isLocalAuthEnabled));//No I18N
			Boolean isSamlAuthEnabled = SamlUtil.isSamlEnabled();
			JSONObject samlJson = new JSONObject().put("is_enabled", isSamlAuthEnabled);
			if(isSamlAuthEnabled) {
				String reqUrl = String.valueOf(SDPSamlUtil.getInstance().getSamlRequestURI(request));
				samlJson.put("req_url", reqUrl);//No I18N
				samlJson.put("collapse_loginform", AuthenticationUtil.canCollapseLoginForm());
				samlJson.put("only_saml", AuthenticationUtil.isOnlySamlEnabled());
			}
			authType.put("saml_auth", samlJson);//No I18N
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}
		return authType;
	}
	
	/**
	 * The domain list is added only when domain listing is on. Under an MSP license with LDAP
	 * enabled, the LDAP domain names are appended after the login domains in TreeMap key order.
	 */
	private static JSONObject getDomainPropsJson() throws SDPAPIException {
		JSONObject domainProps = new JSONObject();
		try {
			Boolean showDomains = AuthenticationUtil.isDomainDropdownEnabled();
			Boolean domainFiltering = AuthenticationUtil.isDomainFilteringEnabled();
			Boolean ldapEnabled = AuthenticationUtil.isLdapAuthEnabled(); 
			domainProps.put("domain_listing", showDomains);//No I18N
			domainProps.put("domain_filtering", domainFiltering);//No I18N
			if(showDomains) {
				ArrayList<String> domainsArr = AuthenticationUtil.getAllDomainForLogin(true);
				if(ServiceDeskUtil.isMSPLicense()){//No I18N
					if(ldapEnabled){
						TreeMap tm = MSPFactory.getMSPAssetUtil().getDomainsForLDAP(null);
						Set set = tm.keySet();
						Iterator iterator = set.iterator();
						while(iterator.hasNext()){
							String key = (String) iterator.next();
							domainsArr.add(key);

						}
					}
				}
				JSONArray domains = new JSONArray(domainsArr);
				domainProps.put("domains_list", domains);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}

		return domainProps;
	}
}

/*
 * Handles the identity provider's SAML response by resolving the local login name and domain, then
 * checking the account, creating it on first login, and marking the HTTP session as authenticated.
 * For email or unspecified NameID formats the name is looked up among local accounts, falling back
 * to IdP claims. For other formats the parent servlet's resolution is used. Missing accounts are
 * created through the user API on a separate thread when dynamic user addition is enabled, and the
 * created user is then treated like an existing one. Failures are not thrown out of the servlet;
 * they are recorded as a numeric SAML_errorCode in the session, which service later inspects.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamlResponse extends SamlResponseServelt {

	private static final Logger LOGGER = Logger.getLogger(SamlResponse.class.getName());

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			super.service(req, resp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// SamlError is set only when some step recorded an error code and SAML is the only
			// enabled login method.
			if ((req.getSession().getAttribute("SAML_errorCode") != null) && AuthenticationUtil.isOnlySamlEnabled()) {
				req.getSession().setAttribute("SamlError", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Properties getAccountDetails(HttpServletRequest request, Auth auth) {
		Properties props = new Properties();
		String username = null, domain = null;
		try {
			// The primary IdP is the default; under an MSP license the IdP is chosen per request
			// instead.
			long idpId = SDPSamlUtil.getPrimaryIdpId();
			Map<String, List<String>> attributes = auth.getAttributes();
			String nameId = auth.getNameId();
			if (ServiceDeskUtil.isMSPLicense()) {
				idpId = SDPSamlUtil.getInstance().getIdpId(request);
			}
			String nameIdFormat = auth.getNameIdFormat();
			LOGGER.log(Level.INFO, "NameIdFormat: " + nameIdFormat);
			// Only the unspecified and email formats are resolved against local accounts; any
			// other format is delegated to the parent.
			if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat) || "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
				DataObject accDO;
				if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
					accDO = AuthenticationUtil.getAccountDOForEmail(nameId);
				} else {
					accDO = AuthenticationUtil.getAccountDOForUpn(nameId);
				}
				// The number of AaaUser rows picks the case: zero reads claims, exactly one reads
				// the login row, and more than one fails with code 62.
				if (accDO.size("AaaUser") <= 0) {
					//User account is not available. Hence, going to take username and domain from Claims
					try {
						// Without a login name the user cannot be identified, so any failure here
						// aborts with error code 60.
						username = UserImportUtil.limitField(SDPSamlUtil.getIdpClaimValue(idpId, attributes, UserDefaultField.LOGIN_NAME.fieldName()), 100);
					} catch (Exception e) {
						String message = "Unable to obtain login name from Claims due to " + e.getMessage();
						LOGGER.log(Level.SEVERE, message);
						e.printStackTrace();
						throw new SamlException(message, 60);
					}
					try {
						JSONObject fieldMap = SDPSamlUtil.getSamlFieldMapFromCache(idpId);
						JSONObject domainJson = fieldMap.optJSONObject(UserDefaultField.DOMAIN.fieldName());
						// The domain claim is read only when the cached field map marks domain as
						// imported; if it fails, the domain stays null and resolution continues.
						if (domainJson != null && domainJson.optBoolean("import")) {
							domain = UserImportUtil.limitField(SDPSamlUtil.getIdpClaimValue(idpId, attributes, UserDefaultField.DOMAIN.fieldName()), 100);
						}
					} catch (Exception e) {
						String message = "Unable to obtain domain name from Claims due to " + e.getMessage() + ". Hence proceeding without domain.";
						LOGGER.log(Level.SEVERE, message);
						e.printStackTrace();
					}
				} else if (accDO.size("AaaUser") == 1) {
					if (accDO.containsTable("AaaLogin")) {
						Row row = accDO.getRow("AaaLogin");
						username = String.valueOf(row.get("NAME"));
						domain = String.valueOf(row.get("DOMAINNAME"));
						LOGGER.log(Level.INFO, "User found for the nameId");
					} else {
						String message = "The account associated with the nameId has no login";
						LOGGER.log(Level.SEVERE, message);
						// An account without an AaaLogin row has no login name to return, so this
						// fails with code 61.
						throw new SamlException(message, 61);
					}
				} else {
					String message = "More than one user found for the given nameId address.";
					LOGGER.log(Level.SEVERE, message);
					throw new SamlException(message, 62);
				}
			} else {
				// The parent's Properties object becomes the result, so any other keys it sets are
				// kept.
				props = super.getAccountDetails(request, auth);
				username = props.getProperty("userName");
				domain = props.getProperty("domain");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// SamlException keeps its own code (60, 61 or 62); any other exception is recorded as
			// 100.
			request.getSession(false).setAttribute("SAML_errorCode", ex instanceof SamlException ? ((SamlException) ex).getErrorCode() : 100);
		}
		// userName is left unset when resolution failed, so the returned Properties carries no
		// user name.
		if (username != null) {
			props.setProperty("userName", username);
		}
		// A null or whitespace-only domain becomes "-", e.g. "  " gives "-"; non-blank values are
		// kept untrimmed.
		props.setProperty("domain", domain != null && !domain.trim().isEmpty() ? domain : "-");
		return props;
	}

	/**
	 * Returns true only after the account exists, or was just created, and the user was registered
	 * for the concurrent-login check; every failure returns false with session flags set.
	 */
	protected boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception {
		if (loginName == null) {
			// A null login name removes the saml session attribute but records no error code.
			request.getSession(false).removeAttribute("saml");
			return false;
		}
		long idpId = SDPSamlUtil.getPrimaryIdpId();
		if (ServiceDeskUtil.isMSPLicense()) {
			idpId = SDPSamlUtil.getInstance().getIdpId(request);
		}
		String nameIdFormat = auth.getNameIdFormat();
		LoginUtil loginUtil = new LoginUtil();
		try {
			DataObject accDO = AuthDBUtil.getAccountDO(loginName, "System", domain);
			if (accDO.isEmpty()) {
				LOGGER.log(Level.INFO, "User account is not available. Hence, going to create new user account");
				LOGGER.log(Level.FINE, "username :: " + loginName + " :: domain name ::" + domain);
				// Without dynamic user addition a missing account ends login with code 52.
				if (!ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
					LOGGER.log(Level.INFO, "Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");
					throw new SamlException("No such user account", 52);
				}
				try {
					JSONObject defaultJson = new JSONObject();
					JSONObject udfJson = new JSONObject();
					Map<String, List<String>> attributes = auth.getAttributes();
					// Under MSP, the account is found from the login domain, then from the service
					// provider's account, then from the account claim; if none gives a name, the
					// exception message is mapped to code 101 below.
					if (ServiceDeskUtil.isMSPLicense()) {
						String accountName = null;
						Long accountId = SDPSamlUtil.getInstance().getAccountIDFromLoginDomain(domain);
						if (accountId == null) {
							Long spID = SDPSamlUtil.getInstance().getSpId(request);
							accountId = SDPSamlUtil.getInstance().getAccountIDFromSpId(spID);
						}
						if (accountId == null) {
							Long spID = SDPSamlUtil.getInstance().getSpId(request);
							accountName = SDPSamlUtil.getInstance().getIdpClaimValue(spID, idpId, attributes, UserDefaultField.ACCOUNT.fieldName(), false);
						} else {
							accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
						}
						if (accountName != null) {
							defaultJson.put(UserDefaultField.ACCOUNT.fieldName(), accountName);
						} else {
							throw new Exception("Account cannot be determined for given user");
						}
					}
					defaultJson.put(UserDefaultField.LOGIN_NAME.fieldName(), loginName);
					if (domain != null) {
						defaultJson.put(UserDefaultField.DOMAIN.fieldName(), domain);
					}
					// For email NameIDs, the NameID itself supplies the new user's email address.
					if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
						defaultJson.put(UserDefaultField.EMAIL.fieldName(), auth.getNameId());
					}

					JSONObject mapping = SDPSamlUtil.getSamlFieldMapFromCache(idpId);
					// Only fields marked for import are copied, and only the first value of each
					// attribute; fields with no attribute are skipped. Fields prefixed "udf" go to
					// the UDF object. Login name, domain, account and, for email NameIDs, email
					// are skipped because they were already set above.
					for (String fieldName : mapping.keySet()) {
						if (mapping.getJSONObject(fieldName).optBoolean("import")) {
							List<String> values = attributes.get(SDPSamlUtil.getIdpFieldName(idpId, fieldName));
							if (values == null) {
								continue;
							}
							String value = values.get(0);
							if (fieldName.startsWith("udf")) {
								udfJson.put(fieldName, value);
							} else if (!UserDefaultField.isDomainOrLoginName(fieldName) && !("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat) && UserDefaultField.isEmail(fieldName))) {
								if (!fieldName.equals("account")) {
									defaultJson.put(fieldName, value);
								}
							}
						}
					} //The user is added on a separate thread
					// The isSchedule flag is set in the worker thread's thread-local state before
					// the user API is called.
					Callable<Void> callable = () -> {
						MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
						JSONObject userApiJson = UserImportUtil.getJsonForUserApi(defaultJson, udfJson, "saml");
						addDynamicUser(userApiJson);
						return null;
					};
					ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
					try {
						// get() blocks until the user is added, so the user id lookup below finds
						// the new row; a failure surfaces as an exception caught below and mapped
						// to code 53.
						executor.submit(callable).get();
					} finally {
						// A new executor is created for each creation and shut down in finally, so
						// its thread does not outlive the call.
						executor.shutdown();
					}
					Long userId = AuthUtil.getUserId(loginName, domain);
					// For the unspecified format the NameID is stored as the user's object GUID.
					if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat)) {
						UserAdminUtil.addingObjectGUIDForUser(userId, null, null, null, auth.getNameId(), false);
					}
					LOGGER.log(Level.INFO, "User successfully created");
					request.getSession().setAttribute("isUserLoggingIn", "true");
					request.getSession().setAttribute("LoggedUserId", userId);
					request.getSession().setAttribute("SDLoginStatus", "Authenticated");
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception occurred while creating user");
					ex.printStackTrace();
					// Only the exact account-resolution message becomes code 101; every other
					// creation failure becomes 53.
					if ("Account cannot be determined for given user".equals(ex.getMessage())) {
						throw new SamlException("Account cannot be determined for given user", 101);
					} else {
						throw new SamlException("Exception occurred while creating user", 53);
					}
				}
			}
			// Both existing and newly created accounts reach this check.
			Long userId = AuthUtil.getUserId(loginName, domain);
			if (loginUtil.isUserAlreadyLogin(request, userId, true)) {
				LOGGER.log(Level.SEVERE, "User Already Logged in");
				// A user who is already logged in is rejected with code 100 before being
				// registered again.
				throw new SamlException("User Already Logged in", 100);
			}
			loginUtil.AddUserToConcurrentLoginCheckMap(request, userId, true);
			request.getSession().setAttribute("isUserLoggingIn", "true");
			request.getSession().setAttribute("LoggedUserId", userId);
			request.getSession().setAttribute("SDLoginStatus", "Authenticated");
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure clears the saml attribute, marks login_status as failed and records the
			// error code, defaulting to 100.
			HttpSession session = request.getSession(false);

			session.removeAttribute("saml");
			session.setAttribute("login_status", "failed");
			session.setAttribute("SAML_errorCode", ex instanceof SamlException ? ((SamlException) ex).getErrorCode() : 100);
		}
		return false;
	}	
	
	/**
	 * Adds the user through the API, using entity "orguser" in an MDH setup and "user" otherwise.
	 */
	private void addDynamicUser(JSONObject userApiJson)throws Exception{
		userApiJson.put("dataFrom", "dynamicUser");
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall(MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user", null, EntityOperation.ADD, userApiJson, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
		if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			// Only the first entity message's "messages" array is logged.
			JSONArray message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages");
			LOGGER.log(Level.INFO,"Exception occurred while adding dynamic User with udf: "+message);
			// The second attempt drops the UDF values, so a user can still be created when only
			// its custom fields are rejected.
			userApiJson.remove("user_udf_fields");
			apiRequest = SDPAPIUtil.invokeAPICall(MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user", null, EntityOperation.ADD, userApiJson, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
			if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages");
				LOGGER.log(Level.INFO,"Exception occurred while adding dynamic User without udf: "+message);
				// Failing both with and without UDFs throws, which the caller turns into code 53.
				throw new Exception("Exception occurred while adding dynamic User. So, User cannot be added");
			}
		}
		LOGGER.log(Level.INFO,"User is successfully created");
	}
}

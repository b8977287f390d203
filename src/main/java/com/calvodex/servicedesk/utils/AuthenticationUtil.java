package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Sign-in for the login page and the mobile app (AuthenticationServlet).
 *
 * Settings are GlobalConfig rows of category LoginSettings (value "true" for on): LOCAL_AUTH,
 * AD_AUTH, LDAP_AUTH, SHOW_DOMAINS (domain list on the login page), DOMAIN_FILTERING (the list
 * holds only the domains of the typed user name), FORGOT_PASSWORD, TFA_MOBILE_APP (two-factor
 * sign-in also for the mobile app), MFA_MIN_MOBILE_APP_VERSION, ONLY_SAML, COLLAPSE_LOGINFORM.
 *
 * A local account's password is checked against its stored hash; a domain account's by an LDAP
 * bind as DOMAIN\\user at the domain controller that DomainInfo names for the domain.
 */
public class AuthenticationUtil
{
	private static Logger logger = Logger.getLogger(AuthenticationUtil.class.getName());

	private static final String NOT_IN_DOMAIN = "Not in Domain";

	/** How long a password reset link stays valid. */
	private static final long RESET_LINK_VALIDITY = 24L * 60 * 60 * 1000;

	// ---------------------------------------------------------------------------------------
	// Answers

	/**
	 * Writes the result with response_status success (HTTP 200). A failure to write is logged:
	 * the client has gone.
	 */
	public static void writeResponse(HttpServletResponse response, JSONObject result)
	{
		if(!result.has("response_status"))
		{
			result.put("response_status", new EntityMessages().getMessagesJSON(null, false));
		}
		write(response, result, HttpServletResponse.SC_OK);
	}

	/**
	 * Writes the failure as response_status (HTTP 401 for 4002, 500 for 4004, else 400).
	 */
	public static void writeResponse(HttpServletResponse response, SDPAPIException ex)
	{
		EntityMessages messages = new EntityMessages();
		messages.addFailure(ex);
		int status = ex.getCode() == 4002 ? HttpServletResponse.SC_UNAUTHORIZED : (ex.getCode() == 4004 ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST);
		write(response, new JSONObject().put("response_status", messages.getMessagesJSON(null, false)), status);
	}

	private static void write(HttpServletResponse response, JSONObject answer, int status)
	{
		try
		{
			APIFrameworkUtil.writeResponse(response, answer.toString(), "application/json", status);
		}
		catch(java.io.IOException ex)
		{
			logger.log(Level.WARNING, "The answer could not be written", ex);
		}
	}

	/**
	 * Logs the message and gives it back as a bad-input failure (4001) to throw.
	 */
	public static SDPAPIException logAndThrow(String message)
	{
		logger.log(Level.SEVERE, message);
		return new SDPAPIException(message, 4001, null, false);
	}

	/**
	 * The operation of /api/v3/app_resources/&lt;operation&gt;: the last segment of the path.
	 */
	public static String getOperationName(HttpServletRequest request)
	{
		String path = SecurityUtil.getRequestPath(request);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The parameter as JSON; 4001 when it is missing or not a JSON object.
	 */
	public static JSONObject ensureAndGetJson(HttpServletRequest request, String name) throws SDPAPIException
	{
		String value = request.getParameter(name);
		if(value == null || value.trim().isEmpty())
		{
			throw new SDPAPIException(name + " is missing", 4001, name, false);
		}
		try
		{
			return new JSONObject(value);
		}
		catch(JSONException ex)
		{
			throw new SDPAPIException(name + " is not valid JSON", 4001, name, false);
		}
	}

	/**
	 * The string of the key; 4001 when it is missing or blank.
	 */
	public static String ensureAndGetString(JSONObject json, String key) throws SDPAPIException
	{
		Object value = json.opt(key);
		if(!(value instanceof String) || ((String) value).trim().isEmpty())
		{
			throw new SDPAPIException(key + " is missing or empty", 4001, key, false);
		}
		return (String) value;
	}

	// ---------------------------------------------------------------------------------------
	// Settings

	private static boolean isLoginSettingOn(String parameter) throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "LoginSettings"));
	}

	public static Boolean isLocalAuthEnabled() throws Exception
	{
		return isLoginSettingOn("LOCAL_AUTH");
	}

	public static Boolean isAdAuthEnabled() throws Exception
	{
		return isLoginSettingOn("AD_AUTH");
	}

	public static Boolean isLdapAuthEnabled() throws Exception
	{
		return isLoginSettingOn("LDAP_AUTH");
	}

	public static Boolean isDomainDropdownEnabled() throws Exception
	{
		return isLoginSettingOn("SHOW_DOMAINS");
	}

	public static Boolean isDomainFilteringEnabled() throws Exception
	{
		return isLoginSettingOn("DOMAIN_FILTERING");
	}

	public static Boolean canAllowForgotPassword() throws Exception
	{
		return isLoginSettingOn("FORGOT_PASSWORD");
	}

	public static Boolean canCollapseLoginForm() throws Exception
	{
		return isLoginSettingOn("COLLAPSE_LOGINFORM");
	}

	/**
	 * Whether SAML is the only way to sign in.
	 */
	public static Boolean isOnlySamlEnabled() throws Exception
	{
		return SamlUtil.isSamlEnabled() && isLoginSettingOn("ONLY_SAML");
	}

	public static boolean isTwoFactorAuthEnabledForMobileApp() throws Exception
	{
		return isLoginSettingOn("TFA_MOBILE_APP");
	}

	// ---------------------------------------------------------------------------------------
	// Domains

	/**
	 * The names of the domains of DomainInfo (only those shown at sign-in when forLogin), by name.
	 */
	public static ArrayList<String> getAllDomainForLogin(boolean forLogin) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
		query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		if(forLogin)
		{
			query.setCriteria(new Criteria(Column.getColumn("DomainInfo", "SHOWINLOGIN"), Boolean.TRUE, 0));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		ArrayList<String> domains = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("DomainInfo");
		while(rows.hasNext())
		{
			domains.add((String) rows.next().get("DOMAINNAME"));
		}
		return domains;
	}

	/**
	 * The domains in which an account of this login name exists; "Not in Domain" for a local one.
	 */
	public static ArrayList<String> searchLocalAuthDomain(String userName) throws Exception
	{
		ArrayList<String> domains = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0, false)).getRows("AaaLogin");
		while(rows.hasNext())
		{
			String domain = (String) rows.next().get("DOMAINNAME");
			domain = domain == null || "-".equals(domain) ? NOT_IN_DOMAIN : domain;
			if(!domains.contains(domain))
			{
				domains.add(domain);
			}
		}
		return domains;
	}

	/**
	 * The domains of DomainInfo in which an account of this login name exists.
	 */
	public static ArrayList<String> searchDomain(String userName) throws Exception
	{
		ArrayList<String> domains = searchLocalAuthDomain(userName);
		domains.retainAll(getAllDomainForLogin(true));
		return domains;
	}

	/**
	 * The domain named by the input ("domain"), or null for a local account (none, "-" or
	 * "Not in Domain").
	 */
	public static String getDomainFromInputJson(JSONObject inputJson)
	{
		String domain = inputJson.optString("domain", "").trim();
		return domain.isEmpty() || "-".equals(domain) || NOT_IN_DOMAIN.equals(domain) ? null : domain;
	}

	// ---------------------------------------------------------------------------------------
	// Sign-in

	/**
	 * Checks the user name and password of the input (username, password, domain, auth_type);
	 * a user name DOMAIN\\user names the domain when no domain is given, and the input is
	 * rewritten to hold the two apart. The password may come encrypted with the login page's
	 * public key. Throws 4001 for missing input and 4002 when the sign-in is refused; the
	 * answer does not tell which part was wrong.
	 */
	public static void authenticateUser(JSONObject inputJson, HttpServletRequest request) throws Exception
	{
		String userName = ensureAndGetString(inputJson, "username");
		if(userName.contains("\\") && getDomainFromInputJson(inputJson) == null)
		{
			inputJson.put("domain", userName.substring(0, userName.indexOf('\\')));
			inputJson.put("username", userName.substring(userName.indexOf('\\') + 1));
			userName = ensureAndGetString(inputJson, "username");
		}
		String domain = getDomainFromInputJson(inputJson);
		String password = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(inputJson.optString("password", ""));
		boolean valid;
		if(domain == null || "local_auth".equals(inputJson.optString("auth_type")))
		{
			if(!isLocalAuthEnabled())
			{
				throw logAndThrow("Local authentication is disabled");
			}
			valid = AuthUtil.validatePassword(userName, domain, password);
		}
		else
		{
			if(!isAdAuthEnabled())
			{
				throw logAndThrow("AD authentication is disabled");
			}
			valid = AuthUtil.getUserId(userName, domain) != null && isDomainPasswordValid(domain, userName, password);
		}
		if(!valid)
		{
			logger.log(Level.INFO, "Sign-in refused for " + userName + (domain == null ? "" : " of domain " + domain));
			throw new SDPAPIException("Invalid username or password", 4002, null, false);
		}
	}

	/**
	 * An LDAP simple bind as DOMAIN\\user at the domain's controller (DomainInfo DOMAINCONTROLLER
	 * and PORT). False when the domain is unknown or the directory refuses the password.
	 */
	private static boolean isDomainPasswordValid(String domain, String userName, String password) throws Exception
	{
		if(password == null || password.isEmpty())
		{
			return false; // an empty password would be an anonymous bind, which proves nothing
		}
		DataObject dobj = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domain, 0, false));
		if(!dobj.containsTable("DomainInfo") || dobj.getFirstRow("DomainInfo").get("DOMAINCONTROLLER") == null)
		{
			logger.log(Level.WARNING, "No domain controller is set for the domain " + domain);
			return false;
		}
		Row row = dobj.getFirstRow("DomainInfo");
		Object port = row.get("PORT");
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + row.get("DOMAINCONTROLLER") + ":" + (port == null ? 389 : port));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, row.get("DOMAINNAME") + "\\" + userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "10000");
		try
		{
			new InitialDirContext(env).close();
			return true;
		}
		catch(AuthenticationException ex)
		{
			return false;
		}
		catch(NamingException ex)
		{
			logger.log(Level.SEVERE, "The domain controller of " + domain + " cannot be reached", ex);
			throw new SDPAPIException("The domain controller cannot be reached", 4004, null, false);
		}
	}

	/**
	 * Signs the user in on the request's session and hands out a key for the device: the answer
	 * holds the key (technician_key), the device id (device_uid: the request's, or a new one),
	 * the user and the user's roles.
	 *
	 * @param callFromMobileApp whether the mobile app signs in
	 */
	public static JSONObject populateKeyAndRoles(String userName, String domain, boolean callFromMobileApp, HttpServletRequest request) throws Exception
	{
		domain = domain == null || "-".equals(domain) ? null : domain;
		Long userId = AuthUtil.getUserId(userName, domain);
		if(userId == null)
		{
			throw new SDPAPIException("Invalid username or password", 4002, null, false);
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String loginName = (String) sdUtil.getLoginNameFor(userId);
		List<String> roles = getRoles(userId);
		AuthUtil.signIn(request, new Credential(userId, loginName, domain, roles));
		String deviceUid = getDeviceUid(request);
		if(deviceUid == null || deviceUid.isEmpty())
		{
			deviceUid = UUID.randomUUID().toString();
		}
		String key = MobileAuthKeyUtil.generateMobileAuthKey(userId, deviceUid);
		request.getSession().setAttribute(MobileAuthKeyUtil.DEVICE_UID_ATTRIBUTE, deviceUid);
		new LoginUtil().AddUserToConcurrentLoginCheckMap(request, userId, true);

		JSONObject user = new JSONObject();
		user.put("id", userId);
		user.put("name", sdUtil.getUserName(userId));
		user.put("login_name", loginName);
		user.put("domain", domain == null ? JSONObject.NULL : domain);
		JSONObject result = new JSONObject();
		result.put("user", user);
		result.put("technician_key", key);
		result.put("device_uid", deviceUid);
		result.put("roles", new JSONArray(roles));
		logger.log(Level.INFO, "User " + loginName + " (" + userId + ") signed in" + (callFromMobileApp ? " from the mobile app" : ""));
		return result;
	}

	/**
	 * The names of the user's roles (SDAuthorizedRole of the user's account).
	 */
	public static List<String> getRoles(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
		List<String> roles = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaRole");
		while(rows.hasNext())
		{
			roles.add((String) rows.next().get("NAME"));
		}
		return roles;
	}

	/**
	 * The device id the client sends (header or parameter "device-uid"), or null.
	 */
	public static String getDeviceUid(HttpServletRequest request)
	{
		String deviceUid = request.getHeader("device-uid");
		return deviceUid != null ? deviceUid : request.getParameter("device-uid");
	}

	/**
	 * Whether the request comes from the mobile app (header APICLIENT sdp_mobile, or requestFrom
	 * sdpmobilenative).
	 */
	public static boolean isRequestFromMobileApp(HttpServletRequest request)
	{
		return "sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom"));
	}

	/**
	 * Whether the mobile app knows the MFA flow: its version (header mobile-app-version) is at
	 * least MFA_MIN_MOBILE_APP_VERSION of LoginSettings (any version when that is not set).
	 */
	public static boolean isMFACompatible(HttpServletRequest request) throws Exception
	{
		String minimum = GlobalConfigUtil.getInstance().getGlobalConfigValue("MFA_MIN_MOBILE_APP_VERSION", "LoginSettings");
		if(minimum == null || minimum.trim().isEmpty())
		{
			return true;
		}
		try
		{
			return compareVersions(request.getHeader("mobile-app-version"), minimum) >= 0;
		}
		catch(NullPointerException | NumberFormatException ex)
		{
			return false;
		}
	}

	private static int compareVersions(String a, String b)
	{
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for(int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if(p != q)
			{
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	/**
	 * The users (AaaUser with AaaLogin) whose e-mail address is this one.
	 */
	public static DataObject getAccountDOForEmail(String email) throws Exception
	{
		return UserAdminUtil.getInstance().getAllPortalUserDO(email, false);
	}

	/**
	 * The users (AaaUser with AaaLogin) whose user principal name (UserObjectGUID) is this one.
	 */
	public static DataObject getAccountDOForUpn(String upn) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserObjectGUID"));
		query.addJoin(new Join("UserObjectGUID", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 2));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserObjectGUID", "USERPRINCIPALNAME"), upn, 0, false));
		return DataAccessUtil.getInstance().get(query);
	}

	// ---------------------------------------------------------------------------------------
	// Password reset links: a user's open link token is kept in PasswordResetUUID.

	public static String generateUuid()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Makes the token the user's one open reset link.
	 */
	public static void assignUuid(Long userId, String uuid) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PasswordResetUUID", "USERID"), userId, 0));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("PasswordResetUUID");
		row.set("USERID", userId);
		row.set("UUID", uuid);
		row.set("CREATEDTIME", System.currentTimeMillis());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Whether the token is an open reset link that has not expired.
	 */
	public static boolean isUuidValid(String uuid) throws Exception
	{
		Row row = getUuidRow(uuid);
		return row != null && System.currentTimeMillis() - (Long) row.get("CREATEDTIME") < RESET_LINK_VALIDITY;
	}

	/**
	 * The user of the reset link's token, or null.
	 */
	public static Long getUserId(String uuid) throws Exception
	{
		Row row = getUuidRow(uuid);
		return row == null ? null : (Long) row.get("USERID");
	}

	public static void removeUuid(String uuid) throws Exception
	{
		if(uuid != null)
		{
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PasswordResetUUID", "UUID"), uuid, 0));
		}
	}

	private static Row getUuidRow(String uuid) throws Exception
	{
		if(uuid == null || uuid.isEmpty())
		{
			return null;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("PasswordResetUUID", new Criteria(Column.getColumn("PasswordResetUUID", "UUID"), uuid, 0));
		return dobj.containsTable("PasswordResetUUID") ? dobj.getFirstRow("PasswordResetUUID") : null;
	}
}

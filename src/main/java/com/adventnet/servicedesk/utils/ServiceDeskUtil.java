package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHUsers;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

/**
 * Common helpers of the service desk: the signed-in user, licence facts, settings and lookups.
 * Holds only the members that the code calls.
 */
public class ServiceDeskUtil
{
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

	private static ServiceDeskUtil sdUtil = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return sdUtil;
	}

	/**
	 * The id of the user signed in on this thread (the credential the sign-in filter put there),
	 * or -1 when nobody is.
	 */
	public Long getUserId()
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? -1L : credential.getUserId();
	}

	/**
	 * Whether the user signed in on this thread has the role; false when nobody is.
	 */
	public boolean isUserContainsRole(String role)
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential != null && credential.getRoles().contains(role);
	}

	/**
	 * Password reset links go to the user named by login name; this edition does not look users
	 * up by e-mail address for it.
	 */
	public static boolean IS_EMAIL_BASED_FORGOTPASSWORD = false;

	private Long systemUserId;

	/**
	 * False: this is not the MSP edition.
	 */
	public static boolean isMSPLicense()
	{
		return false;
	}

	/**
	 * False: this is not the SCP (customer portal) edition.
	 */
	public static boolean isSCPLicense()
	{
		return false;
	}

	/**
	 * False: this build is the service desk, not the asset-only build.
	 */
	public boolean isAssetBuild()
	{
		return false;
	}

	/**
	 * The login name (AaaLogin.NAME) of the user, or null.
	 */
	public Object getLoginNameFor(Long userId) throws Exception
	{
		return DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0), "NAME");
	}

	/**
	 * The domain (AaaLogin.DOMAINNAME) of the user's login: "-" or null for a local account.
	 */
	public String getDomainNameForUserId(Long userId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0), "DOMAINNAME");
	}

	/**
	 * The id of the user with this login name (case ignored; a local account first), or null.
	 */
	public Long getUserIdFromLoginName(String loginName) throws Exception
	{
		Long userId = AuthUtil.getUserId(loginName, null);
		if(userId == null)
		{
			userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false), "USER_ID");
		}
		return userId;
	}

	/**
	 * The e-mail address (AaaContactInfo.EMAILID) of the user, or null.
	 */
	public String getUserEMailID(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return dobj.containsTable("AaaContactInfo") ? (String) dobj.getFirstRow("AaaContactInfo").get("EMAILID") : null;
	}

	/**
	 * The display name of the user: first name and, when set, last name; null for no such user.
	 */
	public String getUserName(Long userId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
		if(!dobj.containsTable("AaaUser"))
		{
			return null;
		}
		Row row = dobj.getFirstRow("AaaUser");
		String lastName = (String) row.get("LAST_NAME");
		return lastName == null || lastName.isEmpty() ? (String) row.get("FIRST_NAME") : row.get("FIRST_NAME") + " " + lastName;
	}

	/**
	 * The id of the built-in user that acts for the system (login name "system", which has no
	 * password and cannot sign in).
	 */
	public Long getSystemUser() throws Exception
	{
		if(systemUserId == null)
		{
			systemUserId = AuthUtil.getUserId("system", null);
		}
		return systemUserId;
	}

	/**
	 * Whether users who sign in through a directory but have no account yet get one made.
	 */
	public Boolean isDynamicUserAdditionEnabled() throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DYNAMIC_USER_ADDITION", "LoginSettings"));
	}

	/**
	 * Whether an outgoing (SMTP) mail server is set: the GlobalConfig row SERVER_NAME of category
	 * OutgoingMailServer. Accounts (MSP) share the one server.
	 */
	public boolean isOutgoingMailConfigured(Long accountId) throws Exception
	{
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_NAME", "OutgoingMailServer");
		return server != null && !server.trim().isEmpty();
	}

	/**
	 * The scheme of the web server's URL (GlobalConfig SCHEME of category WebServer; http when unset).
	 */
	public String getScheme() throws Exception
	{
		String scheme = GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "WebServer");
		return scheme == null || scheme.isEmpty() ? "http" : scheme;
	}

	/**
	 * The host[:port] of the web server's URL (GlobalConfig SERVER_NAME of category WebServer;
	 * when unset, this machine at the port of sdp.port).
	 */
	public String getSDWebUrl() throws Exception
	{
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_NAME", "WebServer");
		return server == null || server.isEmpty() ? "127.0.0.1:" + Integer.getInteger("sdp.port", 8080) : server;
	}

	// Files and inline media (v2 API and files)

	/**
	 * The folder that holds attachments and inline media: the server home (no other folder is
	 * configured).
	 */
	public String getAttachmentPath()
	{
		return getServerHomeDir();
	}

	/**
	 * The folder of the current portal within the media folders: none, since this installation
	 * has the one help desk.
	 */
	public String getPortalBasedPath()
	{
		return "";
	}

	/**
	 * The ColumnAliases rows (the fields, with their COLUMNALIASESID) of the table.
	 */
	public DataObject getUDFDO(String tableName) throws Exception
	{
		return DBUtilities.getInstance().getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
	}

	// Multi-level approvals

	/**
	 * True: this build is the service desk (see isAssetBuild).
	 */
	public boolean isServiceDeskBuild()
	{
		return !isAssetBuild();
	}

	/**
	 * Whether the module is part of this program: "Purchase" (purchase orders and requests) and
	 * "Assets" (assets, software compliance, the UEM integration) are; "Requests",
	 * "ChangeModule" and the others are not.
	 */
	public boolean isModuleEnabled(String moduleName)
	{
		return "Purchase".equals(moduleName) || "Assets".equals(moduleName);
	}

	/**
	 * The id of the user of this name (AaaUser.FIRST_NAME, case ignored), or null.
	 */
	public Long getUserID(String name) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0, false), "USER_ID");
	}

	// Org roles: the configured util classes, sites, departments and the user cache.

	/**
	 * An instance of the class configured for the key (the GlobalConfig PARAMVALUE of PARAMETER
	 * key in CATEGORY "UtilClasses", e.g. ROLE_UTIL), made with its no-argument constructor; null
	 * when none is configured or it cannot be made.
	 *
	 * @param args unused: every caller passes null
	 */
	public static Object getUtilClassInstance(String key, Object[] args)
	{
		try
		{
			String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UtilClasses");
			return className == null ? null : Class.forName(className).getConstructor().newInstance();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Cannot make the util class of " + key, e);
			return null;
		}
	}

	/**
	 * The departments that are not deleted (DepartmentDefinition) with their PortalDepartments
	 * rows, by name; cached until one of the two tables is written.
	 */
	public DataObject getDepartmentDO() throws Exception
	{
		DataObject deptDO = (DataObject) CacheUtil.getFromCache("DEPARTMENT_DETAILS");
		if(deptDO == null)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			query.addJoin(new Join("DepartmentDefinition", "PortalDepartments", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
			query.addSelectColumn(Column.getColumn("PortalDepartments", "*"));
			query.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0));
			query.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));
			deptDO = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToCache("DEPARTMENT_DETAILS", deptDO, List.of("DepartmentDefinition", "PortalDepartments"));
		}
		return deptDO;
	}

	/**
	 * The sites that are not deleted: their SDOrganization and SiteDefinition rows, by name;
	 * cached until one of the two tables is written.
	 */
	public DataObject getAllSiteDoFromCache() throws Exception
	{
		DataObject siteDO = (DataObject) CacheUtil.getFromCache("SITE_DETAILS");
		if(siteDO == null)
		{
			siteDO = DataAccessUtil.getInstance().get(getSiteQuery(true));
			CacheUtil.addToCache("SITE_DETAILS", siteDO, List.of("SDOrganization", "SiteDefinition"));
		}
		return siteDO;
	}

	private SelectQuery getSiteQuery(boolean activeOnly)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		if(activeOnly)
		{
			query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		return query;
	}

	/**
	 * The name of the site (SDOrganization.NAME), or null.
	 */
	public String getSiteName(Long siteId) throws Exception
	{
		return siteId == null ? null : (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0), "NAME");
	}

	/**
	 * The id of the site (not deleted) of this name, case ignored; null for none or a null name.
	 */
	public Long getSiteId(String siteName) throws Exception
	{
		Row row = siteName == null ? null : getAllSiteDoFromCache().getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, 0, false));
		return row == null ? null : (Long) row.get("ORG_ID");
	}

	/**
	 * The sites whose names contain the text (case ignored), id to name in name order, at most
	 * count of them (all for count 0 or less).
	 *
	 * @param activeOnly leave out the deleted sites
	 */
	public Map<Long, String> getAllMatchingSites(boolean activeOnly, int count, String searchText) throws Exception
	{
		SelectQuery query = getSiteQuery(activeOnly);
		Criteria nameCriteria = new Criteria(Column.getColumn("SDOrganization", "NAME"), searchText, 12, false);
		query.setCriteria(query.getCriteria() == null ? nameCriteria : query.getCriteria().and(nameCriteria));
		if(count > 0)
		{
			query.setRange(new Range(0, count));
		}
		Map<Long, String> sites = new LinkedHashMap<Long, String>();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while(it.hasNext())
		{
			Row row = it.next();
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	/**
	 * The site of the user (requester), or -1 when the user has none.
	 */
	public Long getRequesterSite(Long userId) throws Exception
	{
		Long siteId = UserAdminUtil.getInstance().getUserSite(userId);
		return siteId == null ? Long.valueOf(-1L) : siteId;
	}

	/**
	 * The user's AaaUser, SDUser, AaaUserContactInfo, AaaContactInfo, UserDepartment,
	 * DepartmentDefinition, PortalUsers and (for a technician) PortalTechnicians rows (empty for no
	 * such user), kept in the LRU cache USERDETAILS until one of those tables (or the roles, which
	 * make a technician) is written.
	 */
	public DataObject getUserFromLRUCache(Long userId) throws Exception
	{
		DataObject userDO = (DataObject) CacheUtil.getFromLRUCache("USERDETAILS", String.valueOf(userId));
		if(userDO == null)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
			query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
			query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
			query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
			query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
			query.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
			query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
			List<String> tables = List.of("AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "UserDepartment", "DepartmentDefinition", "PortalUsers", "PortalTechnicians");
			for(String table : tables)
			{
				query.addSelectColumn(Column.getColumn(table, "*"));
			}
			query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
			userDO = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToLRUCache("USERDETAILS", String.valueOf(userId), userDO, List.of("AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "UserDepartment", "DepartmentDefinition", "PortalUsers", "SDAuthorizedRole"));
		}
		return userDO;
	}

	/**
	 * The same for the user id as text (the user details look-up of the web UI passes it so).
	 */
	public DataObject getUserFromLRUCache(String userId) throws Exception
	{
		return getUserFromLRUCache(Long.valueOf(userId));
	}

	/**
	 * The number of the named error: ER_NO_DATA_EXISTS (no row found) is 1329, the number of the
	 * database's "no data" error, as DataAccessException numbers the errors it names;
	 * ER_PARSING_SCANNED_XML (a scan file that could not be imported, AuditFailureInfo.ERRORCODE)
	 * is the product's own 10001; 0 for a name not known.
	 */
	public int getAdventNetErrorCode(String errorName)
	{
		return "ER_NO_DATA_EXISTS".equals(errorName) ? 1329 : "ER_PARSING_SCANNED_XML".equals(errorName) ? 10001 : 0;
	}

	// UEM integration (asset and DC area)

	/**
	 * The server home, ending with a separator.
	 */
	public String getServerHomeDir()
	{
		return SDDataManager.getInstance().getRootDir();
	}

	/**
	 * False: this build is not the MSP build.
	 */
	public boolean isMSPBuild()
	{
		return false;
	}

	/**
	 * The edition of the licence, as the licence library reports it.
	 */
	public String getLicenseType()
	{
		return Wield.getInstance().getLicenseTypeString();
	}

	/**
	 * The AAA service the roles belong to: none in this installation (AaaRole.SERVICE_ID is null).
	 */
	public Long getAaaServiceID()
	{
		return null;
	}

	public Object getLoginNameFor(String userId) throws Exception
	{
		return getLoginNameFor(Long.valueOf(userId));
	}

	/**
	 * The login name of the user signed in on this thread, or null.
	 */
	public String getLoginName()
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getLoginName();
	}

	/**
	 * The domain of the login name ("-" for a local account), or null for no such login.
	 */
	public String getDomainNameForLogin(String loginName) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false), "DOMAINNAME");
	}

	/**
	 * The AaaUser rows (USER_ID, FIRST_NAME) of the technicians: the users whose account holds a role.
	 */
	public Iterator<Row> getAllTechnicianIterator() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		return DataAccessUtil.getInstance().get(query).getRows("AaaUser");
	}

	/**
	 * A new row of the error log (ErrorLog) with the message, module and description.
	 */
	public Row getErrorRow(String message, String module, String description)
	{
		Row row = new Row("ErrorLog");
		row.set("MODULE", module);
		row.set("MESSAGE", message);
		row.set("DESCRIPTION", description);
		row.set("LOGTIME", System.currentTimeMillis());
		return row;
	}

	/**
	 * Sets a GlobalConfig value; note the category comes first here.
	 */
	public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}

	/**
	 * The pattern dates and times are shown in to the user.
	 */
	public static String getTimeFormatForUser(Long userId)
	{
		return "MMM d, yyyy hh:mm a";
	}

	// Purchasing: amounts, dates, the organization, notifications, logs and licence facts

	private static SDAuthorizationUtil sdAuthorizationUtil = new SDAuthorizationUtil();

	/**
	 * The amount rounded half up to two decimals; null gives null.
	 */
	public static Double getDouble2Dec(Double value)
	{
		return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * The amount as text with two decimals ("12.50"); null gives null.
	 */
	public static String getDouble2DecStr(Double value)
	{
		return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	public static String getDouble2DecStr(double value)
	{
		return getDouble2DecStr(Double.valueOf(value));
	}

	/**
	 * The date of the instant as the user reads it ("31 May 2024"), or the default for null.
	 */
	public static String getDateAsString(Long userId, Long millis, String defaultValue)
	{
		return millis == null ? defaultValue : new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(millis));
	}

	/**
	 * The date and time of the instant as the user reads it ("31 May 2024 14:05"), or the default
	 * for null.
	 */
	public String getTimeAsString(Long userId, Long millis, String defaultValue)
	{
		return millis == null ? defaultValue : new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(new Date(millis));
	}

	/**
	 * The date of the instant as yyyy-MM-dd, as the forms write it; null gives null.
	 */
	public String convertLongToDate(Long millis)
	{
		return millis == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}

	/**
	 * Rolls back the thread's open transaction, if any; a failure is logged with the message.
	 */
	public static void rollback(String message)
	{
		try
		{
			ResourcesUtil.getInstance().getUserTransaction().rollback();
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, message, ex);
		}
	}

	/**
	 * Adds the message to the error messages (Struts) the page shows. The flag is not used here.
	 */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean flag)
	{
		ActionMessages messages = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
		if(messages == null)
		{
			messages = new ActionMessages();
			request.setAttribute(Globals.ERROR_KEY, messages);
		}
		messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(message, false));
	}

	/**
	 * Adds the message of the database error to the page's error messages: the one of the
	 * messages keyed by the error's name (ER_NO_REFERENCED_ROW, ER_BAD_NULL_ERROR), else
	 * "Default_Message".
	 */
	public void handleException(int errorCode, HttpServletRequest request, Hashtable messages)
	{
		String key = errorCode == 1216 ? "ER_NO_REFERENCED_ROW" : errorCode == 1048 ? "ER_BAD_NULL_ERROR" : errorCode == 1062 ? "ER_DUP_ENTRY" : null;
		String message = (String) (key != null && messages.containsKey(key) ? messages.get(key) : messages.get("Default_Message"));
		addFailureMessage(request, message, true);
	}

	/**
	 * The id of the user signed in for the request, or -1 when nobody is.
	 */
	public Long getLoggedInUserID(HttpServletRequest request)
	{
		return getUserId();
	}

	/**
	 * Whether the user (by id) holds the role.
	 */
	public boolean isUserContainsRole(String role, Long userId) throws Exception
	{
		return AuthenticationUtil.getRoles(userId).contains(role);
	}

	public boolean isOutgoingMailConfigured() throws Exception
	{
		return isOutgoingMailConfigured(null);
	}

	/**
	 * The settings (every GlobalConfig row).
	 */
	public DataObject getGlobalConfigCache() throws Exception
	{
		return DataAccessUtil.getInstance().get("GlobalConfig", null);
	}

	/**
	 * The organization's details: NAME, the contact (CONTACT_PERSON, EMAILID, LANDLINE, FAX,
	 * WEB_URL) and address (DOOR_NO, STREET, LANDMARK, CITY, POSTALCODE, STATE, COUNTRY); a detail
	 * that is not set is left out.
	 */
	public Hashtable getOrganizationDetails(Long orgId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SDOrgAddress", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1));
		query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1));
		query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("SDOrgAddress", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, 0));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Hashtable details = new Hashtable();
		for(String table : new String[]{"SDOrganization", "SDOrgAddress", "AaaContactInfo"})
		{
			if(dobj.containsTable(table))
			{
				Row row = dobj.getFirstRow(table);
				for(String column : row.getColumns())
				{
					if(row.get(column) != null)
					{
						details.put(column, row.get(column));
					}
				}
			}
		}
		return details;
	}

	/**
	 * The installation's own organization (SDOrgDetail), or null.
	 */
	public Long getAvailableOrganization() throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("SDOrgDetail", null, "ORG_ID");
	}

	/**
	 * The file of the organization's logo (SDOrgDetail.LOGOPATH, relative to the server home).
	 * Only the path ("getPath") is given.
	 */
	public String getCompanyLogo(String what) throws Exception
	{
		Object path = DBUtilities.getInstance().getResultObject("SDOrgDetail", null, "LOGOPATH");
		return path == null ? null : SDDataManager.getInstance().getRootDir() + path.toString().replace('/', File.separatorChar);
	}

	/**
	 * Links the sent notification to the purchase order. The flag is not used here.
	 */
	public void populateNotifyPO(Long notificationId, Long poId, boolean flag) throws Exception
	{
		Row row = new Row("PONotification");
		row.set("NOTIFICATIONID", notificationId);
		row.set("PURCHASEORDERID", poId);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Links the sent notification to the purchase request.
	 */
	public void populateNotifyPR(Long notificationId, Long requestId) throws Exception
	{
		Row row = new Row("PRNotification");
		row.set("NOTIFICATIONID", notificationId);
		row.set("REQUESTID", requestId);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Writes an entry of the system log (see ErrorLogUtil.populateCommonSystemLog).
	 */
	public void populateSystemLog(String module, String subModule, String message, String details, int category, int operation)
	{
		ErrorLogUtil.getInstance().populateCommonSystemLog(module, subModule, message, details, category, operation);
	}

	/**
	 * Puts the item first in the user's recently viewed items of the module.
	 */
	public void updateRecentItemsList(Long itemId, String module, Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "USERID"), userId, 0).and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, 0)).and(new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemId, 0));
		DataAccessUtil.getInstance().delete(criteria);
		Row row = new Row("RecentItems");
		row.set("USERID", userId);
		row.set("MODULE", module);
		row.set("ITEMID", itemId);
		row.set("ACCESSEDTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil()
	{
		return sdAuthorizationUtil;
	}

	/**
	 * What the licence allows, as the licence library's "LicenseDetails" give it: "NoOfDevices",
	 * the workstations and servers the installation may hold, and "NoOfUsers", its technicians
	 * (each left out where the licence gives none).
	 */
	public ConcurrentHashMap getLicenseProperties()
	{
		ConcurrentHashMap properties = new ConcurrentHashMap();
		Properties licenseDetails = Wield.getInstance().getModuleProperties("LicenseDetails");
		for (String limit : new String[]{"NoOfDevices", "NoOfUsers"})
		{
			if (licenseDetails.getProperty(limit) != null)
			{
				properties.put(limit, licenseDetails.getProperty(limit));
			}
		}
		return properties;
	}

	// Sites of users

	/**
	 * Whether the signed-in user sees only the sites they are mapped to: every user but one
	 * with the SDAdmin role.
	 */
	public boolean isRestrictedAccess()
	{
		return getUserId() != -1L && !isUserContainsRole("SDAdmin");
	}

	/**
	 * The sites the user is mapped to (UserSiteMapping), site id to site name.
	 */
	public Map getUserSites(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		query.addJoin(new Join("UserSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
		Map sites = new java.util.LinkedHashMap();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while(it.hasNext())
		{
			Row row = it.next();
			sites.put(row.get("ORG_ID"), row.get("NAME"));
		}
		return sites;
	}

	/**
	 * The ids of the sites the user is mapped to.
	 */
	public Vector getSites(Long userId) throws Exception
	{
		return new Vector(getUserSites(userId).keySet());
	}

	// UEM screens

	/**
	 * Whether this is a remote server of a distributed installation (see CommonAssetUtil).
	 */
	public boolean isRemoteServer()
	{
		return CommonAssetUtil.getInstance().isRemoteServer();
	}

	// Startup service and header (ContractAuditService, HeaderUtil, BannerUtil)

	/** Set once the server has started (its startup message). */
	public static boolean iS_SERVICE_STARTED = false;

	/** Whether the scheduled backup's password is no longer the default one (set at start). */
	public static boolean isBackupPwdChanged = false;

	/** False: this is not the IT360 bundle. */
	public static boolean isIT360 = false;

	public static boolean isMSPOrSCP()
	{
		return isMSPLicense() || isSCPLicense();
	}

	/**
	 * The link with the installation's distributor id (cached as "DID") as its "did" parameter;
	 * unchanged when there is none.
	 */
	public static String appendDidVal(String url)
	{
		Object did = CacheUtil.getFromCache("DID");
		return url == null || did == null ? url : url + (url.contains("?") ? "&" : "?") + "did=" + did;
	}

	/**
	 * The port of the web server (sdp.port, 8080 by default).
	 */
	public Integer getPort()
	{
		return Integer.getInteger("sdp.port", 8080);
	}

	/**
	 * Refuses a database that a newer build wrote (GlobalConfig BuildNumber/NEW_BUILD_NO above the
	 * number of conf/buildInfo.xml).
	 */
	public void checkForBuildNumberMisMatch() throws Exception
	{
		String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue("NEW_BUILD_NO", "BuildNumber");
		String build = SDDataManager.getInstance().getBuildNumber();
		if(stored != null && build != null && Long.parseLong(stored.trim()) > Long.parseLong(build.trim()))
		{
			throw new IllegalStateException("The database belongs to build " + stored + ", newer than this build " + build);
		}
	}

	/**
	 * Records the build that runs: when it is not GlobalConfig BuildNumber/NEW_BUILD_NO, that one
	 * becomes OLD_BUILD_NO (the setup is then a migrated one) and this one NEW_BUILD_NO.
	 */
	public void checkGlobalConfigOldAndNewBuildNumber() throws Exception
	{
		GlobalConfigUtil globalConfig = GlobalConfigUtil.getInstance();
		String stored = globalConfig.getGlobalConfigValue("NEW_BUILD_NO", "BuildNumber");
		String build = SDDataManager.getInstance().getBuildNumber();
		if(build != null && !build.equals(stored))
		{
			if(stored != null)
			{
				globalConfig.addOrUpdateGlobalConfig("OLD_BUILD_NO", "BuildNumber", stored);
			}
			globalConfig.addOrUpdateGlobalConfig("NEW_BUILD_NO", "BuildNumber", build);
		}
	}

	/**
	 * Whether this installation was upgraded from an older build (see
	 * checkGlobalConfigOldAndNewBuildNumber).
	 */
	public boolean isMigratedSetup() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_BUILD_NO", "BuildNumber") != null;
	}

	/**
	 * Logs the error of the module in the error log (ErrorLog).
	 */
	public void populateErrorLog(String module, String message, String description) throws Exception
	{
		Row row = new Row("ErrorLog");
		row.set("MODULE", module);
		row.set("MESSAGE", message);
		row.set("DESCRIPTION", description);
		row.set("LOGTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Writes why the server stops at start into logs/startupfailure.txt of the server home.
	 */
	public void populateStartupFailure(String message) throws Exception
	{
		File file = new File(getServerHomeDir() + "logs" + File.separator + "startupfailure.txt");
		file.getParentFile().mkdirs();
		java.nio.file.Files.writeString(file.toPath(), message + System.lineSeparator());
	}

	/**
	 * "Technician" for a user with a role (a requester has none), else "Requester".
	 */
	public String getUserType(Long userId) throws Exception
	{
		return userId != null && MDHUsers.getInstance().isPortalTechnician(userId) ? "Technician" : "Requester";
	}

	/**
	 * The type of the user signed in on this thread (see getUserType(Long)).
	 */
	public String getUserType() throws Exception
	{
		return getUserType(getUserId());
	}

	public boolean isLoggedInUserRequester() throws Exception
	{
		return "Requester".equals(getUserType());
	}

	/**
	 * False: users have no type such as sales representative in this edition.
	 */
	public boolean isSalesRepSDUserType()
	{
		return false;
	}

	/**
	 * The users holding the SDAdmin role.
	 */
	public ArrayList<Long> getSDAdminListForITDesk() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", 0));
		ArrayList<Long> users = new ArrayList<Long>();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("AaaLogin");
		while(it.hasNext())
		{
			users.add((Long) it.next().get("USER_ID"));
		}
		return users;
	}

	/**
	 * The user's telephone (AaaContactInfo LANDLINE, else MOBILE), or null.
	 */
	public String getUserContactNumber(Long userId) throws Exception
	{
		Row contact = getUserFromLRUCache(userId).getFirstRow("AaaContactInfo");
		return contact == null ? null : contact.get("LANDLINE") != null ? (String) contact.get("LANDLINE") : (String) contact.get("MOBILE");
	}

	/**
	 * The signed-in user's preference (UserPersonalize PERSONALIZEDDATA of PERSONALIZEKEY), or
	 * null when it was never set.
	 *
	 * @param request unused: the user is the one signed in on this thread
	 */
	public String getUserPreference(HttpServletRequest request, String key) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "USERID"), getUserId(), 0).and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0));
		return (String) DBUtilities.getInstance().getResultObject("UserPersonalize", criteria, "PERSONALIZEDDATA");
	}

	/**
	 * Sets the user's preference (see getUserPreference).
	 */
	public void setUserPreference(Long userId, String key, String value) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, 0).and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0));
		DataObject dobj = DataAccessUtil.getInstance().get("UserPersonalize", criteria);
		Row row = dobj.getFirstRow("UserPersonalize");
		if(row == null)
		{
			row = new Row("UserPersonalize");
			row.set("USERID", userId);
			row.set("PERSONALIZEKEY", key);
			row.set("PERSONALIZEDDATA", value);
			dobj.addRow(row);
		}
		else
		{
			row.set("PERSONALIZEDDATA", value);
			dobj.updateRow(row);
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	public Cookie getCookie(HttpServletRequest request, String name)
	{
		for(Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies())
		{
			if(cookie.getName().equals(name))
			{
				return cookie;
			}
		}
		return null;
	}

	/**
	 * The value of a setting of the user interface (GlobalConfig of category UIConfiguration,
	 * e.g. show.change.pwd, product.id), or null.
	 */
	public String getUIConfigurationPropertyValue(String key) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UIConfiguration");
	}

	/**
	 * A setting of attachments (GlobalConfig of category AttachmentConfig, e.g. the file
	 * extensions filter BlackList_Or_WhiteList), or null.
	 */
	public String getAttachmentConfigParamValue(String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "AttachmentConfig");
	}

	/**
	 * Whether the local sign-in (login name and password of the service desk) is on.
	 */
	public boolean isLocalAuthenticationEnabled() throws Exception
	{
		return AuthenticationUtil.isLocalAuthEnabled();
	}

	/**
	 * Whether the jump links to the integrated products are shown: unless GlobalConfig
	 * JUMP_TO_SETTINGS of Integrations is "false".
	 */
	public boolean isJumptoSettingsEnabled() throws Exception
	{
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("JUMP_TO_SETTINGS", "Integrations"));
	}

	/**
	 * Whether the endpoint management (UEM) settings apply: with the Assets module.
	 */
	public boolean isDCSettingsEnabled()
	{
		return isModuleEnabled("Assets");
	}

	/**
	 * Whether purchase requests are offered: with the Purchase module.
	 */
	public boolean isPurchaseRequestEnabled()
	{
		return isModuleEnabled("Purchase");
	}

	/**
	 * Whom the requests search looks at (GlobalConfig REQUEST_SEARCH_OPTION of Search, e.g.
	 * "RequesterOnly"), or null for everyone.
	 */
	public String getReqSearchOption() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("REQUEST_SEARCH_OPTION", "Search");
	}

	/**
	 * False: requests, and so request rules, are not part of this program.
	 */
	public boolean showInvalidRequestRulesInfo()
	{
		return false;
	}

	/**
	 * The modules of the header, in this order, that the installation has and the user may view:
	 * {id, i18n_key, url}.
	 *
	 * @param isRemote a remote server shows no purchase module
	 */
	public JSONArray getModulesJson(HttpServletRequest request, boolean isRemote) throws Exception
	{
		String[][] modules = {{"Assets", "ViewInventoryWS", "sdp.header.asset", "/AssetHome.do"}, {"Purchase", "ViewPurchaseOrder", "sdp.header.purchase", "/PurchaseOrder.do?module=list"}};
		JSONArray tabs = new JSONArray();
		for(String[] module : modules)
		{
			if(isModuleEnabled(module[0]) && isUserContainsRole(module[1]) && !(isRemote && "Purchase".equals(module[0])))
			{
				tabs.put(new JSONObject().put("id", module[0]).put("i18n_key", module[2]).put("url", module[3]));
			}
		}
		return tabs;
	}

	/**
	 * The user's recently viewed items (RecentItems), the latest first: maps of RECENTITEMS_MODULE,
	 * RECENTITEMS_DETAILID, RECENTITEMS_TITLE and RECENTITEMS_URL.
	 *
	 * @param request unused
	 */
	public Vector<HashMap<String, String>> getAllRecentItems(Long userId, HttpServletRequest request) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RecentItems"));
		query.addSelectColumn(Column.getColumn("RecentItems", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "ACCESSEDTIME"), false));
		Vector<HashMap<String, String>> items = new Vector<HashMap<String, String>>();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("RecentItems");
		while(it.hasNext())
		{
			Row row = it.next();
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("RECENTITEMS_MODULE", (String) row.get("MODULE"));
			item.put("RECENTITEMS_DETAILID", String.valueOf(row.get("ITEMID")));
			if("PurchaseOrder".equals(row.get("MODULE")))
			{
				item.put("RECENTITEMS_TITLE", (String) DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), row.get("ITEMID"), 0), "PONAME"));
				item.put("RECENTITEMS_URL", "/PurchaseOrder.do?module=view&poID=" + row.get("ITEMID"));
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Recently viewed items are written as they are viewed (updateRecentItemsList): none is held
	 * back to write at shutdown.
	 */
	public void pushRecentItemsToDB()
	{
		logger.log(Level.FINE, "Recent items are already stored");
	}

	/**
	 * No usage tracker runs in this program: nothing to stop.
	 */
	public void stopMETracker()
	{
		logger.log(Level.FINE, "No usage tracker to stop");
	}

	/**
	 * A Periodic schedule without a start date starts now.
	 */
	public void updatePeriodicSchedule(String scheduleName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Periodic"));
		query.addJoin(new Join("Periodic", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("Periodic", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0).and(new Criteria(Column.getColumn("Periodic", "START_DATE"), null, 0)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Row row = dobj.getFirstRow("Periodic");
		if(row != null)
		{
			row.set("START_DATE", new java.sql.Timestamp(System.currentTimeMillis()));
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		}
	}

	/**
	 * The scheduled backup runs every GlobalConfig BACKUPSCHEDULE/INTERVAL_DAYS days (when set).
	 */
	public void updateBackupPeriodicTime() throws Exception
	{
		String days = GlobalConfigUtil.getInstance().getGlobalConfigValue("INTERVAL_DAYS", "BACKUPSCHEDULE");
		Object scheduleId = DBUtilities.getInstance().getResultObject("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", 0), "SCHEDULE_ID");
		DataObject dobj = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
		Row row = dobj.getFirstRow("Periodic");
		if(days != null && row != null)
		{
			row.set("TIME_PERIOD", Long.valueOf(days.trim()));
			row.set("UNIT_OF_TIME", "Days");
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		}
	}

	/**
	 * Records whether the scheduled backup is on (GlobalConfig BACKUPSCHEDULE/STATUS "Enabled" or
	 * "Disabled").
	 */
	public void updateBackupScheduleStatus() throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("STATUS", "BACKUPSCHEDULE", com.adventnet.servicedesk.setup.util.CalendarScheduler.isScheduleEnabled("BackupSchedule") ? "Enabled" : "Disabled");
	}

	private static String getSecaltPath()
	{
		return ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "conf" + File.separator + "secalt.properties";
	}

	/**
	 * Sets the key of the security alert contact file (../conf/secalt.properties from the working
	 * directory).
	 */
	public void updateSecaltFile(String key, String value) throws Exception
	{
		File file = new File(getSecaltPath());
		Properties properties = new Properties();
		if(file.exists())
		{
			try(InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
		}
		properties.setProperty(key, value);
		file.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(file))
		{
			properties.store(out, null);
		}
	}

	/**
	 * The collected security alert contact (name, email_id, phone ... of the file
	 * ../conf/secalt.properties that the contact banner asks for); empty when none was given.
	 */
	public HashMap getContactCollectionDetailsDO() throws Exception
	{
		HashMap contact = new HashMap();
		File file = new File(getSecaltPath());
		if(file.exists())
		{
			Properties properties = new Properties();
			try(InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
			for(String key : new String[]{"name", "email_id", "phone"})
			{
				if(properties.getProperty(key) != null)
				{
					contact.put(key, properties.getProperty(key));
				}
			}
		}
		return contact;
	}

	// Web UI look-ups (AJaxServlet): the signed-in user, technicians, sites and settings

	/**
	 * The program keeps the maps settings (GlobalConfig Maps/Enabled, Google_Maps/Enabled).
	 */
	public static boolean IS_MAPS_ENABLED = true;

	/**
	 * False: approving new requesters is a feature of the MSP and SCP editions.
	 */
	public static boolean isUnapprovedRequesterEnabled()
	{
		return false;
	}

	/**
	 * Puts the credential of the request's session (if any) on the thread again; whether somebody
	 * is signed in.
	 */
	public boolean reloadCredentials(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		Object credential = session == null ? null : session.getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
		if(credential instanceof Credential)
		{
			AuthUtil.setUserCredential((Credential) credential);
			return true;
		}
		return false;
	}

	/**
	 * The display name of the signed-in user, or null when nobody is.
	 */
	public String getUserName() throws Exception
	{
		return getUserName(getUserId());
	}

	/**
	 * Whether the user is a technician: one whose account holds a role (PortalTechnicians in
	 * queries).
	 */
	public boolean isTechnicianCheck(Long userId) throws Exception
	{
		return userId != null && MDHUsers.getInstance().isPortalTechnician(userId);
	}

	public boolean isTechnician() throws Exception
	{
		return isTechnicianCheck(getUserId());
	}

	/**
	 * The names of the user's roles, a list the caller may add to.
	 */
	public List<String> getUserRolesForApi(Long userId) throws Exception
	{
		return new ArrayList<String>(AuthenticationUtil.getRoles(userId));
	}

	/**
	 * The department (UserDepartment) of the user, or null.
	 */
	public Long getUserDeptID(Long userId) throws Exception
	{
		return UserAdminUtil.getInstance().getUserDepartment(userId);
	}

	/**
	 * The name of the user's department, or null.
	 */
	public String getUserDeptName(Long userId) throws Exception
	{
		Long deptId = getUserDeptID(userId);
		return deptId == null ? null : (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "DEPTNAME");
	}

	/**
	 * The name of the requester's site, or null when the requester has none.
	 */
	public String getRequesterSiteName(long userId) throws Exception
	{
		return getSiteName(UserAdminUtil.getInstance().getUserSite(userId));
	}

	/**
	 * The setting (GlobalConfig of the category and parameter) read as a boolean: true only for
	 * "true", case ignored.
	 */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	/**
	 * Whether the user sees only the sites they are mapped to in the module: every user but one
	 * with the SDAdmin role.
	 */
	public boolean isRestrictedAccess(String module)
	{
		return isRestrictedAccess();
	}

	public boolean isRestrictedAccess(String module, Long userId) throws Exception
	{
		return !isUserContainsRole("SDAdmin", userId);
	}

	/**
	 * Whether sites are in use: some site is defined and not deleted.
	 */
	public boolean isSiteEnabled() throws Exception
	{
		return getAllSiteDoFromCache().containsTable("SDOrganization");
	}

	/**
	 * Whether the signed-in user is mapped to the site.
	 */
	public boolean isUserCanAccessSite(Long siteId) throws Exception
	{
		return getSites(getUserId()).contains(siteId);
	}

	/**
	 * The ids of the sites the user is mapped to.
	 */
	public Vector getUserSiteMappingCache(Long userId) throws Exception
	{
		return getSites(userId);
	}

	/**
	 * The sites the user works in: every site (not deleted) for a user with SDAdmin, else the
	 * sites the user is mapped to.
	 */
	public Collection<Long> getAssociatedSites(Long userId) throws Exception
	{
		return isRestrictedAccess(null, userId) ? getSites(userId) : getAllSite(true).keySet();
	}

	/**
	 * The sites of the user in the module (see getAssociatedSites) and 0, standing for "not in any
	 * site", when the user sees what belongs to no site: SDAdmin or the role
	 * ViewRequestsNotInAnySite.
	 */
	public Vector getAllUserSites(Long userId, String module) throws Exception
	{
		Vector sites = new Vector(getAssociatedSites(userId));
		if(!isRestrictedAccess(module, userId) || isUserContainsRole("ViewRequestsNotInAnySite", userId))
		{
			sites.add(0L);
		}
		return sites;
	}

	/**
	 * The SDOrganization and SiteDefinition rows of the sites the user works in (see
	 * getAssociatedSites).
	 */
	public DataObject getUserSitesAsDo(Long userId, String module) throws Exception
	{
		SelectQuery query = getSiteQuery(true);
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), getAssociatedSites(userId).toArray(), 8)));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The sites by id, name as value, in name order; only those not deleted when activeOnly.
	 */
	public Map<Long, String> getAllSite(boolean activeOnly) throws Exception
	{
		Map<Long, String> sites = new LinkedHashMap<Long, String>();
		Iterator<Row> it = (activeOnly ? getAllSiteDoFromCache() : DataAccessUtil.getInstance().get(getSiteQuery(false))).getRows("SDOrganization");
		while(it.hasNext())
		{
			Row row = it.next();
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	/**
	 * The criteria limiting the table's site column to the sites the user is mapped to.
	 */
	public Criteria getSiteCriteria(Long userId, String tableName, String columnName, String module) throws Exception
	{
		return new Criteria(Column.getColumn(tableName, columnName), getSites(userId).toArray(), 8);
	}

	/**
	 * Limits the query of resources to those in the user's sites (ResourceLocation.SITEID), and
	 * those in no site for a user with the role "Resources not in any site".
	 */
	public void addSiteCriteria(SelectQuery query, Object unused, Long userId) throws Exception
	{
		addSiteCriteria(query, unused, userId, "Resources", false);
	}

	/**
	 * The same for a query whose resources are joined from the table (by RESOURCEID); the
	 * ResourceLocation join is added when the query has none. The flag is not used here.
	 */
	public void addSiteCriteria(SelectQuery query, Object unused, Long userId, String tableName, boolean flag) throws Exception
	{
		boolean joined = false;
		for(Table table : query.getTableList())
		{
			joined |= "ResourceLocation".equals(table.getTableName());
		}
		if(!joined)
		{
			query.addJoin(new Join(tableName, "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
		}
		Criteria siteCriteria = getSiteCriteria(userId, "ResourceLocation", "SITEID", "Assets");
		if(isUserContainsRole("Resources not in any site", userId))
		{
			siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0));
		}
		query.setCriteria(query.getCriteria() == null ? siteCriteria : query.getCriteria().and(siteCriteria));
	}

	/**
	 * The site whose settings of the kind (configID) the site uses: a site refers to another
	 * site's settings, or to the default settings (null), in SiteConfigReference; a site without
	 * such a row has its own.
	 */
	public Long getReferedSiteID(Long siteId, int configId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigReference", "SITEID"), siteId, 0).and(new Criteria(Column.getColumn("SiteConfigReference", "CONFIGID"), configId, 0));
		DataObject reference = DataAccessUtil.getInstance().get("SiteConfigReference", criteria);
		if(!reference.containsTable("SiteConfigReference"))
		{
			return siteId;
		}
		Long referredSiteId = (Long) reference.getFirstValue("SiteConfigReference", "REFERSITEID");
		return referredSiteId == null ? null : getReferedSiteID(referredSiteId, configId);
	}

	/**
	 * The departments matching the criteria in the sites the signed-in user works in, by id:
	 * the name, followed by ", " and the site's name for a department of a site.
	 */
	public HashMap<Long, String> getDeptSiteList(Criteria criteria) throws Exception
	{
		Map<Long, String> sites = getAllSite(false);
		Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), getAssociatedSites(getUserId()).toArray(), 8).or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
		HashMap<Long, String> departments = new HashMap<Long, String>();
		Iterator<Row> it = DataAccessUtil.getInstance().get("DepartmentDefinition", siteCriteria.and(criteria)).getRows("DepartmentDefinition");
		while(it.hasNext())
		{
			Row row = it.next();
			Long siteId = (Long) row.get("SITEID");
			departments.put((Long) row.get("DEPTID"), row.get("DEPTNAME") + (siteId == null ? "" : ", " + sites.get(siteId)));
		}
		return departments;
	}

	/**
	 * The technicians of the site (mapped to it in UserSiteMapping; for null, those mapped to no
	 * site), by id, name as value, in name order.
	 */
	public Hashtable<Long, String> getAllTechnician(Long siteId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, 0));
		Hashtable<Long, String> technicians = new Hashtable<Long, String>();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while(it.hasNext())
		{
			Row row = it.next();
			technicians.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
		}
		return technicians;
	}

	/**
	 * The technicians mapped to a site of the user (the signed-in user for null), in the module.
	 */
	public ArrayList getAllAssociatedTechnicians(Long userId, String module) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		query.addJoin(new Join("PortalTechnicians", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, 2));
		query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), getSites(userId == null ? getUserId() : userId).toArray(), 8));
		ArrayList technicians = new ArrayList();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("PortalTechnicians");
		while(it.hasNext())
		{
			technicians.add(it.next().get("USERID"));
		}
		return technicians;
	}

	/**
	 * Stores the signed-in user's preference of the key.
	 */
	public void setUserPreference(HttpServletRequest request, String key, String value) throws Exception
	{
		setUserPreference(getUserId(), key, value);
	}

	// AJaxServlet's security, settings and licence

	/**
	 * The licence the installation has to share among its helpdesks: its edition ("edition") and
	 * what it allows (getLicenseProperties).
	 */
	public JSONObject getAvailableLicense()
	{
		return new JSONObject(getLicenseProperties()).put("edition", Wield.getInstance().getLicenseTypeString());
	}

	/**
	 * What a licence key licenses ({"status": "success", "license": its properties}) for the
	 * helpdesk, or {"status": "failure", "message"} for a key the licence library does not know;
	 * without a key, the installation's licence (getAvailableLicense).
	 */
	public JSONObject getLicenseDetails(String licenseKey, Long helpdeskId)
	{
		if(licenseKey == null)
		{
			return new JSONObject().put("status", "success").put("license", getAvailableLicense());
		}
		Properties details = Wield.getInstance().getLicenseKeyDetails(licenseKey);
		if(details == null)
		{
			return new JSONObject().put("status", "failure").put("message", "The licence key is not valid.");
		}
		return new JSONObject().put("status", "success").put("license", new JSONObject(details)).put("helpdesk_id", helpdeskId);
	}

	/**
	 * Sets whether users may sign in with the product's own (local) password, from the
	 * request's localAuth ("true"/"false"); it stays on while neither AD nor LDAP
	 * authentication is on, since nobody could sign in otherwise. Answers {"status":
	 * "Success"|"Failure", "local_auth"} with the setting now in force.
	 */
	public JSONObject getUpdateLocalAuthPass(HttpServletRequest request) throws Exception
	{
		String localAuth = request.getParameter("localAuth");
		boolean allowed = localAuth != null && localAuth.matches("true|false") && ("true".equals(localAuth) || AuthenticationUtil.isAdAuthEnabled() || AuthenticationUtil.isLdapAuthEnabled());
		if(allowed)
		{
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("LOCAL_AUTH", "LoginSettings", localAuth);
		}
		return new JSONObject().put("status", allowed ? "Success" : "Failure").put("local_auth", AuthenticationUtil.isLocalAuthEnabled());
	}

	/**
	 * The value the user's local cache (the session) keeps under the key, or null.
	 */
	public Object getFromLocalCache(String key, HttpServletRequest request)
	{
		return request.getSession().getAttribute(key);
	}

	/**
	 * Whether the (one) helpdesk has an outgoing mail server.
	 */
	public boolean isDefaultHelpDeskOutgoingMailConfigured() throws Exception
	{
		return isOutgoingMailConfigured();
	}
}

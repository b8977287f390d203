package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;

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
	 * The server home, ending with a separator.
	 */
	public String getServerHomeDir()
	{
		return SDDataManager.getInstance().getRootDir();
	}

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
	 * Writes an entry of the system log (see ErrorLogUtil.populateCommonSystemLog).
	 */
	public void populateSystemLog(String module, String subModule, String message, String details, int category, int operation)
	{
		ErrorLogUtil.getInstance().populateCommonSystemLog(module, subModule, message, details, category, operation);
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
	 * Whether the module is part of this program: "Purchase" (purchase orders and requests) is;
	 * "Requests", "ChangeModule" and the others are not.
	 */
	public boolean isModuleEnabled(String moduleName)
	{
		return "Purchase".equals(moduleName);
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
	 * The user's AaaUser, SDUser, AaaUserContactInfo and AaaContactInfo rows (empty for no such
	 * user), kept in the LRU cache USERDETAILS until one of those tables is written.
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
			List<String> tables = List.of("AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo");
			for(String table : tables)
			{
				query.addSelectColumn(Column.getColumn(table, "*"));
			}
			query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
			userDO = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToLRUCache("USERDETAILS", String.valueOf(userId), userDO, tables);
		}
		return userDO;
	}

	/**
	 * The number of the named error: ER_NO_DATA_EXISTS (no row found) is 1329, the number of the
	 * database's "no data" error, as DataAccessException numbers the errors it names; 0 for a name
	 * not known.
	 */
	public int getAdventNetErrorCode(String errorName)
	{
		return "ER_NO_DATA_EXISTS".equals(errorName) ? 1329 : 0;
	}
}

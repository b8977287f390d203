package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;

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
	 * The ColumnAliases rows (the fields, with their COLUMNALIASESID) of the table.
	 */
	public DataObject getUDFDO(String tableName) throws Exception
	{
		return DBUtilities.getInstance().getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
	}
}

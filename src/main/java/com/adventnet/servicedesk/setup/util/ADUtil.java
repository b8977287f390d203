package com.adventnet.servicedesk.setup.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

/**
 * Active Directory settings: the domain controller and account the OU tree and user import use
 * (AssetUtil.getDomainInfo), the connection to it (an LDAP bind), and the ActiveDirectory
 * GlobalConfig rows (SHOW_BANNER, PREDEFINED_PASSWORD: the password imported users get, the
 * handling of users removed from the directory), and the user sync schedules.
 */
public class ADUtil
{
	private static Logger logger = Logger.getLogger(ADUtil.class.getName());

	private static ADUtil adUtil = new ADUtil();

	public static ADUtil getInstance()
	{
		return adUtil;
	}

	/**
	 * An LDAP connection to the domain controller (host or host:port), bound as the user: a
	 * login name without a domain (no \, @ or =) is taken as DOMAIN\name, as the domain
	 * controller expects it.
	 *
	 * @throws AuthenticationException when the directory refuses the account, or for an empty
	 *         password (which would be an anonymous bind)
	 * @throws NamingException when the domain controller cannot be reached
	 */
	public DirContext connect(String domainName, String serverName, String userName, String password) throws NamingException
	{
		if(password == null || password.isEmpty() || userName == null || userName.isEmpty())
		{
			throw new AuthenticationException("No account to bind with");
		}
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + serverName);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userName.matches(".*[\\\\@=].*") ? userName : domainName + "\\" + userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "10000");
		return new InitialDirContext(env);
	}

	/**
	 * Whether the domain controller accepts the account. The input's domain_name names the
	 * domain; domain_controller, user_name and password (RSA-encrypted or plain) default to the
	 * domain's stored ones.
	 */
	public boolean checkConnectionWithAD(JSONObject input) throws Exception
	{
		String domainName = input.optString("domain_name");
		DataObject domain = AssetUtil.getInstance().getDomainInfo(domainName);
		String serverName = input.optString("domain_controller", (String) domain.getFirstValue("SDActiveDirectoryInfo", "SERVER_NAME"));
		String userName = input.optString("user_name", (String) domain.getFirstValue("DomainLoginInfo", "DOMAINLOGINNAME"));
		String password = input.has("password") ? SecurityUtil.getInstance().decryptDataWithRSA(input.getString("password")) : (String) domain.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
		if(serverName == null || serverName.isEmpty())
		{
			return false;
		}
		try
		{
			connect(domainName, serverName, userName, password).close();
			return true;
		}
		catch(NamingException ex)
		{
			logger.log(Level.INFO, "The domain controller " + serverName + " of " + domainName + " refused the connection: " + ex);
			return false;
		}
	}

	/**
	 * Adds or updates the domain of the request's domainName: its domain controller
	 * (domainController, port), the account (userName, password) after the controller accepted
	 * it, and, when adAuth is given, whether users sign in with their domain password.
	 * Returns {"status": "Success"} or {"status": "Failure", "message"}.
	 */
	public JSONObject saveAD(HttpServletRequest request) throws Exception
	{
		String domainName = request.getParameter("domainName");
		String controller = request.getParameter("domainController");
		String port = request.getParameter("port");
		String userName = request.getParameter("userName");
		String password = SecurityUtil.getInstance().decryptDataWithRSA(request.getParameter("password"));
		JSONObject result = new JSONObject();
		if(domainName == null || domainName.trim().isEmpty() || controller == null || controller.trim().isEmpty() || (port != null && !port.matches("\\d+")))
		{
			return result.put("status", "Failure").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
		}
		String serverName = port == null ? controller : controller + ":" + port;
		if(userName != null && !checkConnectionWithAD(new JSONObject().put("domain_name", domainName).put("domain_controller", serverName).put("user_name", userName).put("password", password == null ? "" : password)))
		{
			return result.put("status", "Failure").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adsso.connection.failure"));
		}
		DataObject domain = AssetUtil.getInstance().getDomainInfo(domainName);
		Row domainRow = domain.getFirstRow("DomainInfo");
		if(domainRow == null)
		{
			domainRow = new Row("DomainInfo");
			domainRow.set("DOMAINNAME", domainName);
			domain.addRow(domainRow);
		}
		domainRow.set("DOMAINCONTROLLER", controller);
		domainRow.set("PORT", port == null ? 389 : Integer.valueOf(port));
		domain.updateRow(domainRow);
		setRow(domain, "SDActiveDirectoryInfo", "DOMAINID", domainRow.get("DOMAINID"), "SERVER_NAME", serverName);
		if(userName != null)
		{
			Row passwordRow = setRow(domain, "PasswordInfo", "PASSWORDID", domain.getFirstValue("DomainLoginInfo", "PASSWORDID"), "DOMAINPASSWORD", password);
			setRow(domain, "DomainLoginInfo", "DOMAINID", domainRow.get("DOMAINID"), "PASSWORDID", passwordRow.get("PASSWORDID"));
			setRow(domain, "DomainLoginInfo", "DOMAINID", domainRow.get("DOMAINID"), "DOMAINLOGINNAME", userName);
		}
		DataAccessUtil.getInstance().update(domain);
		if(request.getParameter("adAuth") != null)
		{
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("AD_AUTH", "LoginSettings", String.valueOf(Boolean.parseBoolean(request.getParameter("adAuth"))));
		}
		return result.put("status", "Success");
	}

	/**
	 * Sets the column of the table's first row of the DataObject, adding the row (keyed by
	 * keyValue, or a generated key when null) when there is none.
	 */
	private Row setRow(DataObject dataObject, String table, String keyColumn, Object keyValue, String column, Object value) throws Exception
	{
		Row row = dataObject.getFirstRow(table);
		if(row == null)
		{
			row = new Row(table);
			if(keyValue != null)
			{
				row.set(keyColumn, keyValue);
			}
			dataObject.addRow(row);
		}
		row.set(column, value);
		dataObject.updateRow(row);
		return row;
	}

	/**
	 * Whether the request holds the values the action needs: for saveAD schedule (true or false)
	 * and, when scheduled, scheduleDays (a number) and scheduleDate; for userDeleteSettings
	 * deleteSync (true or false), deleteOption when it is on, and delScheduleDays and
	 * delScheduleDate when delSchedule is true.
	 */
	public boolean validateInput(String action, HttpServletRequest request)
	{
		if("saveAD".equals(action))
		{
			return isSchedule(request.getParameter("schedule"), request.getParameter("scheduleDays"), request.getParameter("scheduleDate"));
		}
		if("userDeleteSettings".equals(action))
		{
			String deleteSync = request.getParameter("deleteSync");
			String deleteOption = request.getParameter("deleteOption");
			return deleteSync != null && deleteSync.matches("true|false") && (!"true".equals(deleteSync) || (deleteOption != null && !deleteOption.isEmpty())) && isSchedule(String.valueOf(Boolean.parseBoolean(request.getParameter("delSchedule"))), request.getParameter("delScheduleDays"), request.getParameter("delScheduleDate"));
		}
		return false;
	}

	private boolean isSchedule(String schedule, String days, String date)
	{
		return schedule != null && schedule.matches("true|false") && (!"true".equals(schedule) || (days != null && days.matches("\\d{1,4}") && date != null && !date.isEmpty()));
	}

	/**
	 * Runs the template's task on the schedule every days days from date (yyyy-MM-dd HH:mm,
	 * yyyy-MM-dd or milliseconds), or stops it when schedule is false. A schedule without days
	 * keeps its earlier period (a new one runs daily). The user sync tasks themselves are not part
	 * of this program: their templates are kept as scheduled rows. Answers {"status": "Success"}.
	 */
	public JSONObject updateSchedule(Boolean schedule, Long days, String date, HttpServletRequest request, String templateName, String scheduleName) throws Exception
	{
		DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
		Row scheduleRow = scheduleDO.getFirstRow("Schedule");
		if(scheduleRow != null)
		{
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
		}
		if(Boolean.TRUE.equals(schedule))
		{
			if(scheduleRow == null)
			{
				scheduleRow = new Row("Schedule");
				scheduleRow.set("SCHEDULE_NAME", scheduleName);
				scheduleDO.addRow(scheduleRow);
				DataAccessUtil.getInstance().add(scheduleDO);
			}
			DataObject periodicDO = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
			Row periodic = periodicDO.getFirstRow("Periodic");
			if(periodic == null)
			{
				periodic = new Row("Periodic");
				periodic.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
				periodic.set("TIME_PERIOD", 1L);
				periodic.set("START_DATE", new Timestamp(System.currentTimeMillis()));
				periodicDO.addRow(periodic);
			}
			if(days != null)
			{
				periodic.set("TIME_PERIOD", days);
				periodic.set("START_DATE", new Timestamp(date.matches("\\d+") ? Long.parseLong(date) : new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(date).getTime()));
			}
			periodic.set("UNIT_OF_TIME", "Days");
			periodicDO.updateRow(periodic);
			DataAccessUtil.getInstance().update(periodicDO);
			DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
			taskInput.addRow(new Row("Task_Input"));
			ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, templateName, taskInput, 2, 500, -1, "CommonActivities");
		}
		logger.info("User sync schedule " + scheduleName + " of " + templateName + " saved: " + schedule + " every " + days + " days from " + date);
		return new JSONObject().put("status", "Success");
	}

	/**
	 * Saves whether users removed from the directory are synced (DELETE_SYNC), what is done with
	 * them (DELETE_OPTION) and the schedule of that sync.
	 */
	public JSONObject updateDeleteUserSettings(Boolean deleteSync, String deleteOption, HttpServletRequest request, boolean delSchedule, String delScheduleDays, String delScheduleDate) throws Exception
	{
		updateADConfig("DELETE_SYNC", String.valueOf(Boolean.TRUE.equals(deleteSync)));
		if(deleteOption != null)
		{
			updateADConfig("DELETE_OPTION", deleteOption);
		}
		return updateSchedule(delSchedule, delSchedule ? Long.valueOf(delScheduleDays) : null, delScheduleDate, request, "ADUserDeleteSyncTemplate", "ADUserDeleteSyncSchedule");
	}

	/**
	 * Saves the schedule of the LDAP user sync; {"status": "Failure", "message"} when it runs
	 * without a number of days and a date.
	 */
	public JSONObject updateLdapSchedule(HttpServletRequest request, boolean schedule, String days, String date) throws Exception
	{
		if(!isSchedule(String.valueOf(schedule), days, date))
		{
			return new JSONObject().put("status", "Failure").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
		}
		return updateSchedule(schedule, schedule ? Long.valueOf(days) : null, date, request, "LDAPUserSyncTemplate", "LDAPUserSyncSchedule");
	}

	/**
	 * Sets an ActiveDirectory setting (e.g. SHOW_BANNER).
	 */
	public void updateADConfig(String parameter, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, "ActiveDirectory", value);
	}

	/**
	 * Whether the password that imported users get (ActiveDirectory PREDEFINED_PASSWORD) is set
	 * and meets the password policy.
	 */
	public boolean validPredefinedPassword() throws Exception
	{
		String password = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED_PASSWORD", "ActiveDirectory");
		return password != null && SecuritySettingsUtil.validateNewPassword(new JSONObject().put("newPwd", password));
	}

	/**
	 * Whether the admins are asked to schedule the import of users from Active Directory: users
	 * sign in through it, and its full user sync (ADFullUserSyncSchedule) does not run.
	 */
	public boolean scheduleBannerNeeded() throws Exception
	{
		return ADAuthenticationUtil.getInstance().isADAuthenticationEnabled() && !CalendarScheduler.isScheduleEnabled("ADFullUserSyncSchedule");
	}
}

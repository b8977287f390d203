/*
 * Drives the administrator's settings actions on the AJAX servlet over HTTP and checks each
 * response body. Where an action stores something, the test also checks the stored configuration
 * or schedule. Tests that need an outside service first start one locally: an in-memory LDAP
 * directory, a GreenMail SMTP server, or an integration server on a free port. They point the
 * action at it and stop it in a finally block. Some tests seed rows with sql first and then search
 * on their prefixes ('Rpt', 'Exp17') or ids (1701), so the assertions pick out only those rows.
 */
package com.adventnet.servicedesk.servlet;

import static com.calvodex.servicedesk.ApiCalls.call;
import static com.calvodex.servicedesk.ApiCalls.form;
import static com.calvodex.servicedesk.ApiCalls.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.ApiCalls;
import com.calvodex.solarwinds.SolarwindsServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import jakarta.mail.internet.MimeMessage;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

/**
 * AJaxServlet's directory import, reports, list export, licence and trial, privacy and security,
 * settings, high availability and integrations, called as the administrator's browser calls them.
 */
public class AJaxServletSettingsTest
{
	/**
	 * Every action goes to this one servlet path and is chosen by its action form field.
	 */
	private static final String AJAX = "/servlet/AJaxServlet";

	/**
	 * Set in start before any test runs. Both post and get send through it, so each action runs as
	 * the administrator.
	 */
	private static HttpClient admin;

	@BeforeAll
	public static void start() throws Exception
	{
		// The server is started before the administrator session is opened.
		ApiCalls.start();
		admin = ApiCalls.signIn("administrator", "administrator");
	}

	@AfterAll
	public static void stop() throws Exception
	{
		// Runs once after all tests. The local services that single tests start are stopped in
		// those tests' own finally blocks.
		ApiCalls.stop();
	}

	/**
	 * Pairs are given as name then value, so post("action", "saveAD", "schedule", "true") sends
	 * action=saveAD and schedule=true. Only the body is returned; tests that need headers use call
	 * directly.
	 */
	private static String post(String... pairs) throws Exception
	{
		return call(admin, "POST", AJAX, form(pairs)).body();
	}

	private static String get(String... pairs) throws Exception
	{
		// Same form as post, sent with GET.
		return call(admin, "GET", AJAX, form(pairs)).body();
	}

	@Test
	public void directoryImport() throws Exception
	{
		// Every entry added below sits under this base DN.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
		// Port 0 lets the listener take a free port, which getListenPort reads back once it is
		// listening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// the directory takes the bind name CORP\admin as a domain controller does
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
		{
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
			{
				// Only this exact bind name is rewritten; any other bind request passes through
				// unchanged.
				if("CORP\\admin".equals(request.getRequest().getBindDN()))
				{
					// The password is kept as sent, so the "wrong" password still fails against
					// uid=admin's userPassword.
					request.setRequest(new SimpleBindRequest("uid=admin,dc=corp,dc=example", request.getRequest().getPassword().getValue()));
				}
			}
		});
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		// Parents are added before children, as the in-memory server rejects an entry whose parent
		// is missing. Level 2 under Support gives the tree one nested level.
		directory.add("dn: dc=corp,dc=example", "objectClass: domain", "dc: corp");
		directory.add("dn: uid=admin,dc=corp,dc=example", "objectClass: inetOrgPerson", "uid: admin", "cn: Admin", "sn: Admin", "userPassword: Dir#Pass1");
		directory.add("dn: ou=Sales,dc=corp,dc=example", "objectClass: organizationalUnit", "ou: Sales");
		directory.add("dn: ou=Support,dc=corp,dc=example", "objectClass: organizationalUnit", "ou: Support");
		directory.add("dn: ou=Level 2,ou=Support,dc=corp,dc=example", "objectClass: organizationalUnit", "ou: Level 2");
		// Listening starts only after all entries exist, so the servlet never sees a partial tree.
		directory.startListening();
		try
		{
			String port = String.valueOf(directory.getListenPort());
			// The same settings are sent with a wrong and then a right password, so the two
			// statuses differ only by the bind outcome.
			assertEquals("Failure", new JSONObject(post("action", "saveAdAuth", "domainName", "CORP", "domainController", "127.0.0.1", "port", port, "userName", "admin", "password", "wrong")).getString("status"));
			assertEquals("Success", new JSONObject(post("action", "saveAdAuth", "domainName", "CORP", "domainController", "127.0.0.1", "port", port, "userName", "admin", "password", "Dir#Pass1")).getString("status"));

			String tree = post("action", "loadOUsTree", "domainName", "CORP", "objectType", "user", "isRefresh", "true");
			// The pattern expects Sales and Support as siblings, with Level 2 as a nested list
			// inside Support's item. The .* parts skip markup whose exact attributes are not
			// pinned. The tree itself is the failure message, so a mismatch shows the actual HTML.
			assertTrue(tree.matches("<ul><li><input type=\"checkbox\" name=\"userOU\" value=\"ou=Sales,dc=corp,dc=example\">Sales</li><li>.*>Support<ul><li>.*value=\"ou=Level 2,ou=Support,dc=corp,dc=example\">Level 2</li></ul></li></ul>"), tree);

			// Without a password in input_data the check is expected to pass on the password saved
			// above. Sending a wrong one is expected to give false.
			assertEquals("true", get("action", "verifyDC", "input_data", "{\"domain_name\":\"CORP\"}"));
			assertEquals("false", get("action", "verifyDC", "input_data", "{\"domain_name\":\"CORP\",\"password\":\"wrong\"}"));

			// With schedule=true but no days or date, the save is expected to fail. With both
			// given it succeeds and enables the full user sync schedule.
			assertEquals("Failure", new JSONObject(post("action", "saveAD", "schedule", "true")).getString("status"));
			assertEquals("Success", new JSONObject(post("action", "saveAD", "schedule", "true", "scheduleDays", "2", "scheduleDate", "2030-01-01 09:00")).getString("status"));
			assertTrue(CalendarScheduler.isScheduleEnabled("ADFullUserSyncSchedule"));
		}
		finally
		{
			// shutDown(true) also closes open connections. It runs even when an assertion fails,
			// so the listener's port is released.
			directory.shutDown(true);
		}
	}

	@Test
	public void reports() throws Exception
	{
		// User 1701 owns the open ticket and the closed one has no owner. The drill-down below
		// counts the ownerless ticket under an empty technician name (" =1").
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1701, 'Report Tech')",
				"INSERT INTO WorkOrder (TITLE, MODE, STATUS, OWNERID, SLA) VALUES ('Rpt printer jam', 'Email', 'Open', 1701, 'Rpt High'), ('Rpt new mailbox', 'Email', 'Closed', NULL, 'Rpt High')",
				"INSERT INTO ScheduledReports (SCHEDULEID, REPORTID, STATUS) VALUES (1701, 3, 1)",
				"INSERT INTO DashboardWidget (WIDGETID, REPORTID) VALUES (1701, 1)");
		String query = post("action", "getDefaultReportQuery", "reportID", "2", "fromDate", "2030-01-01", "toDate", "2030-01-31");
		// The expected lower bound is 2030-01-01 at midnight in the JVM's default time zone, in
		// epoch milliseconds. The check holds only if the servlet converts the date in that same
		// zone.
		assertTrue(query.contains("FROM PurchaseOrder po LEFT JOIN SDOrganization v") && query.contains("po.DATEORDERED >= " + new SimpleDateFormat("yyyy-MM-dd").parse("2030-01-01").getTime()), query);

		// The global schedule switch is set true, read back, and then set to false again.
		assertEquals("true", post("action", "changeAllScheduleStatus", "allScheduledReportStatus", "true"));
		assertEquals("true", get("action", "getAllScheduleStatus"));
		post("action", "changeAllScheduleStatus", "allScheduledReportStatus", "false");
		// Schedule 1701 was seeded, so changing its status gives true. No row has id 1799, so that
		// call gives false.
		assertEquals("true", post("action", "changeReportScheduleStatus", "instance_id", "1701", "report_status", "0"));
		assertEquals("false", post("action", "changeReportScheduleStatus", "instance_id", "1799", "report_status", "0"));
		assertEquals("Success", post("action", "deleteWidgetFromDashboard", "reportId", "1", "widgetId", "1701"));
		// A second delete of the same widget must not report Success, which shows the first call
		// removed it.
		assertFalse("Success".equals(post("action", "deleteWidgetFromDashboard", "reportId", "1", "widgetId", "1701")));

		String drillDown = get("action", "getReportData", "search", "SLA@Rpt High");
		// Each field is written as Name~{value=count}&. Both "Rpt High" tickets are Email, one is
		// Open and one Closed, and the technician counts are Report Tech=1 plus one with an empty
		// name.
		assertTrue(drillDown.contains("Mode~{Email=2}&Stat~{Open=1, Closed=1}&Technician~{Report Tech=1, =1}&"), drillDown);
		// Criteria joined by "-" narrow the search: adding Stat@Open leaves only the printer
		// ticket.
		String tickets = get("action", "getTicketData", "search", "SLA@Rpt High-Stat@Open");
		assertTrue(tickets.contains("<td>Rpt printer jam</td><td>Email</td><td>Open</td><td>Report Tech</td>") && !tickets.contains("mailbox"), tickets);

		// The "Others" chart bucket, with otherNegate listing Open and Closed, is expected to turn
		// into two search criteria.
		JSONObject filters = new JSONObject(get("action", "getCustomReportFilters", "reportID", "1", "chartXCol", "status.name", "chartXVal", "Others", "otherNegate", "Open,Closed"));
		assertEquals("purchase_order", filters.getString("view_name"));
		assertEquals(2, filters.getJSONObject("list_info").getJSONArray("search_criteria").length());
		// Report 3 alone passes the export-type check, but the list "3,1" does not.
		assertEquals("true", get("action", "checkScheduleExportTypes", "reportName", "3"));
		assertEquals("false", get("action", "checkScheduleExportTypes", "reportName", "3,1"));
	}

	@Test
	public void listExport() throws Exception
	{
		// The three names cover a plain value, one containing double quotes and one containing a
		// comma. These are the cases CSV quoting has to handle.
		sql("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES ('Exp17 Finance'), ('Exp17 \"Field\" Ops'), ('Exp17 Legal, EU')");
		// Sent through call rather than get so the Content-Disposition header can be read.
		HttpResponse<String> csv = call(admin, "GET", AJAX, form("action", "exportMickeyList", "file_type", "csv", "stateData", "{\"viewName\":\"department_HD_1\",\"fields\":[\"name\",\"site\"],\"list_info\":{\"search_fields\":{\"name\":\"Exp17\"},\"sort_field\":\"name\"}}"));
		assertEquals("attachment; filename=\"department_HD_1.csv\"", csv.headers().firstValue("Content-Disposition").orElse(null));
		// Every field is quoted, inner quotes are doubled ("Field" becomes ""Field""), an empty
		// site becomes "", and rows end in CRLF. Rows are sorted by name: after "Exp17 ", the
		// character '"' sorts before 'F', which sorts before 'L'.
		assertEquals("\"name\",\"site\"\r\n\"Exp17 \"\"Field\"\" Ops\",\"\"\r\n\"Exp17 Finance\",\"\"\r\n\"Exp17 Legal, EU\",\"\"\r\n", csv.body());
		JSONObject info = new JSONObject(get("action", "getMickeyListExportInfo", "viewName", "department_HD_1"));
		assertEquals("[\"csv\",\"xls\"]", info.getJSONArray("file_types").toString());
	}

	@Test
	public void licenceAndTrial() throws Exception
	{
		// The expected outcomes with no trial running: apply and cancel both fail, and is_trial is
		// false.
		assertEquals("failure", new JSONObject(post("action", "applyAdvanceTrialLicense")).getString("status"));
		assertFalse(new JSONObject(get("action", "getAdvanceTrialLicenseDetails")).getBoolean("is_trial"));
		assertEquals("failure", new JSONObject(post("action", "cancelTrial")).getString("status"));
		assertEquals("failure", new JSONObject(get("action", "getLicenseDetails", "license_key", "KEY-17")).getString("status"));
		assertEquals("50", new JSONObject(get("action", "getAvailMDHLicense")).getString("NoOfDevices"));

		// dynamicPort takes a free port, which the outgoing mail settings below then name.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		try
		{
			// Existing outgoing-mail rows are deleted first, so the three inserted rows are the
			// only settings for that category.
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'OutgoingMailServer'", "INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('OutgoingMailServer', 'SERVER_NAME', '127.0.0.1'), ('OutgoingMailServer', 'PORT', '" + greenMail.getSmtp().getPort() + "'), ('OutgoingMailServer', 'SENDER_ADDRESS', 'helpdesk@example.com')");
			assertEquals("success", post("action", "sendAMSRenewalMail", "type", "renewAMS", "mail", "it@example.com", "notes", "Renew <soon>"));
			MimeMessage mail = greenMail.getReceivedMessages()[0];
			// The fixed renewals recipient comes first, followed by the address passed in mail.
			assertEquals("[renewals@vendor.example, it@example.com]", Arrays.toString(mail.getAllRecipients()));
			// The notes arrive HTML-escaped, so "<soon>" becomes "&lt;soon&gt;".
			assertTrue(GreenMailUtil.getBody(mail).contains("Renew &lt;soon&gt;"), GreenMailUtil.getBody(mail));
		}
		finally
		{
			// The mail settings are removed before the SMTP server stops, so they do not outlive
			// it.
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'OutgoingMailServer'");
			greenMail.stop();
		}
	}

	@Test
	public void privacyAndSecurity() throws Exception
	{
		// Each update sends one part of the policy, which is then read back through getPwdPolicy.
		JSONObject policy = new JSONObject(post("action", "updatePwdPolicy", "input_data", "{\"min_length\":10,\"mixed_case\":true}"));
		assertEquals("Success", policy.getString("status"));
		assertEquals(10, new JSONObject(get("action", "getPwdPolicy")).getInt("min_length"));
		post("action", "updatePwdPolicy", "input_data", "{\"password_age\":90}");
		assertEquals(90, new JSONObject(get("action", "getPwdPolicy")).getInt("password_age"));
		// With min_length 10, "Sh0rt#pw" (8 characters) fails and "L0nger#password" (15
		// characters) passes. Both have mixed case, so only the length decides.
		assertEquals("Failure", new JSONObject(get("action", "checkNewPwd", "input_data", "{\"newPwd\":\"Sh0rt#pw\"}")).getString("status"));
		assertEquals("Success", new JSONObject(get("action", "checkNewPwd", "input_data", "{\"newPwd\":\"L0nger#password\"}")).getString("status"));
		// A min_length that is not a number is rejected.
		assertEquals("Failure", new JSONObject(post("action", "updatePwdPolicy", "input_data", "{\"min_length\":\"ten\"}")).getString("status"));
		// The policy is set back to min_length 8 and password_age -1 once the checks are done.
		post("action", "updatePwdPolicy", "input_data", "{\"min_length\":8}");
		post("action", "updatePwdPolicy", "input_data", "{\"password_age\":-1}");

		assertEquals("{\"STATUS\":true}", post("action", "updatePrivacySettings", "PrivacySettings", "{\"PRIVACYSETTINGS\":{\"GDPR\":{\"GDPR_COMPLIANCE_ENABLED\":true}}}"));
		assertTrue(new JSONObject(post("action", "getPrivacySettings")).getJSONObject("GDPR").getBoolean("GDPR_COMPLIANCE_ENABLED"));
		// With protection enabled, an empty password is refused and a non-empty one is accepted.
		assertTrue(post("action", "updateFileProtectionSettings", "FileProtectionSettings", "{\"FILE_PROTECTION_ENABLED\":true,\"FILE_PROTECTION_PASSWORD\":\"\"}").contains("\"failure\""));
		assertTrue(post("action", "updateFileProtectionSettings", "FileProtectionSettings", "{\"FILE_PROTECTION_ENABLED\":true,\"FILE_PROTECTION_PASSWORD\":\"Files#2030\"}").contains("\"success\""));
		// The file protection settings are read back under the GDPR key, and the password is
		// returned as it was saved.
		JSONObject files = new JSONObject(post("action", "getFileProtectionSettings")).getJSONObject("GDPR");
		assertTrue(files.getBoolean("FILE_PROTECTION_ENABLED"));
		assertEquals("Files#2030", files.getString("FILE_PROTECTION_PASSWORD"));

		// laPassSettings with localAuth=false is expected to fail.
		assertEquals("Failure", new JSONObject(post("action", "laPassSettings", "localAuth", "false")).getString("status"));
	}

	@Test
	public void settings() throws Exception
	{
		// The call reports success even though only the known category and parameter are stored.
		// The Nothing17/NONE pair leaves no value behind.
		assertEquals("success", post("action", "update_globalconfig", "input_data", "{\"global_config\":[{\"category\":\"LoginSettings\",\"parameter\":\"COLLAPSE_LOGINFORM\",\"value\":\"true\"},{\"category\":\"Nothing17\",\"parameter\":\"NONE\",\"value\":\"x\"}]}"));
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("COLLAPSE_LOGINFORM", "LoginSettings"));
		assertEquals(null, GlobalConfigUtil.getInstance().getGlobalConfigValue("NONE", "Nothing17"));

		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		// The workbook is built in memory with one sheet and "Yes" in column 0, row 0. write and
		// close must both run before the bytes are read.
		WritableWorkbook workbook = Workbook.createWorkbook(sheet);
		workbook.createSheet("Options", 0).addCell(new Label(0, 0, "Yes"));
		workbook.write();
		workbook.close();
		JSONArray sheets = new JSONObject(ApiCalls.upload(admin, AJAX + "?action=convertExcelToJson", "options.xls", sheet.toByteArray()).body()).getJSONArray("sheets");
		// Converted back, it gives one sheet named Options holding a single one-cell row.
		assertEquals("[{\"name\":\"Options\",\"rows\":[[\"Yes\"]]}]", sheets.toString());

		// Both the call's statusmessage and the stored Enabled flag are checked.
		assertEquals("success", new JSONObject(post("action", "saveMapsConfiguration", "isEnabled", "true", "isGmapsEnabled", "true", "apikey", "maps-key-17")).getString("statusmessage"));
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Google_Maps"));
		// A header value containing ";}" is refused.
		assertEquals("failure", new JSONObject(post("action", "saveThemes", "input_data", "{\"header\":\"red;}\"}")).getString("status"));
		assertEquals("success", new JSONObject(get("action", "checkLoginNotification_Outgoing")).getString("status"));

		// the SMS providers are read from ../conf of the working directory the product runs in
		String workingDirectory = System.getProperty("user.dir");
		// server/bin is resolved against the current directory, so ../conf points at server/conf.
		System.setProperty("user.dir", new File("server/bin").getAbsolutePath());
		try
		{
			assertEquals("HTTP SMS gateway", new JSONObject(get("action", "getSMSConfigJSON")).getJSONArray("configuration").getJSONObject(0).getString("name"));
		}
		finally
		{
			// user.dir is JVM-wide, so it is restored even if the assertion fails.
			System.setProperty("user.dir", workingDirectory);
		}
	}

	@Test
	public void highAvailability() throws Exception
	{
		// Saved with ha_mode Disabled. The read-back compares the secondary host and the mail
		// address.
		assertEquals("success", post("action", "haConfig", "haConfig", "{\"ha_mode\":\"Disabled\",\"mode_of_operation\":\"FOS\",\"primary_server_IP\":\"sdp-primary\",\"secondary_server_IP\":\"sdp-secondary\",\"email_id\":\"ops@example.com\"}"));
		JSONObject config = new JSONObject(get("action", "getHAConfig"));
		assertEquals("sdp-secondary", config.getString("secondary_server_IP"));
		assertEquals("ops@example.com", config.getString("email_id"));
		// A replication config naming another secondary host, and carrying no mode or interval,
		// must not succeed. The full config matching the saved hosts does.
		assertFalse("success".equals(post("action", "haConfig_repl", "haConfigRepl", "{\"primary_server_IP\":\"sdp-primary\",\"secondary_server_IP\":\"other\"}")));
		assertEquals("success", post("action", "haConfig_repl", "haConfigRepl", "{\"primary_server_IP\":\"sdp-primary\",\"secondary_server_IP\":\"sdp-secondary\",\"mode_of_operation\":\"REPLICATION\",\"health_check_interval\":30}"));
		assertEquals(30, new JSONObject(get("action", "getHAConfigrepl")).getInt("health_check_interval"));
		JSONArray history = new JSONArray(get("action", "getHAHistory", "operationmode", "REPLICATION"));
		// The first history entry is expected to record the interval as "HEALTH_CHECK_INTERVAL:
		// 30".
		assertTrue(history.getJSONObject(0).getString("description").contains("HEALTH_CHECK_INTERVAL: 30"), history.toString());
	}

	@Test
	public void integrations() throws Exception
	{
		// Port 0 starts the integration server on a free port, accepting user orion with the given
		// password.
		SolarwindsServer solarwinds = new SolarwindsServer(0, "orion", "Orion#17");
		try
		{
			String server = "http://127.0.0.1:" + solarwinds.getPort();
			// A wrong password gives Failure. The correct one, sent with repeatFreq, is saved.
			assertEquals("Failure", new JSONObject(post("action", "testAndSaveSolarwindsServerDetails", "serverName", server, "userName", "orion", "password", "wrong")).getString("status"));
			assertEquals("Success", new JSONObject(post("action", "testAndSaveSolarwindsServerDetails", "serverName", server, "userName", "orion", "password", "Orion#17", "repeatFreq", "daily")).getString("status"));
			JSONObject details = new JSONObject(get("action", "getSolarwindsServerDetails"));
			assertEquals(server, details.getString("SERVER_NAME"));
			// The saved password is not returned in the details.
			assertFalse(details.has("PASSWORD"));
			assertEquals("{\"status\":true}", post("action", "removeSolarwindsSettings"));
			// After removal the details come back as an empty object.
			assertEquals("{}", get("action", "getSolarwindsServerDetails"));
		}
		finally
		{
			// Stopped in finally so the port is released even when an assertion fails.
			solarwinds.stop();
		}
		// get().toString() reads is_https whether it arrives as a boolean or a string.
		assertEquals("false", new JSONObject(get("action", "checkO365PrimaryPrerequisite")).get("is_https").toString());
		assertEquals("false", get("action", "getZRIntegrationStatus"));
	}
}

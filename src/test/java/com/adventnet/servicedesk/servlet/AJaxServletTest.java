/*
 * Starts the server once and creates linked sites, departments and users through the v3 API, then
 * calls the servlet's look-up and interface actions. Each test picks the signed-in client it
 * needs, so the same action can be tried as administrator, as a site-restricted technician or as a
 * requester. The ids that add returns are kept in static fields and used both in requests and in
 * expected text. Some results are checked straight in the database through value instead of
 * through the servlet.
 */
package com.adventnet.servicedesk.servlet;

import static com.calvodex.servicedesk.ApiCalls.call;
import static com.calvodex.servicedesk.ApiCalls.form;
import static com.calvodex.servicedesk.ApiCalls.signIn;
import static com.calvodex.servicedesk.ApiCalls.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.ApiCalls;

/**
 * The web UI's back end on a started server: sites "ajx north" and "ajx south" with a
 * department each; technicians "ajxtech north" (restricted to North) and "ajxtech south";
 * requesters "ajxreq north" (VIP) and "ajxreq south".
 */
public class AJaxServletTest
{
	private static final String AJAX = "/servlet/AJaxServlet";

	private static HttpClient admin;

	/**
	 * The site ids created in start, used in requests and in the expected JSON.
	 */
	private static long north;

	private static long south;

	/**
	 * The VIP requester's id, sent as reqId to getUserDetails.
	 */
	private static long requesterNorth;

	@BeforeAll
	public static void start() throws Exception
	{
		ApiCalls.start();
		admin = signIn("administrator", "administrator");
		// add returns each new id, so every department and user is created after the site or
		// department it refers to.
		north = add("sites", "site", "{\"name\":\"ajx north\"}");
		south = add("sites", "site", "{\"name\":\"ajx south\"}");
		long deptNorth = add("departments", "department", "{\"name\":\"ajx finance\",\"site\":{\"id\":" + north + "}}");
		long deptSouth = add("departments", "department", "{\"name\":\"ajx sales\",\"site\":{\"id\":" + south + "}}");
		add("users", "user", "{\"name\":\"ajxtech north\",\"login_name\":\"ajxtechnorth\",\"password\":\"Ajx@north1\",\"email_id\":\"ajxtech.north@example.com\",\"site\":{\"id\":" + north + "},\"department\":{\"id\":" + deptNorth + "}}");
		// This technician has no email_id, which filterTechnicianBySite later reports as "No
		// e-mail address".
		add("users", "user", "{\"name\":\"ajxtech south\",\"login_name\":\"ajxtechsouth\",\"password\":\"Ajx@south1\",\"site\":{\"id\":" + south + "}}");
		// The phone number and the VIP flag set here are checked by the look-ups below.
		requesterNorth = add("users", "user", "{\"name\":\"ajxreq north\",\"login_name\":\"ajxreqnorth\",\"password\":\"Ajx@req123\",\"email_id\":\"ajxreq.north@example.com\",\"phone\":\"555-0101\",\"is_vipuser\":true,\"site\":{\"id\":" + north + "},\"department\":{\"id\":" + deptNorth + "}}");
		add("users", "user", "{\"name\":\"ajxreq south\",\"login_name\":\"ajxreqsouth\",\"password\":\"Ajx@req123\",\"email_id\":\"ajxreq.south@example.com\",\"site\":{\"id\":" + south + "},\"department\":{\"id\":" + deptSouth + "}}");
		// a role makes a technician
		sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID, AaaRole r WHERE l.NAME IN ('ajxtechnorth', 'ajxtechsouth') AND r.NAME = 'ViewPurchaseOrder'");
	}

	/**
	 * The server is stopped; the sites, departments and users its look-ups cached are dropped, as
	 * the tests that follow write these tables without the cache knowing.
	 */
	@AfterAll
	public static void stop() throws Exception
	{
		ApiCalls.stop();
		CacheManager.tablesWritten(List.of("SDOrganization", "DepartmentDefinition", "AaaUser"));
	}

	private static long add(String path, String entity, String json) throws Exception
	{
		// The JSON is wrapped as {entity: json} in the input_data field, and entity.id is read
		// back. A response without that object throws from getJSONObject, which fails start.
		HttpResponse<String> response = call(admin, "POST", "/api/v3/" + path, form("input_data", "{\"" + entity + "\":" + json + "}"));
		return new JSONObject(response.body()).getJSONObject(entity).getLong("id");
	}

	/**
	 * The client argument chooses which signed-in user makes the call.
	 */
	private static String post(HttpClient client, String... pairs) throws Exception
	{
		return call(client, "POST", AJAX, form(pairs)).body();
	}

	private static String get(HttpClient client, String... pairs) throws Exception
	{
		return call(client, "GET", AJAX, form(pairs)).body();
	}

	private static String value(String query) throws Exception
	{
		// Runs the query straight on the database and joins the first column of every row with
		// ";". For example, two rows of "true" give "true;true", and no rows give an empty string.
		// Connection, statement and result set all close through try-with-resources.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query))
		{
			StringBuilder values = new StringBuilder();
			while (rs.next())
			{
				values.append(values.length() == 0 ? "" : ";").append(rs.getString(1));
			}
			return values.toString();
		}
	}

	@Test
	public void appResourcesGiveTheBuildAndTheMobileAppsProperties() throws Exception
	{
		// A fresh client with no session, so build_info is expected to answer without a sign-in.
		JSONObject build = new JSONObject(call(HttpClient.newHttpClient(), "GET", "/api/v3/app_resources/build_info", null).body());
		assertEquals("14000", build.getString("build_number"));
		assertEquals("Service Desk", build.getString("product_name"));
		assertTrue(build.has("license_type"));
		assertFalse(build.getBoolean("is_msp_build"));

		// Without the APICLIENT header the administrator session is refused with status_code 4510.
		// With the header set, the same session gets the properties.
		HttpResponse<String> refused = call(admin, "GET", "/api/v3/app_resources/post_login_props", null);
		assertEquals(4510, new JSONObject(refused.body()).getJSONObject("response_status").getInt("status_code"));
		JSONObject props = new JSONObject(call(admin, "GET", "/api/v3/app_resources/post_login_props", null, "APICLIENT", "sdp_mobile").body());
		assertEquals("administrator", props.getString("name"));
		assertTrue(props.getBoolean("is_technician"));
		assertTrue(props.getJSONArray("roles").toList().contains("SDAdmin"));
		assertEquals("false", props.getJSONObject("maps").getString("enabled"));
	}

	@Test
	public void headerTimeZoneHealthAndBannerSwitches() throws Exception
	{
		JSONObject user = new JSONObject(get(admin, "action", "GetHeaderDetails")).getJSONObject("user_details");
		assertEquals("administrator", user.getString("USERNAME"));
		assertEquals("Technician", user.getString("USERTYPE"));
		// Asia/Kolkata is UTC+5:30, so its offset from a UTC browser is 5.5 × 3,600,000 =
		// 19,800,000 ms.
		assertEquals("19800000", get(admin, "action", "usertimezoneoffset", "user_timezone", "Asia/Kolkata", "browser_timezone", "UTC", "selected_date", "3/15/2024/10/30"));
		assertEquals("14000", new JSONObject(get(admin, "action", "healthmeter", "prop", "BUILD")).getJSONObject("BUILD").getString("number"));
		assertEquals("success", post(admin, "action", "hideSLANonProcessedMsg"));
		assertEquals("success", post(admin, "action", "hideReportInfoPanel"));
		// Both hide actions store a flag for the signed-in user. value joins the two rows, so
		// "true;true" means both were saved.
		assertEquals("true;true", value("SELECT PERSONALIZEDDATA FROM UserPersonalize WHERE USERID = 2 AND PERSONALIZEKEY IN ('hideSLANonProcessedMsg', 'Hide_Report_Info_Panel')"));
	}

	@Test
	public void peopleLookUpsFollowRolesAndSites() throws Exception
	{
		// searchTech is expected to list both "ajxtech" technicians and no requesters.
		String technicians = post(admin, "action", "searchTech", "search", "ajxtech");
		assertTrue(technicians.startsWith("<ul><li id='") && technicians.contains(">ajxtech north<") && technicians.contains(">ajxtech south<"), technicians);
		assertFalse(technicians.contains("ajxreq"));
		// a technician restricted to North finds the requesters of North only
		HttpClient northTech = signIn("ajxtechnorth", "Ajx@north1");
		String requesters = post(northTech, "action", "searchUserForPurchase", "search", "ajxreq");
		// The VIP requester's name is followed directly by the vipuser-icon span.
		assertTrue(requesters.contains(">ajxreq north<span class='vipuser-icon'") && !requesters.contains("ajxreq south"), requesters);
		// The to field holds the addresses typed so far. Only the north requester's address is
		// expected, matching the fragment after the last comma.
		assertEquals("<ul><li>ajxreq.north@example.com</li></ul>", post(admin, "action", "searchMailId", "to", "x@example.com,ajxreq.n"));
		// a requester may not look mail addresses up
		HttpClient requester = signIn("ajxreqnorth", "Ajx@req123");
		// The refusal comes as a redirect to AuthError.jsp. Optional.get throws if there is no
		// Location header, which fails the test.
		assertTrue(call(requester, "POST", AJAX, form("action", "searchMailId", "to", "ajx")).headers().firstValue("Location").get().contains("AuthError.jsp"));

		// USER_PRESENT and IN_SITE are reported separately. The administrator sees the south
		// requester as in site, while the North-restricted technician finds the user but not in
		// site.
		assertEquals("{ \"USER_PRESENT\": \"true\", \"IN_SITE\": \"true\" }", get(admin, "action", "checkUser", "search", "ajxreq south"));
		assertEquals("{ \"USER_PRESENT\": \"true\", \"IN_SITE\": \"false\" }", get(northTech, "action", "checkUser", "search", "ajxreq south"));
		assertTrue(get(admin, "action", "checkUser", "search", "ajx nobody").startsWith("{ \"USER_PRESENT\": \"false\""));
		String details = get(admin, "action", "getUserDetails", "search", "ajxreq north", "reqId", String.valueOf(requesterNorth));
		// The details carry the phone, department and site that were set when the requester was
		// created.
		assertTrue(details.contains("USER_CONTACT: \"555-0101\"") && details.contains("USER_DEPT: \"ajx finance\"") && details.contains("USER_SITEID: \"" + north + "\", USER_SITENAME: \"ajx north\""), details);
		assertTrue(post(admin, "action", "filterTechnicianBySite", "siteId", String.valueOf(south)).contains("ajxtech south<i>- No e-mail address</i>"));
	}

	@Test
	public void complianceRunsOnTheChosenSoftwareAndCountsItsProgress() throws Exception
	{
		// Software 151001 is installed on both workstations and 151002 on one, so the expected
		// INSTALLED counts are 2 and 1.
		sql("INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME, SOFTWARETYPEID) VALUES (151001, 'ajx office', 1), (151002, 'ajx editor', 1)",
				"INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID) VALUES (152001, 'ajx ws1', 1), (152002, 'ajx ws2', 1)",
				"INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (152001, 'ajx ws1'), (152002, 'ajx ws2')",
				"INSERT INTO SoftwareInfo (SOFTWAREINFOID, SOFTWAREID, WORKSTATIONID) VALUES (156001, 151001, 152001), (156002, 151001, 152002), (156003, 151002, 152001)");
		// softwareId is sent twice to pick both programs in one call.
		assertEquals("started", post(admin, "action", "calculateSoftwareCompliance", "softwareId", "151001", "softwareId", "151002"));
		assertEquals("151001 2;151002 1", value("SELECT SOFTWAREID || ' ' || INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID IN (151001, 151002) ORDER BY SOFTWAREID"));
		// The progress call is expected not to answer -1 after the run has started.
		assertFalse("-1".equals(get(admin, "action", "getSoftwareComplianceProgress")));
	}

	@Test
	public void referredSiteIsNamedForSiteAdministrators() throws Exception
	{
		// North's config 1 refers to South. South's config 2 has a NULL reference, which the
		// servlet names "Default settings".
		sql("INSERT INTO SiteConfigReference (SITEID, CONFIGID, REFERSITEID) VALUES (" + north + ", 1, " + south + "), (" + south + ", 2, NULL)");
		JSONObject referred = new JSONObject(post(admin, "action", "checkReferSite", "siteID", String.valueOf(north), "configID", "1"));
		assertEquals(south, referred.getLong("SITEREFERID"));
		assertEquals("ajx south", referred.getString("SITEREFERNAME"));
		assertEquals("ajx north", referred.getString("CHOOSENSITENAME"));
		assertEquals("Default settings", new JSONObject(post(admin, "action", "checkReferSite", "siteID", String.valueOf(south), "configID", "2")).getString("SITEREFERNAME"));
		// a site with settings of its own, and a user without SDAdmin, get nothing
		assertEquals("null", post(admin, "action", "checkReferSite", "siteID", String.valueOf(north), "configID", "3"));
		assertEquals("null", post(signIn("ajxtechnorth", "Ajx@north1"), "action", "checkReferSite", "siteID", String.valueOf(north), "configID", "1"));
	}
}

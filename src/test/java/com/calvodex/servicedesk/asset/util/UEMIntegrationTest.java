/*
 * Calls the UEM integration classes in process, with no HTTP server, against one UEMServer that is
 * created before all tests and stopped after them. configure saves settings for any UEMServer and
 * then checks build compatibility. A test can therefore point the integration at a stopped or
 * older server; every test that does so later configures uem again. Database rows are written and
 * checked through run, exists and technician, and await polls for conditions that background
 * threads set. configure is public because SynchDCConfigurationTaskTest reuses it.
 */
package com.calvodex.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.uem.UEMServer;
import com.calvodex.webhook.EchoServer;

/**
 * The UEM integration against the UEM server stand-in: integration services, server settings,
 * status, agent settings and downloads, technician sync and its backlog, the deployment threads.
 */
public class UEMIntegrationTest
{
	/**
	 * The key the shared server is built with. The wrong-key checks send a different one.
	 */
	private static final String KEY = "uem-test-key";

	private static UEMServer uem;

	@BeforeAll
	public static void start() throws Exception
	{
		uem = new UEMServer(0, KEY, 113240105);
	}

	@AfterAll
	public static void stop()
	{
		uem.stop();
	}

	@AfterEach
	public void signOut()
	{
		// Clears the user credential after each test, because the agent settings test sets the
		// administrator's and it would otherwise remain for the next test.
		AuthUtil.setUserCredential(null);
	}

	/** A request as the settings page sends it (only its locale is read). */
	private static HttpServletRequest request()
	{
		// A dynamic proxy: getLocale answers English and every other method answers null. A method
		// with a primitive return type would throw NullPointerException, so only object-returning
		// methods may be called on it.
		return (HttpServletRequest) Proxy.newProxyInstance(UEMIntegrationTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);
	}

	/** Saves the server settings as the settings page does after they were validated. */
	public static void configure(UEMServer server, String key) throws Exception
	{
		// The key goes in plain, unlike the encrypted form the HTTP action takes. is_https is the
		// string false, so the connection is plain http on the given server's port.
		JSONObject settings = new JSONObject().put("server_name", "127.0.0.1").put("server_port", String.valueOf(server.getPort())).put("api_key", key).put("is_https", "false");
		DCBundlingUtil.getInstance().addOrUpdateDCServerSettings(request(), settings);
		// The compatibility check runs after saving, so it checks the build of the server just
		// configured.
		DCCommonUtil.getInstance().checkDCBuildCompatability();
	}

	private static void run(String sql, Object... params) throws Exception
	{
		// Binds params to the ? placeholders from 1 and runs one update.
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	private static boolean exists(String sql, Object... params) throws Exception
	{
		// Answers true when the query gives at least one row.
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/** A technician with a login, password, contact row and the named roles. */
	private static void technician(long userId, String name, String... roles) throws Exception
	{
		// One id serves as user, login, account, password and contact id, so that id must be free
		// in every one of those tables. The domain '-' gives UEM user keys made of a dash, a
		// backslash and the login.
		run("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", userId, name);
		run("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", userId, userId, name);
		run("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", userId, userId);
		run("INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, 'x', 'y', 'bcrypt', 1)", userId);
		run("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", userId, userId);
		run("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (?, ?)", userId, name + "@example.com");
		run("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, userId);
		for(String role : roles)
		{
			// Each role name is looked up in AaaRole. An unknown name inserts nothing.
			run("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", userId, role);
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls up to 100 times, 100 ms apart, so about ten seconds. It then checks once more, so
		// a condition that stays false fails the test through assertTrue.
		for(int i = 0; i < 100 && !condition.call(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	public void integrationServicesAreSavedReadUpdatedAndDeleted() throws Exception
	{
		EchoServer echo = new EchoServer(0);
		try
		{
			IntegrationUtil util = IntegrationUtil.getInstance();
			// The password itself contains a colon. The expected header is Base64 of the user, a
			// colon and the password exactly as given.
			JSONObject auth = new JSONObject().put("auth_mechanism", "Basic").put("username", "hook-user").put("password", "s3cret:pass");
			JSONObject action = new JSONObject().put("name", "notify").put("request_configs", new JSONObject().put("request_params", new JSONObject().put("url", "http://127.0.0.1:" + echo.getPort() + "/notify").put("http_method", "GET")).put("auth_details", auth));
			String name = "Hook " + System.nanoTime();
			// Saving with a null id creates the service and answers its id. A second save with the
			// same name throws, with a message starting with An integration named and the name.
			Long serviceId = util.saveServiceDetails(new JSONObject().put("name", name).put("description", "first").put("actions", new JSONArray().put(action)), null);
			assertTrue(assertThrows(Exception.class, () -> util.saveServiceDetails(new JSONObject().put("name", name), null)).getMessage().startsWith("An integration named " + name));
			Long actionId = util.getActionID("notify", serviceId);
			assertEquals("first", util.getFullServiceData(serviceId).getString("description"));
			assertEquals("127.0.0.1", util.getIntegrationServiceConfiguration(serviceId).getString("server"));

			// Passing serviceId updates the existing service, and the new description reads back.
			util.saveServiceDetails(new JSONObject().put("id", serviceId).put("description", "second"), serviceId);
			assertEquals("second", util.getServiceDetails(serviceId).getString("description"));
			// An action saved with a null id is created. Saving again with its id changes the url,
			// which is checked through getFullActionDetails before the action is deleted.
			Long otherAction = util.saveServiceActionDetails(new JSONObject().put("name", "other").put("request_configs", new JSONObject().put("request_params", new JSONObject().put("url", "http://127.0.0.1:1/other"))), serviceId, null);
			util.saveServiceActionDetails(new JSONObject().put("description", "renamed url").put("request_configs", new JSONObject().put("request_params", new JSONObject().put("url", "http://127.0.0.1:2/other"))), serviceId, otherAction);
			assertEquals("http://127.0.0.1:2/other", util.getFullActionDetails(otherAction).getJSONObject("request_configs").getJSONObject("request_params").getString("url"));
			util.deleteServiceAction(otherAction);
			assertFalse(util.hasServiceAction(otherAction));

			// executeAction sends the request to the echo server, and the test reads the headers
			// it sent from data.headers in the answer.
			JSONObject headers = util.executeAction(actionId, new JSONObject(), null, null, 2L).getJSONObject("data").getJSONObject("headers");
			assertEquals("Basic " + Base64.getEncoder().encodeToString("hook-user:s3cret:pass".getBytes()), headers.getString("Authorization"));
			// a credential longer than 57 bytes is still one base64 line
			auth.put("username", "integration-service-account@example.com").put("password", "an-ordinary-long-passphrase");
			Long longAction = util.saveServiceActionDetails(action.put("name", "notify long"), serviceId, null);
			headers = util.executeAction(longAction, new JSONObject(), null, null, 2L).getJSONObject("data").getJSONObject("headers");
			assertEquals("Basic " + Base64.getEncoder().encodeToString("integration-service-account@example.com:an-ordinary-long-passphrase".getBytes()), headers.getString("Authorization"));

			// testConnection answers success for the right key and product and invalid_apikey for
			// a wrong key. It answers incorrect_product when the key is right but the product name
			// differs.
			assertEquals("success", util.testConnection("UEM Products", "127.0.0.1", (long) uem.getPort(), "http", KEY, "Endpoint Central"));
			assertEquals("invalid_apikey", util.testConnection("UEM Products", "127.0.0.1", (long) uem.getPort(), "http", "wrong", "Endpoint Central"));
			assertEquals("incorrect_product", util.testConnection("UEM Products", "127.0.0.1", (long) uem.getPort(), "http", KEY, "Patch Manager Plus"));

			// After configure, the list from getMEIntegrationServicesDetails includes UEM
			// Products.
			configure(uem, KEY);
			assertTrue(util.getMEIntegrationServicesDetails().toString().contains("\"UEM Products\""));

			// Deleting the service also unlinks its actions, so getServiceID answers null. It also
			// writes a delete row to AdminAuditHistory.
			util.deleteService(serviceId);
			assertFalse(util.hasService(serviceId));
			assertNull(util.getServiceID(actionId));
			assertTrue(exists("SELECT 1 FROM AdminAuditHistory WHERE ENTITYID = ? AND OPERATION = 'delete'", serviceId));
		}
		finally
		{
			echo.stop();
		}
	}

	@Test
	public void serverSettingsAreValidatedAndSaved() throws Exception
	{
		DCBundlingUtil util = DCBundlingUtil.getInstance();
		String port = String.valueOf(uem.getPort());
		// validateDCServerSettings answers success or invalid_apikey when a server replies on the
		// port.
		assertEquals("success", util.validateDCServerSettings("http", "127.0.0.1", port, KEY));
		assertEquals("invalid_apikey", util.validateDCServerSettings("http", "127.0.0.1", port, "wrong"));
		// A port is taken from the system and freed at once, so nothing listens on it. Validation
		// then throws ConnectException instead of answering.
		int freePort;
		try(ServerSocket socket = new ServerSocket(0))
		{
			freePort = socket.getLocalPort();
		}
		assertThrows(ConnectException.class, () -> util.validateDCServerSettings("http", "127.0.0.1", String.valueOf(freePort), KEY));

		// Build 100000000 is below the compatible build, which the metadata reports as 110000000,
		// so the check answers false.
		UEMServer old = new UEMServer(0, KEY, 100000000);
		try
		{
			configure(old, KEY);
			assertFalse(DCCommonUtil.getInstance().checkDCBuildCompatability());
			assertEquals(110000000, UEMMetaDataUtil.getCompatibleBuildNumber());
		}
		finally
		{
			old.stop();
		}

		// Back on the shared server, the check passes and the saved settings read back. The URL is
		// built from scheme, host and port; the plain key, plugin mode true and status installed
		// also read back.
		configure(uem, KEY);
		assertTrue(DCCommonUtil.getInstance().checkDCBuildCompatability());
		assertEquals("http://127.0.0.1:" + port, DCCommonUtil.getInstance().getDCAppURL());
		assertEquals(KEY, DCCommonUtil.getInstance().getDCApiKey());
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_PLUGIN_MODE", "DESKTOPCENTRAL"));
		assertEquals(DCBundlingUtil.DC_STATUS_INSTALLED, util.getDCStatus());
		assertTrue(util.isDCDeployed());
		assertEquals(DCBundlingUtil.ENDPOINT_CENTRAL, util.getIntegProdName());
	}

	@Test
	public void statusFollowsTheServer() throws Exception
	{
		// A second server is used so it can be stopped mid-test while the saved settings still
		// point at it.
		UEMServer other = new UEMServer(0, KEY, 113240105);
		configure(other, KEY);
		assertTrue(DCBundlingUtil.getInstance().testDCConnection());
		assertTrue(DCBundlingUtil.getInstance().isDCConfigured(false));
		// The sync and agent download threads that the server's coming up started end first.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DCBundlingThread));
		other.stop();
		// With that server down, the connection test fails, the reachable flag is cleared and an
		// ErrorLog row ending with serve is down is written.
		assertFalse(DCBundlingUtil.getInstance().testDCConnection());
		assertFalse(UEMMetaDataUtil.getIsReachable());
		assertTrue(exists("SELECT 1 FROM ErrorLog WHERE MESSAGE LIKE '% serve is down'"));
		// Configuring the running server again makes it configured and reachable.
		configure(uem, KEY);
		assertTrue(DCBundlingUtil.getInstance().isDCConfigured());
		assertTrue(UEMMetaDataUtil.getIsReachable());

		// setDCParameter overwrites: the second value replaces the first, and a name never set
		// reads as null.
		DCBundlingUtil.getInstance().setDCParameter("UEM_TEST_PARAM", "one");
		DCBundlingUtil.getInstance().setDCParameter("UEM_TEST_PARAM", "two");
		assertEquals("two", DCBundlingUtil.getInstance().getDCParameter("UEM_TEST_PARAM"));
		assertNull(DCBundlingUtil.getInstance().getDCParameter("UEM_NO_SUCH_PARAM"));
	}

	@Test
	public void agentSettingsAreReadUpdatedAndAgentsDownloaded() throws Exception
	{
		configure(uem, KEY);
		// With the administrator signed in as user 2 with SDAdmin, reading agent settings leaves
		// that user on the UEM server with the DCAdmin role.
		AuthUtil.setUserCredential(new Credential(2L, "administrator", "-", Arrays.asList("SDAdmin")));
		DCBundlingUtil util = DCBundlingUtil.getInstance();
		JSONObject settings = util.getAllAgentSettings(null);
		assertEquals("success", settings.getString("call_status"));
		assertEquals("DCAdmin", uem.getUsers().getJSONObject("-\\administrator").getString("role"));

		// The changed fields go back in the same JSON that was read. Both the server's copy and a
		// fresh read must show them.
		settings.put("serverIPAddress", "uem.example.test").put("hideAgentUninstall", true).put("natAddress", "nat.example.test").put("remotecontrolprompt", false).put("isAlwaysPrompt", false);
		assertTrue(util.updateAllAgentSettings(settings));
		assertEquals("uem.example.test", uem.getAgentSettings().getString("serverIPAddress"));
		assertTrue(uem.getAgentSettings().getBoolean("hideAgentUninstall"));
		assertEquals("nat.example.test", util.getAllAgentSettings(null).getString("natAddress"));

		File windows = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + "agent", "LocalOffice_windows.zip");
		// The zip is deleted first so that its presence proves this download. run() is called
		// directly, so the download has finished before the next line.
		Files.deleteIfExists(windows.toPath());
		new DCBundlingThread(DCBundlingThread.AGENT_DOWNLOAD).run();
		try(ZipFile zip = new ZipFile(windows))
		{
			// The zip holds agent-settings.json inside a LocalOffice_windows folder, carrying the
			// IP just saved.
			assertTrue(new String(zip.getInputStream(zip.getEntry("LocalOffice_windows/agent-settings.json")).readAllBytes()).contains("uem.example.test"));
		}
		assertTrue(util.getDCAgentDownloadLinksAsJSON().getString("windows_agent").contains("download_windows_agent"));
	}

	@Test
	public void techniciansAreSyncedWithMappedRolesAndBackloggedOnFailure() throws Exception
	{
		configure(uem, KEY);
		// Four technicians, ids 8810101 to 8810104. The first has ViewInventoryWS plus
		// HelpdeskConfig, the second AERemoteControl alone, the third ViewInventoryWS for the
		// backlog case, and the fourth ViewInventoryWS with its contact and password rows removed
		// below.
		technician(8810101, "uem-tech-guest", "ViewInventoryWS", "HelpdeskConfig");
		technician(8810102, "uem-tech-rmc", "AERemoteControl");
		technician(8810103, "uem-tech-late", "ViewInventoryWS");
		technician(8810104, "uem-tech-bare", "ViewInventoryWS");
		// added without email, phone or password: no contact or password rows
		run("DELETE FROM AaaUserContactInfo WHERE USER_ID = 8810104");
		run("DELETE FROM AaaAccPassword WHERE ACCOUNT_ID = 8810104");
		// Full sync is switched on before INITIALSYNC, and after the run the flag reads false.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_FULL_SYNC_ENABLED", "DESKTOPCENTRAL", "true");
		new DCBundlingThread(DCBundlingThread.INITIALSYNC).run();
		JSONObject users = uem.getUsers();
		// ViewInventoryWS maps to DCGuest and AERemoteControl to DCRMC. The email comes from the
		// contact row, and a technician without contact rows still syncs.
		assertEquals("DCGuest", users.getJSONObject("-\\uem-tech-guest").getString("role"));
		assertEquals("DCRMC", users.getJSONObject("-\\uem-tech-rmc").getString("role"));
		assertEquals("uem-tech-guest@example.com", users.getJSONObject("-\\uem-tech-guest").getString("email"));
		assertEquals("DCGuest", users.getJSONObject("-\\uem-tech-bare").getString("role"));
		assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_FULL_SYNC_ENABLED", "DESKTOPCENTRAL"));

		// Removing ViewInventoryWS leaves 8810101 with only HelpdeskConfig, and the role change
		// thread then deletes that user from the UEM server. Restoring the role and running the
		// add thread brings the user back as DCGuest.
		run("DELETE FROM SDAuthorizedRole WHERE ACCOUNT_ID = 8810101 AND ROLE_ID = (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'ViewInventoryWS')");
		DCBundlingThread roleChange = new DCBundlingThread(DCBundlingThread.DELETEUSERSFORROLECHANGE);
		roleChange.setUserList(new java.util.ArrayList<Long>(Arrays.asList(8810101L)));
		roleChange.run();
		assertFalse(uem.getUsers().has("-\\uem-tech-guest"));
		run("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 8810101, ROLE_ID FROM AaaRole WHERE NAME = 'ViewInventoryWS'");
		roleChange = new DCBundlingThread(DCBundlingThread.ADDUSERSFORROLECHANGE);
		roleChange.setUserList(new java.util.ArrayList<Long>(Arrays.asList(8810101L)));
		roleChange.run();
		assertEquals("DCGuest", uem.getUsers().getJSONObject("-\\uem-tech-guest").getString("role"));

		// A server is configured and then stopped, so the saved settings point at a port where
		// nothing answers. testDCConnection then runs before the sync attempt.
		UEMServer down = new UEMServer(0, KEY, 113240105);
		configure(down, KEY);
		down.stop();
		DCBundlingUtil.getInstance().testDCConnection();
		// The failed sync answers false and leaves a backlog row for the user.
		assertFalse(DCBundlingUtil.getInstance().syncTechToDC(8810103L));
		assertTrue(exists("SELECT 1 FROM SDPDCTechnicianSyncBacklog WHERE USERID = 8810103"));

		configure(uem, KEY);
		// SYNCBACKLOG runs against the working server, and the test polls until the technician is
		// on the server and the backlog row is gone.
		new DCBundlingThread(DCBundlingThread.SYNCBACKLOG).run();
		await(() -> uem.getUsers().has("-\\uem-tech-late") && !exists("SELECT 1 FROM SDPDCTechnicianSyncBacklog WHERE USERID = 8810103"));
	}

	@Test
	public void deploymentThreadsRunUpToThePlatformCall() throws Exception
	{
		DCBundlingUtil util = DCBundlingUtil.getInstance();
		int freePort;
		try(ServerSocket socket = new ServerSocket(0))
		{
			freePort = socket.getLocalPort();
		}
		// The port check gets a free port, with disk space 1, timeout 0 and IS_TIMEOUT false. The
		// await below therefore shows that the thread itself set the timeout flag.
		util.setDCParameter("REQUIRED_PORTS", String.valueOf(freePort));
		util.setDCParameter("DISK_SPACE_REQUIRED", "1");
		util.setDCParameter("INSTALLATION_TIMEOUT_VALUE", "0");
		util.setDCParameter("IS_TIMEOUT", "false");
		// The installer is a temp file holding text bytes, fetched through a file: URI. It must
		// land unchanged as dc_setup.exe in the setup folder.
		File installer = File.createTempFile("uem-installer", ".exe");
		Files.write(installer.toPath(), "not a windows program".getBytes());
		DCBundlingThread download = new DCBundlingThread(DCBundlingThread.DOWNLOAD);
		download.setDownloadUrl(installer.toURI().toString());
		download.run();
		assertEquals("true", util.getDCParameter("ARE_PORTS_AVAILABLE"));
		assertEquals("not a windows program", new String(Files.readAllBytes(new File(DCBundlingUtil.DC_SETUP_FOLDER, "dc_setup.exe").toPath())));
		// With timeout 0, the install times out and the status returns to yet-to-download.
		await(() -> "true".equals(util.getDCParameter("IS_TIMEOUT")));
		assertEquals(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD, util.getDCStatus());

		// SHUTDOWN sets the DC status parameter to not running. The settings are then pointed back
		// at the shared server for later tests.
		new DCBundlingThread(DCBundlingThread.SHUTDOWN).run();
		assertEquals(DCBundlingUtil.DC_NOT_RUNNING, util.getDCParameter(DCBundlingUtil.DC_STATUS));
		configure(uem, KEY);
	}
}

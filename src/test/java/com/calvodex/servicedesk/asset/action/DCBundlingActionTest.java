/*
 * Drives /DCActions.do actions through HTTP as the administrator, against a UEMServer on a free
 * port built with a single API key. The class does not extend ApiCalls, so its own @BeforeAll
 * calls ApiCalls.start before creating the UEM server and signing in. @AfterAll stops them in
 * reverse order. Both tests share the static admin client: serverSettings saves the UEM connection
 * settings, and action returns the text answer of one action.
 */
package com.calvodex.servicedesk.asset.action;

import static com.calvodex.servicedesk.ApiCalls.call;
import static com.calvodex.servicedesk.ApiCalls.form;
import static com.calvodex.servicedesk.ApiCalls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.ApiCalls;
import com.calvodex.uem.UEMServer;

/**
 * /DCActions.do on a started server, signed in as the administrator, against the UEM server
 * stand-in.
 */
public class DCBundlingActionTest
{
	/**
	 * The key the UEM server is built with. Settings saved with any other key are refused, as the
	 * first test shows.
	 */
	private static final String KEY = "action-test-key";

	private static UEMServer uem;

	private static HttpClient admin;

	@BeforeAll
	public static void start() throws Exception
	{
		ApiCalls.start();
		uem = new UEMServer(0, KEY, 113240105);
		admin = ApiCalls.signIn("administrator", "administrator");
	}

	@AfterAll
	public static void stop() throws Exception
	{
		uem.stop();
		ApiCalls.stop();
	}

	/** The answer of the action with the further parameters. */
	private static String action(String action, String... params) throws Exception
	{
		// Sends a GET with the action name first, then the further name, value pairs. With no
		// pairs, form would give an empty string, so the & is added only when there are some.
		return call(admin, "GET", "/DCActions.do", form("action", action) + (params.length > 0 ? "&" + form(params) : "")).body();
	}

	/** Saves the server settings with the key, encrypted as the settings page does. */
	private static String serverSettings(String key) throws Exception
	{
		// The server's RSA public key is cut from the properties JSON text by a regex on
		// public_key. If the field is absent, the whole text remains and Base64 decoding of it
		// then fails.
		String publicKey = new JSONObject(call(admin, "GET", "/api/v3/app_resources/properties", null).body()).toString().replaceAll(".*\"public_key\":\"([^\"]+)\".*", "$1");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
		// The API key is sent RSA-encrypted with PKCS#1 padding and then Base64-encoded. The port
		// and is_https go as strings.
		String settings = new JSONObject().put("server_name", "127.0.0.1").put("server_port", String.valueOf(uem.getPort())).put("api_key", Base64.getEncoder().encodeToString(rsa.doFinal(key.getBytes()))).put("is_https", "false").toString();
		return post(admin, "/DCActions.do?action=modify_server_settings", "application/json", settings).body();
	}

	@Test
	public void serverSettingsStatusAndAgentSettingsAnswerFromTheServer() throws Exception
	{
		// A wrong key is refused without saving. The right key saves, and the status action then
		// answers from the configured UEM server.
		assertEquals("{\"status\":\"failure-invalidapikey\"}", serverSettings("wrong-key"));
		assertEquals("{\"status\":\"success\"}", serverSettings(KEY));
		JSONObject status = new JSONObject(action("status"));
		assertEquals("success", status.getString("call_status"));
		assertEquals(4, status.getInt("dc_status"));
		assertEquals("127.0.0.1", new JSONObject(action("get_agent_settings")).getString("serverIPAddress"));

		// Agent settings go as query parameters with an empty body. The saved IP must reach the
		// UEM server and come back through get_agent_settings.
		String update = form("serverIPAddress", "uem.example.test", "autoSaveIPChange", "true", "hideAgentUninstall", "true", "hideAgentServiceStop", "false", "natAddress", "",
				"remotecontrolprompt", "true", "isAlwaysPrompt", "false", "notifyUser", "true", "endUserDisconnect", "true", "isIdleSessionTimeout", "false", "idleTimeout", "30",
				"timeoutAction", "1", "isClientCertAuthEnabled", "false", "isStrictHttpsCommEnabled", "false");
		assertEquals("{\"status\":\"success\"}", post(admin, "/DCActions.do?action=update_agent_settings&" + update, "plain/text", "").body());
		assertEquals("uem.example.test", uem.getAgentSettings().getString("serverIPAddress"));
		assertEquals("uem.example.test", new JSONObject(action("get_agent_settings")).getString("serverIPAddress"));

		// After remove_server_settings, get_agent_settings answers with a remark instead of
		// settings.
		assertEquals("{\"status\":\"success\"}", action("remove_server_settings"));
		assertEquals("sdp.uem.notconfigured.admin", new JSONObject(action("get_agent_settings")).getString("remark"));
	}

	@Test
	public void toolsActOnTheComputersTheServerKnows() throws Exception
	{
		// Settings are saved again here because the other test ends by removing them, and this
		// class sets no test order.
		serverSettings(KEY);
		// The JSON form of InvokeTools answers sdp_status: success for a computer the UEM server
		// knows and computernotavailable otherwise. The operation and wsName form answers HTML
		// naming the operation and the computer.
		assertEquals("success", new JSONObject(action("InvokeTools", "data", "{\"action\":\"shutdown\",\"computerName\":\"WS-LIVE\"}")).getString("sdp_status"));
		assertEquals("computernotavailable", new JSONObject(action("InvokeTools", "data", "{\"action\":\"shutdown\",\"computerName\":\"WS-NOWHERE\"}")).getString("sdp_status"));
		assertTrue(action("InvokeTools", "operation", "restart", "wsName", "WS-LIVE").contains("restart on <span id=\"wsName\">WS-LIVE</span>"));
	}
}

/*
 * Tests the sign-in servlets on a server of its own, started on a free port. call() sends each
 * request with any extra headers. For GET the form goes in the query string; for POST and PUT it
 * is a form-encoded body, and DELETE has no body. The tests cover API authentication, user
 * changes, login properties and domains, and password reset by mail link through a GreenMail SMTP
 * server. They also cover logout and domain sign-in against an UnboundID in-memory directory. Rows
 * that tests insert with the fixed user ids 100 and 200 stay in the database after the class.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * The jobs of AuthenticationServlet at the paths web.xml maps, on a started server.
 */
public class AuthenticationServletTest
{
	private static ServiceDeskServer server;

	private static String base;

	@BeforeAll
	public static void start() throws Exception
	{
		server = new ServiceDeskServer();
		server.start(0);
		base = "http://127.0.0.1:" + server.getPort();
	}

	@AfterAll
	public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Each call gives a client with its own cookie jar, so sessions stay apart.
	 */
	private static HttpClient browser()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	private static HttpResponse<String> call(HttpClient client, String method, String path, String form, String... headers) throws Exception
	{
		// The form is appended to the URL only for GET. With any method name other than the four
		// handled, the request goes out as GET without the form.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path + ("GET".equals(method) && form != null ? "?" + form : "")));
		// Extra headers come as alternating name and value arguments.
		for(int i = 0; i < headers.length; i += 2)
		{
			request.header(headers[i], headers[i + 1]);
		}
		if("POST".equals(method) || "PUT".equals(method))
		{
			// A null form is sent as an empty body.
			request.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form == null ? "" : form));
		}
		else if("DELETE".equals(method))
		{
			request.DELETE();
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String form(String... pairs)
	{
		StringBuilder form = new StringBuilder();
		for(int i = 0; i < pairs.length; i += 2)
		{
			// Only values are URL-encoded, so "a b" becomes "a+b" and names go as given.
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	private static HttpResponse<String> authenticate(HttpClient client, String input, String... headers) throws Exception
	{
		// Sends the JSON credentials as the input_data field, with any extra headers passed on to
		// call().
		return call(client, "POST", "/api/v3/app_resources/authenticate", form("input_data", input), headers);
	}

	private static void sql(String... statements) throws Exception
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement())
		{
			for(String statement : statements)
			{
				st.execute(statement);
			}
		}
	}

	@Test
	public void authenticateGivesKeyAndRolesAndRefusesBadInput() throws Exception
	{
		HttpClient client = browser();
		HttpResponse<String> response = authenticate(client, "{\"username\":\"administrator\",\"password\":\"administrator\"}");
		assertEquals(200, response.statusCode());
		JSONObject result = new JSONObject(response.body());
		// A successful sign-in gives a non-empty technician key and the SDAdmin role.
		assertFalse(result.getString("technician_key").isEmpty());
		assertTrue(result.getJSONArray("roles").toList().contains("SDAdmin"));

		response = authenticate(browser(), "{\"username\":\"administrator\",\"password\":\"wrong\"}");
		assertEquals(401, response.statusCode());
		// A wrong password gives 401 with status code 4002. An empty user name gives 400 with
		// 4001.
		assertEquals(4002, new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code"));
		response = authenticate(browser(), "{\"username\":\"\",\"password\":\"administrator\"}");
		assertEquals(400, response.statusCode());
		assertEquals(4001, new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code"));

		// The first client's cookie session reads the signed-in user's own record.
		response = call(client, "GET", "/api/v3/users/" + result.getJSONObject("user").getLong("id"), null);
		assertEquals(200, response.statusCode());
		assertEquals("administrator", new JSONObject(response.body()).getJSONObject("user").getString("name"));
	}

	@Test
	public void apiAddsListsUpdatesAndDeletesAUser() throws Exception
	{
		HttpClient client = browser();
		authenticate(client, "{\"username\":\"administrator\",\"password\":\"administrator\"}");
		HttpResponse<String> response = call(client, "POST", "/api/v3/users", form("input_data", "{\"user\":{\"name\":\"Ann Lee\",\"email_id\":\"ann@example.com\"}}"));
		assertEquals(201, response.statusCode());
		long id = new JSONObject(response.body()).getJSONObject("user").getLong("id");

		response = call(client, "GET", "/api/v3/users", form("input_data", "{\"list_info\":{\"row_count\":5,\"search_fields\":{\"email_id\":\"ann@example.com\"}}}"));
		// The search by address expects the new user as its first match.
		assertEquals(id, new JSONObject(response.body()).getJSONArray("users").getJSONObject(0).getLong("id"));
		response = call(client, "PUT", "/api/v3/users/" + id, form("input_data", "{\"user\":{\"jobtitle\":\"Buyer\"}}"));
		assertEquals("Buyer", new JSONObject(response.body()).getJSONObject("user").getString("jobtitle"));
		assertEquals(200, call(client, "DELETE", "/api/v3/users/" + id, null).statusCode());
		response = call(client, "GET", "/api/v3/users/" + id, null);
		// After the delete, reading the same id gives status code 4007.
		assertEquals(4007, new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code"));

		// a missing mandatory field is refused before anything is written
		response = call(client, "POST", "/api/v3/users", form("input_data", "{\"user\":{\"jobtitle\":\"Buyer\"}}"));
		// A user without the mandatory name is refused with 4012.
		assertEquals(4012, new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	public void propertiesAndDomains() throws Exception
	{
		// The properties are read without signing in. They carry the public key used to encrypt
		// passwords later.
		JSONObject props = new JSONObject(call(browser(), "GET", "/api/v3/app_resources/properties", null).body()).getJSONObject("login_props");
		assertEquals("CalvoDex ServiceDesk Plus", props.getJSONObject("product_info").getString("product_name"));
		assertTrue(props.getJSONObject("auth_types").getJSONObject("local_auth").getBoolean("is_enabled"));
		assertFalse(props.getJSONObject("password_encryption").getString("public_key").isEmpty());

		HttpResponse<String> response = call(browser(), "GET", "/api/v3/app_resources/domains", form("input_data", "{\"username\":\"administrator\",\"auth_type\":\"local_auth\"}"));
		// A local user's domain list starts with "Not in Domain".
		assertEquals("Not in Domain", new JSONObject(response.body()).getJSONArray("domains_list").getString(0));
	}

	@Test
	public void passwordResetByMailLink() throws Exception
	{
		// A dynamic port keeps the SMTP server from clashing with one already running.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		try
		{
			sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('OutgoingMailServer', 'SERVER_NAME', '127.0.0.1'), ('OutgoingMailServer', 'PORT', '" + greenMail.getSmtp().getPort() + "'), ('OutgoingMailServer', 'SENDER_ADDRESS', 'helpdesk@example.com')",
					"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (100, 'Mary')", "INSERT INTO SDUser (USERID) VALUES (100)",
					"INSERT INTO AaaLogin (USER_ID, NAME) VALUES (100, 'mary')", "INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (100, 'mary@example.com')",
					"INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (100, 100)");
			HttpClient client = browser();
			HttpResponse<String> response = call(client, "POST", "/servlet/AuthenticationServlet", form("action", "sendPasswordResetLink", "username", "mary", "domain", "Not in Domain"));
			assertEquals(200, response.statusCode());
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			// The token is the run of hex digits and dashes after the reset path in the mail body.
			Matcher link = Pattern.compile("/ResetPassword\\?token=([0-9a-f-]+)").matcher(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]));
			assertTrue(link.find());
			String token = link.group(1);

			response = call(client, "GET", "/ResetPassword", "token=" + token);
			assertEquals(302, response.statusCode());
			// The link redirects to the reset page and carries the token with it.
			assertTrue(response.headers().firstValue("Location").get().endsWith("/jsp/ForgotPassword.jsp?token=" + token));
			assertEquals(8, new JSONObject(call(client, "GET", "/servlet/AuthenticationServlet", form("action", "getPwdPolicy", "token", token)).body()).getInt("min_length"));
			// "weak" fails the password policy, whose minimum length is 8.
			response = call(client, "GET", "/servlet/AuthenticationServlet", form("action", "checkNewPwd", "input_data", new JSONObject().put("token", token).put("newPwd", "weak").toString()));
			assertEquals("Failure", new JSONObject(response.body()).getString("status"));

			// the new password goes encrypted with the public key of the login properties
			String publicKey = new JSONObject(call(client, "GET", "/api/v3/app_resources/properties", null).body()).getJSONObject("login_props").getJSONObject("password_encryption").getString("public_key");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// The public key arrives as base64 X.509 bytes and is used for RSA with PKCS#1
			// padding.
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
			String newPwd = Base64.getEncoder().encodeToString(cipher.doFinal("N3w#Secret".getBytes(StandardCharsets.UTF_8)));
			// The same ciphertext is sent as both the new password and its confirmation.
			response = call(client, "POST", "/servlet/AuthenticationServlet", form("action", "resetPassword", "token", token, "newPwd", newPwd, "confirmNewPwd", newPwd));
			assertEquals(200, response.statusCode(), response.body());
			// The reset sends a second mail, so two messages are waited for.
			assertTrue(greenMail.waitForIncomingEmail(10000, 2));
			assertEquals(200, authenticate(browser(), "{\"username\":\"mary\",\"password\":\"N3w#Secret\"}").statusCode());
			response = call(client, "POST", "/servlet/AuthenticationServlet", form("action", "resetPassword", "token", token, "newPwd", "x", "confirmNewPwd", "x"));
			// The token was used by the reset above, so a second reset with it gives 400.
			assertEquals(400, response.statusCode());

			// a link is refused once it is older than the mail's 24 hours
			call(client, "POST", "/servlet/AuthenticationServlet", form("action", "sendPasswordResetLink", "username", "mary", "domain", "Not in Domain"));
			assertTrue(greenMail.waitForIncomingEmail(10000, 3));
			// The third message, at index 2, holds the new link.
			link = Pattern.compile("/ResetPassword\\?token=([0-9a-f-]+)").matcher(GreenMailUtil.getBody(greenMail.getReceivedMessages()[2]));
			assertTrue(link.find());
			assertEquals(200, call(client, "GET", "/servlet/AuthenticationServlet", form("action", "getPwdPolicy", "token", link.group(1))).statusCode());
			// Moves every reset token's creation time back 25 hours, which is 90,000,000 ms, past
			// the 24-hour limit.
			sql("UPDATE PasswordResetUUID SET CREATEDTIME = CREATEDTIME - 25 * 3600000");
			assertEquals(400, call(client, "GET", "/servlet/AuthenticationServlet", form("action", "getPwdPolicy", "token", link.group(1))).statusCode());
		}
		finally
		{
			greenMail.stop();
		}
	}

	@Test
	public void logoutEndsTheSession() throws Exception
	{
		HttpClient client = browser();
		// The device-uid header sent at sign-in is sent again with the key at logout.
		JSONObject result = new JSONObject(authenticate(client, "{\"username\":\"administrator\",\"password\":\"administrator\"}", "device-uid", "phone-1").body());
		String[] headers = {"AUTHTOKEN", result.getString("technician_key"), "device-uid", "phone-1"};
		HttpResponse<String> response = call(client, "POST", "/api/v3/app_resources/logout", null, headers);
		assertEquals("success", new JSONObject(response.body()).getString("logout_status"));
		// The second logout with the same key reports failure.
		assertEquals("failure", new JSONObject(call(client, "POST", "/api/v3/app_resources/logout", null, headers).body()).getString("logout_status"));

		// Logout also ends the cookie session of the client that signed in.
		assertEquals(401, call(client, "GET", "/api/v3/users/2", null).statusCode());
	}

	@Test
	public void domainAccountSignsInByLdapBind() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener choose one; getListenPort() reads it back.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// the directory takes the bind name EXAMPLE\jdoe as a domain controller does
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
		{
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
			{
				// Only the bind name EXAMPLE\jdoe is rewritten to the entry's DN, keeping the
				// password. Every other bind passes unchanged.
				if("EXAMPLE\\jdoe".equals(request.getRequest().getBindDN()))
				{
					request.setRequest(new SimpleBindRequest("uid=jdoe,dc=example,dc=com", request.getRequest().getPassword().getValue()));
				}
			}
		});
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe", "userPassword: Dir#Secret1");
		directory.startListening();
		try
		{
			// Registers domain EXAMPLE at the directory's port, turns on AD_AUTH, and links login
			// jdoe of user 200 to that domain.
			sql("INSERT INTO DomainInfo (DOMAINNAME, DOMAINCONTROLLER, PORT) VALUES ('EXAMPLE', '127.0.0.1', " + directory.getListenPort() + ")",
					"UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'LoginSettings' AND PARAMETER = 'AD_AUTH'",
					"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (200, 'John')", "INSERT INTO SDUser (USERID) VALUES (200)",
					"INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (200, 'jdoe', 'EXAMPLE')");
			HttpResponse<String> response = authenticate(browser(), "{\"username\":\"jdoe\",\"password\":\"Dir#Secret1\",\"domain\":\"EXAMPLE\",\"auth_type\":\"ad_auth\"}");
			assertEquals(200, response.statusCode(), response.body());
			assertEquals("EXAMPLE", new JSONObject(response.body()).getJSONObject("user").getString("domain"));
			// The JSON escapes give the user name EXAMPLE\jdoe, which with a wrong password is
			// refused with 401.
			assertEquals(401, authenticate(browser(), "{\"username\":\"EXAMPLE\\\\jdoe\",\"password\":\"wrong\"}").statusCode());
		}
		finally
		{
			// Passing true also closes the directory's open client connections.
			directory.shutDown(true);
		}
	}
}

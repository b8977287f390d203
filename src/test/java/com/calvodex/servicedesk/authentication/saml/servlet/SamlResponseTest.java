package com.calvodex.servicedesk.authentication.saml.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.calvodex.saml.SamlIdentityProvider;

/**
 * SAML sign-in at the assertion consumer web.xml maps, on a started server, with responses of the
 * identity provider stand-in whose certificate is the primary identity provider's.
 */
public class SamlResponseTest
{
	/**
	 * NameID format under which the tests expect the account to be found by its email address.
	 */
	private static final String EMAIL = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";

	/**
	 * NameID format under which the tests expect the account to be found by the UPN a dynamically
	 * added user keeps.
	 */
	private static final String UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

	/**
	 * Shared by every test; started once in start() and stopped in stop().
	 */
	private static ServiceDeskServer server;

	/**
	 * Root URL built from the port the server actually bound. Every request path and every
	 * expected redirect is built on it.
	 */
	private static String base;

	/**
	 * Holds the administrator's session cookie, so addUser and the user search are authorized.
	 */
	private static HttpClient admin;

	@BeforeAll
	public static void start() throws Exception
	{
		server = new ServiceDeskServer();
		// Port 0 lets the server choose one; getPort() on the next line reads back the port in
		// use.
		server.start(0);
		base = "http://127.0.0.1:" + server.getPort();
		// Clears the flag on every stored provider so that no earlier row stays marked primary.
		sql("UPDATE SamlIdpDetails SET ISPRIMARY = FALSE");
		// Generated keys are requested so the new provider's id can be read back and used in the
		// field mappings.
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement st = conn.prepareStatement("INSERT INTO SamlIdpDetails (LOGIN_URL, CERTIFICATE) VALUES ('http://127.0.0.1/sso', ?)", Statement.RETURN_GENERATED_KEYS))
		{
			st.setString(1, SamlIdentityProvider.CERTIFICATE);
			st.executeUpdate();
			ResultSet keys = st.getGeneratedKeys();
			// The single inserted row yields one key, so next() is called once before reading
			// column 1.
			keys.next();
			long idpId = keys.getLong(1);
			// Maps the uid claim to login_name and displayName to name, both imported. Users added
			// dynamically take their login and display name from these two claims.
			sql("INSERT INTO SamlFieldMapping (IDP_ID, FIELD_NAME, CLAIM_NAME, ISIMPORT) VALUES (" + idpId + ", 'login_name', 'uid', TRUE), (" + idpId + ", 'name', 'displayName', TRUE)");
		}
		admin = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The response body is ignored; only the session cookie it leaves in the admin client
		// matters.
		post(admin, "/api/v3/app_resources/authenticate", "input_data", "{\"username\":\"administrator\",\"password\":\"administrator\"}");
	}

	@AfterAll
	public static void stop() throws Exception
	{
		// Puts dynamic addition back to false and removes the concurrent-login row, since both
		// persist in the shared database.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'LoginSettings' AND PARAMETER = 'DYNAMIC_USER_ADDITION'", "DELETE FROM GlobalConfig WHERE PARAMETER = 'DISABLE_CONCURRENT_LOGIN'");
		server.stop();
	}

	/**
	 * Builds a form body from alternating name and value arguments. Only values are URL-encoded;
	 * for example ("SAMLResponse", "a+b=") becomes SAMLResponse=a%2Bb%3D. An odd count fails at
	 * pairs[i + 1].
	 */
	private static HttpResponse<String> post(HttpClient client, String path, String... pairs) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for(int i = 0; i < pairs.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Runs all statements on one connection, in order. The first one that throws stops the rest.
	 */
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

	private static void setDynamicUserAddition(boolean enabled) throws Exception
	{
		// The boolean is written as the text 'true' or 'false', the form stop() also writes.
		sql("UPDATE GlobalConfig SET PARAMVALUE = '" + enabled + "' WHERE CATEGORY = 'LoginSettings' AND PARAMETER = 'DYNAMIC_USER_ADDITION'");
	}

	private static long addUser(JSONObject user) throws Exception
	{
		// Uses the admin session. If the add fails, the response has no user object and
		// getJSONObject throws.
		HttpResponse<String> response = post(admin, "/api/v3/users", "input_data", new JSONObject().put("user", user).toString());
		return new JSONObject(response.body()).getJSONObject("user").getLong("id");
	}

	/**
	 * Posts the response to the assertion consumer in a new browser; gives the browser, after
	 * checking where it was sent: the start page, or the error page with the code.
	 */
	private static HttpClient signIn(String samlResponse, String expectedError) throws Exception
	{
		// A new cookie jar per sign-in keeps one test's session from authorizing the next check.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> response = post(browser, "/SamlResponseServlet", "SAMLResponse", samlResponse);
		assertEquals(302, response.statusCode());
		// The expected Location must match exactly. For error 52 it is base +
		// "/jsp/AuthError.jsp?ErrorMsg=SAML_errorCode%3D52", with the equals sign percent-encoded.
		assertEquals(expectedError == null ? base + "/" : base + "/jsp/AuthError.jsp?ErrorMsg=SAML_errorCode%3D" + expectedError, response.headers().firstValue("Location").get());
		// Proves the session state: reading user 2 gives 200 only if this browser is now signed
		// in, and 401 otherwise.
		assertEquals(expectedError == null ? 200 : 401, browser.send(HttpRequest.newBuilder(URI.create(base + "/api/v3/users/2")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		return browser;
	}

	private static HttpClient signIn(String nameId, String format, Map<String, String> attributes, String expectedError) throws Exception
	{
		// The response is addressed to the servlet URL on this server.
		return signIn(SamlIdentityProvider.createResponse(nameId, format, attributes, base + "/SamlResponseServlet"), expectedError);
	}

	private static int countUsers(String login) throws Exception
	{
		// The login is placed straight into the query text. It counts the AaaLogin rows with that
		// exact name.
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM AaaLogin WHERE NAME = '" + login + "'"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void emailSignsInTheAccountAndAnAlteredResponseIsRefused() throws Exception
	{
		addUser(new JSONObject().put("name", "Saml Sam").put("login_name", "samlsam").put("email_id", "sam@saml.example.com"));
		// The NameID differs from the stored address only in case, and the sign-in must still
		// succeed.
		signIn("SAM@saml.example.com", EMAIL, Map.of(), null);

		// Decodes the signed response to XML text so an address inside it can be swapped after
		// signing.
		String signed = new String(Base64.getDecoder().decode(SamlIdentityProvider.createResponse("nobody@saml.example.com", EMAIL, Map.of(), base)), StandardCharsets.UTF_8);
		String altered = signed.replace("nobody@saml.example.com", "sam@saml.example.com");
		// The edited response, re-encoded, must end on error code 100 rather than sign anyone in.
		signIn(Base64.getEncoder().encodeToString(altered.getBytes(StandardCharsets.UTF_8)), "100");
	}

	@Test
	public void unknownEmailAddsTheUserOnlyWhenDynamicAdditionIsOn() throws Exception
	{
		setDynamicUserAddition(false);
		// With addition off, an unknown address ends on code 52, and the check below shows no
		// login row was written.
		signIn("newbie@saml.example.com", EMAIL, Map.of("uid", "samlnewbie"), "52");
		assertEquals(0, countUsers("samlnewbie"));

		setDynamicUserAddition(true);
		// With addition on, the uid and displayName claims fill login_name and name through the
		// mappings made in start().
		signIn("newbie@saml.example.com", EMAIL, Map.of("uid", "samlnewbie", "displayName", "New Bie"), null);
		// Finds the new user by its address through the admin session and reads the first match.
		JSONObject list = new JSONObject(admin.send(HttpRequest.newBuilder(URI.create(base + "/api/v3/users?input_data=" + URLEncoder.encode("{\"list_info\":{\"search_fields\":{\"email_id\":\"newbie@saml.example.com\"}}}", StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body());
		assertEquals("samlnewbie", list.getJSONArray("users").getJSONObject(0).getString("login_name"));
		assertEquals("New Bie", list.getJSONArray("users").getJSONObject(0).getString("name"));

		// a name longer than the user's column: the add fails, with and without additional fields
		signIn("longname@saml.example.com", EMAIL, Map.of("uid", "samllong", "displayName", "x".repeat(300)), "53");
		// A failed add leaves no login row for the claimed name.
		assertEquals(0, countUsers("samllong"));
	}

	@Test
	public void unspecifiedFindsTheUserByUpnAndOtherFormatsByLoginName() throws Exception
	{
		setDynamicUserAddition(true);
		// the new user keeps the NameID as its UPN, by which the next sign-in finds it without claims
		signIn("kim@corp.saml.example.com", UNSPECIFIED, Map.of("uid", "samlkim"), null);
		signIn("kim@corp.saml.example.com", UNSPECIFIED, Map.of(), null);
		// The second sign-in reused the user found by UPN instead of adding another.
		assertEquals(1, countUsers("samlkim"));

		// A persistent NameID equal to the login name signs in the same user.
		signIn("samlkim", "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", Map.of(), null);
	}

	@Test
	public void accountLookupErrors() throws Exception
	{
		// Addition is on, so the codes below come from the account lookup itself.
		setDynamicUserAddition(true);
		// no account and no login name claim
		signIn("noclaim@saml.example.com", EMAIL, Map.of(), "60");
		// a user without a login
		addUser(new JSONObject().put("name", "No Login").put("email_id", "nologin@saml.example.com"));
		signIn("nologin@saml.example.com", EMAIL, Map.of(), "61");
		// two users of one address
		addUser(new JSONObject().put("name", "Twin One").put("login_name", "samltwin1").put("email_id", "twin@saml.example.com"));
		addUser(new JSONObject().put("name", "Twin Two").put("login_name", "samltwin2").put("email_id", "twin@saml.example.com"));
		signIn("twin@saml.example.com", EMAIL, Map.of(), "62");

		// with concurrent sign-ins disabled, a user signed in elsewhere is refused
		addUser(new JSONObject().put("name", "Once Only").put("login_name", "samlonce").put("email_id", "once@saml.example.com"));
		// The first sign-in succeeds while concurrent sign-ins are still allowed, and leaves that
		// session open.
		signIn("once@saml.example.com", EMAIL, Map.of(), null);
		// The finally block deletes this row so that later tests, and a failure here, leave the
		// setting off.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'DISABLE_CONCURRENT_LOGIN', 'true')");
		try
		{
			// A second browser for the same user is refused with code 100 while the first session
			// is open.
			signIn("once@saml.example.com", EMAIL, Map.of(), "100");
		}
		finally
		{
			sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'DISABLE_CONCURRENT_LOGIN'");
		}
	}
}

/*
 * Tests the v2 integrations API through ApiCalls' call, form, signIn and addUser. operation()
 * unwraps each reply, and details() also asserts success and returns the details object. The first
 * test adds an integration with two actions, reads and updates it, and deletes it. Along the way
 * it runs one stored action and one ad hoc action against a local EchoServer, whose reply carries
 * back the path, query, body and headers it got. The second test checks the refusals for a
 * non-admin, bad URLs and an unsigned client.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.ApiCalls;
import com.calvodex.webhook.EchoServer;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Integrations and their actions through the v2 API (SDPAPIV2Servlet and
 * SDPAPIIntegrationExecutor), with actions run against the echo server.
 */
public class SDPAPIIntegrationExecutorTest extends ApiCalls
{
	private static JSONObject operation(HttpResponse<String> response)
	{
		return new JSONObject(response.body()).getJSONObject("operation");
	}

	/**
	 * Passes the body as the assertion message so a failure shows the server's reply.
	 * optJSONObject gives null when there are no details.
	 */
	private static JSONObject details(HttpResponse<String> response)
	{
		JSONObject operation = operation(response);
		assertEquals("success", operation.getJSONObject("result").getString("status"), response.body());
		return operation.optJSONObject("details");
	}

	@Test
	public void integrationsAreAddedReadUpdatedExecutedAndDeleted() throws Exception
	{
		EchoServer echo = new EchoServer(0);
		try
		{
			HttpClient admin = signIn("administrator", "administrator");
			String hook = "http://127.0.0.1:" + echo.getPort();
			// The ${{ticket}} and ${{summary}} placeholders in the URL, query, header and payload
			// are filled from the values sent when the action is executed.
			JSONObject post = new JSONObject().put("name", "Post note").put("request_configs", new JSONObject()
				.put("request_params", new JSONObject().put("http_method", "POST").put("url", hook + "/notes/${{ticket}}"))
				.put("auth_details", new JSONObject().put("auth_mechanism", "Basic").put("username", "hook").put("password", "s3cret"))
				.put("url_params", new JSONObject().put("q", "${{summary}}")).put("request_headers", new JSONObject().put("X-Trace", "${{ticket}}"))
				.put("request_payload", new JSONObject().put("type", "raw_json").put("data", "{\"text\": \"${{summary}}\"}")));
			JSONObject ping = new JSONObject().put("name", "Ping").put("request_configs", new JSONObject()
				.put("request_params", new JSONObject().put("http_method", "GET").put("url", hook + "/ping")).put("auth_details", new JSONObject().put("auth_mechanism", "none")));
			// The nanoTime suffix keeps the name unique, so the list check below finds this
			// integration and no older one.
			String name = "Partner " + System.nanoTime();
			JSONObject input = new JSONObject().put("integrations", new JSONObject().put("name", name).put("description", "first").put("actions", new JSONArray().put(post).put(ping)));
			JSONObject added = details(call(admin, "POST", "/api/v2/integrations", form("input_data", input.toString()))).getJSONObject("integrations");
			long id = added.getLong("id");
			// The actions are read back by position, 0 for the POST action and 1 for Ping, in the
			// order they were sent.
			long postId = added.getJSONArray("actions").getJSONObject(0).getLong("id");
			long pingId = added.getJSONArray("actions").getJSONObject(1).getLong("id");

			assertEquals(name, details(call(admin, "GET", "/api/v2/integrations/" + id, null)).getJSONObject("integrations").getString("name"));
			assertTrue(details(call(admin, "GET", "/api/v2/integrations", null)).getJSONArray("integrations").toString().contains(name));
			// The update sends only the description; the next GET checks that it changed.
			details(call(admin, "PUT", "/api/v2/integrations/" + id, form("input_data", "{\"integrations\":{\"id\":" + id + ",\"description\":\"second\"}}")));
			assertEquals("second", details(call(admin, "GET", "/api/v2/integrations/" + id, null)).getJSONObject("integrations").getString("description"));
			details(call(admin, "PUT", "/api/v2/integrations/" + id + "/actions/" + pingId, form("input_data", "{\"actions\":{\"id\":" + pingId + ",\"name\":\"Ping twice\"}}")));
			assertEquals("Ping twice", details(call(admin, "GET", "/api/v2/integrations/" + id + "/actions/" + pingId, null)).getJSONObject("actions").getString("name"));

			// Executes with ticket T-7 and summary "Disk full". The echo reply sits under
			// response.data.
			JSONObject echoed = details(call(admin, "POST", "/api/v2/execute_actions/" + postId, form("input_data", "{\"execute_actions\":{\"ticket\":\"T-7\",\"summary\":\"Disk full\"}}"))).getJSONObject("response").getJSONObject("data");
			assertEquals("/notes/T-7", echoed.getString("path"));
			// The space in the filled query value arrives form-encoded as a plus sign.
			assertEquals("q=Disk+full", echoed.getString("query"));
			assertEquals("Disk full", new JSONObject(echoed.getString("body")).getString("text"));
			assertEquals("T-7", echoed.getJSONObject("headers").getString("X-trace"));
			// Basic credentials are the base64 form of "hook:s3cret", the user name and password
			// joined by a colon.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("hook:s3cret".getBytes()), echoed.getJSONObject("headers").getString("Authorization"));
			String adhoc = "{\"execute_actions\":{\"request_configs\":{\"request_params\":{\"http_method\":\"GET\",\"url\":\"" + hook + "/adhoc\"},\"auth_details\":{\"auth_mechanism\":\"Bearer\",\"accessToken\":\"tok42\"}}}}";
			// The ad hoc action is not stored. Its echo reply comes back as a JSON string under
			// response.response and must be parsed again.
			JSONObject adhocEcho = new JSONObject(details(call(admin, "POST", "/api/v2/execute_actions", form("input_data", adhoc))).getJSONObject("response").getString("response"));
			assertEquals("Bearer tok42", adhocEcho.getJSONObject("headers").getString("Authorization"));

			details(call(admin, "DELETE", "/api/v2/integrations/" + id + "/actions/" + pingId, null));
			// A deleted action is reported by id in the result message.
			assertEquals("No integration action with id " + pingId + ".", operation(call(admin, "GET", "/api/v2/integrations/" + id + "/actions/" + pingId, null)).getJSONObject("result").getString("message"));
			details(call(admin, "DELETE", "/api/v2/integrations/" + id, null));
			HttpResponse<String> gone = call(admin, "GET", "/api/v2/integrations/" + id, null);
			// Reading a deleted integration gives 400, with the id in the message.
			assertEquals(400, gone.statusCode());
			assertEquals("No integration with id " + id + ".", operation(gone).getJSONObject("result").getString("message"));
		}
		finally
		{
			echo.stop();
		}
	}

	@Test
	public void onlyAdminsManageIntegrationsAndTheURLIsChecked() throws Exception
	{
		addUser("tech12", "Tech12pass!x");
		HttpResponse<String> refused = call(signIn("tech12", "Tech12pass!x"), "POST", "/api/v2/integrations", form("input_data", "{\"integrations\":{\"name\":\"Not mine\",\"actions\":[]}}"));
		// The technician's add is refused with 400 and a failed status, so no integration is
		// created.
		assertEquals(400, refused.statusCode());
		assertEquals("failed", operation(refused).getJSONObject("result").getString("status"));
		assertEquals("You are not allowed to perform this operation.", operation(refused).getJSONObject("result").getString("message"));
		HttpClient admin = signIn("administrator", "administrator");
		// A non-numeric id, an unknown operation parameter and the bare /api/v2 root all give the
		// same message.
		assertEquals("The URL is not valid.", operation(call(admin, "GET", "/api/v2/integrations/abc", null)).getJSONObject("result").getString("message"));
		assertEquals("The URL is not valid.", operation(call(admin, "GET", "/api/v2/integrations", form("operation", "sync"))).getJSONObject("result").getString("message"));
		assertEquals("The URL is not valid.", operation(call(admin, "GET", "/api/v2", null)).getJSONObject("result").getString("message"));
		// A client with no cookies has no session and gets 401.
		assertEquals(401, call(HttpClient.newHttpClient(), "GET", "/api/v2/integrations", null).statusCode());
	}
}

/*
 * Gives tests HTTP and SQL access to one ServiceDeskServer, held in static fields for the test
 * class. start runs once before the class's tests: it starts the server with port 0 and builds
 * base from the port the server reports. stop shuts the server down after the tests. Every request
 * helper prefixes base, so none of them works before start. signIn makes a client with its own
 * CookieManager, so later calls on that client act as that user, while sql and values reach the
 * database directly through RelationalAPI, outside HTTP.
 */
package com.calvodex.servicedesk;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.ServiceDeskServer;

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
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Calls on a server started for the tests of the class that extends this one, as a browser
 * signed in as one user makes them.
 */
public class ApiCalls
{
	private static ServiceDeskServer server;

	/**
	 * Holds scheme, host and port only, so paths passed to the helpers start with a slash.
	 */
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
	 * A browser signed in with the login and password.
	 */
	public static HttpClient signIn(String login, String password) throws Exception
	{
		// A fresh CookieManager per client keeps signed-in users apart. The authenticate answer is
		// not checked, so a bad password shows up only in later calls.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		call(client, "POST", "/api/v3/app_resources/authenticate", form("input_data", "{\"username\":\"" + login + "\",\"password\":\"" + password + "\"}"));
		return client;
	}

	/**
	 * Adds a user with the login and password (as the administrator) and gives it the roles.
	 */
	public static void addUser(String login, String password, String... roles) throws Exception
	{
		// Each call signs in again as the administrator and creates the user with the login as
		// both name and login name.
		call(signIn("administrator", "administrator"), "POST", "/api/v3/users", form("input_data", "{\"user\":{\"name\":\"" + login + "\",\"login_name\":\"" + login + "\",\"password\":\"" + password + "\"}}"));
		for (String role : roles)
		{
			// Each role becomes an SDAuthorizedRole row by joining the login name to its account
			// and the role name to AaaRole. An unknown role name selects no row and adds nothing,
			// and with no roles given the user gets none.
			sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID, AaaRole r WHERE l.NAME = '" + login + "' AND r.NAME = '" + role + "'");
		}
	}

	/**
	 * Sends the form (the query string of a GET) with the method and the headers (name, value,
	 * ...).
	 */
	public static HttpResponse<String> call(HttpClient client, String method, String path, String form, String... headers) throws Exception
	{
		// For GET and DELETE, a non-null form is appended as the query string. For other methods
		// the path is used as given.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path + (("GET".equals(method) || "DELETE".equals(method)) && form != null ? "?" + form : "")));
		// Headers come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < headers.length; i += 2)
		{
			request.header(headers[i], headers[i + 1]);
		}
		// POST and PUT send the form as an urlencoded body, or an empty one when form is null. Any
		// method other than GET, DELETE, POST or PUT sends no body, so its form is dropped.
		if ("POST".equals(method) || "PUT".equals(method))
		{
			request.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form == null ? "" : form));
		}
		else
		{
			request.method(method, HttpRequest.BodyPublishers.noBody());
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts the body with the content type.
	 */
	public static HttpResponse<String> post(HttpClient client, String path, String contentType, String body) throws Exception
	{
		// Sends the body exactly as given, with no encoding, for endpoints that read JSON or text.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts the bytes as the multipart file "file" with the file name.
	 */
	public static HttpResponse<String> upload(HttpClient client, String path, String fileName, byte[] content) throws Exception
	{
		// The boundary is b plus nanoTime, so it differs between calls. The file bytes are copied
		// raw between the part header and the closing boundary, which ends with two dashes.
		String boundary = "b" + System.nanoTime();
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The body length is head plus content plus tail. With empty content, only the two framing
		// parts are sent.
		byte[] body = new byte[head.length + content.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(content, 0, body, head.length, content.length);
		System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * GETs the path and answers its bytes.
	 */
	public static HttpResponse<byte[]> download(HttpClient client, String path) throws Exception
	{
		// No method is set, so the request is a GET. The bytes are kept as received, which suits
		// binary files.
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Builds name=value pairs joined with &. Only values are URL-encoded, so names must already be
	 * form-safe; a value of x y encodes as x+y. An odd count throws
	 * ArrayIndexOutOfBoundsException, and no pairs give an empty string.
	 */
	public static String form(String... pairs)
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/**
	 * Runs each statement in order on one connection. The first statement that fails throws, and
	 * the rest do not run.
	 */
	public static void sql(String... statements) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement())
		{
			for (String statement : statements)
			{
				st.execute(statement);
			}
		}
	}

	/**
	 * The first column of each row the query gives.
	 */
	public static List<Object> values(String query, Object... params) throws Exception
	{
		// Binds params to the ? placeholders from 1, in order, and collects column 1 of every row.
		// A query with no rows gives an empty list.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(query))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			List<Object> values = new ArrayList<Object>();
			while (rs.next())
			{
				values.add(rs.getObject(1));
			}
			return values;
		}
	}
}

// Stand-in for a Solarwinds (Orion) server: answers SWQL queries of its information service on the nodes it keeps, for the account it was started with.
package com.calvodex.solarwinds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 that plays the information service of a Solarwinds server:
 * GET /SolarWinds/InformationService/v3/Json/Query?query=SELECT [TOP n] col, ... FROM Orion.Nodes
 * with HTTP basic authentication answers {"results": [{col: value ...}]} from the nodes it keeps;
 * a wrong account gets 401, another entity or query 400.
 * Run it with: java ... com.calvodex.solarwinds.SolarwindsServer port userName password
 */
public class SolarwindsServer
{
	private static final Pattern QUERY = Pattern.compile("SELECT\\s+(?:TOP\\s+(\\d+)\\s+)?(.+?)\\s+FROM\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);

	private final HttpServer server;

	private final String authorization;

	private final JSONArray nodes = new JSONArray()
			.put(new JSONObject().put("NodeID", 1).put("Caption", "core-switch").put("IPAddress", "127.0.0.11").put("MachineType", "Cisco Catalyst").put("Vendor", "Cisco"))
			.put(new JSONObject().put("NodeID", 2).put("Caption", "file-server").put("IPAddress", "127.0.0.12").put("MachineType", "Windows Server").put("Vendor", "Windows"));

	public SolarwindsServer(int port, String userName, String password) throws IOException
	{
		authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/SolarWinds/InformationService/v3/Json/Query", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		if(!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			send(exchange, 401, new JSONObject().put("Message", "Authentication failed"));
			return;
		}
		String rawQuery = exchange.getRequestURI().getRawQuery();
		String query = rawQuery == null || !rawQuery.startsWith("query=") ? "" : URLDecoder.decode(rawQuery.substring(6), StandardCharsets.UTF_8);
		Matcher matcher = QUERY.matcher(query);
		if(!matcher.matches() || !"Orion.Nodes".equalsIgnoreCase(matcher.group(3)))
		{
			send(exchange, 400, new JSONObject().put("Message", "Cannot run the query: " + query));
			return;
		}
		int top = matcher.group(1) == null ? nodes.length() : Math.min(Integer.parseInt(matcher.group(1)), nodes.length());
		JSONArray results = new JSONArray();
		for(int i = 0; i < top; i++)
		{
			JSONObject result = new JSONObject();
			for(String column : matcher.group(2).split("\\s*,\\s*"))
			{
				result.put(column, nodes.getJSONObject(i).opt(column));
			}
			results.put(result);
		}
		send(exchange, 200, new JSONObject().put("results", results));
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException
	{
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception
	{
		SolarwindsServer server = new SolarwindsServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Solarwinds stand-in on 127.0.0.1:" + server.getPort() + " for " + args[1]);
	}
}

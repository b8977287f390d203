// Stand-in for the central asset server of a distributed installation: answers the remote sites' handshakes and lists the sites from its own state.
package com.calvodex.assetcentral;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 that knows remote sites by name, each in status 0 until it makes
 * its handshake and 1 (connected) after:
 * POST /api/remotesites/handshake {"site_name"} answers {"status_code": 2000, "site"} for a known
 * site (and records when and from where it came), {"status_code": 4001, "message"} otherwise;
 * GET /api/remotesites?status=n answers {"remote_sites": [{"name", "status", "last_handshake",
 * "handshake_from"}] of that status, "asked_by": {"user_agent", "ip_address"}} from the request's
 * User-Agent and X-Forwarded-For.
 * Run it with: java ... com.calvodex.assetcentral.CentralAssetServer [port [site ...]]
 * (port 0 or none: a free port).
 */
public class CentralAssetServer
{
	private final HttpServer server;

	private final Map<String, JSONObject> sites = new ConcurrentHashMap<String, JSONObject>();

	public CentralAssetServer(int port, String... siteNames) throws IOException
	{
		for (String siteName : siteNames)
		{
			sites.put(siteName, new JSONObject().put("name", siteName).put("status", 0));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/remotesites", this::handle);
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
		JSONObject answer;
		if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/handshake"))
		{
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			String siteName = body.startsWith("{") ? new JSONObject(body).optString("site_name", null) : null;
			JSONObject site = siteName == null ? null : sites.get(siteName);
			if (site == null)
			{
				answer = new JSONObject().put("status_code", 4001).put("message", "Unknown remote site " + siteName);
			}
			else
			{
				synchronized (site)
				{
					site.put("status", 1).put("last_handshake", System.currentTimeMillis()).put("handshake_from", exchange.getRemoteAddress().getAddress().getHostAddress());
				}
				answer = new JSONObject().put("status_code", 2000).put("site", new JSONObject(site.toString()));
			}
		}
		else if ("GET".equals(exchange.getRequestMethod()))
		{
			String query = exchange.getRequestURI().getQuery();
			String status = query != null && query.startsWith("status=") ? query.substring("status=".length()) : null;
			JSONArray list = new JSONArray();
			for (JSONObject site : sites.values())
			{
				if (status == null || status.equals(String.valueOf(site.getInt("status"))))
				{
					list.put(new JSONObject(site.toString()));
				}
			}
			answer = new JSONObject().put("remote_sites", list).put("asked_by", new JSONObject()
				.put("user_agent", exchange.getRequestHeaders().getFirst("User-Agent")).put("ip_address", exchange.getRequestHeaders().getFirst("X-Forwarded-For")));
		}
		else
		{
			answer = new JSONObject().put("status_code", 4000).put("message", "Unknown request " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(answer.optInt("status_code", 2000) == 4000 ? 400 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		String[] siteNames = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, Math.min(1, args.length), siteNames, 0, siteNames.length);
		CentralAssetServer centralServer = new CentralAssetServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, siteNames);
		System.out.println("Central asset server on http://127.0.0.1:" + centralServer.getPort() + "/ with the remote sites " + String.join(", ", siteNames));
	}
}

// Stand-in for the partner services and webhooks that integration actions call: answers each request with what it received.
package com.calvodex.webhook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 that answers every request with 200 and the JSON
 * {"method", "path", "query", "headers": {name: value}, "body"} of the request it got.
 * Run it with: java ... com.calvodex.webhook.EchoServer [port] (0 or none: a free port).
 */
public class EchoServer
{
	private final HttpServer server;

	public EchoServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", EchoServer::echo);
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

	private static void echo(HttpExchange exchange) throws IOException
	{
		JSONObject headers = new JSONObject();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
		{
			headers.put(header.getKey(), String.join(",", header.getValue()));
		}
		JSONObject answer = new JSONObject().put("method", exchange.getRequestMethod()).put("path", exchange.getRequestURI().getPath())
			.put("query", exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()).put("headers", headers)
			.put("body", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		EchoServer echoServer = new EchoServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Echo server on http://127.0.0.1:" + echoServer.getPort() + "/");
	}
}

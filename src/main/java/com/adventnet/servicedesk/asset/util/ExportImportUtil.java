package com.adventnet.servicedesk.asset.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The link of a distributed asset installation with its central asset server, which gathers the
 * scans of the remote sites. The central server is named by the GlobalConfig rows of category
 * "CentralServer": SERVER_NAME, PORT, PROTOCOL (http unless set) and SITE_NAME, the remote site
 * this server stands for. It answers JSON over HTTP: the handshake of a site
 * (POST /api/remotesites/handshake {"site_name"} → {"status_code"}) and its remote sites
 * (GET /api/remotesites?status=n → {"remote_sites": [...]}).
 */
public class ExportImportUtil
{
	private static Logger logger = Logger.getLogger(ExportImportUtil.class.getName());

	private static final String CATEGORY = "CentralServer";

	private static final int TIMEOUT = 10000;

	private static ExportImportUtil exportImportUtil = new ExportImportUtil();

	public static ExportImportUtil getInstance()
	{
		return exportImportUtil;
	}

	/**
	 * The remote sites of the central server in the status (1: connected, that is, each has made
	 * its handshake), as it answers them. The browser's user agent and address ("user_agent",
	 * "ip_address" of the client details) go with the request, for the central server to know
	 * who asks.
	 */
	public JSONObject getRemoteSites(int status, JSONObject clientDetails) throws Exception
	{
		HttpURLConnection conn = open(getSetting(null, "SERVER_NAME", "serverName"), getSetting(null, "PORT", "port"), getSetting(null, "PROTOCOL", "protocol"), "/api/remotesites?status=" + status);
		if(clientDetails.has("user_agent"))
		{
			conn.setRequestProperty("User-Agent", clientDetails.getString("user_agent"));
		}
		if(clientDetails.has("ip_address"))
		{
			conn.setRequestProperty("X-Forwarded-For", clientDetails.getString("ip_address"));
		}
		return read(conn);
	}

	/**
	 * The handshake of this remote site with the central server: the status code the server
	 * answers (2000 when it knows the site), or 0 when it cannot be reached or is not set. The
	 * request's parameter siteName, when given, is tried in place of the stored site; the server
	 * is always the stored one.
	 */
	public Long testConnection(HttpServletRequest request) throws Exception
	{
		String server = getSetting(null, "SERVER_NAME", "serverName");
		String siteName = getSetting(request, "SITE_NAME", "siteName");
		if(server == null || siteName == null)
		{
			logger.log(Level.INFO, "No central server or remote site is set");
			return 0L;
		}
		try
		{
			HttpURLConnection conn = open(server, getSetting(null, "PORT", "port"), getSetting(null, "PROTOCOL", "protocol"), "/api/remotesites/handshake");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try(OutputStream out = conn.getOutputStream())
			{
				out.write(new JSONObject().put("site_name", siteName).toString().getBytes(StandardCharsets.UTF_8));
			}
			return read(conn).optLong("status_code", 0L);
		}
		catch(IOException e)
		{
			logger.log(Level.INFO, "The central server " + server + " cannot be reached: " + e);
			return 0L;
		}
	}

	/**
	 * The request's parameter when given, else the stored setting, or null.
	 */
	private String getSetting(HttpServletRequest request, String parameter, String requestParameter) throws Exception
	{
		String value = request == null ? null : request.getParameter(requestParameter);
		if(value == null || value.trim().isEmpty())
		{
			value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY);
		}
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private HttpURLConnection open(String server, String port, String protocol, String path) throws IOException
	{
		if(server == null)
		{
			throw new IOException("No central server is set (GlobalConfig " + CATEGORY + " SERVER_NAME)");
		}
		URL url = new URL((protocol == null ? "http" : protocol) + "://" + server + (port == null ? "" : ":" + URLEncoder.encode(port, "UTF-8")) + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private JSONObject read(HttpURLConnection conn) throws IOException
	{
		int code = conn.getResponseCode();
		try(InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream())
		{
			String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
			if(code >= 400 && !body.startsWith("{"))
			{
				throw new IOException("The central server answered " + code + " " + body);
			}
			return new JSONObject(body);
		}
		finally
		{
			conn.disconnect();
		}
	}
}

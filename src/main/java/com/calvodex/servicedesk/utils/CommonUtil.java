package com.calvodex.servicedesk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Common helpers. HTTP calls to outside services take their request as a map:
 * <ul>
 * <li>"url"; "requestType" (the method, default GET);</li>
 * <li>"headers": a JSONObject of request headers; "Content-Type";</li>
 * <li>"authorization": the Authorization header as it is; "accessToken": an OAuth token sent as
 * "Authorization: Bearer token";</li>
 * <li>"content": the body (for GET it is sent as the query string);</li>
 * <li>"protected_param": parameters (key=value&amp;...) added to the query string and kept out of
 * the log.</li>
 * </ul>
 */
public class CommonUtil
{
	private static Logger logger = Logger.getLogger(CommonUtil.class.getName());

	private static CommonUtil commonUtil = new CommonUtil();

	public static CommonUtil getInstance()
	{
		return commonUtil;
	}

	/**
	 * Sends the request and returns the connection, ready to read the answer from.
	 *
	 * @param isHttps whether the URL is https; the JDK's trust store checks its certificate
	 */
	public HttpURLConnection getResponseAsConnection(HashMap connectionDetails, boolean isHttps) throws IOException
	{
		String url = (String) connectionDetails.get("url");
		String method = connectionDetails.containsKey("requestType") ? connectionDetails.get("requestType").toString().toUpperCase() : "GET";
		String content = (String) connectionDetails.get("content");
		logger.log(Level.FINE, "{0} {1}", new Object[]{method, url});
		String query = "GET".equals(method) ? content : null;
		for (String params : new String[]{query, (String) connectionDetails.get("protected_param")})
		{
			if (params != null && !params.isEmpty())
			{
				url = url + (url.contains("?") ? "&" : "?") + params;
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		JSONObject headers = (JSONObject) connectionDetails.get("headers");
		if (headers != null)
		{
			for (Iterator<String> keys = headers.keys(); keys.hasNext();)
			{
				String key = keys.next();
				connection.setRequestProperty(key, headers.get(key).toString());
			}
		}
		if (connectionDetails.get("Content-Type") != null)
		{
			connection.setRequestProperty("Content-Type", connectionDetails.get("Content-Type").toString());
		}
		if (connectionDetails.get("authorization") != null)
		{
			connection.setRequestProperty("Authorization", connectionDetails.get("authorization").toString());
		}
		else if (connectionDetails.get("accessToken") != null)
		{
			connection.setRequestProperty("Authorization", "Bearer " + connectionDetails.get("accessToken"));
		}
		if (content != null && query == null)
		{
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	/**
	 * The body of the answer (of an error status too), as text.
	 */
	public String getResponseFromConnection(HttpURLConnection connection) throws IOException
	{
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null)
		{
			return "";
		}
		try (InputStream body = in)
		{
			return IOUtils.toString(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sends the request (the "ishttps" entry tells whether it is https) and returns the body of
	 * the answer.
	 */
	public Object getResponseObject(HashMap connectionDetails) throws IOException
	{
		HttpURLConnection connection = getResponseAsConnection(connectionDetails, Boolean.TRUE.equals(connectionDetails.get("ishttps")));
		try
		{
			return getResponseFromConnection(connection);
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Sends the form-encoded body with the method and returns the body of the answer.
	 */
	public String getResponseObjectFromURL(String url, String method, String body) throws IOException
	{
		HashMap connectionDetails = new HashMap();
		connectionDetails.put("url", url);
		connectionDetails.put("requestType", method);
		connectionDetails.put("Content-Type", "application/x-www-form-urlencoded");
		connectionDetails.put("content", body);
		return (String) getResponseObject(connectionDetails);
	}

	/**
	 * The JSON object a file of the server holds, or null when there is no such file.
	 */
	public JSONObject readJSONFile(String path) throws IOException
	{
		if(!new java.io.File(path).isFile())
		{
			return null;
		}
		return new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), StandardCharsets.UTF_8));
	}

	/**
	 * Whether the folder holds a file of this name.
	 */
	public boolean isFileExist(String fileName, String directory)
	{
		return new java.io.File(directory, fileName).isFile();
	}
}

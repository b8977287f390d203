// Stand-in for the maker's web security library: gives the request path the servlets dispatch on, a safe XML parser and the MIME type of a file (Tika).
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tika.Tika;

/**
 * Request helpers of the security layer.
 */
public class SecurityUtil
{
	/** Request attribute that caches the path; a servlet removes it when the path may have changed (after a forward). */
	public static final String REQUEST_PATH_ATTRIBUTE = "ZSEC_REQUEST_PATH";

	/**
	 * The path of the request within the web application, without the query string
	 * (for example "/api/v3/app_resources/authenticate"), as the container decoded and normalised it.
	 */
	public static String getRequestPath(HttpServletRequest request)
	{
		Object cached = request.getAttribute(REQUEST_PATH_ATTRIBUTE);
		if(cached != null)
		{
			return cached.toString();
		}
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		request.setAttribute(REQUEST_PATH_ATTRIBUTE, path);
		return path;
	}

	/**
	 * The MIME type of the file, from its content and its name (for example "image/png").
	 */
	public static String getMimeTypeUsingTika(File file, String name) throws IOException
	{
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			return new Tika().detect(in, name);
		}
	}

	/**
	 * A parser for XML from outside: no DOCTYPE, so no external entities.
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	/**
	 * Whether the whole value matches the regular expression; a null value does not.
	 */
	public static boolean matchPattern(String value, String regex)
	{
		return value != null && value.matches(regex);
	}
}

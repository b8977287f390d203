package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes text put into pages: into HTML, a JavaScript string literal or a URL.
 */
public class XSSEncoder
{
	private static XSSEncoder xssEncoder = new XSSEncoder();

	public static XSSEncoder getInstance()
	{
		return xssEncoder;
	}

	/**
	 * The text with the HTML special characters (and ') escaped; null gives null.
	 */
	public String encodeHTML(String text)
	{
		return text == null ? null : StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
	}

	/**
	 * The text escaped for a JavaScript string literal; null gives null.
	 */
	public String encodeJS(String text)
	{
		return StringEscapeUtils.escapeEcmaScript(text);
	}

	/**
	 * The text encoded as a URL parameter value (UTF-8); null gives null.
	 */
	public String encodeURL(String text)
	{
		return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}

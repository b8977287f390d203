package com.calvodex.servicedesk.security;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes text put into pages: into HTML, or into a JavaScript string literal.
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
}

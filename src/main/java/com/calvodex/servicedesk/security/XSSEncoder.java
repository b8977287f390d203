package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jsoup.nodes.Entities;

/**
 * Encoding of values put into HTML and URLs.
 */
public class XSSEncoder
{
	private static XSSEncoder xssEncoder = new XSSEncoder();

	public static XSSEncoder getInstance()
	{
		return xssEncoder;
	}

	public String encodeHTML(String value)
	{
		return value == null ? null : Entities.escape(value);
	}

	public String encodeURL(String value)
	{
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

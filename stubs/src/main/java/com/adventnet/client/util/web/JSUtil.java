// Stand-in for the maker's web client library: escapes text for a JavaScript string literal.
package com.adventnet.client.util.web;

/**
 * JavaScript helpers of the web client.
 */
public class JSUtil
{
	/**
	 * The text with backslashes and quotes escaped by a backslash, and line breaks as \n and \r;
	 * null gives null.
	 */
	public static String getEscapedString(String text)
	{
		return text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}

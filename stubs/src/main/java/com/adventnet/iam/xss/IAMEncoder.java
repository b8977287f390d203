// Stand-in for the maker's output encoder: escapes text for HTML.
package com.adventnet.iam.xss;

import org.apache.commons.lang3.StringEscapeUtils;

public class IAMEncoder
{
	/**
	 * The text with the HTML special characters (and ') escaped; null gives null.
	 */
	public static String encodeHTML(String text)
	{
		return text == null ? null : StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
	}
}

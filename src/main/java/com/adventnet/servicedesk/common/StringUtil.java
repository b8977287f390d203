package com.adventnet.servicedesk.common;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on texts, and lists of values kept as separated text.
 */
public class StringUtil
{
	/**
	 * True when the text is made of digits only (false for null or "").
	 */
	public static boolean isNumeric(String text)
	{
		return StringUtils.isNumeric(text);
	}

	/**
	 * The values joined with commas.
	 */
	public String makeString(String[] values)
	{
		return String.join(",", values);
	}

	/**
	 * The parts of the text between the separators.
	 */
	public Vector makeVector(String text, String separator)
	{
		Vector parts = new Vector();
		for(String part : text.split(java.util.regex.Pattern.quote(separator)))
		{
			parts.add(part);
		}
		return parts;
	}
}

package com.adventnet.servicedesk.common;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on texts.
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
}

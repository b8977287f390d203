package com.calvodex.servicedesk.common.util;

/**
 * Global variables that templates may name. This installation defines none, so a text keeps
 * its placeholders as they are.
 */
public class GlobalVariablesUtil
{
	/**
	 * The text with the global variables it names replaced.
	 */
	public static String replace(String text, boolean encode, boolean isHtml)
	{
		return text;
	}
}

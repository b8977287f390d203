package com.calvodex.servicedesk.utils;

/**
 * Rebranding: this installation carries the product's own name and links.
 */
public class RebrandUtil
{
	private static RebrandUtil rebrandUtil = new RebrandUtil();

	public static RebrandUtil getInstance()
	{
		return rebrandUtil;
	}

	public boolean isRebrand()
	{
		return false;
	}
}

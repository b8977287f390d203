package com.calvodex.servicedesk.utils;

import java.util.Locale;
import java.util.logging.Logger;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Rebranding: an installation whose conf/rebrand.properties names a rebrand class carries another
 * name and links (see SDDataManager.getRebrandProperties).
 */
public class RebrandUtil
{
	private static Logger logger = Logger.getLogger(RebrandUtil.class.getName());

	private static RebrandUtil rebrandUtil = new RebrandUtil();

	public static RebrandUtil getInstance()
	{
		return rebrandUtil;
	}

	public boolean isRebrand()
	{
		return SDDataManager.getInstance().isRebranded();
	}

	/**
	 * The languages of the rebranded texts: the server's.
	 */
	public String[] getAllowedLanguages()
	{
		return new String[]{Locale.getDefault().toString()};
	}

	/**
	 * The texts take their rebranded names where they are read (conf/rebrand.properties), so none
	 * is rewritten.
	 */
	public void updateRebrandKeys(String locale)
	{
		logger.fine("Rebranded texts of " + locale + " are read from conf/rebrand.properties");
	}
}

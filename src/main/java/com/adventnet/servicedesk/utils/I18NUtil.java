package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The texts of the web client.
 */
public class I18NUtil
{
	private static Logger logger = Logger.getLogger(I18NUtil.class.getName());

	private static I18NUtil i18nUtil = new I18NUtil();

	public static I18NUtil getInstance()
	{
		return i18nUtil;
	}

	/**
	 * Makes the file in which admins add their own client texts (custom/i18n/custom_scripts.js of
	 * the server home), empty, when it is missing.
	 */
	public void addCustomScriptsFile()
	{
		File file = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "i18n" + File.separator + "custom_scripts.js");
		try
		{
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		catch(IOException ex)
		{
			logger.log(Level.SEVERE, "Cannot make " + file, ex);
		}
	}
}

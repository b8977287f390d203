package com.calvodex.servicedesk.i18n;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The forms in which the web client gets the texts (ApplicationResources).
 */
public enum I18NResource
{
	/**
	 * A script that sets the object i18n to the texts by key: custom/i18n/i18n.js of the server
	 * home.
	 */
	PLAIN_JS;

	private static Logger logger = Logger.getLogger(I18NResource.class.getName());

	/**
	 * Writes the texts' file, anew at every start.
	 */
	public void createI18NJsFiles()
	{
		File file = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "i18n" + File.separator + "i18n.js");
		try
		{
			ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", Locale.getDefault());
			JSONObject texts = new JSONObject();
			for(String key : bundle.keySet())
			{
				texts.put(key, bundle.getString(key));
			}
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), "var i18n = " + texts + ";\n", StandardCharsets.UTF_8);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Cannot write " + file, ex);
		}
	}
}

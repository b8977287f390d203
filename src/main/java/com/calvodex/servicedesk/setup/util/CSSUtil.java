package com.calvodex.servicedesk.setup.util;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The themes of the web client.
 */
public class CSSUtil
{
	private static CSSUtil cssUtil = new CSSUtil();

	public static CSSUtil getInstance()
	{
		return cssUtil;
	}

	/**
	 * Whether users may choose their own theme: unless the global personalisation theme_settings
	 * sets allow_user_customization to false.
	 */
	public boolean getUserAllowedCustomizeTheme() throws Exception
	{
		Object data = DBUtilities.getInstance().getResultObject("GlobalPersonalize", new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", 0), "DATA");
		return data == null || new JSONObject(data.toString()).optBoolean("allow_user_customization", true);
	}
}

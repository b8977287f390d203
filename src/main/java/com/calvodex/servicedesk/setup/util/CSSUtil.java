package com.calvodex.servicedesk.setup.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The themes of the web client: the helpdesk's theme colours, kept as the GlobalConfig row
 * CUSTOM_COLORS of category Themes and written as CSS variables to custom/styles/customtheme.css
 * in the server home, and whether users may choose their own theme.
 */
public class CSSUtil
{
	private static CSSUtil cssUtil = new CSSUtil();

	public static CSSUtil getInstance()
	{
		return cssUtil;
	}

	/**
	 * Applies the colours (name to #rgb or #rrggbb; names of letters, digits, - and _).
	 * Answers {"status": "success"} or, for an invalid name or colour, {"status": "failure",
	 * "message"} without changing the theme.
	 */
	public String applyCustomizedCssSettings(JSONObject colors) throws Exception
	{
		StringBuilder css = new StringBuilder(":root {\n");
		for(String name : colors.keySet())
		{
			String color = colors.get(name).toString();
			if(!name.matches("[A-Za-z0-9_-]+") || !color.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})"))
			{
				return new JSONObject().put("status", "failure").put("message", "Invalid colour " + name + ": " + color).toString();
			}
			css.append("  --").append(name).append(": ").append(color).append(";\n");
		}
		File file = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + "custom" + File.separator + "styles" + File.separator + "customtheme.css");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), css.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CUSTOM_COLORS", "Themes", colors.toString());
		return new JSONObject().put("status", "success").toString();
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

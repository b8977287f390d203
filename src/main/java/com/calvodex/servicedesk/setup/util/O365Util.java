package com.calvodex.servicedesk.setup.util;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * What the Office 365 integration needs of this server before it is set up: a web server URL
 * (GlobalConfig WebServer SERVER_NAME) that Microsoft can send its sign-in answers to, over HTTPS.
 */
public class O365Util
{
	private static O365Util o365Util = new O365Util();

	public static O365Util getInstance()
	{
		return o365Util;
	}

	/**
	 * {"server_url", "is_https", "status"}: whether the server's URL is an HTTPS one.
	 */
	public JSONObject getPrimaryPrerequisiteCheck() throws Exception
	{
		boolean isHttps = "https".equalsIgnoreCase(ServiceDeskUtil.getInstance().getScheme());
		return new JSONObject().put("server_url", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl()).put("is_https", isHttps).put("status", isHttps);
	}

	/**
	 * Each prerequisite with its status: [{"prerequisite", "status"}], the HTTPS URL and the
	 * server name it is reached by.
	 */
	public JSONArray getO365PrerequisiteCheckData() throws Exception
	{
		String serverName = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_NAME", "WebServer");
		JSONArray checks = new JSONArray();
		checks.put(new JSONObject().put("prerequisite", "https_server_url").put("status", getPrimaryPrerequisiteCheck().getBoolean("status")));
		checks.put(new JSONObject().put("prerequisite", "server_name").put("status", serverName != null && !serverName.isEmpty()));
		return checks;
	}
}

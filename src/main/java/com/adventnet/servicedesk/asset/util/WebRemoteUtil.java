package com.adventnet.servicedesk.asset.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.webremote.WebRemoteServer;

/**
 * Remote control of workstations through the browser (web remote). Its settings are the
 * GlobalConfig rows of category WebRemote (port WR_SERVER_PORT, 8443 by default; the flags
 * WR_PORT_USED, WR_RESTART_REQUIRED and WR_PORT_UPDATED that the header shows).
 */
public class WebRemoteUtil
{
	public static final String wrPortUsed = "WR_PORT_USED";

	public static final String restartRequired = "WR_RESTART_REQUIRED";

	public static final String wrPortUpdated = "WR_PORT_UPDATED";

	public static final String serverPort = "WR_SERVER_PORT";

	private static final Map<String, String> WEB_REMOTE_HASH = new ConcurrentHashMap<String, String>();

	private static WebRemoteUtil webRemoteUtil = new WebRemoteUtil();

	public static WebRemoteUtil getInstance()
	{
		return webRemoteUtil;
	}

	/**
	 * Reads the settings (GlobalConfig category WebRemote).
	 */
	public void loadWebRemoteConf() throws Exception
	{
		Iterator<Row> it = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WebRemote", 0)).getRows("GlobalConfig");
		while(it.hasNext())
		{
			Row row = it.next();
			WEB_REMOTE_HASH.put((String) row.get("PARAMETER"), String.valueOf(row.get("PARAMVALUE")));
		}
	}

	/**
	 * Starts the web remote server on its port.
	 */
	public void startWebRemote()
	{
		WEB_REMOTE_HASH.putIfAbsent(serverPort, "8443");
		WebRemoteServer.start(Integer.parseInt(WEB_REMOTE_HASH.get(serverPort)));
	}

	/**
	 * The setting read by loadWebRemoteConf, or "" when it has none.
	 */
	public static String getWebRemoteHash(String key)
	{
		return WEB_REMOTE_HASH.getOrDefault(key, "");
	}
}

package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

/**
 * Facts of the database connection.
 */
public class ConnectionUtil
{
	/**
	 * The kind of database in use: the sub-protocol of its JDBC URL ("h2" for jdbc:h2:...), which
	 * callers compare with "mssql" and "postgres".
	 */
	public static String getActiveDBServer()
	{
		String url = RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("url", "");
		return url.startsWith("jdbc:") && url.indexOf(':', 5) > 0 ? url.substring(5, url.indexOf(':', 5)) : url;
	}
}

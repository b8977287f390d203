// Stand-in for the framework's DBAdapter: says whether the database is the program's own embedded H2 file and gives its connection properties.
package com.adventnet.db.adapter;

import java.util.Properties;

/**
 * Facts of the database in use.
 */
public class DBAdapter
{
	private final Properties dbProps;
	private final boolean bundled;

	public DBAdapter(Properties dbProps, boolean bundled)
	{
		this.dbProps = dbProps;
		this.bundled = bundled;
	}

	/**
	 * True for the H2 file database under server.home (no sdp.db.url given).
	 */
	public boolean isBundledDB()
	{
		return bundled;
	}

	/**
	 * url, username and password of the database.
	 */
	public Properties getDBProps()
	{
		Properties props = new Properties();
		props.putAll(dbProps);
		return props;
	}
}

// Stand-in for the persistence framework's PersistenceInitializer: tells whether this start created the database.
package com.adventnet.persistence;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

/**
 * Start-up facts of the database.
 */
public class PersistenceInitializer
{
	private static Logger logger = Logger.getLogger(PersistenceInitializer.class.getName());

	/**
	 * True when the database was empty at this start and conf/schema.sql and conf/seed.sql were
	 * run (opens the database if it is not open yet).
	 */
	public static boolean isColdStart()
	{
		try
		{
			return RelationalAPI.getInstance().isColdStart();
		}
		catch(SQLException e)
		{
			logger.log(Level.SEVERE, "Cannot open the database", e);
			return false;
		}
	}

	/**
	 * Error codes come from DataAccessException itself; the file is not read.
	 */
	public static void loadErrorCodes(String path)
	{
		logger.log(Level.FINE, "Error codes file {0} not needed", path);
	}
}

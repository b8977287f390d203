// Stand-in for the external cache (Redis) server that the maker's framework starts: the program caches in memory, so no Redis server is started or stopped; both say so in the log.
package com.calvodex.externalcache;

import java.util.logging.Logger;

public class ExternalCacheServerStartUp
{
	private static Logger logger = Logger.getLogger(ExternalCacheServerStartUp.class.getName());

	public static void startRedisServer()
	{
		logger.info("No external cache server (Redis) is started: the cache is kept in memory");
	}

	public static void stopRedisServer()
	{
		logger.info("No external cache server (Redis) to stop");
	}
}

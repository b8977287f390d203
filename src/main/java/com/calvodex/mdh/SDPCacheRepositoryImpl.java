package com.calvodex.mdh;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.cache.CacheRepository;

/**
 * The cache of the service desk, in memory. The common cache is shared by all helpdesks; with a
 * single helpdesk it is the same store as the plain cache. An entry stays until it is removed or
 * replaced (the table names are not used to drop entries).
 */
public class SDPCacheRepositoryImpl implements CacheRepository
{
	private static Logger logger = Logger.getLogger(SDPCacheRepositoryImpl.class.getName());

	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public Object getFromCache(String key)
	{
		return cache.get(key);
	}

	public Object getFromCache(String key, List<String> tableNames, boolean flag)
	{
		return cache.get(key);
	}

	public void addToCache(String key, Object value)
	{
		if(value == null)
		{
			cache.remove(key);
			return;
		}
		cache.put(key, value);
	}

	public void addToCache(String key, Object value, List<String> tableNames)
	{
		logger.log(Level.FINEST, "Caching {0} read from {1}", new Object[] {key, tableNames});
		addToCache(key, value);
	}

	public void removeCachedData(String key)
	{
		cache.remove(key);
	}

	public Object getFromCommonCache(String key, List<String> tableNames, boolean flag)
	{
		return getFromCache(key, tableNames, flag);
	}

	public void addToCommonCache(String key, Object value, List<String> tableNames)
	{
		addToCache(key, value, tableNames);
	}
}

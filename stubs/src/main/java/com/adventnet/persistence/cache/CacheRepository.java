// Stand-in for the persistence framework's CacheRepository: the interface of the in-memory cache of the program (implemented by the product's SDPCacheRepositoryImpl).
package com.adventnet.persistence.cache;

import java.util.List;

/**
 * A key-value cache. The table names tie an entry to the tables it was read from; entries are
 * not dropped when those tables change (removeCachedData drops one).
 */
public interface CacheRepository
{
	Object getFromCache(String key);

	Object getFromCache(String key, List<String> tableNames, boolean flag);

	void addToCache(String key, Object value);

	void addToCache(String key, Object value, List<String> tableNames);

	void removeCachedData(String key);
}

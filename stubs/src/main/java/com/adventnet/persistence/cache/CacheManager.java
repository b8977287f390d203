// Stand-in for the persistence framework's CacheManager: hands out the program's one cache repository, the product's SDPCacheRepositoryImpl, and tells it which tables were written.
package com.adventnet.persistence.cache;

import java.util.Collection;

import com.calvodex.mdh.SDPCacheRepositoryImpl;

/**
 * The cache of the program.
 */
public class CacheManager
{
	private static final SDPCacheRepositoryImpl repository = new SDPCacheRepositoryImpl();

	public static CacheRepository getCacheRepository()
	{
		return repository;
	}

	/**
	 * Drops the cached entries read from these tables; the persistence layer calls it after each
	 * write.
	 */
	public static void tablesWritten(Collection<String> tableNames)
	{
		repository.tablesWritten(tableNames);
	}
}

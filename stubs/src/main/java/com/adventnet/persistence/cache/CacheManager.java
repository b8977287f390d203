// Stand-in for the persistence framework's CacheManager: hands out the program's one cache repository, the product's SDPCacheRepositoryImpl.
package com.adventnet.persistence.cache;

import com.calvodex.mdh.SDPCacheRepositoryImpl;

/**
 * The cache of the program.
 */
public class CacheManager
{
	private static final CacheRepository repository = new SDPCacheRepositoryImpl();

	public static CacheRepository getCacheRepository()
	{
		return repository;
	}
}

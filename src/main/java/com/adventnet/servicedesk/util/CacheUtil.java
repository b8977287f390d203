package com.adventnet.servicedesk.util;

import java.util.List;

import com.adventnet.persistence.cache.CacheManager;

/**
 * Values kept in the program's cache (CacheManager's repository). An entry added with table names
 * is dropped when one of those tables is written, so the next read loads it again. An LRU entry
 * is kept under its cache's name and its own key.
 */
public class CacheUtil
{
	public static Object getFromCache(String key)
	{
		return CacheManager.getCacheRepository().getFromCache(key);
	}

	/**
	 * @param scope unused: this installation has one helpdesk, so every entry is shared
	 * @param tableNames the tables the entry was read from
	 * @param flag handed to the repository with the table names
	 */
	public static Object getFromCache(String key, Object scope, List<String> tableNames, boolean flag)
	{
		return CacheManager.getCacheRepository().getFromCache(key, tableNames, flag);
	}

	/**
	 * Caches the value, read from the given tables; a null value drops the entry.
	 */
	public static void addToCache(String key, Object value, List tableNames)
	{
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}

	public static Object getFromLRUCache(String cacheName, String key)
	{
		return getFromCache(cacheName + "/" + key);
	}

	/**
	 * Caches the value in the named cache, read from the given tables; a null value drops it.
	 */
	public static void addToLRUCache(String cacheName, String key, Object value, List tableNames)
	{
		addToCache(cacheName + "/" + key, value, tableNames);
	}
}

package com.calvodex.mdh;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.cache.CacheRepository;

/**
 * The cache of the service desk, in memory. The common cache is shared by all helpdesks; with a
 * single helpdesk it is the same store as the plain cache. An entry stays until it is removed or
 * replaced, or until one of the tables it was added with is written (tablesWritten); a value
 * read while one of its tables was written is not cached, since it may hold the old rows.
 */
public class SDPCacheRepositoryImpl implements CacheRepository
{
	private static Logger logger = Logger.getLogger(SDPCacheRepositoryImpl.class.getName());

	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	/** Upper-case table name to the keys of the entries read from it. */
	private final Map<String, Set<String>> keysOfTable = new ConcurrentHashMap<String, Set<String>>();

	/** The number of the last table write, and the number each table was last written at. */
	private final AtomicLong writes = new AtomicLong();

	private final Map<String, Long> lastWriteOfTable = new ConcurrentHashMap<String, Long>();

	/** Per thread, the write number when a key was missed: the value read after it is cached only if none of its tables was written since. */
	private final ThreadLocal<Map<String, Long>> missedAt = ThreadLocal.withInitial(HashMap::new);

	public Object getFromCache(String key)
	{
		Object value = cache.get(key);
		if(value == null)
		{
			missedAt.get().put(key, writes.get());
		}
		return value;
	}

	public Object getFromCache(String key, List<String> tableNames, boolean flag)
	{
		return getFromCache(key);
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
		Long missed = missedAt.get().remove(key);
		for(int i = 0; value != null && tableNames != null && i < tableNames.size(); i++)
		{
			keysOfTable.computeIfAbsent(String.valueOf(tableNames.get(i)).toUpperCase(Locale.ROOT), t -> ConcurrentHashMap.newKeySet()).add(key);
		}
		addToCache(key, value);
		for(int i = 0; missed != null && tableNames != null && i < tableNames.size(); i++)
		{
			if(lastWriteOfTable.getOrDefault(String.valueOf(tableNames.get(i)).toUpperCase(Locale.ROOT), 0L) > missed)
			{
				cache.remove(key, value);
				return;
			}
		}
	}

	public void removeCachedData(String key)
	{
		cache.remove(key);
	}

	/**
	 * Drops the entries read from any of these tables (the persistence layer calls it after a
	 * write).
	 */
	public void tablesWritten(Collection<String> tableNames)
	{
		for(String table : tableNames)
		{
			lastWriteOfTable.put(table.toUpperCase(Locale.ROOT), writes.incrementAndGet());
			Set<String> keys = keysOfTable.remove(table.toUpperCase(Locale.ROOT));
			for(String key : keys == null ? Set.<String>of() : keys)
			{
				cache.remove(key);
			}
		}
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

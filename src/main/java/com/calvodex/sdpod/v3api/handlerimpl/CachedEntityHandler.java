package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.collections.LRUCache;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * A handler that keeps the last read beans (up to 100) in memory. Any add, update, delete or
 * operation other than a read empties the cache.
 */
public class CachedEntityHandler extends DefaultEntityHandler
{
	private final Map<Long, EntityBeanObject> cache = Collections.synchronizedMap(new LRUCache<Long, EntityBeanObject>(100));

	// Counts cache clears; guarded by the cache's lock.
	private long generation;

	public CachedEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The stored bean from the cache (a copy), reading it on a miss.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception
	{
		EntityBeanObject bean = cache.get(id);
		if (bean == null)
		{
			long gen;
			synchronized (cache)
			{
				gen = generation;
			}
			bean = super.get(id);
			if (bean == null)
			{
				return null;
			}
			synchronized (cache)
			{
				if (gen == generation)
				{
					cache.put(id, bean);
				}
			}
		}
		return EntityBeanObject.getNewBeanObject(entity, new JSONObject(bean.toString()));
	}

	@Override
	public APIResult processRequest(APIRequest apiRequest) throws Exception
	{
		try
		{
			return super.processRequest(apiRequest);
		}
		finally
		{
			if (!EntityOperation.GET.equals(apiRequest.operation) || apiRequest.convenienceOperationName != null)
			{
				synchronized (cache)
				{
					generation++;
					cache.clear();
				}
			}
		}
	}
}

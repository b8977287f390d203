package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/**
 * Beans read outside a request.
 */
public class EntityBeanUtil
{
	/**
	 * The stored bean of the entity's row of this id (read now, without authorization), or null.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception
	{
		return ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(id);
	}

	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		if (entity == null)
		{
			throw new IllegalArgumentException("Unknown entity " + entityName);
		}
		return getTempObject(entity, id);
	}
}

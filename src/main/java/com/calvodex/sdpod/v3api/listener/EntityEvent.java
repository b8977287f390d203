package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * One event for a listener: the request, and the bean as it is stored after the write.
 */
public class EntityEvent
{
	private final Entity entity;

	public APIRequest request;

	/** The bean as stored after the write; before it, the bean about to be written. */
	public EntityBeanObject new_beanobj;

	public EntityEvent(Entity entity, APIRequest request, EntityBeanObject newBean)
	{
		this.entity = entity;
		this.request = request;
		this.new_beanobj = newBean;
	}

	public Entity getEntity()
	{
		return entity;
	}
}

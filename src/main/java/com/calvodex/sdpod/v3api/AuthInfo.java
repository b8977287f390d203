package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a handler's isAuthorized is asked about: the entity, the operation and where the
 * request came from.
 */
public class AuthInfo
{
	private final Entity entity;

	private final EntityOperation operation;

	/** True for a GET without an id. */
	public boolean isGetList;

	/** True when the entity is reached under a parent path. */
	public boolean childOperation;

	/** The parent's field that leads to this entity (see NavigationInfo.getRefField), or null. */
	public Field referringField;

	/** The parent path, or null for a top-level URL. */
	public NavigationInfo parentInfo;

	/** The bean as stored before the operation (update, delete, get of one), or null. */
	public EntityBeanObject oldBean;

	/** The convenience operation name, or null. */
	public String operationName;

	public AuthInfo(Entity entity, EntityOperation operation)
	{
		this.entity = entity;
		this.operation = operation;
	}

	@Override
	public String toString()
	{
		return "AuthInfo[" + (entity == null ? null : entity.getName()) + ", " + operation + (operationName == null ? "" : ", " + operationName) + "]";
	}
}

package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The parent path of a request: for /requests/5/approval_levels/2, the parent entity "request",
 * its id 5 and the request's field "approval_levels" that leads to the level. The parent's own
 * parent path is the grandparent info (null at the top).
 */
public class NavigationInfo
{
	private final Entity parentEntity;

	private final Long parentId;

	private final Field refField;

	private final NavigationInfo grandParentInfo;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo)
	{
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity()
	{
		return parentEntity;
	}

	public Long getParentId()
	{
		return parentId;
	}

	/**
	 * The parent's field that leads to the child (a collection field of the parent).
	 */
	public Field getRefField()
	{
		return refField;
	}

	public NavigationInfo getGrandParentInfo()
	{
		return grandParentInfo;
	}

	/**
	 * The path down to the child's list, e.g. "/requests/5/approval_levels".
	 */
	@Override
	public String toString()
	{
		String prefix = grandParentInfo == null ? parentEntity.getPath() : grandParentInfo.toString();
		return prefix + "/" + parentId + "/" + refField.getName();
	}
}

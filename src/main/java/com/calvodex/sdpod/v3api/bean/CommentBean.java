package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The bean of a comment-like entity (handled by a CommentHandler). Its "created_by" field holds
 * the user who wrote it.
 */
public class CommentBean extends EntityBeanObject
{
	public CommentBean(Entity entity)
	{
		super(entity);
	}

	/**
	 * The id of the user who wrote the comment, or null.
	 */
	public Long getCommentOwner()
	{
		Object owner = opt("created_by");
		if (owner instanceof JSONObject)
		{
			owner = ((JSONObject) owner).opt("id");
		}
		if (owner == null || owner == JSONObject.NULL || "".equals(owner.toString()))
		{
			return null;
		}
		return owner instanceof Number ? Long.valueOf(((Number) owner).longValue()) : Long.valueOf(owner.toString());
	}
}

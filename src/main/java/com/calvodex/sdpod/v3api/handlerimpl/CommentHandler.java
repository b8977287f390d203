/*
 * Comment adds go through addBean, which fills "created_by" and "created_time" before the default
 * add validates, writes and records history. A "reply" first loads the replied-to comment with
 * get, builds the reply from the input, then adds it through the same addBean. Every other
 * operation is left to the default handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

/**
 * The handler of comment-like entities: their beans are CommentBeans, an add records the writer
 * in "created_by" (and the time in "created_time") when the entity has those fields, and the
 * operation "reply" on a comment adds a comment whose "parent" is that comment, under the same
 * parent entity.
 */
public class CommentHandler extends DefaultEntityHandler
{
	public CommentHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		if (!"reply".equals(apiRequest.convenienceOperationName))
		{
			return super.handleOperation(apiRequest);
		}
		// A request without an id, or an id with no stored comment, leaves this null and is
		// refused with 4007.
		EntityBeanObject repliedTo = apiRequest.entityId == null ? null : get(apiRequest.entityId);
		if (repliedTo == null)
		{
			throw new SDPAPIException("No " + entity.getAPIName() + " to reply to", 4007, null, false);
		}
		EntityBeanObject reply = EntityBeanObject.getNewBeanObject(entity, apiRequest.inputData.getCurrentBeanObject());
		reply.remove(entity.getIdentifierField().getName());
		Field parentCommentField = entity.getFieldByName("parent");
		if (parentCommentField != null)
		{
			// This overwrites any "parent" given in the input, so the reply always points to the
			// replied-to comment.
			reply.put(parentCommentField, new JSONObject().put("id", apiRequest.entityId));
		}
		Field parentField = entity.getParentField();
		// A parent value given in the input wins; otherwise the reply copies it, e.g. a reply to a
		// comment under request 5 is put under request 5.
		if (parentField != null && !reply.has(parentField.getName()))
		{
			reply.put(parentField, repliedTo.opt(parentField.getName()));
		}
		EntityBeanObject newBean = addBean(apiRequest, reply);
		EntityMessages messages = new EntityMessages();
		messages.setEntityId(newBean.getId());
		apiRequest.er.addMessages(messages);
		apiRequest.er.setData(newBean);
		return new APIResult(apiRequest.er);
	}

	@Override
	protected EntityBeanObject addBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		Field createdBy = entity.getFieldByName("created_by");
		// A given "created_by" is kept; with no user id, or an id of 0 or less, the field stays
		// unset.
		if (createdBy != null && !bean.has(createdBy.getName()) && apiRequest.userId != null && apiRequest.userId > 0)
		{
			bean.put(createdBy, new JSONObject().put("id", apiRequest.userId));
		}
		Field createdTime = entity.getFieldByName("created_time");
		if (createdTime != null && !bean.has(createdTime.getName()))
		{
			// The time in epoch milliseconds, set only when the input gives none.
			bean.put(createdTime, System.currentTimeMillis());
		}
		return super.addBean(apiRequest, bean);
	}
}

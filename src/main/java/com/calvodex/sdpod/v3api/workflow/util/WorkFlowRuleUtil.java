package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Optional;

import org.json.JSONObject;

/**
 * The workflow rules of an entity. This program configures no workflow (see WorkFlowConfig), so
 * no entity has rules.
 */
public class WorkFlowRuleUtil
{
	private WorkFlowRuleUtil()
	{
	}

	/**
	 * The rules of the entity's workflow: none.
	 */
	public static Optional<WorkFlowRuleUtil> getInstance(String entityName)
	{
		return Optional.empty();
	}

	/**
	 * Adds the fields of the workflow's parent entity to the metainfo.
	 */
	public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) throws Exception
	{
	}

	/**
	 * The link a rule puts in place of the field's placeholder, or null.
	 */
	public String getLinkToReplace(String fieldName, EntityBeanObject bean)
	{
		return null;
	}
}

package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler.ENTITY_OPERATION_TYPE;

/**
 * A handler of an entity that workflows act on: it names the API URL of a bean and the base
 * entity the workflow is configured for.
 */
public interface WorkFlowInstanceHandler
{
	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);

	String getBaseEntityName();
}

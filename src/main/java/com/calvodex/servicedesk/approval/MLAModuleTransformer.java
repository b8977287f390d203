package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

/**
 * The last change the approval transformer lets a module make to a rendered level, approval or
 * history row; the module's rows are answered as the approval transformer shapes them.
 */
public class MLAModuleTransformer
{
	protected final String module;

	public MLAModuleTransformer(String module)
	{
		this.module = module;
	}

	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception
	{
	}
}

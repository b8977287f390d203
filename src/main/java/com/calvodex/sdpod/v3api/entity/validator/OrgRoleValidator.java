package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * Checks an org role. A name given without a display_name (OrgRoles.ORGROLENAME, under which
 * role lists and approvals name the role) is its display_name too, on add and on update.
 */
public class OrgRoleValidator extends DefaultEntityValidator
{
	public OrgRoleValidator(Entity entity)
	{
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		if (diff != null && diff.containsKey("name") && !diff.containsKey("display_name"))
		{
			currentBean.put("display_name", currentBean.opt("name"));
		}
	}
}

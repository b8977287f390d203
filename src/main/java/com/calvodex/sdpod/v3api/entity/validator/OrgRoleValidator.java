package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks an org role. A role given without a display_name (OrgRoles.ORGROLENAME, the symbol
 * under which role lists and approvals name it) gets its name.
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
		Object displayName = currentBean.opt("display_name");
		if (displayName == null || displayName == JSONObject.NULL || "".equals(displayName))
		{
			currentBean.put("display_name", currentBean.opt("name"));
		}
	}
}

/*
 * Extends the base entity transformer so that each user bean leaving the API gets a computed flag
 * alongside its stored fields.
 */
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Users: "is_technician", whether the user is a technician (a portal technician, whose account
 * holds a role).
 */
public class UserTransformer extends EntityTransformer
{
	/**
	 * The entity given here is kept by the superclass as the entity that transformEntityJSON reads
	 * its field from.
	 */
	public UserTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		// The flag is looked up by the bean's own id at transform time, not read from the bean.
		entityJSON.put(entity.getFieldByName("is_technician"), ServiceDeskUtil.getInstance().isTechnicianCheck(entityJSON.getId()));
	}
}

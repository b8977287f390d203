package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * Access to the entities' validators.
 */
public class EntityValidatorUtil
{
	/**
	 * The entity's validator, as its metadata names it (default DefaultEntityValidator).
	 */
	public static DefaultEntityValidator getEntityValidatorInstance(Entity entity)
	{
		return entity.getValidatorInstance();
	}
}

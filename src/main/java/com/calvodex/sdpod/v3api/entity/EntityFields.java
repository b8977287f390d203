package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups over an entity's fields.
 */
public class EntityFields
{
	/**
	 * The entity's field of this name, or null (also for a null entity or name).
	 */
	public static Field getFieldByName(Entity entity, String fieldName)
	{
		return entity == null ? null : entity.getFieldByName(fieldName);
	}

	public static Field getIdentifierField(Entity entity)
	{
		return entity.getIdentifierField();
	}

	/**
	 * The fields that refer to another entity: references and collections.
	 */
	public static List<Field> getRefEntityFields(Entity entity)
	{
		List<Field> refFields = new ArrayList<>();
		for (Field field : entity.getFields())
		{
			if (field.getRefEntityName() != null)
			{
				refFields.add(field);
			}
		}
		return refFields;
	}

	/**
	 * The fields of type "html".
	 */
	public static List<Field> getHtmlFields(Entity entity)
	{
		List<Field> htmlFields = new ArrayList<>();
		for (Field field : entity.getFields())
		{
			if ("html".equals(field.getType()))
			{
				htmlFields.add(field);
			}
		}
		return htmlFields;
	}
}

package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CommentHandler;

import org.json.JSONObject;

/**
 * The JSON of one entity (a row as the API shows it, or the input for one). A reference field
 * holds the referenced entity's bean, often partial: {"id", "name"}.
 */
public class EntityBeanObject extends JSONObject
{
	private final Entity entity;

	private boolean partialObject = false;

	public EntityBeanObject(Entity entity)
	{
		super();
		this.entity = entity;
	}

	/**
	 * A bean of the entity holding the members of the given JSON (not copied deeply).
	 */
	public EntityBeanObject(Entity entity, JSONObject json)
	{
		this(entity);
		if (json != null)
		{
			for (String key : json.keySet())
			{
				super.put(key, json.get(key));
			}
		}
	}

	/**
	 * A new, empty bean; entities handled by a CommentHandler get a CommentBean.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity)
	{
		if (entity != null && entity.getHandlerInstance() instanceof CommentHandler)
		{
			return new CommentBean(entity);
		}
		return new EntityBeanObject(entity);
	}

	/**
	 * getNewBeanObject holding the members of the given JSON.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json)
	{
		EntityBeanObject bean = getNewBeanObject(entity);
		if (json != null)
		{
			for (String key : json.keySet())
			{
				bean.put(key, json.get(key));
			}
		}
		return bean;
	}

	public Entity getEntity()
	{
		return entity;
	}

	/**
	 * The value of the identifier field, or null.
	 */
	public Long getId()
	{
		String idName = entity != null && entity.getIdentifierField() != null ? entity.getIdentifierField().getName() : "id";
		Object id = opt(idName);
		if (id == null || id == JSONObject.NULL || "".equals(id.toString()))
		{
			return null;
		}
		return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(id.toString());
	}

	public void setId(Long id)
	{
		String idName = entity != null && entity.getIdentifierField() != null ? entity.getIdentifierField().getName() : "id";
		put(idName, id == null ? JSONObject.NULL : id);
	}

	/**
	 * Puts the value under the field's name; null becomes JSON null.
	 */
	public EntityBeanObject put(Field field, Object value)
	{
		super.put(field.getName(), value == null ? JSONObject.NULL : value);
		return this;
	}

	/**
	 * The value under the field's name, or null when absent.
	 */
	public Object get(Field field)
	{
		return opt(field.getName());
	}

	public boolean isNull(Field field)
	{
		return isNull(field.getName());
	}

	/**
	 * The bean under this key (a reference field's value), or null when absent or JSON null. A
	 * plain JSONObject found there is turned into a bean of the field's entity and put back.
	 */
	public EntityBeanObject getEntityBeanObject(String key)
	{
		Object value = opt(key);
		if (value instanceof EntityBeanObject)
		{
			return (EntityBeanObject) value;
		}
		if (value instanceof JSONObject)
		{
			Field field = entity == null ? null : entity.getFieldByName(key);
			EntityBeanObject bean = getNewBeanObject(field == null ? null : field.getRefEntity(), (JSONObject) value);
			super.put(key, bean);
			return bean;
		}
		return null;
	}

	public EntityBeanObject getEntityBeanObject(Field field)
	{
		return getEntityBeanObject(field.getName());
	}

	/**
	 * Marks the bean as the small form of the entity (as shown inside another entity).
	 */
	public void setPartialObject(boolean partialObject)
	{
		this.partialObject = partialObject;
	}

	public boolean isPartialObject()
	{
		return partialObject;
	}
}

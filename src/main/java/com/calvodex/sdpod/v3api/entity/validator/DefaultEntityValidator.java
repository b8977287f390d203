package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks the bean of an add or update before it is written. validate runs first, then
 * preProcess, which may complete the bean. The default validation (skipped with
 * requestPolicy.skipBasicValidation) refuses, on add, a missing mandatory field (4012) and, on
 * add and update, an empty mandatory field (4012), a value of the wrong type (4001) and a
 * reference to an id that does not exist (4001). Input keys that are not fields are ignored.
 */
public class DefaultEntityValidator
{
	protected Entity entity;

	public DefaultEntityValidator(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * validate, then preProcess, for the current request. Nothing is checked without a bean.
	 */
	public boolean validateAndPreProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		if (currentBean == null)
		{
			return true;
		}
		boolean valid = validate(diff, currentBean, APIContext.getAPIRequest());
		if (valid)
		{
			preProcess(diff, currentBean);
		}
		return valid;
	}

	/**
	 * @param diff the given fields, by name: stored value before (null on add) and value given
	 * @param currentBean the bean to write: on update, the stored bean with the given fields
	 */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		if (currentBean == null || (apiRequest != null && apiRequest.requestPolicy.skipBasicValidation))
		{
			return true;
		}
		boolean isAdd = apiRequest == null || EntityOperation.ADD.equals(apiRequest.operation);
		for (Field field : entity.getFields())
		{
			if (!field.isStored() || field.isIdentifier())
			{
				continue;
			}
			boolean given = currentBean.has(field.getName());
			Object value = currentBean.opt(field.getName());
			if (field.isMandatory() && (isAdd || given) && isEmpty(value))
			{
				throw new SDPAPIException(field.getName() + " is mandatory", 4012, field.getName(), false);
			}
			if (given && !isEmpty(value) && (isAdd || diff == null || diff.containsKey(field.getName())))
			{
				checkValue(field, value);
			}
		}
		return true;
	}

	/**
	 * Completes the bean before it is written; nothing to complete by default.
	 */
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
	}

	private static boolean isEmpty(Object value)
	{
		return value == null || value == JSONObject.NULL || "".equals(value);
	}

	private void checkValue(Field field, Object value) throws Exception
	{
		try
		{
			Object columnValue = DefaultEntityHandler.toColumnValue(field, value);
			if (Field.TYPE_REFERENCE.equals(field.getType()) && columnValue != null)
			{
				DefaultEntityHandler refHandler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
				if (!refHandler.exists((Long) columnValue))
				{
					throw new SDPAPIException("No " + field.getRefEntityName() + " with id " + columnValue, 4001, field.getName(), false);
				}
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new SDPAPIException(ex.getMessage(), 4001, field.getName(), false);
		}
	}
}

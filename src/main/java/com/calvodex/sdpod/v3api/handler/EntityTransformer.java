package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shapes the beans of an entity before they are answered. The handler calls initListRendering
 * once per list (or get), then, for each row, putRefObjectForListView for every value of a
 * referenced entity and transformEntityJSON last.
 */
public class EntityTransformer
{
	protected Entity entity;

	public EntityTransformer(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * Called before the rows are rendered, with each row's id and its stored rows.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
	{
	}

	/**
	 * Puts one value of a referenced entity (its id, its name) into the row's reference field,
	 * e.g. approver: {"id": 5, "name": "Joe"}. A null id makes the field JSON null.
	 */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception
	{
		if (fieldInRefEntity.isIdentifier() && value == null)
		{
			entityJSON.put(currentField, JSONObject.NULL);
			return;
		}
		EntityBeanObject refBean = entityJSON.getEntityBeanObject(currentField);
		if (refBean == null)
		{
			if (value == null)
			{
				return;
			}
			refBean = EntityBeanObject.getNewBeanObject(refEntity);
			refBean.setPartialObject(true);
			entityJSON.put(currentField, refBean);
		}
		refBean.put(fieldInRefEntity, value);
	}

	/**
	 * Last change to one rendered row.
	 */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
	}
}

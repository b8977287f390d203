package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Lookups over the table metadata of entities.
 */
public class SDPMetaDataUtil
{
	/**
	 * The column of childTable that holds the value of parentTable it is linked to in the
	 * entity's tables (the key column when both are the same table, or when the child is the
	 * mapping table of a collection field), or null.
	 */
	public static String getReferringColumnName(String parentTable, String childTable, Entity entity)
	{
		if (parentTable == null || childTable == null)
		{
			return null;
		}
		if (parentTable.equalsIgnoreCase(childTable))
		{
			return parentTable.equalsIgnoreCase(entity.getTableName()) ? entity.getKeyColumn() : null;
		}
		for (Entity.TableLink link : entity.getTableLinks())
		{
			if (link.table.equalsIgnoreCase(childTable) && link.linkTable.equalsIgnoreCase(parentTable))
			{
				return link.column;
			}
			if (link.generated && link.linkTable.equalsIgnoreCase(childTable) && link.table.equalsIgnoreCase(parentTable))
			{
				return link.linkColumn;
			}
		}
		for (Field field : entity.getFields())
		{
			if (field.isCollection() && childTable.equalsIgnoreCase(field.getTableName()) && parentTable.equalsIgnoreCase(entity.getTableName()))
			{
				return entity.getKeyColumn();
			}
		}
		return null;
	}
}

// Stand-in for the query framework's UpdateQueryImpl: holds the table, new column values and criteria of an UPDATE.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;

/**
 * The UpdateQuery implementation. A null criteria updates every row.
 */
public class UpdateQueryImpl implements UpdateQuery
{
	private static final long serialVersionUID = 1L;

	final String tableName;
	final LinkedHashMap<String, Object> updateColumns = new LinkedHashMap<String, Object>();
	Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public String toString()
	{
		return "UPDATE " + tableName + " SET " + updateColumns + (criteria == null ? "" : " WHERE " + criteria);
	}
}

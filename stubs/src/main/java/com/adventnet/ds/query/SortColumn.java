// Stand-in for the query framework's SortColumn: one ORDER BY column (true = ascending), also used by DataObject.sortRows.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A sort column; true means ascending.
 */
public class SortColumn implements Serializable
{
	private static final long serialVersionUID = 1L;

	final Column column;
	final boolean ascending;

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending)
	{
		this(Column.getColumn(tableAlias, columnName), ascending);
	}

	public String getTableAlias()
	{
		return column.getTableAlias();
	}

	public String toString()
	{
		return column + (ascending ? " ASC" : " DESC");
	}
}

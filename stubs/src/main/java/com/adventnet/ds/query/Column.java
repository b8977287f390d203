// Stand-in for the query framework's Column: a table-alias/column reference, "*", or a COUNT/COUNT DISTINCT/MAX of one.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Locale;

/**
 * A column of a query. The table part is the table name or the alias given in a Join; "*" stands
 * for every column of that table (or of every table when the table part is null).
 * count(), distinct() and maximum() return a new Column and leave this one as it is.
 */
public class Column implements Serializable
{
	private static final long serialVersionUID = 1L;

	String tableAlias;
	String columnName;
	String columnAlias;
	String function;
	boolean distinct;

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		Column col = new Column(tableAlias, columnName);
		col.columnAlias = columnAlias;
		return col;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	public Column count()
	{
		Column col = copy();
		col.function = "COUNT";
		return col;
	}

	public Column distinct()
	{
		Column col = copy();
		col.distinct = true;
		return col;
	}

	public Column maximum()
	{
		Column col = copy();
		col.function = "MAX";
		return col;
	}

	private Column copy()
	{
		Column col = new Column(tableAlias, columnName);
		col.columnAlias = columnAlias;
		col.function = function;
		col.distinct = distinct;
		return col;
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof Column) || obj.getClass() != getClass())
		{
			return false;
		}
		return toString().equalsIgnoreCase(obj.toString()) && same(columnAlias, ((Column) obj).columnAlias);
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode()
	{
		return toString().toUpperCase(Locale.ROOT).hashCode();
	}

	public String toString()
	{
		String name = (tableAlias == null ? "" : tableAlias + ".") + columnName;
		if(function != null)
		{
			name = function + "(" + (distinct ? "DISTINCT " : "") + name + ")";
		}
		return name;
	}
}

// Stand-in for the query framework's Table: names the base table of a SelectQuery (matched case-insensitively on H2).
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A table named by a query. The name is kept as the code writes it; H2 holds it upper-case.
 */
public class Table implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String tableName;

	public Table(String tableName)
	{
		this.tableName = tableName;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName);
	}

	public String getTableName()
	{
		return tableName;
	}

	public String toString()
	{
		return tableName;
	}
}

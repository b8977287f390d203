// Stand-in for the query framework's GroupByClause: the GROUP BY columns of a SelectQuery.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The GROUP BY columns of a query.
 */
public class GroupByClause implements Serializable
{
	private static final long serialVersionUID = 1L;

	final List<Column> columns;

	public GroupByClause(List<Column> columns)
	{
		this.columns = new ArrayList<Column>(columns);
	}
}

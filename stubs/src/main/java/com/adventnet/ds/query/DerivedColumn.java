// Stand-in for the query framework's DerivedColumn: a sub-select used as the value of an IN criteria.
package com.adventnet.ds.query;

/**
 * A column whose values come from a sub-query: {@code col IN (SELECT ...)}.
 */
public class DerivedColumn extends Column
{
	private static final long serialVersionUID = 1L;

	final SelectQuery subQuery;

	public DerivedColumn(String name, SelectQuery subQuery)
	{
		super(null, name);
		this.subQuery = subQuery;
	}

	public String toString()
	{
		return "(" + SQLGenerator.display(subQuery) + ")";
	}
}

// Stand-in for the query framework's SelectQueryImpl: holds the parts of a SELECT; printed as the SQL it runs.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SelectQuery implementation. The lists returned by the getters are the query's own lists.
 */
public class SelectQueryImpl implements SelectQuery
{
	private static final long serialVersionUID = 1L;

	final Table table;
	private final ArrayList<Column> selectColumns = new ArrayList<Column>();
	private final ArrayList<Join> joins = new ArrayList<Join>();
	private final ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private final ArrayList<Column> groupByColumns = new ArrayList<Column>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table)
	{
		this.table = table;
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public void addSelectColumns(List<Column> columns)
	{
		selectColumns.addAll(columns);
	}

	public void removeSelectColumn(int index)
	{
		selectColumns.remove(index);
	}

	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	/**
	 * Adds the join, unless the query already joins the same table (alias) on the same columns:
	 * then the first join stays.
	 */
	public void addJoin(Join join)
	{
		for(Join added : joins)
		{
			if(added.referencedTableAlias.equals(join.referencedTableAlias) && added.baseTableAlias.equals(join.baseTableAlias) && Arrays.equals(added.baseTableColumns, join.baseTableColumns) && Arrays.equals(added.referencedTableColumns, join.referencedTableColumns) && added.joinCriteria == null && join.joinCriteria == null)
			{
				return;
			}
		}
		joins.add(join);
	}

	public List<Join> getJoins()
	{
		return joins;
	}

	/**
	 * The base table, then the referenced table of every join.
	 */
	public List<Table> getTableList()
	{
		List<Table> tables = new ArrayList<Table>();
		tables.add(table);
		for(Join join : joins)
		{
			tables.add(new Table(join.getReferencedTableName()));
		}
		return tables;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public void addSortColumns(List<SortColumn> sortColumns)
	{
		this.sortColumns.addAll(sortColumns);
	}

	public void removeSortColumn(int index)
	{
		sortColumns.remove(index);
	}

	public List<SortColumn> getSortColumns()
	{
		return sortColumns;
	}

	public void addGroupByColumn(Column column)
	{
		groupByColumns.add(column);
	}

	public void addGroupByColumns(List<Column> columns)
	{
		groupByColumns.addAll(columns);
	}

	public void removeGroupByColumn(int index)
	{
		groupByColumns.remove(index);
	}

	public List<Column> getGroupByColumns()
	{
		return groupByColumns;
	}

	public void setGroupByClause(GroupByClause groupByClause)
	{
		groupByColumns.clear();
		if(groupByClause != null)
		{
			groupByColumns.addAll(groupByClause.columns);
		}
	}

	public void setRange(Range range)
	{
		this.range = range;
	}

	public Range getRange()
	{
		return range;
	}

	public String toString()
	{
		return SQLGenerator.display(this);
	}
}

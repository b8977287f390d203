// Stand-in for the query framework's SelectQuery: the select columns, joins, criteria, grouping, sort and range of a query.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

/**
 * A SELECT built from parts. SelectQueryImpl is the implementation; DataAccess and RelationalAPI
 * run it on H2.
 */
public interface SelectQuery extends Serializable
{
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void removeSelectColumn(int index);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	List<Table> getTableList();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void addSortColumns(List<SortColumn> sortColumns);

	void removeSortColumn(int index);

	List<SortColumn> getSortColumns();

	void addGroupByColumn(Column column);

	void addGroupByColumns(List<Column> columns);

	void removeGroupByColumn(int index);

	List<Column> getGroupByColumns();

	void setGroupByClause(GroupByClause groupByClause);

	void setRange(Range range);

	Range getRange();
}

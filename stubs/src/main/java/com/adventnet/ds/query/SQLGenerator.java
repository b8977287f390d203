// Stand-in for the query framework's SQL writer: turns SelectQuery, UpdateQuery and Criteria into H2 SQL with bound parameters (literals only for getSelectSQL and toString), and evaluates Criteria on Rows in memory.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.adventnet.db.api.TableInfo;
import com.adventnet.persistence.Row;

/**
 * Writes the SQL of the query objects. Identifiers are written upper-case and quoted ("KEY",
 * "VALUE" and "PRIMARY" are columns of the code); table aliases are upper-cased too, so aliases and
 * column names match case-insensitively as they do in the code.
 */
public final class SQLGenerator
{
	/**
	 * One column of a select result: the alias (DataObject table key) and the table it belongs to,
	 * the Row key, and the Column it came from.
	 */
	public static final class Item
	{
		public final String alias;
		public final String table;
		public final String key;
		public final Column column;
		public final boolean count;
		public final boolean aggregate;
		public final boolean outer;

		Item(String alias, String table, String key, Column column, boolean outer)
		{
			this.alias = alias;
			this.table = table;
			this.key = key;
			this.column = column;
			this.aggregate = column.function != null;
			this.count = "COUNT".equals(column.function);
			this.outer = outer;
		}
	}

	/**
	 * SQL text, the values for its parameters in order, and (for a select) its result columns.
	 */
	public static final class Built
	{
		public final String sql;
		public final List<Object> params;
		public final List<Item> items;

		Built(String sql, List<Object> params, List<Item> items)
		{
			this.sql = sql;
			this.params = params;
			this.items = items;
		}
	}

	private static final int BIND = 0;
	private static final int INLINE = 1;
	private static final int DISPLAY = 2;

	private final int mode;
	private final StringBuilder sb = new StringBuilder();
	private final List<Object> params = new ArrayList<Object>();

	/** upper-case alias -> {alias as written, table as written} */
	private Map<String, String[]> aliases = new HashMap<String, String[]>();
	private List<String> aliasOrder = new ArrayList<String>();
	private Set<String> outer = new HashSet<String>();

	private SQLGenerator(int mode)
	{
		this.mode = mode;
	}

	public static Built select(SelectQuery query, boolean inline)
	{
		SQLGenerator gen = new SQLGenerator(inline ? INLINE : BIND);
		List<Item> items = new ArrayList<Item>();
		gen.select((SelectQueryImpl) query, items);
		return new Built(gen.sb.toString(), gen.params, items);
	}

	/**
	 * The query as readable text, without reading the database.
	 */
	static String display(SelectQuery query)
	{
		SQLGenerator gen = new SQLGenerator(DISPLAY);
		gen.select((SelectQueryImpl) query, new ArrayList<Item>());
		return gen.sb.toString();
	}

	public static Built update(UpdateQuery updateQuery)
	{
		UpdateQueryImpl uq = (UpdateQueryImpl) updateQuery;
		if(uq.updateColumns.isEmpty())
		{
			throw new IllegalArgumentException("No column to update in " + uq);
		}
		SQLGenerator gen = new SQLGenerator(BIND);
		gen.defineAlias(uq.tableName, uq.tableName, false);
		TableInfo info = TableInfo.get(uq.tableName);
		gen.sb.append("UPDATE ").append(gen.q(uq.tableName)).append(" SET ");
		boolean first = true;
		for(Map.Entry<String, Object> e : uq.updateColumns.entrySet())
		{
			if(!first)
			{
				gen.sb.append(", ");
			}
			first = false;
			gen.sb.append(gen.q(e.getKey())).append(" = ");
			if(e.getValue() instanceof Column && !(e.getValue() instanceof DerivedColumn))
			{
				gen.sb.append(gen.expr((Column) e.getValue()));
			}
			else
			{
				gen.param(info == null ? e.getValue() : info.toDB(e.getKey(), e.getValue()));
			}
		}
		if(uq.criteria != null)
		{
			gen.sb.append(" WHERE ");
			gen.criteria(uq.criteria);
		}
		return new Built(gen.sb.toString(), gen.params, null);
	}

	/**
	 * DELETE FROM the table of the criteria's first column.
	 */
	public static Built delete(Criteria criteria)
	{
		String table = tableOf(criteria);
		SQLGenerator gen = new SQLGenerator(BIND);
		gen.defineAlias(table, table, false);
		gen.sb.append("DELETE FROM ").append(gen.q(table)).append(" WHERE ");
		gen.criteria(criteria);
		return new Built(gen.sb.toString(), gen.params, null);
	}

	/**
	 * The table (alias) of the first column named in the criteria.
	 */
	public static String tableOf(Criteria criteria)
	{
		if(criteria == null)
		{
			throw new IllegalArgumentException("No criteria");
		}
		if(criteria.isLeaf())
		{
			return criteria.column.tableAlias;
		}
		return tableOf(criteria.leftCriteria);
	}

	private void defineAlias(String alias, String table, boolean outerJoin)
	{
		String key = alias.toUpperCase(Locale.ROOT);
		if(!aliases.containsKey(key))
		{
			aliases.put(key, new String[] {alias, table});
			aliasOrder.add(key);
		}
		if(outerJoin)
		{
			outer.add(key);
		}
	}

	private String[] alias(String alias)
	{
		String[] at = alias == null ? null : aliases.get(alias.toUpperCase(Locale.ROOT));
		return at != null ? at : new String[] {alias, alias};
	}

	private void select(SelectQueryImpl query, List<Item> items)
	{
		Map<String, String[]> savedAliases = aliases;
		List<String> savedOrder = aliasOrder;
		Set<String> savedOuter = outer;
		aliases = new HashMap<String, String[]>();
		aliasOrder = new ArrayList<String>();
		outer = new HashSet<String>();
		String base = query.table.getTableName();
		defineAlias(base, base, false);
		for(Join join : query.getJoins())
		{
			defineAlias(join.referencedTableAlias, join.referencedTableName, join.joinType == Join.LEFT_JOIN);
		}

		sb.append("SELECT ");
		List<String> exprs = new ArrayList<String>();
		for(Column col : query.getSelectColumns())
		{
			if("*".equals(col.columnName) && col.function == null && !(col instanceof DerivedColumn))
			{
				List<String> keys = col.tableAlias == null ? aliasOrder : Collections.singletonList(col.tableAlias.toUpperCase(Locale.ROOT));
				for(String key : keys)
				{
					String[] at = alias(key);
					TableInfo info = mode == DISPLAY ? null : TableInfo.get(at[1]);
					if(info == null)
					{
						if(mode != DISPLAY)
						{
							throw new IllegalArgumentException("Unknown table " + at[1]);
						}
						exprs.add(q(at[0]) + ".*");
						continue;
					}
					for(String c : info.getColumns())
					{
						exprs.add(q(at[0]) + "." + q(c));
						items.add(new Item(at[0], at[1], c, Column.getColumn(at[0], c), outer.contains(key)));
					}
				}
			}
			else
			{
				exprs.add(expr(col));
				String[] at = alias(col.tableAlias == null ? base : col.tableAlias);
				String key = (col.function != null && col.columnAlias != null ? col.columnAlias : col.columnName).toUpperCase(Locale.ROOT);
				items.add(new Item(at[0], at[1], key, col, col.tableAlias != null && outer.contains(col.tableAlias.toUpperCase(Locale.ROOT))));
			}
		}
		if(exprs.isEmpty())
		{
			if(mode != DISPLAY)
			{
				throw new IllegalArgumentException("No select column in the query on " + base);
			}
			exprs.add("*");
		}
		sb.append(String.join(", ", exprs));
		sb.append(" FROM ").append(q(base));
		for(Join join : query.getJoins())
		{
			sb.append(join.joinType == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(q(join.referencedTableName));
			if(!join.referencedTableAlias.equalsIgnoreCase(join.referencedTableName))
			{
				sb.append(' ').append(q(join.referencedTableAlias));
			}
			sb.append(" ON ");
			boolean first = true;
			if(join.joinCriteria != null)
			{
				sb.append('(');
				criteria(join.joinCriteria);
				sb.append(')');
				first = false;
			}
			for(int i = 0; i < join.baseTableColumns.length; i++)
			{
				sb.append(first ? "" : " AND ").append(ref(join.baseTableAlias, join.baseTableColumns[i])).append(" = ").append(ref(join.referencedTableAlias, join.referencedTableColumns[i]));
				first = false;
			}
			if(join.additionalCriteria != null)
			{
				sb.append(first ? "(" : " AND (");
				criteria(join.additionalCriteria);
				sb.append(')');
			}
		}
		if(query.getCriteria() != null)
		{
			sb.append(" WHERE ");
			criteria(query.getCriteria());
		}
		if(!query.getGroupByColumns().isEmpty())
		{
			List<String> group = new ArrayList<String>();
			for(Column col : query.getGroupByColumns())
			{
				group.add(expr(col));
			}
			sb.append(" GROUP BY ").append(String.join(", ", group));
		}
		if(!query.getSortColumns().isEmpty())
		{
			List<String> sort = new ArrayList<String>();
			for(SortColumn sc : query.getSortColumns())
			{
				sort.add(expr(sc.column) + (sc.ascending ? " ASC" : " DESC"));
			}
			sb.append(" ORDER BY ").append(String.join(", ", sort));
		}
		Range range = query.getRange();
		if(range != null)
		{
			int offset = Math.max(range.startIndex - 1, 0);
			if(offset > 0)
			{
				sb.append(" OFFSET ").append(offset).append(" ROWS");
			}
			if(range.numberOfObjects > 0)
			{
				sb.append(" FETCH FIRST ").append(range.numberOfObjects).append(" ROWS ONLY");
			}
		}
		aliases = savedAliases;
		aliasOrder = savedOrder;
		outer = savedOuter;
	}

	private String q(String name)
	{
		if(mode == DISPLAY)
		{
			return name;
		}
		return "\"" + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
	}

	private String ref(String alias, String column)
	{
		return alias == null ? q(column) : q(alias) + "." + q(column);
	}

	private String expr(Column col)
	{
		if(col instanceof DerivedColumn)
		{
			throw new IllegalArgumentException("A DerivedColumn is only supported as a criteria value: " + col.columnName);
		}
		String base = "*".equals(col.columnName) ? "*" : ref(col.tableAlias, col.columnName);
		if(col.function == null)
		{
			return base;
		}
		return col.function + "(" + (col.distinct && !"*".equals(base) ? "DISTINCT " : "") + base + ")";
	}

	private void criteria(Criteria c)
	{
		if(!c.isLeaf())
		{
			sb.append('(');
			criteria(c.leftCriteria);
			sb.append(')').append(c.operator).append('(');
			criteria(c.rightCriteria);
			sb.append(')');
			return;
		}
		Column col = c.column;
		Object value = c.value;
		int cmp = c.comparator;
		String lhs = expr(col);
		boolean ci = !c.caseSensitive;
		if(value instanceof DerivedColumn)
		{
			sb.append(lhs).append(cmp == 9 ? " NOT IN (" : cmp == 8 ? " IN (" : sqlOperator(cmp) + "(");
			select((SelectQueryImpl) ((DerivedColumn) value).subQuery, new ArrayList<Item>());
			sb.append(')');
			return;
		}
		if(value instanceof Column)
		{
			sb.append(lhs).append(sqlOperator(cmp)).append(expr((Column) value));
			return;
		}
		switch(cmp)
		{
			case 0:
			case 1:
				if(value == null)
				{
					sb.append(lhs).append(cmp == 0 ? " IS NULL" : " IS NOT NULL");
				}
				else if(ci && value instanceof String)
				{
					sb.append("LOWER(").append(lhs).append(')').append(sqlOperator(cmp)).append("LOWER(");
					param(value, col);
					sb.append(')');
				}
				else
				{
					sb.append(lhs).append(sqlOperator(cmp));
					param(value, col);
				}
				return;
			case 2:
			case 3:
			case 10:
			case 12:
				if(value == null)
				{
					sb.append(lhs).append(cmp == 3 ? " IS NOT NULL" : " IS NULL");
					return;
				}
				String text = escapeLike(String.valueOf(value));
				String pattern = cmp == 10 ? text + "%" : cmp == 12 ? "%" + text + "%" : text.replace('*', '%');
				boolean lower = cmp == 2 || cmp == 3 || ci;
				sb.append(lower ? "LOWER(" + lhs + ")" : lhs).append(cmp == 3 ? " NOT LIKE " : " LIKE ").append(lower ? "LOWER(" : "");
				param(pattern);
				sb.append(lower ? ")" : "").append(" ESCAPE '\\'");
				return;
			case 4:
			case 5:
			case 6:
			case 7:
				sb.append(lhs).append(sqlOperator(cmp));
				param(value, col);
				return;
			case 8:
			case 9:
				List<Object> list = Criteria.values(value);
				if(list.isEmpty())
				{
					sb.append(cmp == 8 ? "1=0" : "1=1");
					return;
				}
				boolean lowerIn = ci && list.get(0) instanceof String;
				sb.append(lowerIn ? "LOWER(" + lhs + ")" : lhs).append(cmp == 8 ? " IN (" : " NOT IN (");
				for(int i = 0; i < list.size(); i++)
				{
					sb.append(i > 0 ? ", " : "").append(lowerIn ? "LOWER(" : "");
					param(list.get(i), col);
					sb.append(lowerIn ? ")" : "");
				}
				sb.append(')');
				return;
			default:
				throw new IllegalArgumentException("Unsupported comparator " + cmp + " in " + c);
		}
	}

	private static String sqlOperator(int cmp)
	{
		switch(cmp)
		{
			case 0: return " = ";
			case 1: return " <> ";
			case 4: return " >= ";
			case 5: return " > ";
			case 6: return " < ";
			case 7: return " <= ";
			default: throw new IllegalArgumentException("Comparator " + cmp + " does not compare two values");
		}
	}

	private static String escapeLike(String text)
	{
		return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private void param(Object value, Column col)
	{
		Object v = value;
		if(mode != DISPLAY && col != null && col.tableAlias != null)
		{
			TableInfo info = TableInfo.get(alias(col.tableAlias)[1]);
			if(info != null)
			{
				v = info.toDB(col.columnName, value);
			}
		}
		param(v);
	}

	private void param(Object value)
	{
		if(mode == BIND)
		{
			sb.append('?');
			params.add(value);
		}
		else
		{
			sb.append(literal(value));
		}
	}

	private static String literal(Object v)
	{
		if(v == null)
		{
			return "NULL";
		}
		if(v instanceof Boolean)
		{
			return ((Boolean) v).booleanValue() ? "TRUE" : "FALSE";
		}
		if(v instanceof Double || v instanceof Float)
		{
			return BigDecimal.valueOf(((Number) v).doubleValue()).toPlainString();
		}
		if(v instanceof BigDecimal)
		{
			return ((BigDecimal) v).toPlainString();
		}
		if(v instanceof Number)
		{
			return v.toString();
		}
		if(v instanceof Timestamp)
		{
			return "TIMESTAMP '" + v + "'";
		}
		if(v instanceof java.sql.Date)
		{
			return "DATE '" + v + "'";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	/**
	 * Evaluates the criteria on one row (column names only, the table part is not compared).
	 */
	public static boolean matches(Criteria c, Row row)
	{
		if(c == null)
		{
			return true;
		}
		if(!c.isLeaf())
		{
			boolean left = matches(c.leftCriteria, row);
			if(" AND ".equals(c.operator))
			{
				return left && matches(c.rightCriteria, row);
			}
			return left || matches(c.rightCriteria, row);
		}
		Object actual = row.get(c.column.columnName);
		Object value = c.value;
		if(value instanceof DerivedColumn)
		{
			throw new UnsupportedOperationException("A sub-query criteria cannot be evaluated in memory: " + c);
		}
		if(value instanceof Column)
		{
			value = row.get(((Column) value).columnName);
		}
		boolean ci = !c.caseSensitive;
		switch(c.comparator)
		{
			case 0:
				return value == null ? actual == null : equal(actual, value, ci);
			case 1:
				return value == null ? actual != null : actual != null && !equal(actual, value, ci);
			case 2:
			case 3:
			{
				if(value == null)
				{
					return c.comparator == 2 ? actual == null : actual != null;
				}
				if(actual == null)
				{
					return false;
				}
				boolean like = wildcard(String.valueOf(value)).matcher(String.valueOf(actual)).matches();
				return c.comparator == 2 ? like : !like;
			}
			case 4:
				return actual != null && value != null && compare(actual, value) >= 0;
			case 5:
				return actual != null && value != null && compare(actual, value) > 0;
			case 6:
				return actual != null && value != null && compare(actual, value) < 0;
			case 7:
				return actual != null && value != null && compare(actual, value) <= 0;
			case 8:
			case 9:
			{
				List<Object> list = Criteria.values(value);
				if(list.isEmpty())
				{
					return c.comparator == 9;
				}
				if(actual == null)
				{
					return false;
				}
				boolean in = false;
				for(Object v : list)
				{
					if(equal(actual, v, ci))
					{
						in = true;
						break;
					}
				}
				return c.comparator == 8 ? in : !in;
			}
			case 10:
			case 12:
			{
				if(actual == null || value == null)
				{
					return false;
				}
				String a = String.valueOf(actual);
				String v = String.valueOf(value);
				if(ci)
				{
					a = a.toLowerCase(Locale.ROOT);
					v = v.toLowerCase(Locale.ROOT);
				}
				return c.comparator == 10 ? a.startsWith(v) : a.contains(v);
			}
			default:
				throw new IllegalArgumentException("Unsupported comparator " + c.comparator + " in " + c);
		}
	}

	private static Pattern wildcard(String pattern)
	{
		StringBuilder regex = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for(int i = 0; i < parts.length; i++)
		{
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	private static boolean equal(Object a, Object b, boolean ci)
	{
		if(a == null || b == null)
		{
			return false;
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if(na != null && nb != null && (a instanceof Number || b instanceof Number))
		{
			return na.compareTo(nb) == 0;
		}
		String sa = String.valueOf(a);
		String sb = String.valueOf(b);
		return ci || a instanceof Boolean || b instanceof Boolean ? sa.equalsIgnoreCase(sb) : sa.equals(sb);
	}

	/**
	 * Orders two values: numbers by value, other Comparables of one class naturally, the rest by
	 * their text; null first.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int compare(Object a, Object b)
	{
		if(a == null || b == null)
		{
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if(na != null && nb != null && (a instanceof Number || b instanceof Number))
		{
			return na.compareTo(nb);
		}
		if(a instanceof Comparable && a.getClass() == b.getClass())
		{
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static BigDecimal number(Object v)
	{
		try
		{
			if(v instanceof BigDecimal)
			{
				return (BigDecimal) v;
			}
			if(v instanceof Number || v instanceof String)
			{
				return new BigDecimal(v.toString().trim());
			}
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		return null;
	}

	/**
	 * Sorts rows in memory by the sort columns' names.
	 */
	public static void sort(List<Row> rows, final SortColumn[] sortColumns)
	{
		rows.sort((a, b) -> {
			for(SortColumn sc : sortColumns)
			{
				int c = compare(a.get(sc.column.columnName), b.get(sc.column.columnName));
				if(c != 0)
				{
					return sc.ascending ? c : -c;
				}
			}
			return 0;
		});
	}

	/**
	 * True when the candidate, a row of the given table (or alias) of the join, is joined to
	 * fromRow, a row of the join's other side, by every column pair.
	 */
	public static boolean related(Row candidate, String table, Row fromRow, Join join)
	{
		boolean candidateIsReferenced = table.equalsIgnoreCase(join.referencedTableAlias) || table.equalsIgnoreCase(join.referencedTableName);
		String[] candidateCols = candidateIsReferenced ? join.referencedTableColumns : join.baseTableColumns;
		String[] fromCols = candidateIsReferenced ? join.baseTableColumns : join.referencedTableColumns;
		if(candidateCols.length == 0)
		{
			return false;
		}
		for(int i = 0; i < candidateCols.length; i++)
		{
			if(!equal(candidate.get(candidateCols[i]), fromRow.get(fromCols[i]), false))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Equality of two stored values as the criteria compare them (numbers by value).
	 */
	public static boolean sameValue(Object a, Object b)
	{
		return a == null ? b == null : equal(a, b, false);
	}
}

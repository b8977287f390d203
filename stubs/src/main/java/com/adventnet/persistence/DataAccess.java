// Stand-in for the persistence framework's DataAccess: reads queries into DataObjects and writes DataObjects, UpdateQueries and deletes on H2, inside the thread's transaction when one is open.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableInfo;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;

/**
 * Reads and writes. A read splits each result row into one Row per table (or alias) of the query,
 * keeps the first Row of each distinct key (the primary key when it is selected, otherwise all
 * selected values) and leaves out the empty side of a LEFT join. A write of a DataObject deletes
 * (child tables first), inserts (rows that others refer to first: generated-key placeholders and
 * foreign keys), then updates, in one transaction; generated keys are drawn from their sequences
 * and written back into the same Row objects. After a write the cache drops the entries read
 * from the tables written.
 */
public class DataAccess
{
	private static Logger logger = Logger.getLogger(DataAccess.class.getName());

	private interface Work<T>
	{
		T run(Connection conn) throws SQLException, DataAccessException;
	}

	private static <T> T run(Work<T> work, boolean write) throws DataAccessException
	{
		Connection tx = UserTransaction.current();
		try
		{
			if(tx != null)
			{
				return work.run(tx);
			}
			try(Connection conn = RelationalAPI.getInstance().getConnection())
			{
				if(!write)
				{
					return work.run(conn);
				}
				conn.setAutoCommit(false);
				try
				{
					T result = work.run(conn);
					conn.commit();
					return result;
				}
				catch(SQLException | DataAccessException | RuntimeException e)
				{
					conn.rollback();
					throw e;
				}
			}
		}
		catch(SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
		catch(IllegalArgumentException | UnsupportedOperationException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public static DataObject constructDataObject()
	{
		return new DataObject();
	}

	/**
	 * All columns of the table's rows that match the criteria (null: every row).
	 */
	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		final DataObject dataObject = new DataObject();
		run(conn -> {
			SQLGenerator.Built built = SQLGenerator.select(query, false);
			logger.log(Level.FINEST, "{0} {1}", new Object[] {built.sql, built.params});
			int n = built.items.size();
			TableInfo[] infos = new TableInfo[n];
			LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
			for(int i = 0; i < n; i++)
			{
				SQLGenerator.Item item = built.items.get(i);
				infos[i] = TableInfo.get(item.table);
				groups.computeIfAbsent(item.alias.toUpperCase(Locale.ROOT), k -> new ArrayList<Integer>()).add(i);
			}
			Map<String, Map<List<Object>, Row>> seen = new HashMap<String, Map<List<Object>, Row>>();
			try(PreparedStatement ps = prepare(conn, built.sql, built.params); ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					Object[] values = new Object[n];
					for(int i = 0; i < n; i++)
					{
						SQLGenerator.Item item = built.items.get(i);
						values[i] = item.aggregate || infos[i] == null ? TableInfo.readAny(rs, i + 1) : infos[i].read(rs, i + 1, item.key);
					}
					for(Map.Entry<String, List<Integer>> g : groups.entrySet())
					{
						List<Integer> idx = g.getValue();
						SQLGenerator.Item first = built.items.get(idx.get(0));
						TableInfo info = infos[idx.get(0)];
						Map<String, Object> rowValues = new LinkedHashMap<String, Object>();
						boolean allNull = true;
						for(int i : idx)
						{
							rowValues.put(built.items.get(i).key, values[i]);
							allNull &= values[i] == null;
						}
						if(allNull && first.outer)
						{
							continue;
						}
						List<Object> key = new ArrayList<Object>();
						if(info != null && !info.getPrimaryKey().isEmpty() && rowValues.keySet().containsAll(info.getPrimaryKey()))
						{
							for(String col : info.getPrimaryKey())
							{
								key.add(rowValues.get(col));
							}
						}
						else
						{
							key.addAll(rowValues.values());
						}
						Map<List<Object>, Row> seenRows = seen.computeIfAbsent(g.getKey(), k -> new HashMap<List<Object>, Row>());
						if(seenRows.containsKey(key))
						{
							continue;
						}
						Row row = new Row(first.table, info);
						row.values.putAll(rowValues);
						row.markStored();
						seenRows.put(key, row);
						dataObject.addFetched(first.alias, row);
					}
				}
			}
			return null;
		}, false);
		return dataObject;
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException
	{
		return update(dataObject);
	}

	/**
	 * Writes the pending deletes, inserts and updates.
	 */
	public static DataObject update(final DataObject dataObject) throws DataAccessException
	{
		final List<Row> inserts = insertOrder(new ArrayList<Row>(dataObject.added));
		final List<Row> updates = new ArrayList<Row>(dataObject.updated);
		final List<Row> deletes = deleteOrder(new ArrayList<Row>(dataObject.deleted));
		run(conn -> {
			for(Row row : deletes)
			{
				delete(conn, row);
			}
			for(Row row : inserts)
			{
				insert(conn, row);
			}
			for(Row row : updates)
			{
				updateRow(conn, row);
			}
			return null;
		}, true);
		for(Row row : inserts)
		{
			row.markStored();
		}
		List<String> written = new ArrayList<String>();
		for(Row row : updates)
		{
			row.markStored();
			written.add(row.tableName());
		}
		for(Row row : inserts)
		{
			written.add(row.tableName());
		}
		for(Row row : deletes)
		{
			written.add(row.tableName());
		}
		written(written);
		dataObject.clearPending();
		return dataObject;
	}

	/**
	 * Draws the generated keys of the rows that still hold placeholders and puts them into the
	 * rows, without writing the rows.
	 */
	public static DataObject fillGeneratedValues(final DataObject dataObject) throws DataAccessException
	{
		run(conn -> {
			for(Row row : dataObject.allRows())
			{
				for(Map.Entry<String, Object> e : row.values.entrySet())
				{
					if(e.getValue() instanceof PendingKey)
					{
						e.setValue(((PendingKey) e.getValue()).resolve(conn));
					}
				}
			}
			return null;
		}, true);
		return dataObject;
	}

	public static int update(final UpdateQuery updateQuery) throws DataAccessException
	{
		int count = run(conn -> {
			SQLGenerator.Built built = SQLGenerator.update(updateQuery);
			try(PreparedStatement ps = prepare(conn, built.sql, built.params))
			{
				return ps.executeUpdate();
			}
		}, true);
		written(List.of(((UpdateQueryImpl) updateQuery).getTableName()));
		return count;
	}

	/**
	 * Deletes the rows of the criteria's table that match it.
	 */
	public static int delete(final Criteria criteria) throws DataAccessException
	{
		int count = run(conn -> {
			SQLGenerator.Built built = SQLGenerator.delete(criteria);
			try(PreparedStatement ps = prepare(conn, built.sql, built.params))
			{
				return ps.executeUpdate();
			}
		}, true);
		written(List.of(SQLGenerator.tableOf(criteria)));
		return count;
	}

	/**
	 * Drops the cache entries read from the tables; inside a transaction they are dropped again
	 * when it ends, since another thread may cache the old rows before the commit.
	 */
	private static void written(List<String> tables)
	{
		CacheManager.tablesWritten(tables);
		UserTransaction.written(tables);
	}

	private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement(sql);
		for(int i = 0; i < params.size(); i++)
		{
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	private static String q(String name)
	{
		return "\"" + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
	}

	private static TableInfo table(Row row) throws DataAccessException
	{
		TableInfo info = row.info();
		if(info == null)
		{
			throw new DataAccessException("Unknown table " + row.tableName());
		}
		return info;
	}

	private static Object dbValue(Connection conn, TableInfo info, String column, Object value) throws SQLException
	{
		Object v = value instanceof PendingKey ? ((PendingKey) value).resolve(conn) : value;
		return info.toDB(column, v);
	}

	private static void insert(Connection conn, Row row) throws SQLException, DataAccessException
	{
		TableInfo info = table(row);
		List<String> cols = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		for(Map.Entry<String, Object> e : row.values.entrySet())
		{
			if(e.getValue() == null && !row.changed.contains(e.getKey()))
			{
				continue;
			}
			String col = info.column(e.getKey());
			if(col == null)
			{
				throw new DataAccessException("Table " + row.tableName() + " has no column " + e.getKey());
			}
			cols.add(q(col));
			params.add(dbValue(conn, info, col, e.getValue()));
		}
		String marks = String.join(", ", java.util.Collections.nCopies(cols.size(), "?"));
		String sql = cols.isEmpty() ? "INSERT INTO " + q(info.getName()) + " DEFAULT VALUES" : "INSERT INTO " + q(info.getName()) + " (" + String.join(", ", cols) + ") VALUES (" + marks + ")";
		try(PreparedStatement ps = prepare(conn, sql, params))
		{
			ps.executeUpdate();
		}
	}

	private static void updateRow(Connection conn, Row row) throws SQLException, DataAccessException
	{
		TableInfo info = table(row);
		if(row.changed.isEmpty())
		{
			return;
		}
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(q(info.getName())).append(" SET ");
		boolean first = true;
		for(String key : row.changed)
		{
			String col = info.column(key);
			if(col == null)
			{
				throw new DataAccessException("Table " + row.tableName() + " has no column " + key);
			}
			sql.append(first ? "" : ", ").append(q(col)).append(" = ?");
			params.add(dbValue(conn, info, col, row.values.get(key)));
			first = false;
		}
		where(conn, info, row, sql, params);
		try(PreparedStatement ps = prepare(conn, sql.toString(), params))
		{
			ps.executeUpdate();
		}
	}

	private static void delete(Connection conn, Row row) throws SQLException, DataAccessException
	{
		TableInfo info = table(row);
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(q(info.getName()));
		List<Object> params = new ArrayList<Object>();
		where(conn, info, row, sql, params);
		try(PreparedStatement ps = prepare(conn, sql.toString(), params))
		{
			ps.executeUpdate();
		}
	}

	/**
	 * WHERE by the stored primary key; by the current key for a row never read; without a key,
	 * by every stored value.
	 */
	private static void where(Connection conn, TableInfo info, Row row, StringBuilder sql, List<Object> params) throws SQLException, DataAccessException
	{
		Map<String, Object> key = new LinkedHashMap<String, Object>();
		if(row.stored != null)
		{
			key.putAll(row.stored);
		}
		else if(!info.getPrimaryKey().isEmpty())
		{
			for(String col : info.getPrimaryKey())
			{
				key.put(col, row.values.get(col));
			}
		}
		if(key.isEmpty() || (row.stored == null && key.containsValue(null)))
		{
			throw new DataAccessException("The " + row.tableName() + " row has no primary key value to write by: " + row);
		}
		sql.append(" WHERE ");
		boolean first = true;
		for(Map.Entry<String, Object> e : key.entrySet())
		{
			String col = info.column(e.getKey());
			if(col == null)
			{
				continue;
			}
			sql.append(first ? "" : " AND ").append(q(col));
			if(e.getValue() == null)
			{
				sql.append(" IS NULL");
			}
			else
			{
				sql.append(" = ?");
				params.add(dbValue(conn, info, col, e.getValue()));
			}
			first = false;
		}
	}

	/**
	 * Inserts in addRow order, except that a row comes after the rows whose generated key it holds
	 * and after rows of the tables its foreign keys refer to.
	 */
	private static List<Row> insertOrder(List<Row> rows)
	{
		List<Row> order = new ArrayList<Row>();
		Map<Row, Boolean> state = new IdentityHashMap<Row, Boolean>();
		for(Row row : rows)
		{
			visitInsert(row, rows, state, order);
		}
		return order;
	}

	private static void visitInsert(Row row, List<Row> rows, Map<Row, Boolean> state, List<Row> order)
	{
		if(state.containsKey(row))
		{
			return;
		}
		state.put(row, Boolean.FALSE);
		TableInfo info = row.info();
		for(Row other : rows)
		{
			if(other == row || state.containsKey(other))
			{
				continue;
			}
			boolean dependsOn = info != null && other.info() != null && info.getParents().contains(other.info().getName());
			for(Object v : row.values.values())
			{
				dependsOn |= v instanceof PendingKey && ((PendingKey) v).owner == other;
			}
			if(dependsOn)
			{
				visitInsert(other, rows, state, order);
			}
		}
		state.put(row, Boolean.TRUE);
		order.add(row);
	}

	/**
	 * Rows of tables that refer to other deleted rows' tables go first.
	 */
	private static List<Row> deleteOrder(List<Row> rows)
	{
		List<Row> order = new ArrayList<Row>();
		Map<Row, Boolean> state = new IdentityHashMap<Row, Boolean>();
		for(Row row : rows)
		{
			visitDelete(row, rows, state, order);
		}
		return order;
	}

	private static void visitDelete(Row row, List<Row> rows, Map<Row, Boolean> state, List<Row> order)
	{
		if(state.containsKey(row))
		{
			return;
		}
		state.put(row, Boolean.FALSE);
		for(Row other : rows)
		{
			if(other != row && !state.containsKey(other) && other.info() != null && row.info() != null && other.info().getParents().contains(row.info().getName()))
			{
				visitDelete(other, rows, state, order);
			}
		}
		order.add(row);
	}
}

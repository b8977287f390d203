// Stand-in for the persistence framework's DataObject: rows grouped per table (or query alias), searched in memory, with the inserts, updates and deletes that DataAccess writes.
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.adventnet.db.api.TableInfo;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SortColumn;

/**
 * Rows per table name, or per alias for rows read through an aliased join; names match
 * case-insensitively and rows keep their query order. addRow, updateRow / set / updateBlindly and
 * deleteRow / deleteRows record what DataAccess.update (or add) writes; merge carries those
 * records along. Reading a table that holds no rows gives null (getRow, getFirstRow, values) or
 * an empty iterator.
 */
public class DataObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	final LinkedHashSet<Row> added = new LinkedHashSet<Row>();
	final LinkedHashSet<Row> updated = new LinkedHashSet<Row>();
	final LinkedHashSet<Row> deleted = new LinkedHashSet<Row>();

	private List<Row> list(String tableName)
	{
		List<Row> rows = tableName == null ? null : tables.get(tableName.toUpperCase(Locale.ROOT));
		return rows == null ? new ArrayList<Row>() : rows;
	}

	private List<Row> listForAdd(String tableName)
	{
		String key = tableName.toUpperCase(Locale.ROOT);
		List<Row> rows = tables.get(key);
		if(rows == null)
		{
			rows = new ArrayList<Row>();
			tables.put(key, rows);
			names.put(key, tableName);
		}
		return rows;
	}

	/**
	 * The table or alias names that hold rows, as first written (for Do2XmlConverter).
	 */
	public List<String> getTableNames()
	{
		List<String> result = new ArrayList<String>();
		for(Map.Entry<String, List<Row>> e : tables.entrySet())
		{
			if(!e.getValue().isEmpty())
			{
				result.add(names.get(e.getKey()));
			}
		}
		return result;
	}

	/**
	 * Adds a row read from the database (no pending operation).
	 */
	void addFetched(String tableName, Row row)
	{
		listForAdd(tableName).add(row);
	}

	List<Row> allRows()
	{
		List<Row> rows = new ArrayList<Row>();
		for(List<Row> l : tables.values())
		{
			rows.addAll(l);
		}
		return rows;
	}

	private static boolean containsRow(List<Row> rows, Row row)
	{
		for(Row r : rows)
		{
			if(r == row)
			{
				return true;
			}
		}
		return false;
	}

	private List<Row> holderOf(Row row)
	{
		for(List<Row> rows : tables.values())
		{
			if(containsRow(rows, row))
			{
				return rows;
			}
		}
		return null;
	}

	public boolean containsTable(String tableName)
	{
		return !list(tableName).isEmpty();
	}

	public boolean isEmpty()
	{
		for(List<Row> rows : tables.values())
		{
			if(!rows.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	public int size(String tableName)
	{
		return list(tableName).size();
	}

	public Iterator<Row> getRows(String tableName)
	{
		return new ArrayList<Row>(list(tableName)).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria)
	{
		List<Row> result = new ArrayList<Row>();
		for(Row row : list(tableName))
		{
			if(SQLGenerator.matches(criteria, row))
			{
				result.add(row);
			}
		}
		return result.iterator();
	}

	public Row getRow(String tableName)
	{
		List<Row> rows = list(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		for(Row row : list(tableName))
		{
			if(SQLGenerator.matches(criteria, row))
			{
				return row;
			}
		}
		return null;
	}

	/**
	 * The first row of the table joined to fromRow (a row of the join's other table) by the
	 * join's column pairs, or null.
	 */
	public Row getRow(String tableName, Row fromRow, Join join)
	{
		for(Row row : list(tableName))
		{
			if(SQLGenerator.related(row, tableName, fromRow, join))
			{
				return row;
			}
		}
		return null;
	}

	public Row getFirstRow(String tableName)
	{
		return getRow(tableName);
	}

	public Object getFirstValue(String tableName, String columnName)
	{
		Row row = getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria)
	{
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	/**
	 * Adds a new row, to be inserted. Each generated key column it leaves empty gets a
	 * placeholder, which may be copied into other rows before the write.
	 */
	public void addRow(Row row)
	{
		List<Row> rows = listForAdd(row.tableName());
		if(containsRow(rows, row))
		{
			return;
		}
		TableInfo info = row.info();
		if(info != null)
		{
			for(String col : info.getGeneratedColumns())
			{
				if(row.values.get(col) == null)
				{
					row.values.put(col, new PendingKey(row, col, info.getSequence(col)));
				}
			}
		}
		rows.add(row);
		deleted.remove(row);
		added.add(row);
	}

	/**
	 * Marks the row as changed. A row that this DataObject does not hold replaces the row of the
	 * same primary key, or is added as a row to update.
	 */
	public void updateRow(Row row)
	{
		if(added.contains(row))
		{
			return;
		}
		if(holderOf(row) == null)
		{
			List<Row> rows = listForAdd(row.tableName());
			Row same = findByKey(rows, row);
			if(same != null)
			{
				rows.set(rows.indexOf(same), row);
				if(row.stored == null)
				{
					row.stored = same.stored;
				}
				updated.remove(same);
				if(added.remove(same))
				{
					added.add(row);
					return;
				}
			}
			else
			{
				rows.add(row);
			}
		}
		updated.add(row);
	}

	/**
	 * An update of a row that was not read, by its primary key.
	 */
	public void updateBlindly(Row row)
	{
		updateRow(row);
	}

	public void deleteRow(Row row)
	{
		List<Row> rows = holderOf(row);
		if(rows != null)
		{
			rows.remove(rows.indexOf(row));
		}
		if(added.remove(row))
		{
			return;
		}
		updated.remove(row);
		deleted.add(row);
	}

	public void deleteRows(String tableName, Criteria criteria)
	{
		Iterator<Row> it = getRows(tableName, criteria);
		while(it.hasNext())
		{
			deleteRow(it.next());
		}
	}

	/**
	 * Sets the column on every row of the table and marks each row changed.
	 */
	public void set(String tableName, String columnName, Object value)
	{
		for(Row row : new ArrayList<Row>(list(tableName)))
		{
			row.set(columnName, value);
			updateRow(row);
		}
	}

	/**
	 * Copies the other DataObject's rows, with their pending inserts, updates and deletes, into
	 * this one. A row of the same primary key as one held here replaces it only when it has a
	 * pending change.
	 */
	public void merge(DataObject other)
	{
		if(other == null || other == this)
		{
			return;
		}
		for(Map.Entry<String, List<Row>> e : other.tables.entrySet())
		{
			String name = other.names.get(e.getKey());
			for(Row row : e.getValue())
			{
				List<Row> rows = listForAdd(name);
				if(containsRow(rows, row))
				{
					carry(other, row);
					continue;
				}
				Row same = other.added.contains(row) ? null : findByKey(rows, row);
				if(same != null)
				{
					if(other.updated.contains(row))
					{
						rows.set(rows.indexOf(same), row);
						updated.remove(same);
						updated.add(row);
					}
					continue;
				}
				rows.add(row);
				carry(other, row);
			}
		}
		for(Row row : other.deleted)
		{
			List<Row> rows = holderOf(row);
			if(rows != null)
			{
				rows.remove(rows.indexOf(row));
			}
			added.remove(row);
			updated.remove(row);
			deleted.add(row);
		}
	}

	private void carry(DataObject other, Row row)
	{
		if(other.added.contains(row))
		{
			added.add(row);
		}
		else if(other.updated.contains(row))
		{
			updated.add(row);
		}
	}

	/**
	 * The held row with the probe's primary key; when the probe's key is not set, the row whose
	 * values equal every column set on the probe.
	 */
	public Row findRow(Row probe)
	{
		List<Row> rows = list(probe.tableName());
		Row same = findByKey(rows, probe);
		if(same != null || hasKey(probe))
		{
			return same;
		}
		if(probe.changed.isEmpty())
		{
			return null;
		}
		for(Row row : rows)
		{
			boolean match = true;
			for(String col : probe.changed)
			{
				if(!SQLGenerator.sameValue(row.get(col), probe.get(col)))
				{
					match = false;
					break;
				}
			}
			if(match)
			{
				return row;
			}
		}
		return null;
	}

	private static boolean hasKey(Row row)
	{
		TableInfo info = row.info();
		if(info == null || info.getPrimaryKey().isEmpty())
		{
			return false;
		}
		for(String col : info.getPrimaryKey())
		{
			Object v = row.values.get(col);
			if(v == null || v instanceof PendingKey && ((PendingKey) v).value() == null)
			{
				return false;
			}
		}
		return true;
	}

	private static Row findByKey(List<Row> rows, Row probe)
	{
		if(!hasKey(probe))
		{
			return null;
		}
		List<String> pk = probe.info().getPrimaryKey();
		for(Row row : rows)
		{
			if(row == probe || row.info() == null || !row.info().getName().equals(probe.info().getName()))
			{
				continue;
			}
			boolean match = true;
			for(String col : pk)
			{
				if(!SQLGenerator.sameValue(row.get(col), probe.get(col)))
				{
					match = false;
					break;
				}
			}
			if(match)
			{
				return row;
			}
		}
		return null;
	}

	public void sortRows(String tableName, SortColumn[] sortColumns)
	{
		List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
		if(rows != null)
		{
			SQLGenerator.sort(rows, sortColumns);
		}
	}

	/**
	 * After a write nothing is pending.
	 */
	void clearPending()
	{
		added.clear();
		updated.clear();
		deleted.clear();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("DataObject{");
		for(Map.Entry<String, List<Row>> e : tables.entrySet())
		{
			if(!e.getValue().isEmpty())
			{
				sb.append(names.get(e.getKey())).append('=').append(e.getValue()).append(' ');
			}
		}
		return sb.append('}').toString();
	}
}

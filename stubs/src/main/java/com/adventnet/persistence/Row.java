// Stand-in for the persistence framework's Row: the column values of one table row, with the changes made to it since it was read or saved.
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.adventnet.db.api.TableInfo;

/**
 * A row of a table. Column names are matched case-insensitively. A new Row holds the literal
 * defaults of its table's columns; a Row read by a query holds the selected columns only (other
 * columns read as null). set() converts the value to the column's Java type (Long for BIGINT,
 * Integer for INTEGER, Double for DOUBLE, Boolean for BOOLEAN/BOOLSTR, Timestamp for TIMESTAMP)
 * where it can.
 */
public class Row implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private transient TableInfo info;
	private transient boolean infoRead;
	final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
	final Set<String> changed = new LinkedHashSet<String>();
	/** The key (or, without one, all) values as stored; null for a row never stored. */
	Map<String, Object> stored;

	/**
	 * A new row of the table, holding the columns' defaults, and a placeholder in each generated
	 * key column, which may be copied into other rows before the row is added and written.
	 */
	public Row(String tableName)
	{
		this.tableName = tableName;
		TableInfo ti = info();
		if(ti != null)
		{
			for(String col : ti.getColumns())
			{
				values.put(col, ti.getDefault(col));
			}
			for(String col : ti.getGeneratedColumns())
			{
				values.put(col, new PendingKey(this, col, ti.getSequence(col)));
			}
		}
	}

	/**
	 * A row read from the database, filled by the reader.
	 */
	Row(String tableName, TableInfo info)
	{
		this.tableName = tableName;
		this.info = info;
		this.infoRead = true;
	}

	TableInfo info()
	{
		if(!infoRead)
		{
			info = TableInfo.get(tableName);
			infoRead = true;
		}
		return info;
	}

	String tableName()
	{
		return tableName;
	}

	private static String key(String column)
	{
		return column.toUpperCase(Locale.ROOT);
	}

	public Object get(String columnName)
	{
		Object v = values.get(key(columnName));
		if(v instanceof PendingKey && ((PendingKey) v).value() != null)
		{
			return ((PendingKey) v).value();
		}
		return v;
	}

	public void set(String columnName, Object value)
	{
		String key = key(columnName);
		Object v = value;
		TableInfo ti = info();
		if(ti != null && !(v instanceof PendingKey))
		{
			v = ti.toJava(key, v);
		}
		values.put(key, v);
		changed.add(key);
	}

	public Long getLong(String columnName)
	{
		Object v = get(columnName);
		if(v == null || v instanceof Long)
		{
			return (Long) v;
		}
		if(v instanceof Number)
		{
			return Long.valueOf(((Number) v).longValue());
		}
		if(v instanceof String)
		{
			return Long.valueOf(((String) v).trim());
		}
		throw new ClassCastException(tableName + "." + columnName + " holds " + v + ", not a number");
	}

	/**
	 * The value of the column at the 1-based position in the table's column order.
	 */
	public Long getLong(int columnIndex)
	{
		return getLong(getColumns().get(columnIndex - 1));
	}

	public String getString(String columnName)
	{
		Object v = get(columnName);
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String columnName)
	{
		Object v = get(columnName);
		if(v == null || v instanceof Boolean)
		{
			return (Boolean) v;
		}
		if(v instanceof Number)
		{
			return Boolean.valueOf(((Number) v).intValue() != 0);
		}
		return Boolean.valueOf(v.toString().trim());
	}

	public Double getDouble(String columnName)
	{
		Object v = get(columnName);
		if(v == null || v instanceof Double)
		{
			return (Double) v;
		}
		if(v instanceof Number)
		{
			return Double.valueOf(((Number) v).doubleValue());
		}
		return Double.valueOf(v.toString().trim());
	}

	/**
	 * The table's column names in table order (upper-case, as the database names them).
	 */
	public List<String> getColumns()
	{
		TableInfo ti = info();
		return ti != null ? new ArrayList<String>(ti.getColumns()) : new ArrayList<String>(values.keySet());
	}

	/**
	 * After a write: generated values replace their placeholders, the key is remembered for later
	 * updates and deletes, and no change is pending.
	 */
	void markStored()
	{
		for(Map.Entry<String, Object> e : values.entrySet())
		{
			if(e.getValue() instanceof PendingKey && ((PendingKey) e.getValue()).value() != null)
			{
				e.setValue(((PendingKey) e.getValue()).value());
			}
		}
		stored = new HashMap<String, Object>();
		TableInfo ti = info();
		List<String> pk = ti == null ? null : ti.getPrimaryKey();
		if(pk != null && !pk.isEmpty() && values.keySet().containsAll(pk))
		{
			for(String col : pk)
			{
				stored.put(col, values.get(col));
			}
		}
		else
		{
			stored.putAll(values);
		}
		changed.clear();
	}

	public String toString()
	{
		return tableName + values;
	}
}

// Stand-in for the framework's table dictionary: reads a table's columns, types, defaults, primary key, generated keys and parent tables from H2's INFORMATION_SCHEMA.
package com.adventnet.db.api;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the persistence stand-in knows of a table, read once from the database (conf/schema.sql
 * states the conventions): columns in order with their types and literal defaults, the primary
 * key, the generated columns (DEFAULT NEXT VALUE FOR a sequence) and the tables it refers to.
 * A column of the domain BOOLSTR holds 'true'/'false' and reads as a Boolean.
 * Values are converted here between the Java types the code uses and the column types.
 */
public final class TableInfo
{
	private static Logger logger = Logger.getLogger(TableInfo.class.getName());

	private static final Map<String, TableInfo> CACHE = new ConcurrentHashMap<String, TableInfo>();

	private static final Pattern SEQUENCE_DEFAULT = Pattern.compile("NEXT VALUE FOR (?:\"?([A-Za-z0-9_]+)\"?\\.)?\"?([A-Za-z0-9_]+)\"?", Pattern.CASE_INSENSITIVE);

	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d*)?([eE][-+]?\\d+)?");

	enum Kind { LONG, INT, DOUBLE, DECIMAL, BOOLEAN, BOOLSTR, STRING, TIMESTAMP, DATE, BINARY, OTHER }

	private final String name;
	private final List<String> columns = new ArrayList<String>();
	private final Map<String, Kind> kinds = new HashMap<String, Kind>();
	private final Map<String, Object> defaults = new HashMap<String, Object>();
	private final Map<String, String> sequences = new HashMap<String, String>();
	private final List<String> primaryKey = new ArrayList<String>();
	private final Set<String> parents = new LinkedHashSet<String>();

	private TableInfo(String name)
	{
		this.name = name;
	}

	/**
	 * The table's description, or null when the database has no such table.
	 */
	public static TableInfo get(String tableName)
	{
		if(tableName == null)
		{
			return null;
		}
		String key = tableName.toUpperCase(Locale.ROOT);
		TableInfo info = CACHE.get(key);
		if(info == null)
		{
			try(Connection conn = RelationalAPI.getInstance().getConnection())
			{
				info = load(conn, key);
			}
			catch(SQLException e)
			{
				logger.log(Level.WARNING, "Cannot read the definition of table " + tableName, e);
				return null;
			}
			if(info != null)
			{
				CACHE.put(key, info);
			}
		}
		return info;
	}

	/**
	 * As get(String), on the given connection (used while the database opens).
	 */
	static TableInfo get(Connection conn, String tableName) throws SQLException
	{
		String key = tableName.toUpperCase(Locale.ROOT);
		TableInfo info = CACHE.get(key);
		if(info == null)
		{
			info = load(conn, key);
			if(info != null)
			{
				CACHE.put(key, info);
			}
		}
		return info;
	}

	private static TableInfo load(Connection conn, String key) throws SQLException
	{
		TableInfo info = null;
		try(PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, COLUMN_DEFAULT, DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION"))
		{
			ps.setString(1, key);
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					if(info == null)
					{
						info = new TableInfo(key);
					}
					String column = rs.getString(1);
					Kind kind = kindOf(rs.getString(2), rs.getString(4));
					info.columns.add(column);
					info.kinds.put(column, kind);
					String def = rs.getString(3);
					if(def != null)
					{
						Matcher m = SEQUENCE_DEFAULT.matcher(def.trim());
						if(m.matches())
						{
							info.sequences.put(column, (m.group(1) == null ? "" : "\"" + m.group(1) + "\".") + "\"" + m.group(2) + "\"");
						}
						else
						{
							info.defaults.put(column, literal(kind, def.trim()));
						}
					}
				}
			}
		}
		if(info == null)
		{
			return null;
		}
		try(PreparedStatement ps = conn.prepareStatement("SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_SCHEMA = C.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME WHERE C.TABLE_SCHEMA = CURRENT_SCHEMA AND C.TABLE_NAME = ? AND C.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY K.ORDINAL_POSITION"))
		{
			ps.setString(1, key);
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					info.primaryKey.add(rs.getString(1));
				}
			}
		}
		try(PreparedStatement ps = conn.prepareStatement("SELECT P.TABLE_NAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS F ON F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS P ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND P.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME WHERE F.TABLE_SCHEMA = CURRENT_SCHEMA AND F.TABLE_NAME = ?"))
		{
			ps.setString(1, key);
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					if(!key.equals(rs.getString(1)))
					{
						info.parents.add(rs.getString(1));
					}
				}
			}
		}
		return info;
	}

	private static Kind kindOf(String dataType, String domain)
	{
		if("BOOLSTR".equalsIgnoreCase(domain))
		{
			return Kind.BOOLSTR;
		}
		String type = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
		switch(type)
		{
			case "BIGINT": return Kind.LONG;
			case "INTEGER": case "SMALLINT": case "TINYINT": return Kind.INT;
			case "DOUBLE PRECISION": case "REAL": case "FLOAT": case "DECFLOAT": return Kind.DOUBLE;
			case "NUMERIC": case "DECIMAL": return Kind.DECIMAL;
			case "BOOLEAN": return Kind.BOOLEAN;
			case "CHARACTER VARYING": case "CHARACTER": case "VARCHAR_IGNORECASE": case "CHARACTER LARGE OBJECT": return Kind.STRING;
			case "TIMESTAMP": case "TIMESTAMP WITH TIME ZONE": return Kind.TIMESTAMP;
			case "DATE": return Kind.DATE;
			case "BINARY": case "BINARY VARYING": case "BINARY LARGE OBJECT": return Kind.BINARY;
			default: return Kind.OTHER;
		}
	}

	/**
	 * A literal DEFAULT becomes the value of a new Row; an expression (CURRENT_TIMESTAMP ...) is
	 * left to the database, so the Row holds null.
	 */
	private static Object literal(Kind kind, String def)
	{
		if(def.length() >= 2 && def.startsWith("'") && def.endsWith("'"))
		{
			return coerce(kind, def.substring(1, def.length() - 1).replace("''", "'"));
		}
		if(NUMBER.matcher(def).matches() || "TRUE".equalsIgnoreCase(def) || "FALSE".equalsIgnoreCase(def))
		{
			return coerce(kind, "TRUE".equalsIgnoreCase(def) || "FALSE".equalsIgnoreCase(def) ? Boolean.valueOf(def) : (Object) def);
		}
		return null;
	}

	/**
	 * The upper-case table name of the database.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The column names in table order.
	 */
	public List<String> getColumns()
	{
		return Collections.unmodifiableList(columns);
	}

	/**
	 * The column as the database names it, or null when the table has no such column.
	 */
	public String column(String columnName)
	{
		if(columnName == null)
		{
			return null;
		}
		String key = columnName.toUpperCase(Locale.ROOT);
		return kinds.containsKey(key) ? key : null;
	}

	public List<String> getPrimaryKey()
	{
		return Collections.unmodifiableList(primaryKey);
	}

	/**
	 * The sequence that generates the column (quoted, ready for NEXT VALUE FOR), or null.
	 */
	public String getSequence(String columnName)
	{
		String col = column(columnName);
		return col == null ? null : sequences.get(col);
	}

	public Set<String> getGeneratedColumns()
	{
		return Collections.unmodifiableSet(sequences.keySet());
	}

	/**
	 * The literal default of the column, null when none.
	 */
	public Object getDefault(String columnName)
	{
		String col = column(columnName);
		return col == null ? null : defaults.get(col);
	}

	/**
	 * The upper-case names of the tables this table's foreign keys refer to.
	 */
	public Set<String> getParents()
	{
		return Collections.unmodifiableSet(parents);
	}

	/**
	 * The value converted to the Java type of the column (Long for BIGINT, Integer for INTEGER,
	 * Double for DOUBLE, Boolean for BOOLEAN/BOOLSTR, Timestamp for TIMESTAMP). Values that do not
	 * convert are returned as they are.
	 */
	public Object toJava(String columnName, Object value)
	{
		String col = column(columnName);
		return col == null ? value : coerce(kinds.get(col), value);
	}

	/**
	 * The value to bind for the column: BOOLSTR columns take "true"/"false".
	 */
	public Object toDB(String columnName, Object value)
	{
		Object v = toJava(columnName, value);
		String col = column(columnName);
		if(col != null && kinds.get(col) == Kind.BOOLSTR && v instanceof Boolean)
		{
			return v.toString();
		}
		if(v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time) && !(v instanceof Timestamp))
		{
			return new Timestamp(((java.util.Date) v).getTime());
		}
		return v;
	}

	/**
	 * Reads the column's value from a result.
	 */
	public Object read(ResultSet rs, int index, String columnName) throws SQLException
	{
		String col = column(columnName);
		Kind kind = col == null ? Kind.OTHER : kinds.get(col);
		switch(kind)
		{
			case LONG:
			{
				long v = rs.getLong(index);
				return rs.wasNull() ? null : Long.valueOf(v);
			}
			case INT:
			{
				int v = rs.getInt(index);
				return rs.wasNull() ? null : Integer.valueOf(v);
			}
			case DOUBLE:
			{
				double v = rs.getDouble(index);
				return rs.wasNull() ? null : Double.valueOf(v);
			}
			case BOOLEAN:
			{
				boolean v = rs.getBoolean(index);
				return rs.wasNull() ? null : Boolean.valueOf(v);
			}
			case BOOLSTR:
				return coerce(Kind.BOOLEAN, rs.getString(index));
			case STRING:
				return rs.getString(index);
			case TIMESTAMP:
				return rs.getTimestamp(index);
			case DATE:
				return rs.getDate(index);
			case BINARY:
				return rs.getBytes(index);
			default:
				return readAny(rs, index);
		}
	}

	/**
	 * Reads a value of no known column (an aggregate, a raw query).
	 */
	public static Object readAny(ResultSet rs, int index) throws SQLException
	{
		Object v = rs.getObject(index);
		if(v instanceof java.sql.Clob)
		{
			return rs.getString(index);
		}
		if(v instanceof java.sql.Blob)
		{
			return rs.getBytes(index);
		}
		return v;
	}

	private static Object coerce(Kind kind, Object value)
	{
		if(value == null || kind == null)
		{
			return value;
		}
		try
		{
			switch(kind)
			{
				case LONG:
					if(value instanceof Long) return value;
					if(value instanceof Number) return Long.valueOf(((Number) value).longValue());
					if(value instanceof String) return Long.valueOf(new BigDecimal(((String) value).trim()).longValueExact());
					return value;
				case INT:
					if(value instanceof Integer) return value;
					if(value instanceof Number) return Integer.valueOf(((Number) value).intValue());
					if(value instanceof Boolean) return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
					if(value instanceof String) return Integer.valueOf(new BigDecimal(((String) value).trim()).intValueExact());
					return value;
				case DOUBLE:
					if(value instanceof Double) return value;
					if(value instanceof Number) return Double.valueOf(((Number) value).doubleValue());
					if(value instanceof String) return Double.valueOf(((String) value).trim());
					return value;
				case DECIMAL:
					if(value instanceof BigDecimal) return value;
					if(value instanceof Number || value instanceof String) return new BigDecimal(value.toString().trim());
					return value;
				case BOOLEAN:
				case BOOLSTR:
					if(value instanceof Boolean) return value;
					if(value instanceof Number) return Boolean.valueOf(((Number) value).intValue() != 0);
					if(value instanceof String)
					{
						String s = ((String) value).trim();
						if("true".equalsIgnoreCase(s) || "1".equals(s)) return Boolean.TRUE;
						if("false".equalsIgnoreCase(s) || "0".equals(s)) return Boolean.FALSE;
					}
					return value;
				case TIMESTAMP:
					if(value instanceof Timestamp) return value;
					if(value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
					if(value instanceof Long) return new Timestamp(((Long) value).longValue());
					return value;
				default:
					return value;
			}
		}
		catch(RuntimeException e)
		{
			return value;
		}
	}

	public String toString()
	{
		return name + columns + " PK" + primaryKey + " generated" + sequences.keySet();
	}
}

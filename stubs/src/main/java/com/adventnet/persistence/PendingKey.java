// Stand-in for the persistence framework's generated-value placeholder: stands in a generated key column of an unsaved Row until the key is drawn from the column's sequence.
package com.adventnet.persistence;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.adventnet.db.api.TableInfo;

/**
 * Put by new Row (and DataObject.addRow) into each generated key column left empty. The code
 * may copy it into other rows (foreign keys) before the write; the write (or fillGeneratedValues)
 * draws the value from the sequence once, and every row holding this placeholder then reads and
 * writes that value.
 */
final class PendingKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	final Row owner;
	final String column;
	private final String sequence;
	private Object value;

	PendingKey(Row owner, String column, String sequence)
	{
		this.owner = owner;
		this.column = column;
		this.sequence = sequence;
	}

	/**
	 * The generated value, null until it is drawn.
	 */
	Object value()
	{
		return value;
	}

	Object resolve(Connection conn) throws SQLException
	{
		if(value == null)
		{
			try(Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence))
			{
				rs.next();
				TableInfo info = owner.info();
				Object v = rs.getObject(1);
				value = info == null ? v : info.toJava(column, v);
			}
		}
		return value;
	}

	public String toString()
	{
		return value != null ? value.toString() : "<generated " + owner.tableName() + "." + column + ">";
	}
}

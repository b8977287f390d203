// Stand-in for the query framework's DataSet: a forward-only result of RelationalAPI.executeQuery over a JDBC ResultSet.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A query result read by position (1-based). close() closes the result and its statement;
 * DBUtilities.closeQuietly(DataSet) calls it.
 */
public class DataSet
{
	private final ResultSet resultSet;
	private final Statement statement;

	public DataSet(ResultSet resultSet, Statement statement)
	{
		this.resultSet = resultSet;
		this.statement = statement;
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public String getString(int index) throws SQLException
	{
		return resultSet.getString(index);
	}

	public int getInt(int index) throws SQLException
	{
		return resultSet.getInt(index);
	}

	public long getLong(int index) throws SQLException
	{
		return resultSet.getLong(index);
	}

	/**
	 * The value as a Long, null for SQL NULL.
	 */
	public Long getAsLong(int index) throws SQLException
	{
		long value = resultSet.getLong(index);
		return resultSet.wasNull() ? null : Long.valueOf(value);
	}

	public void close() throws SQLException
	{
		try
		{
			resultSet.close();
		}
		finally
		{
			statement.close();
		}
	}
}

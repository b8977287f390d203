package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;

/**
 * Small database helpers: rows of a table, one value or the values of one column, a JDBC
 * connection, and quiet closing of JDBC objects.
 */
public class DBUtilities
{
	private static Logger logger = Logger.getLogger(DBUtilities.class.getName());

	private static DBUtilities dbUtilities = new DBUtilities();

	public static DBUtilities getInstance()
	{
		return dbUtilities;
	}

	/**
	 * The rows of the table matching the criteria; a null criteria reads the whole table.
	 */
	public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria);
	}

	public DataObject getRows(SelectQuery query) throws DataAccessException
	{
		return DataAccess.get(query);
	}

	/**
	 * The column's value in the first matching row, or null when no row matches.
	 */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria).getFirstValue(tableName, columnName);
	}

	/**
	 * The column's values in the matching rows, in row order.
	 */
	public Vector<Object> getResultVector(String tableName, Criteria criteria, String columnName) throws DataAccessException
	{
		Vector<Object> values = new Vector<Object>();
		Iterator<Row> it = DataAccess.get(tableName, criteria).getRows(tableName);
		while(it.hasNext())
		{
			values.add(it.next().get(columnName));
		}
		return values;
	}

	/**
	 * A new JDBC connection; the caller closes it.
	 */
	public Connection getConnection() throws SQLException
	{
		return RelationalAPI.getInstance().getConnection();
	}

	/**
	 * The department of the requester (UserAdminUtil.getUserDepartment), or null.
	 */
	public Long getDepartmentOfRequester(Long userId) throws Exception
	{
		return UserAdminUtil.getInstance().getUserDepartment(userId);
	}

	public static void closeQuietly(Connection connection)
	{
		if(connection != null)
		{
			try
			{
				connection.close();
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "Close failed", e);
			}
		}
	}

	public static void closeQuietly(ResultSet resultSet)
	{
		if(resultSet != null)
		{
			try
			{
				resultSet.close();
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "Close failed", e);
			}
		}
	}

	public static void closeQuietly(Statement statement)
	{
		if(statement != null)
		{
			try
			{
				statement.close();
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "Close failed", e);
			}
		}
	}

	public static void closeQuietly(DataSet dataSet)
	{
		if(dataSet != null)
		{
			try
			{
				dataSet.close();
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "Close failed", e);
			}
		}
	}
}

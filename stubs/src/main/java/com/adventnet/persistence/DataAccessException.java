// Stand-in for the persistence framework's DataAccessException: a checked database error with an error name mapped from H2's SQLState.
package com.adventnet.persistence;

import java.sql.SQLException;

/**
 * A failed read or write. getErrorString() names the kind of failure: "ER_DUP_ENTRY" (unique or
 * primary key violated, SQLState 23505), "ER_NO_REFERENCED_ROW" (foreign key violated, 23503 /
 * 23506), "ER_BAD_NULL_ERROR" (NOT NULL violated, 23502); otherwise the SQLState, or null when
 * the failure did not come from the database. getErrorCode() gives the matching number: 1062,
 * 1216 and 1048 for those three (the MySQL numbers of these names), otherwise the database's own
 * error code, or 0.
 */
public class DataAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String errorString;

	public DataAccessException(String message)
	{
		super(message);
	}

	public DataAccessException(String message, Throwable cause)
	{
		super(message, cause);
		Throwable t = cause;
		while(t != null && !(t instanceof SQLException))
		{
			t = t.getCause();
		}
		if(t != null)
		{
			SQLException e = (SQLException) t;
			String state = e.getSQLState();
			errorCode = e.getErrorCode();
			errorString = state;
			if("23505".equals(state))
			{
				errorCode = 1062;
				errorString = "ER_DUP_ENTRY";
			}
			else if("23503".equals(state) || "23506".equals(state))
			{
				errorCode = 1216;
				errorString = "ER_NO_REFERENCED_ROW";
			}
			else if("23502".equals(state))
			{
				errorCode = 1048;
				errorString = "ER_BAD_NULL_ERROR";
			}
		}
	}

	public DataAccessException(Throwable cause)
	{
		this(cause.getMessage(), cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorString()
	{
		return errorString;
	}
}

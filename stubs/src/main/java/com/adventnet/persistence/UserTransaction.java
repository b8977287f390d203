// Stand-in for the transaction manager's UserTransaction: binds one JDBC connection to the thread between begin() and commit()/rollback(), used by every DataAccess call in between.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;

/**
 * A transaction of the current thread. DataAccess reads and writes made between begin() and
 * commit() share its connection; raw RelationalAPI connections do not. rollback() without an
 * active transaction does nothing, so it may follow a commit. A begin() while a transaction is
 * still open on the thread (one left behind by an exception) rolls that one back first and logs it.
 */
public class UserTransaction
{
	private static Logger logger = Logger.getLogger(UserTransaction.class.getName());

	private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();

	/** The tables written in the thread's transaction, whose cache entries are dropped at its end. */
	private static final ThreadLocal<Set<String>> WRITTEN = ThreadLocal.withInitial(HashSet::new);

	static void written(Collection<String> tables)
	{
		if(CURRENT.get() != null)
		{
			WRITTEN.get().addAll(tables);
		}
	}

	/**
	 * The connection of the thread's transaction, or null.
	 */
	static Connection current()
	{
		return CURRENT.get();
	}

	/**
	 * Whether a transaction is open on this thread.
	 */
	public boolean isActive()
	{
		return CURRENT.get() != null;
	}

	public void begin() throws DataAccessException
	{
		if(CURRENT.get() != null)
		{
			logger.log(Level.SEVERE, "A transaction left open on this thread is rolled back", new IllegalStateException("begin() inside an open transaction"));
			rollback();
		}
		try
		{
			Connection conn = RelationalAPI.getInstance().getConnection();
			conn.setAutoCommit(false);
			CURRENT.set(conn);
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Cannot begin a transaction", e);
		}
	}

	public void commit() throws DataAccessException
	{
		Connection conn = CURRENT.get();
		if(conn == null)
		{
			throw new IllegalStateException("No transaction to commit");
		}
		CURRENT.remove();
		try
		{
			conn.commit();
		}
		catch(SQLException e)
		{
			try
			{
				conn.rollback();
			}
			catch(SQLException e2)
			{
				logger.log(Level.WARNING, "Rollback after a failed commit failed", e2);
			}
			throw new DataAccessException("Commit failed", e);
		}
		finally
		{
			close(conn);
		}
	}

	public void rollback() throws DataAccessException
	{
		Connection conn = CURRENT.get();
		if(conn == null)
		{
			return;
		}
		CURRENT.remove();
		try
		{
			conn.rollback();
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Rollback failed", e);
		}
		finally
		{
			close(conn);
		}
	}

	private static void close(Connection conn)
	{
		CacheManager.tablesWritten(WRITTEN.get());
		WRITTEN.remove();
		try
		{
			conn.close();
		}
		catch(SQLException e)
		{
			logger.log(Level.FINE, "Close failed", e);
		}
	}
}

// Stand-in for the framework's RelationalAPI: opens the embedded H2 database (creating and seeding it when empty), hands out JDBC connections and runs queries.
package com.adventnet.db.api;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;

/**
 * The database. Its JDBC URL is the system property sdp.db.url, by default the H2 file database
 * {@code <server.home>/db/servicedesk}. The first getConnection() opens it; when it holds no table
 * yet, conf/schema.sql and then conf/seed.sql (from the classpath) are run, every generated key's
 * sequence is moved past the seeded keys, and the start counts as a cold start.
 * One connection stays open for the life of the program so that the database stays open.
 */
public class RelationalAPI
{
	private static Logger logger = Logger.getLogger(RelationalAPI.class.getName());

	private static RelationalAPI relationalAPI = new RelationalAPI();

	private static final String USER = "sa";

	private static final String PASSWORD = "";

	private volatile String url;
	private Connection keeper;
	private boolean coldStart;
	private boolean bundled;

	public static RelationalAPI getInstance()
	{
		return relationalAPI;
	}

	/**
	 * A new connection in auto-commit mode; the caller closes it.
	 */
	public Connection getConnection() throws SQLException
	{
		if(url == null)
		{
			open();
		}
		return DriverManager.getConnection(url, USER, PASSWORD);
	}

	/**
	 * True when this program created the database (ran conf/schema.sql and conf/seed.sql).
	 */
	public boolean isColdStart() throws SQLException
	{
		if(url == null)
		{
			open();
		}
		return coldStart;
	}

	private synchronized void open() throws SQLException
	{
		if(url != null)
		{
			return;
		}
		String dbUrl = System.getProperty("sdp.db.url");
		bundled = dbUrl == null;
		if(dbUrl == null)
		{
			String home = System.getProperty("server.home");
			File homeDir = home != null ? new File(home) : new File("server").getAbsoluteFile();
			dbUrl = "jdbc:h2:" + new File(homeDir, "db" + File.separator + "servicedesk").getAbsolutePath().replace('\\', '/');
		}
		if(dbUrl.startsWith("jdbc:h2:") && !dbUrl.toUpperCase().contains("NON_KEYWORDS"))
		{
			// The raw SQL of the code uses ROWNUM as an alias and KEY / VALUE as column names.
			dbUrl = dbUrl + ";NON_KEYWORDS=ROWNUM,KEY,VALUE";
		}
		Connection conn = DriverManager.getConnection(dbUrl, USER, PASSWORD);
		boolean empty;
		try(Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA"))
		{
			rs.next();
			empty = rs.getInt(1) == 0;
		}
		if(empty)
		{
			logger.log(Level.INFO, "Creating the database {0}", dbUrl);
			runScript(conn, "conf/schema.sql");
			runScript(conn, "conf/seed.sql");
			moveSequencesPastKeys(conn);
			coldStart = true;
		}
		keeper = conn;
		url = dbUrl;
		logger.log(Level.INFO, "Database {0} open, cold start: {1}", new Object[] {dbUrl, coldStart});
	}

	private void runScript(Connection conn, String resource) throws SQLException
	{
		InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream(resource);
		if(in == null)
		{
			logger.log(Level.INFO, "No {0} on the classpath", resource);
			return;
		}
		try(Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			RunScript.execute(conn, reader);
		}
		catch(java.io.IOException e)
		{
			throw new SQLException("Cannot read " + resource, e);
		}
	}

	/**
	 * Seed rows may set generated keys themselves; each sequence is restarted above them.
	 */
	private void moveSequencesPastKeys(Connection conn) throws SQLException
	{
		List<String[]> generated = new ArrayList<String[]>();
		try(Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND COLUMN_DEFAULT LIKE 'NEXT VALUE FOR %'"))
		{
			while(rs.next())
			{
				generated.add(new String[] {rs.getString(1), rs.getString(2)});
			}
		}
		for(String[] tc : generated)
		{
			TableInfo info = TableInfo.get(conn, tc[0]);
			String sequence = info == null ? null : info.getSequence(tc[1]);
			if(sequence == null)
			{
				continue;
			}
			try(Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(\"" + tc[1] + "\") FROM \"" + tc[0] + "\""))
			{
				rs.next();
				long max = rs.getLong(1);
				if(!rs.wasNull())
				{
					st.execute("ALTER SEQUENCE " + sequence + " RESTART WITH " + (max + 1));
				}
			}
		}
	}

	/**
	 * Runs the query (values bound as parameters) on the given connection.
	 */
	public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException
	{
		SQLGenerator.Built built = SQLGenerator.select(query, false);
		PreparedStatement ps = connection.prepareStatement(built.sql);
		try
		{
			for(int i = 0; i < built.params.size(); i++)
			{
				ps.setObject(i + 1, built.params.get(i));
			}
			return new DataSet(ps.executeQuery(), ps);
		}
		catch(SQLException e)
		{
			ps.close();
			throw e;
		}
	}

	public DataSet executeQuery(String sql, Connection connection) throws SQLException
	{
		Statement st = connection.createStatement();
		try
		{
			return new DataSet(st.executeQuery(sql), st);
		}
		catch(SQLException e)
		{
			st.close();
			throw e;
		}
	}

	/**
	 * The query as one executable SQL string, values written in as literals.
	 */
	public String getSelectSQL(SelectQuery query)
	{
		return SQLGenerator.select(query, true).sql;
	}

	public DBAdapter getDBAdapter()
	{
		if(url == null)
		{
			try
			{
				open();
			}
			catch(SQLException e)
			{
				logger.log(Level.WARNING, "Cannot open the database", e);
			}
		}
		Properties props = new Properties();
		props.setProperty("url", String.valueOf(url));
		props.setProperty("username", USER);
		props.setProperty("password", PASSWORD);
		return new DBAdapter(props, bundled);
	}
}

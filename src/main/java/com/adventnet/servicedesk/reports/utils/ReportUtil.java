package com.adventnet.servicedesk.reports.utils;

import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

/**
 * The read-only database user that reports may use (REPORTS_RO), kept in ReportConfig ROUser:
 * Use_ROUser ("true" once made; "false" when an admin has turned it off) and PASSWORD (encrypted).
 */
public class ReportUtil
{
	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

	private static final String RO_USER = "REPORTS_RO";

	private static ReportUtil reportUtil = new ReportUtil();

	public static ReportUtil getInstance()
	{
		return reportUtil;
	}

	/**
	 * Takes the read-only user's access to the tables away.
	 */
	public void revokeTableAccessPermissions() throws Exception
	{
		execute("REVOKE SELECT ON SCHEMA PUBLIC FROM " + RO_USER);
	}

	/**
	 * Makes the read-only user, allowed to read every table, unless Use_ROUser is set already.
	 */
	public void configureReadOnlyUser() throws Exception
	{
		if(ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser") != null)
		{
			return;
		}
		String password = UUID.randomUUID().toString();
		execute("CREATE USER IF NOT EXISTS " + RO_USER + " PASSWORD '" + password + "'", "GRANT SELECT ON SCHEMA PUBLIC TO " + RO_USER);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for(String[] value : new String[][]{{"Use_ROUser", "true"}, {"PASSWORD", AuthUtil.encryptString(password)}})
		{
			Row row = new Row("ReportConfig");
			row.set("CATEGORY", "ROUser");
			row.set("PARAMETER", value[0]);
			row.set("PARAMVALUE", value[1]);
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().add(dobj);
		logger.log(Level.INFO, "Read-only user {0} made", RO_USER);
	}

	private void execute(String... statements) throws Exception
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement())
		{
			for(String statement : statements)
			{
				st.execute(statement);
			}
		}
	}
}

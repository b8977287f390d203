package com.adventnet.servicedesk.reports.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

/**
 * Reports: the read-only database user that reports may use (REPORTS_RO), kept in ReportConfig
 * ROUser: Use_ROUser ("true" once made; "false" when an admin has turned it off) and PASSWORD
 * (encrypted); the list view behind a chart's slice, the drill-down of the request charts (by
 * mode, status, technician and SLA of WorkOrder), the export types of scheduled reports and the
 * folders they are saved to.
 */
public class ReportUtil
{
	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

	private static final String RO_USER = "REPORTS_RO";

	private static ReportUtil reportUtil = new ReportUtil();

	/** The request charts' categories: name, table and column. */
	private static final String[][] CATEGORIES = {{"Mode", "WorkOrder", "MODE"}, {"Stat", "WorkOrder", "STATUS"}, {"Technician", "AaaUser", "FIRST_NAME"}, {"SLA", "WorkOrder", "SLA"}};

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

	// AJaxServlet's reports

	/**
	 * The list view of the report's module filtered to a chart's slice: {"view_name",
	 * "list_info": {"search_criteria"}} with the report's own criteria and, per chart column, its
	 * value; the "Others" slice excludes each value of otherNegate (comma separated) instead. {}
	 * for an unknown report.
	 */
	public Object getListViewJSON(Long reportId, Map<String, String> chartColumnDetails) throws Exception
	{
		Row report = getReport(reportId);
		if(report == null)
		{
			return new JSONObject();
		}
		JSONArray criteria = report.get("CRITERIA") == null ? new JSONArray() : new JSONArray((String) report.get("CRITERIA"));
		String otherNegate = chartColumnDetails.get("otherNegate");
		for(Map.Entry<String, String> column : chartColumnDetails.entrySet())
		{
			if(column.getKey() == null || "otherNegate".equals(column.getKey()))
			{
				continue;
			}
			if(otherNegate != null && "Others".equals(column.getValue()))
			{
				for(String value : otherNegate.split(","))
				{
					criteria.put(new JSONObject().put("field", column.getKey()).put("condition", "is not").put("value", value.trim()));
				}
			}
			else
			{
				criteria.put(new JSONObject().put("field", column.getKey()).put("condition", "is").put("value", column.getValue()));
			}
		}
		return new JSONObject().put("view_name", report.get("MODULE")).put("list_info", new JSONObject().put("search_criteria", criteria));
	}

	/**
	 * Whether the folder exists and a file can be written in it.
	 */
	public boolean isPathAccessible(String path) throws Exception
	{
		File folder = new File(path);
		if(!folder.isDirectory())
		{
			return false;
		}
		File test = File.createTempFile("access", ".tmp", folder);
		return test.delete();
	}

	/**
	 * Whether a schedule of the report may send it as XML: tabular reports only.
	 */
	public boolean isXMLExportSupported(Long reportId) throws Exception
	{
		Row report = getReport(reportId);
		return report != null && "Tabular".equals(report.get("REPORTTYPE"));
	}

	/**
	 * The number of requests per value of the category (Mode, Stat, Technician or SLA) among
	 * those matching the search ("category@value-category@value"), by value.
	 */
	public LinkedHashMap getData4DrillDownRpt(String category, String search) throws Exception
	{
		LinkedHashMap criteria = new LinkedHashMap();
		for(String entry : search == null ? new String[0] : search.split("-"))
		{
			String[] pair = entry.split("@");
			if(pair.length == 2)
			{
				criteria.put(pair[0], pair[1]);
			}
		}
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for(Object ticket : getTicketDetails(criteria))
		{
			Object value = ((Map) ticket).get(category);
			counts.merge(value == null ? "" : value.toString(), 1, Integer::sum);
		}
		return counts;
	}

	/**
	 * The requests whose categories have the values of the criteria (category to value; other
	 * keys are ignored), by id: each {"WORKORDERID", "TITLE", "Mode", "Stat", "Technician", "SLA"}.
	 */
	public ArrayList getTicketDetails(LinkedHashMap criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		Criteria where = null;
		for(String[] category : CATEGORIES)
		{
			if(criteria.get(category[0]) != null)
			{
				Criteria one = new Criteria(Column.getColumn(category[1], category[2]), criteria.get(category[0]), 0);
				where = where == null ? one : where.and(one);
			}
		}
		query.setCriteria(where);
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), true));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		ArrayList tickets = new ArrayList();
		Iterator<Row> rows = dataObject.getRows("WorkOrder");
		while(rows.hasNext())
		{
			Row row = rows.next();
			LinkedHashMap<String, Object> ticket = new LinkedHashMap<String, Object>();
			ticket.put("WORKORDERID", row.get("WORKORDERID"));
			ticket.put("TITLE", row.get("TITLE"));
			ticket.put("Mode", row.get("MODE"));
			ticket.put("Stat", row.get("STATUS"));
			ticket.put("Technician", row.get("OWNERID") == null ? null : dataObject.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), row.get("OWNERID"), 0)));
			ticket.put("SLA", row.get("SLA"));
			tickets.add(ticket);
		}
		return tickets;
	}

	private Row getReport(Long reportId) throws Exception
	{
		return DataAccessUtil.getInstance().get("ReportDefinition", new Criteria(Column.getColumn("ReportDefinition", "REPORTID"), reportId, 0)).getFirstRow("ReportDefinition");
	}
}

package com.calvodex.servicedesk.reports.utils;

import java.text.SimpleDateFormat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The default reports (ReportDefinition rows with ISDEFAULT), whose SQL the report screens show
 * and run for a date range.
 */
public class DefaultReports
{
	/**
	 * The SQL of the default report for the range of its orders' dates: fromDate and toDate
	 * (both included) as yyyy-MM-dd or milliseconds; a missing end leaves that side open. An
	 * empty text for an unknown report.
	 */
	public String processReportRequest(String reportID, String fromDate, String toDate) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ReportDefinition", "REPORTID"), Long.valueOf(reportID), 0).and(new Criteria(Column.getColumn("ReportDefinition", "ISDEFAULT"), Boolean.TRUE, 0));
		Row report = DataAccessUtil.getInstance().get("ReportDefinition", criteria).getFirstRow("ReportDefinition");
		if(report == null)
		{
			return "";
		}
		String dateCriteria = "1 = 1";
		if(fromDate != null && !fromDate.isEmpty())
		{
			dateCriteria += " AND po.DATEORDERED >= " + getTime(fromDate, false);
		}
		if(toDate != null && !toDate.isEmpty())
		{
			dateCriteria += " AND po.DATEORDERED <= " + getTime(toDate, true);
		}
		return ((String) report.get("QUERY")).replace("$DateCriteria", dateCriteria);
	}

	/**
	 * The milliseconds of the date: its start, or with endOfDay its last millisecond.
	 */
	private long getTime(String date, boolean endOfDay) throws Exception
	{
		if(date.matches("\\d+"))
		{
			return Long.parseLong(date);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		return format.parse(date).getTime() + (endOfDay ? 24L * 60 * 60 * 1000 - 1 : 0);
	}
}

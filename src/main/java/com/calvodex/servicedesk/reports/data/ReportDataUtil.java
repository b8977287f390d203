package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Settings of reports: a PARAMVALUE per CATEGORY and PARAMETER (ReportConfig).
 */
public class ReportDataUtil
{
	private static ReportDataUtil reportDataUtil = new ReportDataUtil();

	public static ReportDataUtil getInstance()
	{
		return reportDataUtil;
	}

	/**
	 * The setting's value, or null.
	 */
	public String getReportConfigParamValue(String category, String parameter) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ReportConfig", "CATEGORY"), category, 0).and(new Criteria(Column.getColumn("ReportConfig", "PARAMETER"), parameter, 0));
		return (String) DBUtilities.getInstance().getResultObject("ReportConfig", criteria, "PARAMVALUE");
	}
}

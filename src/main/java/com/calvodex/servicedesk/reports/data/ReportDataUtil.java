package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Report settings: a PARAMVALUE per PARAMETER within a CATEGORY (ReportConfig), e.g.
 * Scheduled_Reports / Disable_All, which suspends every scheduled report, or ROUser / Use_ROUser
 * (see ReportUtil).
 */
public class ReportDataUtil
{
	private static ReportDataUtil reportDataUtil = new ReportDataUtil();

	public static ReportDataUtil getInstance()
	{
		return reportDataUtil;
	}

	/**
	 * The value of the setting, or null when it is not set.
	 */
	public String getReportConfigParamValue(String category, String parameter) throws Exception
	{
		return (String) DataAccessUtil.getInstance().get("ReportConfig", getCriteria(category, parameter)).getFirstValue("ReportConfig", "PARAMVALUE");
	}

	public void updateReportConfigParamValue(String category, String parameter, String value) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("ReportConfig", getCriteria(category, parameter));
		Row row = dataObject.getFirstRow("ReportConfig");
		if(row == null)
		{
			row = new Row("ReportConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			dataObject.addRow(row);
		}
		row.set("PARAMVALUE", value);
		dataObject.updateRow(row);
		DataAccessUtil.getInstance().update(dataObject);
	}

	private Criteria getCriteria(String category, String parameter)
	{
		return new Criteria(Column.getColumn("ReportConfig", "CATEGORY"), category, 0).and(new Criteria(Column.getColumn("ReportConfig", "PARAMETER"), parameter, 0));
	}
}

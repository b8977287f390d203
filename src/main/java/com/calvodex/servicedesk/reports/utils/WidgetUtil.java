package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The report widgets of the dashboards (DashboardWidget).
 */
public class WidgetUtil
{
	private static WidgetUtil widgetUtil = new WidgetUtil();

	public static WidgetUtil getInstance()
	{
		return widgetUtil;
	}

	/**
	 * Removes the widget of the report from its dashboard.
	 *
	 * @throws Exception when the report has no such widget
	 */
	public void deleteWidget(Long widgetId, Long reportId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("DashboardWidget", "WIDGETID"), widgetId, 0).and(new Criteria(Column.getColumn("DashboardWidget", "REPORTID"), reportId, 0));
		if(DataAccessUtil.getInstance().delete(criteria) == 0)
		{
			throw new Exception("The report " + reportId + " has no widget " + widgetId);
		}
	}
}

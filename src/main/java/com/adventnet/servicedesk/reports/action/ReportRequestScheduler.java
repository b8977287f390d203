package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The schedules of reports (ScheduledReports).
 */
public class ReportRequestScheduler
{
	/**
	 * Sets the status of the schedule.
	 *
	 * @throws Exception when there is no such schedule
	 */
	public void changeScheduleStatus(Long scheduleId, Long status) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("ScheduledReports");
		update.setCriteria(new Criteria(Column.getColumn("ScheduledReports", "SCHEDULEID"), scheduleId, 0));
		update.setUpdateColumn("STATUS", status);
		if(DataAccessUtil.getInstance().update(update) == 0)
		{
			throw new Exception("No report schedule " + scheduleId);
		}
	}
}

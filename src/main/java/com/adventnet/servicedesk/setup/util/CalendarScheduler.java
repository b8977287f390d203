package com.adventnet.servicedesk.setup.util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Calendar schedules of tasks: a Schedule with its Calendar row, and the template's task on it.
 */
public class CalendarScheduler
{
	private static Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

	/**
	 * Seconds of the day at the hour and minute (a minute past 59 runs into the next hour).
	 */
	public static Integer getConvertedTime(Integer hour, Integer minute)
	{
		return hour * 3600 + minute * 60;
	}

	/**
	 * Whether the schedule has a task that is not suspended.
	 */
	public static boolean isScheduleEnabled(String scheduleName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
		query.addJoin(new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0).and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 4, 1)));
		return DataAccessUtil.getInstance().get(query).containsTable("Task_Input");
	}

	/**
	 * Schedules the task of template workflowName on the schedule scheduleName, made or changed
	 * to run scheduleType ("Once", "Daily" or "Weekly") at timeOfDay (seconds of the day, see
	 * getConvertedTime); "Once" on dateOfMonth, monthOfYear (0 is January) and yearOfDecade (the
	 * year), "Weekly" on dayOfWeek (1 is Sunday). A schedule that has its task already only gets
	 * its new times.
	 */
	public void addSchedule(Properties schedule) throws Exception
	{
		String scheduleName = schedule.getProperty("scheduleName");
		DataObject dobj = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
		Row scheduleRow = dobj.getFirstRow("Schedule");
		if(scheduleRow == null)
		{
			scheduleRow = new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME", scheduleName);
			dobj.addRow(scheduleRow);
			DataAccessUtil.getInstance().add(dobj);
		}
		Object scheduleId = scheduleRow.get("SCHEDULE_ID");
		DataObject calendarDO = DataAccessUtil.getInstance().get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0));
		Row calendar = calendarDO.getFirstRow("Calendar");
		if(calendar == null)
		{
			calendar = new Row("Calendar");
			calendar.set("SCHEDULE_ID", scheduleId);
			calendarDO.addRow(calendar);
		}
		else
		{
			calendarDO.updateRow(calendar);
		}
		calendar.set("REPEAT_FREQUENCY", schedule.getProperty("scheduleType"));
		calendar.set("TIME_OF_DAY", Long.valueOf(String.valueOf(schedule.get("timeOfDay"))));
		calendar.set("UNIT_OF_TIME", "Seconds");
		String[][] dateParts = {{"dateOfMonth", "DATE_OF_MONTH"}, {"monthOfYear", "MONTH_OF_YEAR"}, {"yearOfDecade", "YEAR_OF_DECADE"}, {"dayOfWeek", "DAY_OF_WEEK"}};
		for(String[] part : dateParts)
		{
			calendar.set(part[1], schedule.get(part[0]) == null ? null : Integer.valueOf(String.valueOf(schedule.get(part[0]))));
		}
		DataAccessUtil.getInstance().update(calendarDO);
		if(!DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0)).containsTable("Task_Input"))
		{
			DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
			taskInput.addRow(new Row("Task_Input"));
			ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, schedule.getProperty("workflowName"), taskInput, 0, 500, -1, "CommonActivities");
		}
		logger.log(Level.INFO, "Schedule {0} set", scheduleName);
	}
}

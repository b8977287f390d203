/*
 * Suspends or schedules task-engine tasks by template name, in both cases going from the
 * TaskEngine_Task row of that TASK_NAME to its Task_Input rows. The class keeps no state of its
 * own, so its two methods can be called in any order and any number of times.
 */
package com.adventnet.servicedesk.admin.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Administration of the scheduled tasks.
 */
public class AdminUtil
{
	private static Logger logger = Logger.getLogger(AdminUtil.class.getName());

	/**
	 * One shared instance, created when the class loads and handed out by getInstance.
	 */
	private static AdminUtil adminUtil = new AdminUtil();

	public static AdminUtil getInstance()
	{
		return adminUtil;
	}

	/**
	 * Suspends the scheduled tasks of the template (Task_Input ADMIN_STATUS 4): the task engine
	 * keeps their times and does not run them.
	 */
	public void suspendTask(String templateName) throws Exception
	{
		// The subquery selects the TASK_ID of every task named after the template; the update
		// below matches Task_Input rows against it, so one statement covers all of them and a
		// template with no tasks changes no rows.
		SelectQuery template = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
		template.addSelectColumn(Column.getColumn("TaskEngine_Task", "TASK_ID"));
		template.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0));
		UpdateQuery update = new UpdateQueryImpl("Task_Input");
		update.setCriteria(new Criteria(Column.getColumn("Task_Input", "TASK_ID"), new DerivedColumn("TASK_ID", template), 8));
		update.setUpdateColumn("ADMIN_STATUS", 4);
		// The update runs while the log arguments are built, and its row count is what gets
		// logged; dropping this line would also drop the suspend.
		logger.log(Level.INFO, "Suspended {0} tasks of {1}", new Object[] {DataAccessUtil.getInstance().update(update), templateName});
	}

	/**
	 * Schedules the template's task on the schedule, unless the template has a task already.
	 */
	public void scheduleTask(String templateName, String scheduleName, String poolName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
		query.addJoin(new Join("Task_Input", "TaskEngine_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		query.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0));
		// When the template already has a Task_Input row, nothing is scheduled, so a repeated call
		// does not add a second task.
		if(!DataAccessUtil.getInstance().get(query).containsTable("Task_Input"))
		{
			// The scheduled task's input is one empty Task_Input row.
			DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
			taskInput.addRow(new Row("Task_Input"));
			ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, templateName, taskInput, 2, 500, -1, poolName);
		}
	}
}

// Stand-in for the task engine's Scheduler: runs a Task class on a thread of the named pool with a TaskContext, at once or on the times of a schedule (Schedule with its Periodic or Calendar row) kept as a Task_Input row.
package com.adventnet.taskengine;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Runs tasks. Each pool is a set of daemon threads; a task run gets a new instance of its Task
 * class and a TaskContext holding the user object.
 * <p>
 * A scheduled task is a Task_Input row: the template (TaskEngine_Task, whose CLASS_NAME is the
 * Task class; a template without one is only kept), the schedule (Schedule) and the time of its
 * next run (SCHEDULE_TIME). A Periodic schedule runs from START_DATE every TIME_PERIOD
 * UNIT_OF_TIME; a Calendar schedule at TIME_OF_DAY (UNIT_OF_TIME, seconds by default) "Daily",
 * "Weekly" on DAY_OF_WEEK (1 is Sunday) or "Once" on DATE_OF_MONTH, MONTH_OF_YEAR (0 is January)
 * and YEAR_OF_DECADE. A one-time task's row is deleted after its run; a row whose ADMIN_STATUS is
 * 4 (suspended) keeps its times but does not run.
 */
public class Scheduler
{
	private static Logger logger = Logger.getLogger(Scheduler.class.getName());

	private static final Scheduler SCHEDULER = new Scheduler();

	private final Map<String, ExecutorService> pools = new ConcurrentHashMap<>();

	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "TaskEngine-timer");
		thread.setDaemon(true);
		return thread;
	});

	/** Task_Input INSTANCE_ID to its planned run. */
	private final Map<Long, Future<?>> planned = new ConcurrentHashMap<>();

	public static Scheduler getInstance()
	{
		return SCHEDULER;
	}

	/**
	 * Runs the task class once, now, on a thread of the pool, and returns at once.
	 *
	 * @param taskClassName the Task class (see the product's task template rows)
	 * @param priority unused here: every run starts at once
	 * @param scheduleName unused here (no schedule for a one-off run)
	 * @param taskInput unused here
	 * @param timeout unused here (-1: none)
	 * @param userObject what TaskContext.getUserObject gives the task
	 * @param poolName the thread pool
	 */
	public void executeAsynchronously(String taskClassName, int priority, Object scheduleName, Object taskInput, int timeout, Object userObject, String poolName) throws Exception
	{
		Task task = (Task) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
		TaskContext context = new TaskContext();
		context.setUserObject(userObject);
		ExecutorService pool = pools.computeIfAbsent(poolName == null ? "default" : poolName, name -> Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "TaskEngine-" + name);
			thread.setDaemon(true);
			return thread;
		}));
		pool.execute(() -> {
			try
			{
				task.executeTask(context);
			}
			catch(Throwable ex)
			{
				logger.log(Level.SEVERE, "Task " + taskClassName + " failed", ex);
			}
		});
	}

	/**
	 * Schedules the template on the schedule: writes the taskInput's Task_Input row with the
	 * template, the schedule and its first run (SCHEDULE_TIME, unless the row has one) and plans
	 * that run. Returns the taskInput, its row written.
	 *
	 * @param rescheduleMode unused: a run missed while the server was down runs at the next start
	 * @param priority unused
	 * @param transactionTimeout unused: a run is not cut short
	 * @param poolName unused: scheduled runs share the engine's timer threads
	 */
	public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInput, int rescheduleMode, int priority, int transactionTimeout, String poolName) throws Exception
	{
		Object scheduleId = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstValue("Schedule", "SCHEDULE_ID");
		Object taskId = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0)).getFirstValue("TaskEngine_Task", "TASK_ID");
		if(scheduleId == null || taskId == null)
		{
			throw new IllegalArgumentException("No " + (scheduleId == null ? "schedule " + scheduleName : "task template " + templateName));
		}
		Row row = taskInput.getFirstRow("Task_Input");
		row.set("TASK_ID", taskId);
		row.set("SCHEDULE_ID", scheduleId);
		if(row.get("SCHEDULE_TIME") == null)
		{
			Long next = nextRun((Long) scheduleId, System.currentTimeMillis());
			row.set("SCHEDULE_TIME", next == null ? null : new Timestamp(next));
		}
		DataAccess.update(taskInput);
		logger.log(Level.INFO, "Scheduled {0} on {1}, first run {2}", new Object[] {templateName, scheduleName, row.get("SCHEDULE_TIME")});
		plan(row.getLong("INSTANCE_ID"));
		return taskInput;
	}

	/**
	 * Plans the next run of every scheduled task (the server calls it when it starts).
	 */
	public void resumeTasks() throws Exception
	{
		Iterator<Row> rows = DataAccess.get("Task_Input", null).getRows("Task_Input");
		while(rows.hasNext())
		{
			plan(rows.next().getLong("INSTANCE_ID"));
		}
	}

	/**
	 * Plans the task's run at its SCHEDULE_TIME, unless it is planned already, has no time or its
	 * template no Task class.
	 */
	private void plan(Long instanceId) throws Exception
	{
		Row row = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0)).getFirstRow("Task_Input");
		if(row == null || row.get("SCHEDULE_TIME") == null || taskClassOf(row) == null || planned.containsKey(instanceId))
		{
			return;
		}
		long delay = ((Timestamp) row.get("SCHEDULE_TIME")).getTime() - System.currentTimeMillis();
		planned.put(instanceId, timer.schedule(() -> run(instanceId), Math.max(0, delay), TimeUnit.MILLISECONDS));
	}

	private String taskClassOf(Row taskInput) throws Exception
	{
		return (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskInput.get("TASK_ID"), 0)).getFirstValue("TaskEngine_Task", "CLASS_NAME");
	}

	/**
	 * Runs the task (unless suspended), then plans its next run or, for a schedule without one,
	 * deletes its row.
	 */
	private void run(Long instanceId)
	{
		planned.remove(instanceId);
		try
		{
			DataObject dobj = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0));
			Row row = dobj.getFirstRow("Task_Input");
			if(row == null)
			{
				return;
			}
			if(!Integer.valueOf(4).equals(row.get("ADMIN_STATUS")))
			{
				String className = taskClassOf(row);
				logger.log(Level.INFO, "Running scheduled task {0}", className);
				try
				{
					((Task) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(new TaskContext());
				}
				catch(Throwable ex)
				{
					logger.log(Level.SEVERE, "Task " + className + " failed", ex);
				}
			}
			Long next = nextRun((Long) row.get("SCHEDULE_ID"), System.currentTimeMillis());
			if(next == null)
			{
				dobj.deleteRow(row);
			}
			else
			{
				row.set("SCHEDULE_TIME", new Timestamp(next));
				dobj.updateRow(row);
			}
			DataAccess.update(dobj);
			if(next != null)
			{
				plan(instanceId);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Cannot plan the next run of task " + instanceId, ex);
		}
	}

	/**
	 * The first time of the schedule after the given one (epoch milliseconds), or null when it
	 * has none.
	 */
	private Long nextRun(Long scheduleId, long after) throws Exception
	{
		Criteria byId = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
		Row periodic = DataAccess.get("Periodic", byId).getFirstRow("Periodic");
		if(periodic != null)
		{
			long period = Math.max(1000L, periodic.getLong("TIME_PERIOD") * unit((String) periodic.get("UNIT_OF_TIME")));
			Timestamp start = (Timestamp) periodic.get("START_DATE");
			long first = start == null ? after + period : start.getTime();
			return first > after ? first : first + ((after - first) / period + 1) * period;
		}
		Row calendar = DataAccess.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0)).getFirstRow("Calendar");
		if(calendar == null)
		{
			return null;
		}
		String frequency = String.valueOf(calendar.get("REPEAT_FREQUENCY"));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(after);
		if("Once".equalsIgnoreCase(frequency))
		{
			cal.set(((Number) calendar.get("YEAR_OF_DECADE")).intValue(), ((Number) calendar.get("MONTH_OF_YEAR")).intValue(), ((Number) calendar.get("DATE_OF_MONTH")).intValue());
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.SECOND, (int) (((Number) calendar.get("TIME_OF_DAY")).longValue() * unit((String) calendar.get("UNIT_OF_TIME")) / 1000));
		if("Once".equalsIgnoreCase(frequency))
		{
			return cal.getTimeInMillis() > after ? cal.getTimeInMillis() : null;
		}
		boolean weekly = "Weekly".equalsIgnoreCase(frequency);
		while(cal.getTimeInMillis() <= after || (weekly && cal.get(Calendar.DAY_OF_WEEK) != ((Number) calendar.get("DAY_OF_WEEK")).intValue()))
		{
			cal.add(Calendar.DATE, 1);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * Milliseconds of the unit: Seconds (also when none is given), Minutes, Hours or Days.
	 */
	private static long unit(String unit)
	{
		if(unit == null)
		{
			return 1000L;
		}
		switch(unit.toLowerCase())
		{
			case "minutes":
				return 60000L;
			case "hours":
				return 3600000L;
			case "days":
				return 86400000L;
			default:
				return 1000L;
		}
	}
}

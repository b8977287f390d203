// Stand-in for the task engine's Scheduler: runs a Task class on a thread of the named pool with a TaskContext.
package com.adventnet.taskengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks. Each pool is a set of daemon threads; a task run gets a new instance of its Task
 * class and a TaskContext holding the user object.
 */
public class Scheduler
{
	private static Logger logger = Logger.getLogger(Scheduler.class.getName());

	private static final Scheduler SCHEDULER = new Scheduler();

	private final Map<String, ExecutorService> pools = new ConcurrentHashMap<>();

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
}

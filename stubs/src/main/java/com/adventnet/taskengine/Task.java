// Stand-in for the task engine's Task: the work a task template names, run by the Scheduler.
package com.adventnet.taskengine;

/**
 * A unit of work. The Scheduler makes a new instance (public no-argument constructor) for each run.
 */
public interface Task
{
	void executeTask(TaskContext context) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}

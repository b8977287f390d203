// Stand-in for the job scheduler: this program runs no job scheduler, so callers send at once instead of queueing.
package com.calvodex.jobscheduler;

import java.util.logging.Logger;

public class JobScheduler implements Runnable
{
	public static boolean isJobSchedulerRunning()
	{
		return false;
	}

	/**
	 * Nothing to run: jobs are not queued (JobSchedulerUtil never asks for it to start).
	 */
	public void run()
	{
		Logger.getLogger(JobScheduler.class.getName()).info("No job scheduler in this program");
	}
}

// Stand-in for the job scheduler: this program runs no job scheduler, so callers send at once instead of queueing.
package com.calvodex.jobscheduler;

public class JobScheduler
{
	public static boolean isJobSchedulerRunning()
	{
		return false;
	}
}

// Stand-in for the job scheduler: this program runs no job scheduler, so it is never to be started.
package com.calvodex.jobscheduler;

public class JobSchedulerUtil
{
	public static boolean isJobSchedulerEnabledToStart()
	{
		return false;
	}
}

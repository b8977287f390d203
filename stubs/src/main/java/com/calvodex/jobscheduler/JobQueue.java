// Stand-in for the job scheduler's queue: with no scheduler running (JobScheduler), a job cannot be queued.
package com.calvodex.jobscheduler;

public class JobQueue
{
	public static void addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executor)
	{
		throw new IllegalStateException("The job scheduler is not running; job " + executor + " cannot be queued");
	}
}

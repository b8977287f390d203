// Stand-in for the job scheduler's queue: keeps one-time jobs in memory; no executor of this build takes them.
package com.calvodex.jobscheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One-time jobs waiting for their executor. The executors of external integration actions
 * (calendar sync) are not part of this build, so the jobs stay queued.
 */
public class JobQueue
{
	private static Logger logger = Logger.getLogger(JobQueue.class.getName());

	private static final List<Object[]> QUEUE = new ArrayList<Object[]>();

	public static synchronized void addOneTimeJobToQueue(JobInput input, JobInputObjectStore store, JobExecutorEnum executor)
	{
		QUEUE.add(new Object[] {input, store, executor});
		logger.log(Level.INFO, "Queued {0} job {1}", new Object[] {executor, input.getData()});
	}
}

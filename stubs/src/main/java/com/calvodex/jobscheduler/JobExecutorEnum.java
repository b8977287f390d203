// Stand-in for the job scheduler's executor kinds: the one the integrations queue jobs for.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum
{
	EXTERNAL_ACTION_JOB
}

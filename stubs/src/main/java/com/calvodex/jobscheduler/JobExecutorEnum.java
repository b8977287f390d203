// Stand-in for the job scheduler's job kinds: the one job kind the code names.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum
{
	APPROVAL_NOTIFICATION_JOB
}

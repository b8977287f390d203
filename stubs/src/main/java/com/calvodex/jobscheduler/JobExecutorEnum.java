// Stand-in for the job scheduler's job kinds: the job kinds the code names.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum
{
	APPROVAL_NOTIFICATION_JOB,
	EXTERNAL_ACTION_JOB
}

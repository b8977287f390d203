// Stand-in for the job scheduler's store of job inputs: inputs are kept in memory with the queued job.
package com.calvodex.jobscheduler;

public class JobInputObjectStore
{
}

package com.adventnet.servicedesk.software.task;

import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The task of template ComplianceCalculationTemplate: calculates the software licence
 * compliance of all software.
 */
public class ComplianceCalculationTask implements Task
{
	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			new CalculateCompliance().calculate();
		}
		catch(Exception ex)
		{
			throw new TaskExecutionException("Compliance calculation failed", ex);
		}
	}

	/**
	 * Nothing to stop: the calculation runs to its end.
	 */
	@Override
	public void stopTask()
	{
	}
}

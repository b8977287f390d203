// Stand-in for the task engine's TaskExecutionException: a task run failed.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
	public TaskExecutionException(String message)
	{
		super(message);
	}

	public TaskExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

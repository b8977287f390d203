// Stand-in for the task engine's TaskContext: carries the input object of one task run.
package com.adventnet.taskengine;

/**
 * What a task run is given: the user object handed to the Scheduler.
 */
public class TaskContext
{
	private Object userObject;

	public Object getUserObject()
	{
		return userObject;
	}

	public void setUserObject(Object userObject)
	{
		this.userObject = userObject;
	}
}

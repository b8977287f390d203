// Stand-in for the job scheduler's object store: the named objects a job is given.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore
{
	private final Map<String, Object> objects = new HashMap<>();

	public void addObject(String name, Object value)
	{
		objects.put(name, value);
	}
}

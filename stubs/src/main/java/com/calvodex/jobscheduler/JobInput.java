// Stand-in for the job scheduler's job input: the JSON a job is given.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput
{
	private final JSONObject input;

	public JobInput(JSONObject input)
	{
		this.input = input;
	}
}

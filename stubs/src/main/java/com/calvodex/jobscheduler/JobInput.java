// Stand-in for the job scheduler's job input: the JSON a queued job carries.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput
{
	private final JSONObject data;

	public JobInput(JSONObject data)
	{
		this.data = data;
	}

	public JSONObject getData()
	{
		return data;
	}
}

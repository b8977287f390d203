package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * What an action plug-in is run with: the request it acts for and the data of the page that
 * invoked it (for the UEM tools: action, computer name, request id ...).
 */
public class ExecutorData
{
	private JSONObject htmlData;

	/**
	 * The request, response and user are not kept: the UEM tools read the page data alone.
	 */
	public ExecutorData(Object request, Object response, Object user, JSONObject htmlData)
	{
		this.htmlData = htmlData;
	}

	public JSONObject getHtmlDataJson()
	{
		return htmlData;
	}
}

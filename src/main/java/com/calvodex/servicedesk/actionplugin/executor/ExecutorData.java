package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * What an action plug-in is run with: the request it acts for and the data of the page that
 * invoked it (for the UEM tools: action, computer name, request id ...).
 */
public class ExecutorData
{
	private Object request;
	private Object response;
	private Object user;
	private JSONObject htmlData;

	public ExecutorData(Object request, Object response, Object user, JSONObject htmlData)
	{
		this.request = request;
		this.response = response;
		this.user = user;
		this.htmlData = htmlData;
	}

	public JSONObject getHtmlDataJson()
	{
		return htmlData;
	}
}

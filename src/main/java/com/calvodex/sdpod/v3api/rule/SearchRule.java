package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search_criteria of a list_info: one condition (a JSON object) or several (an array), each
 * an Expression.
 */
public class SearchRule
{
	private final List<Expression> expressions = new ArrayList<>();

	public SearchRule(Object searchCriteria)
	{
		if (searchCriteria instanceof JSONObject)
		{
			expressions.add(new Expression((JSONObject) searchCriteria));
		}
		for (int i = 0; searchCriteria instanceof JSONArray && i < ((JSONArray) searchCriteria).length(); i++)
		{
			expressions.add(new Expression(((JSONArray) searchCriteria).getJSONObject(i)));
		}
	}

	/**
	 * The top-level conditions, in order (none without search_criteria).
	 */
	public List<Expression> getExpressions()
	{
		return expressions;
	}
}

package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One condition of a list's search_criteria: {"field": "status.id", "condition": "eq", "value": 2,
 * "logical_operator": "AND", "children": [...]}. The logical operator (AND by default) joins it to
 * the condition before it; the children are joined to it the same way.
 */
public class Expression
{
	private final String field;

	private final String condition;

	private final Object value;

	private final boolean or;

	private final List<Expression> children = new ArrayList<>();

	public Expression(JSONObject spec)
	{
		this.field = spec.optString("field");
		this.condition = spec.optString("condition", "eq");
		this.value = spec.opt("value");
		this.or = "OR".equalsIgnoreCase(spec.optString("logical_operator"));
		JSONArray childSpecs = spec.optJSONArray("children");
		for (int i = 0; childSpecs != null && i < childSpecs.length(); i++)
		{
			children.add(new Expression(childSpecs.getJSONObject(i)));
		}
	}

	public String getField()
	{
		return field;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isOr()
	{
		return or;
	}

	public List<Expression> getChildren()
	{
		return children;
	}

	/**
	 * The Criteria comparator of the condition: "eq", "is" or "=" is 0 (equal), "neq", "is not" or
	 * "!=" is 1 (not equal); any other is 4001.
	 */
	public int getComparator() throws SDPAPIException
	{
		switch (condition.toLowerCase())
		{
			case "eq":
			case "is":
			case "=":
				return 0;
			case "neq":
			case "is not":
			case "!=":
				return 1;
			default:
				throw new SDPAPIException("Unknown condition " + condition, 4001, "search_criteria", false);
		}
	}

	/**
	 * The condition and its children as text, e.g. "deleted = false AND stage.id = 5".
	 */
	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder(field).append(' ');
		text.append("eq".equalsIgnoreCase(condition) || "is".equalsIgnoreCase(condition) ? "=" : condition).append(' ').append(value);
		for (Expression child : children)
		{
			text.append(child.or ? " OR " : " AND ").append(child);
		}
		return text.toString();
	}
}

package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.SearchRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "list_info" of a list request:
 * <ul>
 * <li>"row_count" (default 10, at most 100) and "start_index" (1-based, default 1);</li>
 * <li>"sort_field" (a field, or "field.name" of a reference) and "sort_order" ("asc" or "desc");</li>
 * <li>"search_fields": field name to value; text fields match when they contain the value
 * (ignoring case), other fields when they equal it;</li>
 * <li>"search_criteria": conditions on fields or field paths (see SearchRule);</li>
 * <li>"fields_required": the fields to answer (default all);</li>
 * <li>"filter_by": a named filter, {"name": ...} or a plain name;</li>
 * <li>"get_total_count": true to answer the number of matching rows too.</li>
 * </ul>
 */
public class ListInfo
{
	public static final int DEFAULT_ROW_COUNT = 10;

	public static final int MAX_ROW_COUNT = 100;

	private final JSONObject listInfoJSON;

	public ListInfo(JSONObject listInfoJSON)
	{
		this.listInfoJSON = listInfoJSON == null ? new JSONObject() : listInfoJSON;
	}

	/**
	 * The requested fields (e.g. "name", "approval.approver"), or null when all are wanted.
	 */
	public List<String> getRequiredFields()
	{
		JSONArray array = listInfoJSON.optJSONArray("fields_required");
		if (array == null)
		{
			return null;
		}
		List<String> fields = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			fields.add(array.getString(i));
		}
		return fields;
	}

	/**
	 * The name of the filter, or null.
	 */
	public String getFilterName()
	{
		Object filter = listInfoJSON.opt("filter_by");
		if (filter instanceof JSONObject)
		{
			return ((JSONObject) filter).optString("name", null);
		}
		return filter == null || filter == JSONObject.NULL ? null : filter.toString();
	}

	public int getRowCount() throws SDPAPIException
	{
		int rowCount = getInt("row_count", DEFAULT_ROW_COUNT);
		if (rowCount < 1 || rowCount > MAX_ROW_COUNT)
		{
			throw new SDPAPIException("row_count must be from 1 to " + MAX_ROW_COUNT, 4001, "row_count", false);
		}
		return rowCount;
	}

	public int getStartIndex() throws SDPAPIException
	{
		int startIndex = getInt("start_index", 1);
		if (startIndex < 1)
		{
			throw new SDPAPIException("start_index must be 1 or more", 4001, "start_index", false);
		}
		return startIndex;
	}

	private int getInt(String key, int defaultValue) throws SDPAPIException
	{
		if (!listInfoJSON.has(key))
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(listInfoJSON.get(key).toString());
		}
		catch (NumberFormatException ex)
		{
			throw new SDPAPIException(4001, key);
		}
	}

	/**
	 * The sort field, or null.
	 */
	public String getSortField()
	{
		return listInfoJSON.optString("sort_field", null);
	}

	public boolean isAscending() throws SDPAPIException
	{
		String order = listInfoJSON.optString("sort_order", "asc");
		if (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order))
		{
			throw new SDPAPIException(4001, "sort_order");
		}
		return "asc".equalsIgnoreCase(order);
	}

	/**
	 * The "search_fields" object, or null.
	 */
	public JSONObject getSearchFields()
	{
		return listInfoJSON.optJSONObject("search_fields");
	}

	public SearchRule getSearchRule()
	{
		return new SearchRule(listInfoJSON.opt("search_criteria"));
	}

	public boolean isTotalCountRequired()
	{
		return listInfoJSON.optBoolean("get_total_count", false);
	}

	public JSONObject getListInfoJSON()
	{
		return listInfoJSON;
	}
}

package com.calvodex.sdpod.v3api;

/**
 * The change of one field: its name, the value before and the value after. Values are the
 * stored column values (a reference field holds the referenced id).
 */
public class FieldDiff
{
	private final String field;

	private final Object oldValue;

	private final Object newValue;

	public FieldDiff(String field, Object oldValue, Object newValue)
	{
		this.field = field;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName()
	{
		return field;
	}

	public Object getOldValue()
	{
		return oldValue;
	}

	public Object getNewValue()
	{
		return newValue;
	}

	@Override
	public String toString()
	{
		return field + ": " + oldValue + " -> " + newValue;
	}
}

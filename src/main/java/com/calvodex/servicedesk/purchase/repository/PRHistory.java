package com.calvodex.servicedesk.purchase.repository;

/**
 * One change of a purchase request for its history (a PRHistoryDiff row): the column, its
 * previous and current value, the operation ("C", "U" or "D") and the relative column and value.
 */
public class PRHistory
{
	public String columnName;

	public String relativeColumn;

	public Object relativeColumnValue;

	public Object previousValue;

	public Object currentValue;

	public String operation;
}

package com.calvodex.servicedesk.purchase.repository;

/**
 * One change of a purchase order for its history (a POHistoryDiff row): the column, its previous
 * and current value, the operation ("C" created, "U" updated, "D" deleted) and, for a change of
 * an item, the relative column and value naming the item.
 */
public class POHistory
{
	public String relativeColumn;

	public String relativeColumnValue;

	public String columnName;

	public Object prev_value;

	public Object current_value;

	public String operation;
}

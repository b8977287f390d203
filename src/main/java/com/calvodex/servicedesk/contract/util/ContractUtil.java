package com.calvodex.servicedesk.contract.util;

import java.util.Hashtable;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Helpers of contracts and of the notifications they share with purchase orders.
 */
public class ContractUtil
{
	private static ContractUtil contractUtil = new ContractUtil();

	public static ContractUtil getInstance()
	{
		return contractUtil;
	}

	/**
	 * The users a notification goes to (EscalateToN rows of the escalation id): user id to name.
	 */
	public Hashtable getNotifyUsers(Long escalateToId) throws Exception
	{
		Hashtable users = new Hashtable();
		if(escalateToId == null)
		{
			return users;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("EscalateToN"));
		query.addJoin(new Join("EscalateToN", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0));
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while(it.hasNext())
		{
			Row row = it.next();
			users.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return users;
	}
}

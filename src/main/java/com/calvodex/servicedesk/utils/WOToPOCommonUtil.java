package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * What work orders (requests) and the purchase orders raised for them (WorkOrderToPurchaseOrder)
 * tell each other.
 */
public class WOToPOCommonUtil
{
	private static WOToPOCommonUtil woToPOCommonUtil = new WOToPOCommonUtil();

	public static WOToPOCommonUtil getInstance()
	{
		return woToPOCommonUtil;
	}

	/**
	 * Writes to the history of each work order linked to the purchase orders that the order was
	 * deleted (operation "PODELETED", the order id as the value).
	 */
	public void addPODeleteEventToWOHistory(Long[] poIds) throws Exception
	{
		DataObject links = DataAccessUtil.getInstance().get("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poIds, 8));
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		Iterator<Row> it = links.getRows("WorkOrderToPurchaseOrder");
		while(it.hasNext())
		{
			Row link = it.next();
			Row row = new Row("WorkOrderHistory");
			row.set("WORKORDERID", link.get("WORKORDERID"));
			row.set("OPERATION", "PODELETED");
			row.set("DESCRIPTION", String.valueOf(link.get("PURCHASEORDERID")));
			row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			row.set("OPERATIONTIME", System.currentTimeMillis());
			history.addRow(row);
		}
		if(!history.isEmpty())
		{
			DataAccessUtil.getInstance().add(history);
		}
	}
}

package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Helpers of the purchase order entities of the API.
 */
public class PurchaseOrderAPIUtil
{
	private static PurchaseOrderAPIUtil purchaseOrderAPIUtil = new PurchaseOrderAPIUtil();

	public static PurchaseOrderAPIUtil getInstance()
	{
		return purchaseOrderAPIUtil;
	}

	/**
	 * The id of the purchase status (POStatus, shared by orders and requests) of this name, or
	 * null.
	 */
	public static Long getPurchaseStatusID(String statusName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSNAME"), statusName, 0), "STATUSID");
	}

	/**
	 * Deletes the notifications of the purchase order: its payment and invoice reminders
	 * (POPaymentNotification) and its links to sent mails (PONotification).
	 */
	public void deletePurchaseOrderNotification(Long poId) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("POPaymentNotification", "PURCHASEORDERID"), poId, 0));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PONotification", "PURCHASEORDERID"), poId, 0));
	}
}

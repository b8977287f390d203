package com.calvodex.servicedesk.purchase.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;

/**
 * Changes of purchase requests.
 */
public class PurchaseRequestFactory implements BusinessObject
{
	private static Logger logger = Logger.getLogger(PurchaseRequestFactory.class.getName());

	/**
	 * Detaches the requests from the purchase order raised for them (PRPOAssociation). Answers
	 * 200 on success, else 202 with the database's message.
	 */
	public DataTransferObject removePurchaseRequestsFromPO(Long poId, Long[] requestIds)
	{
		try
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), poId, 0).and(new Criteria(Column.getColumn("PRPOAssociation", "REQUESTID"), requestIds, 8)));
			return new DataTransferObject(200, "success");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Cannot detach the purchase requests from purchase order " + poId, ex);
			return new DataTransferObject(202, ex.getMessage());
		}
	}
}

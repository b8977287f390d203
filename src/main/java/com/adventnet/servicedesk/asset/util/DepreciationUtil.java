package com.adventnet.servicedesk.asset.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The current value of assets: the purchase cost (ResourceToCost.PURCHASECOST) depreciated
 * straight-line, from the acquisition date, over the useful life and down to the salvage value
 * set for the asset (ResourceDepreciation); an asset without such a setting keeps its purchase
 * cost. Written as ResourceToCost.CURRENTCOST, and TOTALCOST as current plus operational cost.
 */
public class DepreciationUtil
{
	private static final double MILLIS_PER_MONTH = 365.25 / 12 * 24 * 60 * 60 * 1000;

	/**
	 * Recalculates every asset (Resources row) of the DataObject.
	 */
	public void depreciationCalculation(DataObject dataObject) throws Exception
	{
		Iterator<Row> it = dataObject.getRows("Resources");
		while(it.hasNext())
		{
			depreciationCalculation((Long) it.next().get("RESOURCEID"));
		}
	}

	/**
	 * Recalculates the asset of this id.
	 */
	public void depreciationCalculation(Long resourceId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), resourceId, 0);
		DataObject costDO = DataAccessUtil.getInstance().get("ResourceToCost", criteria);
		if(!costDO.containsTable("ResourceToCost"))
		{
			return;
		}
		Row costRow = costDO.getFirstRow("ResourceToCost");
		double purchaseCost = costRow.get("PURCHASECOST") == null ? 0 : (Double) costRow.get("PURCHASECOST");
		double currentCost = purchaseCost;
		DataObject settingDO = DataAccessUtil.getInstance().get("ResourceDepreciation", new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resourceId, 0));
		Long acquired = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0), "ACQUISITIONDATE");
		if(settingDO.containsTable("ResourceDepreciation") && acquired != null)
		{
			Row setting = settingDO.getFirstRow("ResourceDepreciation");
			double salvage = setting.get("SALVAGEVALUE") == null ? 0 : (Double) setting.get("SALVAGEVALUE");
			long lifeMonths = (Long) setting.get("USEFULLIFE");
			double months = Math.max(0, (System.currentTimeMillis() - acquired) / MILLIS_PER_MONTH);
			currentCost = lifeMonths <= 0 || months >= lifeMonths ? salvage : purchaseCost - (purchaseCost - salvage) * months / lifeMonths;
		}
		double operational = costRow.get("OPERATIONALCOST") == null ? 0 : (Double) costRow.get("OPERATIONALCOST");
		costRow.set("CURRENTCOST", ServiceDeskUtil.getDouble2Dec(currentCost));
		costRow.set("TOTALCOST", ServiceDeskUtil.getDouble2Dec(currentCost + operational));
		costDO.updateRow(costRow);
		DataAccessUtil.getInstance().update(costDO);
	}
}

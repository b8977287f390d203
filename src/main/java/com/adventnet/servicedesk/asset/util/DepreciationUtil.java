package com.adventnet.servicedesk.asset.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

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

	// Depreciation and vendors of products (AJaxServlet)

	/**
	 * The product (COMPONENTID) of the asset of the CI, or null.
	 */
	public Long getComponentId(Long ciId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciId, 0), "COMPONENTID");
	}

	/**
	 * The asset's depreciation setting (ResourceDepreciation) and costs (ResourceToCost), its
	 * current value recalculated first.
	 */
	public DataObject getResourceDepreciationInfo(Long resourceId) throws Exception
	{
		depreciationCalculation(resourceId);
		DataObject info = DataAccessUtil.getInstance().get("ResourceDepreciation", new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resourceId, 0));
		info.merge(DataAccessUtil.getInstance().get("ResourceToCost", new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), resourceId, 0)));
		return info;
	}

	/**
	 * The vendors of the product as XML: &lt;vendors&gt; with a &lt;vendor&gt; per ComponentVendor
	 * row (id, name, price, taxrate, warranty years and months).
	 */
	public String getXMLResponseOfCompVendorList(Long componentId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentVendor"));
		query.addJoin(new Join("ComponentVendor", "SDOrganization", new String[]{"VENDORID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, 0));
		DataObject vendors = DataAccessUtil.getInstance().get(query);
		StringBuilder xml = new StringBuilder("<vendors>");
		Iterator<Row> it = vendors.getRows("ComponentVendor");
		while(it.hasNext())
		{
			Row row = it.next();
			xml.append("<vendor id=\"").append(row.get("VENDORID")).append("\" name=\"")
				.append(XSSEncoder.getInstance().encodeXML((String) vendors.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), row.get("VENDORID"), 0))))
				.append("\" price=\"").append(row.get("COMPONENTPRICE") == null ? "" : row.get("COMPONENTPRICE")).append("\" taxrate=\"").append(row.get("TAXRATE") == null ? "" : row.get("TAXRATE"))
				.append("\" warrantyyears=\"").append(row.get("WARRANTYPERIODYRS") == null ? "" : row.get("WARRANTYPERIODYRS")).append("\" warrantymonths=\"").append(row.get("WARRANTYPERIODMTHS") == null ? "" : row.get("WARRANTYPERIODMTHS")).append("\"/>");
		}
		return xml.append("</vendors>").toString();
	}
}

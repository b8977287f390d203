package com.adventnet.servicedesk.software.core;

import java.util.Iterator;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Adds software licences. A licence is an asset (Resources) of a product that installs the
 * software, with a SoftwareLicenses row (type, option, installations allowed, key), its purchase
 * cost (ResourceCost, ResourceToCost) and, for a site, its location.
 */
public class SoftwareLicenseFactory
{
	/**
	 * Builds the rows of the licence; with commit they are written, otherwise they are left for
	 * the caller to write. Returns them.
	 */
	public DataObject addSoftwareLicense(SoftwareLicenseForm form, boolean commit) throws Exception
	{
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Long componentId = (Long) DBUtilities.getInstance().getResultObject("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), form.getComponentID(), 0), "COMPONENTID");
		Row resource = new Row("Resources");
		resource.set("COMPONENTID", componentId);
		resource.set("RESOURCENAME", DBUtilities.getInstance().getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0), "COMPONENTNAME") + (form.getPOCustomID() == null ? "" : " - PO# " + form.getPOCustomID()));
		resource.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
		resource.set("PURCHASELOTID", form.getPurchaseLotId());
		resource.set("VENDORID", form.getVendorID());
		resource.set("ACQUISITIONDATE", form.getPurchaseDate() == null ? null : Long.valueOf(form.getPurchaseDate()));
		resource.set("WARRANTYEXPIRY", form.getWarrentyExpiryDate());
		dataObject.addRow(resource);
		Row license = new Row("SoftwareLicenses");
		license.set("RESOURCEID", resource.get("RESOURCEID"));
		license.set("LICENSETYPEID", form.getLicenseType());
		license.set("LICENSEOPTIONID", form.getLicenseOption());
		license.set("STATUSID", DBUtilities.getInstance().getResultObject("LicenseStatus", new Criteria(Column.getColumn("LicenseStatus", "STATUSNAME"), "In Store", 0), "STATUSID"));
		license.set("INSTALLATIONSCOUNT", form.getInstallationCount());
		license.set("LICENSEKEY", form.getLicenseKey());
		license.set("ISUPGRADELICENSE", "upgrade".equals(form.getLicenseCategory()) ? 1 : 0);
		dataObject.addRow(license);
		if(form.getPurchaseCost() != null)
		{
			Row cost = new Row("ResourceCost");
			cost.set("RESOURCEID", resource.get("RESOURCEID"));
			cost.set("RESOURCECOSTFACTORID", CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"));
			cost.set("COST", form.getPurchaseCost());
			cost.set("DATE", System.currentTimeMillis());
			dataObject.addRow(cost);
			Row toCost = new Row("ResourceToCost");
			toCost.set("RESOURCEID", resource.get("RESOURCEID"));
			toCost.set("PURCHASECOST", form.getPurchaseCost());
			toCost.set("TOTALCOST", form.getPurchaseCost());
			dataObject.addRow(toCost);
		}
		if(form.getSite() != null)
		{
			Row location = new Row("ResourceLocation");
			location.set("RESOURCEID", resource.get("RESOURCEID"));
			location.set("SITEID", form.getSite());
			dataObject.addRow(location);
		}
		return commit ? ResourcesUtil.getInstance().add(dataObject) : dataObject;
	}

	/**
	 * Builds the rows of an upgrade licence (left for the caller to write): the licence, and
	 * its downgrade rights to the licence it upgrades (DowngradeLicenses, from the form's
	 * "upgradedFromSoftware_license&lt;software&gt;" entries).
	 */
	public DataObject addUpgradeSoftwareLicense(SoftwareLicenseForm form) throws Exception
	{
		DataObject dataObject = addSoftwareLicense(form, false);
		Object licenseId = dataObject.getFirstRow("SoftwareLicenses").get("RESOURCEID");
		Map downgrades = form.getDowngradeSoftwares();
		for(Iterator it = downgrades.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			if(key instanceof String && ((String) key).startsWith("upgradedFromSoftware_license"))
			{
				Row downgrade = new Row("DowngradeLicenses");
				downgrade.set("BASELICENSEID", licenseId);
				downgrade.set("DOWNGRADEDLICENSEID", downgrades.get(key));
				downgrade.set("DOWNGRADEDFROM", form.getComponentID());
				downgrade.set("DOWNGRADEDTO", Long.valueOf(((String) key).substring("upgradedFromSoftware_license".length())));
				dataObject.addRow(downgrade);
			}
		}
		return dataObject;
	}
}

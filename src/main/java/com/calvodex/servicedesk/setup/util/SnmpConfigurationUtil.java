/*
 * Looks up and adds the SNMPInventoryType rows that pair a product type with a vendor; both
 * methods share the criteria built by of.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The inventory types of SNMP devices: one per product type and vendor (SNMPInventoryType).
 */
public class SnmpConfigurationUtil
{
	private static SnmpConfigurationUtil snmpConfigurationUtil = new SnmpConfigurationUtil();

	public static SnmpConfigurationUtil getInstance()
	{
		return snmpConfigurationUtil;
	}

	/**
	 * Both conditions must hold, so a type of the same product type under another vendor is not
	 * matched.
	 */
	private static Criteria of(Long productTypeId, Long vendorId)
	{
		return new Criteria(Column.getColumn("SNMPInventoryType", "PRODUCTTYPEID"), productTypeId, 0).and(new Criteria(Column.getColumn("SNMPInventoryType", "VENDORID"), vendorId, 0));
	}

	/**
	 * The inventory type of the product type and vendor, or null.
	 */
	public Long getSnmpInventoryTypeId(Long productTypeId, Long vendorId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("SNMPInventoryType", of(productTypeId, vendorId), "SNMPINVENTORYTYPEID");
	}

	/**
	 * Writes a new row for the pair without looking for an existing one; the id is read from the
	 * row after the add, so the result depends on that row holding the generated
	 * SNMPINVENTORYTYPEID once written.
	 */
	public Long addSnmpInvType(Long productTypeId, Long vendorId) throws Exception
	{
		Row row = new Row("SNMPInventoryType");
		row.set("PRODUCTTYPEID", productTypeId);
		row.set("VENDORID", vendorId);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return (Long) row.get("SNMPINVENTORYTYPEID");
	}
}

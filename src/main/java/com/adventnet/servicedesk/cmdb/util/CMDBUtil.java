package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * The configuration management database: configuration items (CI) of the assets.
 */
public class CMDBUtil
{
	private static CMDBUtil cmdbUtil = new CMDBUtil();

	public static CMDBUtil getInstance()
	{
		return cmdbUtil;
	}

	/**
	 * Adds a CI row of the form's name and type to the DataObject, and links the DataObject's
	 * asset (Resources row) to it; both are written when the DataObject is. Returns the
	 * DataObject.
	 */
	public DataObject handleAddCI(AddCIForm form, DataObject dataObject)
	{
		Row ciRow = new Row("CI");
		ciRow.set("CINAME", form.getCiName());
		ciRow.set("CITYPEID", form.getCiTypeId() == null ? null : Long.valueOf(form.getCiTypeId()));
		dataObject.addRow(ciRow);
		if(dataObject.containsTable("Resources"))
		{
			Row resourceRow = dataObject.getFirstRow("Resources");
			resourceRow.set("CIID", ciRow.get("CIID"));
			dataObject.updateRow(resourceRow);
		}
		return dataObject;
	}
}

package com.adventnet.servicedesk.cmdb.form;

/**
 * A configuration item to add: its name and CI type.
 */
public class AddCIForm
{
	private String ciName;

	private String ciTypeId;

	public String getCiName() { return ciName; }

	public void setCiName(String ciName) { this.ciName = ciName; }

	public String getCiTypeId() { return ciTypeId; }

	public void setCiTypeId(String ciTypeId) { this.ciTypeId = ciTypeId; }
}

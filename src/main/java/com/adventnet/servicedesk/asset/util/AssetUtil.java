package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset and software look-ups.
 */
public class AssetUtil
{
	private static AssetUtil assetUtil = new AssetUtil();

	public static AssetUtil getInstance()
	{
		return assetUtil;
	}

	/**
	 * The SoftwareList rows that match the criteria; every software when it is null.
	 */
	public DataObject getAllSoftware(Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareList", criteria);
	}

	/**
	 * Adds an entry to the error log of the module (the ErrorLog table).
	 */
	public void addErrorLog(String message, String module, String description) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(ServiceDeskUtil.getInstance().getErrorRow(message, module, description));
		DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * The id of the workstation of that name (SystemInfo), or null.
	 */
	public Long getWorkstationId(String workstationName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, 0, false), "WORKSTATIONID");
	}

	/**
	 * The operating system of the workstation (OsInfo), or null.
	 */
	public String getOSName(Long workstationId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, 0), "OSNAME");
	}
}

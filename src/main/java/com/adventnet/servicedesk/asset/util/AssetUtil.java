package com.adventnet.servicedesk.asset.util;

import java.util.HashMap;

import com.adventnet.ds.query.Column;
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

	// Scanned XML import: the workstation a scan or a failed scan file names.

	/**
	 * The workstation (SystemInfo) of the name, any case, or null.
	 */
	public Long getWorkstationId(String workstationName) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, 0, false));
		return dobj.containsTable("SystemInfo") ? (Long) dobj.getFirstRow("SystemInfo").get("WORKSTATIONID") : null;
	}

	/**
	 * The workstation a scan updates: the one of its service tag (SERVICETAG) when given and
	 * known, else the one of its name (WSNAME); null for a new workstation.
	 */
	public Long getWorkstationIdToUpdate(HashMap identity) throws Exception
	{
		String serviceTag = (String) identity.get("SERVICETAG");
		if(serviceTag != null && serviceTag.trim().length() > 0)
		{
			DataObject dobj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, 0, false));
			if(dobj.containsTable("SystemInfo"))
			{
				return (Long) dobj.getFirstRow("SystemInfo").get("WORKSTATIONID");
			}
		}
		return getWorkstationId((String) identity.get("WSNAME"));
	}
}

package com.adventnet.servicedesk.asset.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Discovery of assets by scans: the computers that scans leave out (ScanExclude, by name).
 */
public class DiscoveryUtil
{
	private static DiscoveryUtil discoveryUtil = new DiscoveryUtil();

	public static DiscoveryUtil getInstance()
	{
		return discoveryUtil;
	}

	/**
	 * Leaves the computers of the CIs out of later scans (the names of the CIs, once each),
	 * recording who did so and when.
	 */
	public void handleAddScanExclude(String[] ciIds, Long userId) throws Exception
	{
		Long[] ids = new Long[ciIds.length];
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = Long.valueOf(ciIds[i]);
		}
		DataObject excludes = DataAccessUtil.getInstance().get("ScanExclude", (Criteria) null);
		Iterator<Row> it = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ids, QueryConstants.IN)).getRows("CI");
		while(it.hasNext())
		{
			String name = (String) it.next().get("CINAME");
			if(name != null && excludes.getRow("ScanExclude", new Criteria(Column.getColumn("ScanExclude", "COMPUTERNAME"), name, QueryConstants.EQUAL, false)) == null)
			{
				Row row = new Row("ScanExclude");
				row.set("COMPUTERNAME", name);
				row.set("ADDEDBY", userId);
				row.set("ADDEDTIME", System.currentTimeMillis());
				excludes.addRow(row);
			}
		}
		DataAccessUtil.getInstance().update(excludes);
	}
}

package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Discovery of assets: which id another application (the UEM agent) gives an asset it scanned,
 * as the scans record it in ResourceOtherAppMapping.
 */
public class NodeDiscovery
{
	private static NodeDiscovery nodeDiscovery = new NodeDiscovery();

	public static NodeDiscovery getInstance()
	{
		return nodeDiscovery;
	}

	/**
	 * The other application's id of the asset, or null when it has none.
	 */
	public Long getOtherAppIdForAsset(Long resourceId, String appName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ResourceOtherAppMapping", "RESOURCEID"), resourceId, 0).and(new Criteria(Column.getColumn("ResourceOtherAppMapping", "APPNAME"), appName, 0));
		return (Long) DBUtilities.getInstance().getResultObject("ResourceOtherAppMapping", criteria, "OTHERAPPID");
	}
}

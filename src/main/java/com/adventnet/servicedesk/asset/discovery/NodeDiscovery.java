package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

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

	/**
	 * The CI of the asset that the other application knows by this id, or null.
	 */
	public Long getCIIDForOtherAppId(Long otherAppId, String appName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceOtherAppMapping"));
		query.addJoin(new Join("ResourceOtherAppMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceOtherAppMapping", "OTHERAPPID"), otherAppId, 0).and(new Criteria(Column.getColumn("ResourceOtherAppMapping", "APPNAME"), appName, 0)));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("Resources", "CIID");
	}
}

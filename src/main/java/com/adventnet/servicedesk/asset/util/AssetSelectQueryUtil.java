package com.adventnet.servicedesk.asset.util;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Asset list queries run as views.
 */
public class AssetSelectQueryUtil
{
	private static AssetSelectQueryUtil assetSelectQueryUtil = new AssetSelectQueryUtil();

	public static AssetSelectQueryUtil getInstance()
	{
		return assetSelectQueryUtil;
	}

	/**
	 * The rows of the query as a table model.
	 */
	public CVTableModel getCVModel(SelectQuery query) throws Exception
	{
		return (CVTableModel) ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(query)).getModel();
	}

	/**
	 * The rows of the query as a table model (the module's list views).
	 */
	public CVTableModel getModuleTableModel(SelectQuery query) throws Exception
	{
		return getCVModel(query);
	}
}

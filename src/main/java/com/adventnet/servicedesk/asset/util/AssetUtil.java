package com.adventnet.servicedesk.asset.util;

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
}

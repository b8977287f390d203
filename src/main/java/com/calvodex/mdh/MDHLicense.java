package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Licence facts of the installation.
 */
public class MDHLicense
{
	private static MDHLicense mdhLicense = new MDHLicense();

	public static MDHLicense getInstance()
	{
		return mdhLicense;
	}

	/**
	 * The product's name: the asset-only build or the service desk.
	 */
	public String getProductName()
	{
		return ServiceDeskUtil.getInstance().isAssetBuild() ? "AdventNet CalvoDex AssetExplorer" : "CalvoDex ServiceDesk Plus";
	}
}

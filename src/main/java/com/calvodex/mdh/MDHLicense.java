package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;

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

	/**
	 * Whether the installation runs a trial licence (licence user type "T").
	 */
	public boolean isFreeTrailSetup()
	{
		return "T".equals(Wield.getInstance().getUserType());
	}

	/**
	 * Whether the licence includes premium support (its module "PremiumSupport").
	 */
	public boolean isShowPremiumLicenseInfo()
	{
		return Wield.getInstance().isModulePresent("PremiumSupport");
	}
}

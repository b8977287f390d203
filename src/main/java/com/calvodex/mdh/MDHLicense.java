package com.calvodex.mdh;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;

/**
 * Licence facts of the installation.
 */
public class MDHLicense
{
	private static Logger logger = Logger.getLogger(MDHLicense.class.getName());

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

	// AJaxServlet's trial of the advanced edition

	/**
	 * The trial licence of the enterprise edition: {"is_trial": whether one runs, "edition",
	 * "expiry_date"}.
	 */
	public JSONObject getAdvanceTrialLicenseDetails()
	{
		Wield wield = Wield.getInstance();
		return new JSONObject().put("is_trial", isFreeTrailSetup()).put("edition", wield.getLicenseTypeString()).put("expiry_date", wield.getEvaluationExpiryDate());
	}

	/**
	 * Asks the licence library for the trial of the enterprise edition: "success" once it
	 * registered it, else "failure" (a running trial is not applied again).
	 */
	public Object applyAdvanceTrialLicense(HttpServletRequest request)
	{
		boolean applied = !isFreeTrailSetup() && Wield.getInstance().applyTrialLicense("enterprise");
		logger.info("Trial of the enterprise edition " + (applied ? "applied" : "refused") + " for user " + ServiceDeskUtil.getInstance().getUserId());
		return applied ? "success" : "failure";
	}

	/**
	 * Ends the running trial (expired: because its time is over, else the administrator's
	 * choice): {"status": "success"}, or "failure" with a message when none runs or the licence
	 * library keeps it.
	 */
	public JSONObject cancelTrial(boolean expired)
	{
		if(!isFreeTrailSetup())
		{
			return new JSONObject().put("status", "failure").put("message", "No trial licence is running.");
		}
		boolean cancelled = Wield.getInstance().cancelTrialLicense();
		logger.info("Trial licence " + (expired ? "expired" : "cancelled") + ": " + cancelled);
		return new JSONObject().put("status", cancelled ? "success" : "failure");
	}
}

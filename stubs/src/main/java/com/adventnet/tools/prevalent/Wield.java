// Stand-in for the maker's licence library: no licence is ever registered, so it reports the free edition (user type F) and no module.
package com.adventnet.tools.prevalent;

import java.util.Properties;

/**
 * The installation's licence. Nothing registers a licence here: the free, unpaid edition, which
 * never expires and holds no licensed module.
 */
public class Wield
{
	private static final Wield WIELD = new Wield();

	public static Wield getInstance()
	{
		return WIELD;
	}

	/**
	 * "F": the free edition ("R" would be a registered licence, "T" a trial).
	 */
	public String getUserType()
	{
		return "F";
	}

	/**
	 * "never": the free edition does not expire.
	 */
	public String getEvaluationExpiryDate()
	{
		return "never";
	}

	/**
	 * The properties of a licensed module: none is licensed, so null. The licence's own details
	 * ("LicenseDetails") hold only the unregistered edition's limit, NoOfDevices 50 (no LicenseID,
	 * CustomerID, PrimaryContact ...).
	 */
	public Properties getModuleProperties(String module)
	{
		if (!"LicenseDetails".equals(module))
		{
			return null;
		}
		Properties details = new Properties();
		details.setProperty("NoOfDevices", "50");
		return details;
	}

	public boolean isModulePresent(String module)
	{
		return false;
	}

	/**
	 * Days left of a licensed module: 0, none is licensed.
	 */
	public Integer getRemainingDaysForModule(String module)
	{
		return 0;
	}

	/**
	 * The licensee's company: none for the free edition.
	 */
	public String getCompanyName()
	{
		return "";
	}

	/**
	 * The licensee: none for the free edition.
	 */
	public String getUserName()
	{
		return "";
	}

	/**
	 * The edition's name: "Free".
	 */
	public String getLicenseTypeString()
	{
		return "Free";
	}

	/**
	 * Registers the trial licence of the edition, which the vendor's licence server hands out:
	 * it never does here, so false.
	 */
	public boolean applyTrialLicense(String edition)
	{
		return false;
	}

	/**
	 * Ends a running trial and restores the licence before it: there is none, so false.
	 */
	public boolean cancelTrialLicense()
	{
		return false;
	}

	/**
	 * What a licence key licenses (its properties): no key is known here, so null.
	 */
	public Properties getLicenseKeyDetails(String licenseKey)
	{
		return null;
	}
}

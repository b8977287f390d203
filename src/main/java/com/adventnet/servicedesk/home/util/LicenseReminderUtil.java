package com.adventnet.servicedesk.home.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Hashtable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;

/**
 * The reminder of the licence's expiry in the header.
 */
public class LicenseReminderUtil
{
	private static LicenseReminderUtil licenseReminderUtil = new LicenseReminderUtil();

	public static LicenseReminderUtil getInstance()
	{
		return licenseReminderUtil;
	}

	/**
	 * Whether the user gets the reminder: unless the user's preference LicenseReminder is "false".
	 */
	public boolean isShown(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, 0).and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "LicenseReminder", 0));
		return !"false".equals(DBUtilities.getInstance().getResultObject("UserPersonalize", criteria, "PERSONALIZEDDATA"));
	}

	/**
	 * "LicenseDate": how many days before the expiry the reminder starts (GlobalConfig
	 * LicenseDate of LicenseReminder, 30 by default); "days": the days left until the licence's
	 * expiry date (yyyy-MM-dd; Integer.MAX_VALUE for a licence that never expires).
	 */
	public Hashtable getDetails() throws Exception
	{
		Hashtable details = new Hashtable();
		details.put("LicenseDate", Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("LicenseDate", "LicenseReminder", "30")));
		String expiry = Wield.getInstance().getEvaluationExpiryDate();
		details.put("days", "never".equals(expiry) ? Integer.MAX_VALUE : (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry)));
		return details;
	}

	/**
	 * The licensed add-ons (Fos, PremiumSupport), comma separated, or "None".
	 */
	public Object getAddOns()
	{
		StringBuilder addOns = new StringBuilder();
		for(String module : new String[] {"Fos", "PremiumSupport"})
		{
			if(Wield.getInstance().isModulePresent(module))
			{
				addOns.append(addOns.length() == 0 ? "" : ", ").append(module);
			}
		}
		return addOns.length() == 0 ? "None" : addOns.toString();
	}
}

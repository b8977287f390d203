package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Protection of personal data (PrivacyGlobalConfig, per helpdesk).
 */
public class PIIUtil
{
	private static PIIUtil piiUtil = new PIIUtil();

	public static PIIUtil getInstance()
	{
		return piiUtil;
	}

	/**
	 * "true" when the thread's helpdesk protects files (FileProtection/EnableSecurity), else "false".
	 */
	public String isFileProtectionRequired() throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("PrivacyGlobalConfig", "CATEGORY"), "FileProtection", 0).and(new Criteria(Column.getColumn("PrivacyGlobalConfig", "PARAMETER"), "EnableSecurity", 0)).and(new Criteria(Column.getColumn("PrivacyGlobalConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		return String.valueOf("true".equals(DBUtilities.getInstance().getResultObject("PrivacyGlobalConfig", criteria, "PARAMVALUE")));
	}
}

package com.calvodex.servicedesk.compliance.pii;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * Protection of personal data: the privacy settings of the thread's helpdesk (PrivacyGlobalConfig
 * rows by HELPDESKID, CATEGORY and
 * PARAMETER): GDPR compliance (GDPR_COMPLIANCE_ENABLED of category GDPR) and the protection of
 * exported files with a common password (EnableSecurity and Password of category
 * FileProtection; the password kept encrypted).
 */
public class PIIUtil
{
	private static PIIUtil piiUtil = new PIIUtil();

	public static PIIUtil getInstance()
	{
		return piiUtil;
	}

	public Boolean getGDPRStatus_User() throws Exception
	{
		return Boolean.valueOf(getValue("GDPR", "GDPR_COMPLIANCE_ENABLED"));
	}

	/**
	 * Sets GDPR compliance on or off from the GDPR settings' GDPR_COMPLIANCE_ENABLED; true once saved.
	 */
	public Boolean updateGDPRSettings(JSONObject gdpr) throws Exception
	{
		setValue("GDPR", "GDPR_COMPLIANCE_ENABLED", String.valueOf(gdpr.getBoolean("GDPR_COMPLIANCE_ENABLED")));
		return Boolean.TRUE;
	}

	/**
	 * "true" when exported files are protected with the common password, else "false".
	 */
	public String isFileProtectionRequired() throws Exception
	{
		return String.valueOf(Boolean.parseBoolean(getValue("FileProtection", "EnableSecurity")));
	}

	/**
	 * The common password of protected files, or null when none is set.
	 */
	public String getCommonFileProtectPassword() throws Exception
	{
		String password = getValue("FileProtection", "Password");
		return password == null ? null : CryptoUtil.decrypt(password);
	}

	/**
	 * Saves FILE_PROTECTION_ENABLED and, when given, FILE_PROTECTION_PASSWORD; protection cannot
	 * be turned on without a password.
	 */
	public void saveFileProtectData(JSONObject fileProtection) throws Exception
	{
		boolean enabled = fileProtection.getBoolean("FILE_PROTECTION_ENABLED");
		String password = fileProtection.optString("FILE_PROTECTION_PASSWORD", "");
		if(!password.isEmpty())
		{
			setValue("FileProtection", "Password", CryptoUtil.encrypt(password));
		}
		else if(enabled && getValue("FileProtection", "Password") == null)
		{
			throw new IllegalArgumentException("File protection needs a password");
		}
		setValue("FileProtection", "EnableSecurity", String.valueOf(enabled));
	}

	private Criteria getCriteria(String category, String parameter)
	{
		return new Criteria(Column.getColumn("PrivacyGlobalConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0).and(new Criteria(Column.getColumn("PrivacyGlobalConfig", "CATEGORY"), category, 0)).and(new Criteria(Column.getColumn("PrivacyGlobalConfig", "PARAMETER"), parameter, 0));
	}

	private String getValue(String category, String parameter) throws Exception
	{
		return (String) DataAccessUtil.getInstance().get("PrivacyGlobalConfig", getCriteria(category, parameter)).getFirstValue("PrivacyGlobalConfig", "PARAMVALUE");
	}

	private void setValue(String category, String parameter, String value) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("PrivacyGlobalConfig", getCriteria(category, parameter));
		Row row = dataObject.getFirstRow("PrivacyGlobalConfig");
		if(row == null)
		{
			row = new Row("PrivacyGlobalConfig");
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			dataObject.addRow(row);
		}
		row.set("PARAMVALUE", value);
		dataObject.updateRow(row);
		DataAccessUtil.getInstance().update(dataObject);
	}
}

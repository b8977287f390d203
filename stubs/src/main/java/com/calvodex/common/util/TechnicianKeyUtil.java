// Stand-in for the framework's technician API keys: one key per login in TechnicianKeyInfo, kept encrypted.
package com.calvodex.common.util;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * API keys that let other servers act as a technician.
 */
public class TechnicianKeyUtil
{
	private static TechnicianKeyUtil technicianKeyUtil = new TechnicianKeyUtil();

	public static TechnicianKeyUtil getInstance()
	{
		return technicianKeyUtil;
	}

	public DataObject getTechnicianKeyInfo(Long loginId) throws Exception
	{
		return DataAccess.get("TechnicianKeyInfo", new Criteria(Column.getColumn("TechnicianKeyInfo", "LOGIN_ID"), loginId, 0));
	}

	/**
	 * A new key (the login it is for is bound to it when the key is stored).
	 */
	public String generateTechAPIKey(String loginName, String domainName)
	{
		return UUID.randomUUID().toString().toUpperCase();
	}

	public Object getEncryptedTechKey(String key) throws Exception
	{
		return CryptoUtil.encrypt(key);
	}

	public void updateTechnicianKeyInfo(Hashtable<String, Object> values, DataObject keyInfo) throws Exception
	{
		Row row = keyInfo.getFirstRow("TechnicianKeyInfo");
		for(Map.Entry<String, Object> value : values.entrySet())
		{
			row.set(value.getKey(), value.getValue());
		}
		keyInfo.updateRow(row);
		DataAccess.update(keyInfo);
	}

	public void addTechnicianKeyInfo(String key, Object validity, Long loginId) throws Exception
	{
		DataObject keyInfo = DataAccess.constructDataObject();
		Row row = new Row("TechnicianKeyInfo");
		row.set("LOGIN_ID", loginId);
		row.set("TECHNICIANKEY", getEncryptedTechKey(key));
		row.set("VALIDITY", validity == null ? -1L : validity);
		keyInfo.addRow(row);
		DataAccess.add(keyInfo);
	}
}

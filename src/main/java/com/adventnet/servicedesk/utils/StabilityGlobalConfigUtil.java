package com.adventnet.servicedesk.utils;

import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.util.CacheUtil;

/**
 * Settings of the server's stability (database statistics, connection checks, banners): a
 * PARAMVALUE per PARAMETER within a CATEGORY (StabilityGlobalConfig).
 */
public class StabilityGlobalConfigUtil
{
	private static StabilityGlobalConfigUtil stabilityGlobalConfigUtil = new StabilityGlobalConfigUtil();

	public static StabilityGlobalConfigUtil getInstance()
	{
		return stabilityGlobalConfigUtil;
	}

	/**
	 * The value of the parameter in the category, or null.
	 */
	public String getStabilityConfigValue(String parameter, String category) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), parameter, 0).and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), category, 0));
		return (String) DBUtilities.getInstance().getResultObject("StabilityGlobalConfig", criteria, "PARAMVALUE");
	}

	/**
	 * The same, kept in the cache until StabilityGlobalConfig is written.
	 */
	public String getStabilityConfigValueFromCache(String parameter, String category) throws Exception
	{
		String key = "STABILITY_CONFIG/" + category + "/" + parameter;
		String value = (String) CacheUtil.getFromCache(key);
		if(value == null)
		{
			value = getStabilityConfigValue(parameter, category);
			CacheUtil.addToCache(key, value, List.of("StabilityGlobalConfig"));
		}
		return value;
	}
}

package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Settings kept as GlobalConfig rows: a PARAMVALUE per PARAMETER within a CATEGORY.
 */
public class GlobalConfigUtil
{
	private static GlobalConfigUtil globalConfigUtil = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance()
	{
		return globalConfigUtil;
	}

	/**
	 * The PARAMVALUE of the parameter in the category, or null when there is no such row.
	 */
	public String getGlobalConfigValue(String parameter, String category) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0).and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0));
		Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
		return value == null ? null : value.toString();
	}

	// Startup service and header: defaults, rows, writes.

	/**
	 * The PARAMVALUE of the parameter in the category, or the default when there is no such row.
	 */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception
	{
		String value = getGlobalConfigValue(parameter, category);
		return value == null ? defaultValue : value;
	}

	public Criteria getGlobalConfigCriteria(String parameter, String category)
	{
		return new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0).and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0));
	}

	/**
	 * The row of the parameter in the category, or null.
	 */
	public Row getGlobalConfigRow(String parameter, String category) throws Exception
	{
		return DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category)).getFirstRow("GlobalConfig");
	}

	public void deleteGlobalconfigRow(String parameter, String category) throws Exception
	{
		DataAccessUtil.getInstance().delete(getGlobalConfigCriteria(parameter, category));
	}

	/**
	 * Sets the PARAMVALUE of the parameter in the category, adding the row when there is none.
	 */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
		Row row = dataObject.getRow("GlobalConfig");
		if(row == null)
		{
			row = new Row("GlobalConfig");
			row.set("PARAMETER", parameter);
			row.set("CATEGORY", category);
			row.set("PARAMVALUE", value);
			dataObject.addRow(row);
		}
		else
		{
			row.set("PARAMVALUE", value);
			dataObject.updateRow(row);
		}
		DataAccessUtil.getInstance().update(dataObject);
	}

	public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception
	{
		addOrUpdateGlobalConfig(parameter, category, value);
	}
}

package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The software types and categories of the software settings.
 */
public class SoftwareInfoUtil
{
	/**
	 * The software type (SoftwareType) of this id; every type when the id is null or empty.
	 */
	public DataObject getSwTypeDetails(String softwareTypeId) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareType", getIdCriteria("SoftwareType", "SOFTWARETYPEID", softwareTypeId));
	}

	/**
	 * The software category (SoftwareCategory) of this id; every category when the id is null or
	 * empty.
	 */
	public DataObject getSWCategoryDetails(String categoryId) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareCategory", getIdCriteria("SoftwareCategory", "SWCATEGORYID", categoryId));
	}

	private Criteria getIdCriteria(String tableName, String columnName, String id)
	{
		return id == null || id.trim().isEmpty() ? null : new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(id.trim()), 0);
	}
}

/*
 * Two read-only lookups over the licence tables through DataAccessUtil: one fetches a licence type
 * together with its installation and tracking rows, the other groups licences by their key.
 */
package com.adventnet.servicedesk.software.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reads software licences and licence types.
 */
public class SoftwareLicenseRepository
{
	/**
	 * The licence type (SoftwareLicenseTypes) with what it is installed on
	 * (SoftwareInstallationTypes) and how it is counted (SoftwareComplianceTracking).
	 */
	public DataObject getSoftwareLicenseTypeDetails(Long licenseTypeId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
		// Both joins match the same-named column in each table, and all three tables' columns are
		// selected, so the one DataObject carries the type and both linked rows.
		query.addJoin(new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", new String[]{"INSTALLATIONTYPEID"}, new String[]{"INSTALLATIONTYPEID"}, 1));
		query.addJoin(new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", new String[]{"TRACKBYID"}, new String[]{"TRACKBYID"}, 1));
		query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
		query.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "*"));
		query.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The licences by their key ("NA" for a licence without a key): key to licence ids.
	 */
	public Map getLicenseKeys(List licenseIds) throws Exception
	{
		// LinkedHashMap keeps the keys in the order their first licence is read.
		Map<String, ArrayList<Long>> keys = new LinkedHashMap<String, ArrayList<Long>>();
		Iterator<Row> it = DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseIds.toArray(), 8)).getRows("SoftwareLicenses");
		while(it.hasNext())
		{
			Row row = it.next();
			// Null and "" both map to "NA"; e.g. keys null, "", "ABC" on ids 1, 2, 3 give {NA=[1,
			// 2], ABC=[3]}.
			String key = row.get("LICENSEKEY") == null || "".equals(row.get("LICENSEKEY")) ? "NA" : (String) row.get("LICENSEKEY");
			// computeIfAbsent creates the list at the first licence of a key; later licences with
			// that key are appended in row order.
			keys.computeIfAbsent(key, k -> new ArrayList<Long>()).add((Long) row.get("RESOURCEID"));
		}
		return keys;
	}
}

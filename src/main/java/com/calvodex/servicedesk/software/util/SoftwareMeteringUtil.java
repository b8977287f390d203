/*
 * Reads the schedule and results of software metering; nothing here writes.
 * getNextScheduleForSwMetering finds the earliest pending run of the metering schedule.
 * getUsageDetailsForSuiteInstallationTab lists the component software of one suite installation
 * and, for each, how its installation on the same workstation is metered. Both build SelectQuery
 * joins and read the returned DataObjects in memory.
 */
package com.calvodex.servicedesk.software.util;

import java.sql.Timestamp;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Software metering: how often the software installed on workstations is used (SWUsageInfo,
 * by SWUSAGETYPES: Frequently, Occasionally, Rarely, Not Known).
 */
public class SoftwareMeteringUtil
{
	private static SoftwareMeteringUtil softwareMeteringUtil = new SoftwareMeteringUtil();

	public static SoftwareMeteringUtil getInstance()
	{
		return softwareMeteringUtil;
	}

	/**
	 * The next run of the software metering calculation (its task on the schedule
	 * SoftwareMeteringCalculatorSchedule): {"is_scheduled", "next_schedule_time"} (epoch
	 * milliseconds, when scheduled).
	 */
	public JSONObject getNextScheduleForSwMetering() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
		query.addJoin(new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		// Tasks without a SCHEDULE_TIME are left out, so a schedule whose tasks have no time
		// reports is_scheduled false.
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SoftwareMeteringCalculatorSchedule", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), null, QueryConstants.NOT_EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"), true));
		// The sort is ascending, so the first value is the earliest: tasks due at 10:00 and 12:00
		// give 10:00.
		Object next = DataAccessUtil.getInstance().get(query).getFirstValue("Task_Input", "SCHEDULE_TIME");
		JSONObject schedule = new JSONObject().put("is_scheduled", next != null);
		// next_schedule_time is put only when a time was found; the Timestamp becomes epoch
		// milliseconds.
		return next == null ? schedule : schedule.put("next_schedule_time", ((Timestamp) next).getTime());
	}

	/**
	 * The usage of the software of the suite installation (the SoftwareInfo of this id) on the
	 * workstation: for each component software of the suite, {"software_id", "software_name",
	 * "usage"} ("Not Known" when its use there is not metered).
	 */
	public JSONArray getUsageDetailsForSuiteInstallationTab(Long suiteInstallationId, Long workstationId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		// The SOFTWAREID of the SoftwareInfo row is the suite, matched to SUITESOFTWAREID;
		// SuiteSoftwares then gives each component's SOFTWAREID to SoftwareList. An id that is not
		// an installation on this workstation gives no rows and so an empty array.
		query.addJoin(new Join("SoftwareInfo", "SuiteSoftwares", new String[]{"SOFTWAREID"}, new String[]{"SUITESOFTWAREID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SuiteSoftwares", "SoftwareList", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), suiteInstallationId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		DataObject components = DataAccessUtil.getInstance().get(query);

		// All installations on the workstation that have metering data, read once so the loop
		// looks each component up in memory instead of querying per component; the inner joins
		// drop installations without a SWUsageInfo row.
		SelectQuery usageQuery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		usageQuery.addJoin(new Join("SoftwareInfo", "SWUsageInfo", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, Join.INNER_JOIN));
		usageQuery.addJoin(new Join("SWUsageInfo", "SWUSAGETYPES", new String[]{"SOFTWAREUSAGETYPEID"}, new String[]{"TYPEID"}, Join.INNER_JOIN));
		usageQuery.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		usageQuery.addSelectColumn(Column.getColumn("SWUsageInfo", "*"));
		usageQuery.addSelectColumn(Column.getColumn("SWUSAGETYPES", "*"));
		usageQuery.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
		DataObject usage = DataAccessUtil.getInstance().get(usageQuery);

		JSONArray details = new JSONArray();
		Iterator<Row> it = components.getRows("SoftwareList");
		while(it.hasNext())
		{
			Row software = it.next();
			String usageName = "Not Known";
			// The component's installation on this workstation; with no metered installation of
			// it, installation is null and usage stays Not Known.
			Row installation = usage.getRow("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), software.get("SOFTWAREID"), QueryConstants.EQUAL));
			// The usage type of that installation, matched by SOFTWAREINFOID, is then named
			// through SWUSAGETYPES, e.g. a type whose TYPENAME is Rarely gives "Rarely".
			Object typeId = installation == null ? null : usage.getValue("SWUsageInfo", "SOFTWAREUSAGETYPEID", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), installation.get("SOFTWAREINFOID"), QueryConstants.EQUAL));
			if(typeId != null)
			{
				usageName = (String) usage.getValue("SWUSAGETYPES", "TYPENAME", new Criteria(Column.getColumn("SWUSAGETYPES", "TYPEID"), typeId, QueryConstants.EQUAL));
			}
			details.put(new JSONObject().put("software_id", software.get("SOFTWAREID")).put("software_name", software.get("SOFTWARENAME")).put("usage", usageName));
		}
		return details;
	}
}

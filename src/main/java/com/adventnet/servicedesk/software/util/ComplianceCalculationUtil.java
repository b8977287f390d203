package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State shared by the software compliance calculation and the scans: whether a scheduled
 * calculation runs, and the software whose installations changed since the last calculation.
 */
public class ComplianceCalculationUtil
{
	private static Logger logger = Logger.getLogger(ComplianceCalculationUtil.class.getName());

	private static ComplianceCalculationUtil complianceUtil = new ComplianceCalculationUtil();

	private volatile boolean scheduleComplianceRunning = false;

	private volatile boolean deleteProcessed = false;

	/** Software id to the details of the scan that changed it; scans add while compliance removes. */
	private Map<Long, DiscoverDetails> modifiedSoftwareList = new ConcurrentHashMap<Long, DiscoverDetails>();

	public static ComplianceCalculationUtil getInstance()
	{
		return complianceUtil;
	}

	public void setScheduleComplianceStatus(boolean status)
	{
		scheduleComplianceRunning = status;
	}

	public boolean isScheduleComplianceRunning()
	{
		return scheduleComplianceRunning;
	}

	public Map<Long, DiscoverDetails> getModifiedSoftwareList()
	{
		return modifiedSoftwareList;
	}

	/**
	 * Marks the software as pending. With addToPendingTable the software is also kept in
	 * CompliancePendingList, so that it stays pending over a restart.
	 */
	public void addSoftwareToModifiedList(Long softwareId, DiscoverDetails discoverDetails, boolean addToPendingTable)
	{
		modifiedSoftwareList.put(softwareId, discoverDetails);
		if(addToPendingTable)
		{
			try
			{
				DataObject pending = DataAccessUtil.getInstance().get("CompliancePendingList",
						new Criteria(Column.getColumn("CompliancePendingList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
				if(pending.isEmpty())
				{
					Row row = new Row("CompliancePendingList");
					row.set("SOFTWAREID", softwareId);
					pending.addRow(row);
					DataAccessUtil.getInstance().add(pending);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING, "Unable to keep software " + softwareId + " in the compliance pending list", e);
			}
		}
	}

	/**
	 * Set while processed software is being deleted from CompliancePendingList.
	 */
	public void setDeleteProcessed(boolean deleteProcessed)
	{
		this.deleteProcessed = deleteProcessed;
	}

	/**
	 * The workstations whose resource state is Expired.
	 */
	public List<Long> getExpiredComputersList() throws Exception
	{
		List<Long> expired = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SystemInfo"));
		query.addJoin(new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceState", "STATEDESC"), "Expired", QueryConstants.EQUAL));
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		Iterator it = dObject.getRows("SystemInfo");
		while(it.hasNext())
		{
			expired.add((Long) ((Row) it.next()).get("WORKSTATIONID"));
		}
		return expired;
	}
}

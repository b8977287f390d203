/*
 * Turns one scan document from the task context into row changes, all gathered in one DataObject
 * and written by a single ResourcesUtil update near the end. The workstation is found through
 * AssetUtil by service tag, then by name. When none is found, new Resources and SystemInfo rows
 * are added; otherwise the existing rows are fetched and changed. Installed software is compared
 * by name, case ignored, with the workstation's SoftwareInfo rows. Only after the write does each
 * changed installation's SOFTWAREID go to the compliance calculation.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports one scan document into the asset tables: the workstation (Resources, SystemInfo, its
 * OsInfo and the ResourceLocation of a Site element), its installed software (SoftwareList,
 * SoftwareInfo; a software no longer found is uninstalled) and the audit (AuditHistory,
 * LastAuditInfo). The software whose installations changed is handed to the compliance
 * calculation.
 */
public class DiscoverNode
{
	private static Logger logger = Logger.getLogger(DiscoverNode.class.getName());

	/**
	 * Imports the document of the context's user object map (XML_DOC, SCAN_TYPE and, but for a
	 * mobile device, WORKSTATIONNAME; see ScannedXMLDataTask).
	 */
	public void discover(TaskContext context) throws Exception
	{
		HashMap scan = (HashMap) context.getUserObject();
		Document doc = (Document) scan.get("XML_DOC");
		Properties computer = XMLUtil.getInstance().getPrimaryNodeData(doc, "ComputerInfo").get("ComputerInfo");
		String name = (String) scan.get("WORKSTATIONNAME");
		// The WORKSTATIONNAME of the context wins; ComputerName is read only when it is absent.
		if(name == null && computer != null)
		{
			name = computer.getProperty("ComputerName");
		}
		// A blank name stops the import before any row is built, so nothing is written.
		if(name == null || name.trim().length() == 0)
		{
			throw new Exception("The scan names no computer (ComputerInfo ComputerName)");
		}
		HashMap identity = new HashMap();
		identity.put("SERVICETAG", computer.getProperty("ServiceTag"));
		identity.put("WSNAME", name);
		Long workstationId = AssetUtil.getInstance().getWorkstationIdToUpdate(identity);
		// The same time stamps the audit and the DiscoverDetails handed to the compliance
		// calculation.
		long scanTime = System.currentTimeMillis();

		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row systemInfo;
		if(workstationId == null)
		{
			Row resource = new Row("Resources");
			resource.set("RESOURCENAME", name);
			resource.set("RESOURCESTATEID", 1L);
			dobj.addRow(resource);
			systemInfo = new Row("SystemInfo");
			// The new SystemInfo row takes its id from the Resources row added just above, so the
			// two are linked before anything is written.
			systemInfo.set("WORKSTATIONID", resource.get("RESOURCEID"));
		}
		else
		{
			systemInfo = firstRow("SystemInfo", "WORKSTATIONID", workstationId);
		}
		// wsId keys every dependent row below, whether the workstation is new or found.
		Object wsId = systemInfo.get("WORKSTATIONID");
		systemInfo.set("WORKSTATIONNAME", name);
		systemInfo.set("MODEL", computer.getProperty("Model"));
		systemInfo.set("SERVICETAG", computer.getProperty("ServiceTag"));
		// True only for a DeviceType of "Server" in any case; any other or missing value gives
		// false.
		systemInfo.set("ISSERVER", "Server".equalsIgnoreCase(computer.getProperty("DeviceType")));
		write(dobj, systemInfo, workstationId == null);

		Properties os = XMLUtil.getInstance().getPrimaryNodeData(doc, "OSInfo").get("OSInfo");
		if(os != null)
		{
			// A new workstation cannot have an OsInfo row yet, so no lookup is made.
			Row osInfo = workstationId == null ? null : firstRow("OsInfo", "WORKSTATIONID", workstationId);
			boolean isNew = osInfo == null;
			osInfo = isNew ? new Row("OsInfo") : osInfo;
			osInfo.set("WORKSTATIONID", wsId);
			osInfo.set("OSNAME", os.getProperty("OSName"));
			write(dobj, osInfo, isNew);
		}
		Properties site = XMLUtil.getInstance().getPrimaryNodeData(doc, "Site").get("Site");
		// A Site without a SiteId is skipped. A SiteId that does not parse as a long throws here,
		// before the write at the end, so the whole scan is lost.
		if(site != null && site.getProperty("SiteId") != null)
		{
			Row location = workstationId == null ? null : firstRow("ResourceLocation", "RESOURCEID", workstationId);
			boolean isNew = location == null;
			location = isNew ? new Row("ResourceLocation") : location;
			location.set("RESOURCEID", wsId);
			location.set("SITEID", Long.valueOf(site.getProperty("SiteId")));
			write(dobj, location, isNew);
		}

		// installed software: the scanned names against the workstation's installations
		Set<String> scanned = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		NodeList software = doc.getElementsByTagName("Software");
		// The sorted set ignores case, so "Zip" and "ZIP" count once; names are trimmed and blank
		// ones dropped.
		for(int i = 0; i < software.getLength(); i++)
		{
			String softwareName = XMLUtil.getInstance().getAttributes((Element) software.item(i)).getProperty("Name");
			if(softwareName != null && softwareName.trim().length() > 0)
			{
				scanned.add(softwareName.trim());
			}
		}
		List<Row> changed = new ArrayList<Row>();
		// Each existing installation whose name is taken out of the scanned set stays. The others
		// are deleted and counted as changed, as are those whose SoftwareList row is gone. What is
		// left in the set is new to the workstation. For example, installed {A, B} against scanned
		// {a, C}: A stays, B is deleted, and C is added.
		if(workstationId != null)
		{
			DataObject installed = DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0));
			Iterator it = installed.getRows("SoftwareInfo");
			while(it.hasNext())
			{
				Row installation = (Row) it.next();
				Row listed = firstRow("SoftwareList", "SOFTWAREID", installation.get("SOFTWAREID"));
				if(listed == null || !scanned.remove(listed.get("SOFTWARENAME")))
				{
					dobj.deleteRow(installation);
					changed.add(installation);
				}
			}
		}
		for(String softwareName : scanned)
		{
			// The false argument makes the name match ignore case, so an existing SoftwareList
			// entry is reused rather than duplicated.
			DataObject listed = DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false));
			Row softwareRow = listed.getFirstRow("SoftwareList");
			if(softwareRow == null)
			{
				// Unknown software gets its SoftwareList row in the same DataObject, and the
				// installation takes its SOFTWAREID.
				softwareRow = new Row("SoftwareList");
				softwareRow.set("SOFTWARENAME", softwareName);
				dobj.addRow(softwareRow);
			}
			Row installation = new Row("SoftwareInfo");
			installation.set("SOFTWAREID", softwareRow.get("SOFTWAREID"));
			installation.set("WORKSTATIONID", wsId);
			dobj.addRow(installation);
			changed.add(installation);
		}

		// the audit of this scan
		Row audit = new Row("AuditHistory");
		audit.set("WORKSTATIONID", wsId);
		audit.set("AUDITTIME", scanTime);
		audit.set("AUDITSTATUS", "SUCCESS");
		audit.set("COMMENTS", scan.get("SCAN_TYPE"));
		dobj.addRow(audit);
		// One LastAuditInfo row per workstation, pointed at the audit just added.
		Row lastAudit = workstationId == null ? null : firstRow("LastAuditInfo", "WORKSTATIONID", workstationId);
		boolean isNew = lastAudit == null;
		lastAudit = isNew ? new Row("LastAuditInfo") : lastAudit;
		lastAudit.set("WORKSTATIONID", wsId);
		lastAudit.set("LAST_AUDITID", audit.get("AUDITID"));
		write(dobj, lastAudit, isNew);

		// Nothing above is stored until this call; an exception before it leaves the tables
		// untouched.
		ResourcesUtil.getInstance().update(dobj);
		// Deleted installations are passed on too, since removals also change a software's
		// installations.
		for(Row installation : changed)
		{
			ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList((Long) installation.get("SOFTWAREID"), new DiscoverDetails(scanTime), true);
		}
		logger.log(Level.INFO, "Scan of {0} imported: workstation {1}, {2} installation(s) changed", new Object[] {name, systemInfo.get("WORKSTATIONID"), changed.size()});
	}

	/**
	 * The first row of the table whose column equals the value, or null when none matches.
	 */
	private Row firstRow(String table, String column, Object value) throws Exception
	{
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
	}

	private void write(DataObject dobj, Row row, boolean isNew)
	{
		// Rows built new are added; rows fetched from the tables are updated.
		if(isNew)
		{
			dobj.addRow(row);
		}
		else
		{
			dobj.updateRow(row);
		}
	}
}

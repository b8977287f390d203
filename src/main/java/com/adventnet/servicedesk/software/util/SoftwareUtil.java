package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Software installation helpers.
 */
public class SoftwareUtil
{
	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

	/**
	 * Records the suite as installed on each workstation, and marks the installations of its
	 * component software there as part of the suite (ISSUITEINSTALLATION 1), so that they are
	 * counted under the suite and not on their own.
	 */
	public void updateAsSuiteInstallation(Long suiteSoftwareId, Long[] workstationIds) throws Exception
	{
		DataObject components = DataAccessUtil.getInstance().get("SuiteSoftwares",
				new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteSoftwareId, QueryConstants.EQUAL));
		List<Long> componentIds = new ArrayList<Long>();
		Iterator it = components.getRows("SuiteSoftwares");
		while(it.hasNext())
		{
			componentIds.add((Long) ((Row) it.next()).get("SOFTWAREID"));
		}

		DataObject suiteInstallations = DataAccessUtil.getInstance().constructDataObject();
		for(Long workstationId : workstationIds)
		{
			Row row = new Row("SoftwareInfo");
			row.set("SOFTWAREID", suiteSoftwareId);
			row.set("WORKSTATIONID", workstationId);
			row.set("ISSUITEINSTALLATION", 0);
			suiteInstallations.addRow(row);
		}
		DataAccessUtil.getInstance().add(suiteInstallations);

		if(!componentIds.isEmpty())
		{
			UpdateQuery update = new UpdateQueryImpl("SoftwareInfo");
			update.setUpdateColumn("ISSUITEINSTALLATION", 1);
			update.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds, QueryConstants.IN)
					.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), componentIds.toArray(), QueryConstants.IN)));
			DataAccessUtil.getInstance().update(update);
		}
		logger.log(Level.INFO, "Suite " + suiteSoftwareId + " recorded on " + workstationIds.length + " workstation(s)");
	}

	// Purchasing: the software of a product and its licence types

	/**
	 * The software (SOFTWAREID) the product installs (ComponentDefinitionSoftware), or null.
	 */
	public Long getSoftwareId(Long componentId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL), "SOFTWAREID");
	}

	/**
	 * The licence types (SoftwareLicenseTypes) the manufacturer's software is sold under:
	 * licence types are not kept per manufacturer, so every type.
	 */
	public Object getSoftwareLicenseType(Long manufacturerId) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareLicenseTypes", null);
	}

	// Web UI look-ups (AJaxServlet)

	private static SoftwareUtil softwareUtil = new SoftwareUtil();

	public static SoftwareUtil getInstance()
	{
		return softwareUtil;
	}

	/**
	 * The sites the signed-in user is mapped to, site id to name.
	 */
	public Map<Long, String> getUserSites() throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	}
}

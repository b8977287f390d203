package com.adventnet.servicedesk.software.core;

import java.util.HashSet;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Changes to the software catalogue (SoftwareList).
 */
public class SoftwareFactory
{
	/**
	 * Gives the software the software type (Managed, Freeware, Prohibited ...). Their licence
	 * compliance is due again, so they are kept as pending for the next calculation.
	 */
	public void updateSoftwareType(Long softwareTypeId, Long[] softwareIds) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("SoftwareList");
		update.setUpdateColumn("SOFTWARETYPEID", softwareTypeId);
		update.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN));
		DataAccessUtil.getInstance().update(update);
		for(Long softwareId : softwareIds)
		{
			ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(softwareId, new DiscoverDetails(System.currentTimeMillis()), true);
		}
	}

	/**
	 * The manufacturer (SWMANUFACTURERID) the software of these ids share, or null when they have
	 * different ones or none.
	 */
	public static Long getCommonManufacturerId(String[] softwareIds) throws Exception
	{
		Long[] ids = new Long[softwareIds.length];
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = Long.valueOf(softwareIds[i].trim());
		}
		Set<Object> manufacturers = new HashSet<Object>(DBUtilities.getInstance().getResultVector("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), ids, QueryConstants.IN), "SWMANUFACTURERID"));
		return manufacturers.size() == 1 ? (Long) manufacturers.iterator().next() : null;
	}
}

package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The services vendors sell (ServiceInfo) and what each vendor charges for them (ServiceVendor).
 */
public class VendorServicesUtil
{
	private static VendorServicesUtil vendorServicesUtil = new VendorServicesUtil();

	public static VendorServicesUtil getInstance()
	{
		return vendorServicesUtil;
	}

	/**
	 * The id of the service of this name, or null.
	 */
	public Long getServiceInfoId(String serviceName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceName, QueryConstants.EQUAL), "SERVICEINFOID");
	}

	/**
	 * The name of the service of this id, or null.
	 */
	public String getServiceName(Long serviceInfoId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, QueryConstants.EQUAL), "SERVICENAME");
	}

	/**
	 * The ServiceInfo row of the service of this name and service type (empty when none).
	 */
	public DataObject getVendorServiceDetails(String serviceName, Long serviceTypeId) throws Exception
	{
		return DataAccessUtil.getInstance().get("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ServiceInfo", "VENDORSERVICESTYPEID"), serviceTypeId, QueryConstants.EQUAL)));
	}

	/**
	 * Adds the service and returns the DataObject holding its ServiceInfo row with the new id.
	 *
	 * @throws DataAccessException ER_DUP_ENTRY when a service of this name and type exists
	 */
	public DataObject addNewVendorService(String serviceName, Long serviceTypeId, String description, String partNo, Long maintenanceVendorId) throws DataAccessException
	{
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("ServiceInfo");
		row.set("SERVICENAME", serviceName);
		row.set("VENDORSERVICESTYPEID", serviceTypeId);
		row.set("PARTNO", partNo);
		row.set("DESCRIPTION", description);
		dobj.addRow(row);
		return ResourcesUtil.getInstance().add(dobj);
	}

	/**
	 * Records that the vendor sells the service at the price (with the tax rate).
	 *
	 * @throws DataAccessException ER_DUP_ENTRY when the vendor sells it already
	 */
	public DataObject addNewVendorAssociation(Long serviceInfoId, Long vendorId, Double price, Double taxRate, String comments, Long warrantyYears, Long warrantyMonths, Long maintenanceVendorId, String serviceName) throws DataAccessException
	{
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("ServiceVendor");
		row.set("SERVICEINFOID", serviceInfoId);
		row.set("VENDORID", vendorId);
		row.set("SERVICECOST", price);
		row.set("TAXRATE", taxRate);
		row.set("COMMENTS", comments);
		dobj.addRow(row);
		return ResourcesUtil.getInstance().add(dobj);
	}

	/**
	 * Every service (ServiceInfo).
	 */
	public DataObject getAllServicesInfo() throws Exception
	{
		return DataAccessUtil.getInstance().get("ServiceInfo", (Criteria) null);
	}

	/**
	 * Of these service names, those no longer offered: no service (ServiceInfo) has the name.
	 */
	public ArrayList<String> getAllInActiveServices(String[] serviceNames) throws Exception
	{
		ArrayList<String> inactive = new ArrayList<String>();
		if(serviceNames != null && serviceNames.length > 0)
		{
			Vector<Object> active = DBUtilities.getInstance().getResultVector("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceNames, QueryConstants.IN), "SERVICENAME");
			for(String name : serviceNames)
			{
				if(!active.contains(name) && !inactive.contains(name))
				{
					inactive.add(name);
				}
			}
		}
		return inactive;
	}
}

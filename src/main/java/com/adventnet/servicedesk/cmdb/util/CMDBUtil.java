package com.adventnet.servicedesk.cmdb.util;

import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The configuration management database: configuration items (CI) of the assets.
 */
public class CMDBUtil
{
	private static CMDBUtil cmdbUtil = new CMDBUtil();

	public static CMDBUtil getInstance()
	{
		return cmdbUtil;
	}

	/**
	 * Adds a CI row of the form's name and type to the DataObject, and links the DataObject's
	 * asset (Resources row) to it; both are written when the DataObject is. Returns the
	 * DataObject.
	 */
	public DataObject handleAddCI(AddCIForm form, DataObject dataObject)
	{
		Row ciRow = new Row("CI");
		ciRow.set("CINAME", form.getCiName());
		ciRow.set("CITYPEID", form.getCiTypeId() == null ? null : Long.valueOf(form.getCiTypeId()));
		dataObject.addRow(ciRow);
		if(dataObject.containsTable("Resources"))
		{
			Row resourceRow = dataObject.getFirstRow("Resources");
			resourceRow.set("CIID", ciRow.get("CIID"));
			dataObject.updateRow(resourceRow);
		}
		return dataObject;
	}

	// Configuration items of assets (AJaxServlet)

	/**
	 * Whether the CI type is that of assets: it maps to a product type (MAPTO).
	 */
	public boolean isAsset(Long ciTypeId) throws Exception
	{
		return DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL), "MAPTO") != null;
	}

	/**
	 * The CI types (CIType) that match the criteria; every type when it is null.
	 */
	public DataObject getAllCITypesDO(Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get("CIType", criteria);
	}

	/**
	 * The id of the CI type of this name (case ignored), or null.
	 */
	public Long getInternalCITypeId(String ciTypeName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, QueryConstants.EQUAL, false), "TYPEID");
	}

	/**
	 * The id of the CI type of the product's assets: the type that maps to the product's type,
	 * or null.
	 */
	public static Long getCITypeIdForComponent(Long componentId) throws Exception
	{
		Object componentTypeId = DBUtilities.getInstance().getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL), "COMPONENTTYPEID");
		return componentTypeId == null ? null : (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "MAPTO"), componentTypeId, QueryConstants.EQUAL), "TYPEID");
	}

	/**
	 * The id of the asset (Resources) of the CI, or null.
	 */
	public Long getResourceID(Long ciId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL), "RESOURCEID");
	}

	/**
	 * Whether the user may see the CI: the asset of the CI as AssetUtil.isUserAllowed decides, a CI
	 * without an asset always.
	 */
	public Boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception
	{
		Long resourceId = getResourceID(ciId);
		return resourceId == null || AssetUtil.getInstance().isUserAllowed(userId, resourceId);
	}

	/**
	 * Before the CIs are deleted: the software installed on their workstations loses those
	 * installations, so its compliance is pending again.
	 */
	public void handleSoftwareDeleteInCIHis(String[] ciIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		query.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "CIID"), toIds(ciIds), QueryConstants.IN));
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("SoftwareInfo");
		while(it.hasNext())
		{
			ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList((Long) it.next().get("SOFTWAREID"), new DiscoverDetails(System.currentTimeMillis()), true);
		}
	}

	/**
	 * The assets attached to the assets of the CIs (ResourceAssociation).
	 */
	public ArrayList<Long> getAssociatedResources(String[] ciIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		query.addJoin(new Join("ResourceAssociation", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "CIID"), toIds(ciIds), QueryConstants.IN));
		ArrayList<Long> associated = new ArrayList<Long>();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("ResourceAssociation");
		while(it.hasNext())
		{
			associated.add((Long) it.next().get("ASSOCIATEDRESOURCEID"));
		}
		return associated;
	}

	/**
	 * Deletes the CIs with their assets (and what is kept of each asset).
	 *
	 * @throws DataAccessException when none of the ids is a CI
	 */
	public void deleteCI(String[] ciIds) throws DataAccessException
	{
		Long[] ids = toIds(ciIds);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "CIID"), ids, QueryConstants.IN));
		if(ids.length == 0 || DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ids, QueryConstants.IN)) == 0)
		{
			throw new DataAccessException("No configuration item of the ids " + Arrays.toString(ciIds) + " to delete");
		}
	}

	private static Long[] toIds(String[] ids)
	{
		Long[] longs = new Long[ids == null ? 0 : ids.length];
		for(int i = 0; i < longs.length; i++)
		{
			longs[i] = Long.valueOf(ids[i].trim());
		}
		return longs;
	}

	// Web UI look-ups (AJaxServlet)

	/**
	 * The CIs of the assets assigned to the user (ResourceOwner): CI id to the asset's name.
	 */
	public JSONObject getAssetCIsByUserAsJSON(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Resources", "CIID"), null, QueryConstants.NOT_EQUAL)));
		JSONObject assets = new JSONObject();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("Resources");
		while(it.hasNext())
		{
			Row row = it.next();
			assets.put(String.valueOf(row.get("CIID")), row.get("RESOURCENAME"));
		}
		return assets;
	}
}

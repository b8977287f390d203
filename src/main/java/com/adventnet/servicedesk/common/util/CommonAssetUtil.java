package com.adventnet.servicedesk.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Asset helpers shared by the modules.
 */
public class CommonAssetUtil
{
	private static CommonAssetUtil commonAssetUtil = new CommonAssetUtil();

	public static CommonAssetUtil getInstance()
	{
		return commonAssetUtil;
	}

	/**
	 * The suite scan rules: per suite software (SOFTWAREID), the number of its component
	 * software (RULEVALUE) that must be installed on a workstation to count as the suite.
	 */
	public DataObject getSuiteScanRules() throws Exception
	{
		return DataAccessUtil.getInstance().get("SuiteScanRule", (Criteria) null);
	}

	// Purchasing: products, asset states, cost factors and licences

	/**
	 * The id of the product (ComponentDefinition) of this name, or null.
	 */
	public Long getComponentID(String componentName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0), "COMPONENTID");
	}

	/**
	 * The id of the asset state (ResourceState) of this name, or null.
	 */
	public Long getAssetStateId(String stateName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("ResourceState", new Criteria(Column.getColumn("ResourceState", "STATEDESC"), stateName, 0), "RESOURCESTATEID");
	}

	/**
	 * The id of the cost factor (ResourceCostFactor, e.g. "Purchase Cost") of this name, or null.
	 */
	public Long getCostFactorId(String costFactor) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("ResourceCostFactor", new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTOR"), costFactor, 0), "RESOURCECOSTFACTORID");
	}

	/**
	 * The ids of the licences the licence covers by downgrade rights (DowngradeLicenses).
	 */
	public List getDowngradeLicenseIds(Long licenseId) throws Exception
	{
		return new ArrayList(DBUtilities.getInstance().getResultVector("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, 0), "DOWNGRADEDLICENSEID"));
	}

	/**
	 * Whether this is a remote server of a distributed installation (GlobalConfig IsRemoteServer,
	 * set at start); false for the central server.
	 */
	public boolean isRemoteServer()
	{
		return isRemoteServer;
	}

	// Software types and products (AJaxServlet)

	/**
	 * The software types (SoftwareType), id by name ("Managed", "Freeware", "Prohibited" ...).
	 */
	public Map<String, Long> getSoftwareTypes() throws Exception
	{
		Map<String, Long> types = new LinkedHashMap<String, Long>();
		Iterator<Row> it = DataAccessUtil.getInstance().get("SoftwareType", (Criteria) null).getRows("SoftwareType");
		while(it.hasNext())
		{
			Row row = it.next();
			types.put((String) row.get("TYPE"), (Long) row.get("SOFTWARETYPEID"));
		}
		return types;
	}

	/**
	 * The id of the product (ComponentDefinitionSoftware) that installs the software, or null.
	 */
	public Object getComponentId(Long softwareId) throws Exception
	{
		return DBUtilities.getInstance().getResultObject("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0), "COMPONENTID");
	}

	/**
	 * Adds the product of the name and product type, made by the manufacturer (may be null).
	 * Answers {"status":"200", "componentId", "componentName", "componentTypeId"}, or
	 * {"status":"500", "message"} when a product of this name and type exists.
	 */
	public JSONObject addNewProduct(String componentName, Long componentTypeId, String manufacturer) throws Exception
	{
		JSONObject result = new JSONObject();
		DataObject product = DataAccessUtil.getInstance().get("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName.trim(), 0, false)
				.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, 0)));
		if(!product.isEmpty())
		{
			return result.put("status", "500").put("message", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.addproduct.exists.message"));
		}
		Row row = new Row("ComponentDefinition");
		row.set("COMPONENTNAME", componentName.trim());
		row.set("COMPONENTTYPEID", componentTypeId);
		row.set("MANUFACTURERNAME", manufacturer);
		product.addRow(row);
		DataAccessUtil.getInstance().add(product);
		return result.put("status", "200").put("componentId", row.get("COMPONENTID")).put("componentName", row.get("COMPONENTNAME")).put("componentTypeId", componentTypeId);
	}

	// Scans: the scans running now, by kind, with the time each started.

	private final Map<String, String> runningScans = new ConcurrentHashMap<String, String>();

	public void addRunningScanDetail(String scanKind, String startTime)
	{
		runningScans.put(scanKind, startTime);
	}

	public void removeRunningScanDetail(String scanKind)
	{
		runningScans.remove(scanKind);
	}

	/**
	 * Whether child threads of the scan kind still import: never, since every scan imports on
	 * its own task thread (DiscoverNode).
	 */
	public boolean isOtherChildThreadRunning(String scanKind)
	{
		return false;
	}

	// Startup service and header

	private boolean isRemoteServer = false;

	/**
	 * The suites: a SuiteSoftwares row per suite (SUITESOFTWAREID) and component (SOFTWAREID).
	 */
	public DataObject getSuiteDetails() throws Exception
	{
		return DataAccessUtil.getInstance().get("SuiteSoftwares", (Criteria) null);
	}

	public void setRemoteServer(boolean isRemoteServer)
	{
		this.isRemoteServer = isRemoteServer;
	}

	/**
	 * The name of the organization: the first organization (SDOrganization) that is no site, or null.
	 */
	public String getOrganizationName() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 1));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("SDOrganization", "NAME");
	}
}

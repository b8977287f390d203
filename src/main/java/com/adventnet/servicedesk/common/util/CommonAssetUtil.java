package com.adventnet.servicedesk.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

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

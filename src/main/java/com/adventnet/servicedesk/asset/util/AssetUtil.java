package com.adventnet.servicedesk.asset.util;

import java.util.Map;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Asset and software look-ups.
 */
public class AssetUtil
{
	private static AssetUtil assetUtil = new AssetUtil();

	public static AssetUtil getInstance()
	{
		return assetUtil;
	}

	/**
	 * The SoftwareList rows that match the criteria; every software when it is null.
	 */
	public DataObject getAllSoftware(Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareList", criteria);
	}

	/**
	 * Adds an entry to the error log of the module (the ErrorLog table).
	 */
	public void addErrorLog(String message, String module, String description) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(ServiceDeskUtil.getInstance().getErrorRow(message, module, description));
		DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * The id of the workstation of that name (SystemInfo), or null.
	 */
	public Long getWorkstationId(String workstationName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, QueryConstants.EQUAL, false), "WORKSTATIONID");
	}

	/**
	 * The operating system of the workstation (OsInfo), or null.
	 */
	public String getOSName(Long workstationId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL), "OSNAME");
	}

	// Purchasing: products, product types, workstations and vendors

	/**
	 * The name under which the product type is shown. Product types are not renamed in this
	 * build, so it is the name itself.
	 */
	public String getEditedProductType(String productType)
	{
		return productType;
	}

	/**
	 * The id of the product type (ComponentType) of this name, or null.
	 */
	public Long getComponentTypeId(String productType) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), productType, QueryConstants.EQUAL, false), "COMPONENTTYPEID");
	}

	/**
	 * The name of the product type of this id, or null.
	 */
	public String getComponentTypeByName(Long productTypeId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL), "COMPONENTTYPENAME");
	}

	/**
	 * The name of the product (ComponentDefinition) of this id, or null.
	 */
	public String getComponentName(Long componentId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL), "COMPONENTNAME");
	}

	/**
	 * Whether the product is an IT asset: its type's resource type is "IT".
	 */
	public boolean isITResource(Long componentId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceType", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		return "IT".equals(DataAccessUtil.getInstance().get(query).getFirstValue("ResourceType", "TYPE"));
	}

	/**
	 * A new Resources row; its RESOURCEID is drawn when it is written.
	 */
	public Row getResourceRow()
	{
		return new Row("Resources");
	}

	/**
	 * The default values of the additional fields of the table (ColumnAliases rows with a
	 * DEFAULT_VALUE), by column name.
	 */
	public static HashMap<String, String> getDefaultValuesForAdditionalFields(String tableName) throws Exception
	{
		HashMap<String, String> defaults = new HashMap<String, String>();
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ColumnAliases", "DEFAULT_VALUE"), null, QueryConstants.NOT_EQUAL));
		Iterator<Row> it = DataAccessUtil.getInstance().get("ColumnAliases", criteria).getRows("ColumnAliases");
		while(it.hasNext())
		{
			Row row = it.next();
			defaults.put((String) row.get("COLUMNNAME"), (String) row.get("DEFAULT_VALUE"));
		}
		return defaults;
	}

	/**
	 * Whether the text can be a service tag: it is not blank.
	 */
	public boolean isValidServiceTag(String serviceTag)
	{
		return serviceTag != null && !serviceTag.trim().isEmpty();
	}

	/**
	 * The number of workstations and servers (SystemInfo rows), which the licence's device limit
	 * counts.
	 */
	public long getWorkstationCount() throws Exception
	{
		return DataAccessUtil.getInstance().get("SystemInfo", null).size("SystemInfo");
	}

	/**
	 * The name of the workstation of this id, or null.
	 */
	public String getWorkstationName(Long workstationId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL), "WORKSTATIONNAME");
	}

	/**
	 * The id of a workstation with this service tag (case ignored), or null.
	 */
	public Object getWorkStationIdWithServiceTag(String serviceTag) throws Exception
	{
		return DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, QueryConstants.EQUAL, false), "WORKSTATIONID");
	}

	/**
	 * The vendors (VendorDefinition, named by their SDOrganization), name by id.
	 */
	public HashMap getAllVendor() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("VendorDefinition"));
		query.addJoin(new Join("VendorDefinition", "SDOrganization", new String[]{"VENDORID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		HashMap vendors = new HashMap();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while(it.hasNext())
		{
			Row row = it.next();
			vendors.put(row.get("ORG_ID"), row.get("NAME"));
		}
		return vendors;
	}

	// Products, assets and their sites (AJaxServlet)

	/**
	 * Whether the user may see the asset: a user without the SDAdmin role sees the assets of the
	 * sites they are mapped to, and those without a site when they hold the role "Resources not
	 * in any site".
	 */
	public boolean isUserAllowed(Long userId, Long resourceId) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if(sdUtil.isUserContainsRole("SDAdmin", userId))
		{
			return true;
		}
		Long siteId = (Long) DBUtilities.getInstance().getResultObject("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL), "SITEID");
		return siteId == null ? sdUtil.isUserContainsRole("Resources not in any site", userId) : sdUtil.getUserSites(userId).containsKey(siteId);
	}

	/**
	 * Whether the asset is in the state Disposed or Expired.
	 */
	public boolean isDisposedORExpired(long resourceId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceState", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		Object state = DataAccessUtil.getInstance().get(query).getFirstValue("ResourceState", "STATEDESC");
		return "Disposed".equals(state) || "Expired".equals(state);
	}

	/**
	 * Removes the installations of the software from the workstations; its compliance is then
	 * pending. False when it was installed on none of them.
	 */
	public boolean deleteSoftwareForWs(Long[] workstationIds, Long softwareId) throws Exception
	{
		int deleted = DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds, QueryConstants.IN)));
		ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(softwareId, new DiscoverDetails(System.currentTimeMillis()), true);
		return deleted > 0;
	}

	/**
	 * The department (DepartmentDefinition) with its site (SDOrganization), empty for no such
	 * department.
	 */
	public DataObject getSitesDataObject(Long deptId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The location of the asset (ResourceLocation) with its site (SDOrganization).
	 */
	public DataObject getSitesDataObjectForAsset(Long resourceId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		query.addJoin(new Join("ResourceLocation", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The assets (Resources with their ResourceLocation) of the sites, all assets when no site is
	 * given, but the one to ignore.
	 */
	public DataObject getSiteAssetList(Object[] siteIds, Long ignoreResourceId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
		Criteria criteria = siteIds == null || siteIds.length == 0 ? null : new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteIds, QueryConstants.IN);
		if(ignoreResourceId != null)
		{
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), ignoreResourceId, QueryConstants.NOT_EQUAL).and(criteria);
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Every product (ComponentDefinition), by name.
	 */
	public DataObject getAllProducts() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The product (ComponentDefinition) with the depreciation it gives its assets
	 * (ComponentDepreciation), empty for no such product.
	 */
	public DataObject getProductDetails(Long componentId) throws Exception
	{
		return getProductDetails(componentId, false);
	}

	/**
	 * The product as getProductDetails gives it, with its product type (ComponentType) and what
	 * kind of resource it is (ResourceType), as the form of a new asset needs them.
	 */
	public DataObject getProductDetailsForAssetAddForm(Long componentId) throws Exception
	{
		return getProductDetails(componentId, true);
	}

	private DataObject getProductDetails(Long componentId, boolean withType) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		query.addJoin(new Join("ComponentDefinition", "ComponentDepreciation", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		query.addSelectColumn(Column.getColumn("ComponentDepreciation", "*"));
		if(withType)
		{
			query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("ComponentType", "*"));
			query.addSelectColumn(Column.getColumn("ResourceType", "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * What kind of resource (ResourceType: IT, Non-IT, Consumable) the product type is, or null.
	 */
	public String getResourceTypeForComponentTypeId(Long componentTypeId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
		query.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceType", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("ResourceType", "TYPE");
	}

	/**
	 * Puts the asset in the state; with updateHistory the change is also kept in its state
	 * history with the comment.
	 */
	public void handleState(Long resourceId, Long stateId, Long userId, boolean updateHistory, String comment) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("Resources");
		update.setUpdateColumn("RESOURCESTATEID", stateId);
		update.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(update);
		if(updateHistory)
		{
			DataObject history = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("ResourceStateHistory");
			row.set("RESOURCEID", resourceId);
			row.set("RESOURCESTATEID", stateId);
			row.set("STARTTIME", System.currentTimeMillis());
			row.set("USERID", userId);
			row.set("COMMENTS", comment);
			history.addRow(row);
			DataAccessUtil.getInstance().add(history);
		}
	}

	/**
	 * Makes the two assets one (for example a received asset and the workstation a scan found):
	 * the first one stays, with its id and configuration item, and takes from the second what it
	 * lacks: purchase and warranty details, location, costs, depreciation and, for a workstation,
	 * the scanned details (SystemInfo) with the software installed on it. The second asset and
	 * its configuration item are then deleted. The asset type names what is reconciled; the
	 * rows themselves decide what moves.
	 */
	public void reconcile(Long resourceId, Long otherResourceId, String assetType) throws Exception
	{
		DataObject kept = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		DataObject other = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), otherResourceId, QueryConstants.EQUAL));
		if(kept.isEmpty() || other.isEmpty() || resourceId.equals(otherResourceId))
		{
			throw new ServiceDeskException("Two different assets are needed to reconcile " + assetType);
		}
		Row keptRow = kept.getFirstRow("Resources");
		Row otherRow = other.getFirstRow("Resources");
		for(String column : otherRow.getColumns())
		{
			if(keptRow.get(column) == null && !"CIID".equals(column))
			{
				keptRow.set(column, otherRow.get(column));
			}
		}
		kept.updateRow(keptRow);
		DataAccessUtil.getInstance().update(kept);
		String[][] details = {{"ResourceLocation", "RESOURCEID"}, {"ResourceToCost", "RESOURCEID"}, {"ResourceDepreciation", "RESOURCEID"}, {"SystemInfo", "WORKSTATIONID"}};
		for(String[] detail : details)
		{
			Row otherDetail = DataAccessUtil.getInstance().get(detail[0], new Criteria(Column.getColumn(detail[0], detail[1]), otherResourceId, QueryConstants.EQUAL)).getFirstRow(detail[0]);
			if(otherDetail != null && DataAccessUtil.getInstance().get(detail[0], new Criteria(Column.getColumn(detail[0], detail[1]), resourceId, QueryConstants.EQUAL)).isEmpty())
			{
				DataObject copy = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row(detail[0]);
				for(String column : otherDetail.getColumns())
				{
					row.set(column, otherDetail.get(column));
				}
				row.set(detail[1], resourceId);
				copy.addRow(row);
				DataAccessUtil.getInstance().add(copy);
			}
		}
		if(getWorkstationName(resourceId) != null)
		{
			UpdateQuery update = new UpdateQueryImpl("SoftwareInfo");
			update.setUpdateColumn("WORKSTATIONID", resourceId);
			update.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), otherResourceId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(update);
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "RESOURCEID"), otherResourceId, QueryConstants.EQUAL));
		if(otherRow.get("CIID") != null)
		{
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), otherRow.get("CIID"), QueryConstants.EQUAL));
		}
	}

	// Scanned XML import: the workstation a scan or a failed scan file names.

	/**
	 * The workstation a scan updates: the one of its service tag (SERVICETAG) when given and
	 * known, else the one of its name (WSNAME); null for a new workstation.
	 */
	public Long getWorkstationIdToUpdate(HashMap identity) throws Exception
	{
		String serviceTag = (String) identity.get("SERVICETAG");
		if(serviceTag != null && serviceTag.trim().length() > 0)
		{
			DataObject dobj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, QueryConstants.EQUAL, false));
			if(dobj.containsTable("SystemInfo"))
			{
				return (Long) dobj.getFirstRow("SystemInfo").get("WORKSTATIONID");
			}
		}
		return getWorkstationId((String) identity.get("WSNAME"));
	}

	// Startup service and header

	/** Whether this server is a remote server of a central one (GlobalConfig IsRemoteServer, set at start). */
	public static boolean isRemote = false;

	/** Whether an agent needs an upgrade (ShowAgentUpgradeMsg, at start). */
	public static boolean showAgentUpgradeMsg = false;

	/**
	 * On the standard edition (without the Assets module) the asset scan schedule does not run:
	 * suspends the scanned XML import task and returns true; false on other editions.
	 */
	public boolean disableScanScheduleForStd() throws Exception
	{
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
		{
			return false;
		}
		AdminUtil.getInstance().suspendTask("ScannedXMLDataTemplate");
		return true;
	}

	/**
	 * Whether the signed-in user still gets the agent upgrade message: unless the preference
	 * showAgentUpgradeMsg is "false".
	 */
	public Boolean isAgentUpMsgForCurrentUser() throws Exception
	{
		return !"false".equals(ServiceDeskUtil.getInstance().getUserPreference(null, "showAgentUpgradeMsg"));
	}

	/**
	 * Whether the signed-in user gets the message to serve the site over https: the preference
	 * showHttpsModeMsg, given to the admins at start, is "true".
	 */
	public boolean displayHttpsModeMsgForCurrentUser() throws Exception
	{
		return "true".equals(ServiceDeskUtil.getInstance().getUserPreference(null, "showHttpsModeMsg"));
	}

	// Web UI look-ups (AJaxServlet): users, departments, regions and sites; the agent banners

	/**
	 * The signed-in user no longer sees the agent upgrade message (user preference
	 * showAgentUpgradeMsg).
	 */
	public void hideAgentUpgradeMsgForCurrentUser() throws Exception
	{
		ServiceDeskUtil.getInstance().setUserPreference(ServiceDeskUtil.getInstance().getUserId(), "showAgentUpgradeMsg", "false");
	}

	/**
	 * The signed-in user no longer sees the message on the agents' https mode (user preference
	 * showHttpsModeMsg).
	 */
	public void hideAgenthttpsMsgForCurrentUser() throws Exception
	{
		ServiceDeskUtil.getInstance().setUserPreference(ServiceDeskUtil.getInstance().getUserId(), "showHttpsModeMsg", "false");
	}

	/**
	 * The user's department (DepartmentDefinition) with its site (SDOrganization); with a site,
	 * only a department of that site.
	 */
	public DataObject getUserDepartment(Long userId, Long siteId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
		query.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		Criteria criteria = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL);
		query.setCriteria(siteId == null ? criteria : criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL)));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The sites the user is mapped to, site id to name.
	 */
	public Map getUserSites(Long userId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserSites(userId);
	}

	/**
	 * Every site, deleted ones too, site id to name.
	 */
	public Map<Long, String> getAllSites() throws Exception
	{
		return ServiceDeskUtil.getInstance().getAllSite(false);
	}

	/**
	 * The departments (not deleted) of the sites, by name; of every site for null. The site id -2
	 * stands for the departments of no site.
	 */
	public DataObject getSiteDeptList(Object[] sites) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		query.setCriteria(sites == null ? criteria : criteria.and(getSitesCriteria("DepartmentDefinition", sites)));
		query.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The users (AaaUser) of the sites they are mapped to, by name; every user for null. The
	 * site id -2 stands for the users of no site.
	 */
	public DataObject getSiteUsersList(Long[] sites) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		query.setCriteria(sites == null ? criteria : criteria.and(getSitesCriteria("UserSiteMapping", sites)));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	private Criteria getSitesCriteria(String tableName, Object[] sites)
	{
		Criteria criteria = new Criteria(Column.getColumn(tableName, "SITEID"), sites, QueryConstants.IN);
		return Arrays.asList(sites).contains(-2L) ? criteria.or(new Criteria(Column.getColumn(tableName, "SITEID"), null, QueryConstants.EQUAL)) : criteria;
	}

	/**
	 * The regions (RegionDefinition, not deleted) of the sites the user works in.
	 */
	public DataObject getUserRegionsAsDo(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RegionDefinition"));
		query.addJoin(new Join("RegionDefinition", "SiteDefinition", new String[]{"REGIONID"}, new String[]{"REGIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
		Criteria criteria = new Criteria(Column.getColumn("RegionDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		query.setCriteria(criteria.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), ServiceDeskUtil.getInstance().getAssociatedSites(userId).toArray(), QueryConstants.IN)));
		query.addSortColumn(new SortColumn(Column.getColumn("RegionDefinition", "REGIONNAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The active portal users (AaaUser with their SDUser rows) the user may pick: those of the
	 * user's sites when the user's access is restricted to them, else all. The other two
	 * arguments are not used here.
	 */
	public DataObject getUsersList(Long userId, Object unused1, Object unused2) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		if(ServiceDeskUtil.getInstance().isRestrictedAccess(null, userId))
		{
			query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), ServiceDeskUtil.getInstance().getSites(userId).toArray(), QueryConstants.IN));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	// Directory import (AJaxServlet loadOUsTree)

	/**
	 * The domain of this name (DomainInfo, case ignored) with its domain controller
	 * (SDActiveDirectoryInfo), the account the import binds as (DomainLoginInfo) and that
	 * account's password (PasswordInfo); an empty DataObject for an unknown domain.
	 */
	public DataObject getDomainInfo(String domainName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
		query.addJoin(new Join("DomainInfo", "SDActiveDirectoryInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("DomainInfo", "DomainLoginInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("DomainLoginInfo", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, Join.LEFT_JOIN));
		for(String table : new String[]{"DomainInfo", "SDActiveDirectoryInfo", "DomainLoginInfo", "PasswordInfo"})
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		return DataAccessUtil.getInstance().get(query);
	}
}

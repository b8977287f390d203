package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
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
	 * The licence types (SoftwareLicenseTypes) the manufacturer's software is sold under.
	 */
	public Object getSoftwareLicenseType(Long manufacturerId) throws Exception
	{
		return getSoftwareLicenseType(manufacturerId, null);
	}

	// Software catalogue (AJaxServlet): licence types and options, manufacturers, additional
	// fields, unlicensed installations and users, installed workstations

	private static SoftwareUtil softwareUtil = new SoftwareUtil();

	public static SoftwareUtil getInstance()
	{
		return softwareUtil;
	}

	/**
	 * The licence types of the manufacturer and those of every manufacturer (no MANUFACTURERID),
	 * that also match the criteria when one is given.
	 */
	public DataObject getSoftwareLicenseType(Long manufacturerId, Criteria criteria) throws Exception
	{
		Criteria byManufacturer = new Criteria(Column.getColumn("SoftwareLicenseTypes", "MANUFACTURERID"), null, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("SoftwareLicenseTypes", "MANUFACTURERID"), manufacturerId, QueryConstants.EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
		query.setCriteria(byManufacturer.and(criteria));
		query.addSortColumn(new SortColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Adds a licence type made by the signed-in user with its licence options (names), and returns
	 * the DataObject of its SoftwareLicenseTypes and SoftwareLicenseOptions rows. The access type
	 * is kept for a client access licence; the compliance type is how it is counted (TRACKBYID).
	 *
	 * @throws ServiceDeskException when the name is empty
	 */
	public DataObject addSoftwareLicenseType(String licenseType, Long manufacturerId, Long installationTypeId, Long accessTypeId, Long complianceTypeId, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareLicenseTypes");
		row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		dataObject.addRow(row);
		setLicenseType(dataObject, row, licenseType, manufacturerId, installationTypeId, accessTypeId, complianceTypeId, isPerpetual, isFree, isNodeLocked, licenseOptions);
		return DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * Changes the licence type of this id as addSoftwareLicenseType sets one. Of its options, those
	 * not named any more are removed unless a licence holds them, and new names are added.
	 */
	public DataObject updateSoftwareLicenseType(Long licenseTypeId, String licenseType, Long manufacturerId, Long installationTypeId, Long accessTypeId, Long complianceTypeId, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
		if(!dataObject.containsTable("SoftwareLicenseTypes"))
		{
			return dataObject;
		}
		Row row = dataObject.getFirstRow("SoftwareLicenseTypes");
		dataObject.merge(getSoftwareLicenseOptions(licenseTypeId));
		List<String> names = licenseOptions == null ? new ArrayList<String>() : Arrays.asList(licenseOptions);
		Iterator it = dataObject.getRows("SoftwareLicenseOptions");
		List<Row> removed = new ArrayList<Row>();
		List<String> kept = new ArrayList<String>();
		while(it.hasNext())
		{
			Row option = (Row) it.next();
			if(names.contains(option.get("OPTIONNAME")) || DBUtilities.getInstance().getResultObject("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"), option.get("LICENSEOPTIONID"), QueryConstants.EQUAL), "RESOURCEID") != null)
			{
				kept.add((String) option.get("OPTIONNAME"));
			}
			else
			{
				removed.add(option);
			}
		}
		for(Row option : removed)
		{
			dataObject.deleteRow(option);
		}
		List<String> added = new ArrayList<String>(names);
		added.removeAll(kept);
		setLicenseType(dataObject, row, licenseType, manufacturerId, installationTypeId, accessTypeId, complianceTypeId, isPerpetual, isFree, isNodeLocked, added.toArray(new String[0]));
		return DataAccessUtil.getInstance().update(dataObject);
	}

	private void setLicenseType(DataObject dataObject, Row row, String licenseType, Long manufacturerId, Long installationTypeId, Long accessTypeId, Long complianceTypeId, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws ServiceDeskException
	{
		if(licenseType == null || licenseType.trim().isEmpty())
		{
			throw new ServiceDeskException("A licence type needs a name");
		}
		row.set("DISPLAYNAME", licenseType.trim());
		row.set("MANUFACTURERID", manufacturerId);
		row.set("INSTALLATIONTYPEID", installationTypeId);
		row.set("ACCESSTYPEID", accessTypeId);
		row.set("TRACKBYID", complianceTypeId);
		row.set("ISPERPETUAL", isPerpetual);
		row.set("ISFREE", isFree);
		row.set("ISNODELOCKED", isNodeLocked);
		dataObject.updateRow(row);
		for(int i = 0; licenseOptions != null && i < licenseOptions.length; i++)
		{
			if(licenseOptions[i] != null && !licenseOptions[i].trim().isEmpty())
			{
				Row option = new Row("SoftwareLicenseOptions");
				option.set("LICENSETYPEID", row.get("LICENSETYPEID"));
				option.set("OPTIONNAME", licenseOptions[i].trim());
				dataObject.addRow(option);
			}
		}
	}

	/**
	 * Deletes the licence types of these ids with their options.
	 *
	 * @throws DataAccessException when a licence is of one of the types
	 */
	public void deleteLicenseTypes(String[] licenseTypeIds) throws Exception
	{
		Long[] ids = new Long[licenseTypeIds.length];
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = Long.valueOf(licenseTypeIds[i]);
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), ids, QueryConstants.IN));
	}

	/**
	 * The licence options (SoftwareLicenseOptions) of the licence type.
	 */
	public DataObject getSoftwareLicenseOptions(Long licenseTypeId) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
	}

	/**
	 * The name of the licence option of this id, or null.
	 */
	public String getLicenseOptionName(Long licenseOptionId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOptionId, QueryConstants.EQUAL), "OPTIONNAME");
	}

	/**
	 * Adds the software manufacturer, sold by the vendor, and returns the DataObject of its
	 * SoftwareManufacturer row.
	 *
	 * @throws DataAccessException ER_DUP_ENTRY when a manufacturer of this name exists
	 */
	public DataObject addSoftwareManufacturer(String name, Long vendorId, String description) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareManufacturer");
		row.set("NAME", name);
		row.set("VENDORID", vendorId);
		row.set("DESCRIPTION", description);
		dataObject.addRow(row);
		return DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * Adds an additional field of software licences, which are resources: a ColumnAliases row of
	 * Resource_Fields with the label "fieldName", the kind "fieldType" (CHAR, the default, LONG or
	 * DATE) and the default value "defaultValue", on the first UDF_&lt;kind&gt;&lt;n&gt; column of
	 * Resource_Fields that no field holds. False when the kind is none of these, the label is
	 * empty or taken, or no column of the kind is free.
	 */
	public Boolean createNewAdditionalField(HttpServletRequest request) throws Exception
	{
		String label = request.getParameter("fieldName");
		String kind = request.getParameter("fieldType") == null ? "CHAR" : request.getParameter("fieldType").trim().toUpperCase();
		if(label == null || label.trim().isEmpty() || !Arrays.asList("CHAR", "LONG", "DATE").contains(kind))
		{
			return Boolean.FALSE;
		}
		DataObject fields = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resource_Fields", QueryConstants.EQUAL));
		if(fields.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), label.trim(), QueryConstants.EQUAL, false)) != null)
		{
			return Boolean.FALSE;
		}
		List<String> columns = new ArrayList<String>();
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select * from Resource_Fields where 1 = 0"))
		{
			for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				columns.add(rs.getMetaData().getColumnName(i).toUpperCase());
			}
		}
		for(String column : columns)
		{
			if(column.matches("UDF_" + kind + "\\d+") && fields.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), column, QueryConstants.EQUAL, false)) == null)
			{
				DataObject field = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("ColumnAliases");
				row.set("TABLENAME", "Resource_Fields");
				row.set("COLUMNNAME", column);
				row.set("ALIASNAME", label.trim());
				row.set("FIELD_TYPE", kind);
				row.set("DEFAULT_VALUE", request.getParameter("defaultValue"));
				field.addRow(row);
				DataAccessUtil.getInstance().add(field);
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Whether the licence (a SoftwareLicenses resource) is disposed of (LicenseStatus "Disposed").
	 */
	public boolean isLicenseDisposed(Long licenseId) throws Exception
	{
		Object statusId = DBUtilities.getInstance().getResultObject("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL), "STATUSID");
		return statusId != null && "Disposed".equals(DBUtilities.getInstance().getResultObject("LicenseStatus", new Criteria(Column.getColumn("LicenseStatus", "STATUSID"), statusId, QueryConstants.EQUAL), "STATUSNAME"));
	}

	/**
	 * Whether the software is the server software whose client access licences are being given
	 * out: those licences go to the clients of the server software, not to the software itself.
	 */
	public boolean isServerSoftware(Long softwareId, Long serverSoftwareId)
	{
		return softwareId != null && softwareId.equals(serverSoftwareId);
	}

	/**
	 * The installations of the software that no licence covers (SoftwareInfo without LICENSEID),
	 * with their workstation (Resources, SystemInfo): of the site (-1 or null: every site, -2:
	 * workstations without a site) and, when a text is given, whose name contains it. Assets are
	 * not kept per department, so the department does not narrow them.
	 */
	public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		query.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SoftwareInfo", "SystemInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL))
				.and(getSiteCriteria("ResourceLocation", siteId));
		if(searchText != null && !searchText.trim().isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*" + searchText.trim() + "*", QueryConstants.LIKE, false));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The active users (AaaUser, SDUser) a user licence of the software can be given to: of the
	 * department and of the site (-1 or null: every site, -2: users without a site) and, when a
	 * text is given, whose name contains it. Seats are not recorded per user, so no user is left
	 * out for holding one.
	 */
	public DataObject getUnLicensedUsers(Long softwareId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL))
				.and(getSiteCriteria("UserSiteMapping", siteId));
		if(deptId != null && deptId != -1L)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptId, QueryConstants.EQUAL));
		}
		if(searchText != null && !searchText.trim().isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchText.trim() + "*", QueryConstants.LIKE, false));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The criteria on the table's SITEID for the site: null for every site (-1 or null), no site
	 * for -2.
	 */
	private Criteria getSiteCriteria(String tableName, Long siteId)
	{
		if(siteId == null || siteId == -1L)
		{
			return null;
		}
		return new Criteria(Column.getColumn(tableName, "SITEID"), siteId == -2L ? null : siteId, QueryConstants.EQUAL);
	}

	/**
	 * The workstations (Resources, SystemInfo) the software of the product is installed on, in
	 * the sites.
	 */
	public DataObject getInstalledWorkstations(Long productId, Long[] siteIds) throws Exception
	{
		return getInstalledWorkstations(productId, new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteIds, QueryConstants.IN));
	}

	/**
	 * The workstations (Resources, SystemInfo) the software of the product is installed on, in
	 * the site (-1: every site, -2: workstations without a site).
	 */
	public DataObject getInstalledWorkstations(Long productId, Long siteId) throws Exception
	{
		return getInstalledWorkstations(productId, getSiteCriteria("ResourceLocation", siteId));
	}

	private DataObject getInstalledWorkstations(Long productId, Criteria siteCriteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		query.addJoin(new Join("ComponentDefinitionSoftware", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SoftwareInfo", "SystemInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), productId, QueryConstants.EQUAL).and(siteCriteria));
		query.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The sites the signed-in user is mapped to, site id to name.
	 */
	public Map<Long, String> getUserSites() throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * The managed software (SoftwareType "Managed") of the manufacturer (SoftwareList).
	 */
	public DataObject getAllManagedSoftwaresAsDObject(Long manufacturerId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
		query.addJoin(new Join("SoftwareList", "SoftwareType", new String[]{"SOFTWARETYPEID"}, new String[]{"SOFTWARETYPEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareType", "TYPE"), "Managed", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}
}

package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.json.JSONObject;

/**
 * Imports organization-role associations from an XLS sheet through the add APIs and reads role
 * data from a cached DataObject.
 */
public class RoleUtils {

	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

	/**
	 * Indexes do not follow the scope-type numbers used in addRolesFromXLS: type 2 (site) uses
	 * index 3 and type 4 (department) uses index 2.
	 */
	public static final String ASSOCIATIONS[] = { "organization_role_association", "region_role_association",
			"department_role_association", "site_role_association", "support_group_role_association" };

	
	/**
	 * Every failure message in addRolesFromXLS comes from this bundle, so it has to be set before
	 * the import runs.
	 */
	protected SDResourceBundle bnd;

	/**
	 * Each data row becomes one association; a row that throws is copied to failedRolesList.xls
	 * and, with its numbered message, to failedRolesListWithErrors.csv, and the loop moves on.
	 * Both files sit under a path relative to the working directory and are overwritten on every
	 * import. importProp maps the keys name, mail, value, in and account to header names; a header
	 * it names that is not in headers gives index -1 and fails the row.
	 */
	public String addRolesFromXLS(HttpServletRequest req, String xlsfile, int sheetNo, Sheet xlsSheet, ArrayList headers, Properties importProp) throws Exception {
		logger.log(Level.FINE, " in addRolesFromXLS ");
		String column = null;
		String value = null;
		String forward = "step2";
		XLSParser xlsParser = new XLSParser();

		if (new File(xlsfile).exists()) {
			BufferedWriter failedRecordsWithError = null;

			try {
				File failedRecords = new File("..".concat(File.separator).concat("importxls").concat(File.separator)
						.concat("roles").concat(File.separator).concat("failedRolesList.xls"));
				WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
				workbook.createSheet("Failed List", 0);
				WritableSheet excelSheet = workbook.getSheet(0);

				failedRecordsWithError = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(new File("..".concat(File.separator).concat("importxls")
										.concat(File.separator).concat("roles").concat(File.separator)
										.concat("failedRolesListWithErrors.csv"))), "UTF8"));

				String row = null;

				for (int i = 0; i < headers.size(); i++) {
					Label label = new Label(i, 0, headers.get(i).toString());
					excelSheet.addCell(label);
				}

				// The header-only workbook is written and closed here, then reopened as a copy
				// below so failed rows are appended after the header.
				workbook.write();
				workbook.close();

				long failedRecord = 0;
				long rowCount = 0;
				int iterate = 0;
				// With sheetNo 0 the first row is the header and is skipped. For example, 11 sheet
				// rows give rowCount 10 and rows 1 to 10 are read.
				if (sheetNo > 0) {
					iterate = 0;
				} else {
					iterate = 1;
				}
				rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) - 1;
				ArrayList localRow = new ArrayList();

				File xls = new File("..".concat(File.separator).concat("importxls").concat(File.separator)
						.concat("roles").concat(File.separator).concat("failedRolesList.xls"));
				Workbook wb = Workbook.getWorkbook(xls);
				WritableWorkbook failedWorkbook = Workbook.createWorkbook(xls, wb);
				WritableSheet failedSheet = failedWorkbook.getSheet(0);
				// Starts at 0 with only the header present and is raised before each write, so the
				// first failed row lands in row 1.
				int failedRows = failedSheet.getRows() - 1;

				// Drops once for each row that gets past the role-name lookup, on both the
				// unknown-role path and the normal path. Rows that throw earlier, such as a
				// missing name column, stay counted here.
				long emptyRowsCount = rowCount;

				DataObject departmentDO = ServiceDeskUtil.getInstance().getDepartmentDO();
				Hashtable regionDO = getRegionDefinition(true);
				// region name -> region id
				Map<String, Long> regionHash = new HashMap<String, Long>();
				for (Object entry : regionDO.entrySet()) {
					Map.Entry<Long, String> ent = (Map.Entry<Long, String>) entry;
					regionHash.put(ent.getValue(), ent.getKey());
				}

				ArrayList<Long> orgRoleAssoc = new ArrayList<Long>();
				ArrayList<Long> regionRoleAssoc = new ArrayList<Long>();
				ArrayList<Long> siteRoleAssoc = new ArrayList<Long>();
				ArrayList<Long> deptRoleAssoc = new ArrayList<Long>();

				for (int j = iterate; j <= rowCount; j++) {
					try {
						localRow = xlsParser.getRowFromSheet(xlsSheet, j);
						boolean canAdd = false;
						String roleName = (((String) localRow.get(headers.indexOf(importProp.getProperty("name")))).trim());
						List<Long> roleDetails = getRoleDetails(roleName);
						// Expected non-empty cells per row: ORG 2, SITE 3, REGION 3, DEPARTMENT 4,
						// plus one for the account column under an MSP license. For example, a
						// SITE row under MSP needs exactly 4 filled cells, and 3 or 5 fail as
						// wrongcolumncount.
						long rowsNeeded = roleDetails.get(1);
						if (rowsNeeded == -1) {
							--emptyRowsCount;
							throw new Exception(
									bnd.getString("sdp.admin.orgrole.messages.failure.nosuchrole") + " " + roleName);
						}
						if (ServiceDeskUtil.getInstance().isMSPLicense()) {
							++rowsNeeded;
						}
						
						// the row must have exactly as many non-empty cells as the role's scope needs
						for(int k = 0; k < localRow.size(); k++) {
							// Every cell in the row is counted, not only the mapped columns, and
							// each is cast to String.
							if(!((String) localRow.get(k)).isEmpty()) {
								--rowsNeeded;
							}
						}
						
						if (rowsNeeded == 0) {
							canAdd = true;
						}
						--emptyRowsCount;
						Long roleId = -1L;

						if (canAdd) {
							String val = "";
							String in = "";
							String email = "";
							Long accountid = -1L;
							Enumeration e = importProp.propertyNames();
							while (e.hasMoreElements()) {
								column = (String) e.nextElement();
								value = (String) importProp.get(column);
								if (column.equals("mail")) {
									email = (((String) localRow.get(headers.indexOf(value))).trim());
								} else if (column.equals("value")) {
									val = (((String) localRow.get(headers.indexOf(value))).trim());
								} else if (column.equals("in")) {
									in = (((String) localRow.get(headers.indexOf(value))).trim());
								} else if (ServiceDeskUtil.getInstance().isMSPLicense() && column.equals("account")) {
									accountid = MSPFactory.getAccountUtil()
											.getMSPAccountId((((String) localRow.get(headers.indexOf(value))).trim()));
								}
							}
							if (ServiceDeskUtil.getInstance().isMSPLicense() && (accountid == null || accountid < 0)) {
								throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.noaccount"));
							}
							roleId = roleDetails.get(0);

							JSONObject inputJSON = new JSONObject()
									.put("org_role", new JSONObject().put("name", roleName));
							inputJSON.put("user", new JSONObject().put("email_id", email));
							APIRequest apiRequest = null;
							String entity = null;
							// Scope type from getRoleDetails: 1 ORG, 2 SITE, 3 REGION, 4
							// DEPARTMENT.
							switch ((int) roleDetails.get(2).longValue()) {
							case 1: {
								Long mappingID = getMappingID(roleId, null, null);
								if (ServiceDeskUtil.getInstance().isMSPLicense()) {
									// Under MSP the org mapping is looked up again with the
									// account id, replacing the lookup above.
									mappingID = getMappingID(roleId, accountid, null);
									inputJSON = addMSPInputData(inputJSON, 0, accountid,
											"ORG");
								}
								// The duplicate test runs before the conflict test, so a mapping
								// added earlier in this same import is reported as a duplicate,
								// not as a conflict. The lists only hold ids returned by
								// successful adds in this run.
								if ((orgRoleAssoc.size() > 0) && orgRoleAssoc.contains(mappingID)) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
								}
								if (mappingID != null) {
									throw new Exception(bnd
											.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
								}
								apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[0], null, inputJSON, null, true,
										false, true, false, null, false, false);
								if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
									orgRoleAssoc.add(
											((JSONObject) apiRequest.result.er.getData()).getLong("id"));
								}
								break;
							}

							case 3: {
								inputJSON.put("region", new JSONObject().put("name", val));
								// Region names are matched exactly against the inverted region
								// table; if two regions share a name, the one iterated last wins.
								if (regionHash.containsKey(val)) {
									Long mappingID = getMappingID(roleId, regionHash.get(val), null);
									if ((regionRoleAssoc.size() > 0) && regionRoleAssoc.contains(mappingID)) {
										throw new Exception(bnd
												.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
									}
									if (mappingID != null) {
										throw new Exception(bnd.getString(
												"sdp.admin.orgrole.messages.failure.conflictingassociation"));
									}
									if (ServiceDeskUtil.getInstance().isMSPLicense()) {
										inputJSON = addMSPInputData(inputJSON, 1,
												accountid, "REGION");
									}
									apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[1], null, inputJSON, null, true,
											false, true, false, null, false, false);
									if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
										regionRoleAssoc.add(((JSONObject) apiRequest.result.er.getData())
												.getLong("id"));
									}
								} else {
									throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.region")
											+ ": " + val);
								}
								break;
							}

							case 2: {
								Long siteID = ServiceDeskUtil.getInstance().getSiteId(val);
								if (siteID == null) {
									throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site")
											+ ": " + val);
								}
								Long mappingID = getMappingID(roleId, siteID, null);
								inputJSON.put("site", new JSONObject().put("id", siteID));
								if ((siteRoleAssoc.size() > 0) && siteRoleAssoc.contains(mappingID)) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
								}
								if (mappingID != null) {
									throw new Exception(bnd
											.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
								}
								if (ServiceDeskUtil.getInstance().isMSPLicense()) {
									inputJSON = addMSPInputData(inputJSON, 3, siteID,
											"SITE");
								}
								apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[3], null, inputJSON, null, true,
										false, true, false, null, false, false);
								if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
									siteRoleAssoc.add(
											((JSONObject) apiRequest.result.er.getData()).getLong("id"));
								}
								break;
							}

							case 4: {
								// A "-" in the site column is turned into null before the site
								// lookup.
								if(in.equals("-")){
									in = null;
								}
								Long siteID = ServiceDeskUtil.getInstance().getSiteId(in);
								if (siteID == null) {
									throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site")
											+ ": " + in);
								}
								Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition",
										"SITEID"), siteID, 0);
								Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition",
										"DEPTNAME"), val, 0, false);
								// The department must match both the site id and the department
								// name.
								Row ir = departmentDO.getRow("DepartmentDefinition", c1.and(c2));
								if (ir == null) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.unknown.department")
													+ " : " + in + ", " + val);
								}
								inputJSON.put("department",
										new JSONObject().put("id", ir.getLong("DEPTID"))
												.put("site", new JSONObject().put("id", siteID)));
								if (ServiceDeskUtil.getInstance().isMSPLicense()) {
									inputJSON = addMSPInputData(inputJSON, 2,
											ir.getLong("DEPTID"), "DEPARTMENT");
								}
								Long mappingID = getMappingID(roleId, ir.getLong("DEPTID"), null);
								if ((deptRoleAssoc.size() > 0) && deptRoleAssoc.contains(mappingID)) {
									throw new Exception(
											bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
								}
								if (mappingID != null) {
									throw new Exception(bnd
											.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
								}
								apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[2], null, inputJSON, null, true,
										false, true, false, null, false, false);
								if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
									deptRoleAssoc.add(
											((JSONObject) apiRequest.result.er.getData()).getLong("id"));
								}
								break;
							}
							}

							// The message is chosen from the first entity message: a failure on
							// the user field becomes nosuchemail, and status 4008 overrides it
							// with conflictingassociation.
							if ((apiRequest != null) && !SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
								String message = bnd.getString("sdp.admin.orgrole.messages.failure.inputerror");
								String field = ((Message) ((EntityMessages) apiRequest.result.er.getMessages().get(0))
														.getMessages().get(0)).getMessageJSON().optString("field");
								if("user".equals(field)){
									message = bnd.getString("sdp.admin.orgrole.messages.failure.nosuchemail") + ": " + email;
								}
								if(4008 == apiRequest.result.getHttpStatusCode()) {
									message = bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation");
								}
								throw new Exception(message);
								
							}

							// Null only when no case matched the scope type.
							if (apiRequest == null) {
								throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation"));
							}

						} else {
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.wrongcolumncount"));
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, " in addRolesFromXLS : exception " + e.getMessage());
						failedRows++;
						failedRecord++;
						// The row is read again from the sheet, because localRow may be stale or
						// unset when the failure came from the read itself.
						ArrayList failedRow = xlsParser.getRowFromSheet(xlsSheet, j);
						for (int i = 0; i < failedRow.size(); i++) {
							Label label = new Label(i, failedRows, failedRow.get(i).toString());
							failedSheet.addCell(label);
							if (row != null) {
								row += "," + failedRow.get(i).toString();
							} else {
								row = failedRow.get(i).toString();
							}
						}
						if (row != null) {
							failedRecordsWithError.write(failedRecord + ") " + e.getMessage() + "\n" + row + "\n");
						}
						// Reset so the next failed row does not continue this CSV line.
						row = null;
					}
				}

				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin",
						"Organization Roles", "Imported Orgroles from XLS", "", 2, 1);

				localRow = null;
				failedRecordsWithError.flush();
				failedWorkbook.write();
				failedWorkbook.close();

				// With sheetNo above 0 row 0 was read as data, so one is added to the count used
				// for the totals.
				if (sheetNo > 0) {
					rowCount++;
				}

				// totalRecords excludes rows still counted in emptyRowsCount; successRecords also
				// subtracts the failed rows.
				req.setAttribute("totalRecords", new Long(rowCount - emptyRowsCount));
				req.setAttribute("successRecords", new Long(rowCount - failedRecord - emptyRowsCount));
				req.setAttribute("failedRecords", new Long(failedRecord));

			} catch (Exception e) {
				e.printStackTrace();
				// The bundle text is always replaced by e.toString(), and only the exception
				// itself is passed on in operation_failed.
				String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
				if (e != null) {
					str = e.toString();
				}
				req.setAttribute("operation_failed", e);
				forward = "step2";
			} finally {
				if (failedRecordsWithError != null) {
					failedRecordsWithError.close();
				}
			}
			// Runs after the outer catch as well, so the result is step3 whenever the file exists,
			// even if the import aborted.
			forward = "step3";
		} else {
			req.setAttribute("operation_failed", "File not found error");
			forward = "step2";
			if (req.getParameter("forwardTo") != null) {
				req.setAttribute("forwardTo", "true");
			}
		}
		return forward;
	}

	
	/**
	 * Falls back to the id as text when the role is not cached or the lookup throws, including
	 * when the cache call returns null.
	 */
	public String getRoleNameFromId(Long roleId) {
		String roleName = roleId + "";
		try {
			DataObject roleDo = this.getRoleDOFromCache();
			Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"),
					roleId, 0, false);
			Row r = roleDo.getRow("RoleDefinition", c);
			if (r != null) {
				roleName = (String) r.get("ROLENAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roleName;
	}

	/**
	 * Same fallback as getRoleNameFromId, but matched on OrgRoles.ORGROLEID.
	 */
	public String getRoleDisplayNameFromId(Long roleId) {
		String roleName = roleId + "";
		try {
			DataObject roleDo = this.getRoleDOFromCache();
			Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),
					roleId, 0, false);
			Row r = roleDo.getRow("OrgRoles", c);
			if (r != null) {
				roleName = (String) r.get("ORGROLENAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roleName;
	}

	/**
	 * Relies on the id-as-text fallback of getRoleNameFromId: a role exists only when a name
	 * different from its id text is found. A role whose name equals its id text is reported as
	 * absent, and a null id is never found.
	 */
	public boolean isRoleExist(Long roleId) {
		if (roleId != null) {
			if (!(roleId + "").equals(this.getRoleNameFromId(roleId))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the org role id, the number of non-empty cells an import row needs and the
	 * scope type; all three are -1 when the role is unknown.
	 */
	private java.util.List<Long> getRoleDetails(String roleName) {
		List<Long> result = new ArrayList<Long>();
		logger.log(Level.FINE, " in getRoleDetails ");
		try {
			DataObject roleDO = this.getRoleDOFromCache();
			Criteria c = new Criteria(
					Column.getColumn("RoleDefinition", "ROLENAME"),
					roleName, 0, false);
			Row r = roleDO.getRow("OrgRoles", c);
			if (r == null) {
				throw new Exception();
			}
			// List order is fixed: index 0 id, 1 cell count, 2 scope type, as addRolesFromXLS
			// reads it. For example, a REGION role gives [id, 3, 3].
			result.add((Long) r.get("ORGROLEID"));
			String eType = (String) r.get("ASSOCIATEDENTITY");
			if (eType.equals("ORG")) {
				result.add(Long.valueOf(2));
				result.add(Long.valueOf(1));
			} else if (eType.equals("SITE")) {
				result.add(Long.valueOf(3));
				result.add(Long.valueOf(2));
			} else if (eType.equals("REGION")) {
				result.add(Long.valueOf(3));
				result.add(Long.valueOf(3));
			} else if (eType.equals("DEPARTMENT")) {
				result.add(Long.valueOf(4));
				result.add(Long.valueOf(4));
			} else {
				// Any other entity type is treated like an unknown role, after the id has been
				// added. The catch then appends three -1 values, so index 1 reads -1 and the row
				// is rejected as an unknown role.
				throw new Exception();
			}
		} catch (Exception e) {
			result.add(Long.valueOf(-1));
			result.add(Long.valueOf(-1));
			result.add(Long.valueOf(-1));
		}

		return result;
	}

	/**
	 * The DataObject is cached under ROLEDETAILS and rebuilt when the entry is missing or empty.
	 * It is registered with the seven tables it reads. If the query throws, the result is null, or
	 * whatever the cache returned if it returned an empty object.
	 */
	public DataObject getRoleDOFromCache() {
		logger.log(Level.FINE, " in getRoleDoFromCache ");
		DataObject roleDO = null;
		try {
			roleDO = (DataObject) CacheUtil.getFromLRUCache("ROLEDETAILS",
					"organization_and_group_role_details");
			if (roleDO == null || roleDO.isEmpty()) {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RoleDefinition"));
				// All six joins go from RoleDefinition.ROLEID to ORGROLEID, so one DataObject
				// serves role names, org-role names and every mapping table.
				Join j1 = new Join("RoleDefinition", "OrgRoles",
						new String[] { "ROLEID" }, new String[] { "ORGROLEID" }, 1);
				Join j2 = new Join("RoleDefinition",
						"OrganizationRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				Join j3 = new Join("RoleDefinition",
						"RegionRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				Join j4 = new Join("RoleDefinition", "DeptRoleToUserMapping",
						new String[] { "ROLEID" }, new String[] { "ORGROLEID" }, 1);
				Join j5 = new Join("RoleDefinition",
						"SiteRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				Join j6 = new Join("RoleDefinition",
						"QueueRoleToUserMapping", new String[] { "ROLEID" }, new String[] { "ORGROLEID" },
						1);
				sql.addJoin(j1);
				sql.addJoin(j2);
				sql.addJoin(j3);
				sql.addJoin(j4);
				sql.addJoin(j5);
				sql.addJoin(j6);
				sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
				sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
				sql.addSelectColumn(Column.getColumn("OrganizationRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "*"));
				sql.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "*"));
				roleDO = DataAccessUtil.getInstance().get(sql);
				List tableNames = new ArrayList();
				tableNames.add("OrgRoles");
				tableNames.add("RoleDefinition");
				tableNames.add("OrganizationRoleToUserMapping");
				tableNames.add("RegionRoleToUserMapping");
				tableNames.add("DeptRoleToUserMapping");
				tableNames.add("SiteRoleToUserMapping");
				tableNames.add("QueueRoleToUserMapping");
				CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details",
						roleDO, tableNames);
			} else {
				logger.log(Level.FINE, " got roleDO from existing cache!! ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return roleDO;
	}

}

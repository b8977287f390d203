/*
 * Runs the server's startup and shutdown work as a framework service. start() walks a long fixed
 * sequence of one-time data fixes, GlobalConfig checks, per-helpdesk notifications and task-engine
 * schedule registrations, most in their own try block so a failure is logged and the next step
 * still runs. A few checks instead request shutdown and throw IllegalStateException or
 * RuntimeException, which ends start() early. Many steps are guarded by GlobalConfig marker rows
 * or by checkTaskExists, so they run or register only once across restarts. Per-helpdesk work sets
 * the helpdesk on MDHThreadLocal and then removes or restores it, and stop() releases the
 * background helpers and calls the rebrand shutdown hook.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.setup.action.BackupScheduleAction;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.software.servlet.SWCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.tools.SDBackUp;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.externalcache.ExternalCacheServerStartUp;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.perf.task.CheckDBConnection;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.usermerge.UserMergeUtil;
import com.calvodex.servicedesk.utils.BrowserCountUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.RebrandInterface;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import com.zoho.me.security.alert.common.SecurityAlertContact;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Implements the framework Service callbacks: create() does build checks and file cleanup, start()
 * carries the whole startup sequence, and stop() and destroy() release resources and files.
 */
public class ContractAuditService implements ContractAuditServiceMBean,
		Service {

	/**
	 * Instance logger; the anonymous listener and runnables defined inside start() and
	 * backupSchedule log through it as well.
	 */
	private Logger logger = Logger.getLogger(ContractAuditService.class.getName());

	/**
	 * Bridge object created by reflection from a class name. start() assigns it in the reporting
	 * block and again in the AI block, so the value left after startup is the last successful
	 * assignment. It is public and static, so it stays null until one of those assignments
	 * succeeds.
	 */
	public static AeSdpBridgeInterface sdpBridge = null;
	/**
	 * Reporting framework handler, set in start() only for a non-asset build where a helpdesk has
	 * a DBID configuration; otherwise it stays null. The mail-on-error path in that same block
	 * reads it.
	 */
	private static ZRMEFrameWorkHandler zrHandler = null;

	/**
	 * Operating system name, lowercased once when the class is loaded.
	 */
	private static String os_name = System.getProperty("os.name").toLowerCase();

	/**
	 * Runs every startup step in a fixed order on the calling thread, starting a few background
	 * threads along the way. Most blocks catch Exception and log, so a failure skips only that
	 * step. The blocks that throw stop every later step. Blocks that iterate helpdesks load each
	 * one into MDHThreadLocal and clear or restore it afterwards, so no helpdesk context is left
	 * behind for the steps that follow.
	 */
	public void start() {
		// The external cache server is started before anything else and outside any try block, so
		// an unchecked failure here ends start() immediately.
		ExternalCacheServerStartUp.startRedisServer();
		logger.log(Level.INFO, "Inside ContractAuditService start()");

		try {
			// Asset builds only: the packaged build number must match the stored one.
			// IllegalStateException is rethrown so that a mismatch aborts startup, while any other
			// exception is only printed and startup continues.
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				checkCompatabilityForAE();
			}
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ServiceDeskUtil.getInstance().checkGlobalConfigOldAndNewBuildNumber();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while checking build number in database", ex);
		}
		
		try {

			// Loads the referred MDH tables, then deletes the helpdesk reported as partially
			// created, if there is one. Any failure here is ignored on purpose, so startup
			// continues without the cleanup.
			MDHSettings.getInstance().loadReferredMDHTables();
			Long helpdeskID = MDHSettings.getInstance().getPartiallyCreatedHelpDeskID();
			if (helpdeskID != null) {
				logger.log(Level.INFO,">>>Going to delete the partially created helpdesk ::: "+helpdeskID);
				MDHFactory mdhFactoryObj = new MDHFactory();
				mdhFactoryObj.deleteHelpdesk(helpdeskID);
			}
		} catch (Exception e) {
			//No problem
		}

		// Runs outside a try block. createESMDynamicConfigMissingFolders requests shutdown and
		// throws IllegalStateException on any failure, which ends start() at this point.
		createESMDynamicConfigMissingFolders();
		
		try {
			// Cold start only. The subquery selects the SCHEDULE_ID of the schedule named
			// CreatorSchedule, and the UpdateQuery sets that Calendar row to a random TIME_OF_DAY
			// counted in minutes.
			if(PersistenceInitializer.isColdStart()){
				SelectQuery selectQueryCreator = new SelectQueryImpl(new Table(
						"Schedule"));
				Column col1 = new Column("Schedule","SCHEDULE_ID");
				selectQueryCreator.addSelectColumn(col1);
				Criteria criteriaForCreator = new Criteria(
						Column.getColumn("Schedule", "SCHEDULE_NAME"),"CreatorSchedule",0);
				selectQueryCreator.setCriteria(criteriaForCreator);
				Column dc = new DerivedColumn("DerivedColAlias", selectQueryCreator);
				Random random = new Random();
				// nextInt(121) yields 0 to 120 inclusive. With UNIT_OF_TIME set to Minutes, a draw
				// of 75 stores 75 minutes.
				int time_of_day = random.nextInt(121);
				UpdateQuery u = new UpdateQueryImpl("Calendar");
				Criteria c = new Criteria(new Column("Calendar","SCHEDULE_ID"), dc, 8);
				u.setCriteria(c);
				u.setUpdateColumn("TIME_OF_DAY", time_of_day);
				u.setUpdateColumn("UNIT_OF_TIME", "Minutes");
				ResourcesUtil.getInstance().update(u);
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE,
					"Exception while setting Random time for CreatorSchedule", e1);
		}
		
		try {
			// Cold start only: an attachment authentication key and a secure-attachment config for
			// the default helpdesk are built in one DataObject, so a single add call persists both
			// rows together.
			if(PersistenceInitializer.isColdStart()){
				DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
				Row rowObj = new Row("AttachmentAuthConfig");
				// A random UUID has 32 hex digits once its four dashes are removed; the first 20
				// of them become the key.
				rowObj.set("AUTHENTICATIONKEY",UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20));
				dObject.addRow(rowObj);
				// The ID is read from the new row before the add and placed in the second row's
				// AUTHENTICATIONID, which links the two rows inside the same DataObject.
				Object authID = rowObj.get("ID");
				rowObj = new Row("ESMSecureAttachmentConfig");
				rowObj.set("HELPDESKID", MDHSettings.getInstance().getDefaultHelpdeskId());
				rowObj.set("ISPASSWORDPROTECTED", Boolean.TRUE);
				rowObj.set("AUTHENTICATIONID", authID);
				dObject.addRow(rowObj);
				ResourcesUtil.getInstance().add(dObject);
			}
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Error while create secure attachment password for default IT HelpDesk");
			e1.printStackTrace();
		}
		try {
			// Instance logo data for the IT helpdesk is added only on a cold start of a non-asset
			// build.
			if(PersistenceInitializer.isColdStart() && !ServiceDeskUtil.getInstance().isAssetBuild()){
				MDHSettings.getInstance().addInstanceLogoConfigEntry("it");
			}
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Error while creating Instance Logo data population for default IT HelpDesk");
			e1.printStackTrace();
		}
		logger.log(Level.INFO,
				"Checking for restore status using restorestatus.txt file");

		// Handles the case where the SCHEDULE_COMPLIANCE_CALCULATION flag exists and is false
		// while assetscanrunning.lck is present in the process working directory. In that case a
		// RESCHEDULE_COMPLIANCE_CALCULATION row with value true is added once; an existing row of
		// that name is left as it is.
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("GlobalConfig", "PARAMETER"),
					"SCHEDULE_COMPLIANCE_CALCULATION",
					0);
			DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig",
					criteria);
			if (dObj.containsTable("GlobalConfig")) {
				// Boolean.parseBoolean treats anything other than a case-insensitive "true" as
				// false, so an unexpected stored value also counts as disabled.
				boolean isScheduleEnabled = Boolean.parseBoolean(dObj
						.getRow("GlobalConfig").get("PARAMVALUE").toString());
				if (!isScheduleEnabled) {
					if (new File("assetscanrunning.lck").exists()) {
						criteria = new Criteria(
								Column.getColumn("GlobalConfig", "PARAMETER"),
								"RESCHEDULE_COMPLIANCE_CALCULATION",
								0);
						dObj = DataAccessUtil.getInstance().get("GlobalConfig",
								criteria);
						if (!dObj.containsTable("GlobalConfig")) {
							DataObject dObject = DataAccessUtil.getInstance()
									.constructDataObject();
							Row requestObj = new Row("GlobalConfig");
							requestObj.set("CATEGORY", "SOFTWARE");
							requestObj.set("PARAMETER",
									"RESCHEDULE_COMPLIANCE_CALCULATION");
							requestObj.set("PARAMVALUE", "true");
							requestObj
									.set("DESCRIPTION",
											"To enable or disable the software compliance schedule.");
							dObject.addRow(requestObj);
							ResourcesUtil.getInstance().add(dObject);
						}
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.log(
					Level.INFO,
					"Error while adding software compliance related entries in GlobalConfig table.");

		}
		
		// Adjusts the PAM login module configuration. The method catches its own exceptions, so it
		// never stops startup.
		updateAuthenticationModuleDetails();

		// start web remote if enabled from admin
		try {
			// The RdsMethods flag is read once. The loop below only chooses the helpdesk in which
			// web remote configuration is loaded and, if the flag is set, started.
			Criteria c = new Criteria(
					Column.getColumn("RdsMethods", "NAME"),
					"Web Remote", 0);
			boolean isWebRemoteEnabled = (Boolean) DBUtilities.getInstance()
					.getResultObject("RdsMethods", c, "ISENABLED");
			Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
			if (helpdesks != null) {
				Iterator it = helpdesks.keySet().iterator();
				while (it.hasNext()) {
					// Each helpdesk is loaded into the thread-local before the IT check, so the
					// check applies to that helpdesk; non-IT helpdesks are skipped.
					MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
					if(!MDHSettings.getInstance().isITHelpdesk()){
						continue;
					}
					WebRemoteUtil.getInstance().loadWebRemoteConf();
					if (isWebRemoteEnabled) {
						logger.log(Level.INFO, "Web remote is enabled");
						ServiceDeskUtil.getInstance().populateSystemLog(
								"Admin", "WebRemote",
								"Web remote is enabled",
								"Web remote is enabled",
								2, 2);
						WebRemoteUtil.getInstance().startWebRemote();
					}
					// The break means only the first IT helpdesk in the map's iteration order
					// loads the configuration and, when enabled, starts web remote.
					break;
				}
				MDHThreadLocal.remove();
			} else {
				// When getAllHelpdeskNames returns null, no helpdesk is processed and the disabled
				// entry is written to the system log.
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						"WebRemote", "Web remote is disabled",
						"Web remote is disabled", 2,
						2);
				logger.log(Level.INFO, "Web remote is disabled");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, "Exception while start remote spark service");
		} finally {
			// The finally clears the thread-local even when the loop exits through an exception.
			MDHThreadLocal.remove();
		}
		// DC initialization
		try {
			DCBundlingUtil dcb = DCBundlingUtil.getInstance();
			// DC status is set for MSP licenses, deployed DC installations, or customer type value
			// 2. It becomes installed when the DC build compatibility check passes and
			// unsupported-version otherwise.
			if (ServiceDeskUtil.isMSPLicense() || dcb.isDCDeployed() || dcb.getCustomerTypeForDC().intValue() == 2) {
				if (DCCommonUtil.getInstance().checkDCBuildCompatability()) {
					dcb.setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
				} else {
					dcb.setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			DCBundlingUtil dcb = DCBundlingUtil.getInstance();
			// Runs only while IS_OLD_CUSTOMER still holds check_for_license. It is then resolved
			// to true for user type R with the Assets module enabled, and to false for any other
			// non-null user type, so later starts skip this block. A null user type leaves the
			// value pending.
			if ("check_for_license".equals(dcb.getDCParameter("IS_OLD_CUSTOMER"))) {
				Wield w = ResourcesUtil.getInstance().getWield();
				String licenseType = w.getUserType();
				logger.log(Level.INFO, "licenseType :: " + licenseType);
				if (licenseType != null) {
					if ("R".equals(licenseType)
							&& ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
						dcb.setDCParameter("IS_OLD_CUSTOMER", "true");
					} else {
						dcb.setDCParameter("IS_OLD_CUSTOMER", "false");
					}
				}
			}
		} catch (Exception e1) {
			logger.log(
					Level.INFO,
					"Exception while updating IS_OLD_CUSTOMER : " + e1.getMessage());
		}
        try{
		   // startPerformanceMonitoringTask returns early when its template already has a task, so
		   // after the first registration this call changes nothing.
		   startPerformanceMonitoringTask();
		  }
		  catch(Exception e1){
			e1.printStackTrace();
		  }
		logger.log(Level.INFO,"Intializing user prefernce for displaying https mode alert message on header");
		try{
			// Applies to each IT portal whose request scheme is not https, with the Assets module
			// enabled on a migrated setup. If the HTTPSHEADERMESSAGE / USER_PREFERNCE_INITIALIZED
			// flag is false, every IT desk admin gets showHttpsModeMsg set to true. The flag is
			// then written as true, so the preference is seeded only once.
			Map helpdesks = MDHSettings.getInstance().getITPortals();
			if (helpdesks != null) {
				Iterator it = helpdesks.keySet().iterator();
				while (it.hasNext()) {
					MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
					// The instance is created and discarded; only the static getRequestScheme
					// result is used.
					new SDClientUtil();
					String scheme = SDClientUtil.getRequestScheme();
					boolean isAssetModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
					boolean isMigrated = ServiceDeskUtil.getInstance().isMigratedSetup();
					if(isAssetModuleEnabled && !"https".equalsIgnoreCase(scheme) && isMigrated){
						Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"USER_PREFERNCE_INITIALIZED",0);
						criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"HTTPSHEADERMESSAGE",0));
						DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
						if(dObj.containsTable("GlobalConfig")){
							Row gbRow = dObj.getRow("GlobalConfig");
							boolean isUserPrefernceIntialized = Boolean.parseBoolean(gbRow.get("PARAMVALUE").toString());
							logger.log(Level.INFO,"isUserPrefernceIntialized:"+isUserPrefernceIntialized);
							if(!isUserPrefernceIntialized){
								ArrayList adminList= ServiceDeskUtil.getInstance().getSDAdminListForITDesk();
								Iterator itr = adminList.iterator();
								while(itr.hasNext()){
									Long accountId = (Long) itr.next();
									logger.log(Level.INFO,"Account ID:"+accountId);
									ServiceDeskUtil.getInstance().setUserPreference(accountId, "showHttpsModeMsg", new String("true"));
								}
							}
							gbRow.set("PARAMVALUE","true");
							dObj.updateRow(gbRow);
							ResourcesUtil.getInstance().update(dObj);
						}
					}
					MDHThreadLocal.remove();
				}
			}
		}
		catch(Exception e1){
			e1.printStackTrace();
		}


		try {
			// Every SOFTWAREID still listed in CompliancePendingList is queued again for
			// compliance calculation. Each is queued with a DiscoverDetails stamped with the
			// current time and with false as the last argument.
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("CompliancePendingList")); // NO
																// I18N
			query.addSelectColumn(Column
					.getColumn("CompliancePendingList", "SOFTWAREID"));

			DataObject dObject = DataAccessUtil.getInstance().get(query);

			if (dObject.containsTable("CompliancePendingList")) {
				Row row = null;
				Iterator it = dObject.getRows("CompliancePendingList");
				while (it.hasNext()) {
					row = (Row) it.next();
					ComplianceCalculationUtil.getInstance()
							.addSoftwareToModifiedList(
									(Long) row.get("SOFTWAREID"), // NO I18N
									new DiscoverDetails(System
											.currentTimeMillis()), false);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Added for updating compliance details for software added in
		// upgardation patch which is part of global config.
		try {
			// GlobalConfig rows whose PARAMETER is compared with comparator 2 against
			// UPDATE_COMPLIANCE_FOR_SUITE* act as a trigger. When any exist, compliance is
			// recalculated for all suite software, and the rows are then deleted with the same
			// criteria so the recalculation runs once.
			Criteria criteria = new Criteria(
					Column.getColumn("GlobalConfig", "PARAMETER"),
					"UPDATE_COMPLIANCE_FOR_SUITE*", 2);
			DataObject dObject = DataAccessUtil.getInstance().get(
					"GlobalConfig", criteria);
			logger.log(
					Level.INFO,
					"Compliance re-calculation is enabled for suite component software related entries in GlobalConfig table. : {0}",
					dObject);

			if (dObject.containsTable("GlobalConfig")) {
				DataObject suiteDetails = CommonAssetUtil.getInstance()
						.getSuiteDetails();
				if (suiteDetails.containsTable("SuiteSoftwares")) {
					// Both the suite id and the component id of each row are collected without
					// duplicates. Rows (suite 10, part 11) and (suite 10, part 12) give [10, 11,
					// 12]. Because List.contains scans the list, this step grows quadratically
					// with the number of rows.
					List<Long> softwareIds = new ArrayList<Long>();
					Long softwareId = null;
					Row rowObj = null;
					Iterator it = suiteDetails.getRows("SuiteSoftwares");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						softwareId = (Long) rowObj.get("SUITESOFTWAREID");
						if (!softwareIds.contains(softwareId)) {
							softwareIds.add(softwareId);
						}
						softwareId = (Long) rowObj.get("SOFTWAREID");
						if (!softwareIds.contains(softwareId)) {
							softwareIds.add(softwareId);
						}
					}

					if (softwareIds.size() > 0) {
						// The ids are copied into an array because calculateCompliance takes
						// Long[].
						Long allSoftwareIds[] = new Long[softwareIds.size()];
						int index = 0;
						for (Long tmpSoftwareId : softwareIds) {
							allSoftwareIds[index++] = tmpSoftwareId;
						}
						logger.log(
								Level.INFO,
								"Going to calculate the compliance for the suite component software ids : "+allSoftwareIds);
						new SWCompliance().calculateCompliance(allSoftwareIds);
					}
				}
				// The delete sits outside the SuiteSoftwares check, so the trigger rows are
				// cleared even when no suite rows exist.
				DataAccessUtil.getInstance().delete(criteria);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.log(
					Level.INFO,
					"Error while updating software compliance software suite component.");

		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// When the UPDATE_COMPLIANCE_CALCULATION row exists, a raw SQL query runs for each IT
			// portal, with its helpdesk criteria added by updateHelpdeskCriteriaForReport. The
			// query finds software whose counted installations differ from the largest INSTALLED
			// value in SWComplianceDetails, and those ids are recalculated. Resources in state 4
			// or 5 and suite installations are left out of the count.
			Criteria criteria = new Criteria(
					Column.getColumn("GlobalConfig", "PARAMETER"),
					"UPDATE_COMPLIANCE_CALCULATION",
					0);
			DataObject dObject = DataAccessUtil.getInstance().get(
					"GlobalConfig", criteria);
			if (dObject.containsTable("GlobalConfig")) {
				// One JDBC connection and statement serve every portal. The finally closes the
				// result set, statement and connection quietly and clears the thread-local.
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.createStatement();
				Map helpdesks = MDHSettings.getInstance().getITPortals();
				if (helpdesks != null) {
					Iterator it = helpdesks.keySet().iterator();
					while (it.hasNext()) {
						MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
						rs = stmt
								.executeQuery(MDHSettings
										.getInstance()
										.updateHelpdeskCriteriaForReport(
												"select slist.SOFTWAREID from SoftwareList slist LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID LEFT JOIN SystemInfo ON SoftwareInfo.WORKSTATIONID = SystemInfo.WORKSTATIONID LEFT JOIN Resources ON SystemInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN SWComplianceDetails on slist.SOFTWAREID =SWComplianceDetails.SOFTWAREID where (Resources.RESOURCESTATEID NOT IN (4,5) OR Resources.RESOURCESTATEID IS NULL) AND (SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) GROUP BY slist.SOFTWAREID HAVING COUNT(SoftwareInfo.SOFTWAREINFOID) != max(SWComplianceDetails.INSTALLED)" // NO
																													            									// I18N
												));
						List<Long> softwareIds = new ArrayList<Long>();
						while (rs.next()) {
							softwareIds.add(rs.getLong(1));
						}
						// An empty id list still calls calculateCompliance, with a zero-length
						// array.
						new SWCompliance().calculateCompliance(softwareIds
								.toArray(new Long[softwareIds.size()]));
						MDHThreadLocal.remove();
					}
				}
			}

		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Error while updating compliance for the software.");
			e1.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
			MDHThreadLocal.remove();
		}

		// An incomplete restore records a startup failure, requests shutdown and throws
		// IllegalStateException, so no later step of start() runs.
		if (!ResourcesUtil.isRestoreComplete()) {
			logger.log(Level.INFO, "Shutting down");
			logger.log(Level.SEVERE, "Error: Restore Incomplete");
			logger.log(
					Level.SEVERE,
					"S H U T D O W N CALLED:Recent Restoration failed and hence stopping Server");
			try {
				if (ServiceDeskUtil.getInstance().isAssetBuild()) {
					ServiceDeskUtil
							.getInstance()
							.populateStartupFailure(
									"SERVER SHUTDOWN - Recent Restoration failed and hence stopping AssetExplorer");
				} else {
					ServiceDeskUtil
							.getInstance()
							.populateStartupFailure(
									"SERVER SHUTDOWN - Recent Restoration failed and hence stopping ServiceDesk");
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO,
						"Error while writing startupfailure file");

			}
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException();
		}

		// Add error codes.
		try {
			// Asset builds load error codes from conf/Asset/error-codes.xml under the root
			// directory instead of conf/error-codes.xml.
			String errorCodeFileLoc = SDDataManager.getInstance().getRootDir()
					+ "conf" + File.separator + "error-codes.xml";
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				errorCodeFileLoc = SDDataManager.getInstance().getRootDir()
						+ "conf" + File.separator + "Asset" + File.separator
						+ "error-codes.xml";
			}
			PersistenceInitializer.loadErrorCodes(errorCodeFileLoc);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, "Exception while adding error code");
		}

		// v3api
		System.setProperty("v3api.interface.impl", "com.calvodex.servicedesk.v3api.impl.ApiImpl");
		System.setProperty("v3api.txn.interface.impl", "com.calvodex.servicedesk.v3api.impl.TxnImpl");
		System.setProperty("v3api.transformer.impl", "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer");
		
		try {
			// Entity data comes from the conf directory. A failure is logged, and startup goes on
			// without it.
			Entity.initialize(SDDataManager.getInstance().getConfDir(),false,false);
		} catch (Exception e1) {
			logger.severe("Error while initializing Entity data for API");
			e1.printStackTrace();
		}
		logger.log(Level.INFO,"API Framework initialized");
		//End v3api
		
		// Scheduling remember me login expire notification.
		try {
			scheduleRememberMeLoginExpireTask();
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task RememberMeLoginExpire");
		}
		
		try {
			// scheduleAdminAuditDeletionTask rethrows its failure; here it is only logged.
			scheduleAdminAuditDeletionTask();
		} catch (Exception e1) {
			logger.log(Level.SEVERE,
					"Exception while trying to schedule AdminAuditHistoryDeletionTask");
		}
		
		try {
			scheduleIntegrationKeyExpiredNotificationTask();
		} catch (Exception e1) {
			e1.printStackTrace();

		}
		try {
			if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
				// Problem notification migration is registered only for non-asset builds.
				scheduleProblemNotifcationMigrationTask();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task ProblemMigration");
		}
		
		try {
			try{
			// For each helpdesk of a non-asset build that has a DBID configured, the handler and
			// bridge are created, and SR custom fields are updated when IS_MIGRATION_COMPLETED
			// under XSS_MIGRATION reads true, which is also its default when unset. The inner
			// catch tries to mail a notice to the configured EmailID. The outer catch records an
			// error log entry.
			Map helpdeskDetails = MDHSettings.getInstance()
					.getHelpdeskDetails();
			for (Object keyObj : helpdeskDetails.keySet()) {
				MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && ConfigurationInterface.getConfigDetails("DBID")!=null){
				try {
					zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
					// Reflective creation of the bridge; a failure is logged and the helpdesk loop
					// goes on.
					sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				} catch(Exception e1) {
					logger.log(Level.INFO,"Exception in creating SDPBridge interface",e1);
				}
				boolean isMigrationCompleted = Boolean
						.valueOf(GlobalConfigUtil.getInstance()
								.getGlobalConfigValue("IS_MIGRATION_COMPLETED","XSS_MIGRATION","true"));
				if(isMigrationCompleted){
					ZRUDFHandler.getInstance().updatingSRCustomFields();
				}
				}
			}
			}catch(Exception ex){
				ex.printStackTrace();
				logger.log(Level.INFO,"Exception while adding error code");
				try{
				String ErrorMsg = zrHandler.getResourceBuldleString("sdp.admin.zreports.ignored.srlist.errorhandle.sendmail");
				String emailID = ConfigurationInterface.getConfigDetails("EmailID");
				ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().sendMailNotification(emailID, ErrorMsg, ErrorMsg, true);
				}
				catch(Exception e2){
					e2.printStackTrace();
					logger.log(Level.INFO,"Exception in sending mail to configured zoho reports users that handling population in zrmemodules.xml");
				}
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception while trying to start WorkEngine-Reports", e1);
			try {
				ServiceDeskUtil.getInstance().populateErrorLog(
						"Unable to initiate schedule reports",e1.getMessage(), "");
			} catch (Exception nestedException) {
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog", nestedException);
			}
		} finally {
			MDHThreadLocal.remove();
		}

		try {
			// Only ServiceDeskException is caught here. scheduleContractNotificationTask wraps
			// every failure in that type, so nothing else escapes from it.
			scheduleContractNotificationTask();
		} catch (ServiceDeskException sde) {
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task ContractNotificationTask ");
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Contract",
						sde.getMessage(), "");
			} catch (Exception e1) {
				logger.log(Level.SEVERE,
						"Exception while trying to populateErrorLog");
			}
		}
		
		// Cached resource bundles are cleared before the rebranded keys are written for each
		// allowed language, so later ResourceBundle.getBundle calls load the bundles afresh.
		if (RebrandUtil.getInstance().isRebrand()) {
			try {

				ResourceBundle.clearCache();
				String rebrandLanguages[] = RebrandUtil.getInstance()
						.getAllowedLanguages();
				for (String locale : rebrandLanguages) {
					RebrandUtil.getInstance().updateRebrandKeys(locale);
				}

			} catch (Exception e1) {
				logger.log(Level.SEVERE, "Exception while updating rebranded keys",
						e1);
				e1.printStackTrace();
			}
		}
		// These two calls sit outside any try block, so an unchecked exception from either one
		// ends start().
		I18NUtil.getInstance().addCustomScriptsFile();
		I18NResource.PLAIN_JS.createI18NJsFiles();
		try {
			// Login.html is rebuilt on every start. It is copied from custom.html when that file
			// exists in custom/login, otherwise from default.html, overwriting any earlier
			// Login.html.
			String rootPath = SDDataManager.getInstance().getRootDir()
					+ "custom" + File.separator + "login" + File.separator;
			String fileName = "default.html";
			if (new File(rootPath + "custom.html").exists()) {
				fileName = "custom.html";
			}
			FileUtils.copyFile(new File(rootPath + fileName), new File(rootPath
					+ "Login.html"));
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.log(Level.INFO,
					"Exception while copying default.html to Login.html", e1);
		}
		
		try {
			schedulePurchaseNotificationTask();
		} catch (Exception e1) {
			logger.log(Level.INFO, "Exception while checking for PO expiry");
		}
		
		
		try {
			scheduleAssetCostUpdateTask();
		} catch (Exception e1) {
			logger.log(Level.INFO, "Exception while updating the cost ");
		}

		try {
			scheduleLicenseExpiryNotificationTask();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for software license expiry");
		}

		try {
			scannedXMLDataTask();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for scanned xml schedule");
		}

		try {
			processRemoteDataTask();
		} catch (Exception e1) {
			logger.log(
					Level.INFO,
					"Exception while scheduling task which processes the remote data in central server");
		}
		try {
			setCSVUserImportSchedule();
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Exception while trying to CSV User Import Schedule.");
		}
		
		try {
			populateDefaultPasswordForScheduledBackup();

		} catch (Exception e1) {
			logger.log(
					Level.SEVERE,
					"Exception while trying to populate default password for scheduled backup.");
			e1.printStackTrace();
		}
		
		try{
			populateADSSecretKey();
		} catch(Exception e1) {
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","TFA","ADSSecretKey population Exception: "+e1.getMessage(),"",2,1);
			} catch (Exception ee) {
				logger.log(Level.SEVERE, "Exception while trying to populate ADSSecretKeys for TFA trust this browser option.");
				ee.printStackTrace();	
			}
			logger.log(Level.SEVERE, "Exception while trying to populate ADSSecretKeys for TFA trust this browser option.");
			e1.printStackTrace();
		}

		try {
			// Table permissions are revoked only when the ROUser setting exists and does not parse
			// as true and the database is the bundled one. configureReadOnlyUser runs in every
			// case.
			String userCreated = ReportDataUtil.getInstance()
					.getReportConfigParamValue("ROUser", "Use_ROUser");
			DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
			if (userCreated != null && !Boolean.parseBoolean(userCreated)
					&& dbAdapter.isBundledDB()) {
				ReportUtil.getInstance().revokeTableAccessPermissions();
			}
			ReportUtil.getInstance().configureReadOnlyUser();
		} catch (Exception exception) {
			exception.printStackTrace();
			logger.log(
					Level.INFO,
					"Exception while read only user creation : "
							+ exception.getMessage());
		}

		// Backup schedule.
		try {
			// backupSchedule only subscribes a listener; the backup task itself is registered
			// later, when the startupNotification message arrives.
			backupSchedule();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for backup scheduling");
		}

		// web remote clean up schedule.
		try {
			webRemoteCleanUpSchedule();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for web remote clean up scheduling");
		}

		try {
			// Cache cleanup is scheduled only when os.arch ends with 64 on a service desk build.
			// realArch is always "32" or "64", never null.
			String arch = System.getProperty("os.arch");
			String realArch = arch != null && arch.endsWith("64") ? "64" : "32";
			if (realArch != null && realArch.equals("64")
					&& ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				externalCacheCleanUpSchedule();
			}
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for Redis Cache clean up scheduling");
		}

		try {
			assetReplenishmentSchedule();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for asset replenishment notification schedule");
		}
		// Software compliance calculation.
		try {
			softwareComplianceSchedule();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for software compliance scheduling");
		}
		try {
			scheduleRecentItems();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for flush recentitems scheduling");
		}
		try {
			scheduleCacheStatisticsTask();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while checking for flush cache statistics scheduling");
		}
		try {
			logger.log(Level.INFO, "processLuceneIndexerTask is calling");
			processLuceneIndexerTask();
		} catch (Exception e1) {
			logger.log(Level.INFO, "Exception while scheduling lucene indexer."
					+ e1);
		}
		try {
			scheduleSCCMCleanUpTask();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while scheduling SCCM clean up schedule", e1);
		}
		try {
			scheduleSDPJobCleanUpTask();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while scheduling SDP Job clean up schedule", e1);
		}
		try {
			scheduleQueryMonitoringTask();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while scheduling Query Monitoring schedule", e1);
			e1.printStackTrace();
		}
		try {
			scheduleRecreateMissingIndex();
		} catch (Exception e1) {
			logger.log(Level.INFO,
					"Exception while scheduling Missing Index Recreation", e1);
			e1.printStackTrace();
		}		
		try {
			logger.log(Level.INFO, "processSDPHASchedule is calling");
			processSDPHASchedule();
		} catch (Exception e1) {
			logger.log(Level.INFO, "Exception while scheduling FOSSDPSchedule."
					+ e1);
		}
		try {
			logger.log(Level.INFO,
					"Inside LicenseExpireService constructor ");
			scheduleTask("LicenseExpireTemplate",
					"LicenseExpireSchedule", "CommonActivities");
		} catch (ServiceDeskException sde) {
			sde.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task LicenseExpireTask ");
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task LicenseExpireTask");
		}
		try {
			// Expiry and warranty-expiry notifications are sent for every helpdesk, each in its
			// own try block, so a failing helpdesk or notification does not stop the rest. The
			// lease-expiry task is scheduled once, after the loop.
			Map helpdeskDetails = MDHSettings.getInstance()
					.getHelpdeskDetails();
			for (Object keyObj : helpdeskDetails.keySet()) {
				try {
					MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
					try {
						logger.log(
								Level.INFO,
								"Executing Asset Expiry Notification in thread : {0}",
								Thread.currentThread().getName());
						AssetNotificationUtil.getInstance()
								.checkAndSendNotification("Notify_Asset_Expiry",
										false);
					} catch (Exception e1) {
						logger.log(
								Level.SEVERE,
								" Exception while trying to send notification for asset expiry of the assets."
										+ e1.getMessage());
					}
					try {
						logger.log(
								Level.INFO,
								"Executing Asset Warranty Expiry Notification in thread : {0}",
								Thread.currentThread().getName());
						AssetNotificationUtil.getInstance()
								.checkAndSendNotification(
										"Notify_Asset_Warranty_Expiry", false);
					} catch (Exception e1) {
						logger.log(
								Level.SEVERE,
								" Exception while trying to send notification for warranty expiry of the assets."
										+ e1.getMessage());
					}
				} catch (Exception sde) {
					// errored helpdesk , so continue remaining process.
					logger.log(Level.SEVERE, sde.getMessage());
				} finally {
					MDHThreadLocal.remove();
				}
			}
			scheduleAssetLeaseExpiryNotificationTask();
		} catch (Exception sde) {
			logger.log(
					Level.SEVERE,
					"Exception while trying to schedule task -- Asset Lease Expiry Notification ");
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Asset",
						sde.getMessage(), "");
			} catch (Exception e1) {
				logger.log(Level.SEVERE,
						"Exception while trying to populateErrorLog");
			}
		}
		// Disable ZR upload schedules on non-production, non-asset setups
		try {
			// Suspends the upload and cleanup templates in every helpdesk when BUILDTYPE marks the
			// setup as non-production. isProductionSetup treats a missing row as production, so
			// nothing is suspended then.
			if (!isProductionSetup() && !ServiceDeskUtil.getInstance().isAssetBuild()){
				disableZRUploadSchedule();
			}

		} catch (Exception e1) {
			logger.log(
					Level.SEVERE,
					"Exception while trying to stop Zoho reports schedule (or) stop mail fetching schedule (or) removing outgoing mail server details");
			try {

				ServiceDeskUtil.getInstance().populateErrorLog("Asset",
						e1.getMessage(), "");

			} catch (Exception e11) {
				logger.log(
						Level.SEVERE,
						"Exception while trying to populateErrorLog"
								+ e11.getMessage());
			}
		}

		try{
                   // Skipped for MSP and SCP licenses. InitDomains is started only while
                   // listDomain reports the domain list as not yet added, while
                   // SetDomainScanStatus is started on every such start.
                   if(!(ServiceDeskUtil.getInstance().isMSPLicense() || ServiceDeskUtil.getInstance().isSCPLicense())) {
					if(this.listDomain()){
			                        new InitDomains().start();
					}
                    new SetDomainScanStatus().start();
                 }
		}catch(Exception e1){
			logger.log(Level.SEVERE, "Exception thrown ..", e1);
		}
		// Disable approval login for AssetExplorer.
		try {
			if(ServiceDeskUtil.getInstance().isAssetBuild()){
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("RequiresLogin","ApprovalAction","false");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception when disabling approval login for AssetExplorer .. {0}", ex);
			ex.printStackTrace();
		}
		try{
			cleanSoftwareCIsSchedule();	
		}
		catch (Exception e1) {
			logger.log(Level.SEVERE,"Clean software CI schedule failed",e1);
		}
        try{
			migrateStateHistorySchedule();	
		}
		catch (Exception e1) {
			logger.log(Level.SEVERE,"Creation of migrate state history schedule failed",e1);
		}
		DataObject dataobject = null;
		try{
			Criteria criteria = null;
			Row globalConfigRow=null;
				// A null criteria fetches every GlobalConfig row. The same snapshot is reused in
				// the next block for the server name, IP and port checks.
				dataobject = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
				if (dataobject.containsTable("GlobalConfig")) {
							criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"IsRemoteServer",0);
							globalConfigRow = dataobject.getRow("GlobalConfig", criteria);
							if(globalConfigRow!=null)
							{
								String isRemote = (String)globalConfigRow.get("PARAMVALUE");
								// Mirrors IsRemoteServer into both the static AssetUtil.isRemote
								// and CommonAssetUtil, so both hold the same value. Only the exact
								// string true counts as remote.
								if(isRemote.equals("true"))
								{
									AssetUtil.isRemote=true;
									CommonAssetUtil.getInstance().setRemoteServer(true);
								}
								else
								{
									CommonAssetUtil.getInstance().setRemoteServer(false);
									AssetUtil.isRemote=false;
								}	
							}
				}
		}
		catch (Exception e1) {
			e1.printStackTrace();
			logger.log(Level.SEVERE, "Exception thrown ..", e1);
		}
		try
		{
			if(dataobject != null && !dataobject.isEmpty())
			{
				// A server name, agent server IP or agent server port that reads as missing or "-"
				// in the snapshot is filled in. The replacements are the local host name, the
				// local host address and the configured port. Each is written straight to the
				// database with an UpdateQuery on the matching rows; for example, a SERVERNAME of
				// "-" becomes this machine's host name.
				String serverName = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "SERVERNAME",0, false));
				if(serverName == null || "-".equals(serverName.trim()))
				{
					UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
					uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "SERVERNAME",0, false));
					serverName = InetAddress.getLocalHost().getHostName();
					uquery.setUpdateColumn("PARAMVALUE",serverName);
					ResourcesUtil.getInstance().update(uquery);
				}
				String serverIP = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "AGENT",0, false).and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "SERVERIP", 0, false)));
				if(serverIP == null || "-".equals(serverIP.trim()))
				{
					UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
					uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "AGENT",0, false).and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "SERVERIP",0, false)));
					serverIP = InetAddress.getLocalHost().getHostAddress();
					uquery.setUpdateColumn("PARAMVALUE",serverIP);
					ResourcesUtil.getInstance().update(uquery);
				}
				String serverPort = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "AGENT",0, false).and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "SERVERPORT", 0, false)));
                                if(serverPort == null || "-".equals(serverPort.trim()))
				{
					UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
					uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "AGENT",0, false).and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "SERVERPORT",0, false)));
					serverPort = ServiceDeskUtil.getInstance().getPort().toString();
					uquery.setUpdateColumn("PARAMVALUE",serverPort);
					ResourcesUtil.getInstance().update(uquery);
				}
			}
		}
		catch(Exception e1)
		{
			logger.log(Level.SEVERE, "Error while populating server details");
			e1.printStackTrace();
		}
		// Shows the agent version not supported message for unsupported agents.
		try {
			new ShowAgentUpgradeMsg().start();

		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception when starting ShowAgentUpgradeMsg.",e1);
			e1.printStackTrace();
		}
		try {
			// The jar under lib is deleted on every start; File.delete returns false without
			// throwing when the file is absent.
			File delFile = new File(SDDataManager.getInstance().getRootDir() + "lib"+File.separator+"j2ssh-core.jar");
			delFile.delete();
		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception  while deleting j2ssh-core.jar");
			e1.printStackTrace();
		}
		
		resumeStoppedSchedules();
		try {
			StoreActionsUtil.getInstance().startService();

		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception when invoking StoreActionsUtil.startService()",e1);
		}
		try {
			logger.log(Level.INFO,
					"Inside add task for Storing actions performed section. ");
			scheduleTask("StoreActionsTemplate",
					"StoreActionsPerformedSchedule", "CommonActivities");
		} catch (ServiceDeskException sde) {
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task ActionsPerformed Schedule ");
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Asset",
						sde.getMessage(), "");
			} catch (Exception e1) {
				logger.log(Level.SEVERE,
						"Exception while trying to populateErrorLog");
			}
		}
		// Scheduling browser login count
		try {
			logger.log(Level.INFO,
					"Inside add task for storing browser login count section. ");
			scheduleTask("StoreBrowserLoginTemplate",
					"StoreBrowserLoginSchedule", "CommonActivities");
		} catch (ServiceDeskException sde) {
			String errMsg = "Exception while trying to schedule task Browser login count Schedule ";
			logger.log(Level.SEVERE, errMsg, sde);
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Asset",
						errMsg + " : " + sde.getMessage(), "");
			} catch (Exception e1) {
				logger.log(Level.SEVERE,
						"Exception while trying to populateErrorLog");
			}
		}
		try {
			if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
				scheduleMIDMigrationTask();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.log(Level.INFO,
					"Exception while trying to schedule task for NotificationMessageIDMigration");
		}
		// PII Handler schedule
		try{
			logger.log(Level.INFO, "Initiating task for PII Handler schedule.");
			this.scheduleTask("PIIHandlerTemplate", "PIIHandlerSchedule", 1, -1, "CommonActivities");
		}catch(Exception e1){
			logger.log(Level.SEVERE, "Exception while trying to initiate task for PII Handler : {0}", e1.getMessage());
			e1.printStackTrace();
		}	
		
		// For each helpdesk, the sequence state for PurchaseRequest and Loan ids is aligned to the
		// current maximum id. With no helpdesk map, only the default helpdesk is handled.
		Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
		if(helpdesks!=null){
			Iterator it = helpdesks.keySet().iterator();
			while (it.hasNext()) {
				this.resetRequestIdCounter("PurchaseRequest", "REQUESTID", "PurchaseRequest.REQUESTID", (Long) it.next());
			}		
		}
		else{
			this.resetRequestIdCounter("PurchaseRequest", "REQUESTID", "PurchaseRequest.REQUESTID", MDHSettings.getInstance().getDefaultHelpdeskId());
		}
		if(helpdesks!=null){
			Iterator it = helpdesks.keySet().iterator();
			while (it.hasNext()) {
				this.resetRequestIdCounter("Loan", "LOANID", "Loan.LOANID", (Long) it.next());
			}		
		}
		else{
			this.resetRequestIdCounter("Loan", "LOANID", "Loan.LOANID", MDHSettings.getInstance().getDefaultHelpdeskId());
		}
		// The current thread-local helpdesk is saved here and restored in the finally, because the
		// loop sets each helpdesk in turn.
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			if (!ServiceDeskUtil.getInstance().isAssetBuild() && helpdesks != null) {
				Iterator it = helpdesks.keySet().iterator();
				
				while (it.hasNext()) {
					Long helpdeskid=(Long) it.next();
					MDHThreadLocal.setHelpdeskId(helpdeskid);
					String approvalReminder = ApprovalConfigUtil.getInstance()
					.getApprovalConfigValue("ISENABLED", "APPROVAL_REMINDER");
					String approvalClarificationReminder = ApprovalConfigUtil.getInstance()
					.getApprovalConfigValue("ISENABLED", "APPROVAL_CLARIFICATION_REMINDER");
					String approvalScheduleName = "ApprovalReminderSchedule_"+helpdeskid;
					String approvalClarifScheduleName = "ApprovalClarificationReminderSchedule_"+helpdeskid;
					// Fetches all schedules of this helpdesk whose names match
					// approval*schedule_<id>, then looks for the two reminder schedules by name. A
					// reminder is scheduled only when it is enabled and its schedule row is
					// absent, so restarts do not add it twice.
					DataObject portalApprovalScheduleTasks = portalApprovalScheduleTaskDO("approval*schedule_"+helpdeskid);
					Row approvalScheduleTaskRow = portalApprovalScheduleTasks.getRow("Schedule",new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),
							approvalScheduleName,2));
					Row approvalClarifScheduleTaskRow = portalApprovalScheduleTasks.getRow("Schedule",new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),
							approvalClarifScheduleName,2));
					//			APPROVAL REMINDER
					if(approvalReminder!=null && "true".equals(approvalReminder) && approvalScheduleTaskRow == null){
						String ApprovalScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue(
								"ScheduleTime","APPROVAL_REMINDER");
						if(ApprovalScheduleTimeInMins == null){
							// A missing ScheduleTime defaults to 600 minutes. The value is split
							// into whole hours and leftover minutes, so 600 gives 10 and 0, and
							// 615 gives 10 and 15.
							ApprovalScheduleTimeInMins = "600";
						}
						Integer remindTimeInMins = Integer.valueOf(ApprovalScheduleTimeInMins);
						AEApprovalReminderUtil.getInstance().scheduleDaily(approvalScheduleName, remindTimeInMins/60, remindTimeInMins%60);
					}

					//			APPROVAL CLARIFICATION REMINDER
					if(approvalClarificationReminder!=null && "true".equals(approvalClarificationReminder) && approvalClarifScheduleTaskRow == null){
						String ApprovalClarificationScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue(
								"ScheduleTime","APPROVAL_CLARIFICATION_REMINDER");
						if(ApprovalClarificationScheduleTimeInMins == null){
							ApprovalClarificationScheduleTimeInMins = "600";
						}
						Integer remindTimeInMins = Integer.valueOf(ApprovalClarificationScheduleTimeInMins);
						AEApprovalReminderUtil.getInstance().scheduleDaily(approvalClarifScheduleName, remindTimeInMins/60, remindTimeInMins%60);

					}

				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while scheduling approval reminder",
					ex);
		}
		finally {
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}
		// Creates the configured rebrand class, if any, and calls its startUp; failures are logged
		// inside.
		handleRebrandSettings();

		// JobScheduler
		try {
			// The job scheduler runs on its own new thread, and start() does not wait for it.
			if (JobSchedulerUtil.isJobSchedulerEnabledToStart()) {
				logger.log(Level.INFO, "About to start JobScheduler.");
				new Thread(new JobScheduler()).start();
			} else {
				logger.log(Level.WARNING,
						"JobScheduler not started as its not enabled to start.");
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception while starting JobScheduler",
					e1);
			e1.printStackTrace();
		}

		// The tray icon startup file is removed on each start. Its absence is logged at SEVERE
		// level but is not otherwise treated as an error.
		String isAppServerStartedCheck = SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"trayiconstartup.txt";
		// deleting tray icon startup confirmation file
		try{
			
			if (new File ( isAppServerStartedCheck ).exists()) {
				if(new File ( isAppServerStartedCheck ).delete())
				{
					logger.log(Level.FINE,"trayiconstartup.txt file deleted");
				}
			}
			else
			{
				logger.log(Level.SEVERE,"trayiconstartup.txt not present.");
			}
		}
		catch(Exception e1)
		{
			logger.log(Level.SEVERE,"Exception while deleting trayiconstartup.txt file");
		}
		try
		{
			// Runs only when IS_PERSONALIZE_OVERWRITE and IS_SITE_OVERWRITE are both the string
			// false. When the stored server timezone differs from the JVM default, the JVM value
			// is stored, logged and pushed to event notifications. For example, a stored
			// Asia/Kolkata with a JVM default of UTC stores UTC.
			String is_personalize_timezone_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
			String is_site_timezone_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE");
			if("false".equals(is_personalize_timezone_overwrite) && "false".equals(is_site_timezone_overwrite))
			{
				String serverTimezone = TimeZoneUtil.getInstance().retrieveTimeZone();
				if(serverTimezone != null)
				{
					String currentServerTimezone = TimeZone.getDefault().getID();
					if(!currentServerTimezone.equals(serverTimezone))
					{
						GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Server_Timezone", "Server_Properties", currentServerTimezone);
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "General", "Server timezone changed from : "+serverTimezone+" to : "+currentServerTimezone, "Change of server timezone.", 2, 1);						
						EventNotificationUtil.getInstance().updateViewableTimezone();
					}
				}
			}
		}
		catch(Exception e1)
		{
			logger.log(Level.SEVERE,"Exception in setting/updating server timezone from/into GLOBALCONFIG or invoking updateViewableTimezone method of EventNotificationUtil: {0}",e1.getMessage());
		}
			try
			{
				// The event schedule runs when testing is on, when the base table is not
				// populated, or when personalized data is not populated and ISFIRSTLOGIN is not
				// the string true.
				String isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp");
				Boolean isTesting = EventNotificationUtil.getInstance().fetchIsTesting();
				Boolean isBaseTablePopulated = EventNotificationUtil.getInstance().isBaseTablePopulated();
				Boolean isPersonalizedTablePopulated = EventNotificationUtil.getInstance().isPersonalizedTablePopulated(null);
				if(isTesting || !isBaseTablePopulated || (!isPersonalizedTablePopulated && !"true".equals(isFirsLoginFromGC))){
					EventNotificationUtil.getInstance().eventSchedule();
				}
			}
			catch(Exception e1)
			{
				logger.log(Level.SEVERE,"Exception in invoking the testing/default pull mechanism of Event Notification feature on product startup: {0}",e1.getMessage());
			}

			try
			{
				userMergeSchedule();
			}
			catch(Exception e1){
				logger.log(Level.SEVERE,"Exception while trying to  addschedule User Merge Task : {0}",e1.getMessage());
			}
			
			try
			{
				logger.log(Level.SEVERE,"Trying to  add schedule for Site Ip Mapping");
				// Registered with reschedule mode 1 and timeout argument -1 on CommonActivities;
				// the creator task below uses mode 0.
				this.scheduleTask("SiteIpMapTemplate", "SiteIpMapSchedule", 1, -1, "CommonActivities");
			}
			catch(Exception e1){
				logger.log(Level.SEVERE,"Exception while trying to  add schedule for Site Ip Mapping : {0}",e1.getMessage());
			}

				try
				{
					// CreatorSchedule is the schedule whose calendar time was randomized on cold
					// start earlier in start().
					this.scheduleTask("CreatorTemplate", "CreatorSchedule", 0, -1, "CommonActivities");
				}
				catch(Exception e1){
					logger.log(Level.SEVERE,"Exception while trying to  add schedule for Site Ip Mapping : {0}",e1.getMessage());
				}

				// Background thread: when server.home/server/default is a directory, the old
				// server folders are moved into mLiteMigration. Every exception is swallowed, and
				// a failed NEW_BUILD_NO lookup skips the move.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Criteria c1 = new Criteria(Column.getColumn(
									"GlobalConfig", "CATEGORY"), "BuildNumber",
									2);
							c1 = c1.and(new Criteria(Column.getColumn(
									"GlobalConfig", "PARAMETER"), "NEW_BUILD_NO",
									0));
							DataObject dObj = DataAccessUtil.getInstance().get(
									"GlobalConfig", c1);
							Row r = dObj.getFirstRow("GlobalConfig");
							String buildNumber = (String) r.get("PARAMVALUE");

							File file = new File(System.getProperty("server.home")+File.separator+"server"+File.separator+"default");
							if (file.isDirectory() && file.exists()) {
								moveOldFiles();
							}
						} catch (Exception e) {
						}

					}

				}).start();
				try
				{
					// Seeds the country list only when the API returns no countries. A failure is
					// written to the system log and printed, and startup continues.
					populateCountries();
				} catch(Exception e1){
					try {
							ServiceDeskUtil.getInstance().populateSystemLog("Admin","Country","Country population Exception: "+e1.getMessage(),"",1,1);
					} catch (Exception ee) {
							logger.log(Level.SEVERE, "Exception while trying to populate Country");
							ee.printStackTrace();	
					}
					logger.log(Level.SEVERE, "Exception while trying to populate Country");
					e1.printStackTrace();
				}
				//API Starts here

				WorkFlowConfig.initialize(SDDataManager.getInstance().getConfDir());

				//API Ends here
				
			try {
				logger.log(Level.INFO,"ZIA starts"); // NO I18N
				// Non-asset, non-rebranded builds only. The bridge is created by reflection.
				// Default AI training is added when the AI configuration is initialized; otherwise
				// predictions are disabled and users notified. The bot is loaded in either case.
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && !RebrandUtil.getInstance().isRebrand())  { 
				sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					if(sdpBridge.isAIConfigurationsInitialized()) {
						sdpBridge.addDefaultAITraining();
					}
					else {
						sdpBridge.disableAllPredictionsAndNotifyUsers();
					}
				sdpBridge.loadZiaBotInStartup();
				}
				logger.log(Level.INFO,"ZIA ends"); // NO I18N				
			} catch (Exception e1) {
				logger.log(Level.INFO,"Exception while ZIA training.");
				e1.printStackTrace();
			}			
           
			try{
				// Loan expiry notifications are sent per helpdesk; a failure in one helpdesk is
				// logged and the loop continues with the next.
				Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
				for(Object keyObj : helpdeskDetails.keySet()){
					try
					{
						MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
						logger.log(Level.INFO,"Executing Asset Loan Expiry Notification in thread : {0}",Thread.currentThread().getName());
						AssetNotificationUtil.getInstance().checkAndSendLoanExpiryNotification();
					}
					catch (Exception sde){
						logger.log(Level.SEVERE," Exception while trying to send notification for loan expiry of the assets." +sde.getMessage());
					}
					finally {
						MDHThreadLocal.remove();
					}}
				
			}
			catch(Exception sde)
			{
				logger.log(Level.SEVERE,"Exception while trying to schedule task -- Asset Lease Expiry Notification ");
				try
				{
					ServiceDeskUtil.getInstance().populateErrorLog("Asset",sde.getMessage(),"");
				}
				catch(Exception e1)
				{
					logger.log(Level.SEVERE,"Exception while trying to populateErrorLog");
				}		
			}

			try {
			    // isGlobalConfigForGroupCrit writes its marker row on the first call and returns
			    // true only then, so the IP address criteria rewrite happens on one start only.
			    if (isGlobalConfigForGroupCrit()) {
                                logger
                                        .log(
                                            Level.INFO,
                                            "Going to perform clearIpAddressCriteriaInDynamicGroup");
                                clearIpAddressCriteriaInDynamicGroup();
                            } else {
                                logger.log(Level.INFO,
                                    "clearIpAddressCriteriaInDynamicGroup already done");
							}
                        } catch (Exception e1) {
			   e1.printStackTrace();
			   logger.log(Level.SEVERE, "Exception occurred in clearIpAddressCriteriaInDynamicGroup");
			}

			try {
				// Initializes the DC service and registers its shutdown handling; any failure,
				// checked or not, is logged.
				startAndHandleDCService();
			} catch (Exception e1) {
				e1.printStackTrace();
				logger.log(Level.SEVERE, "Unhandled/Unforeseen error occured during the start of DC service.");
			} 
		
		// Both scheduling helpers catch their own exceptions, so neither needs a try block here.
		scheduleSynchDCConfigurationTask();
		scheduleSoftwareMeteringCalculator();
		try {
				// The connection check is considered only when the active DB server is mssql, and
				// it starts only when its stability flag is true.
				if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
					startDBConnectionCheckIfEnabled();
				}
				
			} catch (Exception e1) {
				logger.log(Level.INFO,"Cannot start checkDBConnection Thread");
				e1.printStackTrace();
			}
		
		try {

		              // The stability setting is looked up under the active DB server name in
		              // lower case. Any value other than off, in any case, initializes the
		              // schedule, while off suspends the template. Failures become
		              // RuntimeException and end start() here, as do failures in the two
		              // PerformanceUtil schedules below.
		              String isEnabled = StabilityGlobalConfigUtil.getInstance()
				     .getStabilityConfigValue(
						ConnectionUtil.getActiveDBServer()
								.toLowerCase(),
						"UpdateDBStatistics");
				if (!"off".equalsIgnoreCase(isEnabled)) {
					initializeUpdateDBStatisticsSchedule();
				} else {
					AdminUtil.getInstance().suspendTask("UpdateDBStatisticsTemplate");
				}
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		
		try {
				PerformanceUtil.scheduleDiskSpaceLogFileSizeNotification();
		} catch (Exception e1) {
				logger.log(Level.INFO,"Cannot start Disk Space and Log file size Notification Schedule");
				throw new RuntimeException(e1);
			}
		
		try {
				PerformanceUtil.scheduleDailyPgBackUp();
		} catch (Exception e1) {
			logger.log(Level.INFO, "Cannot start Daily Pg Backup Schedule");
			throw new RuntimeException(e1);
			}
		
		try {
				logger.log(Level.INFO,"######### Going to construct SP details");
                      		SDPSamlUtil.getInstance().constructSPDetails();
		} catch(Exception ex) {
		       ex.printStackTrace();
		}
		       
		try {
			logger.log(Level.INFO,"starting BackupApprover Schedule");
			this.scheduleTask("BackupApproverTemplate", "BackupApproverSchedule", 2, -1, "ServiceDeskCommon");
		} catch (ServiceDeskException sde) {
			logger.log(Level.SEVERE,"Exception while trying to BackupApproverSchedule task ");
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",sde.getMessage(),"");
			} catch (Exception e1) {
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE,"Unknown Exception while trying to BackupApproverSchedule task ");
		}
		
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				scheduleUserDeletionTask();
			  	scheduleUserStatusChangeTask();
			}
		}catch(Exception e1) {
			logger.log(Level.INFO,"Exception occurred while calling the scheduleuser deletion task : " + e1.getMessage());
			e1.printStackTrace();
		}
		
		try {
			// Removes the businessview_export_ folders under custom/customimages. The files inside
			// each folder are deleted first, since File.delete cannot remove a non-empty
			// directory. If customimages is absent, listFiles returns null and the resulting
			// exception is caught below.
			File root = new File(ServiceDeskUtil.getInstance()
					.getServerHomeDir()
					+ "custom"
					+ File.separator
					+ "customimages");
			FilenameFilter beginswithm = new FilenameFilter() {
				public boolean accept(File directory, String filename) {
					return filename.startsWith("businessview_export_");
				}
			};
			File[] files = root.listFiles(beginswithm);
			for(File f: files) 
			{  
				if(f.exists()) {
                                   for ( File subFile: f.listFiles())
	                           {
		                     subFile.delete();
	                            }
				    f.delete();
				}
			}
		}
		catch(Exception e1) {
			logger.log(Level.INFO,"Exception while deleting the unwanted business view related directory " + e1.getMessage());
			e1.printStackTrace();
		}
		
		try {
			logger.log(Level.INFO, "starting FileCleanupSchedule");
			scheduleTask("FileCleanupTemplate", "FileCleanupSchedule", 2, -1, "CommonActivities");
		} catch (Exception e1) {
			logger.log(Level.INFO,"Exception while scheduling FileCleanupSchedule.");
			e1.printStackTrace();
		}
		
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				checkStandardEditionForSchedule();
			}
		} catch(Exception e1){
				e1.printStackTrace();
		}
		
		try {
			// The mapping repair runs on a separate thread and only while no
			// Snmp_OidType_SNMPInvType_Mapping row exists. addMissingSNMPInvTypeOIDMapping writes
			// that row when it finishes.
			Criteria criteria = new Criteria(
					Column.getColumn("GlobalConfig", "CATEGORY"),
					"Snmp_OidType_SNMPInvType_Mapping",
					0,false);
			DataObject dataobject1 = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
			if(dataobject1.isEmpty()){
				new Thread(new Runnable() {
					@Override
					public void run() {						
						addMissingSNMPInvTypeOIDMapping();
					}
				}).start();
			}
		} catch(Exception e1){
			logger.log(Level.SEVERE, "Exception while adding missing SNMP Inv TYpe - OID mapping: "+e1.getMessage());
			e1.printStackTrace();
		}
		
		try {
			createAllowedOriginsTxtFile();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
		 try {
			 // fosAddonCheck requests shutdown before throwing IllegalStateException. That
			 // exception is caught here and logged, so the steps below still run.
			 fosAddonCheck();
		 } catch(Exception e9) {
			 logger.log(Level.SEVERE, "Exception In FOS check process");
			 e9.printStackTrace();
		 }	
	
		try {
			// The fixes, fileAttachments and mediaFiles folders sit beside the user directory.
			// Each is created with mkdirs only when it is not already a directory.
			String fixesdir = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator +"fixes";
			File file = new File(fixesdir);
			if (!file.isDirectory()) {
				if (file.mkdirs()) {
					logger.log(Level.INFO,"fixes directory created successfully");
				} else {
					logger.log(Level.INFO,"Error in creating fixes directory");
				}
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception in creating fixes directory",e1);
		}
		
		try {
			String fileAttachmentsdir = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator +"fileAttachments";
			File file = new File(fileAttachmentsdir);
			if (!file.isDirectory()) {
				if (file.mkdirs()) {
					logger.log(Level.INFO,"fileAttachments directory created successfully");
				} else {
					logger.log(Level.INFO,"Error in creating fileAttachments directory");
				}
			}
			String mediaFilesdir = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator +"mediaFiles";
			file = new File(mediaFilesdir);
			if (!file.isDirectory()) {
				if (file.mkdirs()) {
					logger.log(Level.INFO,"mediaFiles directory created successfully");
				} else {
					logger.log(Level.INFO,"Error in creating mediaFiles directory");
				}
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception in creating fileAttachments directory",e1);
		}

		try
                {
                       SDPHAUtil.getInstance().updateScheduleTimePeriod();
                }
                catch(Exception e1)
                {
                        logger.log(Level.SEVERE,"Exception while updating time period for FOSSDPSchedule", e1);
                }
		
		try
                {
                        CustomModuleUtil.updateCustomModuleActiveDetails();
                }
                catch(Exception e1)
                {
                        logger.log(Level.SEVERE,"Exception while updating custom module", e1);
		}

		// For SCP licenses on MDH setups, a background thread runs this work once per
		// installation. It deletes common details for contacts whose portal user records are all
		// RESIGNED, then writes the isDone marker so later starts skip it. Failures are rethrown
		// as RuntimeException on that thread, not on the startup thread.
		if (ServiceDeskUtil.isSCPLicense()) {
			new Thread(new Runnable() {
				public void run() {
					try {
						if (MDHSettings.getInstance().isMDHSetup() && proceedWithUserDeleteCommonDetails()) {
							ArrayList<Long> userIds = userListToInvokeDeleteCommonDetails();
							// Each user is handled by its own call with a one-element id array. If
							// any call fails, the marker is not written and the whole pass runs
							// again on the next start.
							for (Long userId : userIds) {
								UserAPIUtil.getInstance().deleteUserCommonDetails(null, new Long[] {userId},
										"SDCrew", null, null, null, Entity.getByName("user"));
							}
							markCompletionOfUserCommonDetails();
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				private Boolean proceedWithUserDeleteCommonDetails() throws Exception {
					String value = GlobalConfigUtil.getInstance()
							.getGlobalConfigValue("isDone", "User_Delete_Common_Details");
					// Any stored value, not only true, marks the work as done.
					return (value == null);
				}
				private void markCompletionOfUserCommonDetails() throws Exception {
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isDone"
							, "User_Delete_Common_Details", "true");
				}
				private ArrayList<Long> userListToInvokeDeleteCommonDetails() throws Exception {
					HashSet<Long> userSet = new HashSet<Long>();
					// Among SD users of type Contact whose own status is not RESIGNED, groups rows
					// by portal user id. It keeps only ids whose portal statuses have exactly one
					// distinct value, and that value is RESIGNED.
					String sqlQuery = "select\n" + 
							"\tmax(portalusers.userid)\n" + 
							"from\n" + 
							"\tsduser\n" + 
							"left join sdusertype on\n" + 
							"\tsduser.typeid = sdusertype.typeid\n" + 
							"left join portalusers on\n" + 
							"\tsduser.userid = portalusers.userid\n" + 
							"where sduser.status != 'RESIGNED' and sdusertype.type = 'Contact'\n" + 
							"group by\n" + 
							"\tportalusers.userid\n" + 
							"having\n" + 
							"\tcount(distinct portalusers.status) = 1\n" + 
							"\tand max(portalusers.status) = 'RESIGNED';";
					Connection connection = DBUtilities.getInstance().getConnection();
					DataSet dataSet = null;
					try {
						dataSet = RelationalAPI.getInstance().executeQuery(sqlQuery, connection);
						while (dataSet.next()) {
							Long userId = dataSet.getAsLong(1);
							userSet.add(userId);
						}
					} finally {
						DBUtilities.closeQuietly(dataSet);
						DBUtilities.closeQuietly(connection);
					}
					// The HashSet drops duplicate ids, so the order of the returned list is not
					// defined.
					return new ArrayList<Long>(userSet);
				}
			}).start();
		}
		
	}

	/**
	 * 
	 * 
	 * Checking compatibility between ae build and the build number from build.xml
	 */
	private void checkCompatabilityForAE() {

		// isSameBuild starts false, so a missing GlobalConfig cache or a missing AE_BUILDNUMBER
		// row counts as a mismatch and triggers shutdown, just as differing values do.
		boolean isSameBuild = false;
		String directory = SDDataManager.getInstance().getRootDir();
		try {

			// Reads the BUILD number from conf/buildInfo.xml. If this read fails, the generic
			// catch below only logs it and startup continues.
			String buildNumberInZipFile = getBuildNumber(directory + File.separator + "conf" + File.separator + "buildInfo.xml");

			DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AEBuildInfo", 0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AE_BUILDNUMBER", 0);
			c = c.and(c2);
			if (gcDO != null && gcDO.containsTable("GlobalConfig")) {

				String buildNum = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", c);
				if (buildNum != null) {
					isSameBuild = buildNumberInZipFile.equals(buildNum);
					logger.log(Level.INFO, "Build Number in GlobalConfig is " + buildNum + ". Build Number in BuildInfo.xml is " + buildNumberInZipFile);
				}
			}

			if (!isSameBuild) {
				ConsoleOut.println("Error: The build number in GlobalConfig and build xml does not match!!!");
				logger.log(Level.SEVERE, "Error: The build number in GlobalConfig and build xml does not match!!!");
				logger.log(Level.SEVERE, "S H U T D O W N CALLED: The build number in GlobalConfig and build xml does not match!!!");
				try {
					ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - The build number in GlobalConfig and build xml does not match");
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.INFO, "Error while writing startupfailure file");
				}
				// Shutdown is requested first. The IllegalStateException then passes the generic
				// catch and is rethrown, so start() stops.
				LicenseExpire.getInstance().invokeShutDown();
				throw new IllegalStateException();
			}
		}

		catch (IllegalStateException e) {
			throw e;
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while checking build compatability");
			e.printStackTrace();

		}
	}

	/**
	 * 
	 * 
	 * Retrieve Build Number from the given xml file
	 * 
	 */
	private String getBuildNumber(String fileName) throws Exception {

		// The parser comes from SecurityUtil. The first BUILD element's number attribute is
		// returned, so <BUILD number="1234"/> yields 1234. A missing element or attribute ends in
		// a NullPointerException from the DOM calls, which the caller's generic catch handles.
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		Document doc = docBuilder.parse(new File(fileName));
		return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
	}

	/**
	 * Registers the DC configuration sync task with mode 2 and timeout argument -1 on the
	 * AssetNotification pool; failures are only logged.
	 */
	private void scheduleSynchDCConfigurationTask() {
		try {
			scheduleTask(
					"SynchDCConfigurationTask", "SynchDCConfigurationSchedule" , 2, -1, "AssetNotification");
		} catch(Exception e1) {
			logger.log(Level.INFO, "Exception while scheduling SynchDCConfigurationTask");
			e1.printStackTrace();
		}
	}
	
	private void scheduleSoftwareMeteringCalculator() {
		try {
			scheduleTask(
					"SoftwareMeteringCalculationTask", "SoftwareMeteringCalculatorSchedule" , 2, -1, "AssetNotification");
		} catch(Exception e1) {
			logger.log(Level.SEVERE, "Exception while scheduling SoftwareMeteringCalculationTask");
			e1.printStackTrace();
		}
	}
	
	private void fosAddonCheck() throws Exception {

		// Both values default to empty strings. A failed HAMODE lookup leaves it empty, which
		// falls through to the SEVERE log at the end.
		String isHAEnabled="";
		String email_address="";
		try {
			isHAEnabled = SDPHAUtil.getInstance().getHAConfigValue("HAMODE");
		} catch(Exception e) {
			logger.log(Level.SEVERE, "DB Exception occured during mode check !", e);
		}
		// With HA mode Enabled, in any case, a non-asset build requires the Fos module. Without
		// it, the failure is recorded, each configured address is mailed, shutdown is requested
		// and IllegalStateException thrown. changeURLToPublicIp then runs for every build type in
		// this mode.
		if("Enabled".equalsIgnoreCase(isHAEnabled)) {
			logger.log(Level.INFO, "Inside FOS start check");
			try {
				email_address = SDPHAUtil.getInstance().getHAConfigValue("EMAIL_ID");
			} catch(Exception e) {
				logger.log(Level.SEVERE, "exception ", e.getMessage());
			}
			if(!ServiceDeskUtil.getInstance().isAssetBuild()){
				if(!ServiceDeskUtil.getInstance().isModuleEnabled("Fos")) { 
					logger.log(Level.SEVERE, "Error: FOS service can be started only with FOS Add-on license!!!");
					try {
						ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - FOS service invoked without FOS Add-on license");
					} catch (Exception e) {
						e.printStackTrace();
						logger.log(Level.INFO, "Error while writing startupfailure file");
					}
					if(email_address!=null && !email_address.isEmpty()) {
						// EMAIL_ID is split on commas, so "a,b" mails two addresses. A value made
						// only of commas splits into an empty array; the raw value is then used as
						// a single address.
						String[] toaddress = email_address.split(",");
						if(toaddress.length > 0)
						{
							for(String mailto: toaddress)
							{
								NotificationFactory.getInstance().sendMailNotification(mailto,"FOS License Error!!, Start server failed","FOS service can be invoked only with a FOS Add-on License, Please upgrade to use this feature!");
							}      
						}
						else
						{
							NotificationFactory.getInstance().sendMailNotification(email_address,"FOS License Error!!, Start server failed","FOS service can be invoked only with a FOS Add-on License, Please upgrade to use this feature!");
						}
					} else {
						logger.log(Level.INFO,"Email address is not configured");
					}
					LicenseExpire.getInstance().invokeShutDown();
					throw new IllegalStateException();
				}
				// In FOS mode the file attachment path must be a network path
				String mode_of_operation = SDPHAUtil.getInstance().getHAConfigValue("MODE_OF_OPERATION");
				// Only a MODE_OF_OPERATION equal to FOS checks the attachment path; a null address
				// is passed on as an empty string.
				if("FOS".equals(mode_of_operation)) {
					if(email_address !=null && !email_address.isEmpty()) {
						 checkFileAttachmentPath(email_address);	
					} else {
						checkFileAttachmentPath("");
					}
				}

			}
			changeURLToPublicIp();
		} else if(isHAEnabled != null && !isHAEnabled.isEmpty()) {
			logger.log(Level.INFO, "HA/FOS mode is disabled! Please enable FOS/HA mode");
		} else {
			logger.log(Level.SEVERE, "Error in retreving value from DB for ha mode check!");
		}
	
	}
	
	private void checkFileAttachmentPath(String email_address) throws Exception {
		// If getAttachmentPath throws, the path stays empty and therefore fails the network-path
		// test below.
		String fileAttachmentPath="";
		ServiceDeskUtil.getInstance().getServerHomeDir().replace("..\\","\\..");
		try {
			fileAttachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
		} catch(Exception err) {
			err.printStackTrace();
		}
		// A network path must start with two backslashes: \\server\share passes, while
		// C:\attachments fails and stops startup.
		if(!fileAttachmentPath.startsWith("\\\\")) {
			try {
				ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - FOS build configured and file attachment path is not set as a network path! ");
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				if(email_address !=null && !email_address.isEmpty()) {
					String[] toaddress = email_address.split(",");
					if(toaddress.length > 0)
					{
						for(String mailto: toaddress)
						{
							NotificationFactory.getInstance().sendMailNotification(mailto,"FOS File Attachment Path Error, Start server failed","FOS service can be invoked only with the file attachment path set as a network path.\nPlease check the path in normal mode and restart service.");
						}      
					}
					else
					{
						NotificationFactory.getInstance().sendMailNotification(email_address,"FOS File Attachment Path Error, Start server failed","FOS service can be invoked only with the file attachment path set as a network path.\nPlease check the path in normal mode and restart service.");
					}
				} else {
					logger.log(Level.INFO,"E-mail address not configured");
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE,"Exception while sending Mail:", e);
			}
			// Shutdown is requested even when mailing failed, and the IllegalStateException
			// reaches fosAddonCheck's caller.
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException();
		} 
	} 

	private void changeURLToPublicIp()throws Exception {
		String fosPropFile = ResourcesUtil.getUserDir()+File.separator+".."+File.separator+"conf"+File.separator+"ha.conf";
		FileInputStream file = null;
		try {
			file = new FileInputStream(fosPropFile);
			Properties prop = new Properties();
			prop.load(file);
			String publicIp = prop.getProperty("publicIP.ipaddr");
			String publicIPAlias = "";
			publicIPAlias = SDPHAUtil.getInstance().getHAConfigValue("COMMON_ALIAS_NAME");
			String serverXmlPath = SDDataManager.getInstance().getRootDir() + File.separator+"conf"+File.separator+"server.xml";
			int webPort = SDInstallUtil.getWebServerPort(serverXmlPath);
			String publicUrl = "http://"+publicIp+":"+Integer.toString(webPort);
			if(publicIPAlias != null && !(publicIPAlias.trim()).equals("")) {
				publicUrl = publicIPAlias;
			}
			Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
			Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
			Criteria crit1 = new Criteria(column1, "SDDnsName", 0);
			Criteria crit2 = new Criteria(column2, "WEB_URL", 0);
            Criteria criteria = crit1.and(crit2);
            DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria); 
			logger.log(Level.FINE, "serverDO : {0}", serverDO);
            // Adds the SDDnsName/WEB_URL row when none exists; otherwise it overwrites the row's
            // value.
            if (serverDO.isEmpty()) {
				Row nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY", "SDDnsName");
				nameRow.set("PARAMETER", "WEB_URL");
				nameRow.set("PARAMVALUE", publicUrl.replace("http://", ""));
				serverDO.addRow(nameRow);
				ResourcesUtil.getInstance().add(serverDO);
            } else {
				serverDO.set("GlobalConfig", "PARAMVALUE", publicUrl.replace("http://", ""));
				ResourcesUtil.getInstance().update(serverDO);
            }
				try {
					ServiceDeskUtil.getInstance().populateSystemLog("FOS","Alias URL Change","Alias URL changed to : "+publicUrl, "Public access url for FOS has been configured and set", 2, 4);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Errors inside the try are only printed, but closing the stream in this finally can
			// still throw IOException to the caller.
			if (file != null)
				file.close();
		}
	}

private void addMissingSNMPInvTypeOIDMapping(){
		logger.log(Level.INFO,"addMissingSNMPInvTypeOIDMapping invoked");
		try {
			// Selects OIDType rows with no SNMPINVENTORYTYPEID and fills each with the inventory
			// type for its component type and vendor, creating that type when none exists.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("OIDType"));
			sq.addSelectColumn(Column.getColumn("OIDType","*"));
			Criteria cr = new Criteria(Column.getColumn("OIDType", "SNMPINVENTORYTYPEID"), null, 0);
			sq.setCriteria(cr);
			
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(dObj.containsTable("OIDType")) {
				Iterator it = dObj.getRows("OIDType");
				while(it.hasNext()) {
					Row oidRow = (Row) it.next();
					Long manufacturerId = (Long) oidRow.get("VENDORID");
					Long productTypeId = (Long) oidRow.get("COMPONENTTYPEID");
					
					Long snmpInvTypeId = SnmpConfigurationUtil.getInstance().getSnmpInventoryTypeId(productTypeId,manufacturerId);
					if(snmpInvTypeId==null){
						//create new SNMPINVENTORYTYPE
						snmpInvTypeId = SnmpConfigurationUtil.getInstance().addSnmpInvType(productTypeId,manufacturerId);
						logger.log(Level.INFO,"SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}",new Object[] {productTypeId,manufacturerId});
					}
					
					oidRow.set("SNMPINVENTORYTYPEID",snmpInvTypeId);
					dObj.updateRow(oidRow);
				}
			}
			// The marker row is written even when no OIDType row needed a mapping. A failure
			// before this point leaves no marker, so the repair is retried on the next start.
			DataAccessUtil.getInstance().update(dObj);
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY", "Snmp_OidType_SNMPInvType_Mapping");
			row.set("PARAMETER", "DONE");
			row.set("PARAMVALUE", "true");
			DataObject dataobject = DataAccessUtil.getInstance().constructDataObject();
			dataobject.addRow(row);
			DataAccessUtil.getInstance().update(dataobject);

		}catch(Exception e){
			logger.log(Level.SEVERE,"Adding Missing SNMPINVENTORYTYPE mapping failed with Exception: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void checkStandardEditionForSchedule() throws Exception {
		// The STD_SCAN_SCHEDULE_CHECK marker is written only when disableScanScheduleForStd
		// returns true, so the attempt repeats on each start until that happens. The static
		// isBackupPwdChanged flag is refreshed on every call.
		Criteria criteria = new Criteria(
				Column.getColumn("GlobalConfig", "CATEGORY"),
				"STD_SCAN_SCHEDULE_CHECK", 0,false);
		DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
		if(dataobject.isEmpty()){
			if(AssetUtil.getInstance().disableScanScheduleForStd()){
				Row row = new Row("GlobalConfig");
				row.set("CATEGORY", "STD_SCAN_SCHEDULE_CHECK");
				row.set("PARAMETER", "DONE");
				row.set("PARAMVALUE", "true");
				dataobject.addRow(row);
				DataAccessUtil.getInstance().update(dataobject);
			}
		}
		try{
			ServiceDeskUtil.isBackupPwdChanged=isDefaultBackupPwdChanged();
		}catch (Exception ex) {
		logger.log(Level.INFO,"Exception while checking default backup password changed.");
		ex.printStackTrace();
		}
	}
	
	private void scheduleUserDeletionTask() throws Exception{
		scheduleTask(
					"TechnicianDeletionTemplate", "TechnicianDeletionSchedule", 2, -1, "ServiceDeskCommon");

    }
	/**
	 * Initializes the DC service, updates the ISS file only when DC is not deployed, logs the
	 * remote command and registers the shutdown handling, in that order.
	 */
	private void startAndHandleDCService() throws NumberFormatException, Exception {
		DCBundlingUtil.getInstance().initializeDCService();
		if (!DCBundlingUtil.getInstance().isDCDeployed()) {
			DCBundlingUtil.getInstance().updateISSFile();
		}

		com.calvodex.servicedesk.security.SecurityUtil.logRemoteCommand("Scan : Start and handle DC with Add ShutdownHook","");
		DCBundlingUtil.getInstance().registerShutDown();
	}

	private void scheduleUserStatusChangeTask() throws Exception{
		scheduleTask(
					"UserStatusChangeTemplate", "UserStatusChangeSchedule", 2, -1, "ServiceDeskCommon");

    } 
       
	public boolean  deleteFile(){
		// Returns true when old_server_config.properties existed in user.dir and a delete was
		// attempted; any exception is logged and gives false.
		boolean isDeleted = false;
		try {
			String filePath = System.getProperty("user.dir") + File.separator + "old_server_config.properties";
			File f = new File(filePath);
			if (f.exists()) {
				f.delete();
				isDeleted = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception thrown while deleting old_server_config.properties file ..", e);
		}
		return isDeleted;
	}

    private boolean isGlobalConfigForGroupCrit() throws Exception {
		// Returns true only when no PPM_DYNAMIC_GROUP_QUERY row exists, and adds that row before
		// returning, so every later call returns false. The row is stored before the caller
		// rewrites the groups.
		Criteria criteria = new Criteria(
				Column.getColumn("GlobalConfig", "CATEGORY"),
				"PPM_DYNAMIC_GROUP_QUERY", 0,false);
		DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
		if(dataobject.isEmpty()){
				Row row = new Row("GlobalConfig");
				row.set("CATEGORY", "PPM_DYNAMIC_GROUP_QUERY");
				row.set("PARAMETER", "ALREADY_DONE");
				row.set("PARAMVALUE", "true");
				dataobject.addRow(row);
				DataAccessUtil.getInstance().update(dataobject);
				logger.log(Level.INFO,"isGlobalConfigForGroupCrit row added in global config");
				return true;
		}
		return false;
    }

	/**
	 * Walks a criteria tree recursively. An IPADDRESS leaf drops one leading asterisk, or failing
	 * that one trailing asterisk, and is rebuilt with asterisks on both sides and comparator 2, so
	 * 10.0.* becomes *10.0.*. Each rewrite sets isModified. An inner node is rebuilt from its
	 * rewritten children with and or or, matching " AND " or " OR " including the spaces; any
	 * other operator returns the node unchanged.
	 */
	private Criteria setDynamicGroupCriteria(Criteria criteria,MutableBoolean isModified) {
		Criteria leftCriteria = criteria.getLeftCriteria();
		Criteria rightCriteria = criteria.getRightCriteria();
		if(leftCriteria==null && rightCriteria==null){
			if("IPADDRESS".equals(criteria.getColumn().getColumnName())){
				String value = (String)criteria.getValue();
				if(value.charAt(0)=='*'){
					value = value.substring(1);
				}
				else if(value.charAt(value.length()-1)=='*'){
					value = value.substring(0,value.length()-1);
				}
				//criteria have to be set
				criteria = new Criteria(criteria.getColumn(),"*"+value+"*",2);
				isModified.setTrue();
			}
			return criteria;
		}
		if(leftCriteria!=null){
			leftCriteria = setDynamicGroupCriteria(leftCriteria,isModified);
		}
		if(rightCriteria!=null){
			rightCriteria = setDynamicGroupCriteria(rightCriteria,isModified);
		}
		if(" AND ".equalsIgnoreCase(criteria.getOperator())){
			criteria = leftCriteria.and(rightCriteria);
		}
		else if(" OR ".equalsIgnoreCase(criteria.getOperator())){
			criteria = leftCriteria.or(rightCriteria);
		}
		return criteria;
	}

    /**
     * Loads every dynamic group and rewrites its saved query's criteria. A changed query is added
     * as a new query into the same DataObject, and the group's QUERYID is pointed at it. One
     * update at the end stores all groups together.
     */
    public void clearIpAddressCriteriaInDynamicGroup() throws Exception{
        //Get all dynamic groups
        DataObject dataObject = DataAccessUtil.getInstance().get("DynamicGroup",(Criteria)null);
        Iterator itr = dataObject.getRows("DynamicGroup");
        while(itr.hasNext()){
            Row row = (Row)itr.next();
            Long queryId = (Long)row.get("QUERYID");
            SelectQuery selectQuery = QueryUtil.getSelectQuery(queryId);
            logger.log(Level.INFO,"Criteria for queryId {0} is {1}",new Object[] {queryId,selectQuery.getCriteria()});
			MutableBoolean isModified = new MutableBoolean(Boolean.FALSE);
			Criteria criteria = setDynamicGroupCriteria(selectQuery.getCriteria(),isModified);
			// Groups whose criteria had no IPADDRESS leaf keep their existing query id untouched.
			if(isModified.booleanValue()){
				logger.log(Level.INFO,"Criteria for queryId {0} after criteria set is {1}",new Object[]{queryId,criteria});
				selectQuery.setCriteria(criteria);
				Row queryRow = QueryUtil.addSelectQueryIntoDO(selectQuery,dataObject);
				logger.log(Level.INFO,"selectQuery is {0}",selectQuery);
				row.set("QUERYID",queryRow.get("QUERYID")); //replacing with new query id
				dataObject.updateRow(row);
			}
		}
		DataAccessUtil.getInstance().update(dataObject);
    }
	
    /**
     * Registers cache cleanup with mode 1 and a transaction timeout of 300*60 = 18000 seconds on
     * the AssetNotification pool.
     */
    private void externalCacheCleanUpSchedule() {
		try {
			scheduleTask(
					"ExternalCacheCleanUpTemplate", "ExternalCacheCleanUpSchedule", 1, 300*60, "AssetNotification");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule webRemoteCleanUpSchedule!!!");
		}

	}
	/**
	 * Registers web remote cleanup with mode 1 and the same 18000-second transaction timeout on
	 * the AssetNotification pool.
	 */
	private void webRemoteCleanUpSchedule() {
		try {
			scheduleTask(
					"WebRemoteCleanUpTemplate", "WebRemoteCleanUp", 1, 300*60, "AssetNotification");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule webRemoteCleanUpSchedule!!!");
		}

	}

	/**
	 * Suspends the upload and cleanup templates once per helpdesk, switching the thread-local
	 * helpdesk for each. The prior helpdesk is restored in finally, and any failure is logged and
	 * rethrown.
	 */
	private void disableZRUploadSchedule() throws Exception {
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskDetails = MDHSettings.getInstance()
					.getHelpdeskDetails();
			for (Long helpDeskID : helpdeskDetails.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				AdminUtil
						.getInstance()
						.suspendTask(
								"ZRScheduleDataUploaderTemplate");
				AdminUtil
						.getInstance()
						.suspendTask("ZRCleanUpScheduleTemplate");
			}
		} catch (Exception e) {
			logger.log(
					Level.SEVERE,
					"Exception while trying to disabling ZR Upload Schedule ... ",
					e);
			throw e;
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
		}
	}

	/**
	 * Returns false only when a BUILDTYPE row exists with a value other than the string true. A
	 * missing row counts as production.
	 */
	public static boolean isProductionSetup() throws Exception{
		// BUILDTYPE - "true" - Production Setup
		// BUILDTYPE - "false" - Non-Production Setup
		
		Criteria criteria = new Criteria(
				Column.getColumn("GlobalConfig", "CATEGORY"), "BUILDTYPE",0,false);
		DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		Row globalConfigRow = dataobject.getRow("GlobalConfig", criteria);

		String tmpStr = null ;
		if(globalConfigRow != null){
			tmpStr =(String)globalConfigRow.get("PARAMVALUE");	// NO I18N		
			if(tmpStr.equals("true")){
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the class name from the name entry of the REBRANDCLASS properties, creates it by
	 * reflection and calls startUp; no properties means nothing to do. Every failure, including an
	 * unknown class name, is logged.
	 */
	public void handleRebrandSettings() {
		try {

			Hashtable ht = SDDataManager.getInstance().getRebrandProperties(
					"REBRANDCLASS"); // NO I18N
			if (ht != null) {
				String className = (String) ht.get("name");
				logger.log(Level.INFO, "Rebrand class name : {0}", className);
				logger.log(Level.INFO, "Going to create rebrand class");
				RebrandInterface ri = (RebrandInterface) Class
						.forName(className).newInstance();
				logger.log(Level.INFO, "Going to invoke start up of rebrand class");
				ri.startUp();
			} else {
				logger.log(Level.INFO, "Rebrand class not configured");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when invoking rebrand settings.", e);
		}
	}
	
    public void resumeStoppedSchedules() {
    }

	/**
	 * Stops the cache server first, then pushes recent items to the database and stops the
	 * store-actions, browser-count and tracker services. Each step is in its own try, so one
	 * failure does not block the rest; the rebrand shutDown hook runs last.
	 */
	public void stop() {
		logger.log(Level.INFO, "Inside stopService");
		ExternalCacheServerStartUp.stopRedisServer();
		try {
			ServiceDeskUtil.getInstance().pushRecentItemsToDB();

		} catch (Exception e1) {
			logger.log(Level.INFO,"Exception occured while pushing recentitems data to database");
			e1.printStackTrace();
		}
		try {
			StoreActionsUtil.getInstance().stopService();

		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception when invoking StoreActionsUtil.stopService()",e1);
		}
		try {
			BrowserCountUtil.getInstance().stopService();

		} catch (Exception e1) {
			logger.log(Level.SEVERE,"Exception when invoking BrowserCountUtil.stopService()", e1);
		}
		try {
			ServiceDeskUtil.getInstance().stopMETracker();
		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Exception while stopping ME tracker.",e1);
		}
		handleRebrandShutDown();
	}

	/**
	 * Runs only when the country API returns no countries. Every ISO country code from Locale is
	 * added as the system user under its English display name, so code FR gives France. The first
	 * response message that is not SUCCESS throws, and the remaining countries are not added.
	 */
	private void populateCountries() throws Exception {
		logger.log(Level.INFO, "Inside populateCountries");
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("country",null , null, true, true); // NO I18N
		if (result.length() == 0) {
			String[] locales = Locale.getISOCountries();
			Long systemUserID = ServiceDeskUtil.getInstance().getSystemUser();
			for (String countryCode : locales) {
				Locale obj = new Locale("en", countryCode); // NO I18N
				String countryDisplayName = obj
						.getDisplayCountry(Locale.ENGLISH);
				JSONObject country = new JSONObject();
				country.put("country_code", countryCode); // NO I18N
				country.put("name", countryDisplayName); // NO I18N
				APIRequest apiRequest = null;
				try {
					apiRequest = SDPAPIUtil.invokeAPICall("country", null,
							EntityOperation.ADD, country, null, null,
							true, systemUserID, false, null);
				} finally {
					if (apiRequest != null) {
						List<EntityMessages> responseMsgs = apiRequest.er
								.getMessages();
						for (EntityMessages msg : responseMsgs)
							if (MessageType.SUCCESS != msg.getFinalStatus()) {// NO I18N
								String exception = "Exception in internalAPI call, country name: "
										+ countryDisplayName;
								throw new Exception(exception);
							}
					}
				}
			}
		}
	}
	
	/**
	 * When the ADS_ENCRYPT_DECRYPT row is missing or its value is blank, the row is created or
	 * updated with the preset value. An existing non-blank value is left as it is.
	 */
	private void populateADSSecretKey() throws Exception{
		logger.log(Level.INFO, "Inside populateADSSecretKey");
		DataObject adsSecretKeyDO = DataAccessUtil.getInstance().get("ADSSecretKeys", new Criteria(Column.getColumn("ADSSecretKeys","SECRET_KEY"), "ADS_ENCRYPT_DECRYPT", 0));
		String adsSecretKeyValue=null;
		Row adsSecretKeyRow = null;
		if(adsSecretKeyDO.containsTable("ADSSecretKeys")){
			adsSecretKeyRow = adsSecretKeyDO.getFirstRow("ADSSecretKeys");
			adsSecretKeyValue=adsSecretKeyRow.getString("SECRET_VALUE");
		}
		if(adsSecretKeyValue==null || "".equals(adsSecretKeyValue.trim())){
			logger.log(Level.INFO, "Going to set adsSecretKeyValue");
			if(adsSecretKeyRow==null){
				adsSecretKeyRow = new Row("ADSSecretKeys");
				// resetting the ADS secretKey as ADS_ENCRYPT_DECRYPT
				adsSecretKeyRow.set("SECRET_KEY","ADS_ENCRYPT_DECRYPT");
			}
			// Initializing the ADS Secret Key value
			adsSecretKeyRow.set("SECRET_VALUE","<ADS_SECRET_VALUE>");
			if(adsSecretKeyDO.containsTable("ADSSecretKeys")){
				adsSecretKeyDO.updateRow(adsSecretKeyRow);
			}
			else{
				adsSecretKeyDO.addRow(adsSecretKeyRow);
			}
			DataAccessUtil.getInstance().update(adsSecretKeyDO);
		}
	}
	
	
	/**
	 * Acts only when no SCHEDULE_BACKUP_PASSWORD reference exists. Recipients come from
	 * NOTIFYPASSWORD, falling back to NOTIFYTO. A system log entry is added only when the
	 * notification reports success.
	 */
	private void populateDefaultPasswordForScheduledBackup() throws Exception {
		logger.log(Level.INFO, "Inside populateDefaultPasswordForScheduledBackup");
		String backupPasswordReferenceId = GlobalConfigUtil.getInstance()
				.getGlobalConfigValue("-", "SCHEDULE_BACKUP_PASSWORD"); // NO I18N
		if (backupPasswordReferenceId == null || "".equals(backupPasswordReferenceId.trim())) {
			logger.log(Level.INFO, "Going to set default password");
			BackupScheduleAction bsa = new BackupScheduleAction();
			SDBackUp sdb = new SDBackUp();
			bsa.addScheduledBackupPassword(sdb.getDefaultBackupPassword());
			// Log Msg to be handled
			StringBuilder passwordUpdateMessage = new StringBuilder("The default backup password has been configured in the application by System.");

			String passwordMailTo = GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYPASSWORD","BACKUPSCHEDULE");
			if (passwordMailTo == null) {
				passwordMailTo = GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYTO","BACKUPSCHEDULE");
			}
			if (bsa.sendNotificationForBackupPasswordUpdate(false,
					passwordMailTo,sdb.getDefaultBackupPassword(), 
					true)) {
				passwordUpdateMessage.append("\nNotification for password update sent to the configured email addresses.");
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						"Backup Scheduling", passwordUpdateMessage.toString(),
						"", 2, 2);
			}
		}
	}
	
    /**
     * Counterpart of handleRebrandSettings for shutdown: it creates a new instance of the
     * configured class and calls shutDown on it.
     */
    public void handleRebrandShutDown() {
		try {
			Hashtable ht = SDDataManager.getInstance().getRebrandProperties(
					"REBRANDCLASS");// NO I18N
			if (ht != null) {
				String className = (String) ht.get("name");
				logger.log(Level.INFO, "Rebrand class name : {0}", className);
				logger.log(Level.INFO, "Going to create rebrand class");
				RebrandInterface ri = (RebrandInterface) Class.forName(
						className).newInstance();
				logger.log(Level.INFO, "Going to invoke shut down of rebrand class");
				ri.shutDown();
			} else {
				logger.log(Level.INFO, "Rebrand class not configured");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception when invoking rebrand settings.", e);
		}
    }

	/**
	 * Runs the build number mismatch check, deletes old_server_config.properties and initializes
	 * SecurityAlertContact with false. Only the mismatch check is guarded by a try here.
	 */
	public void create(DataObject serviceDO) {
		logger.log(Level.INFO, "Inside createService");
		try {
			ServiceDeskUtil.getInstance().checkForBuildNumberMisMatch();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception during build number mismatch check", ex);
		}

		boolean doneDeleting = deleteFile();
		logger.log(Level.INFO, "Deleted old_server_config.properties from Creating ContractAudit :::: {0}", doneDeleting);
		
		logger.log(Level.INFO,"initializing securityalertcontact class to create a contact schedule");
		SecurityAlertContact sac = new SecurityAlertContact();
		sac.init(false);
	}

	public void destory() {
		logger.log(Level.INFO, "Inside destoryService");
	}

	/**
	 * Shorthand using reschedule mode 2 and a transaction timeout of 0.
	 */
	private DataObject scheduleTask(String templateName,
			String scheduleName, String threadPool) throws ServiceDeskException {
		return scheduleTask(templateName, scheduleName, 2, 0, threadPool);
	}

	/**
	 * Returns null without doing anything when a task for templateName already exists. Otherwise
	 * it updates the periodic schedule named scheduleName, then schedules it with one empty
	 * Task_Input row and returns that DataObject. A null pool name becomes "default". Any failure
	 * is logged and rethrown as ServiceDeskException with error code 18005.
	 */
	private DataObject scheduleTask(String templateName,
			String scheduleName,int rescheduleMode,int transactionTimeoutInSeconds,
			String threadPoolName) throws ServiceDeskException {
		DataObject spTaskInput = null;
		try {
			boolean taskExists = checkTaskExists(templateName);
			if (!taskExists) {
				logger.log(
						Level.INFO,
						"Going to schedule template : {0} with schedule name : {1}",
						new Object[] { templateName, scheduleName });
				spTaskInput = ResourcesUtil.getInstance()
						.constructDataObject();
				Row taskInputRow = new Row("Task_Input"); // NO I18N
				spTaskInput.addRow(taskInputRow);
				logger.log(Level.FINE,
						"Task Input added : " + spTaskInput);
				Scheduler scheduler = ResourcesUtil.getInstance()
						.getTaskEngine();

				if(threadPoolName==null)
				{
					threadPoolName="default";
				}
				ServiceDeskUtil.getInstance().updatePeriodicSchedule(scheduleName);
				scheduler.scheduleTask(scheduleName, templateName,
						spTaskInput, rescheduleMode, 500, transactionTimeoutInSeconds,
						threadPoolName);
				logger.log(Level.INFO,
						"Going to invoke schedule task : ");
				logger.log(Level.FINE, "Task added : " + spTaskInput);
			}
			else
			{
				logger.log(Level.INFO,"Task - {0} already exists, hence not going to add again.",templateName);
			}
			return spTaskInput;
		} catch (Exception dae) {
			logger.log(Level.SEVERE,
					"Exception while trying to schedule " + scheduleName, dae);
			ServiceDeskException sde = new ServiceDeskException(
					"Exception while trying to schedule " + scheduleName
							+ ". " + templateName
							+ " will not happen in the system.", dae);
			sde
					.setErrorCode(18005);
			throw sde;
		}
	}

	/**
	 * Sets CURRENTBATCHEND of the sequence row to the current maximum id of the table for one
	 * helpdesk. Helpdesk 1 uses SeqGenState, and every other helpdesk uses SDSeqGenState filtered
	 * by HELPDESKID. For example, a largest LOANID of 250 in helpdesk 3 sets 250 on that
	 * helpdesk's Loan.LOANID row. A null or zero maximum leaves the sequence as it is.
	 */
	private void resetRequestIdCounter(String tableName,String columnName,String seqName, Long portalId) {
		try {
			logger.log(Level.INFO, "Going to reset the PurchaseRequestId counter in SeqGenState table.");
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column col = Column.getColumn(tableName, columnName);
			Column maxCol = col.maximum();
			sq.addSelectColumn(maxCol);
			sq.setCriteria(new Criteria(Column.getColumn(tableName,"HELPDESKID"),portalId,0));
			CVTableModel reqModel = AssetSelectQueryUtil.getInstance().getModuleTableModel(sq);
			logger.log(Level.FINE, "Max id in table model : {0}", reqModel);
			Object obj = reqModel.getValueAt(0, 0);
			logger.log(Level.INFO, "Max id in PurchaseRequest : {0}", obj);
			if (obj == null) {
				return;
			}
			Long prId = (Long) obj;
			if (prId == 0) {
				return;
			}
			if(portalId == 1l)
			{
				sq = new SelectQueryImpl(Table.getTable("SeqGenState"));
				Criteria c = new Criteria(
						Column.getColumn("SeqGenState", "SEQNAME"), seqName,
						2);
				sq.setCriteria(c);
				col = Column.getColumn("SeqGenState", "*");
				sq.addSelectColumn(col);
				DataObject dObj = DataAccessUtil.getInstance().get(sq);
				if (dObj.containsTable("SeqGenState")) {
					Row row = dObj.getRow("SeqGenState");
					row.set("CURRENTBATCHEND", obj);
					dObj.updateRow(row);
					dObj = DataAccessUtil.getInstance().update(dObj);
				}
			}
			else
			{
				sq = new SelectQueryImpl(Table.getTable("SDSeqGenState"));
				Criteria c = new Criteria(
						Column.getColumn("SDSeqGenState", "SEQNAME"), seqName,
						2);
				c = c.and(Column.getColumn("SDSeqGenState", "HELPDESKID"),portalId,0);
				sq.setCriteria(c);
				col = Column.getColumn("SDSeqGenState", "*");
				sq.addSelectColumn(col);
				DataObject dObj = DataAccessUtil.getInstance().get(sq);
				if (dObj.containsTable("SDSeqGenState")) {
					Row row = dObj.getRow("SDSeqGenState");
					row.set("CURRENTBATCHEND", obj);
					dObj.updateRow(row);
					dObj = DataAccessUtil.getInstance().update(dObj);
				}
			}
		} catch (Exception ee) {
			logger.log(Level.SEVERE, "Exception while fetching and setting max id for the PurchaseRequest.", ee);
		}
	
	}

	/**
	 * Wraps any failure as a ServiceDeskException carrying the same error code 18005 that
	 * scheduleTask uses.
	 */
	private void scheduleContractNotificationTask() throws ServiceDeskException {
		try {
			scheduleTask(
																	"ContractNotificationTemplate","ContractNotificationSchedule", "AssetNotification");

		} catch (Exception dae) {
			logger
					.log(Level.SEVERE,
							"Exception while trying to schedule task ContractNotificationTask ");
			ServiceDeskException sde = new ServiceDeskException(
					"Exception while trying to schedule task ContractNotificationTask. ContractNotification will not happen in the system.",
					dae);
			sde
					.setErrorCode(18005);
			throw sde;
		}
	}

	/**
	 * Joins TaskEngine_Task to Task_Input on TASK_ID for the task named templateName, and reports
	 * true when a Task_Input TASK_ID is found. The scheduling helpers call it first, so a restart
	 * does not register a task twice.
	 */
	public boolean checkTaskExists(String templateName) throws Exception {
		boolean exists = false;
		SelectQueryImpl sq = new SelectQueryImpl(Table
				.getTable("TaskEngine_Task"));// NO I18N
		sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));// NO I18N
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));// NO I18N
		Criteria c = new Criteria(Column.getColumn("TaskEngine_Task",
				"TASK_NAME"), templateName, 0);// NO I18N
		sq.setCriteria(c);
		String[] column1 = { "TASK_ID" };
		String[] column2 = { "TASK_ID" };
		Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2,
				2);// NO I18N
		sq.addJoin(j1);
		DataObject doObject = DataAccessUtil.getInstance().get(sq);
		if (!doObject.isEmpty()) {
			Long wfID = (Long) doObject.getFirstValue("Task_Input", "TASK_ID");
			if (wfID != null) {
				exists = true;
				logger.log(Level.INFO,
						"----->>>>> Task for {0} exists already ",
						new Object[] { templateName });
			}
		}
		return exists;
	}

	/**
	 * Returns the Schedule names compared with comparator 2 against scheduleName, joined to
	 * Task_Input on SCHEDULE_ID. The approval reminder step then picks individual schedules out of
	 * this result by name.
	 */
	public DataObject portalApprovalScheduleTaskDO(String scheduleName)
			throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));// NO
																				// I18N
		sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));// NO
																					// I18N
		Criteria c = new Criteria(
				Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName,
				2); // NO
				
		sq.setCriteria(c);																													// I18N
		String[] column1 = { "SCHEDULE_ID" };
		String[] column2 = { "SCHEDULE_ID" };
		Join j1 = new Join("Schedule", "Task_Input", column1, column2, 2); // NO
																									// I18N
		sq.addJoin(j1);
		DataObject doObject = DataAccessUtil.getInstance().get(sq);
		return doObject;
	}

	/**
	 * Registered only when the IS_SCANNED_XML_ENABLED feature flag is set.
	 */
	private void scannedXMLDataTask() {
		try {
			if (FeatureConfigurator.IS_SCANNED_XML_ENABLED) {
				scheduleTask("ScannedXMLDataTemplate", "ScannedXMLDataSchedule",2, -1, "Asset");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task Scanned XML Data");
		}
	}

	private void scheduleSCCMCleanUpTask() throws ServiceDeskException {

		// Passes 10 * 60 * 60 = 36000 seconds as the transaction timeout. Failures propagate to
		// start(), which logs them.
		scheduleTask("SCCMCleanUpTask", "SCCMCleanUpSchedule", 2, 10 * 60 * 60,"AssetNotification");
	}
	
    private void scheduleSDPJobCleanUpTask() throws ServiceDeskException {
        try {
			scheduleTask("SDPJobCleanUpTask", "SDPJobCleanUpSchedule",
			2, -1, "AssetNotification");
		} catch(Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while trying to schedule SDPJobCleanUptask");
		}
	}

	private void processRemoteDataTask() {
		try {
			scheduleTask("RemoteDataProcessorTemplate", "RemoteDataProcessorSchedule",2, 1 * 60 * 60, "Asset"); // 3600 seconds
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule remote data processor task");
		}

	}

	/**
	 * Schedules CSVUserImportSchedule directly with mode 1, without updatePeriodicSchedule.
	 * Failures are recorded in the Users error log instead of being thrown.
	 */
	private void setCSVUserImportSchedule() throws ServiceDeskException {
		try {
			boolean taskExists = checkTaskExists("ScheduledCSVUserImportTemplate");
			if (!taskExists) {
				logger.log(
						Level.INFO,
						"----->>>>> Going to schedule CSV User Import task");
				DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				spTaskInput.addRow(taskInputRow);
				logger.log(Level.INFO,
						"----->>>>> Task Input added : " + spTaskInput);
				Scheduler scheduler = ResourcesUtil.getInstance()
						.getTaskEngine();
				scheduler.scheduleTask("CSVUserImportSchedule","ScheduledCSVUserImportTemplate", spTaskInput, 1,500, -1, "CommonActivities");
                logger.log(Level.INFO,"----->>>>> Task added : " + spTaskInput);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to schedule csv User Import task!!!");
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Users",e.getMessage(), "");
			} catch (Exception ex) {
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog for schedule csv User Import task failure.");
			}
		}
	}

	/**
	 * On first registration the start time is set 45 minutes ahead with seconds and milliseconds
	 * zeroed, so 09:20:37.512 becomes 10:05:00.000. That time goes into the Periodic START_DATE
	 * and into Task_Input SCHEDULE_TIME, and is written again on the Task_Input returned by the
	 * task engine. The timeout is 5*60*60 = 18000 seconds.
	 */
	private void assetReplenishmentSchedule() {
		try {
			
			boolean taskExists = checkTaskExists("AssetReplenishmentTemplateTask");
			if (!taskExists) {
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(new Date(System.currentTimeMillis()));
				cal.add(Calendar.MINUTE, 45);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				
				Long scheduleId = (Long)DataAccessUtil.getInstance().get("Schedule", 
						new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), "AssetReplenishmentNotificationSchedule", 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
				DataObject dObject = DataAccessUtil.getInstance().get("Periodic", 
						new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, 0));
				if(dObject.containsTable("Periodic"))
				{
					Row periodicRow = dObject.getFirstRow("Periodic");
					periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
					dObject.updateRow(periodicRow);
					dObject = ResourcesUtil.getInstance().update(dObject);
				}
				logger.log(Level.INFO, "----->>>>> Going to schedule asset replenishment notification");
				DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
				spTaskInput.addRow(taskInputRow);
				logger.log(Level.INFO,
						"----->>>>> Task Input added : " + spTaskInput);
				Scheduler scheduler = ResourcesUtil.getInstance()
						.getTaskEngine();
				logger.log(Level.INFO,
						"----->>>>> Going to schedule task : ");
				spTaskInput = scheduler.scheduleTask("AssetReplenishmentNotificationSchedule",
						"AssetReplenishmentTemplateTask", spTaskInput, 1, 500, 5 * 60 * 60,
						"AssetNotification");
				if(spTaskInput.containsTable("Task_Input"))
				{
					Row row = spTaskInput.getFirstRow("Task_Input");
					row.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
					spTaskInput.updateRow(row);
					ResourcesUtil.getInstance().update(spTaskInput);
				}
				logger.log(Level.INFO,
						"----->>>>>Task added : " + spTaskInput);

			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while scheduling asset replenishment notification");
		}
	}

	/**
	 * Same pattern as assetReplenishmentSchedule with a 30-minute offset, so 09:20:37 gives
	 * 09:50:00, applied to the ComplianceCalculation schedule.
	 */
	private void softwareComplianceSchedule() {
		try {

			boolean taskExists = checkTaskExists("ComplianceCalculationTemplate");
			if (!taskExists) {
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(new Date(System.currentTimeMillis()));
				cal.add(Calendar.MINUTE, 30);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				Long scheduleId = (Long)DataAccessUtil.getInstance().get("Schedule", 
						new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), "ComplianceCalculation", 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
				DataObject dObject = DataAccessUtil.getInstance().get("Periodic", 
						new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, 0));
				if(dObject.containsTable("Periodic"))
				{
					Row periodicRow = dObject.getFirstRow("Periodic");
					periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
					dObject.updateRow(periodicRow);
					dObject = ResourcesUtil.getInstance().update(dObject);
				}
				
				logger.log(Level.INFO, "----->>>>> Going to schedule");
				DataObject spTaskInput = ResourcesUtil.getInstance()
						.constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
				spTaskInput.addRow(taskInputRow);
				logger.log(Level.INFO,
						"----->>>>> Task Input added : " + spTaskInput);
				Scheduler scheduler = ResourcesUtil.getInstance()
						.getTaskEngine();
				logger.log(Level.INFO,
						"----->>>>> Going to schedule task : ");
				spTaskInput = scheduler.scheduleTask("ComplianceCalculation",
						"ComplianceCalculationTemplate", spTaskInput, 1, 500, 5 * 60 * 60,
						"AssetNotification");
				if(spTaskInput.containsTable("Task_Input"))
				{
					Row row = spTaskInput.getFirstRow("Task_Input");
					row.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
					spTaskInput.updateRow(row);
					ResourcesUtil.getInstance().update(spTaskInput);
				}
				logger.log(Level.INFO,
						"----->>>>>Task added : " + spTaskInput);

			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule software compliance!!!");
		}
	}

	/**
	 * For non-asset MDH setups, each non-default helpdesk is checked for the
	 * conf/<module>/dynamic_config_files/<helpdeskId> folder of four modules, and missing ones are
	 * created. reloadConfigurationXMLs is true only for the first folder created within each
	 * helpdesk. Any failure requests shutdown and throws IllegalStateException, and the prior
	 * helpdesk is restored in finally.
	 */
	private void createESMDynamicConfigMissingFolders() {
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			if(!ServiceDeskUtil.getInstance().isAssetBuild()){
				if (MDHSettings.getInstance().isMDHSetup()) {
					ArrayList<String> moduleNames = new ArrayList<String>(
							Arrays.asList("Asset","CMDB","Helpdesk","ServiceDesk_Client"));
					String confFilePath = SDDataManager.getInstance()
							.getRootDir()
							+ File.separator + "conf";
					Map helpdesks = MDHSettings.getInstance()
							.getAllHelpdeskNames();
					Long helpdeskId = null;
					MDHFactory mdhFactoryObj = new MDHFactory();
					Boolean reloadConfigurationXMLs = false;
					for (Iterator it = helpdesks.keySet().iterator(); it
							.hasNext();) {
						helpdeskId = (Long) it.next();
						if(!helpdeskId.equals(MDHSettings.getInstance()
							.getDefaultHelpdeskId())){
							reloadConfigurationXMLs = true;
							for (String moduleName : moduleNames) {
								if (!new File(confFilePath + File.separator
										+ moduleName
										+ File.separator
										+ "dynamic_config_files" + File.separator + helpdeskId)
										.exists()) {
									MDHThreadLocal.setHelpdeskId(helpdeskId);
									mdhFactoryObj.createMissingDynamicConfigFolder(
											moduleName, helpdeskId,
											reloadConfigurationXMLs);
									reloadConfigurationXMLs = false;;
								}
							}
						}
					}
				}
				} 
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Error while creating the ESM Dynamic Configuration Folder");
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException();
		}
		finally{
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID); 
		}
	}

	/**
	 * Registers a listener for startupNotification; the work runs when that message arrives. The
	 * listener marks the service started and registers the backup task with mode 3, except when
	 * the database is postgres and IS_DB_CORRUPTED is true. When the server name is exactly
	 * postgres, it also refreshes the backup period and status.
	 */
	private void backupSchedule() {
		try {
			final MessageListener listener = new MessageListener() {  
				public void onMessage(Object object) {
					logger.log(Level.INFO, "iS_SERVICE_STARTED is calling");
					ServiceDeskUtil.iS_SERVICE_STARTED = true;	
					try{						
						if(!(checkTaskExists("ScheduledBackupTemplate")))
						{
							if (!("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()))
									|| !(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DB_CORRUPTED","BACKUPSCHEDULE")))) {
							DataObject taskDo = ResourcesUtil.getInstance().constructDataObject();
							Row taskInputRow = new Row("Task_Input");
							taskDo.addRow(taskInputRow);
							ServiceDeskUtil.getInstance().updatePeriodicSchedule("BackupSchedule");
							Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
							DataObject spTaskInput = scheduler.scheduleTask("BackupSchedule", "ScheduledBackupTemplate", taskDo, 3,500, -1, "CommonActivities");
							logger.log(Level.INFO, " BackUp Schedule DO : {0} :",spTaskInput);
							}
						}
						if("postgres".equals(ConnectionUtil.getActiveDBServer()))
						{
							ServiceDeskUtil.getInstance().updateBackupPeriodicTime();
							ServiceDeskUtil.getInstance().updateBackupScheduleStatus();
						}
					} catch(Exception ex){
						logger.log(Level.INFO, "Exception occurs while backup adding backupschedule : {0} :", ex);
					} 
				}
			};

			Messenger.subscribe("startupNotification", listener, true, null); // No I18N
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to schedule backup!!!");			
		}
	}

	private void scheduleRememberMeLoginExpireTask() {
		try {
			scheduleTask("RememberMeNotificationTemplate" , "RememberMeLoginExpireSchedule" ,"CommonActivities");
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task Remember Me Login Expire NotificationTask ");
		}
	}
	
	private void scheduleIntegrationKeyExpiredNotificationTask() {
		try {
			scheduleTask("IntegrationKeyExpiredNotificationTemplate" , "IntegrationKeyExpiredNotificationSchedule" ,"CommonActivities");
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,
					"Exception while trying to schedule task :: IntegrationKeyExpiredNotificationTask...");
		}
	}
	

	/**
	 * Rewraps any failure as ServiceDeskException with error code 18005; start() catches and logs
	 * it.
	 */
	private void scheduleMIDMigrationTask() throws Exception {

		try {
			scheduleTask(
					"MIDMigrationTemplate", "MIDMigrationSchedule", "ServiceDeskCommon");

		} catch (Exception dae) {
			logger.log(Level.SEVERE, "Exception while trying to schedule task MIDMigrationSchedule ");
			ServiceDeskException sde = new ServiceDeskException(
					"Exception while trying to schedule task MIDMigrationTask. MIDMigration will not happen in the system.", dae);
			sde.setErrorCode(18005);
			throw sde;
		}
	}

	/**
	 * Registers only when the Problem/ProblemMigrationHandlingTask flag is Pending and no task
	 * exists. The start is the next midnight, so at 15:40 the Periodic START_DATE becomes 00:00 of
	 * the following day. Mode 2 and timeout 0 go straight to the task engine.
	 */
	private void scheduleProblemNotifcationMigrationTask() {
		try {
			boolean taskExists = checkTaskExists("ProblemMigrationHandlingTask");
			SelectQuery gblSq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			gblSq.addSelectColumn(new Column("GlobalConfig", "GLOBALCONFIGID"));//No I18N
			gblSq.addSelectColumn(new Column("GlobalConfig", "PARAMVALUE"));//No I18N
			Criteria gblCrit = new Criteria(new Column("GlobalConfig", "CATEGORY"), "Problem", 0);//No I18N
			gblCrit = gblCrit.and(new Criteria(new Column("GlobalConfig", "PARAMETER"), "ProblemMigrationHandlingTask", 0));//No I18N
			gblSq.setCriteria(gblCrit);
			DataObject gblDo = DataAccessUtil.getInstance().get(gblSq);
			if(gblDo.containsTable("GlobalConfig")) {
				Row gblRow = gblDo.getFirstRow("GlobalConfig");
				String paramValue = gblRow.getString("PARAMVALUE");
				if (paramValue.equals("Pending") && !taskExists) {
					GregorianCalendar cal = new GregorianCalendar(Locale.US);
					cal.setTime(new Date(System.currentTimeMillis()));
					cal.add(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					Long scheduleId = (Long) DataAccessUtil.getInstance()
							.get("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ProblemMigrationHandlingTask" // No I18N
									, 0)).getFirstRow("Schedule")
									.get("SCHEDULE_ID");

					DataObject dObject = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID")
							,scheduleId,0));
					if (dObject.containsTable("Periodic")) {
						Row periodicRow = dObject.getFirstRow("Periodic");
						periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
						dObject.updateRow(periodicRow);
						dObject = ResourcesUtil.getInstance().update(dObject);
					}

					logger.log(Level.INFO, "----->>>>> Going to schedule");
					DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
					Row taskInputRow = new Row("Task_Input");
					spTaskInput.addRow(taskInputRow);
					logger.log(Level.INFO,"----->>>>> Task Input added : "+ spTaskInput);
					Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
					logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
					scheduler.scheduleTask("ProblemMigrationHandlingTask","ProblemMigrationHandlingTemplate", spTaskInput,2, 500, 0,"ServiceDeskCommon");
					logger.log(Level.INFO, "----->>>>> Task added : "+ spTaskInput);

				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule task " +
					"ProblemNotificationMigrationSchedule");
		}
	}

	
	private void scheduleLicenseExpiryNotificationTask() {
		try {
			DataObject spTaskInput = scheduleTask(
					"LicenseNotificationTemplate", "SoftwareLicenseNotification", "AssetNotification");
			// The logged DataObject is null when the task already existed, since scheduleTask
			// returns null in that case.
			logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule task Software License NotificationTask ");
		}
	}

	private void scheduleAssetCostUpdateTask() {
		try {
			scheduleTask(
					"AssetCostUpdateTemplate", "AssetCostUpdateSchedule", "AssetNotification");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to schedule task AssetCostUpdateTask ");
		}
	}

	private void schedulePurchaseNotificationTask() {
		try {
			scheduleTask(
					"PurchaseNotificationTemplate", "PurchaseNotificationSchedule", "AssetNotification");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule task PurchaseNotificationTask ");
		}
	}
	
	/**
	 * Unlike scheduleTask, this skips updatePeriodicSchedule and rethrows the original exception.
	 */
	private void scheduleAdminAuditDeletionTask() throws Exception{
        String scheduleName = "AdminAuditHistoryDeletionTask";
        String templateName = "AdminAuditHistoryDeletionTemplate";
		DataObject spTaskInput = null;
		try {
			boolean taskExists = checkTaskExists(templateName);
			if (!taskExists) {
				logger.log(Level.INFO, "Going to schedule template : {0} "
						+ "with schedule name : {1}", new Object[] {
						templateName, scheduleName });
				spTaskInput = ResourcesUtil.getInstance()
						.constructDataObject();
				Row taskInputRow = new Row("Task_Input"); // NO I18N
				spTaskInput.addRow(taskInputRow);
				Scheduler scheduler = ResourcesUtil.getInstance()
						.getTaskEngine();
				// 15 * 60 = 900 seconds is passed in the argument position that scheduleTask
				// fills with transactionTimeoutInSeconds.
				scheduler.scheduleTask(scheduleName, templateName,
						spTaskInput, 2, 500, 15 * 60,
						"CommonActivities");
				logger.log(Level.FINE, "Task added : adminaudit deletion schedule");
			}
		} catch (Exception dae) {
			logger.log(Level.SEVERE, "Exception while trying to schedule adminaudit deletion schedule", dae);
			throw dae;
		}
    }

	/**
	 * Returns false once the DomainListAddition/DomainListAdded value is true, in any case. A
	 * non-empty GlobalConfig cache is used as is, so a row missing from it yields true. Only an
	 * empty cache falls back to a database read.
	 */
	private boolean listDomain() throws Exception{
		logger.log(Level.INFO,"List domain invoked.");
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), //NO I18N
				"DomainListAdded",0,false);
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), //NO I18N
				"DomainListAddition",0,false);
		if(!globalConfigDO.isEmpty()){
				if(globalConfigDO.getRow("GlobalConfig",c.and(c1))!=null){
				logger.log(Level.INFO,"Get Data from Cache ");
				String str =(String) globalConfigDO.getRow("GlobalConfig",c.and(c1)).get("PARAMVALUE"); // NO I18N
				if(str.equalsIgnoreCase("true")){
					return false;
				}
			}
		} else {
			logger.log(Level.INFO,"Get Data from DB, as Cache is empty");
			DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig",c.and(c1));
			if(dObject.containsTable("GlobalConfig")){
				String str =(String) dObject.getRow("GlobalConfig").get("PARAMVALUE"); // NO I18N
				if(str.equalsIgnoreCase("true")){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns false when the first GlobalConfig row whose PARAMETER is compared with comparator 2
	 * against Server_Scan_Status has any non-null value; otherwise it returns true.
	 */
	private boolean scanServer() throws Exception{
		logger.log(Level.INFO,"checking for Scan Server.");
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), //NO I18N
		"Server_Scan_Status",2);
		DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig",c);
		if(dObject.containsTable("GlobalConfig")){
			String str =(String) dObject.getRow("GlobalConfig").get("PARAMVALUE"); // NO I18N
			if(str != null){
				return false;
			}
		}
		return true;
	}
	
	private void scheduleAssetLeaseExpiryNotificationTask() {
		try {
			scheduleTask("AssetLeaseExpiryNotificationTemplate" , "AssetLeaseExpirySchedule", "AssetNotification");
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule task AssetLeaseExpiryTask ");
		}
	}
	
	/**
	 * Rewraps any failure as ServiceDeskException with error code 18005; start() catches and logs
	 * it.
	 */
	private void scheduleRecentItems() throws ServiceDeskException {
		try {
			scheduleTask("FlushRecentItemsTemplate","FlushRecentItemsSchedule", 2, -1, "CommonActivities");

		} catch (Exception dae) {
			logger.log(Level.SEVERE,"Exception while trying to schedule task FlushRecentItems ");
			dae.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException(
					"Exception while trying to schedule task ContractNotificationTask. ContractNotification will not happen in the system.",
					dae);
			sde.setErrorCode(18005);
			throw sde;
		}
	}
	
	
	/**
	 * Uses a transaction timeout of 1800 seconds and rewraps failures as ServiceDeskException with
	 * code 18005.
	 */
	private void scheduleCacheStatisticsTask() throws ServiceDeskException {
		try {
			scheduleTask("FlushCacheStatisticsTemplate","FlushCacheStatisticsSchedule", 2, 1800, "CommonActivities");

		} catch (Exception dae) {
			logger.log(Level.SEVERE, "Exception while trying to schedule task  FlushCacheStatisticsSchedule");
			dae.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException(
					"Exception while trying to schedule task ContractNotificationTask. ContractNotification will not happen in the system.",
					dae);
			sde.setErrorCode(18005);
			throw sde;
		}
	}	
	
	/**
	 * Schedules the indexer directly through the task engine with mode 2, without
	 * updatePeriodicSchedule.
	 */
	private void processLuceneIndexerTask() {
		try {
			boolean taskExists = checkTaskExists("LuceneIndexerTemplate");
			if (!taskExists) {
				logger.log(Level.INFO, "----->>>>> Going to schedule");
				DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				spTaskInput.addRow(taskInputRow);
				logger.log(Level.INFO,"----->>>>> Task Input added : " + spTaskInput);
				Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
				logger.log(Level.INFO,"----->>>>> Going to schedule task : ");
				scheduler.scheduleTask("LuceneIndexerSchedule","LuceneIndexerTemplate", spTaskInput, 2, 500, -1,"ServiceDeskCommon");
				logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to schedule lucene indexer.");
		}
	}
	
	/**
	 * Same direct pattern as processLuceneIndexerTask, for the FOSSDP template.
	 */
	private void processSDPHASchedule() {
		try {
			boolean taskExists = checkTaskExists("FOSSDPTemplate");
			if (!taskExists) {
				logger.log(Level.INFO, "----->>>>> Going to schedule");
				DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				spTaskInput.addRow(taskInputRow);
				logger.log(Level.INFO,"----->>>>> Task Input added : " + spTaskInput);
				Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
				logger.log(Level.INFO,"----->>>>> Going to schedule task : ");
				scheduler.scheduleTask("FOSSDPSchedule","FOSSDPTemplate", spTaskInput, 2, 500, -1,"ServiceDeskCommon");
				logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to schedule FOSSDPSchedule.");
		}
	}
	
	private void scheduleQueryMonitoringTask() {
		try{	
			scheduleTask("QueryMonitoringTemplate","QueryMonitoringSchedule", "CommonActivities");
			logger.log(Level.INFO,"Entered QueryMonitoring Schedule");	
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while scheduling QueryMonitoring task");
			e.printStackTrace();
		}
	}
	private void scheduleRecreateMissingIndex() {
		try{	
			scheduleTask("RecreateMissingIndexTemplate","RecreateMissingIndexSchedule", 2, -1, "CommonActivities");
			logger.log(Level.INFO,"Entered RecreateMissingIndex Schedule");	
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while scheduling RecreateMissingIndex task");
			e.printStackTrace();
		}
	}

	/**
	 * Removes the tray icon startup file, as start() also does.
	 */
	public void destroy() throws Exception {
		String isAppServerStartedCheck = SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"trayiconstartup.txt";
		// deleting tray icon startup confirmation file
		try{
			
			if (new File ( isAppServerStartedCheck ).exists()) {
				if(new File ( isAppServerStartedCheck ).delete())
				{
					logger.log(Level.FINE,"trayiconstartup.txt file deleted");
				}
			}
			else
			{
				logger.log(Level.SEVERE,"trayiconstartup.txt not present.");
			}
		}
		catch(Exception e1)
		{
			logger.log(Level.SEVERE,"Exception while deleting trayiconstartup.txt file");
		}
	}
	
	/**
	 * Reads PAM configuration rows joined with their module names, limited to four modules with
	 * comparator 8 and the name array. If the challenge-response module is required, the
	 * remember-me module's flag is set to required and the challenge-response row is deleted. If
	 * the relational or LDAP module is required, the remember-me row is deleted. The first such
	 * change is stored and ends the loop.
	 */
	private void updateAuthenticationModuleDetails() {
		
		try {
			String pamModuleTable = "AaaPamModule"; // NO I18N
			String pamConfTable = "AaaPamConf"; // NO I18N
			
			String moduleId = "PAMMODULE_ID"; // NO I18N
			String module = "NAME"; // NO I18N
			String ctrlFlag = "CONTROL_FLAG"; // NO I18N
			
			String challengeModule = "ChallengeResponseLoginModule"; // NO I18N
			String keepmeSignedinModule = "RememberMeLoginModule"; // NO I18N
			String adModule = "SDRelationalLoginModule"; // NO I18N
			String ldapModule = "LDAPLoginModule"; // NO I18N
			String required = "required"; // NO I18N
			String requisite = "requisite"; // NO I18N
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(pamConfTable));
			query.addSelectColumn(Column.getColumn(pamConfTable, "*")); // NO I18N
			query.addSelectColumn(Column.getColumn(pamModuleTable, moduleId));
			query.addSelectColumn(Column.getColumn(pamModuleTable, module));
			String[] arr = new String[]{challengeModule,keepmeSignedinModule,adModule,ldapModule};
			query.setCriteria(new Criteria(Column.getColumn(pamModuleTable, module), arr, 8));
			Join pamJoin = new Join(pamConfTable, pamModuleTable, new String[] {moduleId}, new String[] {moduleId}, 1);
			query.addJoin(pamJoin);
			
			DataObject dObj = DataAccessUtil.getInstance().get(query);
			if (dObj.containsTable(pamConfTable)) {
				Row rowObj = null;
				Row confRow=null;
				Long pamModuleId = null;
				String moduleName = null;
				String controlFlag = null;
				Iterator it = dObj.getRows(pamModuleTable);
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					pamModuleId = (Long) rowObj.get(moduleId);
					moduleName = (String) rowObj.get(module);
					confRow = dObj.getRow(pamConfTable,new Criteria(Column.getColumn(pamConfTable,moduleId),pamModuleId,0));
					controlFlag = (String) confRow.get(ctrlFlag);
					if(challengeModule.equals(moduleName) && required.equals(controlFlag))
					{
						Row keepMeSignedInModuleRow = dObj.getRow(pamConfTable,new Criteria(Column.getColumn(pamModuleTable,module),keepmeSignedinModule,0));
						if(keepMeSignedInModuleRow != null)
						{
							keepMeSignedInModuleRow.set(ctrlFlag, required);
							dObj.updateRow(keepMeSignedInModuleRow);
							dObj.deleteRow(confRow);
							DataAccessUtil.getInstance().update(dObj);
							break;
						}
					}
					else if((adModule.equals(moduleName) || ldapModule.equals(moduleName)) && required.equals(controlFlag))
					{
						Row keepMeSignedInModuleRow = dObj.getRow(pamConfTable,new Criteria(Column.getColumn(pamModuleTable,module),keepmeSignedinModule,0));
						if(keepMeSignedInModuleRow != null)
						{
							dObj.deleteRow(keepMeSignedInModuleRow);
							DataAccessUtil.getInstance().update(dObj);
							break;
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Creates a one-time calendar schedule when IsCleanSoftwareCIsDone under SOFTWARE is not true,
	 * its default being false. At 14:20 it passes 14 and 25 to getConvertedTime. monthOfYear comes
	 * from Calendar.MONTH, which counts January as 0.
	 */
	private void cleanSoftwareCIsSchedule() {
		try {
			Boolean isCleanupDone = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsCleanSoftwareCIsDone",
							"SOFTWARE","false"));
			if(!isCleanupDone) {
				Calendar cal = Calendar.getInstance();
				// here we give some delay of 5 mins.
				Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
				Integer minute = new Integer(cal.get(Calendar.MINUTE)+5);
				Properties prop = new Properties();
				prop.put("workflowName","CleanSoftwareCIsTemplate");
				prop.put("scheduleType","Once");
				prop.put("scheduleName","cleanSoftwareCIs");
				prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour,minute));
				prop.put("dateOfMonth", ""+cal.get(Calendar.DATE));
				prop.put("monthOfYear", ""+cal.get(Calendar.MONTH));
				prop.put("yearOfDecade", ""+cal.get(Calendar.YEAR));
		
				CalendarScheduler scheduler = new CalendarScheduler();
				scheduler.addSchedule(prop);
				logger.log(Level.INFO,"cleanSoftwareCIsSchedule created.");
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error occured while creating schedule: cleanSoftwareCIsSchedule.",e);
		}
	}
	/**
	 * Same one-time pattern as cleanSoftwareCIsSchedule, keyed on isMigrateStateHistoryData under
	 * ASSET, with a 10-minute offset.
	 */
	private void migrateStateHistorySchedule() {
		try {
			Boolean isAssetCleanupDone = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("isMigrateStateHistoryData","ASSET","false"));
			if(!isAssetCleanupDone) {
				Calendar cal = Calendar.getInstance();
				// here we give some delay of 10 mins.
				Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
				Integer minute = new Integer(cal.get(Calendar.MINUTE)+10);
				Properties prop = new Properties();
				prop.put("workflowName","MigrateStateHistoryTemplate");
				prop.put("scheduleType","Once");
				prop.put("scheduleName","migrateStateHistorySchedule");
				prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour,minute));
				prop.put("dateOfMonth", ""+cal.get(Calendar.DATE));
				prop.put("monthOfYear", ""+cal.get(Calendar.MONTH));
				prop.put("yearOfDecade", ""+cal.get(Calendar.YEAR));
		
				CalendarScheduler scheduler = new CalendarScheduler();
				scheduler.addSchedule(prop);
				logger.log(Level.INFO,"migrateStateHistorySchedule created.");
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error occured while creating schedule: migrateStateHistorySchedule.",e);
		}
	}
	/**
	 * Each folder is copied into mLiteMigration before its source is deleted, so a failed copy
	 * throws before the delete and leaves the source in place. applications is moved without an
	 * existence check, while the server subfolders are moved only when present.
	 */
	private void moveOldFiles() {
		try {
			String serverHome = System.getProperty("server.home");
			File file = new File(serverHome + File.separator + "mLiteMigration");
			if (!file.exists()) {
				file.mkdir();
			}
			logger.log(Level.INFO, "To move applications, server/default, server/data and server/logs to mLiteMigration directory");

			String destDir = serverHome + File.separator + "mLiteMigration";
			File dest = new File(destDir);

			logger.log(Level.INFO, "Going to move the 'applications' directory to 'mLiteMigration' directory");
			String srcDir = serverHome + File.separator + "applications";
			File src = new File(srcDir);
			FileUtils.copyDirectoryToDirectory(src, dest);
			FileUtils.deleteDirectory(src);

			logger.log(Level.INFO, "Going to move the 'server/default' directory to 'mLiteMigration' directory");
			src = new File(serverHome + File.separator + "server" + File.separator + "default");
			if (src != null && src.exists() && src.isDirectory()) {
				FileUtils.copyDirectoryToDirectory(src, dest);
				FileUtils.deleteDirectory(src);
			}

			logger.log(Level.INFO, "Going to move the 'server/data' directory to 'mLiteMigration' directory");
			src = new File(serverHome + File.separator + "server" + File.separator + "data");
			if (src != null && src.exists() && src.isDirectory()) {
				FileUtils.copyDirectoryToDirectory(src, dest);
				FileUtils.deleteDirectory(src);
			}

			logger.log(Level.INFO, "Going to move the 'server/logs' directory to 'mLiteMigration' directory");
			src = new File(serverHome + File.separator + "server" + File.separator + "logs");
			if (src != null && src.exists() && src.isDirectory()) {
				FileUtils.copyDirectoryToDirectory(src, dest);
				FileUtils.deleteDirectory(src);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
 /**
  * Enables the user merge schedule; failures are logged and printed rather than thrown.
  */
 private void userMergeSchedule()
 {
 try
		{
		    UserMergeUtil.getInstance().enableUserMergeSchedule();
	  }
	  catch(Exception e)
	  {
	  logger.log(Level.SEVERE,"Exception while trying to add schedule task for User Merge : {0}",e.getMessage());
		e.printStackTrace();
	  }
 }
	/**
	 * When no task exists yet, the Periodic row of PerformanceMonitoringSchedule is set to a
	 * 2-minute period. Its start is now, stored as a yyyy-MM-dd HH:mm:ss string, and the task is
	 * then scheduled with mode 2.
	 */
	private void startPerformanceMonitoringTask() throws Exception {
		boolean taskExists = checkTaskExists("PerformanceMonitoringTemplate");
		if (taskExists) {
			return;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
		sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
		sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
		sq.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
		sq.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
		sq.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
		sq.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
		sq.addJoin(new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, 2));
		sq.setCriteria(new Criteria(
				Column.getColumn("Schedule", "SCHEDULE_NAME"),
				"PerformanceMonitoringSchedule", 0));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Row periodicRow = dObj.getFirstRow("Periodic");
		periodicRow.set("TIME_PERIOD", 2);
		periodicRow.set("UNIT_OF_TIME", "Minutes");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startDateStr = sdf.format(new Date(System.currentTimeMillis()));
		periodicRow.set("START_DATE", startDateStr);
		dObj.updateRow(periodicRow);
		logger.log(Level.INFO, "Going to update time period : {0} ",
				periodicRow);
		ResourcesUtil.getInstance().update(dObj);
		logger.log(Level.INFO, "Going to add new schedule.");
		DataObject spTaskInput = ResourcesUtil.getInstance()
				.constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO, "Task Input added : {0} ", spTaskInput);
		ResourcesUtil.getInstance()
				.getTaskEngine().scheduleTask(
						"PerformanceMonitoringSchedule",
						"PerformanceMonitoringTemplate", spTaskInput,
						2, 500, -1, "CommonActivities");
		logger.log(Level.INFO, "Task added : {0}", spTaskInput);
	}

	/**
	 * Starts CheckDBConnection on a new thread only when the DBConnectionCheck ISENABLED value is
	 * exactly true.
	 */
	private void startDBConnectionCheckIfEnabled() throws Exception
	{
		String paramValue = "false";
		paramValue = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue(
						"ISENABLED", "DBConnectionCheck");
		if ("true".equals(paramValue)) {
			CheckDBConnection cdc= new CheckDBConnection();
			Thread t1 = new Thread(cdc);
			t1.start();
			logger.log(Level.SEVERE,"DBConnectioncheck Started");
		}
		else
		{
			logger.log(Level.INFO,"CheckDBConnection Disabled");
		}
	}

	/**
	 * Parses the UpdateDBStatistics Schedule value as frequency:time[:day]. Daily:90 is accepted
	 * with two parts, and Weekly:120:3 needs three parts with a day from 1 to 7; time must lie
	 * from 0 to 1439. Daily with three parts or Weekly with two is rejected with RuntimeException.
	 */
	private void initializeUpdateDBStatisticsSchedule() throws Exception
	{
		boolean isEntryValid = false;
		String frequency;
		long time = -1l;
		int dayOfTheWeek = -1;
		frequency = "-1";
		String scheduleString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue(
						"Schedule", "UpdateDBStatistics");
		String[] scheduleArray = scheduleString.split(":");
		int length = scheduleArray.length;
		if ((length >= 1 && length <= 3)
				&& (scheduleArray[0].equalsIgnoreCase("Daily") ||
						scheduleArray[0].equalsIgnoreCase("Weekly"))) {
			frequency = scheduleArray[0];
			time = Long.parseLong(scheduleArray[1]);
			if(time >= 0 && time <1440){
				if (frequency.equalsIgnoreCase("Weekly") && length == 3) {
					dayOfTheWeek = Integer.parseInt(scheduleArray[2]);
					if(dayOfTheWeek >= 1 && dayOfTheWeek <= 7){
						isEntryValid = true;
					}
				} else if (frequency.equalsIgnoreCase("Daily") && length == 2) {
					isEntryValid = true;
				}
			}
		}
		if(!isEntryValid){
			throw new RuntimeException("Entry in stabilityglobalconfig for updatedbstatisticsschedule is invalid : " + scheduleString);
		}
		PerformanceUtil.scheduleUpdateDBStatisticsTask(frequency,
				time, dayOfTheWeek);
	}

	
	
	/**
	 * Returns true only when the stored password referenced by SCHEDULE_BACKUP_PASSWORD is
	 * non-empty after trimming and differs from the default backup password. An empty password or
	 * the default value gives false.
	 */
	public boolean isDefaultBackupPwdChanged() throws Exception  {
		Long passwordId=Long.parseLong(GlobalConfigUtil.getInstance()
				.getGlobalConfigValue("-", "SCHEDULE_BACKUP_PASSWORD")); // NO I18N

		SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo","PASSWORDID"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo","DOMAINPASSWORD"));
		Criteria passwordCr=new Criteria(Column.getColumn("PasswordInfo","PASSWORDID"),passwordId,0);
		passwordSq.setCriteria(passwordCr);
		DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);	
		String defaultBackupPassword=BackUp.getInstance().getDefaultBackupPassword();
		if(passwordDO!=null) {
			Row curRow = passwordDO.getFirstRow("PasswordInfo");
			String backupPassword = ((String)curRow.get("DOMAINPASSWORD")).trim();
				if(!("".equals(backupPassword)) && (backupPassword!=null)){
					if (defaultBackupPassword.equals(backupPassword)) {
						return false;
					}
				}
				else {
					return 	false;		    
				}
		}
		else {
		   return 	false;		
		}
		return true;
	}	 
        /**
         * Creates an empty conf/allowed_origins.txt when it is missing; an existing file is left
         * as it is.
         */
        private void createAllowedOriginsTxtFile(){
                try{
		       File file=new File(SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"allowed_origins.txt");
			if(!file.exists()){
		           file.createNewFile();
	               }
                } catch(Exception e){
		        e.printStackTrace();
                }
        }
}

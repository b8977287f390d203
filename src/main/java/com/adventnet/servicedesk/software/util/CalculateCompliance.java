/*
 * Recomputes software license compliance and stores it in SWComplianceDetails, one row per
 * software, and in SWComplianceBySite, one row per site and software. The public calculate entry
 * points pick the software IDs (all software, the pending modified ones, or a given set) and pass
 * them to one private driver. The driver runs its steps in order: widen the set through downgrade
 * relations, rewrite ALLOCATED on each license, flag suite installations, build the overall
 * totals, build site totals when sites exist, and clear processed entries from the pending list.
 * Each totals pass chains SQL queries that each fill one field of an accumulator held in a map,
 * then replaces the stored rows and sets a compliance type through ordered updates. A null ID
 * array means every software at every step, and the static complianceCalculatedCount is shared
 * progress state that is set to -1 when a step fails.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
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
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every raw SQL step takes its own connection from RelationalAPI and closes the result set,
 * statement and connection quietly in a finally block, so no connection is held from one step to
 * the next.
 */
public class CalculateCompliance {

	private Properties p = new Properties();
	private static Logger logger = Logger
			.getLogger(CalculateCompliance.class.getName());

	/**
	 * Progress counter shared by all instances and threads, since it is static and unsynchronized.
	 * Besides its initializer, this class only increments it, decrements it, or sets it to -1 when
	 * a step fails or to the site count when site compliance ends. Readers can treat -1 as the
	 * failure signal.
	 */
	public static int complianceCalculatedCount = 0;

	/**
	 * Full recalculation: null flows through every step as "all software". The pending-list
	 * cleanup in the driver needs a non-null ID array, so a full run leaves CompliancePendingList
	 * untouched.
	 */
	public void calculate() throws Exception {
		calculateComplianceForSoftware(null);
	}

	/**
	 * Only software from the pending modified map is processed. A null result, meaning nothing
	 * pending, nothing idle long enough, or a failure while choosing, makes this call do nothing
	 * at all.
	 */
	public void calculate(boolean isScanRunning) throws Exception {
		Long[] softwareIds = getSoftwareIdsToCalculateCompliance(isScanRunning);
		if (softwareIds != null) {
			calculateComplianceForSoftware(softwareIds);
		}
	}

	/**
	 * The driver already catches and prints its own exceptions, so this extra catch only sees
	 * failures that escape it.
	 */
	public void calculate(Long[] softwareIds) throws Exception {
		try {
			calculateComplianceForSoftware(softwareIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs every compliance step for the given IDs, or for all software when null. The schedule
	 * status flag on ComplianceCalculationUtil is set true first and set false again on both the
	 * normal path and the exception path. Exceptions are printed and swallowed, not rethrown, so
	 * callers learn of a failure only through complianceCalculatedCount, which the failing
	 * sub-step sets to -1.
	 */
	private void calculateComplianceForSoftware(Long[] softwareIds)
			throws Exception {
		try {
			ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(
					true);
			logger.log(Level.INFO,
					"#######SOFTWARE compliance started######");

			//New changes can arrive for existing softwares while compliance is being calculated.
			Long scheduleRunTime = System.currentTimeMillis();	
			// Widens the set so related software is recalculated together. For example, input {5}
			// with a DowngradeLicenses row from 5 to 3 becomes [3, 5]. The widened array replaces
			// softwareIds for every later step, including the pending-list cleanup.
			if(softwareIds !=null){
                                                       List<Long> softwareIdsList = getSoftwareIdWithDowngradeUpgrade(softwareIds);
                                                       softwareIds = softwareIdsList.toArray(new Long[softwareIdsList.size()]);

			}

			/**
			 * Update the allocated number of licenses for the managed assets
			 */
			updateAllocatedDetails(softwareIds);

			/**
			 * Apply software scan rules on already discovered installations
			 */
			logger.log(Level.INFO, "\nApplying suite scan rule");
			// Runs before the totals are built because the installation counts below filter on
			// SoftwareInfo.ISSUITEINSTALLATION, so installations flagged here are already in place
			// when those counts are read.
			applySuiteScanRule(softwareIds);
			logger.log(Level.INFO, "\nSuite scan rule applied");

			logger.log(Level.INFO, "\nUpdating overall software compliance");
			// Overall compliance is written before site compliance. Both passes read the ALLOCATED
			// values that updateAllocatedDetails has just rewritten.
			updateOverallSoftwareCompliance(softwareIds);
			logger.log(Level.INFO,
					"\nOverall software compliance - COMPLETED");

			/**
			 * Site based compliance is calculated only when sites are defined
			 */
			Integer siteCount = getSiteCount();
			// A zero count skips the site pass entirely. This also keeps the per-site progress
			// division in updateSoftwareComplianceForSite away from a zero divisor.
			if (siteCount != null && siteCount > 0) {
				logger.log(Level.INFO,"\nUpdating site based software compliance");
				updateSoftwareComplianceForSite(softwareIds, siteCount);
				logger.log(Level.INFO,"\nSite based software compliance - COMPLETED");
			}

			// The modified map is shared with whatever records new discoveries. Entries for
			// software processed in this run are removed only when their last scan is older than
			// this run's start time.
			Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
			if (modifiedSoftwareIds != null && modifiedSoftwareIds.size() > 0 && softwareIds != null) {
				DiscoverDetails discoverDetails = null;
				ArrayList filterArray = new ArrayList();
				// Example: the run starts at time 1000. An entry with lastScanTime 900 is removed
				// and its pending row deleted. An entry with lastScanTime 1200 changed after the
				// run began, so it stays for the next run.
				for (Long softwareId : softwareIds) {
					discoverDetails = (DiscoverDetails) modifiedSoftwareIds.get(softwareId);
					if (discoverDetails != null) {
							/* Keep softwares which received new installations/uninstallations after this run started */
							if(scheduleRunTime > discoverDetails.lastScanTime){ 
								modifiedSoftwareIds.remove(softwareId);
								filterArray.add(softwareId);
							}
					}
				}
				// The deleteProcessed flag is raised only around this delete of the
				// CompliancePendingList rows for the filtered IDs, and is lowered again right
				// after it.
				if (filterArray.size() > 0) {
					ComplianceCalculationUtil.getInstance().setDeleteProcessed(true);
					DataAccessUtil.getInstance().delete(
							new Criteria(Column.getColumn("CompliancePendingList","SOFTWAREID"), filterArray.toArray(),	QueryConstants.IN));
					ComplianceCalculationUtil.getInstance().setDeleteProcessed(false);
				}
			}

			// Marks the scheduled calculation as finished on the normal path. The catch block
			// below does the same after a failure.
			ComplianceCalculationUtil.getInstance()
					.setScheduleComplianceStatus(false);

			logger.log(Level.INFO,
					"#######SOFTWARE compliance finished######");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Resets the status even after a failure so the flag does not stay true. A failure
				// in this reset is printed and ignored.
				ComplianceCalculationUtil.getInstance()
				.setScheduleComplianceStatus(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts SiteDefinition rows joined with their SDOrganization rows. Returns 0 when the result
	 * has no SiteDefinition table. The sort order has no effect on the count.
	 */
	private Integer getSiteCount() throws Exception
	{	
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {	"SITEID" }, new String[] { "ORG_ID" }, 2));
		sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"),true));
		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		if (doWO.containsTable("SiteDefinition")) {		
			return doWO.size("SiteDefinition");
		}
		return 0;
	}
        /**
         * Lists CAL-tracked licenses whose INSTALLATIONSCOUNT is null, as "softwareId-siteId"
         * strings. On any failure it sets the counter to -1, prints the error and returns whatever
         * was collected before the failure, possibly an empty list.
         */
        private List getUnlimitedCALPurchasedSite() throws Exception{
                 List unlimitedCALSoftwares = new ArrayList();
                 Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
                                                        // The SQL text goes through
                                                        // MDHSettings.updateHelpdeskCriteriaForReport, and
                                                        // the executed statement is whatever that call
                                                        // returns.
                                                        rs = stmt.executeQuery(MDHSettings.getInstance()
					.updateHelpdeskCriteriaForReport("select SOFTWAREID, " +
                                                                                                "resl.SITEID from SoftwareLicenses sl LEFT JOIN Resources res " +
                                                                                                "ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN ResourceLocation resl" +
                                                                                                " ON res.RESOURCEID = resl.RESOURCEID LEFT JOIN ComponentDefinitionSoftware cds" +
                                                                                                " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN " +
                                                                                                "SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID" +
                                                                                                " LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
                                                                                                "WHERE sct.TRACKBY = 'CAL' AND INSTALLATIONSCOUNT IS NULL"));

                                                       while(rs.next()){

                                                             // ResultSet.getLong returns 0 for SQL NULL. A
                                                             // license with no location row therefore produces a
                                                             // key such as "42-0", not "42--1".
                                                             unlimitedCALSoftwares.add(rs.getLong(1)+"-"+rs.getLong(2));

                                                       }
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
                return unlimitedCALSoftwares;

        }
	
	/**
	 * Builds the per-site accumulators keyed "siteId-softwareId", then writes one
	 * SWComplianceBySite row per key. It then marks unlimited licenses and CAL counts with -1 and
	 * assigns compliance types by ordered SQL updates. siteCount must be above zero because it
	 * divides the map size. Query failures during data gathering propagate; failures after that
	 * set the counter to -1 and are swallowed.
	 */
	public void updateSoftwareComplianceForSite(Long[] softwareIds, Integer siteCount)
			throws Exception {
		logger.log(Level.INFO,"SITE BASED COMPLIANCE STARTED");

		/**
		 * Multiple tables are joined to calculate installations, allocated and licensed details per site.
		 * 1.PURCHASED -> Licenses purchased for the software under the site.
		 * 2.INSTALLED + ALLOCATED -> Installations and license allocations of the software.
		 * 3.DIRECT_ALLOCATION -> Installations allocated directly to non-downgrade licenses.
		 * 4.ALLOCATED_OTHERS -> Installations allocated through downgrade licenses.
		 * 5.AVAILABLE -> [No.of license purchased] - [No.of direct allocated + No. of allocated to other]
		 */

		Map<String, SiteSoftwareDetails> details = getInstalledDetailsBySite(softwareIds);
		// The installed pass creates the map. Each later pass either fills one field of an
		// existing entry or adds a new entry for a site and software pair that has no
		// installations. So every pass must run after getInstalledDetailsBySite and receive the
		// map it returned.
		details = getPurchasedDetailsBySite(softwareIds, details);
		details = getDirectlyAllocatedInstallationBySite(softwareIds, details);
		details = getAllocatedDetailsBySite(softwareIds, details);
		details = getAllocatedToOtherDetailsBySite(softwareIds, details);
                details = getUsageDetailsBySite(softwareIds, details);
                details = getCALDetailsBySite(softwareIds, details);

		Connection conn = null;
		Statement stmt = null;
		try {
			DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
			String siteSoftware = null;
			String separator = "-";
			SiteSoftwareDetails softwareObj = null;

			/**
			 * For site based compliance progress shown based on software count.
			 */
			int progressTarget = details.size() / siteCount;
			// progressTarget is the number of entries per progress step. For example, 50 entries
			// over 5 sites gives 10, so the counter rises on entries 10, 20, 30, 40 and 50. When
			// there are fewer entries than sites the target is 0, and the counter rises on every
			// entry.
			int totalCount = 1;
			Long available = 0L;
                                    getAlreadyCalculatedSoftwares();
			Iterator it = details.keySet().iterator();
			while (it.hasNext()) {
				siteSoftware = (String) it.next();
				softwareObj = details.get(siteSoftware);

				// A null value is still counted toward progress so the step positions stay aligned
				// with the key order.
				if(softwareObj == null) {
					totalCount++;
					continue;
				}

				// AVAILABLE = purchased minus (direct allocations plus allocations through
				// downgrade licenses), clamped at 0. For example, 10 - (6 + 3) = 1, while 5 - (4 +
				// 3) = -2 is stored as 0. With no purchases AVAILABLE is 0 whatever the
				// allocations are.
				if (softwareObj.purchased > 0) {
					available = softwareObj.purchased - (softwareObj.directlyallocated + softwareObj.allocatedtoothers);
					available = available < 0 ? 0 : available;
				} else {
					available = 0L;
				}

				Row row = new Row("SWComplianceBySite");
				row.set("SOFTWAREID", softwareObj.softwareId);
				row.set("SITEID", (softwareObj.siteId == -1) ? null : softwareObj.siteId);
				row.set("INSTALLED", softwareObj.installed);
                                                                                       // License and CAL totals are written only for real
                                                                                       // sites. For the no-location bucket both are stored
                                                                                       // as 0 even if a CAL query filled that entry.
                                                                                       if(softwareObj.siteId >0){
                                                                                             row.set("TOTALSITELICENSES", softwareObj.purchased);
                                                                                             row.set("CALCOUNT", softwareObj.cal);
                                                                                       }else{
                                                                                             row.set("TOTALSITELICENSES", 0L);
                                                                                             row.set("CALCOUNT", 0L);
                                                                                       }
				row.set("ALLOCATED", softwareObj.allocated);
				row.set("AVAILABLE", available);
				row.set("ALLOCATEDTODOWNGRADESW", softwareObj.allocatedtoothers);
				row.set("FREQUENTLYUSED", softwareObj.frequentlyUsed);
				row.set("OCCASIONALLYUSED", softwareObj.occasionallyUsed);
				row.set("RARELYUSED", softwareObj.rarelyUsed);
				dObject.addRow(row);

				// progressTarget == 0 is tested first, so the modulo never divides by zero.
				if (progressTarget == 0 || ((totalCount % progressTarget) == 0)) {
					complianceCalculatedCount++;
				}
				totalCount++;
			}

			// Old rows are deleted before the new ones are added. With IDs given, only those
			// software rows are replaced. Otherwise every row with a non-null SOFTWAREID is
			// removed.
			if(softwareIds != null){
				DataAccessUtil.getInstance().delete(
						new Criteria(
								Column.getColumn("SWComplianceBySite","SOFTWAREID"), softwareIds,
								QueryConstants.IN));
			}else{
				DataAccessUtil
						.getInstance()
						.delete(new Criteria(Column
								.getColumn("SWComplianceBySite", "SOFTWAREID"),
								null, QueryConstants.NOT_EQUAL));
			}
			// All rows built above are inserted in one add of the accumulated DataObject.
			DataAccessUtil.getInstance().add(dObject);

			logger.log(Level.INFO,"UPDATING SITE BASED COMPLIANCE IN DATABASE.\n");
			// Null is passed here, so the list covers software with licenses lacking
			// INSTALLATIONSCOUNT across all software, not only this run's IDs. Matching rows get
			// TOTALSITELICENSES -1, which the compliance updates below treat as compliant and
			// exclude from under-licensed.
			List<Long> unlimitedLicensesPurchasedSoftwares = getUnlimitedPurchasedSoftwares(null);
			if (unlimitedLicensesPurchasedSoftwares.size() > 0) {
				UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
				update.setUpdateColumn("TOTALSITELICENSES", -1L);
				Criteria criteria = new Criteria(
						Column.getColumn("SWComplianceBySite", "SOFTWAREID"),
						unlimitedLicensesPurchasedSoftwares.toArray(),
						QueryConstants.IN);
				update.setCriteria(criteria);
				DataAccessUtil.getInstance().update(update);
			}
                                  
                                     // Entries are "softwareId-siteId" strings. Element 0 of the
                                     // split is parsed as the software ID for the update criteria,
                                     // and each entry issues its own UPDATE.
                                     List<String> unlimitedCALSoftwares = getUnlimitedCALPurchasedSite();
			for(String tmp : unlimitedCALSoftwares){
                                   String[] softwareAndSiteIds = tmp.split("-");
				UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
				update.setUpdateColumn("CALCOUNT", -1L);
				Criteria criteria = new Criteria(
						Column.getColumn("SWComplianceBySite", "SOFTWAREID"),
						Long.parseLong(softwareAndSiteIds[0]), QueryConstants.EQUAL);
				update.setCriteria(criteria);
				DataAccessUtil.getInstance().update(update);
			}

			Long underLicensedId = null;
			Long overLicensedId = null;
			Long compliantId = null;

			/**
			 * Get the compliance status ID from software compliance type table
			 */
			dObject = DataAccessUtil.getInstance().get("SWComplianceType",
					(Criteria) null);
			// The three type IDs are looked up by their COMPLIANCETYPE text. A missing type leaves
			// its variable null, which is then concatenated into the SQL below as the word null.
			if (dObject.containsTable("SWComplianceType")) {
				Row tempRow = null;
				String complianceType = null;
				Iterator it1 = dObject.getRows("SWComplianceType");
				while (it1.hasNext()) {
					tempRow = (Row) it1.next();
					complianceType = (String) tempRow.get("COMPLIANCETYPE");
					if ("Compliant".equals(complianceType)) {
						compliantId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
					} else if ("Under Licensed".equals(complianceType)) {
						underLicensedId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
					} else if ("Over Licensed".equals(complianceType)) {
						overLicensedId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
					}
				}
			}

			// Every status update below is limited to software whose SoftwareType has
			// ENABLESOFTWARECOMPLIANCE='true', and also to this run's IDs when they are given.
			StringBuilder query = new StringBuilder("AND SOFTWAREID IN (SELECT sl.SOFTWAREID FROM SOFTWARELIST sl LEFT JOIN "
					+ "SOFTWARETYPE st ON sl.SOFTWARETYPEID = st.SOFTWARETYPEID WHERE st.ENABLESOFTWARECOMPLIANCE='true' ");

			// Arrays.toString gives "[3, 7]" for {3, 7}, and the substring strips the brackets to
			// "3, 7" for the IN list. For a null array it gives "null", but that text is only used
			// in the non-null branch.
			StringBuilder str = new StringBuilder(Arrays.toString(softwareIds));
			if (softwareIds != null){
				query.append("AND sl.SOFTWAREID IN (").append(str.substring(1, str.length()-1)).append("))");
			} else {
				query.append(")");
			}

			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			// The statements run in this order and later ones overwrite earlier ones on the same
			// row: unlimited, then fully allocated with nothing spare, then every installation
			// allocated with nothing spare, then spare licenses mean over licensed, then more
			// installs than allocations mean under licensed. Rows matching none of them keep the
			// type ID they were inserted with, which the insert above leaves unset.
			stmt.executeUpdate("update SWComplianceBySite SET AVAILABLE = 0 WHERE AVAILABLE < 0");
			stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = " + compliantId + " WHERE TOTALSITELICENSES = -1 " + query);
			stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = " + compliantId + " WHERE TOTALSITELICENSES = ALLOCATED AND AVAILABLE = 0 " + query);
			stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = " + compliantId + " WHERE INSTALLED = ALLOCATED AND AVAILABLE = 0 " + query);
			stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = " + overLicensedId + " WHERE AVAILABLE > 0 " + query);
			// Example: installed 8, allocated 5, licenses 5, available 0. The row is first set
			// compliant because licenses equal allocated, then this last update makes it Under
			// Licensed. Unlimited rows (TOTALSITELICENSES = -1) are left alone.
			stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = " + underLicensedId + " WHERE INSTALLED > ALLOCATED AND TOTALSITELICENSES != -1 " + query);
			// On success the counter ends at the site count, whatever value the per-entry
			// increments reached.
			complianceCalculatedCount = siteCount;

		} catch (Exception exp) {
			// Failures while writing or updating are printed and not rethrown. The driver only
			// sees the counter set to -1.
			complianceCalculatedCount = -1;
			exp.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		logger.log(Level.INFO,"SITE BASED COMPLIANCE COMPLETED");
	}

	/**
	 * Per-software accumulator for the overall pass. The Long fields start at 0, so a metric that
	 * no query returns for a software is written as 0.
	 */
	class SoftwareDetails {
		private Long softwareId = null;
		private Long purchased = 0L;
		private Long installed = 0L;
		private Long allocated = 0L;
		private Long directlyallocated = 0L;
		private Long allocatedtoothers = 0L;
		private Long frequentlyUsed = 0L;
		private Long occasionallyUsed = 0L;
		private Long rarelyUsed = 0L;
                                    /**
                                     * Sum of CAL license counts, where each CAL license with a
                                     * null count contributes -1; see getCALDetails.
                                     */
                                    private Long cal = 0L;
	}

	/**
	 * Per-site accumulator for the site pass. One instance exists per "siteId-softwareId" key;
	 * siteId is -1 for installations or licenses with no location row.
	 */
	class SiteSoftwareDetails {
		private Long siteId = null;
		private Long softwareId = null;
		private Long purchased = 0L;
		private Long installed = 0L;
		private Long allocated = 0L;
		private Long directlyallocated = 0L;
		private Long allocatedtoothers = 0L;
		private Long frequentlyUsed = 0L;
		private Long occasionallyUsed = 0L;
		private Long rarelyUsed = 0L;
                                    private Long cal = 0L;
		/**
		 * Prints only site, software and purchased, so the other metrics do not appear in log
		 * output.
		 */
		@Override
		public String toString() {
			return " siteId = "+siteId+", softwareId = "+softwareId+", purchased = "+purchased ;
		}
	}

	/**
	 * Get the installed software details
	 */
	private Map<Long, SoftwareDetails> getInstalledDetails(Long[] softwareIds)
			throws Exception {
		// Starts the overall map with installed counts, keyed by software ID in query order.
		// Non-suite installations on machines whose state is not Expired or Disposed are counted.
		// Afterwards, any requested software that got no group, or every software when IDs are
		// null, is added with installed 0.
		Map swDetails = new LinkedHashMap();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			try{
		        conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.createStatement();
				StringBuilder query = new StringBuilder("");
				if(softwareIds != null){

					query.append("select slist.SOFTWAREID , count(SOFTWAREINFOID) \"Installed\" from SoftwareList slist" +
							" LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID " +
							"LEFT JOIN SystemInfo sys on SoftwareInfo.workstationid = sys.workstationid " +
							"LEFT JOIN Resources res on res.resourceid = sys.workstationid " +
							"LEFT JOIN ResourceState state on res.resourcestateid = state.resourcestateid where ");
					// The left join from SoftwareList keeps software with no installations, where
					// count is 0. Software whose only installations sit on Expired or Disposed
					// machines fails both tests and yields no group, which is why the padding
					// below exists.
					query.append("(state.statedesc NOT IN ('Expired','Disposed') OR SoftwareInfo.SOFTWAREINFOID IS NULL) AND ");
					query.append("(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) AND ");
					query.append("slist.SOFTWAREID IN (").append(getSoftwareCriteria(softwareIds))
					.append(") GROUP BY slist.SOFTWAREID");

				}else{

					query.append("select slist.SOFTWAREID , count(SOFTWAREINFOID) \"Installed\" from SoftwareList slist" +
							" LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID " +
							"LEFT JOIN SystemInfo sys on SoftwareInfo.workstationid = sys.workstationid " +
							"LEFT JOIN Resources res on res.resourceid = sys.workstationid " +
							"LEFT JOIN ResourceState state on res.resourcestateid = state.resourcestateid where ");
					query.append("(state.statedesc NOT IN ('Expired','Disposed') OR SoftwareInfo.SOFTWAREINFOID IS NULL) AND ");
					query.append("(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL)" +
							" GROUP BY slist.SOFTWAREID");

				}
				
				// Each row creates a fresh entry, so this query must run before the merging
				// passes.
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(""+query));
				while (rs.next()) {
					SoftwareDetails softwareObj = new SoftwareDetails();
					softwareObj.softwareId = rs.getLong(1);
					softwareObj.installed = rs.getLong(2);
					swDetails.put(rs.getLong(1), softwareObj);
				}
			}finally{
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
			// With no IDs given, every SoftwareList ID is loaded so the padding below can cover
			// software the query dropped.
			if(softwareIds == null){
				DataObject allSoftwares = getAllSoftware();
				if(allSoftwares.containsTable("SoftwareList")){
					softwareIds = new Long[allSoftwares.size("SoftwareList")];
					int index = 0;
					Iterator it = allSoftwares.getRows("SoftwareList");
					while(it.hasNext()){
						softwareIds[index++] = (Long)((Row)it.next()).get("SOFTWAREID");
					}
				}
			}
			// Example: IDs {10, 12}, where 12 is installed only on a disposed machine. The query
			// returns only 10, the sizes differ, and 12 is added with installed 0.
			if (softwareIds != null && softwareIds.length != swDetails.size()) {
				for (Long softwareId : softwareIds) {
					if(!swDetails.containsKey(softwareId)){
						SoftwareDetails softwareObj = new SoftwareDetails();
						softwareObj.softwareId =softwareId;
						softwareObj.installed = 0L;
						swDetails.put(softwareId, softwareObj);
					}
				}
			}
			
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}
		return swDetails;
	}

	/**
	 * Fills purchased with SUM(INSTALLATIONSCOUNT) per software over licenses that are not
	 * CAL-tracked, not downgrade licenses, and not Disposed. Software with rows here but no entry
	 * in the map gets a new entry.
	 */
	private Map<Long, SoftwareDetails> getPurchasedDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails)
			throws Exception {

		Connection conn = null;
		Statement stmt = null; 
		ResultSet rs = null;
		try {

			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = null;
			// SUM skips null counts. When every matching count is null the sum is NULL and getLong
			// stores 0; such licenses are marked -1 later through getUnlimitedPurchasedSoftwares.
			if(softwareIds != null) {
				query = "select  cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) \"Purchased\" from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' " +
						"AND ls.STATUSNAME != 'Disposed' ) ) AND " 
						+ "cds.SOFTWAREID IN (" 
						+ getSoftwareCriteria(softwareIds) 
						+ ") GROUP by cds.SOFTWAREID";
			} else {
				query = "select  cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) \"Purchased\" from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' " +
						"AND ls.STATUSNAME != 'Disposed') ) GROUP by cds.SOFTWAREID";
			} 
			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			while (rs.next()) {
				// Merge rule shared by the overall passes: reuse the entry from earlier passes, or
				// create one for a software not seen yet, then overwrite only this pass's field.
				SoftwareDetails softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
				if (softwareObj == null) {
					softwareObj =new SoftwareDetails();
					softwareObj.softwareId =rs.getLong(1);
				}
				softwareObj.purchased = rs.getLong(2);
				swDetails.put(rs.getLong(1), softwareObj);
			}
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills directlyallocated with the number of installations whose LICENSEID is a license of
	 * this software that is not CAL-tracked and not a downgrade license. Both upgrade and plain
	 * licenses count.
	 */
	private Map<Long, SoftwareDetails> getDirectlyAllocatedInstallations(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails)
			throws Exception {

		Connection conn = null;
		Statement stmt = null; 
		ResultSet rs = null;
		try {

			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = null;
			if(softwareIds != null) {
				query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') " +
						"OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND " +
						"cds.SOFTWAREID IN (" 
						+getSoftwareCriteria(softwareIds)
						+ ") GROUP by cds.SOFTWAREID";
			} else {
				query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') " +
						"OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) GROUP by cds.SOFTWAREID";
			} 
			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			while (rs.next()) {
				SoftwareDetails softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
				if (softwareObj == null) {
					softwareObj =new SoftwareDetails();
					softwareObj.softwareId =rs.getLong(1);
				}
				softwareObj.directlyallocated = rs.getLong(2);
				swDetails.put(rs.getLong(1), softwareObj);
			}
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills allocated with the number of installations of the software that have any LICENSEID.
	 * Unlike the installed count, machine state, suite flag and license tracking type are not
	 * filtered here.
	 */
	private Map<Long, SoftwareDetails> getAllocatedDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception {

		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = null;
			if(softwareIds != null) {
				query = "select SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo " +
						"where LICENSEID IS NOT NULL AND SOFTWAREID IN (" 
						+ getSoftwareCriteria(softwareIds) +  ")" 
						+ " GROUP BY SoftwareInfo.SOFTWAREID";
			} else {
				query = "select SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo " +
						"where LICENSEID IS NOT NULL GROUP BY SoftwareInfo.SOFTWAREID";
			}
			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			while (rs.next()) {

				SoftwareDetails softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
				if (softwareObj == null) {
					softwareObj =new SoftwareDetails();
					softwareObj.softwareId =rs.getLong(1);
				}
				softwareObj.allocated = rs.getLong(2);
				swDetails.put(rs.getLong(1), softwareObj);
			}
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills allocatedtoothers with the number of installations whose license appears as
	 * DOWNGRADEDLICENSEID under a base license of this software in DowngradeLicenses. These are
	 * installations covered by the software's licenses through downgrade rights.
	 */
	private Map<Long, SoftwareDetails> getAllocatedToOtherDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails)
	throws Exception {

		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try {

			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = null;
			if(softwareIds != null) {
				query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID " +
						"LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') " +
						"OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND " +
						"cds.SOFTWAREID IN (" 
						+ getSoftwareCriteria(softwareIds) +  ")" 
						+ " GROUP by cds.SOFTWAREID";
			} else {
				query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds " 
						+ "LEFT JOIN Resources res ON res.COMPONENTID = cds.COMPONENTID " 
						+ "LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID " +
						"LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') " +
						"OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) GROUP by cds.SOFTWAREID";
			} 
			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			while (rs.next()) {

				SoftwareDetails softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
				if (softwareObj == null) {
					softwareObj =new SoftwareDetails();
					softwareObj.softwareId =rs.getLong(1);
				}
				softwareObj.allocatedtoothers = rs.getLong(2);
				swDetails.put(rs.getLong(1), softwareObj);
			}
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills the three usage counts per software from SWUsageInfo rows of non-suite installations.
	 * Machines in resource states 4 and 5 and the 'Not Known' usage type are excluded.
	 */
	private Map<Long, SoftwareDetails> getUsageDetails(Long[] softwareIds,Map<Long, SoftwareDetails> swDetails) throws Exception {


		Connection conn = null;
		Statement stmt = null; 
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			// Only these three type names are matched. Rows with any other name still create or
			// keep the entry but set no field.
			String rarelyUsed = "Rarely";
			String occasionallyUsed = "Occasionally";
			String frequentlyUsed = "Frequently";
			
			String query = null;
			if(softwareIds != null){
				query = "select SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo " +
						"LEFT JOIN SWUSAGETYPES on SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID " +
						"LEFT JOIN SoftwareInfo ON SWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID " +
						"LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID " +
						"LEFT JOIN SoftwareList slist ON SoftwareInfo.SOFTWAREID = slist.SOFTWAREID " +
						"where Resources.RESOURCESTATEID NOT IN (4,5) "
						+" AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SWUSAGETYPES.TYPENAME != 'Not Known' "
						+ "AND SoftwareInfo.SOFTWAREID IN (" 
						+ getSoftwareCriteria(softwareIds) +  ")"
						+" GROUP BY SWUSAGETYPES.TYPENAME, SoftwareInfo.SOFTWAREID";
			} else {
				query = "select SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo " +
						"LEFT JOIN SWUSAGETYPES on SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID " +
						"LEFT JOIN SoftwareInfo ON SWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID " +
						"LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID " +
						"LEFT JOIN SoftwareList slist ON SoftwareInfo.SOFTWAREID = slist.SOFTWAREID " +
						"where Resources.RESOURCESTATEID NOT IN (4,5) "
						+" AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SWUSAGETYPES.TYPENAME != 'Not Known'"
						+" GROUP BY SWUSAGETYPES.TYPENAME, SoftwareInfo.SOFTWAREID";
			} 

			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			SoftwareDetails softwareObj = null;
			String usage = null;
			while (rs.next()) {
				usage = rs.getString(1);
				softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(2));
				if (softwareObj == null) {
					softwareObj = new SoftwareDetails();
					softwareObj.softwareId =rs.getLong(2);
				}
				// Each result row holds one (usage type, software) group, so one software arrives
				// in up to three rows, and each row sets a different field of the same entry.
				if (frequentlyUsed.equals(usage)) {
					softwareObj.frequentlyUsed = rs.getLong(3);
				} else if (occasionallyUsed.equals(usage)) {
					softwareObj.occasionallyUsed = rs.getLong(3);
				} else if (rarelyUsed.equals(usage)) {
					softwareObj.rarelyUsed = rs.getLong(3);
				}
				swDetails.put(rs.getLong(2), softwareObj);
			}
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}
        
        /**
         * Fills cal with the summed counts of CAL-tracked licenses for each software.
         */
        private Map<Long, SoftwareDetails> getCALDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception{
                Connection conn = null;
		Statement stmt =null;;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = null;
			if(softwareIds != null) {
				// COALESCE turns each null count into -1 before summing. For example, counts 10, 5
				// and null give 14, and a single null gives -1. Unlimited CAL software is
				// overwritten with -1 afterwards anyway.
				query = "select  cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"WHERE sct.TRACKBY = 'CAL' AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds)+
						") GROUP BY cds.SOFTWAREID";
			} else {
                                                     query = "select  cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"WHERE sct.TRACKBY = 'CAL' GROUP BY cds.SOFTWAREID";
			} 
			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
                                   SoftwareDetails softwareObj = null;
			while (rs.next()) {
				softwareObj = (SoftwareDetails)swDetails.get(rs.getLong(1));
				if (softwareObj == null) {
					softwareObj = new SoftwareDetails();
					softwareObj.softwareId =rs.getLong(1);
				}
				softwareObj.cal = rs.getLong(2);
				swDetails.put(rs.getLong(1), softwareObj);
			}
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
        }

        /**
         * Returns the SOFTWAREID of every SWComplianceDetails row, in the order the data layer
         * returns them, or an empty list when the table has no rows.
         */
        public List<Long> getComplianceCalculatedSoftwareIds() throws Exception {

		List<Long> calculatedIds = new ArrayList<Long>();

		SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
		sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("SWComplianceDetails")){
			Iterator it = dObject.getRows("SWComplianceDetails");
			while(it.hasNext()){
				calculatedIds.add((Long)((Row)it.next()).get("SOFTWAREID"));
			}
		}
		return calculatedIds;
	}
	
	/**
	 * Reads every SoftwareList row with no criteria.
	 */
	private DataObject getAllSoftware() throws Exception {
		return DataAccessUtil.getInstance().get("SoftwareList", (Criteria)null);
	}

	/**
	 * Builds the overall accumulators through seven queries and replaces the SWComplianceDetails
	 * rows for the IDs, or all rows when null. It then marks licenses and CAL counts lacking
	 * INSTALLATIONSCOUNT with -1 and assigns compliance types. Exceptions from the gathering
	 * queries propagate after those methods set the counter to -1; later exceptions are printed
	 * and rethrown.
	 */
	public void updateOverallSoftwareCompliance(Long[] softwareIds) throws Exception {
		logger.log(Level.INFO,"STARTED SW OVERALL COMPLIANCE ");

		/**
		 * Multiple tables are joined to calculate installations, allocated and licensed details.
		 * 1.PURCHASED -> Licenses purchased for the software under all sites.
		 * 2.INSTALLED + ALLOCATED -> Installations and license allocations of the software.
		 * 3.DIRECT_ALLOCATION -> Installations allocated directly to non-downgrade licenses.
		 * 4.ALLOCATED_OTHERS -> Installations allocated through downgrade licenses.
		 * 5.AVAILABLE -> [No.of license purchased] - [No.of direct allocated + No. of allocated to other]
		 */

		Map<Long, SoftwareDetails> details = getInstalledDetails(softwareIds);
		// Each pass takes the map returned by the previous one, so the installed pass must run
		// first to create it.
		details = getPurchasedDetails(softwareIds, details);
		details = getDirectlyAllocatedInstallations(softwareIds, details);
		details = getAllocatedDetails(softwareIds, details);
		details = getAllocatedToOtherDetails(softwareIds, details);
		details = getUsageDetails(softwareIds, details);
		details = getCALDetails(softwareIds, details);

		try {

			DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
			Long swId =null;
			Long available = 0L;
			SoftwareDetails softwareObj = null;
			Criteria softwareCriteria = null;
			// Rows are written only for software present in SoftwareList, restricted to the IDs
			// when given. Accumulator entries for IDs missing from SoftwareList are never written.
			if(softwareIds != null){
				softwareCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds,QueryConstants.IN);
			}
			DataObject allSoftwares = AssetUtil.getInstance().getAllSoftware(softwareCriteria);
			Iterator it = allSoftwares.getRows("SoftwareList");
			while(it.hasNext()){
				swId = (Long)((Row)it.next()).get("SOFTWAREID");
				softwareObj = details.get(swId);

				// A listed software with no accumulator entry gets no row but still counts toward
				// progress.
				if(softwareObj == null ){
					complianceCalculatedCount++;
					continue;
				}
				// Same AVAILABLE rule as the site pass. For example, purchased 20 with 12 direct
				// and 5 through downgrades gives 3, while a shortfall is clamped to 0.
				if(softwareObj.purchased > 0 ){
					available = softwareObj.purchased - (softwareObj.directlyallocated + softwareObj.allocatedtoothers);
					available = available < 0 ? 0 : available;
				}else{
					available = 0L;
				}

				Row row = new Row("SWComplianceDetails");
				row.set("SOFTWAREID", swId );
				row.set("INSTALLED", softwareObj.installed);
				row.set("PURCHASED", softwareObj.purchased);
				row.set("ALLOCATED", softwareObj.allocated);
				row.set("AVAILABLE", available);
				row.set("ALLOCATEDTODOWNGRADESW",softwareObj.allocatedtoothers);
				row.set("FREQUENTLYUSED", softwareObj.frequentlyUsed);
				row.set("OCCASIONALLYUSED", softwareObj.occasionallyUsed);
				row.set("RARELYUSED", softwareObj.rarelyUsed);
                                                                                                row.set("CALCOUNT", softwareObj.cal);
				dObject.addRow(row);
				complianceCalculatedCount++;
			}
			// The loop added one per listed software. Taking one back here and adding it again
			// after updateComplianceType means the last unit is counted only after the deletes,
			// inserts and status updates succeed.
			complianceCalculatedCount--;

			// Delete-then-add replaces the rows. With a null array, every row with a non-null
			// SOFTWAREID is removed before the new set is inserted.
			if(softwareIds != null){
				DataAccessUtil.getInstance().delete(
						new Criteria(
								Column.getColumn("SWComplianceDetails","SOFTWAREID"), softwareIds,
								QueryConstants.IN));
			}else{
				DataAccessUtil
				.getInstance()
				.delete(
						new Criteria(Column
								.getColumn("SWComplianceDetails", "SOFTWAREID"),
								null, QueryConstants.NOT_EQUAL));
			}
			DataAccessUtil.getInstance().add(dObject);

			// Software that has a non-CAL license with a null INSTALLATIONSCOUNT gets PURCHASED
			// -1, overwriting the sum stored above. updateComplianceType treats -1 as compliant.
			List<Long> unlimitedLicensesPurchasedSoftwares = getUnlimitedPurchasedSoftwares(softwareIds);
			if(unlimitedLicensesPurchasedSoftwares.size() > 0 ){
				UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
				update.setUpdateColumn("PURCHASED", -1L);
				update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"),unlimitedLicensesPurchasedSoftwares.toArray(),QueryConstants.IN));
				DataAccessUtil.getInstance().update(update);
			}
			
			// Software that has a CAL-tracked license with a null count gets CALCOUNT -1,
			// overwriting the COALESCE sum.
			List<Long> unlimitedCALSoftwares = getUnlimitedCALPurchasedSoftwares(softwareIds);
			if(unlimitedCALSoftwares.size() > 0 ){
				UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
				update.setUpdateColumn("CALCOUNT", -1L);
				update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"),unlimitedCALSoftwares.toArray(),QueryConstants.IN));
				DataAccessUtil.getInstance().update(update);
			}

			// Must run after the -1 markers are written, since its first and last updates test
			// PURCHASED = -1.
			updateComplianceType(softwareIds);

			complianceCalculatedCount++;
		} catch (Exception exp) {
			exp.printStackTrace();
			throw exp;
		}
		logger.log(Level.INFO,"COMPLETED SW OVERALL COMPLIANCE ");
	}

	/**
	 * For each software with a positive suite scan rule value, fetches the workstations the
	 * repository matches to that rule. It removes those whose suite is already discovered and
	 * marks the rest through SoftwareUtil.updateAsSuiteInstallation. A null rule map, from a
	 * missing table or a fetch failure, skips everything.
	 */
	public void applySuiteScanRule(Long[] softwareIds) throws Exception {
		Map<Long, Long> scanRules = fetchAutomaticSuiteScanEnabledSoftwares(softwareIds);

		if (scanRules != null) {
			Long softwareId = null;
			Long ruleValue = null;
			Iterator it = scanRules.keySet().iterator();
			while(it.hasNext()) {
				softwareId = (Long)it.next();
				ruleValue = (Long)scanRules.get(softwareId);
				List<Long> workstationList = getMatchedSuiteInstallations(softwareId,ruleValue);
				if(workstationList != null) {
					/** Remove already discovered suite installation **/
					List<Long> alreadyDiscovered = new ArrayList<Long>();					
					for (Long workstationId : workstationList) {
						// Already-discovered workstations are collected first and removed in a
						// second loop, so the list is not modified while it is being iterated.
						if (new SoftwareRepository().isSuiteAlreadyDiscovered(softwareId,workstationId)) {
							alreadyDiscovered.add(workstationId);
						}
					}
					for (Long workstationId : alreadyDiscovered) {
						// workstationId is a Long, so this calls remove(Object) and drops the
						// first equal element, not the element at that index.
						workstationList.remove(workstationId);
					}
					
					if (workstationList.size() > 0) {
						Long[] workstationIds = new Long[workstationList.size()];
						int index = 0;
						for (Long workstationId : workstationList) {
							workstationIds[index++] = workstationId;
						}
						// Called once per software with all remaining workstations, and only when
						// at least one remains.
						new SoftwareUtil().updateAsSuiteInstallation(softwareId, workstationIds);
					}
				}
			}
		}
	}
	
	/**
	 * Maps software ID to rule value for each SuiteScanRule row with RULEVALUE above 0, in row
	 * order. It returns null when the rules have no SuiteScanRule table or the fetch fails;
	 * failures are logged, not rethrown.
	 */
	private Map<Long, Long> fetchAutomaticSuiteScanEnabledSoftwares(Long[] softwareIds) throws Exception {
		Map<Long, Long> softwareRuleValues = null;
		try {
			DataObject dObject = CommonAssetUtil.getInstance().getSuiteScanRules();
			if (dObject.containsTable("SuiteScanRule")) {
				softwareRuleValues = new LinkedHashMap<Long, Long>(dObject.size("SuiteScanRule"));
				Row row = null;
				Iterator it = dObject.getRows("SuiteScanRule");
				while(it.hasNext()) {
					row = (Row)it.next();
					// The unboxing compare throws if RULEVALUE is null, which the catch turns into
					// a logged failure and, if it happens before any put, an empty map.
					if ((Long)row.get("RULEVALUE") > 0) {
						softwareRuleValues.put((Long)row.get("SOFTWAREID"), (Long)row.get("RULEVALUE"));
					}
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.INFO,"Exception while fetching automatic suite scan enabled software list : "+exp.getMessage());
		}
		return softwareRuleValues;
	}

	/**
	 *  Site Based Compliance Related Methods
	 */

	private Map<String, SiteSoftwareDetails> getInstalledDetailsBySite(Long[] softwareIds) throws Exception {
		// Starts the site map from SoftwareInfo, so unlike the overall pass only software with at
		// least one counted installation gets an entry. The site comes from the workstation's
		// ResourceLocation, with -1 when the workstation has none.
		Map<String,SiteSoftwareDetails> swDetails = new LinkedHashMap<String,SiteSoftwareDetails>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			StringBuilder query = new StringBuilder("");
			query.append("select COALESCE(ResourceLocation.SITEID, -1), SoftwareInfo.SOFTWAREID \"SOFTWAREID\", count(SOFTWAREINFOID) \"Installed\" from SoftwareInfo " +
					"LEFT JOIN ResourceLocation ON SoftwareInfo.WORKSTATIONID = ResourceLocation.RESOURCEID " +
					"LEFT JOIN SystemInfo sys on SoftwareInfo.workstationid = sys.workstationid " +
					"LEFT JOIN Resources res on res.resourceid = sys.workstationid " +
					"LEFT JOIN ResourceState state on res.resourcestateid = state.resourcestateid where ");
			// Installations are kept when the machine state is not Expired or Disposed, or when
			// the installation has no workstation at all.
			query.append("(state.statedesc NOT IN ('Expired','Disposed') OR SoftwareInfo.WORKSTATIONID IS NULL) AND ");
			query.append("(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) ");
			if(softwareIds != null){
				query.append("AND SoftwareInfo.SOFTWAREID IN (").append(getSoftwareCriteria(softwareIds)).append(") ");
			}
			query.append(" GROUP BY ResourceLocation.SITEID, SoftwareInfo.SOFTWAREID");
			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(""+query));
			String sep = "-";
			while (rs.next()) {
				SiteSoftwareDetails softwareObj = new SiteSoftwareDetails();
				softwareObj.siteId = rs.getLong(1);
				softwareObj.softwareId = rs.getLong(2);
				softwareObj.installed = rs.getLong(3);
				// Keys join site and software with a hyphen: site 3 and software 42 give "3-42",
				// and no location gives "-1-42". Every later site pass must build keys exactly
				// this way to hit the same entry.
				swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
			}
		}catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}
		finally
		{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills purchased per site from the location of the license resource, not of any workstation.
	 * Only non-CAL, non-downgrade, non-Disposed licenses with a non-null INSTALLATIONSCOUNT are
	 * summed.
	 */
	private Map<String, SiteSoftwareDetails> getPurchasedDetailsBySite(
			Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails)throws Exception {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			if (softwareIds != null) {
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select " +
						" COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) from ComponentDefinitionSoftware cds" +
						" LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses" +
						" sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt " +
						"ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) AND INSTALLATIONSCOUNT IS NOT NULL AND cds.SOFTWAREID IN (" +
						getSoftwareCriteria(softwareIds) + ") GROUP BY cds.SOFTWAREID" +
						", ResourceLocation.SITEID"));
			}else{
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select " +
						" COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) from ComponentDefinitionSoftware cds" +
						" LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses" +
						" sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt " +
						"ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) AND INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID" +
						", ResourceLocation.SITEID"));
			}
			SiteSoftwareDetails softwareObj = null;
			String sep = "-";
			while (rs.next()) {
				softwareObj = (SiteSoftwareDetails)swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
				if (softwareObj == null) {
					softwareObj = new SiteSoftwareDetails();
					softwareObj.siteId = rs.getLong(1);
					softwareObj.softwareId = rs.getLong(2);
				}
				// Sums for licenses with no location are dropped. An entry created just above for
				// such a key is not stored.
				if(softwareObj.siteId == -1){
					continue;
				}
				softwareObj.purchased = rs.getLong(3);
				swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
			}
		}catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}
		finally
		{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills directlyallocated per site. Installations are grouped by the location of the license
	 * they point to, with the same license filters as the overall pass plus a non-null
	 * INSTALLATIONSCOUNT.
	 */
	private Map<String, SiteSoftwareDetails> getDirectlyAllocatedInstallationBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails)throws Exception {

		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			if(softwareIds != null){
				rs = stmt.executeQuery (MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select  " +
						"COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID " +
						"LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') " +
						"OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL AND cds.SOFTWAREID IN (" 
						+ getSoftwareCriteria(softwareIds)  
						+ ") GROUP BY cds.SOFTWAREID" +
								", ResourceLocation.SITEID"));
			}else{
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID," +
						" count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds" +
						" LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl" +
						" ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID " +
						"= slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN ResourceLocation" +
						" ON res.RESOURCEID = ResourceLocation.RESOURCEID LEFT JOIN SoftwareInfo ON sl.RESOURCEID = " +
						"SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' " +
						"AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE" +
						" = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID" +
								", ResourceLocation.SITEID"));
			}
			SiteSoftwareDetails softwareObj = null;
			String sep = "-";
			while (rs.next()) {
				softwareObj = (SiteSoftwareDetails)swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
				if (softwareObj == null) {
					softwareObj = new SiteSoftwareDetails();
					softwareObj.siteId = rs.getLong(1);
					softwareObj.softwareId = rs.getLong(2);
				}
				// Allocations under licenses with no location are skipped, as in the purchased
				// pass.
				if(softwareObj.siteId == -1){
					continue;
				}
				softwareObj.directlyallocated = rs.getLong(3);
				swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
			}
		}catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}
		finally
		{

			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills allocated per site with the count of licensed installations of each software,
	 * including the no-location bucket -1.
	 */
	private Map<String, SiteSoftwareDetails> getAllocatedDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails)throws Exception {


		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			if(softwareIds != null){
				// The site here is the installation's workstation location, while the license
				// passes use the license's location. A key can therefore gain allocations without
				// purchases, or the other way round.
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(ResourceLocation.SITEID, -1), SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo" +
						" LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID" +
						" LEFT JOIN ResourceLocation ON Resources.RESOURCEID = ResourceLocation.RESOURCEID" +
						" where LICENSEID IS NOT NULL AND SoftwareInfo.SOFTWAREID IN (" + 
						getSoftwareCriteria(softwareIds) + 
						") GROUP BY ResourceLocation.SITEID, SoftwareInfo.SOFTWAREID"));
			}else{
				rs =stmt.executeQuery (MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(ResourceLocation.SITEID, -1), SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo" +
						" LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID" +
						" LEFT JOIN ResourceLocation ON Resources.RESOURCEID = ResourceLocation.RESOURCEID" +
						" where LICENSEID IS NOT NULL GROUP BY ResourceLocation.SITEID, SoftwareInfo.SOFTWAREID"));
			}
			SiteSoftwareDetails softwareObj = null;
			String sep = "-";
			while (rs.next()) {
				softwareObj = (SiteSoftwareDetails)swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
				if (softwareObj == null) {
					softwareObj = new SiteSoftwareDetails();
					softwareObj.siteId = rs.getLong(1);
					softwareObj.softwareId = rs.getLong(2);
				}
				softwareObj.allocated = rs.getLong(3);
				swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
			}
		}catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}finally{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}


	/**
	 * Fills allocatedtoothers per site from installations on downgraded licenses linked to a base
	 * license of the software, grouped by the base license's location. Entries for site -1 are
	 * kept here, unlike the purchased and direct passes.
	 */
	private Map<String, SiteSoftwareDetails> getAllocatedToOtherDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {
		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = null;
			if(softwareIds != null){
				query = "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " +
						"ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID " +
						"LEFT JOIN DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID " +
						"LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR " +
						"(sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL AND " +
						"cds.SOFTWAREID IN (" 
						+ getSoftwareCriteria(softwareIds)  
						+ ") GROUP BY cds.SOFTWAREID" +
								", ResourceLocation.SITEID";
			} else {
				query = "select  COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds " +
						"LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl " +
						"ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID " +
						"LEFT JOIN DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID " +
						"LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID " +
						"WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') " +
						"OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND " +
						"INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID" +
						", ResourceLocation.SITEID";
			}
			rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			String sep = "-";
			SiteSoftwareDetails softwareObj = null;
			while (rs.next()) {
				softwareObj = (SiteSoftwareDetails)swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
				if (softwareObj == null) {
					softwareObj = new SiteSoftwareDetails();
					softwareObj.siteId = rs.getLong(1);
					softwareObj.softwareId = rs.getLong(2);
				}
				softwareObj.allocatedtoothers = rs.getLong(3);
				swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
			}
		}catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}finally{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}

	/**
	 * Fills the three usage counts per site with the same filters as the overall usage pass. The
	 * site comes from the installation's workstation location.
	 */
	private Map<String, SiteSoftwareDetails> getUsageDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails)throws Exception {

		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String rarelyUsed = "Rarely";
			String occasionallyUsed = "Occasionally";
			String frequentlyUsed = "Frequently";

			if(softwareIds != null){
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(ResourceLocation.SITEID,-1),SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE," +
						" sgm.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo LEFT JOIN SWUSAGETYPES on " +
						"SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID LEFT JOIN SoftwareInfo " +
						"ON SWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID LEFT JOIN " +
						"Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN " +
						"ResourceLocation ON Resources.RESOURCEID = ResourceLocation.RESOURCEID LEFT " +
						"JOIN SoftwareList sgm ON SoftwareInfo.SOFTWAREID = sgm.SOFTWAREID where " +
						"Resources.RESOURCESTATEID NOT IN (4,5)  AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND " +
						"SWUSAGETYPES.TYPENAME != 'Not Known' AND sgm.SOFTWAREID IN("
						+ getSoftwareCriteria(softwareIds)  
						+") GROUP BY ResourceLocation.SITEID, SWUSAGETYPES.TYPENAME, sgm.SOFTWAREID"));
			}else{
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(ResourceLocation.SITEID,-1),SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE," +
						" sgm.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo LEFT JOIN SWUSAGETYPES on " +
						"SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID LEFT JOIN SoftwareInfo " +
						"ON SWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID LEFT JOIN " +
						"Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN " +
						"ResourceLocation ON Resources.RESOURCEID = ResourceLocation.RESOURCEID LEFT " +
						"JOIN SoftwareList sgm ON SoftwareInfo.SOFTWAREID = sgm.SOFTWAREID where " +
						"Resources.RESOURCESTATEID NOT IN (4,5)  AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND " +
						"SWUSAGETYPES.TYPENAME != 'Not Known' GROUP BY ResourceLocation.SITEID, SWUSAGETYPES.TYPENAME, sgm.SOFTWAREID"));
			}

			SiteSoftwareDetails softwareObj = null;
			String usage = null;
			String sep = "-";
			while (rs.next()) {

				usage = rs.getString(2);
				// Column order differs from the other site passes: the software ID is column 3 and
				// the count is column 4.
				softwareObj = (SiteSoftwareDetails)swDetails.get(rs.getLong(1)+sep+rs.getLong(3));
				if (softwareObj == null) {
					softwareObj = new SiteSoftwareDetails();
					softwareObj.siteId = rs.getLong(1);
					softwareObj.softwareId =rs.getLong(3);
				}
				if (frequentlyUsed.equals(usage)) {
					softwareObj.frequentlyUsed = rs.getLong(4);
				} else if (occasionallyUsed.equals(usage)) {
					softwareObj.occasionallyUsed = rs.getLong(4);
				} else if (rarelyUsed.equals(usage)) {
					softwareObj.rarelyUsed = rs.getLong(4);
				}
				swDetails.put(rs.getLong(1)+sep+rs.getLong(3), softwareObj);

			}
		}catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}finally{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}
        
        /**
         * Fills cal per site with the COALESCE sum of CAL license counts, grouped by the license
         * resource's location. The site -1 bucket is kept, but the writer stores 0 for it.
         */
        private Map<String, SiteSoftwareDetails> getCALDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception {

		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			if(softwareIds != null){
				// For example, at site 2 with CAL counts 25 and null, key "2-x" gets 24.
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, " +
						"SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"WHERE sct.TRACKBY = 'CAL' AND cds.SOFTWAREID IN (" 
						+ getSoftwareCriteria(softwareIds) 
						+") GROUP BY ResourceLocation.SITEID, cds.SOFTWAREID"));
			} else {
				rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(ResourceLocation.SITEID, -1), cds.SOFTWAREID, " +
						"SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID " +
						"LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID " +
						"LEFT JOIN ResourceLocation ON res.RESOURCEID = ResourceLocation.RESOURCEID " +
						"LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID " +
						"LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID " +
						"WHERE sct.TRACKBY = 'CAL' GROUP BY ResourceLocation.SITEID, cds.SOFTWAREID"));
			}
			String sep = "-";
			SiteSoftwareDetails softwareObj = null;
			while (rs.next()) {
				softwareObj = (SiteSoftwareDetails)swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
				if (softwareObj == null) {
					softwareObj = new SiteSoftwareDetails();
					softwareObj.siteId = rs.getLong(1);
					softwareObj.softwareId = rs.getLong(2);
				}
				softwareObj.cal = rs.getLong(3);
				swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
			}
		}catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}finally{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return swDetails;
	}


	/**
	 * Returns "siteId-softwareId" keys for every stored SWComplianceBySite row, with a null SITEID
	 * written as -1, matching the keys the site passes build.
	 */
	private List getAlreadyCalculatedSoftwares() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
		sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));		
		sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SITEID"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		String separator = "-";
		List list = new ArrayList();
		if(dObject.containsTable("SWComplianceBySite")){
			Row row=null;
			Iterator it = dObject.getRows("SWComplianceBySite");
			while(it.hasNext()){
				row = (Row)it.next();				
				list.add((row.get("SITEID") == null ? -1L: row.get("SITEID"))+separator+row.get("SOFTWAREID"));
			}
		}
		return list;
	}

	/**
	 * Delegates to a new SoftwareRepository. On failure it sets the counter to -1 and rethrows, so
	 * applySuiteScanRule and the driver see the exception.
	 */
	private List<Long> getMatchedSuiteInstallations(Long softwareId,Long ruleValue) throws Exception {
		try {
			return new SoftwareRepository().getMatchedSuiteInstallations(softwareId, ruleValue);
		}catch (Exception exp) {
			exp.printStackTrace();
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}
	}

	/**
	 * CAL-tracked variant; the result lists software IDs whose CAL licenses have a null count.
	 */
	private List getUnlimitedCALPurchasedSoftwares(Long[] softwareIds) throws Exception{
		return getUnlimitedPurchasedSoftwares(softwareIds,true );
	}
	
	/**
	 * Non-CAL variant; the result lists software IDs whose ordinary licenses have a null count.
	 */
	private List getUnlimitedPurchasedSoftwares(Long[] softwareIds) throws Exception{
		return getUnlimitedPurchasedSoftwares(softwareIds, false);
	}

	/**
	 * Collects SOFTWAREID from ComponentDefinitionSoftware rows linked to licenses whose
	 * INSTALLATIONSCOUNT is null, split by whether the tracking is CAL. fetchCAL is unboxed, so it
	 * must not be null. Failures are printed and the list gathered so far, possibly empty, is
	 * returned.
	 */
	private List getUnlimitedPurchasedSoftwares(Long[] softwareIds,Boolean fetchCAL) throws Exception{

		List unlimitedIds = new ArrayList();

		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
			String[] resourceId = {"RESOURCEID"}; 
			Join resources =new Join("SoftwareLicenses","Resources",resourceId,resourceId,1);
			query.addJoin(resources);

			String[] componentId ={"COMPONENTID"};
			Join cds = new Join("Resources","ComponentDefinitionSoftware",componentId,componentId,1);
			query.addJoin(cds);

			String[] licenseTypeId ={"LICENSETYPEID"};
			Join licenseTypes = new Join("SoftwareLicenses","SoftwareLicenseTypes",licenseTypeId,licenseTypeId,1);
			query.addJoin(licenseTypes);
			
			String[] trackById = {"TRACKBYID"};
			Join complianceTracking = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackById,trackById,1);
			query.addJoin(complianceTracking);

			Criteria criteria = null;
			// The TRACKBY test decides which kind of license is listed, so the CAL and non-CAL
			// markers never come from the same license.
			if(fetchCAL) {
				criteria = new Criteria(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL", QueryConstants.EQUAL);
			} else {
				criteria = new Criteria(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL", QueryConstants.NOT_EQUAL);
			}
			// Licenses with a null INSTALLATIONSCOUNT are the ones the callers mark with -1.
			criteria = criteria.and(Column.getColumn("SoftwareLicenses","INSTALLATIONSCOUNT"), null, QueryConstants.EQUAL);
			if(softwareIds != null){
				criteria = criteria.and(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareIds,QueryConstants.IN);
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if(dObject.containsTable("ComponentDefinitionSoftware")){
				Iterator it = dObject.getRows("ComponentDefinitionSoftware");
				while(it.hasNext()){
					unlimitedIds.add((Long)((Row)it.next()).get("SOFTWAREID"));
				}
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return unlimitedIds;
	}

	/**
	 * Sets SWCOMPLIANCETYPEID on SWComplianceDetails through five updates run in a fixed order,
	 * where a later match overwrites an earlier one. The order is: unlimited, then purchased equal
	 * to allocated with nothing spare, then installed equal to allocated with nothing spare, then
	 * spare licenses, then more installs than allocations on a non-unlimited row.
	 */
	private void updateComplianceType(Long[] softwareIds) throws Exception{

		/**
		 * Based on the compliance calculation updates the software compliance status.
		 */
		Long underLicensedId = null;
		Long overLicensedId = null;
		Long compliantId = null;

		/**
		 * Get the compliance status ID from software compliance type table
		 */
		DataObject dObject = DataAccessUtil.getInstance().get("SWComplianceType",(Criteria) null);
		if(dObject.containsTable("SWComplianceType")){
			Row tempRow = null;
			String complianceType = null;
			Iterator it = dObject.getRows("SWComplianceType");
			while(it.hasNext()){
				tempRow = (Row)it.next();
				complianceType = (String)tempRow.get("COMPLIANCETYPE");
				if("Compliant".equals(complianceType)){
					compliantId = (Long)tempRow.get("SWCOMPLIANCETYPEID");
				}else if("Under Licensed".equals(complianceType)){
					underLicensedId = (Long)tempRow.get("SWCOMPLIANCETYPEID");
				}else if("Over Licensed".equals(complianceType)){
					overLicensedId = (Long)tempRow.get("SWCOMPLIANCETYPEID");
				}
			}
		}
		// The subquery limits updates to software whose SoftwareType enables compliance, and also
		// to the given IDs when present. The criteria cri built from it is applied only when IDs
		// are given; with a null array the updates cover every SWComplianceDetails row.
		SelectQuery subQuery = new SelectQueryImpl(Table
				.getTable("SoftwareList"));
		subQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		Join join = new Join("SoftwareList", "SoftwareType", new String[] { "SOFTWARETYPEID" }, new String[] { "SOFTWARETYPEID" }, 1);
		subQuery.addJoin(join);
		Criteria enabledIds = new Criteria(Column.getColumn("SoftwareType","ENABLESOFTWARECOMPLIANCE"), true,QueryConstants.EQUAL);
		if (softwareIds != null) {
			enabledIds = enabledIds.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN));
		}
		subQuery.setCriteria(enabledIds);
		DerivedColumn swCondtlColumn = new DerivedColumn("SOFTWAREID",subQuery);
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails",	"SOFTWAREID"), swCondtlColumn, QueryConstants.IN);
		UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
		// PURCHASED = -1 is the unlimited marker written by updateOverallSoftwareCompliance.
		update.setUpdateColumn("SWCOMPLIANCETYPEID", compliantId);
		if(softwareIds != null){
			update.setCriteria(cri.and(new Criteria(
					Column.getColumn("SWComplianceDetails",
							"PURCHASED"), -1L, QueryConstants.EQUAL)));
		}else{
			update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails","PURCHASED"), -1L, QueryConstants.EQUAL));
		}

		DataAccessUtil.getInstance().update(update);
		update = new UpdateQueryImpl("SWComplianceDetails");
		update.setUpdateColumn("SWCOMPLIANCETYPEID", compliantId);

		// Example: purchased 5, allocated 5, available 0 gives Compliant here, unless a later
		// update matches the same row.
		Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails","PURCHASED"), Column.getColumn("SWComplianceDetails","ALLOCATED"),QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SWComplianceDetails","AVAILABLE"), 0L, QueryConstants.EQUAL);
		if(softwareIds != null){
			criteria = criteria.and(cri);
		}
		update.setCriteria(criteria);
		DataAccessUtil.getInstance().update(update);

		update = new UpdateQueryImpl("SWComplianceDetails");
		update.setUpdateColumn("SWCOMPLIANCETYPEID", compliantId);
		criteria = new Criteria(Column.getColumn("SWComplianceDetails","INSTALLED"), Column.getColumn("SWComplianceDetails","ALLOCATED"),QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SWComplianceDetails","AVAILABLE"), 0L, QueryConstants.EQUAL);
		if(softwareIds != null){
			criteria = criteria.and(cri);
		}
		update.setCriteria(criteria);
		DataAccessUtil.getInstance().update(update);


		update = new UpdateQueryImpl("SWComplianceDetails");
		// Any spare license turns the row Over Licensed, overwriting the compliant results above.
		update.setUpdateColumn("SWCOMPLIANCETYPEID", overLicensedId);
		criteria = new Criteria(Column.getColumn("SWComplianceDetails","AVAILABLE"), 0L, QueryConstants.GREATER_THAN);
		if(softwareIds != null){
			criteria = criteria.and(cri);
		}
		update.setCriteria(criteria);
		DataAccessUtil.getInstance().update(update);

		update = new UpdateQueryImpl("SWComplianceDetails");
		// Runs last, so it wins. Installed 8 with allocated 5 ends Under Licensed even if an
		// earlier update set it compliant or over licensed. Rows with PURCHASED -1 are excluded
		// and stay compliant.
		update.setUpdateColumn("SWCOMPLIANCETYPEID", underLicensedId);

		criteria = new Criteria(Column.getColumn("SWComplianceDetails","INSTALLED"), Column.getColumn("SWComplianceDetails","ALLOCATED"),QueryConstants.GREATER_THAN);
		criteria = criteria.and(Column.getColumn("SWComplianceDetails","PURCHASED"), -1L, QueryConstants.NOT_EQUAL);
		if(softwareIds != null){
			criteria = criteria.and(cri);
		}
		update.setCriteria(criteria);
		DataAccessUtil.getInstance().update(update);
	}


	/**
	 * Joins the IDs with commas for raw SQL IN lists, for example {3, 7, 9} gives "3,7,9". The
	 * array must not be null, since the loop dereferences it.
	 */
	private String getSoftwareCriteria(Long[] softwareIds) throws Exception{
		StringBuffer buffer = new StringBuffer();
		for(Long softwareId : softwareIds){
			if(buffer.length() > 0){
				buffer.append(","+softwareId);
			}else{
				buffer.append(softwareId);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Joins the expired computer IDs from ComplianceCalculationUtil with commas. Returns null when
	 * the list is empty or the lookup fails.
	 */
	private String getExpiredWSCriteria() {
		try {
			List<Long> expiredComputerList = ComplianceCalculationUtil.getInstance().getExpiredComputersList();
			if (expiredComputerList.size() <= 0) {
				return null;
			}
			StringBuffer buffer = new StringBuffer();
			for (Long softwareId : expiredComputerList) {
				if (buffer.length() > 0) {
					buffer.append("," + softwareId);
				} else {
					buffer.append(softwareId);
				}
			}
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * If there are any downgrade or upgrade relations for the given software(s),
	 * the related softwares are considered as well when calculating compliance.
	 */

                private List<Long> getSoftwareIdWithDowngradeUpgrade(Long[] softwareIds) throws Exception{
                    // Returns the given IDs plus every software on either end of a
                    // DowngradeLicenses row that names one of them. Related IDs come first in row
                    // order, then the given IDs not already present, with no duplicates.
                    List<Long> softwareList = new ArrayList<Long>();
                    try{
                             // One query matches rows where a given ID is either DOWNGRADEDFROM or
                             // DOWNGRADEDTO, so the widening follows relations in both directions
                             // but only one step deep.
                             Criteria downgradeCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareIds, QueryConstants.IN);
                             downgradeCri = downgradeCri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareIds, QueryConstants.IN));
                             DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses", downgradeCri);
                             if(dObject.containsTable("DowngradeLicenses")){
                                  List<Long> downgradeSoftware = new ArrayList<Long>();
                                  Iterator it = dObject.getRows("DowngradeLicenses");
                                  while(it.hasNext()){
                                        Row downgradeLsRow = (Row)it.next();
                                        Long downgradedToSoftwareId = (Long) downgradeLsRow.get("DOWNGRADEDTO");
                                        if(!softwareList.contains(downgradedToSoftwareId)){
                                             softwareList.add(downgradedToSoftwareId);
                                        }
                                        Long downgradedFromSoftwareId = (Long) downgradeLsRow.get("DOWNGRADEDFROM");
                                        if(!softwareList.contains(downgradedFromSoftwareId)){
                                             softwareList.add(downgradedFromSoftwareId);
                                        }
                                   }
                                  if(downgradeSoftware.size() >0){
                                        for(Long swId : softwareIds){
                                            downgradeSoftware.add(swId);
                                         }
                                         softwareIds = new Long[downgradeSoftware.size()];
                                         for(int i=0;i<downgradeSoftware.size();i++){
                                           softwareIds[i] = downgradeSoftware.get(i);
                                         }
                                 }
                            }  
                            // Appends the original IDs after the related ones. Example: {5} with
                            // rows 5→3 and 8→5 gives [3, 5, 8].
                            for(Long swId : softwareIds){
                                   if(!softwareList.contains(swId)){
                                        softwareList.add(swId);
                                   }
                            } 
                    }catch(Exception e){
                         // On failure the error is printed and the list built so far is returned,
                         // which may be empty. The driver then continues with an empty ID array,
                         // not null.
                         e.printStackTrace();
                    }
                    return softwareList;
      }

	/**
	 * Recomputes SoftwareLicenses.ALLOCATED in two rounds. First, each license gets the number of
	 * installations pointing at it, or 0 when none do. Then each base license that has downgraded
	 * licenses gets its own count plus theirs. Restricted to the given software's installations
	 * and non-CAL licenses when IDs are given.
	 */
	public void updateAllocatedDetails(Long[] softwareIds) throws Exception {
		logger.log(Level.INFO,"UPDATING ALLOCATED LICENSE DETAILS\n");

		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		// Groups installations by LICENSEID and counts them, giving one row per license in use,
		// with the helpdesk criteria applied by MDHSettings before the SQL is generated.
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count());
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null,	QueryConstants.NOT_EQUAL);
		if(softwareIds!= null){
			cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareIds,QueryConstants.IN);
		}
		query.setCriteria(cri);
		List groupColumns = new ArrayList(1);
		groupColumns.add(Column.getColumn("SoftwareInfo", "LICENSEID"));
		GroupByClause groupBy = new GroupByClause(groupColumns);
		query.setGroupByClause(groupBy);
		MDHSettings.getInstance().updateHelpdeskCriteria(query);

		String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
		Connection conn = null;
		Statement stmt =null;; 
		ResultSet rs = null;
		try {
			Map licenseDetails = new LinkedHashMap();
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				// Counts are kept as Integer, and the later sums cast back to Integer, so the map
				// must hold only Integer values.
				licenseDetails.put(rs.getLong(1), rs.getInt(2));
			}

			// Base licenses of any downgraded license in use are added with 0 if absent, so they
			// are present when their totals are summed below.
			DataObject downgradeDObj = DataAccessUtil.getInstance().get("DowngradeLicenses",
					new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseDetails.keySet().toArray(), QueryConstants.IN));

			if(downgradeDObj.containsTable("DowngradeLicenses")){
				Iterator itr = downgradeDObj.getRows("DowngradeLicenses");
				while(itr.hasNext()){
					Long baseLicenseId = (Long)((Row)itr.next()).get("BASELICENSEID");
					if(licenseDetails.get(baseLicenseId) == null){
						licenseDetails.put(baseLicenseId, 0);
					}
				}
			}
			// Every non-CAL license of the software is added with 0 if absent. This makes licenses
			// that lost all their installations get ALLOCATED reset to 0 instead of keeping an old
			// value.
			List<Long> swLicenseIds = getAllLicenseIds(softwareIds);
			if(swLicenseIds.size() > 0) {
				for (int index = 0; index < swLicenseIds.size(); index++) {
					if(licenseDetails.get(swLicenseIds.get(index)) == null){
						licenseDetails.put(swLicenseIds.get(index), 0);
					}
				}
			}
			if (licenseDetails.size() > 0) {
				Long licenseId = null;
				Iterator it = licenseDetails.keySet().iterator();
				while (it.hasNext()) {
					licenseId = (Long) it.next();
					// First round: every license in the map gets its own direct count.
					stmt.executeUpdate("UPDATE SoftwareLicenses SET ALLOCATED = " + licenseDetails.get(licenseId)
							+ " WHERE RESOURCEID = " + licenseId);
				}
				// Finds which of the licenses just written are base licenses with downgraded
				// licenses; each base ID is kept once.
				DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses",
						new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseDetails.keySet().toArray(), QueryConstants.IN));
				List<Long> baseLicenseIds = new ArrayList<Long>();
				if(dObject.containsTable("DowngradeLicenses")){
					Iterator itr = dObject.getRows("DowngradeLicenses");
					while(itr.hasNext()){
						Long baseLicenseId = (Long)((Row)itr.next()).get("BASELICENSEID");
						if(!baseLicenseIds.contains(baseLicenseId)){
							baseLicenseIds.add(baseLicenseId);
						}
					}
				}
				logger.log(Level.INFO,"\nBASE LICENSE IDS : "+baseLicenseIds);
				if(baseLicenseIds.size() > 0){
					Criteria criteria = null;
					Row rowObj = null;
					List<Long> downgradeLicenseIds = null;
					for(Long baseLicenseId :baseLicenseIds){
						criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, QueryConstants.EQUAL);
						downgradeLicenseIds = new ArrayList<Long>();
						Iterator itr = dObject.getRows("DowngradeLicenses",criteria);
						while(itr.hasNext()){
							downgradeLicenseIds.add((Long)((Row)itr.next()).get("DOWNGRADEDLICENSEID"));
						}
						// Second round overwrites the base license's count. Example: base 100 has
						// 2 direct installations, downgraded 201 has 3 and 202 is not in the map,
						// so ALLOCATED for 100 becomes 2 + 3 = 5.
						if(downgradeLicenseIds.size() > 0 && licenseDetails.get(baseLicenseId) != null){
							Integer allocatedCount = (Integer)licenseDetails.get(baseLicenseId);
							for(Long downgradeLicenseId :downgradeLicenseIds){
								if(licenseDetails.get(downgradeLicenseId) != null){
									allocatedCount = allocatedCount +  (Integer)licenseDetails.get(downgradeLicenseId);
								}
							}
							stmt.executeUpdate("UPDATE SoftwareLicenses SET ALLOCATED = " + allocatedCount
									+ " WHERE RESOURCEID = " + baseLicenseId);
						}
					}
				}
			}
		} catch (Exception exp) {
			complianceCalculatedCount = -1;
			exp.printStackTrace();
			throw exp;
		}finally{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	}

	/**
	 * Chooses which pending software to recalculate. With no scan running, every entry in the
	 * modified map is taken. During a scan, only entries idle for at least 60 seconds are taken.
	 * Software that appears as DOWNGRADEDTO for a chosen DOWNGRADEDFROM is then added. Returns
	 * null when nothing qualifies or on any failure.
	 */
	private Long[] getSoftwareIdsToCalculateCompliance(boolean isScanRunning) throws Exception {
		try {
			Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
			if (modifiedSoftwareIds == null || modifiedSoftwareIds.size() <= 0) {
				return null;
			}

			ArrayList frequentlyUsedSoftwareIds = new ArrayList();
			Long softwareId = null;
			DiscoverDetails dd = null;
			Long currentTime = System.currentTimeMillis();

			Iterator it = modifiedSoftwareIds.keySet().iterator();
			while(it.hasNext()) {
				softwareId = (Long)it.next();
				dd = (DiscoverDetails)modifiedSoftwareIds.get(softwareId);
				// Idle time is whole seconds, truncated by integer division. For example, now
				// 100,000 ms and last scan 45,000 ms give 55 s, which is skipped during a scan; a
				// last scan at 30,000 ms gives 70 s, which is taken.
				Long idleSeconds = ((currentTime - dd.lastScanTime) / 1000);
				if (!isScanRunning) {
					frequentlyUsedSoftwareIds.add(softwareId);
				} else if(isScanRunning && (idleSeconds >= 60)) {
					frequentlyUsedSoftwareIds.add(softwareId);
				}
			}
			if (frequentlyUsedSoftwareIds.size() <= 0) {
				return null;
			}

			// This widening follows only the DOWNGRADEDFROM to DOWNGRADEDTO direction. The driver
			// later widens in both directions.
			DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses",
					new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), frequentlyUsedSoftwareIds.toArray(), QueryConstants.IN));
			
			if(dObject.containsTable("DowngradeLicenses")){
				Iterator it1 = dObject.getRows("DowngradeLicenses");
				while(it1.hasNext()){
					softwareId = (Long) ((Row)it1.next()).get("DOWNGRADEDTO");
					if(!frequentlyUsedSoftwareIds.contains(softwareId)) {
						frequentlyUsedSoftwareIds.add(softwareId);		
					}
				}
			}

			Long[] softwareIds = new Long[frequentlyUsedSoftwareIds.size()];

			for (int i = 0; i < frequentlyUsedSoftwareIds.size(); i++) {
				softwareIds[i] = (Long)frequentlyUsedSoftwareIds.get(i);
			}
			return softwareIds;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

/**
 * Get all licenses added for the specific software IDs
 */

	private List<Long> getAllLicenseIds(Long[] softwareIds) throws Exception {
		// Returns the RESOURCEID of every SoftwareLicenses row linked to the software through
		// ComponentDefinitionSoftware and Resources, excluding CAL-tracked license types. It
		// covers all software when IDs are null, and returns an empty list when nothing matches.
		List<Long> swLicenseIds = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String[] componentId = { "COMPONENTID" };
		Join j1 = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
		selectQuery.addJoin(j1);
		String[] resourceId = { "RESOURCEID" };
		Join j2 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 2);
		selectQuery.addJoin(j2);
		String[] licenseTypeId = { "LICENSETYPEID" };
		Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
		selectQuery.addJoin(ltype);
		String[] installationTypeId = { "INSTALLATIONTYPEID" };
		Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
		selectQuery.addJoin(swtype);
		String[] trackId = { "TRACKBYID" };
		Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
		selectQuery.addJoin(join_swList);
		// CAL licenses are excluded so updateAllocatedDetails does not reset their ALLOCATED to 0.
		Criteria c = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.NOT_EQUAL);
		if(softwareIds!= null){
			c = c.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareIds, QueryConstants.IN);
		}
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));
		DataObject dObject = DataAccessUtil.getInstance().get(selectQuery);
		if (dObject != null && !dObject.isEmpty() && dObject.containsTable("SoftwareLicenses")) {
			Iterator it = dObject.getRows("SoftwareLicenses");
			while (it.hasNext()) {
				Row swLicenseRow = (Row) it.next();
				swLicenseIds.add((Long) swLicenseRow.get("RESOURCEID"));
			}
		}
		return swLicenseIds;
	}

}

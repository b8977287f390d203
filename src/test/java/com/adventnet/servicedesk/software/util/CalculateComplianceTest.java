/*
 * Seeds a small catalogue of software, workstations, sites and licences once, then runs
 * CalculateCompliance three times and reads back the rows it writes. Test 1 runs a full
 * calculation and checks the overall and per-site results. Test 2 queues two software ids in the
 * ComplianceCalculationUtil singleton and runs the pending-only calculation. Test 3 adds a suite
 * rule and calculates only the suite. The tests share both the database and that singleton, so
 * each relies on rows and list entries the earlier ones left. The row, values and run helpers each
 * open their own connection through RelationalAPI.
 */
package com.adventnet.servicedesk.software.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Software compliance on the seeded database: Office (1001) has 3 installations and 2 licences,
 * Editor (1002) 1 installation and 5 licences, Viewer (1003) 2 installations and an unlimited
 * licence. Sites North (3001) and South (3002); the licences stand at North.
 * The tests run in order, each on what the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CalculateComplianceTest
{
	@BeforeAll
	public static void data() throws Exception
	{
		run("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (3001, 'North'), (3002, 'South')");
		run("INSERT INTO SiteDefinition (SITEID) VALUES (3001), (3002)");
		run("INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME, SOFTWARETYPEID) VALUES (1001, 'Office', 1), (1002, 'Editor', 1), (1003, 'Viewer', 1), (1004, 'Office Suite', 1)");
		// ws4 is the only workstation with state 4, and it gets no ResourceLocation row below; ws1
		// and ws2 sit at North and ws3 at South.
		run("INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID) VALUES (2001, 'ws1', 1), (2002, 'ws2', 1), (2003, 'ws3', 1), (2004, 'ws4', 4)");
		run("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (2001, 'ws1'), (2002, 'ws2'), (2003, 'ws3'), (2004, 'ws4')");
		run("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (2001, 3001), (2002, 3001), (2003, 3002)");
		run("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (4001, 'Office licence'), (4002, 'Editor licence'), (4003, 'Viewer licence')");
		run("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (4001, 1001), (4002, 1002), (4003, 1003)");
		run("INSERT INTO SoftwareLicenseTypes (LICENSETYPEID, DISPLAYNAME, TRACKBYID, INSTALLATIONTYPEID) VALUES (7001, 'Individual', 1, 1)");
		// Licences are Resources rows whose component links to a software through
		// ComponentDefinitionSoftware, so lic1 to lic3 belong to Office, Editor and Viewer in
		// turn.
		run("INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, RESOURCESTATEID) VALUES (5001, 'lic1', 4001, 1), (5002, 'lic2', 4002, 1), (5003, 'lic3', 4003, 1)");
		run("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (5001, 3001), (5002, 3001), (5003, 3001)");
		// INSTALLATIONSCOUNT gives lic1 2 seats and lic2 5; the NULL on lic3 is what test 1
		// expects to come out as purchased -1.
		run("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID, STATUSID, INSTALLATIONSCOUNT) VALUES (5001, 7001, 1, 2), (5002, 7001, 1, 5), (5003, 7001, 1, NULL)");
		// ws4 is expired: its installation does not count
		run("INSERT INTO SoftwareInfo (SOFTWAREINFOID, SOFTWAREID, WORKSTATIONID, LICENSEID) VALUES (6001, 1001, 2001, 5001), (6002, 1001, 2002, 5001), (6003, 1001, 2003, NULL), "
				+ "(6004, 1002, 2001, 5002), (6005, 1003, 2002, 5003), (6006, 1003, 2003, 5003), (6007, 1001, 2004, NULL)");
	}

	@Test
	@Order(1)
	public void calculateWritesOverallAndSiteCompliance() throws Exception
	{
		// Office traced: installations 6001, 6002 and 6003 count but 6007 on ws4 does not, so
		// installed 3; purchased 2 from lic1; allocated 2 from the two rows holding LICENSEID
		// 5001; available 2 - 2 = 0; and 3 > 2 gives Under Licensed.
		new CalculateCompliance().calculate();

		// software id, installed, purchased, allocated, available, compliance
		assertEquals("1001 3 2 2 0 Under Licensed", overall(1001));
		// Editor: 1 installation on lic2's 5 seats gives allocated 1 and available 5 - 1 = 4.
		assertEquals("1002 1 5 1 4 Over Licensed", overall(1002));
		// unlimited licences are stored as -1 and are compliant
		assertEquals("1003 2 -1 2 0 Compliant", overall(1003));
		// ALLOCATED on the licence rows counts the installations that point at each one: 6001 and
		// 6002 for 5001, and 6005 and 6006 for 5003.
		assertEquals(List.of(2L, 2L), values("select ALLOCATED from SoftwareLicenses where RESOURCEID in (5001, 5003) order by RESOURCEID"));

		// per site: North holds the two Office licences, South has an unlicensed installation
		assertEquals("Compliant", site(1001, 3001));
		// South's only Office installation, 6003 on ws3, has no licence and no licence is located
		// there.
		assertEquals("Under Licensed", site(1001, 3002));
		// The running flag must be down once calculate returns.
		assertFalse(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning());
		// the progress counter ends at the site count; -1 tells of an error
		assertEquals(((Number) values("select count(*) from SiteDefinition").get(0)).intValue(), CalculateCompliance.complianceCalculatedCount);
	}

	@Test
	@Order(2)
	public void pendingSoftwareOfAScanIsCalculatedAndCleared() throws Exception
	{
		// Adds a second Editor installation on ws2 under lic2; later, test 3 also counts on this
		// row.
		run("INSERT INTO SoftwareInfo (SOFTWAREINFOID, SOFTWAREID, WORKSTATIONID, LICENSEID) VALUES (6010, 1002, 2002, 5002)");
		// A scan timestamp of 0 is old, so Editor is not held back, unlike Viewer on the next
		// call.
		ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(1002L, new DiscoverDetails(0L), true);
		// a scan still running on recently changed software holds it back
		ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(1003L, new DiscoverDetails(System.currentTimeMillis()), false);

		// Editor now: installed 2, allocated 2, available 5 - 2 = 3, still Over Licensed.
		new CalculateCompliance().calculate(true);

		assertEquals("1002 2 5 2 3 Over Licensed", overall(1002));
		assertFalse(ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().containsKey(1002L));
		assertTrue(ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().containsKey(1003L));
		// The pending table must be empty afterwards, even though Viewer stays in the in-memory
		// list.
		assertEquals(List.of(), values("select SOFTWAREID from CompliancePendingList"));
		// Clears the shared singleton list so the leftover Viewer entry reaches no later test.
		ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().clear();
	}

	@Test
	@Order(3)
	public void suiteScanRuleRecordsTheSuiteForGivenSoftware() throws Exception
	{
		// the suite counts on a workstation with at least 2 of its 2 components
		run("INSERT INTO SuiteSoftwares (SUITESOFTWAREID, SOFTWAREID) VALUES (1004, 1001), (1004, 1002)");
		// Office Suite needs 2 of its 2 components. ws1 has 6001 and 6004 and ws2 has 6002 and
		// 6010, while ws3 and ws4 hold only Office, so only ws1 and ws2 qualify.
		run("INSERT INTO SuiteScanRule (SOFTWAREID, RULEVALUE) VALUES (1004, 2)");

		new CalculateCompliance().calculate(new Long[] { 1004L });

		// Suite installations are written as new SoftwareInfo rows, one for each qualifying
		// workstation.
		assertEquals(List.of(2001L, 2002L), values("select WORKSTATIONID from SoftwareInfo where SOFTWAREID = 1004 order by 1"));
		// Only the component installations on qualifying workstations get flagged; 6003 and 6007
		// stay unflagged.
		assertEquals(List.of(6001L, 6002L, 6004L, 6010L), values("select SOFTWAREINFOID from SoftwareInfo where ISSUITEINSTALLATION = '1' order by 1"));
		assertEquals(2L, values("select INSTALLED from SWComplianceDetails where SOFTWAREID = 1004").get(0));
	}

	/**
	 * Returns the row as space-joined text. Through the LEFT JOIN, a missing compliance type shows
	 * up as the word null, because StringBuilder appends a null value that way.
	 */
	private static String overall(long softwareId) throws Exception
	{
		List<Object> row = row("select d.SOFTWAREID, d.INSTALLED, d.PURCHASED, d.ALLOCATED, d.AVAILABLE, t.COMPLIANCETYPE from SWComplianceDetails d"
				+ " LEFT JOIN SWComplianceType t ON d.SWCOMPLIANCETYPEID = t.SWCOMPLIANCETYPEID where d.SOFTWAREID = ?", softwareId);
		StringBuilder sb = new StringBuilder();
		for(Object value : row)
		{
			// Puts a separator before every value except the first.
			sb.append(sb.length() > 0 ? " " : "").append(value);
		}
		return sb.toString();
	}

	/**
	 * Reads the compliance type name for one software at one site; row fails the test if there is
	 * no such row.
	 */
	private static String site(long softwareId, long siteId) throws Exception
	{
		return (String) row("select t.COMPLIANCETYPE from SWComplianceBySite s LEFT JOIN SWComplianceType t ON s.SWCOMPLIANCETYPEID = t.SWCOMPLIANCETYPEID"
				+ " where s.SOFTWAREID = ? and s.SITEID = ?", softwareId, siteId).get(0);
	}

	/**
	 * Binds the parameters 1-based in the order given and returns only the first row's columns. An
	 * empty result fails through assertTrue, with the SQL as the message.
	 */
	private static List<Object> row(String sql, Object... params) throws Exception
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			List<Object> values = new ArrayList<Object>();
			assertTrue(rs.next(), sql);
			for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				values.add(rs.getObject(i));
			}
			return values;
		}
	}

	private static List<Object> values(String sql) throws Exception
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql))
		{
			List<Object> values = new ArrayList<Object>();
			while(rs.next())
			{
				values.add(rs.getObject(1));
			}
			return values;
		}
	}

	private static void run(String sql) throws Exception
	{
		// Each statement gets its own connection, closed by try-with-resources.
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			conn.createStatement().executeUpdate(sql);
		}
	}
}

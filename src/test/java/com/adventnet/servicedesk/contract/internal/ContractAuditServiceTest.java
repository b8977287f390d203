/*
 * Starts and stops ServiceDeskServer in the test process and checks, through plain JDBC queries,
 * the scheduled tasks, seed rows and settings the start leaves; a second test schedules the
 * compliance template directly through the Scheduler and polls until it has run. value returns the
 * first column of the first row as a String, or null when there is no row, and tasksOf builds on
 * it.
 */
package com.adventnet.servicedesk.contract.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.ApiCalls;

/**
 * The startup service as the server's start and stop run it, and the schedules it leaves.
 */
public class ContractAuditServiceTest
{
	private static String value(String sql) throws Exception
	{
		// try-with-resources closes the result set, statement and connection, even when the query
		// fails.
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String tasksOf(String template) throws Exception
	{
		// The template name is spliced into the SQL, so only the fixed names in these tests are
		// passed.
		return value("SELECT COUNT(*) FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = '" + template + "'");
	}

	@Test
	public void startRunsTheStepsAndStopRunsStopAndDestroy() throws Exception
	{
		ServiceDeskServer server = new ServiceDeskServer();
		server.start(0);
		// Relative to the working directory; stop is expected to delete it.
		File trayMarker = new File("server/bin/trayiconstartup.txt");
		try
		{
			// the schedules of the steps, each template's task once
			for(String template : new String[]{"ContractNotificationTemplate", "LicenseExpireTemplate", "ComplianceCalculationTemplate", "ScheduledBackupTemplate", "UpdateDBStatisticsTemplate"})
			{
				// "1" because COUNT is read through getString; the template is the assertion's
				// message.
				assertEquals("1", tasksOf(template), template);
			}
			// the compliance calculation first runs 30 minutes after the start
			long firstRun = Timestamp.valueOf(value("SELECT i.SCHEDULE_TIME FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = 'ComplianceCalculationTemplate'")).getTime() - System.currentTimeMillis();
			// At most 30 × 60000 = 1800000 ms ahead; the 20-minute floor allows for the time the
			// start took before this check.
			assertTrue(firstRun > 20 * 60000L && firstRun <= 30 * 60000L, "first run in " + firstRun + " ms");
			assertEquals("Germany", value("SELECT COUNTRYNAME FROM Country WHERE COUNTRYCODE = 'DE'"));
			assertEquals("14000", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'BuildNumber' AND PARAMETER = 'NEW_BUILD_NO'"));
			assertEquals("true", value("SELECT PARAMVALUE FROM ReportConfig WHERE CATEGORY = 'ROUser' AND PARAMETER = 'Use_ROUser'"));
			// the backup password is the installation's own random default
			String defaultBackupPassword = value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DEFAULT_BACKUP_PASSWORD'");
			// A default of 16 characters.
			assertEquals(16, defaultBackupPassword.length());
			// GlobalConfig stores the password id as text, so PASSWORDID is cast to VARCHAR for
			// the join; the scheduled backup uses the same default password.
			assertEquals(defaultBackupPassword, value("SELECT p.DOMAINPASSWORD FROM PasswordInfo p JOIN GlobalConfig g ON CAST(p.PASSWORDID AS VARCHAR) = g.PARAMVALUE WHERE g.CATEGORY = 'SCHEDULE_BACKUP_PASSWORD'"));
			assertFalse(ServiceDeskUtil.isBackupPwdChanged);
			trayMarker.getParentFile().mkdirs();
			// Created here so the check after stop can tell that stop removed it.
			trayMarker.createNewFile();
		}
		finally
		{
			// In finally, so a failing assertion never leaves a started server behind for the next
			// test.
			server.stop();
		}
		assertFalse(trayMarker.exists());

		// a second start schedules nothing twice
		server.start(0);
		// Start and stop again, checking below that the start left the task count at one.
		server.stop();
		assertEquals("1", tasksOf("ContractNotificationTemplate"));
	}

	@Test
	public void theComplianceScheduleRunsTheCalculation() throws Exception
	{
		// Fixed ids 14001 to 14003: one software installed on one active workstation.
		ApiCalls.sql("INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME, SOFTWARETYPEID) VALUES (14001, 'Scheduled suite', 1)",
				"INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID) VALUES (14002, 'ws14', 1)",
				"INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (14002, 'ws14')",
				"INSERT INTO SoftwareInfo (SOFTWAREINFOID, SOFTWAREID, WORKSTATIONID) VALUES (14003, 14001, 14002)");
		DataObject taskInput = DataAccess.constructDataObject();
		Row row = new Row("Task_Input");
		// Scheduled for now, so it is due at once.
		row.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
		taskInput.addRow(row);
		// row.get("INSTANCE_ID") is read after this call, so the check relies on the call filling
		// it in.
		Scheduler.getInstance().scheduleTask("ComplianceCalculation", "ComplianceCalculationTemplate", taskInput, 1, 500, 0, "AssetNotification");

		// Polls up to 100 × 100 ms = 10 s for the calculation's row.
		for(int i = 0; i < 100 && value("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = 14001") == null; i++)
		{
			Thread.sleep(100);
		}
		// The one workstation counts as one installation.
		assertEquals("1", value("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = 14001"));
		// run, it waits for its next time
		for(int i = 0; i < 50 && !Timestamp.valueOf(value("SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = " + row.get("INSTANCE_ID"))).after(new Timestamp(System.currentTimeMillis())); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(Timestamp.valueOf(value("SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = " + row.get("INSTANCE_ID"))).after(new Timestamp(System.currentTimeMillis())));
	}
}

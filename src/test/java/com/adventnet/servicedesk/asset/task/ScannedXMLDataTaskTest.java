/*
 * Tests the scanned-XML import by writing scan files into a scannedxmls folder under a temporary
 * server home, running the task class that ResourcesUtil maps to ScannedXMLDataTemplate, and
 * checking the rows it leaves with SQL through values. Every name, service tag and software title
 * carries the per-run suffix U, so rows from earlier runs never match the queries. The @BeforeAll
 * step must set server.home before any task runs, and the @AfterAll step restores it and takes
 * this run's software out of the compliance pending list, both in memory and in its table. Each
 * file gets its own modification time, and the audit checks expect a's good scan before its
 * malformed file, in line with those times.
 */
package com.adventnet.servicedesk.asset.task;

import static com.calvodex.servicedesk.ApiCalls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scanned XML import as the task engine runs its template, on files in the scannedxmls folder
 * of a server home of its own.
 */
public class ScannedXMLDataTaskTest
{
	/**
	 * The server.home value before the tests, or null when it was unset, so restore knows whether
	 * to clear or reset it.
	 */
	private static String oldHome;

	/**
	 * The scannedxmls folder of the temporary home; write creates it on first use.
	 */
	private static File dir;

	/**
	 * Base-36 digits of System.nanoTime; the titles scan is given end in a space and U, which is
	 * what restore's pattern "% " + U matches.
	 */
	private static final String U = Long.toString(System.nanoTime(), 36);

	@BeforeAll
	public static void home() throws Exception
	{
		// Read before it is replaced, so restore can put it back.
		oldHome = System.getProperty("server.home");
		// A fresh empty directory per run, so dir.list() counts only this run's files.
		File home = Files.createTempDirectory("scanhome").toFile();
		System.setProperty("server.home", home.getAbsolutePath());
		dir = new File(home, "scannedxmls");
	}

	@AfterAll
	public static void restore() throws Exception
	{
		// System.setProperty throws NullPointerException on a null value, so an unset property is
		// cleared instead.
		if(oldHome == null)
		{
			System.clearProperty("server.home");
		}
		else
		{
			System.setProperty("server.home", oldHome);
		}
		// the scanned software stays out of the compliance tests' pending list
		for(Object id : values("select SOFTWAREID from SoftwareList where SOFTWARENAME like ?", "% " + U))
		{
			// The modified list is a map keyed by software id, as containsKey in the rescan test
			// shows, so remove takes the id.
			ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().remove(id);
		}
		// U holds only base-36 characters and at most a minus sign, so it can be spliced into the
		// SQL text without breaking the quoted pattern.
		com.calvodex.servicedesk.ApiCalls.sql("DELETE FROM CompliancePendingList WHERE SOFTWAREID IN (SELECT SOFTWAREID FROM SoftwareList WHERE SOFTWARENAME LIKE '% " + U + "')");
	}

	/**
	 * One run over four files: a well-formed server scan, a scan cut short by one character, one
	 * with an upper-case extension, and a malformed second file for a named by its service tag and
	 * MACs.
	 */
	@Test
	public void twoScansBecomeWorkstationsAMalformedOneIsAuditedAsFailedAndAllAreDeleted() throws Exception
	{
		String a = "scan-a-" + U, b = "scan-b-" + U;
		// The earliest time of the four, matching the check that a's scan is audited before its
		// failed file.
		write(a + ".xml", scan(a, "TAG-A-" + U, "Server", "Windows Server 2022", "Editor " + U), 1000000L);
		// only the root's closing '>' is missing: parsed again with it appended
		String truncated = scan(b, "TAG-B-" + U, "Workstation", "Ubuntu 22.04", "Office " + U, "Viewer " + U, "Mail " + U);
		// The #__portal__#1 part of the name does not stop the import under the scan's
		// ComputerName, as installed(b) expects.
		write(b + "#__portal__#1.xml", truncated.substring(0, truncated.length() - 1), 2000000L);
		String e = "scan-e-" + U;
		// An upper-case .XML extension is still picked up, as installed(e) expects.
		write(e + "#__portal__#1.XML", scan(e, "TAG-E-" + U, "Workstation", "Windows 10", "Tool " + U), 2500000L);
		// named WSNAME#__#SERVICETAG#__#MACS, after a's import
		write(a + "#__#TAG-A-" + U + "#__#00__11__22__33__44__55.xml", "<DocRoot><ComputerInfo ComputerName=\"" + a + "\"></DocRoot>", 3000000L);

		// Runs synchronously, so every check below sees the finished import.
		runTask();

		// Every file, the failed one included, is gone from the folder after the run.
		assertEquals(0, dir.list().length);
		// The DeviceType "Server" is expected to become ISSERVER TRUE; || joins the three columns
		// into one string.
		assertEquals(List.of("TAG-A-" + U + " TRUE Windows Server 2022"), values("select s.SERVICETAG || ' ' || s.ISSERVER || ' ' || o.OSNAME from SystemInfo s join OsInfo o on s.WORKSTATIONID = o.WORKSTATIONID where s.WORKSTATIONNAME = ?", a));
		// installed sorts by name, so the list is alphabetical whatever order the scan gave.
		assertEquals(List.of("Mail " + U, "Office " + U, "Viewer " + U), installed(b));
		assertEquals(List.of("Tool " + U), installed(e));
		// Exactly one Resources row for b, in state 1.
		assertEquals(List.of(1L), values("select count(*) from Resources r join SystemInfo s on r.RESOURCEID = s.WORKSTATIONID where s.WORKSTATIONNAME = ? and r.RESOURCESTATEID = 1", b));
		// a: its scan, then the failed file
		assertEquals(List.of("SUCCESS", "FAILED"), values("select h.AUDITSTATUS from AuditHistory h join SystemInfo s on h.WORKSTATIONID = s.WORKSTATIONID where s.WORKSTATIONNAME = ? order by h.AUDITID", a));
		// Joined through LastAuditInfo, so this is the error code of a's latest audit, the failed
		// one.
		assertEquals(List.of(10001), values("select f.ERRORCODE from AuditFailureInfo f join LastAuditInfo l on f.AUDITID = l.LAST_AUDITID join SystemInfo s on l.WORKSTATIONID = s.WORKSTATIONID where s.WORKSTATIONNAME = ?", a));
		// COMMENTS is cast to VARCHAR so it reads back as a String; the text starts with a slash,
		// the file's workstation name and the parser error tag.
		assertTrue(((String) values("select CAST(h.COMMENTS AS VARCHAR) from AuditHistory h join LastAuditInfo l on h.AUDITID = l.LAST_AUDITID join SystemInfo s on l.WORKSTATIONID = s.WORKSTATIONID where s.WORKSTATIONNAME = ?", a).get(0)).startsWith("/" + a + " : [XML Parser error]"));
	}

	/**
	 * A second scan with the same service tag but a new name, OS and software list updates the
	 * existing workstation rather than adding one.
	 */
	@Test
	public void aRescanOfTheServiceTagUpdatesTheWorkstationAndItsSoftwareForCompliance() throws Exception
	{
		String c = "scan-c-" + U;
		write(c + ".xml", scan(c, "TAG-C-" + U, "Workstation", "Windows 10", "Player " + U, "Browser " + U), 1000000L);
		runTask();
		// Kept to show the rescan reuses this id.
		Object id = values("select WORKSTATIONID from SystemInfo where WORKSTATIONNAME = ?", c).get(0);

		// renamed, Player uninstalled, Zip installed
		write("renamed.xml", scan(c + "-new", "TAG-C-" + U, "Workstation", "Windows 11", "Browser " + U, "Zip " + U), 1000000L);
		// The second run sees only renamed.xml, since the first run deleted c's file.
		runTask();

		// Still a single row with this tag, under the first id.
		assertEquals(List.of(id), values("select WORKSTATIONID from SystemInfo where SERVICETAG = ?", "TAG-C-" + U));
		assertEquals(List.of(c + "-new Windows 11"), values("select s.WORKSTATIONNAME || ' ' || o.OSNAME from SystemInfo s join OsInfo o on s.WORKSTATIONID = o.WORKSTATIONID where s.WORKSTATIONID = ?", id));
		assertEquals(List.of("Browser " + U, "Zip " + U), installed(c + "-new"));
		// One SUCCESS audit per import of the same workstation.
		assertEquals(List.of("SUCCESS", "SUCCESS"), values("select AUDITSTATUS from AuditHistory where WORKSTATIONID = ?", id));
		// Player, which was removed, and Zip, which was added; Browser is unchanged and not
		// checked.
		for(Object softwareId : values("select SOFTWAREID from SoftwareList where SOFTWARENAME in (?, ?)", "Player " + U, "Zip " + U))
		{
			// Marked in the in-memory list and, on the next line, in the CompliancePendingList
			// table.
			assertTrue(ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().containsKey(softwareId));
			assertEquals(List.of(softwareId), values("select SOFTWAREID from CompliancePendingList where SOFTWAREID = ?", softwareId));
		}
	}

	/**
	 * While a scheduled compliance run is flagged the task imports nothing and leaves the file for
	 * a later run.
	 */
	@Test
	public void nothingIsImportedWhileAScheduledComplianceRuns() throws Exception
	{
		String d = "scan-d-" + U;
		write(d + ".xml", scan(d, "TAG-D-" + U, "Workstation", "Windows 10"), 1000000L);
		// The finally block clears the flag even if runTask throws, so later tests are not
		// blocked.
		ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(true);
		try
		{
			runTask();
		}
		finally
		{
			ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(false);
		}
		// Nothing imported while the flag was set.
		assertEquals(List.of(), values("select WORKSTATIONID from SystemInfo where WORKSTATIONNAME = ?", d));
		runTask();
		// The file left in the folder is imported once the flag is cleared.
		assertEquals(1, values("select WORKSTATIONID from SystemInfo where WORKSTATIONNAME = ?", d).size());
	}

	private static void runTask() throws Exception
	{
		// Looks up the template's task class and builds it with its no-argument constructor.
		Task task = (Task) Class.forName(ResourcesUtil.getInstance().getTaskClassName("ScannedXMLDataTemplate")).getDeclaredConstructor().newInstance();
		// An empty TaskContext; the task is run on the test thread.
		task.executeTask(new TaskContext());
	}

	private static List<Object> installed(String workstationName) throws Exception
	{
		// Names sorted by the first column, each software name of the workstation.
		return values("select l.SOFTWARENAME from SoftwareInfo i join SoftwareList l on i.SOFTWAREID = l.SOFTWAREID join SystemInfo s on i.WORKSTATIONID = s.WORKSTATIONID where s.WORKSTATIONNAME = ? order by 1", workstationName);
	}

	private static String scan(String name, String serviceTag, String deviceType, String os, String... software)
	{
		// Values go into attributes unescaped, so names and titles must contain no quote or '<';
		// Model is always M1.
		StringBuilder xml = new StringBuilder("<DocRoot>\n<ComputerInfo ComputerName=\"" + name + "\" DeviceType=\"" + deviceType + "\" Model=\"M1\" ServiceTag=\"" + serviceTag + "\"/>\n<OSInfo OSName=\"" + os + "\"/>\n<SoftwareInfo>\n");
		for(String s : software)
		{
			xml.append("<Software Name=\"").append(s).append("\"/>\n");
		}
		// The text always ends with the '>' of </DocRoot>, the character the truncation test
		// removes.
		return xml.append("</SoftwareInfo>\n</DocRoot>").toString();
	}

	private static void write(String fileName, String content, long modified) throws Exception
	{
		// Called on each write, because the folder is first made here.
		dir.mkdirs();
		File file = new File(dir, fileName);
		// Files.writeString writes UTF-8 and replaces any file of that name.
		Files.writeString(file.toPath(), content);
		// Milliseconds since the epoch, e.g. 1000000 is 1000 s after it.
		file.setLastModified(modified);
	}
}

/*
 * Tests RoleUtils.addRolesFromXLS by seeding two roles, a site, a department and two users through
 * JDBC, writing a four-column sheet with jxl, and calling the method with a proxy request that
 * records setAttribute calls into a map. The checks read the counts from those attributes, the
 * mappings from the role tables, and the failed-rows CSV and XLS the method writes.
 */
package com.adventnet.servicedesk.orgroles.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.Test;

/**
 * The role import from an XLS sheet, run as its screen runs it. It writes the failed rows to
 * ../importxls/roles/ of the working directory (target/bin, see pom.xml).
 */
public class RoleImportTest
{
	private static void run(String sql) throws Exception
	{
		// One connection per statement, closed by try-with-resources.
		try(Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement())
		{
			st.execute(sql);
		}
	}

	@Test
	public void importAddsTheRowsOfKnownRolesAndListsTheOthers() throws Exception
	{
		// Ids 72001 onward keep these rows apart from other tests' data.
		run("INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME, ASSOCIATEDENTITY) VALUES (72001, 'RI Site Manager', 'SITE'), (72002, 'RI Dept Lead', 'DEPARTMENT')");
		run("INSERT INTO RoleDefinition (ROLEID, ROLENAME) VALUES (72001, 'RI Site Manager'), (72002, 'RI Dept Lead')");
		run("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (72011, 'RI North')");
		run("INSERT INTO SiteDefinition (SITEID) VALUES (72011)");
		run("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (72021, 'RI Sales', 72011)");
		run("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (72031, 'ri a'), (72032, 'ri b')");
		run("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (72031, 'ri.a@example.com'), (72032, 'ri.b@example.com')");
		run("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (72031, 72031), (72032, 72032)");
		// only in its own run (pom.xml), never writing above the project
		assumeTrue(new File("").getAbsoluteFile().getName().equals("bin"));
		// The folder the failed-row files are written to.
		new File("../importxls/roles").mkdirs();

		// Relative to the working directory, so it sits in target/bin.
		File xls = new File("roles.xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Roles", 0);
		// Header plus three rows: an email in another case and a lower-case site, a lower-case
		// role name with a department given with its site, and an unknown role. Two successes mean
		// case does not stop a match.
		String[][] cells = {{"Role", "Email", "Value", "In"}, {"RI Site Manager", "RI.A@example.com", "ri north", ""},
				{"ri dept lead", "ri.b@example.com", "RI Sales", "RI North"}, {"RI Nobody", "ri.a@example.com", "RI North", ""}};
		for(int row = 0; row < cells.length; row++)
		{
			for(int column = 0; column < 4; column++)
			{
				// jxl's Label takes the column first, then the row.
				sheet.addCell(new Label(column, row, cells[row][column]));
			}
		}
		workbook.write();
		// close finishes the file, so it must come before it is read back.
		workbook.close();
		Sheet read = Workbook.getWorkbook(xls).getSheet(0);
		// A raw ArrayList, the type the method takes.
		ArrayList headers = new ArrayList(List.of(cells[0]));
		// Maps each field key to its header title in the sheet.
		Properties columns = new Properties();
		columns.put("name", "Role");
		columns.put("mail", "Email");
		columns.put("value", "Value");
		columns.put("in", "In");
		Map<String, Object> attributes = new HashMap<String, Object>();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> "setAttribute".equals(method.getName()) ? attributes.put((String) args[0], args[1]) : null);

		// The method answers "step3"; the counts come back as Long attributes.
		assertEquals("step3", RoleUtils.getInstance().addRolesFromXLS(request, xls.getPath(), 0, read, headers, columns));
		assertEquals(3L, attributes.get("totalRecords"));
		assertEquals(2L, attributes.get("successRecords"));
		assertEquals(1L, attributes.get("failedRecords"));
		// a holds the site role at North, found by the site name in lower case.
		assertEquals("72031 72011", mapping("select USERID, SITEID from SiteRoleToUserMapping where ORGROLEID = 72001"));
		// b holds the department role at Sales, found by the role name in lower case.
		assertEquals("72032 72021", mapping("select USERID, DEPTID from DeptRoleToUserMapping where ORGROLEID = 72002"));
		String errors = Files.readString(new File("../importxls/roles/failedRolesListWithErrors.csv").toPath());
		// A numbered error line, then the failed row as comma-separated values.
		assertTrue(errors.startsWith("1) No such role: RI Nobody\nRI Nobody,ri.a@example.com,RI North,"), errors);
		Sheet failed = Workbook.getWorkbook(new File("../importxls/roles/failedRolesList.xls")).getSheet(0);
		// A header row plus the single failed row.
		assertEquals(2, failed.getRows());
		assertEquals("RI Nobody", failed.getCell(0, 1).getContents());
	}

	private static String mapping(String sql) throws Exception
	{
		try(Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			// Two numbers joined by a space, or null when no row matches.
			return rs.next() ? rs.getLong(1) + " " + rs.getLong(2) : null;
		}
	}
}

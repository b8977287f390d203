/*
 * Drives RoleUtils through the seeded sites, department, users and group, with ids from 71001 up
 * so they cannot meet other tests' rows. Role ids are kept in static fields by the first test and
 * read by the later ones, so the @Order values are needed and a test run alone fails. Requests use
 * org.json's lenient syntax, unquoted keys and single quotes; status reads
 * response_status.status_code, where 2000 is success, and addRole adds a role and looks up its id
 * by name.
 */
package com.adventnet.servicedesk.orgroles.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Org roles through RoleUtils as its callers use it. Sites North (in region RT Region), South and
 * East; department Sales at North, headed by "rt head"; requesters "rt req north" (Sales, reports
 * to "rt holder b") and "rt req south"; support group RT Desk. The tests run in order, each on
 * what the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RoleUtilsTest
{
	/**
	 * User ids, the same as their AaaUser and contact rows.
	 */
	private static final long A = 71031, B = 71032, HEAD = 71033, REQ_NORTH = 71034, REQ_SOUTH = 71035;

	/**
	 * Site, department and support group ids.
	 */
	private static final long NORTH = 71011, SOUTH = 71012, EAST = 71013, SALES = 71021, DESK = 71041;

	/**
	 * The singleton under test, set once in data.
	 */
	private static RoleUtils ru;

	/**
	 * Null until addAndAssociateRoles sets them.
	 */
	private static Long siteRole, deptRole, regionRole, groupRole;

	@BeforeAll
	public static void data() throws Exception
	{
		run("INSERT INTO RegionDefinition (REGIONID, REGIONNAME) VALUES (71001, 'RT Region')");
		run("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (71011, 'RoleTest North'), (71012, 'RoleTest South'), (71013, 'RoleTest East')");
		// Only North lies in a region.
		run("INSERT INTO SiteDefinition (SITEID, REGIONID) VALUES (71011, 71001), (71012, NULL), (71013, NULL)");
		// HEAD is the department head of Sales.
		run("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID, DEPTHEADID) VALUES (71021, 'RoleTest Sales', 71011, 71033)");
		run("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME) VALUES (71041, 'RT Desk')");
		run("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (71031, 'rt holder a'), (71032, 'rt holder b'), (71033, 'rt head'), (71034, 'rt req north'), (71035, 'rt req south')");
		// REQ_NORTH reports to B; the others to no one.
		run("INSERT INTO SDUser (USERID, REPORTINGTO) VALUES (71031, NULL), (71032, NULL), (71033, NULL), (71034, 71032), (71035, NULL)");
		run("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (71031, 'rt.a@example.com'), (71032, 'rt.b@example.com'), (71033, 'rt.head@example.com'), (71034, 'rt.n@example.com'), (71035, 'rt.s@example.com')");
		run("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (71031, 71031), (71032, 71032), (71033, 71033), (71034, 71034), (71035, 71035)");
		// Each requester's site, which the site and region roles are resolved through.
		run("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (71034, 71011), (71035, 71012)");
		run("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (71034, 71021)");
		ru = RoleUtils.getInstance();
	}

	/**
	 * Adds one role per entity type, associates holders and checks that a conflicting association
	 * is refused and rolled back.
	 */
	@Test
	@Order(1)
	public void addAndAssociateRoles() throws Exception
	{
		siteRole = addRole("SITE", "RT Site Manager");
		deptRole = addRole("DEPARTMENT", "RT Dept Lead");
		regionRole = addRole("REGION", "RT Region Lead");
		groupRole = addRole("GROUP", "RT Desk Lead");
		JSONObject refused = ru.addOrgRole(new JSONObject("{orgroles:[{orgrole_type:'SITE',role_details:[{name:'',description:'x'}]}]}"));
		// An empty name is refused with a message rather than an exception.
		assertEquals("name is mandatory", refused.getJSONObject("response_status").getString("message"));

		JSONObject associated = ru.associateOrgRole(new JSONObject("{orgroles:[{role_id:" + siteRole + ",user_details:[{id:" + A + ",config_details:[" + NORTH + "]},{id:" + B + ",config_details:[" + SOUTH + "]}]},"
				+ "{role_id:" + deptRole + ",user_details:[{id:" + A + ",config_details:[" + SALES + "]}]},{role_id:" + regionRole + ",user_details:[{id:" + HEAD + ",config_details:[71001]}]}]}"));
		// config_details holds entity ids: A at North and B at South for the site role, A at
		// Sales, HEAD at the region.
		assertEquals(2000, status(associated));
		// a group's roles are given through its role_associations
		ru.updateAdminEntity("support_group", DESK, new JSONObject("{role_associations:[{org_role:{id:" + groupRole + "},user:{id:" + A + "}}]}"));

		// a second user for the role at North is refused, and East, added before it, is taken back
		JSONObject conflict = ru.associateOrgRole(new JSONObject("{orgroles:[{role_id:" + siteRole + ",user_details:[{id:" + HEAD + ",config_details:[" + EAST + "," + NORTH + "]}]}]}"));
		// HEAD is refused at North because A already holds the role there.
		assertEquals("Another user already holds this role there", conflict.getJSONObject("response_status").getString("message"));
		// East came first in the list but is not kept.
		assertNull(ru.getAssignedUserForRole(EAST, siteRole));
	}

	/**
	 * Resolves each role to its holder for a given requester.
	 */
	@Test
	@Order(2)
	public void resolveRolesToUsers() throws Exception
	{
		// REQ_NORTH's site North gives A, REQ_SOUTH's site South gives B.
		assertEquals(List.of(A), ru.getOrgRoleUserFor(REQ_NORTH, siteRole, null));
		assertEquals(List.of(B), ru.getOrgRoleUserFor(REQ_SOUTH, siteRole, null));
		// Through REQ_NORTH's department Sales.
		assertEquals(List.of(A), ru.getOrgRoleUserFor(REQ_NORTH, deptRole, null));
		// North lies in the region, South in none
		assertEquals(List.of(HEAD), ru.getOrgRoleUserFor(REQ_NORTH, regionRole, null));
		// An empty list, not null, when nothing matches.
		assertEquals(List.of(), ru.getOrgRoleUserFor(REQ_SOUTH, regionRole, null));
		// A group role needs the group id as third argument.
		assertEquals(List.of(A), ru.getOrgRoleUserFor(REQ_NORTH, groupRole, DESK));

		// the built-in roles: the head of the requester's department, the user it reports to
		assertEquals(HEAD, ru.getAssociatedUsers(1L, "$DEPT_HEAD$", null, REQ_NORTH).get(0).get("USER_ID"));
		// The built-in role given with id 2 and its name resolves to B, whom REQ_NORTH reports to.
		assertEquals(B, ru.getAssociatedUsers(2L, "$REPORTING_TO$", null, REQ_NORTH).get(0).get("USER_ID"));
		Map<String, Object> holder = ru.getAssociatedUsers(siteRole, "RT Site Manager", "SITE", REQ_SOUTH).get(0);
		// The holder's map carries the address from AaaContactInfo.
		assertEquals("rt.b@example.com", holder.get("EMAILID"));
		// The holders at the given sites, as an array.
		assertArrayEquals(new Long[] {A}, ru.getUsersAssociatedToEntity(siteRole, new Long[] {NORTH}, "SITE"));
		assertTrue(ru.isUserInOrgRoles(B, siteRole));
		// HEAD was refused at North and holds no site role.
		assertFalse(ru.isUserInOrgRoles(HEAD, siteRole));
	}

	/**
	 * Reads roles back as JSON, by type, entity and role, then searches and lists entities.
	 */
	@Test
	@Order(3)
	public void readRolesAsJSON() throws Exception
	{
		JSONObject roles = ru.getOrgRoles(new JSONObject("{need_count:true,required_fields:['name','configured_count']}"), "SITE", false);
		JSONObject site = roles.getJSONArray("orgroles").getJSONObject(0);
		// One SITE role so far; the count comes back as a String.
		assertEquals("1", site.get("count"));
		// Two users and two entities, North and South, since East was rolled back.
		assertEquals("{\"name\":\"RT Site Manager\",\"configured_count\":{\"users_count\":\"2\",\"entities_count\":\"2\"}}", site.getJSONArray("role_details").get(0).toString());

		// get_total_count asks for a total in the list_info.
		JSONObject atNorth = ru.getOrgRolesForEntity(new JSONObject("{list_info:{start_index:0,row_count:10,get_total_count:true}}"), "SITE", NORTH);
		JSONObject config = atNorth.getJSONArray("orgroles").getJSONObject(0).getJSONArray("config_details").getJSONObject(0);
		assertEquals("RoleTest North", config.get("name"));
		// Ids come back as Strings.
		assertEquals(String.valueOf(A), config.getJSONArray("config_roles").getJSONObject(0).getJSONObject("user").get("id"));

		JSONObject users = ru.getOrgRolesForRoleId(new JSONObject("{list_info:{start_index:0,row_count:10,get_total_count:true}}"), siteRole, false, false);
		// B is the second user, after A.
		assertEquals(String.valueOf(B), users.getJSONArray("users").getJSONObject(1).get("id").toString());
		assertEquals(2, users.getJSONObject("list_info").get("total_count"));
		// Searching by the name "rt holder b" leaves only B.
		assertEquals(String.valueOf(B), ru.getOrgRolesForRoleId(new JSONObject("{list_info:{search_fields:{sText:'rt holder b',sType:2}}}"), siteRole, false, false).getJSONArray("users").getJSONObject(0).get("id").toString());
		// a second site role, held at North and with no site, counts only its own holders; an ORG role is read too
		Long deputy = addRole("SITE", "RT Deputy"), orgRole = addRole("ORG", "RT Org Lead");
		// HEAD holds the deputy role at North and the ORG role with config 1.
		ru.associateOrgRole(new JSONObject("{orgroles:[{role_id:" + deputy + ",user_details:[{id:" + HEAD + ",config_details:[" + NORTH + "]}]},"
				+ "{role_id:" + orgRole + ",user_details:[{id:" + HEAD + ",config_details:[1]}]}]}"));
		// A mapping with no SITEID: REQ_SOUTH holds the deputy role at no site.
		run("INSERT INTO SiteRoleToUserMapping (ORGROLEID, USERID) VALUES (" + deputy + ", " + REQ_SOUTH + ")");
		JSONObject deputies = ru.getOrgRolesForRoleId(new JSONObject("{list_info:{get_total_count:true}}"), deputy, false, false);
		// HEAD and REQ_SOUTH only, none of the site manager's holders.
		assertEquals(2, deputies.getJSONArray("users").length());
		assertEquals(2, deputies.getJSONObject("list_info").get("total_count"));
		// ORG roles take a null entity id.
		assertEquals(2000, status(ru.getOrgRolesForEntity(new JSONObject("{list_info:{start_index:0,row_count:10}}"), "ORG", null)));
		// support group roles are not listed there
		assertEquals(new TreeSet<>(List.of("RT Dept Lead", "RT Site Manager")), roleNames(ru.getOrgRolesForUserId(new JSONObject(), A)));

		// Among the roles, only RT Site Manager is expected for "rt s"; the third argument asks
		// for the built-in roles, which "rt s" does not match.
		assertEquals("[{\"name\":\"RT Site Manager\",\"id\":" + siteRole + "}]", ru.searchOrgRoles("rt s", 10L, true).getJSONArray("orgroles").toString());
		// the department head role is offered when asked for and matched
		assertEquals("[{\"name\":\"$DEPT_HEAD$\",\"id\":1}]", ru.searchOrgRoles("head", 10L, true).getJSONArray("orgroles").toString());
		assertEquals("[{\"name\":\"RoleTest Sales\",\"association\":\"RoleTest North\",\"id\":\"" + SALES + "\"}]",
				ru.searchAutoComplete(1, "DEPARTMENT", "roletest, north", 10).getJSONArray("entities").toString());
		// The user is matched by name and address, with the address as association.
		assertEquals("rt.b@example.com", ru.searchAutoComplete(2, null, "rt holder, rt.b", 10).getJSONArray("entities").getJSONObject(0).get("association"));
		// sites without a holder of the role: the "no site" choice and East
		assertEquals("[{\"name\":\"Not associated to any site\",\"id\":-1},{\"name\":\"RoleTest East\",\"id\":" + EAST + "}]",
				ru.getConfiguredEntityList("SITE", siteRole, 10, 0, false, "RoleTest").getJSONArray("entities").toString());
		// the "no site" choice takes no place of the page; a name with an apostrophe is found
		JSONObject page = ru.getConfiguredEntityList("SITE", siteRole, 1, 0, false, "RoleTest");
		// With a page of one, East still follows the "no site" entry, which is not counted.
		assertEquals(EAST, page.getJSONArray("entities").getJSONObject(1).get("id"));
		// No more rows: East is the only RoleTest site with no holder.
		assertFalse(page.getJSONObject("list_info").getBoolean("has_more_rows"));
		// The doubled quote is how SQL writes the apostrophe in O'Hare.
		run("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (71014, 'RT O''Hare')");
		run("INSERT INTO SiteDefinition (SITEID) VALUES (71014)");
		// Index 1 again, after the "no site" entry.
		assertEquals(71014L, ru.getConfiguredEntityList("SITE", siteRole, 10, 0, false, "O'Hare").getJSONArray("entities").getJSONObject(1).get("id"));
		assertEquals("SITE", ru.getOrgRoleDetails(siteRole).get("associated_entity"));
	}

	/**
	 * Renames a role, moves associations between users and entities, then deletes them by
	 * association, entity, user and role.
	 */
	@Test
	@Order(4)
	public void updateAndDeleteRolesAndAssociations() throws Exception
	{
		// The id-to-name map, read before the rename.
		assertEquals("RT Site Manager", ru.getAllRoleIDVsNameMap().get(siteRole));
		// The rename is answered with the new name in the role's details.
		JSONObject renamed = ru.updateOrgRole(new JSONObject("{orgroles:[{orgrole_type:'SITE',role_details:[{id:" + siteRole + ",name:'RT Site Head',description:'Heads a site'}]}]}"));
		assertEquals("RT Site Head", renamed.getJSONArray("orgroles").getJSONObject(0).getJSONArray("role_details").getJSONObject(0).get("name"));
		// the cached names follow
		assertEquals("RT Site Head", ru.getAllRoleIDVsNameMap().get(siteRole));

		// the department role moves from a to b; a's sites become East alone
		assertEquals(2000, status(ru.updateOrgRoleAssociation(new JSONObject("{role_details:[{id:" + deptRole + ",old_user_id:" + A + ",user_id:" + B + "}]}"), "UPDATE_USER")));
		// REQ_NORTH's department role now resolves to B.
		assertEquals(List.of(B), ru.getOrgRoleUserFor(REQ_NORTH, deptRole, null));
		// Replaces A's sites for the role with East alone, so North is dropped.
		assertEquals(2000, status(ru.updateOrgRoleAssociation(new JSONObject("{role_details:[{id:" + siteRole + ",user_id:" + A + ",config_details:[" + EAST + "]}]}"), "UPDATE_USER_ASSOCIATION")));
		assertEquals(List.of(), ru.getOrgRoleUserFor(REQ_NORTH, siteRole, null));
		// A alone now holds the role at East.
		assertEquals(A, ru.getAssignedUserForRole(EAST, siteRole));
		// a support group role moves too
		assertEquals(2000, status(ru.updateOrgRoleAssociation(new JSONObject("{role_details:[{id:" + groupRole + ",old_user_id:" + A + ",user_id:" + HEAD + "}]}"), "UPDATE_ROLE_USER")));
		// The group role now resolves to HEAD.
		assertEquals(List.of(HEAD), ru.getOrgRoleUserFor(REQ_NORTH, groupRole, DESK));

		// Removes B from the site role, which was held at South.
		assertEquals(2000, status(ru.deleteAssociation(new JSONObject("{orgroles:[{role_id:" + siteRole + ",user_details:[{id:" + B + "}]}]}"))));
		assertEquals(List.of(), ru.getOrgRoleUserFor(REQ_SOUTH, siteRole, null));
		// Each call removes the role holders at one site, department or group.
		ru.deleteSiteRoles(EAST);
		ru.deleteDeptRoles(SALES);
		ru.handleGroupRoleAssociationDeletion(DESK);
		// East's holder went with deleteSiteRoles.
		assertNull(ru.getAssignedUserForRole(EAST, siteRole));
		assertEquals(List.of(), ru.getOrgRoleUserFor(REQ_NORTH, deptRole, null));
		assertEquals(List.of(), ru.getOrgRoleUserFor(REQ_NORTH, groupRole, DESK));
		// Removes every association of HEAD, the region role's included.
		ru.deleteUserRoles(new Long[] {HEAD});
		assertEquals(List.of(), ru.getOrgRoleUserFor(REQ_NORTH, regionRole, null));

		// Deletes the region role itself.
		assertEquals(2000, status(ru.deleteRole(regionRole)));
		assertFalse(ru.isRoleExist(regionRole));
		// No id is left for the name.
		assertNull(ru.getOrgRoleId("RT Region Lead"));
	}

	/**
	 * Reads login roles: RT Editor implies RT Viewer, and A's account is given RT Editor.
	 */
	@Test
	@Order(5)
	public void loginRolesOfUsers() throws Exception
	{
		run("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (71051, 'RT Viewer'), (71052, 'RT Editor')");
		run("INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) VALUES (71052, 71051)");
		run("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (71031, 71031, 'rt-a')");
		run("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (71031, 71031)");
		// Only RT Editor is given directly.
		run("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (71031, 71052)");

		// The second list holds user ids left out of the answer.
		assertEquals(List.of(A), ru.getAllUserForRole(new ArrayList<>(List.of("RT Editor")), new ArrayList<>()));
		// A is left out, so nothing remains.
		assertEquals(List.of(), ru.getAllUserForRole(new ArrayList<>(List.of("RT Editor")), new ArrayList<>(List.of(A))));
		// the implied roles come first
		assertEquals(List.of("RT Viewer", "RT Editor"), ru.getImpliedRolesForUserId(A));
		// Null, not an empty list, for a user with no login.
		assertNull(ru.getImpliedRolesForUserId(HEAD));
		// The map holds only the role given directly; the implied Viewer is absent.
		assertEquals(Map.of(71052L, "RT Editor"), ru.getAllRolesForUser(71031L));
	}

	private static Long addRole(String type, String name) throws Exception
	{
		// The name and type are spliced into the JSON, so they must contain no single quote.
		JSONObject added = ru.addOrgRole(new JSONObject("{orgroles:[{orgrole_type:'" + type + "',role_details:[{name:'" + name + "',description:'test'}]}]}"));
		// The whole response is the message when the status is not 2000.
		assertEquals(2000, status(added), added.toString());
		// The id is looked up by name, so role names must be unique.
		return ru.getOrgRoleId(name);
	}

	private static TreeSet<Object> roleNames(JSONObject userRoles)
	{
		// A sorted set, so the check does not depend on the order roles are listed.
		TreeSet<Object> names = new TreeSet<>();
		// Only the first orgroles entry is read.
		JSONArray details = userRoles.getJSONArray("orgroles").getJSONObject(0).getJSONArray("role_details");
		for(int i = 0; i < details.length(); i++)
		{
			names.add(details.getJSONObject(i).get("role_name"));
		}
		return names;
	}

	private static int status(JSONObject result)
	{
		// Throws if the response has no response_status.
		return result.getJSONObject("response_status").getInt("status_code");
	}

	private static void run(String sql) throws Exception
	{
		// Each statement runs on its own connection, closed by try-with-resources.
		try(Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement())
		{
			st.execute(sql);
		}
	}
}

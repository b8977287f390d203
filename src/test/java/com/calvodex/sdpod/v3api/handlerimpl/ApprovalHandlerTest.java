/*
 * Starts the server through ApiCalls and a GreenMail SMTP server on a free port, points the
 * outgoing mail settings at it, and creates five users and an organization role that all tests
 * share. Each test builds its own purchase order or request, usually through orderWithTwoLevels,
 * then calls /api/v3 endpoints as the admin or as an approver signed in with PASSWORD. It checks
 * status codes, message keys, level statuses and the mails received. The api helper wraps input in
 * an input_data form and parses the body, and status and message read its response_status.
 * Received mail is never cleared, so mailsTo filters by subject, and each polled subject is used
 * in only one test.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.ApiCalls.call;
import static com.calvodex.servicedesk.ApiCalls.form;
import static com.calvodex.servicedesk.ApiCalls.signIn;
import static com.calvodex.servicedesk.ApiCalls.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.ApiCalls;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The approval jobs of the v3 API on a started server, at /api/v3 as web.xml maps it: approval
 * levels and approvals of purchase orders and requests, their mails, clarifications, the list of
 * all approvals, history and metainfo.
 */
public class ApprovalHandlerTest
{
	/**
	 * The one password given to every user made by addUser, so that tests can sign in as any of
	 * them.
	 */
	private static final String PASSWORD = "Appr#0val1";

	/**
	 * Started in start and stopped in stop; it keeps every mail received during the run.
	 */
	private static GreenMail greenMail;

	/**
	 * The admin session is signed in once and reused, whereas approvers sign in afresh at each
	 * use.
	 */
	private static HttpClient admin;

	/** Approvers and the requester of the orders, by their first letter: approver a, b, c, requester r whose manager (reporting_to) is m; c holds an organization role. */
	private static long a, b, c, m, r, orgRole;

	/**
	 * The order matters: the server must run before the SQL and API calls, GreenMail must start
	 * before its dynamic port can be read, and admin must be signed in before addUser can post.
	 */
	@BeforeAll
	public static void start() throws Exception
	{
		ApiCalls.start();
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		// Replaces any outgoing mail settings with ones aimed at GreenMail on the local host and
		// its chosen port, so notification mails land in greenMail.
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'OutgoingMailServer'", "INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('OutgoingMailServer', 'SERVER_NAME', '127.0.0.1'), ('OutgoingMailServer', 'PORT', '" + greenMail.getSmtp().getPort() + "'), ('OutgoingMailServer', 'SENDER_ADDRESS', 'helpdesk@example.com')");
		admin = signIn("administrator", "administrator");
		a = addUser("apprA");
		b = addUser("apprB");
		c = addUser("apprC");
		m = addUser("apprM");
		r = addUser("apprR");
		// Makes m the manager of r; orders whose requester is r then resolve org role 2 to m.
		api(admin, "PUT", "/users/" + r, "{\"user\":{\"reporting_to\":{\"id\":" + m + "}}}");
		// The new role is tied to the organization, and holding it is what puts c into an approval
		// of level L2.
		orgRole = api(admin, "POST", "/org_roles", "{\"org_role\":{\"name\":\"Approval buyer\",\"associated_entity\":\"ORG\"}}").getJSONObject("org_role").getLong("id");
		api(admin, "POST", "/organization_role_associations", "{\"organization_role_association\":{\"org_role\":{\"id\":" + orgRole + "},\"user\":{\"id\":" + c + "}}}");
	}

	@AfterAll
	public static void stop() throws Exception
	{
		// Shuts down in the reverse order of start.
		greenMail.stop();
		ApiCalls.stop();
	}

	private static long addUser(String login) throws Exception
	{
		// Builds the body with JSONObject, so the login is escaped in all four fields.
		String input = new JSONObject().put("user", new JSONObject().put("name", login).put("login_name", login).put("password", PASSWORD).put("email_id", login + "@example.com")).toString();
		return api(admin, "POST", "/users", input).getJSONObject("user").getLong("id");
	}

	private static JSONObject api(HttpClient client, String method, String path, String input) throws Exception
	{
		// Prefixes the API root and sends no form when input is null. The body is parsed as JSON
		// whatever the HTTP status, which is why failures are read from response_status and not
		// from exceptions.
		return new JSONObject(call(client, method, "/api/v3" + path, input == null ? null : form("input_data", input)).body());
	}

	private static int status(JSONObject result)
	{
		// The API's own code inside the body; these tests expect 2000 on success.
		return result.getJSONObject("response_status").getInt("status_code");
	}

	private static String message(JSONObject result)
	{
		// Only the first message's text is read; the tests compare it with message keys.
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	/**
	 * A purchase order of the requester with two levels (rule "or"): a and the requester's
	 * manager (org role 2), then b and the organization role's holder c. Returns its path.
	 */
	private static String orderWithTwoLevels(String name) throws Exception
	{
		// The requester must be r so that org role 2 in L1 resolves to r's manager m.
		long po = api(admin, "POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"" + name + "\",\"requester\":{\"id\":" + r + "}}}").getJSONObject("purchase_order").getLong("id");
		String path = "/purchase_orders/" + po + "/approval_levels";
		// L1 uses the "or" rule with approver a and org role 2; in the first test a single
		// approval from a is enough to approve it.
		api(admin, "POST", path, "{\"approval_level\":{\"name\":\"L1\",\"rule\":{\"type\":\"condition\",\"value\":\"or\"},\"approvals\":[{\"approver\":{\"id\":" + a + "}},{\"org_role\":{\"id\":2}}]}}");
		// L2 has no rule; it holds approver b and the role created in start, which resolves to c.
		api(admin, "POST", path, "{\"approval_level\":{\"name\":\"L2\",\"approvals\":[{\"approver\":{\"id\":" + b + "}},{\"org_role\":{\"id\":" + orgRole + "}}]}}");
		return path;
	}

	private static JSONArray levels(String path) throws Exception
	{
		// Sorting by level keeps index 0 as L1 and index 1 as L2.
		return api(admin, "GET", path, "{\"list_info\":{\"sort_field\":\"level\"}}").getJSONArray("approval_levels");
	}

	/**
	 * Finds an approval by its approver's user id. Since a miss throws AssertionError, calling it
	 * without using the result works as an assertion.
	 */
	private static long approvalOf(JSONObject level, long approver)
	{
		JSONArray approvals = level.getJSONArray("approvals");
		for (int i = 0; i < approvals.length(); i++)
		{
			if (approvals.getJSONObject(i).getJSONObject("approver").getLong("id") == approver)
			{
				return approvals.getJSONObject(i).getLong("id");
			}
		}
		throw new AssertionError("No approval of " + approver + " in " + level);
	}

	/**
	 * The recipients of the mails of this subject, once there are as many as expected (at most
	 * 10 s later).
	 */
	private static List<String> mailsTo(String subject, int expected) throws Exception
	{
		// Polls up to 100 rounds, the first without sleeping and each later one after 100 ms, so
		// about 10 s in all. It rebuilds the list from every received mail each round and keeps
		// only each mail's first recipient. After a timeout it returns what it has, and the
		// caller's assertion reports the shortfall.
		List<String> to = new ArrayList<>();
		for (int wait = 0; wait < 100 && to.size() < expected; wait++)
		{
			Thread.sleep(wait == 0 ? 0 : 100);
			to.clear();
			for (MimeMessage message : greenMail.getReceivedMessages())
			{
				if (subject.equals(message.getSubject()))
				{
					to.add(message.getAllRecipients()[0].toString());
				}
			}
		}
		return to;
	}

	@Test
	public void approvalsOfAnOrderGoLevelByLevel() throws Exception
	{
		// Test 1 takes L1 from sent to approved, moves on to L2, and then resets every level.
		String path = orderWithTwoLevels("Laptops");
		JSONArray levels = levels(path);
		JSONObject first = levels.getJSONObject(0);
		assertEquals(1, first.getInt("level"));
		assertEquals(2, levels.getJSONObject(1).getInt("level"));
		assertTrue(first.getBoolean("is_current"));
		// org role 2 is the requester's manager, the organization role its holder
		approvalOf(first, m);
		long cApproval = approvalOf(levels.getJSONObject(1), c);
		String l1 = path + "/" + first.getLong("id");

		// $ApproverName and $ApprovalLink are placeholders in the description; both L1 approvals,
		// a and m, must be mailed.
		JSONObject sent = api(admin, "PUT", l1 + "/approvals/send_notification", "{\"approval\":{\"notification\":{\"title\":\"Approve Laptops\",\"description\":\"Dear $ApproverName: $ApprovalLink\"}}}");
		assertEquals(2, sent.getJSONObject("approval").getJSONArray("mail_sent_success_approvals").length());
		assertTrue(mailsTo("Approve Laptops", 2).containsAll(List.of("apprA@example.com", "apprM@example.com")));
		assertEquals("Pending Approval", levels(path).getJSONObject(0).getJSONObject("status").getString("name"));
		// an approver's name may hold a dollar sign
		long payRoll = api(admin, "POST", "/users", "{\"user\":{\"name\":\"Pay$Roll\",\"login_name\":\"payroll\",\"email_id\":\"payroll@example.com\"}}").getJSONObject("user").getLong("id");
		String payPath = "/purchase_orders/" + api(admin, "POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"Payroll\"}}").getJSONObject("purchase_order").getLong("id") + "/approval_levels";
		long payLevel = api(admin, "POST", payPath, "{\"approval_level\":{\"name\":\"P1\",\"approvals\":[{\"approver\":{\"id\":" + payRoll + "}}]}}").getJSONObject("approval_level").getLong("id");
		sent = api(admin, "PUT", payPath + "/" + payLevel + "/approvals/send_notification", "{\"approval\":{\"notification\":{\"title\":\"Approve Payroll\",\"description\":\"Dear $ApproverName\"}}}");
		assertEquals(1, sent.getJSONObject("approval").getJSONArray("mail_sent_success_approvals").length());

		long aApproval = approvalOf(first, a);
		// An approval without comments is refused with the empty-comments key before the approver
		// is checked.
		JSONObject refused = api(signIn("apprA", PASSWORD), "PUT", l1 + "/approvals/" + aApproval + "/approve", "{\"approval\":{}}");
		assertEquals("sdp.changedetails.comments.emptyalert", message(refused));
		// b is not an approver on L1, so b cannot act on a's approval.
		refused = api(signIn("apprB", PASSWORD), "PUT", l1 + "/approvals/" + aApproval + "/approve", "{\"approval\":{\"comments\":\"not mine\"}}");
		assertEquals("api.mla.not.authorized.take.action", message(refused));

		// a alone approves L1 under the "or" rule, and that makes L2 current.
		assertEquals(2000, status(api(signIn("apprA", PASSWORD), "PUT", l1 + "/approvals/" + aApproval + "/approve", "{\"approval\":{\"comments\":\"Fine\"}}")));
		levels = levels(path);
		assertEquals("Approved", levels.getJSONObject(0).getJSONObject("status").getString("name"));
		assertTrue(levels.getJSONObject(1).getBoolean("is_current"));
		assertEquals("Pending Approval", levels.getJSONObject(1).getJSONObject("status").getString("name"));
		// the next level is sent at once, with the order's own mail
		assertTrue(mailsTo("Approval needed for purchase order Laptops", 2).containsAll(List.of("apprB@example.com", "apprC@example.com")));

		// c's pending list holds just the L2 org-role approval, reported with purchase_order as
		// its entity.
		JSONArray pending = api(signIn("apprC", PASSWORD), "GET", "/all_modules_approvals", "{\"list_info\":{\"filter_by\":\"my_pending_approvals\"}}").getJSONArray("all_modules_approvals");
		assertEquals(1, pending.length());
		assertEquals(cApproval, pending.getJSONObject(0).getLong("id"));
		assertEquals("purchase_order", pending.getJSONObject(0).getString("associated_entity"));
		// An unknown search field is rejected with 4001 and no list.
		assertEquals(4001, status(api(signIn("apprC", PASSWORD), "GET", "/all_modules_approvals", "{\"list_info\":{\"filter_by\":\"my_pending_approvals\",\"search_fields\":{\"no_such_field\":\"x\"}}}")));

		// Resetting puts every level and approval back to To Be Sent, which removes c's pending
		// approval again.
		assertEquals(2000, status(api(admin, "PUT", path + "/reset_levels", "{\"approval_level\":{}}")));
		for (Object level : levels(path))
		{
			assertEquals("To Be Sent", ((JSONObject) level).getJSONObject("status").getString("name"));
			for (Object approval : ((JSONObject) level).getJSONArray("approvals"))
			{
				assertEquals("To Be Sent", ((JSONObject) approval).getJSONObject("status").getString("name"));
			}
		}
		assertEquals(0, api(signIn("apprC", PASSWORD), "GET", "/all_modules_approvals", "{\"list_info\":{\"filter_by\":\"my_pending_approvals\"}}").getJSONArray("all_modules_approvals").length());
	}

	@Test
	public void levelsAreAddedChangedActedOnAndDeleted() throws Exception
	{
		String path = orderWithTwoLevels("Chairs");
		// A level name may not repeat within an order, and a plain approver such as a gets 4002
		// when adding one.
		assertEquals("api.mla.common.level.same.name.error.msg", message(api(admin, "POST", path, "{\"approval_level\":{\"name\":\"L1\"}}")));
		assertEquals(4002, status(api(signIn("apprA", PASSWORD), "POST", path, "{\"approval_level\":{\"name\":\"L3\"}}")));
		JSONArray levels = levels(path);
		String l1 = path + "/" + levels.getJSONObject(0).getLong("id");
		String l2 = path + "/" + levels.getJSONObject(1).getLong("id");

		assertEquals("First", api(admin, "PUT", l1, "{\"approval_level\":{\"name\":\"First\"}}").getJSONObject("approval_level").getString("name"));
		// A level cannot be approved before its mails are sent, which is why the next line sends
		// L1.
		assertEquals("api.mla.mail.not.sent", message(api(admin, "PUT", l1 + "/approve", "{\"approval_level\":{\"comments\":\"ok\"}}")));
		api(admin, "PUT", l1 + "/approvals/send_notification", "{\"approval\":{\"notification\":{\"title\":\"t\",\"description\":\"d\"}}}");
		// Acting on L2 is refused while L1 is the current level.
		assertEquals("api.mla.common.current.level.notmatched", message(api(admin, "PUT", l2 + "/approve", "{\"approval_level\":{\"comments\":\"ok\"}}")));
		// A second reject is refused as already taken, but approving after a reject is allowed.
		assertEquals(2000, status(api(admin, "PUT", l1 + "/reject", "{\"approval_level\":{\"comments\":\"Too dear\"}}")));
		assertEquals("api.mla.action.already.taken", message(api(admin, "PUT", l1 + "/reject", "{\"approval_level\":{\"comments\":\"again\"}}")));
		assertEquals(2000, status(api(admin, "PUT", l1 + "/approve", "{\"approval_level\":{\"comments\":\"Ok now\"}}")));

		// After L1 is approved the summary points at L2 as the current level.
		JSONObject summary = api(admin, "GET", path + "/approval_summary", null).getJSONObject("approval_summary");
		assertEquals(levels.getJSONObject(1).getLong("id"), summary.getJSONObject("current_level").getLong("id"));
		assertEquals("Approved", summary.getJSONArray("levels").getJSONObject(0).getJSONObject("status").getString("name"));

		// An approved level cannot be deleted; a new L3 can be added and deleted, taking the count
		// from 2 to 3 and back to 2.
		assertEquals("api.mla.common.cannot.delete.approved.level", message(api(admin, "DELETE", l1, null)));
		long l3 = api(admin, "POST", path, "{\"approval_level\":{\"name\":\"L3\",\"approvals\":[{\"approver\":{\"id\":" + a + "}}]}}").getJSONObject("approval_level").getLong("id");
		assertEquals(3, levels(path).length());
		assertEquals(2000, status(api(admin, "DELETE", path + "/" + l3, null)));
		assertEquals(2, levels(path).length());
	}

	@Test
	public void levelsAddedWithoutValidationAreNumberedInOrder() throws Exception
	{
		long po = api(admin, "POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"Desks\"}}").getJSONObject("purchase_order").getLong("id");
		String path = "/purchase_orders/" + po + "/approval_levels";
		for (String name : new String[]{"One", "Two"})
		{
			// Calls the add logic directly, without HTTP; even so, the levels come out numbered 1
			// and 2 in the order they were added.
			SDPAPIUtil.invokeAddAPI("purchase_approval_level", path, new JSONObject().put("name", name), null, true, true, false, false, null, false, true);
		}
		JSONArray levels = levels(path);
		assertEquals(1, levels.getJSONObject(0).getInt("level"));
		assertEquals(2, levels.getJSONObject(1).getInt("level"));
	}

	@Test
	public void approvalsAreAddedChangedDeletedAndSentForRequests() throws Exception
	{
		String path = orderWithTwoLevels("Monitors");
		JSONObject level = levels(path).getJSONObject(1);
		String approvals = path + "/" + level.getLong("id") + "/approvals";
		// b is already on L2, and giving an approver and an org role in one approval is refused.
		assertEquals("api.mla.common.approval.already.exist", message(api(admin, "POST", approvals, "{\"approval\":{\"approver\":{\"id\":" + b + "}}}")));
		assertEquals("api.mla.common.add.approval.mandatory.msg", message(api(admin, "POST", approvals, "{\"approval\":{\"approver\":{\"id\":" + a + "},\"org_role\":{\"id\":2}}}")));
		long added = api(admin, "POST", approvals, "{\"approval\":{\"approver\":{\"id\":" + a + "}}}").getJSONObject("approval").getLong("id");
		// Sorted by approver name, apprA comes first among the three approvals: b, c through the
		// role, and the new a.
		JSONArray listed = api(admin, "GET", approvals, "{\"list_info\":{\"sort_field\":\"approver.name\"}}").getJSONArray("approvals");
		assertEquals("apprA", listed.getJSONObject(0).getJSONObject("approver").getString("name"));
		assertEquals(3, listed.length());
		assertEquals(2000, status(api(admin, "DELETE", approvals + "/" + added, null)));
		assertEquals(2, api(admin, "GET", approvals, null).getJSONArray("approvals").length());

		// The default notification title carries the order's name.
		String content = api(admin, "GET", approvals + "/get_notification_content", null).getJSONObject("notification").getString("title");
		assertTrue(content.contains("Monitors"), content);

		// a purchase request's approvals work the same way under /purchase_requests
		long pr = api(admin, "POST", "/purchase_requests", "{\"purchase_request\":{\"comments\":\"Pens\"}}").getJSONObject("purchase_request").getLong("id");
		long prLevel = api(admin, "POST", "/purchase_requests/" + pr + "/approval_levels", "{\"approval_level\":{\"name\":\"PR1\",\"approvals\":[{\"approver\":{\"id\":" + b + "}}]}}").getJSONObject("approval_level").getLong("id");
		String prApprovals = "/purchase_requests/" + pr + "/approval_levels/" + prLevel + "/approvals";
		api(admin, "PUT", prApprovals + "/send_notification", "{\"approval\":{\"notification\":{\"title\":\"Pens\",\"description\":\"$ApprovalLink\"}}}");
		assertEquals(List.of("apprB@example.com"), mailsTo("Pens", 1));
		// Keeps the body of the last mail titled Pens, whose $ApprovalLink must point at the
		// request's action page.
		String body = "";
		for (MimeMessage message : greenMail.getReceivedMessages())
		{
			body = "Pens".equals(message.getSubject()) ? GreenMailUtil.getBody(message) : body;
		}
		assertTrue(body.contains("/PRApprovalAction.do?id=" + pr), body);
		long prApproval = api(admin, "GET", prApprovals, null).getJSONArray("approvals").getJSONObject(0).getLong("id");
		// an approver may set his own approval's status
		JSONObject updated = api(signIn("apprB", PASSWORD), "PUT", prApprovals + "/" + prApproval, "{\"approval\":{\"status\":{\"id\":4},\"comments\":\"No pens\"}}");
		// Status id 4 comes back as Denied, as asserted.
		assertEquals("Denied", updated.getJSONObject("approval").getJSONObject("status").getString("name"));
		// Once the approver has denied it, even admin gets the unauthorized key when deleting it.
		assertEquals("sdp.api.unauthorized", message(api(admin, "DELETE", prApprovals + "/" + prApproval, null)));
		JSONArray mine = api(signIn("apprB", PASSWORD), "GET", "/all_modules_approvals", "{\"list_info\":{\"filter_by\":\"all_my_approvals\",\"fields_required\":[\"approval.notification_details\"]}}").getJSONArray("all_modules_approvals");
		boolean found = false;
		for (Object approval : mine)
		{
			// Accumulates over the whole list, so the match may be anywhere; title comes from the
			// notification_details field that was asked for.
			found |= ((JSONObject) approval).getLong("id") == prApproval && "Pens".equals(((JSONObject) approval).getString("title")) && "purchase_request".equals(((JSONObject) approval).getString("associated_entity"));
		}
		assertTrue(found, mine.toString());
	}

	@Test
	public void clarificationsAreAskedAnsweredAndResolved() throws Exception
	{
		String path = orderWithTwoLevels("Phones");
		JSONObject level = levels(path).getJSONObject(0);
		String l1 = path + "/" + level.getLong("id");
		api(admin, "PUT", l1 + "/approvals/send_notification", "{\"approval\":{\"notification\":{\"title\":\"t\",\"description\":\"d\"}}}");
		long approval = approvalOf(level, a);
		String clarifications = l1 + "/approvals/" + approval + "/approval_clarifications";
		HttpClient approverA = signIn("apprA", PASSWORD);
		String ask = "{\"approval_clarification\":{\"description\":\"Which model?\",\"users\":[{\"id\":" + r + "}]}}";
		// b has no part in a's approval, so b cannot raise a clarification on it.
		assertEquals(4002, status(api(signIn("apprB", PASSWORD), "POST", clarifications, ask)));
		long clarification = api(approverA, "POST", clarifications, ask).getJSONObject("approval_clarification").getLong("id");

		HttpClient requester = signIn("apprR", PASSWORD);
		// The requester's reply is a new clarification whose parent is the question.
		JSONObject reply = api(requester, "PUT", clarifications + "/" + clarification + "/reply", "{\"approval_clarification\":{\"description\":\"The small one\"}}").getJSONObject("approval_clarification");
		assertEquals(clarification, reply.getJSONObject("parent").getLong("id"));
		JSONArray toRequester = api(requester, "GET", "/approval_clarifications", null).getJSONArray("approval_clarifications");
		assertEquals(1, toRequester.length());
		assertEquals(clarification, toRequester.getJSONObject(0).getLong("id"));
		// path.split("/") on "/purchase_orders/123/approval_levels" gives "", "purchase_orders",
		// "123", …, so index 2 is the order id.
		JSONArray approvers = api(approverA, "GET", "/approval_clarifications/get_approvers_having_clarifications", "{\"entity\":{\"purchase_order\":{\"id\":" + path.split("/")[2] + "}}}").getJSONArray("approver");
		assertEquals(a, approvers.getJSONObject(0).getLong("id"));
		// With no entity given, the call fails with 4012.
		assertEquals(4012, status(api(approverA, "GET", "/approval_clarifications/get_approvers_having_clarifications", "{}")));

		// Marking the clarification pending moves L1 to Pending Clarification and mails the
		// requester.
		assertEquals(2000, status(api(approverA, "PUT", clarifications + "/" + clarification + "/mark_as_pending", "{}")));
		JSONObject pendingLevel = levels(path).getJSONObject(0);
		assertEquals("Pending Clarification", pendingLevel.getJSONObject("status").getString("name"));
		// the requester is told the approver asks again
		assertEquals(List.of("apprR@example.com"), mailsTo("Clarification needed for the approval of purchase order Phones", 1));

		// Resolving it returns L1 to Pending Approval and sets is_resolved on the clarification.
		assertEquals(2000, status(api(approverA, "PUT", clarifications + "/" + clarification + "/mark_as_resolved", "{}")));
		JSONObject resolvedLevel = levels(path).getJSONObject(0);
		assertEquals("Pending Approval", resolvedLevel.getJSONObject("status").getString("name"));
		assertTrue(api(approverA, "GET", clarifications + "/" + clarification, null).getJSONObject("approval_clarification").getBoolean("is_resolved"));
	}

	@Test
	public void historyAndMetainfoOfApprovals() throws Exception
	{
		String path = orderWithTwoLevels("Tables");
		JSONObject level = levels(path).getJSONObject(0);
		api(admin, "PUT", path + "/" + level.getLong("id") + "/approvals/send_notification", "{\"approval\":{\"notification\":{\"title\":\"t\",\"description\":\"d\"}}}");
		String input = "{\"entity\":\"purchase_order\",\"entity_id\":" + path.split("/")[2] + "}";
		// Sending L1 writes a history row for the level and one for each of a and m.
		JSONArray history = api(admin, "GET", "/approval_histories", input).getJSONArray("approval_histories");
		// the level's row and one row for each approval sent, all "Pending Approval"
		assertEquals(3, history.length());
		for (Object row : history)
		{
			assertEquals("Pending Approval", ((JSONObject) row).getJSONObject("status").getString("name"));
		}
		// The requester may not read the approval history and gets 4002.
		assertEquals(4002, status(api(signIn("apprR", PASSWORD), "GET", "/approval_histories", input)));

		// The level's metainfo lists the fields of its nested approvals, approver among them, and
		// a non-empty field set for status.
		JSONObject fields = api(admin, "GET", path + "/_metainfo", null).getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.getJSONObject("approvals").getJSONObject("fields").has("approver"));
		assertFalse(fields.getJSONObject("status").getJSONObject("fields").isEmpty());
	}
}

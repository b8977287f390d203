/*
 * Checks purchase-request approval through the approval action URL, on the server that ApiCalls
 * starts and stops around the class. addPendingRequest writes a pending request straight to the
 * database, and a test fetches its approval page with GET. formOf rebuilds that page's form with
 * the chosen button and comment, the test posts it back, and status() reads the result through
 * PurchaseRepository. Each test uses its own request id, so rows from one test do not meet
 * another's.
 */
package com.calvodex.servicedesk.purchase.action;

import static com.calvodex.servicedesk.ApiCalls.call;
import static com.calvodex.servicedesk.ApiCalls.form;
import static com.calvodex.servicedesk.ApiCalls.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.ApiCalls;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

/**
 * Approval and rejection of purchase requests at the URL of PRApprovalAction, as an approver's
 * browser calls it from a mail link.
 */
public class PRApprovalActionTest
{
	@BeforeAll
	public static void start() throws Exception
	{
		ApiCalls.start();
	}

	@AfterAll
	public static void stop() throws Exception
	{
		ApiCalls.stop();
	}

	/**
	 * A purchase request pending approval at its level 1, where the administrator is the approver.
	 */
	static void addPendingRequest(long id) throws Exception
	{
		// Every row uses the request id as its key, and the approval key is "key-" plus the id.
		// For id 9603 that gives item "Chair 9603" and key "key-9603", which the mail-link test
		// passes as KEY.
		sql("INSERT INTO PurchaseRequest (REQUESTID, STATUSID, REQUESTERID, OWNERID) VALUES (" + id + ", 2, 2, 2)",
				"INSERT INTO PRRequestedItems (REQUESTID, ITEMNAME, QUANTITY) VALUES (" + id + ", 'Chair " + id + "', 4)",
				"INSERT INTO ApprovalLevel (id, name, level, rule, status_id) VALUES (" + id + ", 'Level 1', 1, 'or', 2)",
				"INSERT INTO PR_ApprovalLevel (LevelID, EntityID) VALUES (" + id + ", " + id + ")",
				"INSERT INTO ApprovalDetails (APPROVALID, approval_level_id, APPROVERID, STATUSID, APPROVAL_KEY) VALUES (" + id + ", " + id + ", 2, 2, 'key-" + id + "')");
	}

	static String status(long id) throws Exception
	{
		// Reads the status name from the request_status rows of the request's data object.
		return (String) new PurchaseRepository().getPRDataObject(id).getFirstValue("request_status", "STATUSNAME");
	}

	/**
	 * What the approval page's form posts with the button of the operation and the comment.
	 */
	static String formOf(String page, String operation, String comment)
	{
		// The operation and comment come first and the page's inputs follow them. A page input
		// with the same name therefore appears twice in the body.
		List<String> fields = new ArrayList<String>(List.of("operation", operation, "description", comment));
		// Matches only inputs written with type before name and value after it. Inputs laid out
		// differently are not carried over.
		Matcher input = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]+)\"[^>]* value=\"([^\"]*)\"").matcher(page);
		while (input.find())
		{
			fields.add(input.group(1));
			// Values are unescaped from HTML so that form() encodes the real text, for example
			// "a&amp;b" is sent as "a&b".
			fields.add(StringEscapeUtils.unescapeHtml4(input.group(2)));
		}
		return form(fields.toArray(new String[0]));
	}

	@Test
	public void requestShownToItsApproverAndARejectWithoutCommentRefused() throws Exception
	{
		addPendingRequest(9601);
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Opens the page by naming the request, approver and level directly.
		HttpResponse<String> page = call(browser, "GET", "/PRApprovalAction.do", form("operation", "get", "requestId", "9601", "approverId", "2", "approvalLevel", "1"));
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("Purchase request #9601") && page.body().contains("Chair 9601") && page.body().contains("name=\"operation\" value=\"reject\""), page.body());

		// A comment of a single space must count as empty: the reject is refused and the status
		// stays pending.
		HttpResponse<String> refused = call(browser, "POST", "/PRApprovalAction.do", formOf(page.body(), "reject", " "));
		assertTrue(refused.body().contains("The purchase request could not be approved or rejected."), refused.body());
		assertEquals("Pending Approval", status(9601));
	}

	@Test
	public void approverSignsInFirstWhenApprovalLinksRequireIt() throws Exception
	{
		// The finally block switches this setting back off, because the database is shared by
		// later tests.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'ApprovalAction' AND PARAMETER = 'RequiresLogin'");
		try
		{
			HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			// Request 9602 is never inserted; only the redirect to sign-in is checked here.
			HttpResponse<String> link = call(browser, "GET", "/PRApprovalAction.do", form("operation", "get", "requestId", "9602", "approverId", "2", "approvalLevel", "1"));
			assertEquals(302, link.statusCode());
			assertTrue(link.headers().firstValue("Location").get().endsWith("/servlet/ApprovalAuthServlet"));
			// A wrong password gives 401. The right one redirects back to the approval URL kept
			// from the first GET, which needs the same cookie jar.
			assertEquals(401, call(browser, "POST", "/servlet/ApprovalAuthServlet", form("username", "administrator", "password", "wrong")).statusCode());
			HttpResponse<String> signedIn = call(browser, "POST", "/servlet/ApprovalAuthServlet", form("username", "administrator", "password", "administrator"));
			assertEquals(302, signedIn.statusCode());
			assertTrue(signedIn.headers().firstValue("Location").get().contains("/PRApprovalAction.do?operation=get&requestId=9602"));
		}
		finally
		{
			sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'ApprovalAction' AND PARAMETER = 'RequiresLogin'");
		}
	}

	@Test
	public void requestApprovedAndAnotherRejectedFromTheApprovalLink() throws Exception
	{
		addPendingRequest(9603);
		addPendingRequest(9604);
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// the link of the approval mail
		HttpResponse<String> page = call(browser, "GET", "/PRApprovalAction.do", form("id", "9603", "approval_id", "9603", "KEY", "key-9603", "operation", "get"));
		// The page must carry the approver and key as form fields, so formOf posts them back.
		assertTrue(page.body().contains("name=\"approverId\" value=\"2\"") && page.body().contains("name=\"KEY\" value=\"key-9603\""), page.body());
		HttpResponse<String> approved = call(browser, "POST", "/PRApprovalAction.do", formOf(page.body(), "approve", "Needed"));
		assertTrue(approved.body().contains("Your decision on the purchase request has been recorded"), approved.body());
		assertEquals("Approved", status(9603));
		// Reopening the link after the decision shows the request as Approved.
		HttpResponse<String> again = call(browser, "GET", "/PRApprovalAction.do", form("id", "9603", "approval_id", "9603", "KEY", "key-9603", "operation", "get"));
		assertTrue(again.body().contains("Purchase request #9603") && again.body().contains("<td id=\"status\">Approved</td>"), again.body());
		// The posted comment is stored in the approval's COMMENTS column.
		assertEquals("Needed", new PurchaseRepository().getPRApprovalInfo(9603L).getFirstValue("ApprovalDetails", "COMMENTS"));
		// Posts a reject without loading the page first, with the comment and the HOME origin
		// given directly.
		call(browser, "POST", "/PRApprovalAction.do", form("operation", "reject", "requestId", "9604", "approverId", "2", "approvalLevel", "1", "description", "Too dear", "from", "HOME"));
		assertEquals("Rejected", status(9604));
	}
}

/*
 * Drives POUtil's purchase order work directly, on the database ApiCalls starts, with page
 * requests built as proxies over parameter maps and a GreenMail SMTP server receiving the
 * program's mail. Class setup writes the outgoing mail settings and one vendor, with id 9101,
 * selling a priced workstation and service; addOrder and the tests read these rows. Most tests
 * sign in as user 2, save an order through addOrder, then call further POUtil methods on it and
 * check the rows with value() and the mails in GreenMail's received list. Each test uses its own
 * order number and ids so their rows do not collide.
 */
package com.adventnet.servicedesk.purchase.util;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ApiCalls;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The purchase order jobs of POUtil as the program's pages and AJaxServlet call them: with the
 * page's request, signed in as the administrator, on the started server's database, mailing to
 * an SMTP server.
 */
public class POUtilTest
{
	/**
	 * Started once for the class, so received messages pile up across tests; the mail tests take
	 * the count first and index their own mails from it.
	 */
	static GreenMail greenMail;

	/**
	 * Template path for the print preview and the vendor mail; getRootDir's value is joined to
	 * "custom" with no separator, so it has to end with one.
	 */
	static final String TEMPLATE = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "poprintpreview.html";

	@BeforeAll
	public static void start() throws Exception
	{
		// Comes before any ApiCalls.sql call here; stop() runs its SQL first and stops this last.
		ApiCalls.start();
		// A dynamic port avoids clashing with a fixed SMTP port; the chosen port is read back
		// below.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		// The port is known only after start, so the outgoing mail settings are written now and
		// point POUtil's mail at GreenMail. The last statement gives user 2, the signed-in
		// administrator, a mail address, so the mail sent when a purchase request it raised is
		// closed has a recipient.
		ApiCalls.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('OutgoingMailServer', 'SERVER_NAME', '127.0.0.1'), ('OutgoingMailServer', 'PORT', '" + greenMail.getSmtp().getPort() + "'), ('OutgoingMailServer', 'SENDER_ADDRESS', 'helpdesk@example.com')",
				// a vendor with a mail address, the workstation and the service it sells
				"INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (9101, 'Acme Supplies')", "INSERT INTO VendorDefinition (VENDORID) VALUES (9101)",
				"INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (9101, 'sales@acme.example')", "INSERT INTO SDOrgContactInfo (ORG_ID, CONTACTINFO_ID) VALUES (9101, 9101)",
				"INSERT INTO SDOrgAddress (ORG_ID, CITY, COUNTRY) VALUES (9101, 'Springfield', 'Utopia')",
				"INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (9101, 'Desk PC 9101', 1)",
				"INSERT INTO ComponentVendor (COMPONENTID, VENDORID, COMPONENTPRICE, TAXRATE, WARRANTYPERIODYRS) VALUES (9101, 9101, 100.0, 10.0, 1)",
				"INSERT INTO ServiceInfo (SERVICEINFOID, SERVICENAME) VALUES (9101, 'Setup 9101')", "INSERT INTO ServiceVendor (SERVICEINFOID, VENDORID, SERVICECOST) VALUES (9101, 9101, 50.0)",
				"UPDATE AaaContactInfo SET EMAILID = 'admin@example.com' WHERE CONTACTINFO_ID = (SELECT CONTACTINFO_ID FROM AaaUserContactInfo WHERE USER_ID = 2)");
	}

	@AfterAll
	public static void stop() throws Exception
	{
		// Removes the outgoing mail settings and clears the administrator's address set in start()
		// before GreenMail and the database stop.
		ApiCalls.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'OutgoingMailServer'", "UPDATE AaaContactInfo SET EMAILID = NULL WHERE CONTACTINFO_ID = (SELECT CONTACTINFO_ID FROM AaaUserContactInfo WHERE USER_ID = 2)");
		greenMail.stop();
		ApiCalls.stop();
	}

	/**
	 * A request of the page with the parameters (String or String[] values).
	 */
	static HttpServletRequest request(Map<String, Object> params)
	{
		// Attributes belong to this one proxy, so a setAttribute value is seen only by later
		// getAttribute calls on the same request.
		Map<String, Object> attributes = new HashMap<>();
		// Only the methods named below are answered and any other returns null; a method declared
		// with a primitive return type, such as getContentLength, would then throw
		// NullPointerException on unboxing.
		return (HttpServletRequest) Proxy.newProxyInstance(POUtilTest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
			switch(method.getName())
			{
				// A String[] value gives its first element, so approver_1 {"2"} gives "2"; a name
				// not in the map gives null.
				case "getParameter": Object v = params.get(args[0]); return v instanceof String[] ? ((String[]) v)[0] : v;
				// A single String is wrapped in an array, so code reading several values works
				// whichever form the test stored.
				case "getParameterValues": Object vs = params.get(args[0]); return vs instanceof String ? new String[]{(String) vs} : vs;
				// A new map is built on each call from the current params, so it includes entries
				// added after the proxy was made.
				case "getParameterMap": Map<String, String[]> map = new HashMap<>(); params.forEach((k, val) -> map.put(k, val instanceof String ? new String[]{(String) val} : (String[]) val)); return map;
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": attributes.put((String) args[0], args[1]); return null;
				case "getScheme": return "http";
				case "getLocale": return java.util.Locale.ENGLISH;
				default: return null;
			}
		});
	}

	/**
	 * Opens a fresh connection and returns the first column of the first row as a long, or -1 when
	 * there is no row; SQL NULL reads as 0, and a stored price of 60 compares as 60.
	 */
	public static long value(String query) throws Exception
	{
		// try-with-resources closes the result set, statement and connection in reverse order once
		// the value is read.
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	static void signIn()
	{
		// User 2 named administrator with the listed roles; each test calls this itself, since
		// JUnit promises no order between tests.
		AuthUtil.setUserCredential(new Credential(2L, "administrator", null, List.of("SDAdmin", "ModifyPR", "ModifyPurchaseOrder", "ViewPurchaseOrder", "CancelPurchaseOrder")));
	}

	/**
	 * Saves a new order from the vendor through the order form: a workstation (2 at 100, 10% tax),
	 * a service (1 at 50) and another item (3 at 10, 5% tax), 20 discount.
	 */
	static Long addOrder(String customId, Map<String, Object> params) throws Exception
	{
		// The form carries the order header as the order page would post it; the items travel in
		// params.
		PurchaseOrderForm form = new PurchaseOrderForm();
		form.setPurchaseOrderName("Order " + customId);
		form.setPurchaseOrderID(customId);
		form.setReqID("2");
		form.setVendor("9101");
		form.setGlcode("-1");
		form.setCostcenter("-1");
		form.setCreatedDate("2024-05-31");
		form.setShippingcost("0");
		form.setPriceadjustment("0");
		// Worked from the items below: 2 × 100 plus 10% tax is 220, 1 × 50 is 50, 3 × 10 plus 5%
		// is 31.5, so 301.5; less the 20 discount, 281.5.
		form.setTotalitemvalue("301.5");
		form.setTotalvalue("281.5");
		form.setAddtaxrate("0");
		form.setTaxrate("0");
		form.setTaxratevalue("0");
		form.setSalestax("0");
		form.setDiscountvalue("20");
		form.setShippingAddress("Dock 1");
		form.setBillingAddress("Accounts");
		form.setPoApprovalEnabled(true);
		// Writes into the caller's map, which has to be mutable: a Map.of map would throw
		// UnsupportedOperationException.
		params.put("exchangeRate", "1");
		params.put("poCurrencyId", "1");
		// Fields are split by "_,"; in every row the tenth to thirteenth fields are price, tax
		// percent, quantity and line total (100, 10, 2, 220 for the workstation), while the item's
		// name sits in a different field for each item type.
		params.put("poItems", new String[]{
			"Assets_,1_,Desk PC 9101_,Office PC_,_,_,_,_,PC-1_,100_,10_,2_,220_,1",
			"Services_,_,_,_,Setup 9101_,On site_,_,_,_,50_,0_,1_,50_,2",
			"Others_,_,_,_,_,_,Cables_,Spare cables_,C-3_,10_,5_,3_,31.5_,3"});
		// An order saved without approval levels gets an empty count; a caller that set levels
		// keeps its own.
		params.putIfAbsent("levelCount", "");
		// "add_new_po" with a null order id saves a new order; the id is read from the
		// PurchaseOrder row of the returned data and cast to Long.
		return (Long) new POUtil().updatePurchaseOrder("add_new_po", request(params), null, 2L, form).getFirstValue("PurchaseOrder", "PURCHASEORDERID");
	}

	@Test
	public void catalogueAndLookups() throws Exception
	{
		signIn();
		POUtil poUtil = new POUtil();
		// The first association of a new product with vendor 9101 succeeds.
		assertEquals("SuccessfullyAssociated", poUtil.addNewProduct("Laptop 9103", "light", "Maker", "1", null, "L-1", null, null, "900", 9101L, "5"));
		// The same name and vendor a second time is refused as a duplicate.
		assertEquals("duplicate_association", poUtil.addNewProduct("Laptop 9103", "light", "Maker", "1", null, "L-1", null, null, "900", 9101L, "5"));
		// Blank fields and a price of -5 give the invalid input key.
		assertEquals("sdp.api.errormessage.invalid.inputdata", poUtil.addNewProduct("Laptop 9104", "", "Maker", "1", null, "", null, null, "-5", 9101L, null));
		assertEquals("SuccessfullyAssociated", poUtil.addNewServiceItem(9101L, "Repair 9103", "R-1", 1L, 30.0, 0.0));
		// getAllComponents is keyed by component id as a String, so the new product's id is looked
		// up by name first.
		ItemList laptop = (ItemList) poUtil.getAllComponents(9101L, null).get(String.valueOf(value("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = 'Laptop 9103'")));
		assertEquals("900.0", laptop.PRICE);
		// Names match regardless of case, as lowercase "laptop 9103" finds the product; the costs
		// come back with two decimals.
		JSONObject costs = poUtil.getProductEstimatedCost("9101", new String[]{"laptop 9103", "Repair 9103", "Unknown"});
		assertEquals("900.00", costs.getString("laptop 9103"));
		assertEquals("30.00", costs.getString("Repair 9103"));
		// The vendor script lists vendor 9101 as id:'name'.
		assertTrue(poUtil.getVendorJS().contains("9101:'Acme Supplies'"));
		// Adding the product writes one admin audit row named after the vendor and the product.
		assertEquals(1, value("SELECT COUNT(*) FROM AdminAuditHistory WHERE NAME = 'Vendor : Acme Supplies - Product : Laptop 9103'"));

		// the look-ups of AJaxServlet: service tags of scanned and received workstations,
		// requested items with fractional quantities
		ApiCalls.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (9103, 'scanned-9103'), (9104, 'received-9104')",
				"INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, SERVICETAG) VALUES (9103, 'scanned-9103', 'ST-9103'), (9104, 'received-9104', 'ST-9104')",
				"UPDATE Resources SET PURCHASELOTID = 9104 WHERE RESOURCEID = 9104",
				"INSERT INTO PurchaseRequest (REQUESTID) VALUES (9103)", "INSERT INTO PRRequestedItems (REQUESTID, ITEMNAME, QUANTITY) VALUES (9103, 'Paper', 2.5), (9103, 'Pens', 3)", "UPDATE PRRequestedItems SET COMPONENTID = 9101 WHERE REQUESTID = 9103");
		// 9103 has no purchase lot, so its workstation name is returned; the tag is trimmed and
		// matched regardless of case.
		assertEquals("scanned-9103", poUtil.fetchValidWsNameForServiceTag(" st-9103 "));
		// 9104 carries a purchase lot id, so its tag counts as already received from an order.
		assertEquals("alreadyReceivedFromPO", poUtil.fetchValidWsNameForServiceTag("ST-9104"));
		assertEquals("noExistence", poUtil.fetchValidWsNameForServiceTag("ST-9199"));
		// A tag that is blank after trimming is reported as invalid.
		assertEquals("invalidServiceTag", poUtil.fetchValidWsNameForServiceTag(" "));
		assertEquals("ST-9103", poUtil.getSerTagForWSName("scanned-9103"));
		// Of request 9103's items only Paper has a fractional quantity (2.5 against 3), so only it
		// is returned.
		assertEquals("Paper", poUtil.fetchProductWithDoubleValue(new String[]{"9103"}));
	}

	/**
	 * Signed in as the administrator, adds the user (first name, mail address firstname@example.com)
	 * as a purchase order approver and saves an order (its number the user's id) with one level of
	 * that approver, sent for approval by mail.
	 */
	static Long orderSentForApprovalTo(long userId, String firstName) throws Exception
	{
		signIn();
		// userId serves as the user id, the contact info id and, below, the custom order number;
		// firstName goes into the SQL as written, so it must not contain a quote.
		ApiCalls.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (" + userId + ", '" + firstName + "')", "INSERT INTO SDUser (USERID) VALUES (" + userId + ")",
				"INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (" + userId + ", '" + firstName.toLowerCase() + "@example.com')", "INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (" + userId + ", " + userId + ")");
		// Makes the user a purchase order approver before the order names it.
		POUtil.addApproverDetails(userId, 10000.0, null, true, "");
		Map<String, Object> params = new HashMap<>();
		params.put("levelCount", "1");
		// One level with this user as its only approver and "or" as its condition.
		params.put("approver_1", new String[]{"" + userId});
		params.put("approveCondition_1", "or");
		// With notifyToApprover on, saving sends the approval mail that
		// orderSentForApprovalByMailAndApproved reads.
		params.put("notifyToApprover", "on");
		// The custom order number is the user id, so orders for different approvers do not clash.
		return addOrder("" + userId, params);
	}

	@Test
	public void orderSavedWithApprovalLevelAndPreviewedWithItsTotals() throws Exception
	{
		signIn();
		Map<String, Object> params = new HashMap<>();
		params.put("levelCount", "1");
		// User 2, the administrator, is the only approver of level 1, and notifyToApprover is not
		// set.
		params.put("approver_1", new String[]{"2"});
		params.put("approveCondition_1", "or");
		Long poId = addOrder("9201", params);
		POUtil poUtil = new POUtil();
		// One PurchaseOrderItem row for each of the three poItems rows.
		assertEquals(3, value("SELECT COUNT(*) FROM PurchaseOrderItem WHERE PURCHASEORDERID = " + poId));
		// This order is Open after saving, while orderSentForApprovalTo, which also sets
		// notifyToApprover, ends in Pending Approval.
		assertEquals("Open", poUtil.getPurchaseOrderStatus(poId));
		assertEquals(1, poUtil.getApprovalLevels(poId).length());
		// The level's first approval names approver id 2 as it was saved.
		assertEquals(2, poUtil.getApprovalLevels(poId).getJSONObject(0).getJSONArray("approvals").getJSONObject(0).getJSONObject("approver").getLong("id"));
		// the custom order number counts on from the largest one used
		assertTrue(value("SELECT CUSTOMPOID FROM PurchaseConfigValue") > 9201);

		// Renders the order into TEMPLATE; the cells checked carry the figures traced in addOrder,
		// formatted with two decimals.
		String html = poUtil.getPrintPreviewHTML(null, poId, TEMPLATE, new LinkedHashMap(), null).toString();
		assertTrue(html.contains("<td class=\"num\" id=\"subtotal\">301.50</td>"), html);
		assertTrue(html.contains("<td class=\"num\" id=\"discount\">20.00</td>"));
		assertTrue(html.contains("<td class=\"num\" id=\"nettotal\">281.50</td>"));
		assertTrue(html.contains("<td>Desk PC 9101</td>") && html.contains("<td class=\"num\">220.00</td>") && html.contains("<td class=\"num\">31.50</td>"));
		// The vendor's mail address, and its city and country joined by <br>, come from the setup
		// rows.
		assertTrue(html.contains("sales@acme.example") && html.contains("Springfield<br>Utopia"));

		// an edit of the service's price is written and kept in the order's history
		params = new HashMap<>();
		params.put("exchangeRate", "1");
		params.put("poCurrencyId", "1");
		params.put("levelCount", "1");
		params.put("approver_1", new String[]{"2"});
		params.put("approveCondition_1", "or");
		// Only the service's price changes, from 50 to 60, so the total becomes 220 + 60 + 31.5 −
		// 20 = 291.5, the value set on the form below.
		params.put("poItems", new String[]{
			"Assets_,1_,Desk PC 9101_,Office PC_,_,_,_,_,PC-1_,100_,10_,2_,220_,1",
			"Services_,_,_,_,Setup 9101_,On site_,_,_,_,60_,0_,1_,60_,2",
			"Others_,_,_,_,_,_,Cables_,Spare cables_,C-3_,10_,5_,3_,31.5_,3"});
		// A new form without the GL code, cost centre and other zero totals that addOrder sets.
		PurchaseOrderForm form = new PurchaseOrderForm();
		form.setPurchaseOrderName("Order 9201");
		form.setPurchaseOrderID("9201");
		form.setReqID("2");
		form.setVendor("9101");
		form.setCreatedDate("2024-05-31");
		form.setTotalvalue("291.5");
		form.setAddtaxrate("0");
		form.setTaxrate("0");
		form.setShippingAddress("Dock 1");
		form.setBillingAddress("Accounts");
		form.setPoApprovalEnabled(true);
		// the module as a page's parameter gives it, not the literal
		poUtil.updatePurchaseOrder(new StringBuilder("update_").append("po").toString(), request(params), poId.toString(), 2L, form);
		assertEquals(60, value("SELECT PRICE FROM PurchaseOrderItem WHERE PURCHASEORDERID = " + poId + " AND ITEMNAME = 'Setup 9101'"));
		// One history diff on this order records PRICE going from 50.00 to 60.00.
		assertEquals(1, value("SELECT COUNT(*) FROM POHistory h JOIN POHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.PURCHASEORDERID = " + poId + " AND d.COLUMNNAME = 'PRICE' AND d.PREV_VALUE = '50.00' AND d.CURRENT_VALUE = '60.00'"));
		// a negative exchange rate is refused
		assertEquals("Invalid input data.", assertThrows(Exception.class, () -> new POUtil().updatePurchaseOrder("update_po", request(new HashMap<>(Map.of("exchangeRate", "-2"))), poId.toString(), 2L, form)).getMessage());
	}

	@Test
	public void itemsReceivedIntoAssetsWithinTheLicenceDeviceLimit() throws Exception
	{
		signIn();
		Long poId = addOrder("9301", new HashMap<>());
		// Item ids are looked up by name because the receive request keys its fields by item id.
		long workstation = value("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERID = " + poId + " AND ITEMNAME = 'Desk PC 9101'");
		long service = value("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERID = " + poId + " AND ITEMNAME = 'Setup 9101'");
		Map<String, Object> params = new HashMap<>();
		params.put("poID", poId.toString());
		// Each entry is itemId_0, and its quantity_ and servicetag_ fields take the same suffix;
		// one of the two workstations and the single service are received, so the order is only
		// partly received.
		params.put("productextid", new String[]{workstation + "_0", service + "_0"});
		params.put("quantity_" + workstation + "_0", "1");
		params.put("servicetag_" + workstation + "_0", "TAG-9301");
		params.put("quantity_" + service + "_0", "1");
		assertEquals("Partially Received", new POUtil().receiveItems(request(params), ServiceDeskUtil.getInstance(), 2L));
		// The received workstation becomes a resource named product name, " - PO# ", custom order
		// number and "[1]", with a CI and the vendor set, found through its service tag.
		assertEquals(1, value("SELECT COUNT(*) FROM Resources r JOIN SystemInfo s ON s.WORKSTATIONID = r.RESOURCEID WHERE s.SERVICETAG = 'TAG-9301' AND r.RESOURCENAME = 'Desk PC 9101 - PO# " + value("SELECT POCUSTOMID FROM PurchaseOrder WHERE PURCHASEORDERID = " + poId) + "[1]' AND r.CIID IS NOT NULL AND r.VENDORID = 9101"));
		// Its cost is the unit price of 100, without the 10% tax.
		assertEquals(100, value("SELECT c.COST FROM ResourceCost c JOIN SystemInfo s ON s.WORKSTATIONID = c.RESOURCEID WHERE s.SERVICETAG = 'TAG-9301'"));
		assertEquals("Partially Received", new POUtil().getPurchaseOrderStatus(poId));
		assertEquals("alreadyReceivedFromPO", new POUtil().fetchValidWsNameForServiceTag("TAG-9301"));
		// Only the tag already in use is reported, in the case it was given; OTHER is not in use.
		assertEquals(List.of("tag-9301"), new POUtil().getAllDuplicateSerTags("tag-9301,OTHER"));

		// with the devices of the evaluation licence used up, the second workstation is not received
		long devices = value("SELECT COUNT(*) FROM SystemInfo");
		// Filler SystemInfo rows bring the count up to 50; none are added if there are already 50
		// or more.
		for(long i = devices; i < 50; i++)
		{
			// Fillers take ids 95000 plus the running count, above the ids the tests use.
			ApiCalls.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (" + (95000 + i) + ", 'filler')", "INSERT INTO SystemInfo (WORKSTATIONID) VALUES (" + (95000 + i) + ")");
		}
		// The map from the first receipt is reused: the workstation's quantity stays 1, the
		// service is no longer listed, and a new tag is given.
		params.put("productextid", new String[]{workstation + "_0"});
		params.put("servicetag_" + workstation + "_0", "TAG-9302");
		try
		{
			// The one workstation is refused and the message counts it; no SystemInfo row is
			// written for its tag.
			assertEquals("Failed to receive 1 Item(s) as the Max Number of IT Assets exceeds the license!!!", new POUtil().receiveItems(request(params), ServiceDeskUtil.getInstance(), 2L));
			assertEquals(0, value("SELECT COUNT(*) FROM SystemInfo WHERE SERVICETAG = 'TAG-9302'"));
		}
		finally
		{
			// Runs whether or not the checks pass, removing the filler resources by id range and
			// name.
			ApiCalls.sql("DELETE FROM Resources WHERE RESOURCEID >= 95000 AND RESOURCENAME = 'filler'");
		}
	}

	@Test
	public void invoiceAndPaymentAddedThenOrderDeleted() throws Exception
	{
		signIn();
		Long poId = addOrder("9401", new HashMap<>());
		// One empty request serves both calls below.
		HttpServletRequest request = request(new HashMap<>());
		POUtil poUtil = new POUtil();
		poUtil.addInvoiceDetails(request, poId.toString(), "INV-9401", "2024-06-01", "first", "on", new String[]{"2"}, "3", "2024-06-30");
		// Pays 140 against the 281.5 total.
		poUtil.addPaymentDetails(request, poId.toString(), "2024-06-02", "half", "140", "1", "281.5", new String[]{"2"}, "3", "2024-06-30", "on");
		assertEquals(1, value("SELECT COUNT(*) FROM InvoiceDetails WHERE PURCHASEORDERID = " + poId + " AND INVOICEID = 'INV-9401'"));
		String paymentId = String.valueOf(value("SELECT PAYMENTDETAILSID FROM PaymentDetails WHERE PURCHASEORDERID = " + poId));
		Map payment = poUtil.getPOPaymentDetails(paymentId);
		// The amount due is 281.5 − 140 = 141.50.
		assertEquals("141.50", payment.get("AMOUNTDUE"));
		// The escalation map is keyed by user id as a Long: here, 2 maps to administrator.
		assertEquals("administrator", ((Map) payment.get("ESCALATEHASH")).get(2L));

		// Deleting the order also removes its payments and items, as the counts below show.
		poUtil.deletePurchaseOrder(new String[]{poId.toString()});
		assertEquals(0, value("SELECT COUNT(*) FROM PurchaseOrder WHERE PURCHASEORDERID = " + poId));
		assertEquals(0, value("SELECT COUNT(*) FROM PaymentDetails WHERE PURCHASEORDERID = " + poId));
		assertEquals(0, value("SELECT COUNT(*) FROM PurchaseOrderItem WHERE PURCHASEORDERID = " + poId));
	}

	@Test
	public void orderedAndClosedMailsAndOrderMailedToTheVendorWithItsPreview() throws Exception
	{
		signIn();
		Long poId = addOrder("9501", new HashMap<>());
		// Messages received so far, from any test; this test's mails are read from this index on.
		int before = greenMail.getReceivedMessages().length;
		HttpServletRequest request = request(new HashMap<>(Map.of("notifyTo", "Vendor")));
		// The mail for the Ordered status goes to the address passed in this call and carries the
		// comment, as checked below.
		new POUtil().updatePOStatus(poId, "Ordered", request, 2L, "Sent to Acme", "buyer@example.com", null, "http", true, 1L);
		assertEquals("Ordered", new POUtil().getPurchaseOrderStatus(poId));
		// The status change is kept as a STATUSID diff from Open to Ordered, linked to a
		// notification.
		assertEquals(1, value("SELECT COUNT(*) FROM POHistory h JOIN POHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.PURCHASEORDERID = " + poId + " AND d.COLUMNNAME = 'STATUSID' AND d.PREV_VALUE = 'Open' AND d.CURRENT_VALUE = 'Ordered' AND h.NOTIFICATIONID IS NOT NULL"));
		MimeMessage ordered = greenMail.getReceivedMessages()[before];
		assertEquals("buyer@example.com", ordered.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(ordered).contains("Sent to Acme"));

		List<Long> attachments = new ArrayList<>();
		// sendMail takes the vendor's address, sends the rendered preview and adds the new
		// attachment's id to the list it is given; it returns the message id.
		String messageId = new POUtil().sendMail(new POUtil().getPOVendorMailID(poId), "Our order", "Please deliver:", TEMPLATE, poId.toString(), 2L, attachments, request, null);
		MimeMessage mailed = greenMail.getReceivedMessages()[before + 1];
		assertEquals(messageId, mailed.getMessageID());
		assertEquals("sales@acme.example", mailed.getAllRecipients()[0].toString());
		String raw = GreenMailUtil.getWholeMessage(mailed);
		// The preview travels as popreview.html, with the company logo as a part referenced by
		// Content-ID.
		assertTrue(raw.contains("popreview.html") && raw.contains("Content-ID: <COMPANYLOGO>"), raw);
		assertEquals(1, attachments.size());
		// The attachment id is stored against the purchase_order entity.
		assertEquals(1, value("SELECT COUNT(*) FROM SDeskAttachment WHERE ENTITYNAME = 'purchase_order' AND ATTACHMENTID = " + attachments.get(0)));

		// closing the order closes the purchase request it was raised for, with a mail to its requester
		ApiCalls.sql("INSERT INTO PurchaseRequest (REQUESTID, STATUSID, REQUESTERID) VALUES (9501, 3, 2)", "INSERT INTO PRPOAssociation (REQUESTID, PURCHASEORDERID) VALUES (9501, " + poId + ")");
		// Request 9501 is at status 3, was raised by user 2 and is linked to this order.
		new POUtil().updatePOStatus(poId, "Closed", request, 2L, "All done", null, null, "http", true, 1L);
		assertEquals("Closed", new POUtil().getPurchaseOrderStatus(poId));
		// Closing the order moves the linked request from status 3 to 10.
		assertEquals(10, value("SELECT STATUSID FROM PurchaseRequest WHERE REQUESTID = 9501"));
		// The closing mail is the newest one received; it goes to user 2's address written in
		// start().
		MimeMessage closed = greenMail.getReceivedMessages()[greenMail.getReceivedMessages().length - 1];
		assertEquals("Purchase request #9501 closed", closed.getSubject());
		assertEquals("admin@example.com", closed.getAllRecipients()[0].toString());
	}

	@Test
	public void orderSentForApprovalByMailAndApproved() throws Exception
	{
		int before = greenMail.getReceivedMessages().length;
		// 9701 is both the approver's user id and the order's number.
		Long poId = orderSentForApprovalTo(9701, "Vera");
		POUtil poUtil = new POUtil();
		assertEquals("Pending Approval", poUtil.getPurchaseOrderStatus(poId));
		// The first mail after the count is the approval request to the approver, with a link to
		// the order's view page.
		MimeMessage mail = greenMail.getReceivedMessages()[before];
		assertEquals("vera@example.com", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("/PurchaseOrder.do?module=view&poID=" + poId), GreenMailUtil.getBody(mail));

		// Approved by user 9701 itself, through the overload that takes one more argument, here
		// null.
		poUtil.updatePOStatus(poId, "Approved", request(new HashMap<>()), 9701L, "Looks fine", null, null, "http", true, 1L, null);
		assertEquals("Approved", poUtil.getPurchaseOrderStatus(poId));
		// Approval comments are keyed by the approver's first name.
		assertEquals("Looks fine", poUtil.getPOApprovalDetails(poId).get("Vera"));
		// Level 1's status id equals MultiLevelApprovalUtil.approved.
		assertEquals(MultiLevelApprovalUtil.approved, poUtil.getLevelStatusId(poId, 1L));
	}

	@Test
	public void pendingLevelValidatedForItsApproverOnly() throws Exception
	{
		Long poId = orderSentForApprovalTo(9711, "Wes");
		POUtil poUtil = new POUtil();
		// The order's current level is waiting for approval.
		assertTrue(poUtil.isCurrentLevelPending(poId));
		// For level 1's approver the map is empty, meaning no error.
		assertEquals(Map.of(), poUtil.validatePOApproval(1L, poId, 9711L, null));
		// Any other user, here 9712, which was never added, gets error code 60002.
		assertEquals(Map.of("errorcode", 60002), poUtil.validatePOApproval(1L, poId, 9712L, null));
	}
}

/*
 * Reads and writes purchase-order data through DataAccessUtil, DBUtilities and ResourcesUtil:
 * approval comments per approver, the PO logo flag, the owner-approval setting, an approver's cost
 * limit, and the workstations tied to a PO for reconciliation. getReconcileWSOfPO builds a map of
 * ItemList entries keyed by resource id from conflict records. For the action tab it hands that
 * same map to getWorkstationInPO, which adds the PO's received workstations and servers.
 * addInvoiceDetails and updateInvoiceDetails keep an InvoiceDetails row linked to a
 * POPaymentNotification row and, when notification is on, to an escalation group of EscalateToN
 * user rows. The only state kept across calls is the logo flag held in the CacheManager
 * repository.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class POUtil {

	/**
	 * Builds a map from approver display name to comment for a PO. ApprovalHistory rows for the PO
	 * whose status matches the "Approved" status id are read first. POHistory entries whose
	 * STATUSID diff recorded "Approved" then fill in only names not yet present, so for anyone in
	 * both, the approval-history comment wins.
	 */
	public Hashtable getPOApprovalDetails(Long poID) throws Exception {
		Hashtable details = new Hashtable();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		Join join11 = new Join("PurchaseOrder", "Purchase_ApprovalLevel", new String[] { "PURCHASEORDERID" },
				new String[] { "EntityID" }, 1);
		sql.addJoin(join11);
		Join join12 = new Join("Purchase_ApprovalLevel", "ApprovalHistory", new String[] { "LevelID" },
				new String[] { "APPROVAL_LEVEL_ID" }, 2);
		sql.addJoin(join12);
		Criteria cc1 = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0);
		Criteria cc2 = new Criteria(Column.getColumn("ApprovalHistory", "APPROVALID"), null, 1);
		cc1 = cc1.and(cc2);
		// The status id is looked up by name through getNewPOApprovalStatusID rather than being a
		// fixed number.
		Criteria cc3 = new Criteria(Column.getColumn("ApprovalHistory", "STATUSID"),
				new POUtil().getNewPOApprovalStatusID("Approved"), 0);
		cc1 = cc1.and(cc3);
		sql.setCriteria(cc1);
		sql.addSortColumn(new SortColumn(Column.getColumn("ApprovalHistory", "ACTION_DATE"), false));
		sql.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		DataObject dObj1 = DataAccessUtil.getInstance().get(sql);

		if (dObj1.containsTable("ApprovalHistory")) {
			Iterator it;
			Row poHistRow = null;
			it = dObj1.getRows("ApprovalHistory");
			while (it.hasNext()) {
				poHistRow = (Row) it.next();
				// Keys are names from getRequesterName, not user ids, so two approvers resolving
				// to the same name share one entry and the later put replaces the earlier comment.
				details.put(getRequesterName((Long) poHistRow.get("APPROVEDBY")), (String) poHistRow.get("COMMENTS"));
			}
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		String[] column4 = new String[] { "PURCHASEORDERID" };
		Join join3 = new Join("PurchaseOrder", "POHistory", column4, column4, 1);
		sq.addJoin(join3);

		String[] column1 = new String[] { "HISTORYID" };
		Join join1 = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
		sq.addJoin(join1);

		Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0);
		// Only history entries whose column diff set STATUSID to the literal text "Approved"
		// count; this query matches stored value text, while the first query matches a status id.
		Criteria c1 = new Criteria(Column.getColumn("POHistoryDiff", "COLUMNNAME"), "STATUSID", 0);
		c = c.and(c1);
		Criteria c2 = new Criteria(Column.getColumn("POHistoryDiff", "CURRENT_VALUE"), "Approved", 0);
		c = c.and(c2);

		sq.setCriteria(c);
		sq.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"), false));
		sq.addSelectColumn(Column.getColumn("POHistory", "*"));
		sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		if (dObj.containsTable("POHistory")) {
			Iterator it;
			Row poHistRow = null;
			it = dObj.getRows("POHistory");
			while (it.hasNext()) {
				poHistRow = (Row) it.next();
				Long ownerId = (Long) poHistRow.get("OPERATIONOWNERID");
				// The containsKey check keeps comments already taken from ApprovalHistory; a name
				// seen in several POHistory rows keeps the first one iterated.
				if (details != null && !details.containsKey(getRequesterName(ownerId))) {
					details.put(getRequesterName(ownerId), (String) poHistRow.get("COMMENTS"));
				}
			}
		}
		return details;
	}

	/**
	 * Returns the DISPLAYLOGOINPO flag of the first SDOrgDetail row, caching it under
	 * PO_CUSTOM_LOGO with SDOrgDetail as the table list passed to the cache.
	 */
	public boolean hasCustomLogo() throws Exception {
		List tableNames = new ArrayList(1);
		tableNames.add("SDOrgDetail");
		Boolean hasLogo = (Boolean) CacheManager.getCacheRepository().getFromCache("PO_CUSTOM_LOGO", tableNames, true);
		// On a cache miss the table is queried and the result stored, even when no row exists and
		// the value stays null.
		if (hasLogo == null) {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrgDetail"));
			sq.addSelectColumn(Column.getColumn("SDOrgDetail", "*"));
			DataObject purConDO = DataAccessUtil.getInstance().get(sq);
			Iterator it = purConDO.getRows("SDOrgDetail");
			if (it.hasNext()) {
				Row row = (Row) it.next();
				hasLogo = (Boolean) row.get("DISPLAYLOGOINPO");
			}
			CacheManager.getCacheRepository().addToCache("PO_CUSTOM_LOGO", hasLogo, tableNames);
		}
		return hasLogo;
	}

	/**
	 * Reads the CANOWNERAPPROVE column of PurchaseConfigValue with no criteria and unboxes it to a
	 * primitive boolean.
	 */
	public boolean canOwnerApprove() throws Exception {
		return ((Boolean) DBUtilities.getInstance().getResultObject("PurchaseConfigValue", null, "CANOWNERAPPROVE"))
				.booleanValue();
	}

	/**
	 * Builds ItemList entries keyed by resource id for each conflict record of the PO. The
	 * received workstation supplies the resource name, service tag, component name and part
	 * number, and the scanned workstation id supplies scannedWsName. When callFrom is "actionTab"
	 * the map goes on to getWorkstationInPO, which adds the PO's other workstations; any other
	 * value returns the conflict entries alone.
	 */
	public Hashtable getReconcileWSOfPO(Long poId, String callFrom) throws Exception {
		Hashtable wsIDs = null;
		Hashtable wsIDsHT = new Hashtable();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("POConflictWS"));
		String[] columns1 = new String[] { "RECEIVEDWSID" };
		String[] columns2 = new String[] { "WORKSTATIONID" };
		String[] columns3 = new String[] { "RESOURCEID" };
		String[] columns4 = new String[] { "COMPONENTID" };

		// RECEIVEDWSID is joined both to SystemInfo for the service tag and to Resources for the
		// name and component, so one received workstation id is looked up in both tables.
		sq.addJoin(new Join("POConflictWS", "SystemInfo", columns1, columns2, 1));
		sq.addJoin(new Join("POConflictWS", "Resources", columns1, columns3, 1));
		sq.addJoin(new Join("Resources", "ComponentDefinition", columns4, columns4, 1));

		sq.addSelectColumn(Column.getColumn("POConflictWS", "*"));
		sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));

		Criteria crit = new Criteria(Column.getColumn("POConflictWS", "PURCHASEORDERID"), poId, 0);
		sq.setCriteria(crit);
		DataObject poConflictDO = DataAccessUtil.getInstance().get(sq);
		if (poConflictDO.containsTable("POConflictWS")) {
			Iterator poConfIt = poConflictDO.getRows("POConflictWS");
			while (poConfIt.hasNext()) {
				Row poConfRow = (Row) poConfIt.next();
				Long poConfId = (Long) poConfRow.get("POCONFLICTID");
				Long receWSId = (Long) poConfRow.get("RECEIVEDWSID");
				Long scanWSId = (Long) poConfRow.get("SCANNEDWSID");
				String serTag = null;
				Iterator sysDataObj = poConflictDO.getRows("SystemInfo",
						new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), receWSId, 0));
				// If several SystemInfo rows match, the loop leaves the last one's service tag.
				while (sysDataObj.hasNext()) {
					Row sysRow = (Row) sysDataObj.next();
					serTag = (String) sysRow.get("SERVICETAG");
				}
				Iterator resourcesIt = poConflictDO.getRows("Resources",
						new Criteria(Column.getColumn("Resources", "RESOURCEID"), receWSId, 0));
				while (resourcesIt.hasNext()) {
					Row rRow = (Row) resourcesIt.next();
					Long rID = (Long) rRow.get("RESOURCEID");
					String name = (String) rRow.get("RESOURCENAME");
					Long compId = (Long) rRow.get("COMPONENTID");
					String partno = null;
					String componentName = null;
					Iterator compDataIt = poConflictDO.getRows("ComponentDefinition", new Criteria(
							Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
					while (compDataIt.hasNext()) {
						Row compRow = (Row) compDataIt.next();
						partno = (String) compRow.get("PARTNO");
						componentName = (String) compRow.get("COMPONENTNAME");
					}
					ItemList il = new ItemList();
					il.receiveWsName = name;
					il.componentName = componentName;
					// A missing or empty part number is shown as "-".
					if (partno == null || "".equals(partno)) {
						partno = "-";
					}
					il.partno = partno;
					il.serviceTag = serTag;
					il.scannedWsName = AssetUtil.getInstance().getWorkstationName(scanWSId);
					// Each resource id gets one entry; a second conflict row for the same received
					// workstation replaces the earlier entry.
					wsIDsHT.put(rID, il);
				}
			}
		}
		if ("actionTab".equals(callFrom)) {
			wsIDs = getWorkstationInPO(poId, wsIDsHT);
		} else {
			wsIDs = wsIDsHT;
		}
		return wsIDs;
	}

	/**
	 * Adds to wsIDsHT an ItemList for every resource received under the PO's items whose component
	 * type matches the Workstation or Server name and whose resource name fits a pattern built
	 * from the PO's custom id. Entries already in the map, such as those from conflict records,
	 * are kept, so their service tag and scanned name are not blanked. The map passed in is the
	 * one returned.
	 */
	public Hashtable getWorkstationInPO(Long poId, Hashtable wsIDsHT) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		String[] columns1 = new String[] { "PURCHASEORDERITEMID" };
		String[] columns2 = new String[] { "PURCHASELOTID" };
		String[] columns3 = new String[] { "COMPONENTID" };
		String[] columns4 = new String[] { "COMPONENTTYPEID" };

		sq.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", columns1, columns1, 1));
		sq.addJoin(new Join("PurchaseLot", "Resources", columns2, columns2, 1));
		sq.addJoin(new Join("PurchaseOrderItem", "ComponentDefinition", columns3, columns3, 1));
		sq.addJoin(new Join("ComponentDefinition", "ComponentType", columns4, columns4, 1));

		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));

		// The resource-name filter uses the custom PO id from getPOCustomID rather than the
		// numeric key; for custom id X the pattern is "*- PO# X*".
		String poCustomID = getPOCustomID(poId.toString());
		Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*- PO# " + poCustomID + "*",
				2);
		crit = crit.and(
				new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0));
		// Both component type names pass through getEditedProductType rather than being fixed
		// literals.
		crit = crit.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),
				AssetUtil.getInstance().getEditedProductType("Workstation"), 0).or(
						new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),
								AssetUtil.getInstance().getEditedProductType("Server"), 0)));
		sq.setCriteria(crit);
		DataObject poItemDataObj = DataAccessUtil.getInstance().get(sq);
		if (poItemDataObj.containsTable("PurchaseOrderItem")) {
			Iterator poItemIt = poItemDataObj.getRows("PurchaseOrderItem");
			while (poItemIt.hasNext()) {
				Row poItemRow = (Row) poItemIt.next();
				Long compId = (Long) poItemRow.get("COMPONENTID");
				Long poItemId = (Long) poItemRow.get("PURCHASEORDERITEMID");
				String partno = null;
				String componentName = null;
				Iterator compDataObj = poItemDataObj.getRows("ComponentDefinition",
						new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
				while (compDataObj.hasNext()) {
					Row compRow = (Row) compDataObj.next();
					partno = (String) compRow.get("PARTNO");
					componentName = (String) compRow.get("COMPONENTNAME");
				}
				// Resources are reached through the lots of each item, so one item with two lots
				// yields the resources of both lots.
				Iterator poLotIt = poItemDataObj.getRows("PurchaseLot",
						new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poItemId, 0));
				while (poLotIt.hasNext()) {
					Row poLotRow = (Row) poLotIt.next();
					Long poLotID = (Long) poLotRow.get("PURCHASELOTID");
					Iterator resourcesIt = poItemDataObj.getRows("Resources",
							new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), poLotID, 0));
					while (resourcesIt.hasNext()) {
						Row rRow = (Row) resourcesIt.next();
						Long rID = (Long) rRow.get("RESOURCEID");
						String name = (String) rRow.get("RESOURCENAME");
						// A resource is kept when getSerTagForWSName finds no service tag in its
						// name, or finds one that isValidServiceTag accepts; names carrying a
						// rejected tag are left out.
						String s_Tag = getSerTagForWSName(name);
						if (s_Tag == null || AssetUtil.getInstance().isValidServiceTag(s_Tag)) {
							ItemList il = new ItemList();
							il.receiveWsName = name;
							il.componentName = componentName;
							// Once replaced, partno stays "-" for the remaining resources of the
							// same item.
							if (partno == null || "".equals(partno)) {
								partno = "-";
							}
							il.partno = partno;
							// Service tag and scanned name are blank for these entries, which is
							// how they differ from conflict entries.
							il.serviceTag = "";
							il.scannedWsName = "";
							if (wsIDsHT == null || !wsIDsHT.containsKey(rID)) {
								wsIDsHT.put(rID, il);
							}
						}
					}
				}
			}
		}
		return wsIDsHT;
	}

	/**
	 * Returns the CEILINGLIMIT of the first POApproverDetails row for the approver. It returns -1
	 * when there is no row or when any exception occurs; in that case the stack trace is printed
	 * and the exception is not rethrown.
	 */
	public static Double getApproverCostLimit(Long approverId) throws Exception {
		Double costLimit = new Double(-1);
		try {
			SelectQuery sq = null;
			sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
			sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
			Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0);
			sq.setCriteria(c);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("POApproverDetails")) {
				Row row = dObj.getFirstRow("POApproverDetails");
				costLimit = (Double) row.get("CEILINGLIMIT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return costLimit;
	}

	/**
	 * Creates the invoice for a PO and its payment notification in two adds. The
	 * POPaymentNotification row, with any escalation rows, is added first, and then the
	 * InvoiceDetails row that refers to it.
	 */
	public void addInvoiceDetails(HttpServletRequest request, String poID, String invoiceID, String receivedDate,
			String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate)
			throws Exception {
		DataObject invDobj = ResourcesUtil.getInstance().constructDataObject();
		Row invRow = new Row("InvoiceDetails");
		invRow.set("INVOICEID", invoiceID);
		invRow.set("COMMENTS", comments);
		invRow.set("PURCHASEORDERID", Long.valueOf(poID));
		long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// A blank or null date leaves DATERECEIVED unset. Otherwise the yyyy-MM-dd text is parsed
		// in the JVM default time zone and stored as epoch milliseconds, and a malformed date
		// throws ParseException before anything is added.
		if (receivedDate != null && !receivedDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(receivedDate);
			invRow.set("DATERECEIVED", Long.valueOf(date.getTime()));
		}
		Row poPaymentNotifyRow = new Row("POPaymentNotification");
		poPaymentNotifyRow.set("PURCHASEORDERID", new Long(poID));
		poPaymentNotifyRow.set("OPERATIONOWNERID", Long.valueOf(userID));
		// AMOUNTDUE is the PO total from getPOTotalPrice at the time the invoice is added.
		poPaymentNotifyRow.set("AMOUNTDUE", new Double(getPOTotalPrice(poID)));
		if (paymentDueDate != null && !paymentDueDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE", Long.valueOf(date.getTime()));
		}
		DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
		// Notification is on only for the exact value "on". In that case notifyList must be
		// non-null, and every entry must parse as a long user id, or NumberFormatException stops
		// the method before anything is added.
		if (isNotify != null && isNotify.equals("on")) {
			if (notifyDays != null) {
				long escalateBefore = getNotifyDaysinLong(notifyDays);
				poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			}
			// A new EscalateToMediator row is added first and its ESCALATETOID read back. That
			// same value is written into the notification and into every EscalateToN row, which is
			// what groups the notified users.
			Row escMediatorRow = new Row("EscalateToMediator");
			notifyDO.addRow(escMediatorRow);
			poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
			for (int i = 0; i < notifyList.length; i++) {
				Row escalateToNRow = new Row("EscalateToN");
				escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				escalateToNRow.set("USERID", Long.valueOf(Long.parseLong(notifyList[i])));
				notifyDO.addRow(escalateToNRow);
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(true));
		}
		notifyDO.addRow(poPaymentNotifyRow);
		notifyDO = ResourcesUtil.getInstance().add(notifyDO);
		// POPAYMENTNOTIFYID is read from the notification row only after notifyDO has been added,
		// and the invoice row takes that value as its link to the notification.
		invRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
		invDobj.addRow(invRow);
		invDobj = ResourcesUtil.getInstance().add(invDobj);
	}

	/**
	 * Loads the invoice by INVOICEDETAILSID through getInvoiceSelectQuery, edits its
	 * InvoiceDetails row and first POPaymentNotification row in one data object, then writes
	 * everything with a single update.
	 */
	public void updateInvoiceDetails(String poID, String invoiceID, String invoiceDetailsID, String receivedDate,
			String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate)
			throws Exception {
		Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), invoiceDetailsID,
				0);
		SelectQueryImpl sq = getInvoiceSelectQuery(cri);
		DataObject invDob = DataAccessUtil.getInstance().get(sq);
		Row invRow = invDob.getFirstRow("InvoiceDetails");
		invRow.set("INVOICEID", invoiceID);
		invRow.set("COMMENTS", comments);
		// As in addInvoiceDetails, blank dates leave the stored values unchanged rather than
		// clearing them.
		if (receivedDate != null && !receivedDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(receivedDate);
			invRow.set("DATERECEIVED", Long.valueOf(date.getTime()));
		}
		Row poPaymentNotifyRow = invDob.getFirstRow("POPaymentNotification");
		if (paymentDueDate != null && !paymentDueDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE", Long.valueOf(date.getTime()));
		}
		if (isNotify != null && isNotify.equals("on")) {
			if (notifyDays != null) {
				long escalateBefore = getNotifyDaysinLong(notifyDays);
				poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			}
			// An existing ESCALATETOID means the group already exists, so its EscalateToN rows are
			// deleted and rebuilt from notifyList, and the list replaces the earlier recipients.
			// Without one, a new mediator row supplies the id as in addInvoiceDetails.
			Long escalateToID = (Long) poPaymentNotifyRow.get("ESCALATETOID");
			Row escMediatorRow = null;
			if (escalateToID == null) {
				escMediatorRow = new Row("EscalateToMediator");
				invDob.addRow(escMediatorRow);
			} else {
				invDob.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),
						escalateToID, 0));
			}
			for (int i = 0; i < notifyList.length; i++) {
				Row escalateToNRow = new Row("EscalateToN");
				if (escalateToID == null) {
					escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				} else {
					escalateToNRow.set("ESCALATETOID", escalateToID);
				}
				escalateToNRow.set("USERID", Long.valueOf(Long.parseLong(notifyList[i])));
				invDob.addRow(escalateToNRow);
			}
			if (escalateToID == null) {
				poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(true));
		} else {
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(false));
		}
		// Both edited rows are marked updated before the single update call, which also carries
		// any added or deleted escalation rows.
		invDob.updateRow(invRow);
		invDob.updateRow(poPaymentNotifyRow);
		ResourcesUtil.getInstance().update(invDob);
	}
}

package com.calvodex.servicedesk.purchase.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Reads and writes of purchase orders and purchase requests: statuses (POStatus, shared by both),
 * the requests an order is raised for (PRPOAssociation), request items (PRRequestedItems), the
 * mail addresses and notification settings of requests, and the approval levels of requests
 * (PR_ApprovalLevel, ApprovalLevel, ApprovalDetails).
 */
public class PurchaseRepository
{
	// Statuses, approvers and vendors

	/**
	 * The id of the purchase status of this name, or null.
	 */
	public Long getStatusID(String statusName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSNAME"), statusName, 0), "STATUSID");
	}

	/**
	 * The name of the purchase status of this id, or null.
	 */
	public String getPOStatusName(Long statusId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSID"), statusId, 0), "STATUSNAME");
	}

	/**
	 * How much of the order is received: 0 nothing, 1 part, 2 every item in full (received
	 * quantity, PurchaseLot, at least the ordered one).
	 */
	public int getPOReceivedState(Long poId)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
			query.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", new String[]{"PURCHASEORDERITEMID"}, new String[]{"PURCHASEORDERITEMID"}, 1));
			query.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
			query.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
			query.setCriteria(new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0));
			DataObject items = DataAccessUtil.getInstance().get(query);
			boolean any = false;
			boolean all = items.containsTable("PurchaseOrderItem");
			Iterator<Row> it = items.getRows("PurchaseOrderItem");
			while(it.hasNext())
			{
				Row item = it.next();
				Row lot = items.getRow("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), item.get("PURCHASEORDERITEMID"), 0));
				double received = lot == null || lot.get("QUANTITYRECEIVED") == null ? 0 : (Double) lot.get("QUANTITYRECEIVED");
				any |= received > 0;
				all &= received >= (Double) item.get("QUANTITYORDERED");
			}
			return all ? 2 : any ? 1 : 0;
		}
		catch(Exception ex)
		{
			throw new IllegalStateException("Cannot read the received items of purchase order " + poId, ex);
		}
	}

	/**
	 * Whether the user is an enabled purchase order approver (POApproverDetails).
	 */
	public boolean isPOApprover(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userId, 0).and(new Criteria(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), Boolean.TRUE, 0));
		return DataAccessUtil.getInstance().get("POApproverDetails", criteria).containsTable("POApproverDetails");
	}

	/**
	 * The name of the vendor (its SDOrganization), or null.
	 */
	public String getVendorName(Long vendorId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorId, 0), "NAME");
	}

	// Requests an order is raised for

	/**
	 * The purchase requests the order is raised for, each with its site (null when none), in
	 * request order.
	 */
	public Map<Long, Long> getRequestsRaisedForPO(Long poId) throws Exception
	{
		Map<Long, Long> requests = new LinkedHashMap<Long, Long>();
		Iterator<Row> it = getAssociatedRequestDetails(poId, null).getRows("PurchaseRequest");
		while(it.hasNext())
		{
			Row row = it.next();
			requests.put((Long) row.get("REQUESTID"), (Long) row.get("SITEID"));
		}
		return requests;
	}

	/**
	 * Whether a purchase request the order is raised for is canceled.
	 */
	public boolean isAssociatedPRCanceled(Long poId) throws Exception
	{
		return getAssociatedRequestDetails(poId, null).getRow("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), getStatusID("Canceled"), 0)) != null;
	}

	/**
	 * The purchase order raised for the request, or null.
	 */
	public Long getPurchaseOrderId(Long requestId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("PRPOAssociation", new Criteria(Column.getColumn("PRPOAssociation", "REQUESTID"), requestId, 0), "PURCHASEORDERID");
	}

	/**
	 * The PurchaseRequest rows of the requests the order is raised for. The fields argument is
	 * not used here: every column is read.
	 */
	public DataObject getAssociatedRequestDetails(Long poId, String[] fields) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PRPOAssociation"));
		query.addJoin(new Join("PRPOAssociation", "PurchaseRequest", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, 2));
		query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), poId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("PurchaseRequest", "REQUESTID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	// Mail addresses and notifications of requests

	/**
	 * The mail address of the request's requester, or null.
	 */
	public String getPRRequesterMailID(Long requestId) throws Exception
	{
		return getUserMailOfRequest(requestId, "REQUESTERID");
	}

	/**
	 * The mail address of the technician the request is assigned to, or null.
	 */
	public String getPRTechnicianMailId(Long requestId) throws Exception
	{
		return getUserMailOfRequest(requestId, "TECHNICIANID");
	}

	String getUserMailOfRequest(Long requestId, String userColumn) throws Exception
	{
		Long userId = (Long) DBUtilities.getInstance().getResultObject("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestId, 0), userColumn);
		return userId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
	}

	/**
	 * The request as its notification templates read it: PurchaseRequest, its POStatus, its
	 * requester (AaaUser) and its vendor (SDOrganization).
	 */
	public DataObject getPRFullDetails(Long requestId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
		query.addJoin(new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
		query.addJoin(new Join("PurchaseRequest", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1));
		query.addJoin(new Join("PurchaseRequest", "SDOrganization", new String[]{"VENDORID"}, new String[]{"ORG_ID"}, 1));
		for(String table : new String[]{"PurchaseRequest", "POStatus", "AaaUser", "SDOrganization"})
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The notification settings (PRStatusNotification) of the request status.
	 */
	public DataObject getPRNotificationDetails(Long statusId) throws Exception
	{
		return DataAccessUtil.getInstance().get("PRStatusNotification", new Criteria(Column.getColumn("PRStatusNotification", "STATUSID"), statusId, 0));
	}

	/**
	 * The mail addresses of the approvers of the request's approval level (its number) who have
	 * not approved.
	 */
	public List getUnApprovedApproverMailIds(Long requestId, Long approvalLevel) throws Exception
	{
		List mails = new ArrayList();
		Iterator<Row> it = getPRLevelApprovals(requestId, approvalLevel).getRows("ApprovalDetails");
		while(it.hasNext())
		{
			Row row = it.next();
			if(!MultiLevelApprovalUtil.approved.equals(row.get("STATUSID")))
			{
				String mail = ServiceDeskUtil.getInstance().getUserEMailID((Long) row.get("APPROVERID"));
				if(mail != null && !mail.trim().isEmpty())
				{
					mails.add(mail);
				}
			}
		}
		return mails;
	}

	// Request data

	/**
	 * The requests with their items (alias requested_items) and vendors (alias vendor).
	 */
	public DataObject getProducts(Long[] requestIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
		query.addJoin(new Join("PurchaseRequest", "PRRequestedItems", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, "PurchaseRequest", "requested_items", 1));
		query.addJoin(new Join("PurchaseRequest", "SDOrganization", new String[]{"VENDORID"}, new String[]{"ORG_ID"}, "PurchaseRequest", "vendor", 1));
		query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
		query.addSelectColumn(Column.getColumn("requested_items", "*"));
		query.addSelectColumn(Column.getColumn("vendor", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestIds, 8));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * As getProducts(Long[]); the flag is not used here.
	 */
	public DataObject getProducts(Long[] requestIds, boolean flag) throws Exception
	{
		return getProducts(requestIds);
	}

	/**
	 * The request (PurchaseRequest) with its status under the alias request_status.
	 */
	public DataObject getPRDataObject(Long requestId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
		query.addJoin(new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "PurchaseRequest", "request_status", 1));
		query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
		query.addSelectColumn(Column.getColumn("request_status", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The approval levels (ApprovalLevel) and approvals (ApprovalDetails) of the request.
	 */
	public DataObject getPRApprovalInfo(Long requestId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
		query.addJoin(new Join("PR_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
		query.addJoin(new Join("PR_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 1));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	// Approvals of requests

	/**
	 * The level (ApprovalLevel, not deleted) of the request with this number and its approvals.
	 */
	private DataObject getPRLevelApprovals(Long requestId, Long approvalLevel) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
		query.addJoin(new Join("PR_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
		query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 1));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, 0).and(new Criteria(Column.getColumn("ApprovalLevel", "level"), approvalLevel, 0)).and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, 0)));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The rule of the request's approval level: "and" (every approver approves) or "or" (one
	 * does); null without such a level.
	 */
	public String getPRApprovalCondition(Long requestId, Long approvalLevel) throws Exception
	{
		return (String) getPRLevelApprovals(requestId, approvalLevel).getFirstValue("ApprovalLevel", "rule");
	}

	/**
	 * The number of approvers of the request's approval level who approved.
	 */
	public int getPRApprovedUsersCount(Long requestId, Long approvalLevel) throws Exception
	{
		int count = 0;
		Iterator<Row> it = getPRLevelApprovals(requestId, approvalLevel).getRows("ApprovalDetails");
		while(it.hasNext())
		{
			count += MultiLevelApprovalUtil.approved.equals(it.next().get("STATUSID")) ? 1 : 0;
		}
		return count;
	}

	/**
	 * The number of approvers of the request's approval level.
	 */
	public int getPRApproversCount(Long requestId, Long approvalLevel) throws Exception
	{
		return getPRLevelApprovals(requestId, approvalLevel).size("ApprovalDetails");
	}

	/**
	 * The approvals (not deleted) of the request's approval level of this id, as the API lists
	 * them.
	 */
	public JSONArray getPRApprovals(Long requestId, Long levelId) throws Exception
	{
		String url = "/purchase_requests/" + requestId + "/approval_levels/" + levelId + "/approvals";
		JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false)).put("sort_field", "id");
		JSONArray approvals = SDPAPIUtil.invokeListAPICall("pr_approval", listInfo, url, MDHThreadLocal.getUserId(), true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
		return approvals == null ? new JSONArray() : approvals;
	}

	// Writes

	public DataObject createNewEmptyDataObject()
	{
		return ResourcesUtil.getInstance().constructDataObject();
	}

	public DataObject add(DataObject dataObject) throws Exception
	{
		return ResourcesUtil.getInstance().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception
	{
		return ResourcesUtil.getInstance().update(dataObject);
	}

	public int update(UpdateQuery updateQuery) throws Exception
	{
		return ResourcesUtil.getInstance().update(updateQuery);
	}
}

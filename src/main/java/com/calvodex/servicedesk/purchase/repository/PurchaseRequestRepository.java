package com.calvodex.servicedesk.purchase.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

/**
 * Reads purchase requests: a request with its items and approvals as one JSON, whether an
 * approver may act on it, and its owner's mail address.
 */
public class PurchaseRequestRepository
{
	private final PurchaseRepository repository = new PurchaseRepository();

	/**
	 * The request under the root key: its PurchaseRequest columns (lower case), request_status
	 * {id, name}, requester {id, name}, vendor {id, name}, with items (its PRRequestedItems) and
	 * with approvals (approval_levels in level order, each with rule, status and approvals
	 * {id, approver, status, comments}). The other arguments are not used here.
	 */
	public JSONObject getPurchaseRequestDetails(Long requestId, boolean withItems, boolean withApprovals, boolean withVendor, boolean withHistory, String rootKey, Object fields, boolean forPrint) throws Exception
	{
		DataObject dobj = repository.getPRFullDetails(requestId);
		Row row = dobj.getFirstRow("PurchaseRequest");
		JSONObject request = new JSONObject();
		for(String column : row.getColumns())
		{
			request.put(column.toLowerCase(), row.get(column));
		}
		request.put("id", requestId);
		request.put("request_status", new JSONObject().put("id", row.get("STATUSID")).put("name", dobj.getFirstValue("POStatus", "STATUSNAME")));
		request.put("requester", new JSONObject().put("id", row.get("REQUESTERID")).put("name", dobj.getFirstValue("AaaUser", "FIRST_NAME")));
		if(withVendor)
		{
			request.put("vendor", new JSONObject().put("id", row.get("VENDORID")).put("name", dobj.getFirstValue("SDOrganization", "NAME")));
		}
		if(withItems)
		{
			JSONArray items = new JSONArray();
			Iterator<Row> it = DataAccessUtil.getInstance().get("PRRequestedItems", new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), requestId, QueryConstants.EQUAL)).getRows("PRRequestedItems");
			while(it.hasNext())
			{
				Row item = it.next();
				items.put(new JSONObject().put("name", item.get("ITEMNAME")).put("description", item.get("DESCRIPTION")).put("part_no", item.get("PARTNO")).put("quantity", item.get("QUANTITY")).put("estimated_cost", item.get("ESTIMATED_COST")).put("received", item.get("RECEIVED")));
			}
			request.put("items", items);
		}
		if(withApprovals)
		{
			DataObject approvals = repository.getPRApprovalInfo(requestId);
			approvals.sortRows("ApprovalLevel", new SortColumn[]{new SortColumn(Column.getColumn("ApprovalLevel", "level"), true)});
			JSONArray levels = new JSONArray();
			Iterator<Row> it = approvals.getRows("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, QueryConstants.EQUAL));
			while(it.hasNext())
			{
				Row level = it.next();
				JSONArray levelApprovals = new JSONArray();
				Iterator<Row> approvalIt = approvals.getRows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), level.get("id"), QueryConstants.EQUAL));
				while(approvalIt.hasNext())
				{
					Row approval = approvalIt.next();
					Long approverId = (Long) approval.get("APPROVERID");
					levelApprovals.put(new JSONObject().put("id", approval.get("APPROVALID")).put("approver", new JSONObject().put("id", approverId).put("name", ServiceDeskUtil.getInstance().getUserName(approverId))).put("status", getApprovalStatus(approval.get("STATUSID"))).put("comments", approval.get("COMMENTS")));
				}
				levels.put(new JSONObject().put("id", level.get("id")).put("level", level.get("level")).put("rule", level.get("rule")).put("status", getApprovalStatus(level.get("status_id"))).put("approvals", levelApprovals));
			}
			request.put("approval_levels", levels);
		}
		return new JSONObject().put(rootKey, request);
	}

	private JSONObject getApprovalStatus(Object statusId) throws Exception
	{
		return new JSONObject().put("id", statusId).put("name", DataAccessUtil.getInstance().get("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL)).getFirstValue("ApprovalStatusDefinition", "STATUSNAME"));
	}

	/**
	 * Whether the approver may approve or reject the request at the approval level (its number)
	 * now: "errormessage" holds why not (the request is not pending approval, the user is not an
	 * approver of the level, the level or the user's approval is decided already), or null.
	 */
	public Map validatePRApproval(Long requestId, Long approvalLevel, Long approverId, String statusName, SDResourceBundle bundle) throws Exception
	{
		Map result = new HashMap();
		DataObject approvals = repository.getPRApprovalInfo(requestId);
		Row level = approvals.getRow("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "level"), approvalLevel, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, QueryConstants.EQUAL)));
		Row approval = level == null ? null : approvals.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), level.get("id"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, QueryConstants.EQUAL)));
		String error = null;
		if(!"Pending Approval".equals(statusName))
		{
			error = bundle.getString("sdp.purchase.request.approval.notpending", new Object[]{statusName});
		}
		else if(approval == null)
		{
			error = bundle.getString("sdp.purchase.request.approval.notapprover");
		}
		else if(!MultiLevelApprovalUtil.pending.equals(level.get("status_id")) || !MultiLevelApprovalUtil.pending.equals(approval.get("STATUSID")))
		{
			error = bundle.getString("sdp.purchase.request.approval.decided");
		}
		result.put("errormessage", error);
		return result;
	}

	/**
	 * The mail address of the request's owner (the user who raised it), or null.
	 */
	public String getPROwnerMailID(Long requestId) throws Exception
	{
		return repository.getUserMailOfRequest(requestId, "OWNERID");
	}

	/**
	 * Of these software names, those that are not managed software: no software of the type
	 * "Managed" has the name.
	 */
	public ArrayList<String> getUnManagedSoftware(String[] softwareNames) throws Exception
	{
		ArrayList<String> unmanaged = new ArrayList<String>();
		if(softwareNames != null && softwareNames.length > 0)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
			query.addJoin(new Join("SoftwareList", "SoftwareType", new String[]{"SOFTWARETYPEID"}, new String[]{"SOFTWARETYPEID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
			query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareNames, QueryConstants.IN)
					.and(new Criteria(Column.getColumn("SoftwareType", "TYPE"), "Managed", QueryConstants.EQUAL)));
			DataObject managed = DataAccessUtil.getInstance().get(query);
			for(String name : softwareNames)
			{
				if(managed.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), name, QueryConstants.EQUAL)) == null && !unmanaged.contains(name))
				{
					unmanaged.add(name);
				}
			}
		}
		return unmanaged;
	}
}

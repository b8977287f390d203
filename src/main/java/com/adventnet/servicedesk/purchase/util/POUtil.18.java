/*
 * Provides purchase-order helpers of three kinds: a cached lookup from PO status name to id,
 * database queries over PO items and SystemInfo service tags, and list API calls for a PO's
 * approval levels and approvals. Each API method builds a path under
 * /purchase_orders/{id}/approval_levels, passes it to SDPAPIUtil.getNavigationInfo, then calls
 * invokeListAPICall with a list_info whose search criteria exclude deleted records, and reads the
 * array from the GET result. Higher-level methods such as getApproversDetails,
 * getApprovalLevelOfApprover and getPOApprovedUsersCount build on getApprovalLevels and
 * getApprovals. The status cache is a static Hashtable shared by every caller and filled on first
 * use.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {
	private static Logger logger = Logger.getLogger(POUtil.class.getName());
	/**
	 * Maps status name to Long status id; stays empty until the first getPOStatusID call, and
	 * because it is static the filled map is shared by all instances and threads.
	 */
	private static Hashtable poStatusMapping = new Hashtable();

	// Loads the PO status name to status id mapping into the cache
	private static void populatePOStatusMappingCache()
	{
		// Any failure is logged at FINE and swallowed, so the cache keeps whatever rows were added
		// before the error, and lookups for missing names fall back to -1.
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("POStatus"));
			sql.addSelectColumn(Column.getColumn("POStatus", "*"));
			DataObject obj = DataAccessUtil.getInstance().get(sql);
			Iterator iter = obj.getRows("POStatus");
			while(iter.hasNext())
			{
				Row current = (Row) iter.next();
				Long statusID = (Long) current.get("STATUSID");
				String statusName = (String) current.get("STATUSNAME");
				// If two rows share a STATUSNAME, the row read later overwrites the earlier id.
				poStatusMapping.put(statusName, statusID);
			}
			logger.log(Level.FINE, "The PO Status Cache mapping size: " + poStatusMapping.size());
		}
		catch(Exception ex)
		{
			logger.log(Level.FINE, "Exception while populating the PO Status mapping cache. " + ex);
		}
	}

	/**
	 * Returns the cached id for statusName, or -1 when the name is unknown or the lookup throws;
	 * the Long is unboxed to long on return.
	 */
	public static long getPOStatusID(String statusName)
	{
		Long statusID = new Long("-1");
		try
		{
			// The cache is filled only while empty, so if the POStatus table has no rows or the
			// query fails, every call queries the database again.
			if(poStatusMapping.size() == 0)
			{
				populatePOStatusMappingCache();
			}
			statusID = (Long) poStatusMapping.get(statusName);
			logger.log(Level.INFO, "Returned PO status id for status name " + statusName + " is : " + statusID);
			// Hashtable.get returns null for a name not in the map, which is turned into -1 here.
			if(statusID == null)
			{
				statusID = new Long("-1");
			}
		}
		catch(Exception ex)
		{
			statusID = new Long("-1");
			logger.log(Level.FINE, "Exception in getting the PO status id for PO Status name : " + statusName);
		}
		return statusID;
	}

	/**
	 * Walks PurchaseOrderItem to ComponentDefinition to ComponentType to ResourceType, filters on
	 * the PO id and on ResourceType.TYPE against "Consumable", and collects the TYPE of each
	 * ResourceType row; with no matches the list is empty.
	 */
	public ArrayList getAllReceivedResourceType(Long poId) throws Exception
	{
		ArrayList arrayList =new ArrayList();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));

		String[] compDefId = {"COMPONENTID"};
		Join join1 = new Join("PurchaseOrderItem", "ComponentDefinition", compDefId, compDefId, 1);
		sqImpl.addJoin(join1);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join join2 = new Join("ComponentDefinition", "ComponentType", compTypeId, compTypeId, 1);
		sqImpl.addJoin(join2);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join join3 = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, 1);
		sqImpl.addJoin(join3);

		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0);

		criteria = criteria.and(Column.getColumn("ResourceType", "TYPE"), "Consumable", 1);

		sqImpl.setCriteria(criteria);

		sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID")) ;
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID")) ;
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));

		DataObject resourcePODO = DataAccessUtil.getInstance().get(sqImpl);
		if(resourcePODO.containsTable("ResourceType"))
		{
			for(Iterator itr = resourcePODO.getRows("ResourceType"); itr.hasNext(); ) {
				Row row1 = (Row) itr.next();
				String resourceType = (String)row1.get("TYPE");
				arrayList.add(resourceType);
			}
		}
		return arrayList;
	}
	
	/**
	 * Collects approver ids for one level number via getApproversDetails; an unknown level gives
	 * an empty list, and each approval is expected to carry an "approver" object, with optLong
	 * giving 0 when its id is absent.
	 */
	public ArrayList getApproverIdsOfLevel(Long poId,Long approvalLevel) throws Exception
	{
		ArrayList<Long> appIdList = new ArrayList<Long>();
		JSONArray approvalArray = getApproversDetails(poId,approvalLevel);
		if(approvalArray != null){
			for(int i=0 ; i< approvalArray.length() ; i++)
			{
				JSONObject approvals = approvalArray.optJSONObject(i);
				Long approverId = approvals.optJSONObject("approver").optLong("id");
				appIdList.add(approverId);
			}
		}
		return appIdList;
	}
	
	/**
	 * Uses the current user's id from ServiceDeskUtil as the approver to look for.
	 */
	public Long getApprovalLevelOfApprover(Long poID) throws Exception
	{
		return getApprovalLevelOfApprover(poID,ServiceDeskUtil.getInstance().getUserId());
	}
	
	/**
	 * Scans every non-deleted level and, for each, fetches its approvals, making one API call per
	 * level; if the user approves at several levels the last matching level in the sorted list
	 * wins, for example a user in levels 1 and 3 yields 3, and null means the user approves at no
	 * level.
	 */
	public Long getApprovalLevelOfApprover(Long poID,Long userId) throws Exception
	{
		Long appLevel= null;
		String condition = null;
		JSONArray levelArray = getApprovalLevels(poID);
		if(levelArray != null){
			for(int i=0;i<levelArray.length();i++)
			{
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);
				Long approvalLevelId = approvalLevelobj.optLong("id");
				JSONArray approvals = getApprovals(poID,approvalLevelId);
				for(int j=0;j<approvals.length();j++)
				{ 
					JSONObject approvalObj = approvals.getJSONObject(j);
					Long approver = approvalObj.optJSONObject("approver").optLong("id");
					if(approver.equals(userId))
					{
						int level = approvalLevelobj.optInt("level");
						appLevel = new Long(level);
					}
				}

			}
		}
		return appLevel;
	}
	
	/**
	 * Counts the non-deleted levels that getApprovalLevels returns for the PO.
	 */
	public int getTotalNoOfApprovalLevel(Long poID) throws Exception
	{

		JSONArray levelArray = getApprovalLevels(poID);
		return levelArray.length();
	}
	
	public JSONArray getApprovalLevels(Long poID) throws Exception{
		String url = "/purchase_orders/"+ poID + "/"+ "approval_levels";
		// Every API method here registers the same URL with getNavigationInfo before issuing the
		// list call.
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject list_info = new JSONObject();
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		list_info.put("search_criteria", searchRule);
		// Sorting by level makes callers that scan in order, such as getApprovalLevelOfApprover,
		// meet levels by their level number.
		list_info.put("sort_field", "level");
		
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		// optJSONArray returns null when the response has no "approval_levels" key.
		JSONArray levelArray = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		
		return levelArray;
	}
	
	/**
	 * Lists the non-deleted approvals of one level, addressed by the level's id rather than its
	 * level number, sorted by approval id.
	 */
	public JSONArray getApprovals(Long poID,Long levelId) throws Exception{
		String url = "/purchase_orders/" + poID + "/" + "approval_levels" + "/" + levelId + "/" + "approvals";
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject list_info = new JSONObject();
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		list_info.put("search_criteria", searchRule);
		list_info.put("sort_field", "id");
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval", list_info, url, MDHThreadLocal.getUserId(), true, true);
		JSONArray approvals = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
		return approvals;
	}
	
	/**
	 * Counts approvals at the given level number whose status id is neither
	 * MultiLevelApprovalUtil.to_be_sent nor pending; for example statuses pending, approved and
	 * rejected give 2. getLevelId maps the level number to the id that getApprovals needs.
	 */
	public int getPOApprovedUsersCount(Long poID,Long approvalLevel) throws Exception
	{
		int count = 0;
		Long levelId = getLevelId(poID,approvalLevel);
		JSONArray approvalsObj = getApprovals(poID,levelId);
			for(int i=0;i<approvalsObj.length();i++)
			{
				JSONObject approvals = approvalsObj.optJSONObject(i);
				Long status = approvals.optJSONObject("status").optLong("id");
				if(!status.equals(MultiLevelApprovalUtil.to_be_sent) && !status.equals(MultiLevelApprovalUtil.pending))
				{
					count++;
				}
			}
		return count;
	}
	
	/**
	 * Gathers email ids from the AaaContactInfo rows of getPOApproverInfo, called with true,
	 * skipping null, blank and "-" values; two rows with the same address give one entry, kept in
	 * first-seen order.
	 */
	public ArrayList getNotApprovedApprovers(Long poID,Long approvalLevel) throws Exception
	{
		ArrayList mailIds = new ArrayList();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel,Boolean.valueOf(true));
		if (dObj != null && dObj.containsTable("AaaContactInfo")) {
			Iterator rows = dObj.getRows("AaaContactInfo");
			while (rows.hasNext()) 
			{
				Row row = (Row) rows.next();
				String mailId = (String)row.get("EMAILID");
				// The blank and "-" checks use the trimmed value, but the duplicate check compares
				// the untrimmed string.
				if((mailId != null) && !mailId.trim().equals("") && !mailId.trim().equals("-") && !mailIds.contains(row.get("EMAILID").toString()))
				{
					mailIds.add(row.get("EMAILID").toString());
				}
			}
		}
		return mailIds;
	}

	/**
	 * Returns the status id of the non-deleted level whose level equals approvalLevel, or null
	 * when no level matches.
	 */
	public Long getLevelStatusId(Long poID,Long approvalLevel) throws Exception
	{
		Long levelStatus=null;

		String url = "/purchase_orders/"+ poID + "/"+ "approval_levels";
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		JSONArray child_cri = new JSONArray();
		// The child criterion is joined with the outer not-deleted rule by AND, so both must hold.
		child_cri.put(new JSONObject().put("field", "level").put("condition", "eq").put("value", approvalLevel).put("logical_operator", "AND"));
		searchRule.put("children", child_cri);

		JSONObject list_info = new JSONObject();
		list_info.put("search_criteria", searchRule);
		
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		// Only the first returned level is used; no sort field is set, so order is whatever the
		// API returns.
		JSONObject levelObj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		if(levelObj!=null)
		{
			levelStatus = levelObj.optJSONObject("status").optLong("id");
		}
		return levelStatus;
	}

	
	/**
	 * Scans all levels and returns the approvals of the one whose level number equals
	 * approvalLevel; if several share that number the last one wins, no match gives an empty
	 * array, and a response without "approvals" gives null. Exceptions are printed and rethrown.
	 */
	public JSONArray getApproversDetails(Long poID,Long approvalLevel) throws Exception
	{	
		JSONArray approvalArray = new JSONArray();
		try
		{
			JSONArray levelArray = getApprovalLevels(poID);
			for(int i=0;i<levelArray.length();i++)
			{
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);
				Long approvalLevelId = approvalLevelobj.optLong("id");
				Long level = approvalLevelobj.optLong("level");
				// Long.equals also compares types, so approvalLevel must be a Long, not some other
				// boxed number.
				if(level.equals(approvalLevel))
				{
					approvalArray = getApprovals(poID,approvalLevelId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return approvalArray;
	}

	/**
	 * Queries Purchase_ApprovalLevel joined to ApprovalLevel on LevelID to id, with criteria on
	 * EntityID against poId and on is_deleted against false, selecting all columns of both tables.
	 */
	private DataObject getPOLevelInfoDO(Long poId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
		String[] levelInfoId = {"LevelID"};
		String[] levelId = {"id"};
		Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 1);
		sq.addJoin(levelInfo);
		Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), poId, 0);
		cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.valueOf(false), 0));
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		sq.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return dObj;

	}

	/**
	 * Gives the level number of the level returned by getInProcessLevelObject, or null when there
	 * is none.
	 */
	public Long getInProcessLevel(Long poId) throws Exception
	{
		Long inProcessLevel=null;
		JSONObject levelobj = getInProcessLevelObject(poId);
		if(levelobj!=null)
		{
			int Level = levelobj.optInt("level");
			inProcessLevel = new Long(Level);
		}
		return inProcessLevel;
	}
	
	/**
	 * True only when that level's status name is exactly "Pending Approval", compared
	 * case-sensitively; false when no level is found.
	 */
	public Boolean isCurrentLevelPending(Long poId) throws Exception
	{
		Boolean isPending = false;
		JSONObject levelobj = getInProcessLevelObject(poId);
		if(levelobj!=null)
		{
			String levelStatus = levelobj.optJSONObject("status").optString("name");
			if("Pending Approval".equals(levelStatus))
			{
				isPending = true;
			}
		}
		return isPending;
	}
	
	/**
	 * Returns the first non-deleted level whose status id equals MultiLevelApprovalUtil.pending,
	 * or null if none; without a sort field, order is what the API returns.
	 */
	public JSONObject getInProcessLevelObject(Long poId) throws Exception
	{
		String url = "/purchase_orders/"+ poId + "/"+ "approval_levels";
		SDPAPIUtil.getNavigationInfo(url);
		Long pendingstatusId = MultiLevelApprovalUtil.pending;
		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "status.id").put("condition", "eq").put("value", pendingstatusId).put("logical_operator", "AND"));
		searchRule.put("children", child_cri);
		JSONObject list_info = new JSONObject();
		list_info.put("search_criteria", searchRule);
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		return levelobj;
	}
	
	/**
	 * Returns the level number of the to_be_sent level with the lowest id; for example, to-be-sent
	 * levels with ids 7 and 9 give the level of id 7. Null when no level has that status.
	 */
	public Long getFirstLevel(Long poId) throws Exception
	{
		Long inProcessLevel=null;
		String url = "/purchase_orders/"+poId + "/"+ "approval_levels";
		SDPAPIUtil.getNavigationInfo(url);
		Long pendingstatusId = MultiLevelApprovalUtil.pending;
		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "status.id").put("condition", "eq").put("value", sentstatusId).put("logical_operator", "AND"));
		searchRule.put("children", child_cri);
		JSONObject list_info = new JSONObject();
		list_info.put("search_criteria", searchRule);
		list_info.put("sort_field", "id");
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		if(levelobj!=null)
		{
			int Level = levelobj.optInt("level");
			inProcessLevel = new Long(Level);
		}
		return inProcessLevel;
	}

	/**
	 * Reads the OWNERID column of the PurchaseOrder row matched on PURCHASEORDERID with poId.
	 */
	public Long getPOOwnerId(Long poId) throws Exception{
		Long ownerId = (Long) DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0), "OWNERID");
		return ownerId;
	}

	/**
	 * Finds SystemInfo rows whose SERVICETAG matches any entry of serviceTagArray and returns
	 * those tags upper-cased.
	 */
	public Vector getAllConFlictedServiceTags(String[] serviceTagArray)
	throws Exception
	{
		Vector existingSerTagVector = new Vector();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));

		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID")) ;
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG")) ;


		Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTagArray, 8, false);

		sqImpl.setCriteria(criteria);

		DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

		if(sysInfoDO.containsTable("SystemInfo"))
		{
			for(Iterator itr = sysInfoDO.getRows("SystemInfo"); itr.hasNext(); ) {
				Row row = (Row) itr.next();
				// Upper-casing lets callers test membership with upper-cased input regardless of
				// stored case.
				existingSerTagVector.add(((String)row.get("SERVICETAG")).toUpperCase());
			}
		}
		return existingSerTagVector;
	}

	/**
	 * Like getAllConFlictedServiceTags, but joins SystemInfo.WORKSTATIONID to
	 * Resources.RESOURCEID, adds a criterion on Resources.PURCHASELOTID against null, and keeps
	 * only tags that AssetUtil.isValidServiceTag accepts.
	 */
	private Vector getAllExistingSerTagsReceivedFromPO(String[] serTagArray)
	throws Exception
	{
		Vector existingSerTagVector = new Vector();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));

		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID")) ;
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG")) ;


		String[] wSId = {"WORKSTATIONID"};
		String[] resId = {"RESOURCEID"};
		Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
		sqImpl.addJoin(join);

		Criteria criteria = new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), null, 1);

		criteria = criteria.and(Column.getColumn("SystemInfo", "SERVICETAG"), serTagArray, 8, false);

		sqImpl.setCriteria(criteria);

		DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

		if(sysInfoDO.containsTable("SystemInfo"))
		{
			for(Iterator itr = sysInfoDO.getRows("SystemInfo"); itr.hasNext(); ) {
				Row row = (Row) itr.next();
				String serviceTag = (String)row.get("SERVICETAG");
				if(AssetUtil.getInstance().isValidServiceTag(serviceTag)){
					existingSerTagVector.add(serviceTag.toUpperCase());
				}
			}
		}
		return existingSerTagVector;
	}

	/**
	 * Splits a comma list of tags and returns the input tags, in their own case and order, that
	 * match an existing tag from getAllExistingSerTagsReceivedFromPO. For example "ab,CD" with
	 * "AB" stored returns ["ab"]; an input repeated twice is returned twice.
	 */
	public Vector getAllDuplicateSerTags(String serTags)
	throws Exception
	{
		// Only the whole string is trimmed, so in "A, B" the second piece keeps its leading space
		// and is compared as " B".
		serTags = serTags.trim();
		String[] serTagArray = serTags.split(",");

		Vector duplicateSerTags = new Vector();
		Vector allExistingSerTagVector = getAllExistingSerTagsReceivedFromPO(serTagArray);

		for(int i=0; i< serTagArray.length; i++)
		{
			if(allExistingSerTagVector.contains(serTagArray[i].toUpperCase())){
				duplicateSerTags.add(serTagArray[i]);
			}
		}
		return duplicateSerTags;
	}

	/**
	 * For each service tag key and its Long workstation id, finds a SystemInfo row with that tag
	 * and a WORKSTATIONID criterion against the value, and records a POConflictWS row linking the
	 * PO, that row's workstation and the given one; one query per key.
	 */
	public void updatePOConflictWS(Hashtable existingSerTagWS, Long poId) throws Exception
	{
		Enumeration e = existingSerTagWS.keys();
		String key = null;
		Long value = null;
		// All new rows gather in this one DataObject so they are saved in a single update after
		// the loop.
		DataObject sysDo = DataAccessUtil.getInstance().constructDataObject();
		while(e.hasMoreElements())
		{
			key = (String)e.nextElement();
			value = (Long)existingSerTagWS.get(key);
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
			sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID")) ;
			Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), key, 0, false);
			criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 1);
			sqImpl.setCriteria(criteria);

			DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);
			if(sysInfoDO.containsTable("SystemInfo"))
			{
				// Only the first matching SystemInfo row per tag is recorded.
				Row row = sysInfoDO.getFirstRow("SystemInfo");
				Row wsRow = new Row("POConflictWS");
				wsRow.set("PURCHASEORDERID", poId);
				wsRow.set("RECEIVEDWSID", (Long)row.get("WORKSTATIONID"));
				wsRow.set("SCANNEDWSID", value);
				sysDo.addRow(wsRow);
			}
		}

		// When no tag matched, no update is sent.
		if(!sysDo.isEmpty())
		{
			ResourcesUtil.getInstance().update(sysDo);
		}

	}
}

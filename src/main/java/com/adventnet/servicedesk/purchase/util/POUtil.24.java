/*
 * Holds purchase order helpers built on the SelectQuery/DataObject persistence API and the v3 API
 * layer. The main flow is addApprovalLevel. On an edit it loads the PO's stored approval levels
 * and approvers and compares them with the approver_N and approveCondition_N request parameters.
 * When they differ, it deletes and recreates the levels through the add API, records approver
 * history, sets the PO status and comments, and saves the PO row. getApprovalIdForHeader reads
 * approvals back through getLevelId and getApprovals, and the other methods are independent
 * lookups of sites, product-type usage and cost center or GL code names.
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
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.setup.util.Organization;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil
{
	private static Logger logger = Logger.getLogger(POUtil.class.getName());

	/**
	 * Returns the id of the approval whose approver id equals approverId, within the level that
	 * getLevelId resolves for approvalLevel, or null when no level is found or nothing matches;
	 * the loop never breaks, so if several approvals match, the last one in the array wins.
	 */
	public Long  getApprovalIdForHeader(Long poId, Long approvalLevel, Long approverId) throws Exception {
		Long returnValue = null;
		String apiUrl = new StringBuilder().append("/purchase_orders/").append(poId).append("/").append("approval_levels").toString();

		// Uses the same /purchase_orders/{poId}/approval_levels path that addApprovalLevel passes
		// to getNavigationInfo before it invokes the add API.
		SDPAPIUtil.getNavigationInfo(apiUrl);
		Long levelId = getLevelId(poId, approvalLevel);
		if( levelId != null ){
			JSONArray approvals = getApprovals(poId, levelId);
			for( int i = 0 ; i < approvals.length() ; i++ ){
				JSONObject approvalObj = approvals.optJSONObject(i);
				// optLong yields 0 when the key is absent, so an approval without an id would be
				// reported as 0.
				Long approvalId = approvalObj.optLong("id");
				Long approver = approvalObj.optJSONObject("approver").optLong("id");
				// Long.equals compares values, and a null approverId never matches.
				if(approver.equals(approverId)){
					returnValue = approvalId;
				}
			}
		}
		return returnValue;
	}

	// To add the Approval Details
	public Boolean addApprovalLevel(String module, HttpServletRequest req, Long loggedUser, PurchaseOrderForm f, DataObject poDO, Boolean isItemsDetailsUpdated, Vector history_objs) throws Exception {
		// Linked request products are loaded only for the guard below: when requests are linked
		// and the PO already has a RECEIVEDDATE, the whole approval block is skipped.
		DataObject prDO = null;
		if(f.getRequestIds() != null) {
			prDO = new PurchaseRepository().getProducts(f.getRequestIds());
		}

		// The old_* collections stay null for add_new_po; later steps test old_approver_details
		// for null to tell an add from an edit.
		ArrayList oldApproverIdList  =null;
		Vector old_approver_details=null;
		Vector old_approval_condition=null;
		Vector old_levelIds=null;
		// Maps a 1-based level position, in ascending level order, to that level's approver ids;
		// it is matched by key against the map built from the request.
		TreeMap oldApproverDetailsWithLevelInfo = null;
		boolean isApprovalDetailsUpdated=false;    // set when the approval details changed; the old levels are then deleted and recreated
		boolean conditionUpdate=false;             // set when an approval condition changed

		Row poRow = poDO.getFirstRow("PurchaseOrder");
		Long poId = (Long) poRow.get("PURCHASEORDERID");

		//	Get the po approver details for comparing updates
		int old_level_count=0;
		Long oldApproverId=null;
		//for Edit Order
		if("update_po" == module){
			old_approver_details = new Vector();
			old_approval_condition=new Vector();
			old_levelIds=new Vector();
			oldApproverDetailsWithLevelInfo = new TreeMap();
			// Joins each Purchase_ApprovalLevel link row of this PO to its ApprovalLevel and sorts
			// ascending by level, so old position i lines up with request level i.
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
			String[] levelInfoId = {"LevelID"};
			String[] levelId = {"id"};
			Join levelInfo = new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelId,1);
			sqImpl.addJoin(levelInfo);
			sqImpl.setCriteria(new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"),poId , 0));
			sqImpl.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
			sqImpl.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
			DataObject polevel_dobj = DataAccessUtil.getInstance().get(sqImpl);
			Iterator poLevelRow = polevel_dobj.getRows("ApprovalLevel");
			while (poLevelRow.hasNext()) {
			// A fresh list per level makes each map entry hold only that level's approvers.
			oldApproverIdList= new ArrayList();
			Row levelRow = (Row) poLevelRow.next();
			old_approval_condition.add(levelRow.get("rule"));
			old_levelIds.add(levelRow.get("id"));
			// Approvers are fetched with one query per level, keyed by the level's id.
			DataObject poapprover_dobj =DataAccessUtil.getInstance().get("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails","approval_level_id"),levelRow.get("id"),0));
			Iterator rows=poapprover_dobj.getRows("ApprovalDetails");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// The on-behalf approver id takes precedence; APPROVERID is used only when
				// OBO_APPROVERID is null.
				oldApproverId = (Long) row.get("OBO_APPROVERID");
				if (oldApproverId == null) {
					oldApproverId = (Long) row.get("APPROVERID");
				}
				// Stored as a string so it can be compared with request parameter values, and as a
				// Long in the per-level list for the structural comparison.
				old_approver_details.add(oldApproverId.toString());
				oldApproverIdList.add(oldApproverId);
			}
			// Autoboxed Integer keys 1..n match the Integer keys put into
			// newApproverDetailsWithLevelInfo.
			oldApproverDetailsWithLevelInfo.put(old_level_count+1, oldApproverIdList);
			old_level_count++;
			}
		}


		Long currentId = (Long) poRow.get("STATUSID");
		Long pendingID = new PurchaseRepository().getStatusID("Pending Approval");
		Long openStatusId = new PurchaseRepository().getStatusID("Open");
		if ("update_po" == module) { //For Edit Order
			getStatusName(currentId);
			f.getPurchaseOrderStatus();
			long currentTime = System.currentTimeMillis();
			Long requiredTime = (Long) poRow.get("DATEREQUIRED"); 
			// On any edit of a PO that is not Open and whose DATEREQUIRED is earlier than now (for
			// example 1000 against 2000 ms), ISOVERDUENOTIFIED is reset without touching the
			// status; the row is saved at the end regardless of approvals.
			if ((currentId.longValue() != openStatusId.longValue()) && (requiredTime != null && requiredTime < currentTime)) {
				logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED without PO Status change");
				poRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
			}
		}

		String levelCount = req.getParameter("levelCount");
		// An empty levelCount turns approvals off, so parseInt below only sees a non-empty value.
		if(levelCount.equals("")) {	f.setPoApprovalEnabled(false); }
		if(f.isPoApprovalEnabled()){
			// Zero passes this check; the level loops then run no iterations.
			if(Integer.parseInt(levelCount)>=0)
			{
				if(prDO == null || poRow.get("RECEIVEDDATE") == null) {
					ArrayList newApproverIdList =null;
					Vector new_approver_details=null;
					Vector new_approval_condition=null;
					TreeMap newApproverDetailsWithLevelInfo = null;
					if("update_po" == module){		//For Edit Order
						new_approver_details = new Vector();
						new_approval_condition=new Vector();
						newApproverDetailsWithLevelInfo = new TreeMap();
			//			check whether the approval details to be updated, if yes then delete the old approver details
						for(int i=1;i<=Integer.parseInt(levelCount);i++){
							// Rebuilt per level; a level with no approver_N parameter gets no map
							// entry and adds no condition.
							newApproverIdList =new ArrayList();
							String[] appIds=req.getParameterValues("approver_"+i);
							String appCondition=req.getParameter("approveCondition_"+i);
							if(appIds != null)
							{
								// A single approver with "and" is normalised to "or" for this
								// comparison only; the add step below reads approveCondition_N
								// from the request again, so the posted rule keeps the submitted
								// value.
								if(appIds != null && appIds.length == 1 && appCondition.equals("and")){
									appCondition="or";
								}
								for(int j=0;j< appIds.length;j++)
								{
									new_approver_details.add(appIds[j]);
									newApproverIdList.add(Long.valueOf(appIds[j]));
								}
								new_approval_condition.add(appCondition);
								newApproverDetailsWithLevelInfo.put(i, newApproverIdList);
							}

						}
						// A different level count always counts as changed; for example, 2 stored
						// levels against levelCount 3 sets isApprovalDetailsUpdated.
						if(old_level_count == Integer.parseInt(levelCount)){				//when the level count changed, the old level details are deleted and the new level details created
							// Vector.equals compares the stored rule values with the submitted
							// conditions element by element, in level order.
							if(new_approval_condition.equals(old_approval_condition)){
//								if same condition now check whether the new approver exists in old approver
								newApproverIdList =new ArrayList();
								oldApproverIdList =new ArrayList();
								for(int i=1;i<=old_level_count;i++)
								{
									newApproverIdList= (ArrayList) newApproverDetailsWithLevelInfo.get(i);
									oldApproverIdList= (ArrayList) oldApproverDetailsWithLevelInfo.get(i);
									// Order inside a level is ignored: stored [5,7] against
									// submitted [7,5] has equal sizes, and every new id is
									// contained, so it is unchanged; the inner break only leaves
									// the id loop, but the flag is already set.
									if(newApproverIdList.size() != oldApproverIdList.size()){
										isApprovalDetailsUpdated=true;
										break;
									} else{
										for(int j=0;j<newApproverIdList.size();j++){
											if(!oldApproverIdList.contains(newApproverIdList.get(j))){
												isApprovalDetailsUpdated=true;
												break;
											}
										}
									}
								}
							}else{
								conditionUpdate=true;
								isApprovalDetailsUpdated=true;
							}
						}
						else{
							isApprovalDetailsUpdated=true;
						}
						// A change to the items also forces every stored level to be deleted by id
						// and recreated, so the flag is forced true.
						if(isApprovalDetailsUpdated || isItemsDetailsUpdated){
							isApprovalDetailsUpdated=true;
							Long[] level_Ids = new Long[old_levelIds.size()];
							level_Ids = (Long[]) old_levelIds.toArray(level_Ids);
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel","id"), level_Ids,8));
						}
					}
					// Used only for history entries and the history update below.
					PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
					// Levels are posted for every new PO, and on an edit only when a change was
					// detected above.
					if("add_new_po" == module || ("update_po" == module && isApprovalDetailsUpdated)){
						String apiurl = new StringBuilder().append("/purchase_orders/").append(poId).append("/").append("approval_levels").toString();
						SDPAPIUtil.getNavigationInfo(apiurl);
						JSONObject approvals = new JSONObject();
						// One JSON object is reused for all levels; each posted level overwrites
						// name, rule and approvals before the call.
						JSONObject approvallevel = new JSONObject();
						for(int i=1;i<=Integer.parseInt(levelCount);i++){
							JSONArray approvalsArray = new JSONArray();
							JSONObject ruleMap = new JSONObject();

							approvallevel.put("name","Level "+i);
							String[] approverIds=req.getParameterValues("approver_"+i);
							// A level without approvers is not posted, so no empty level is
							// created.
							if(approverIds != null && approverIds.length != 0){
								String approveCondition=req.getParameter("approveCondition_"+i);
								ruleMap.put("type","condition");
								ruleMap.put("value",approveCondition);
								approvallevel.put("rule",ruleMap);

								for(int j=0;j< approverIds.length;j++)
								{
									JSONObject approver = new JSONObject();
									JSONObject approval = new JSONObject();
									approver.put("id", approverIds[j]);
									approval.put("approver",approver);

									approvalsArray.put(approval);

									// Only on edits: an approver absent from the stored list is
									// logged as created ("C"); Vector.remove drops the first
									// occurrence, so an approver stored on two levels leaves one
									// copy.
									if(old_approver_details!=null){
										if(!old_approver_details.contains(approverIds[j])){
											purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", approverIds[j], null, "C");
										}
										old_approver_details.remove(approverIds[j]);
									}
								}
								approvallevel.put("approvals",approvalsArray);
								HashMap transientObj =new HashMap();
								transientObj.put("fromClient", true);
								// fromClient is passed as a transient flag; a FAILED final status
								// throws, so history, status and the PO row are not written for
								// that call.
								APIRequest api = SDPAPIUtil.invokeAddAPI("purchase_approval_level", apiurl, approvallevel, loggedUser,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,transientObj,Boolean.FALSE,Boolean.FALSE);
								if(api.er.getFinalStatus() == MessageType.FAILED) { throw new Exception("Exception while adding the approver details"); }
							}

						}
					}

					// Any stored approver not among the submitted ones is logged as deleted ("D").
					if(old_approver_details !=null && old_approver_details.size() >0){
						for (int i=0;i<old_approver_details.size();i++){
							if(!new_approver_details.contains(old_approver_details.get(i))){
								purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", null, old_approver_details.get(i), "D");
							}
						}
					}
					if (history_objs != null && history_objs.size() > 0) {
						// All collected history entries are written against the PO with the
						// current time.
						purchaseFactory.updateHistoryInformation(Long.valueOf(poId), loggedUser, (Long)null,history_objs,new Long(System.currentTimeMillis()),"");
					}
					// Set the status and comments for PO approvals

					if ("update_po" == module && isApprovalDetailsUpdated && history_objs != null && history_objs.size() > 0) {
						// With neither notifyToApprover nor ownerAsOnlyApproverForFirstLevel sent,
						// a received PO moves to Items Received and any other PO moves to Open
						// with a "<userId>:::key" comment; otherwise it becomes Pending Approval
						// with a "<currentMillis>:::key" comment.
						if ((req.getParameter("notifyToApprover") == null) && (req.getParameter("ownerAsOnlyApproverForFirstLevel") == null)) {
							boolean isPoReceived = getPOReceivedStatus(poId);
							if(isPoReceived) {
								Long receivedStatusId = new PurchaseRepository().getStatusID("Items Received");
								poRow.set("STATUSID", receivedStatusId);
							} else {
								poRow.set("STATUSID",openStatusId);
								poRow.set("COMMENTS",loggedUser+":::ae.purchase.order.listview.tooltip.open.state");
							}
						}
						else {
							poRow.set("STATUSID", pendingID);
							poRow.set("COMMENTS",(System.currentTimeMillis())+":::ae.purchase.listview.tooltip.pendingapproval.case4");
						}
					} else if ("add_new_po" == module) {
						// A new PO follows the same parameter rule, but without the Items Received
						// case.
						if ((req.getParameter("notifyToApprover") == null) && (req.getParameter("ownerAsOnlyApproverForFirstLevel") == null)) {
							poRow.set("STATUSID",openStatusId);
							poRow.set("COMMENTS",loggedUser+":::ae.purchase.order.listview.tooltip.open.state");
						}
						else {
							poRow.set("STATUSID", pendingID);
							poRow.set("COMMENTS",(System.currentTimeMillis())+":::ae.purchase.listview.tooltip.pendingapproval.case4");
						}
					}
				}
			}
		}

		// The row is always saved, even with approvals disabled, so the overdue flag reset above
		// is persisted too.
		poDO.updateRow(poRow);
		ResourcesUtil.getInstance().update(poDO);

		// True when a condition changed, or when levels were recreated and history was recorded;
		// an items-only change that produced no history returns false even though the levels were
		// recreated.
		isApprovalDetailsUpdated = (conditionUpdate || (isApprovalDetailsUpdated && (history_objs != null && history_objs.size() > 0)));
		return isApprovalDetailsUpdated;
	}

	/**
	 * Returns Organization entries for sites not marked deleted, sorted by organisation name,
	 * limited to one ORG_ID when siteid is non-null.
	 */
	public java.util.Vector getAllSiteDetails(String siteid) throws Exception {

		java.util.Vector data = new java.util.Vector();

		Table tb = Table.getTable("SiteDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		String[] baseTableColumns1 = new String[]{"SITEID"};
		String[] referencedTableColumns1 = new String[]{"ORG_ID"};
		// Site rows are matched to organisations by SITEID equal to ORG_ID.
		Join join1 = new Join("SiteDefinition", "SDOrganization", baseTableColumns1, referencedTableColumns1, 2);
		sqImpl.addJoin(join1);
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		Criteria sitecrt = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.valueOf(false), 0);
		if(siteid != null)
		{
		    Criteria criteria = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),siteid,0);
		    sitecrt = sitecrt.and(criteria);
		}
		sqImpl.setCriteria(sitecrt);
		DataObject orgDO = DataAccessUtil.getInstance().get(sqImpl);

		// No matching rows yields an empty vector.
		if (orgDO.containsTable("SDOrganization")) { 
			Iterator orgRows = orgDO.getRows("SDOrganization");                  
			while (orgRows.hasNext()) {
			    Row orgRow = (Row) orgRows.next();
	            Organization org = new Organization();
	            // ORG_ID and NAME are converted with toString, while DESCRIPTION is cast and may
	            // be null.
	            org.ORG_ID = orgRow.get("ORG_ID").toString();
	            org.NAME = orgRow.get("NAME").toString();
	            org.DESCRIPTION = (String)orgRow.get("DESCRIPTION");
	            data.add(org);
	
			}
		}

		return data;
	}

	/**
	 * True when any PurchaseOrderItem has a COMPONENTTYPEID among productTypeId; the joins pull in
	 * the owning PO and its status row.
	 */
	public Boolean isProductTypeUsedInPO(String[] productTypeId) throws Exception{

		Table poitemTable = new Table("PurchaseOrderItem");
		SelectQuery sql = new SelectQueryImpl(poitemTable);
		sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));

		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem","COMPONENTTYPEID"),productTypeId, 8);
		sql.setCriteria(criteria);

		String[] poid = {"PURCHASEORDERID"};
		Join poJoin = new Join("PurchaseOrderItem","PurchaseOrder", poid, poid, 1);
		sql.addJoin(poJoin);
		sql.addSelectColumn(new Column("PurchaseOrder","PURCHASEORDERID"));

		String[] statusid = {"STATUSID"};
		Join poStatusJoin = new Join("PurchaseOrder","POStatus", statusid, statusid, 1);
		sql.addJoin(poStatusJoin);
		sql.addSelectColumn(new Column("POStatus","STATUSID"));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		// The item table is present in the result only if at least one row matched.
		return dObj.containsTable("PurchaseOrderItem");
	}


	/**
	 * True when any requested PR item has one of the given component types; the aliased joins add
	 * the request, its status, its PO link, the PO and the PO status.
	 */
	public Boolean isProductTypeUsedInPR(String[] productTypeIds) throws Exception {
		Table prItemTable = new Table("PRRequestedItems");
		SelectQuery sql = new SelectQueryImpl(prItemTable);
		sql.addSelectColumn(new Column("PRRequestedItems","ITEMID"));

		Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems","COMPONENTTYPEID"),productTypeIds, 8);
		String[] requestId = {"REQUESTID"};
		Join prJoin = new Join("PRRequestedItems","PurchaseRequest", requestId, requestId,"PRRequestedItems","prequest",1);
		sql.addJoin(prJoin);

		Join prStatusJoin = new Join("PurchaseRequest","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},
				"prequest","prps",1);
		sql.addJoin(prStatusJoin);

		Join prpoAssociationJoin = new Join("PurchaseRequest","PRPOAssociation",new String[]{"REQUESTID"},new String[]{"REQUESTID"},
				"prequest","prpoa",1);
		sql.addJoin(prpoAssociationJoin);

		Join poJoin = new Join("PRPOAssociation","PurchaseOrder",new String[]{"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},
				"prpoa","po",1);
		sql.addJoin(poJoin);

		Join poStatusJoin = new Join("PurchaseOrder","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},
				"po","pops",1);
		sql.addJoin(poStatusJoin);

		Criteria deept =new Criteria(Column.getColumn("prpoa","REQUESTID"),null,0);

		sql.addSelectColumn(Column.getColumn("prequest","*"));
		sql.addSelectColumn(Column.getColumn("prps","*"));
		sql.addSelectColumn(Column.getColumn("prpoa","*"));
		sql.addSelectColumn(Column.getColumn("po","*"));
		sql.addSelectColumn(Column.getColumn("pops","*"));

		// Only the component type criteria filters the query.
		sql.setCriteria(criteria);

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Presence of the item table means at least one matching row.
		return dObj.containsTable("PRRequestedItems");
	}

	/**
	 * Returns the NAME of the cost center with this CCID, or null for a null id; any exception is
	 * printed and also ends in null, including an id with no row.
	 */
	public String getCostCenterName(Long ccid) {
		String CostCenterName = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
			if(ccid != null) {
				Criteria cri = new Criteria(Column.getColumn("PurchaseCostCenter", "CCID"), ccid, 0);
				sq.setCriteria(cri);
				sq.addSelectColumn(Column.getColumn("PurchaseCostCenter", "*"));
				DataObject dObj = DataAccessUtil.getInstance().get(sq);
				Row row = dObj.getFirstRow("PurchaseCostCenter");
				CostCenterName = row.get("NAME").toString();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return CostCenterName;
	}
	
	/**
	 * Returns the GLCODE of the GL code with this GLCODEID, or null for a null id; any exception
	 * is printed and also ends in null, including an id with no row.
	 */
	public String getGLCodeName(Long glid) {
		String GLCodeName = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseGLCodes"));
			if(glid != null) {
				Criteria cri = new Criteria(Column.getColumn("PurchaseGLCodes", "GLCODEID"), glid, 0);
				sq.setCriteria(cri);
				sq.addSelectColumn(Column.getColumn("PurchaseGLCodes", "*"));
				DataObject dObj = DataAccessUtil.getInstance().get(sq);
				Row row = dObj.getFirstRow("PurchaseGLCodes");
				GLCodeName = row.get("GLCODE").toString();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return GLCodeName;
	}
 
}

/*
 * Reads purchase-order approvers and their contact details, decides whether the logged-in user may
 * cancel a purchase order, and deletes invoices, payments and purchase orders. The approver
 * lookups share one joined query, built by getPOApproverInfo, that runs from a PO's approval
 * levels through approval details to user contact rows; each public method then reads a different
 * table out of the same DataObject. getPOApproverDetails builds a separate query over all active
 * approvers and fills POApprover entries in three passes over its result, keyed by user id string.
 * Deleting a purchase order removes its approval levels, notifications and log entry first and
 * deletes the PO rows only at the end.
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class POUtil
{
	/**
	 * Gets the PO approvers with their mail ids.
	 * @param poID
	 * @param approvalLevel
	 * @return map of approver user id to mail id.
	 * @throws Exception
	 */
	public HashMap getPOApproverIDs(Long poID,Long approvalLevel) throws Exception
	{
		// Keys are USER_ID strings and values are email ids, kept in the order the
		// AaaUserContactInfo rows come back; a repeated user id overwrites its earlier value but
		// keeps its place.
		HashMap ids = new LinkedHashMap();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel);
		// A null DataObject or one without contact-link rows yields an empty map, not an
		// exception.
		if(dObj != null && dObj.containsTable("AaaUserContactInfo")){
    		Iterator rows = dObj.getRows("AaaUserContactInfo");
    		while(rows.hasNext()){
				Row row = (Row)rows.next();
				Long contactId = (Long) row.get("CONTACTINFO_ID");
				// The email sits in a different table of the same DataObject, so it is found by
				// matching this link row's CONTACTINFO_ID.
				Criteria cri = new Criteria(Column.getColumn("AaaContactInfo",
    			        		"CONTACTINFO_ID"),contactId,0);
    			ids.put(row.get("USER_ID").toString(),dObj.getRow("AaaContactInfo",cri).get("EMAILID"));
			}
		}
		return ids;
	}
	
	/**
	 * Returns true if the login user is permitted to cancel the PO
	 * @param req
	 * @param poId
	 * @return true if the PO can be cancelled
	 */
	public boolean canCancelPO(HttpServletRequest req, Long poId)
	{
		// Any exception is printed and whatever value canCancel holds at that moment is returned.
		Boolean canCancel = false;
		try
		{
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			canCancel = sdAuthUtil.isUserPermitted(req, "CancelPurchaseOrder");
			Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
			Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
			Long poOwnerId = getPOOwnerId(poId);
			Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			// Two routes give true: the cancel and view permissions together, or owning the PO
			// with the modify permission. For example, the owner with modify but no cancel
			// permission gets true.
			if((canCancel && canView) || (poOwnerId.equals(loggedUserId) && canModify) )
			{
				canCancel = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return canCancel;
	}
	
	
	/**
	 * Gets the list of PO approvers mail ids.
	 * @param poID
	 * @return PO approver mail id list.
	 * @throws Exception
	 */
	public ArrayList getPOApproverMailIDs(Long poID, Long approvalLevel) throws Exception
	{
		ArrayList mailIds = new ArrayList();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel);
		// Reads the contact table directly, so a user who has no contact info contributes nothing.
		if(dObj != null && dObj.containsTable("AaaContactInfo")){
			Iterator rows = dObj.getRows("AaaContactInfo");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				String mailId=(String) row.get("EMAILID");
				// Blank values, a lone "-" and duplicates are skipped, and the trim is used only
				// for the check, so the stored value keeps its spaces. For example, "a@x", " ",
				// "-", "a@x" give a list holding only "a@x".
				if (mailId != null && !mailId.trim().equals("") && !mailId.trim().equals("-") && !mailIds.contains(row.get("EMAILID").toString())){
					mailIds.add(row.get("EMAILID").toString());
				}
			}
		}
		return mailIds;
	}
	
	private HashMap getPOApproversMap(Long poID,Long approvalLevel) throws Exception{
		HashMap userIds = new HashMap();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel);
		if(dObj != null && dObj.containsTable("ApprovalDetails")){
			Iterator rows = dObj.getRows("ApprovalDetails");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				
				Long approverId = (Long)row.get("APPROVERID");
				Long oboApprover=(Long) row.get("OBO_APPROVERID");
				
				// approving on behalf of someone maps the acting approver to the original one
				if(oboApprover==null ){
					// A later row for the same approver overwrites this entry, so the last row
					// read wins.
					userIds.put(approverId, null);					
				}else{
					userIds.put(oboApprover, approverId);
				}
			}
		}
		return userIds;
	}
	
	private DataObject getPOApproverInfo(Long poID,Long approvalLevel) throws Exception{
		// Passing false means approval details of every status are returned.
		return getPOApproverInfo(poID, approvalLevel, false);
	}
	
	/**
	 * With approvalLevel null the query covers every level of the PO and does not filter on
	 * is_deleted; approvalStatus true keeps only details that are still pending.
	 */
	private DataObject getPOApproverInfo(Long poID,Long approvalLevel,Boolean approvalStatus) throws Exception
	{
	    DataObject dObj = null;
	    try{
	    // Join path: Purchase_ApprovalLevel to ApprovalLevel on LevelID = id, then to
	    // ApprovalDetails, POApproverDetails, AaaUser, AaaUserContactInfo and AaaContactInfo, so
	    // each detail row leads to the approver's email.
	    SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
		String[] levelInfoId = {"LevelID"};
		String[] levelID = {"id"};
		Join levelInfo = new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelID,1);
		slqId.addJoin(levelInfo);
		Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"),poID,0);
		
		if (approvalLevel != null)
		{
			cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel","level"), approvalLevel, 0));
			cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
		}
		// only approvals that are neither approved nor denied yet
		if(approvalStatus){
			// ApprovalDetails can be named in the criteria before its join is added, because
			// nothing runs until the get call.
			cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.approved,1));
			cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.denied,1));
		}
		slqId.setCriteria(cri);
		  
		String[] column1 = {"approval_level_id"};		
		Join join1 = new Join("Purchase_ApprovalLevel","ApprovalDetails",levelInfoId,column1,1);
		slqId.addJoin(join1);
		
		String[] column2 = {"APPROVERID"};
		String[] column5 = {"APPROVER"};
		String[] column3 = {"USER_ID"};
		Join join2 = new Join("ApprovalDetails","POApproverDetails",column2,column5,1);
		slqId.addJoin(join2);
		Join join5 = new Join("POApproverDetails","AaaUser",column5,column3,1);
		slqId.addJoin(join5);
		Join join3 = new Join("AaaUser","AaaUserContactInfo",column3,column3,1);
		slqId.addJoin(join3);
		
		String[] column4 = {"CONTACTINFO_ID"};
		Join join4 = new Join("AaaUserContactInfo","AaaContactInfo",column4,column4,1);
		slqId.addJoin(join4);

		// POApproverDetails is joined but not selected, so callers can read only these six tables
		// from the result.
		slqId.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel","*"));
		slqId.addSelectColumn(Column.getColumn("ApprovalLevel","*"));
		slqId.addSelectColumn(Column.getColumn("ApprovalDetails","*"));
		slqId.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
		slqId.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
		slqId.addSelectColumn(Column.getColumn("AaaUser","*"));
		dObj = (DataObject)DataAccessUtil.getInstance().get(slqId);
		return dObj;
	    }catch(Exception e){
	    	 e.printStackTrace();
		    // The failure is printed and rethrown, so callers see it rather than getting null.
		    throw e;
	    }
	}
	
    /**
     * Returns a map from approver user id string to POApprover with name, mail id and cost limit.
     * Any exception is printed and the map built so far is returned, which may be empty or partly
     * filled.
     */
    public LinkedHashMap getPOApproverDetails(Long approverId) throws Exception
    {
		LinkedHashMap data = new LinkedHashMap();
        try
        {
			 SelectQuery sq = null;
			 sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
			 String[] col1 = {"APPROVER"};
			 String[] col2 = {"USER_ID"};
			 Join j1 = new Join("POApproverDetails", "AaaUser", col1, col2, 1);
			 sq.addJoin(j1);
			 String[] col3 = {"USER_ID"};
			 String[] col4 = {"USERID"};
			 Join j2 = new Join("AaaUser", "UserDepartment", col3, col4, 1);
			 sq.addJoin(j2);
			 
			 String[] col5={"DEPTID"};
			 String[] col6={"DEPTID"};
			 Join j3= new Join("UserDepartment","DepartmentDefinition", col5, col6,1);
			 sq.addJoin(j3);
			 
			 String [] column1 = {"USER_ID"};
			 String [] column2 = {"USER_ID"};
			 Join join1 = new Join("AaaUser","AaaUserContactInfo",column1,column2,1);
			 sq.addJoin(join1);
			 
			 String [] column3 = {"CONTACTINFO_ID"};
			 String [] column4 = {"CONTACTINFO_ID"};
			 Join join2 = new Join("AaaUserContactInfo","AaaContactInfo",column3,column4,1);
			 sq.addJoin(join2);
	
			 column1 = new String[]{"USER_ID"};
			 column2 = new String[]{"USER_ID"};
			 join1 = new Join("AaaUser","AaaLogin",column1,column2,1);
			 sq.addJoin(join1);
	
			 column3 = new String[]{"LOGIN_ID"};
			 column4 = new String[]{"LOGIN_ID"};
			 join2 = new Join("AaaLogin","AaaAccount",column3,column4,1);
			 sq.addJoin(join2);
	
			 String[] column5 = new String[]{"ACCOUNT_ID"};
			 String[] column6 = new String[]{"ACCOUNT_ID"};
			 Join join3 = new Join("AaaAccount","SDAuthorizedRole",column5,column6,1);
			 sq.addJoin(join3);
	
		 	// Join SDUser on AaaUser.USER_ID = SDUser.USERID
		 	column1 = new String[]{"USER_ID"};
		 	column2 = new String[]{"USERID"};
		 	join1 = new Join("AaaUser","SDUser",column1,column2,1);
			sq.addJoin(join1);
	
			// only active users
			Criteria c = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
			Criteria c1 = null;
			// criteria to check only Approvers
			c = c.and(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), true, 0);
			// Besides active status and approver status, the user must pass the MDHSettings
			// criteria for AaaUser.
			c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			// A given approverId narrows the result to that one approver and skips the MSP account
			// scoping below.
			if (approverId != null)
			{
				c1 = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0); 
			}
			else
			{
				// For MSP, limit to technicians of the workflow account or requesters of the workflow/MSP account
				if(ServiceDeskUtil.isMSPLicense())
				{
					Long wfAccountId = MSPFactory.getAccountUtil().getThreadLocalAccount();
					// A zero account id counts as unset, so the account is taken from the siteId
					// parameter of the request held in MSPThreadLocal; with no siteId it stays
					// zero.
					if(new Long(0).equals(wfAccountId))
					{
						HttpServletRequest mspReq = (HttpServletRequest)MSPThreadLocal.get().get("15");
						String siteId = mspReq.getParameter("siteId");
						wfAccountId = siteId == null ? new Long(0) : MSPFactory.getAccountUtil().getAccountForSite(Long.parseLong(siteId));
					}
					Long mspAccountId = MSPFactory.getAccountUtil().getMSPOrganization();
					// Account scoping applies only when a non-zero account was found and it
					// differs from the MSP organization; otherwise no account filter is added.
					if(!new Long(0).equals(wfAccountId) && !wfAccountId.equals(mspAccountId)) {
						Long[] accounts = new Long[]{wfAccountId,mspAccountId};
						sq.addJoin(new Join("SDUser", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, 1));
						sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
						Criteria isTechInWFAccount = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), wfAccountId, 0);
						String depToSite = "DepartmentDefinition"; // No I18N
						String reqTab = "ACCOUNTSITEMAPPING_REQ"; // No I18N
						// AccountSiteMapping is joined a second time under the
						// ACCOUNTSITEMAPPING_REQ alias, through the department's site, so a
						// requester's account is checked apart from the technician's own site
						// mapping.
						sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, depToSite, reqTab, 2));
						sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
						sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
						// A user with no PortalTechnicians row has a null ID here, which this
						// criteria treats as a requester.
						Criteria isRequester = new Criteria(Column.getColumn("PortalTechnicians", "ID"),null, 0);
						Criteria isRequesterInAccounts = new Criteria(Column.getColumn(reqTab, "ACCOUNTID"), accounts, 8);
						// For example, with a workflow account of 5 and an MSP account of 1, the
						// result keeps technicians mapped to account 5 and requesters whose
						// department site belongs to account 5 or 1.
						c1 = isTechInWFAccount.or(isRequester.and(isRequesterInAccounts));
					}
				}
			}
			if (c1 != null)
			{
				c = c.and(c1);
			}
			sq.setCriteria(c);			
			
			sq.addSelectColumn(Column.getColumn("SDUser","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser","*"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
			// Sorting by first name sets the AaaUser row order and so the order of the returned
			// LinkedHashMap.
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			sq.addSelectColumn(Column.getColumn("POApproverDetails","*"));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
								
			// The AaaUser pass must run first, because the contact and limit passes look up
			// entries it created by user id and set fields on them.
			if(dObj.containsTable("AaaUser")){
				Iterator rows = dObj.getRows("AaaUser");
				while(rows.hasNext())
				{
					Row row = (Row)rows.next();
					POApprover pApp = new POApprover();
					pApp.name =  (String)row.get("FIRST_NAME");
					pApp.id =  row.get("USER_ID").toString();
					data.put(pApp.id, pApp);
				}
			}
			if(dObj.containsTable("AaaUserContactInfo")){
				Iterator rows = dObj.getRows("AaaUserContactInfo");
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					Long contactId=(Long) row.get("CONTACTINFO_ID");
					Criteria cri = new Criteria(Column.getColumn("AaaContactInfo",
			        		"CONTACTINFO_ID"),contactId,0);
					String userID = row.get("USER_ID").toString();
					POApprover pApp = (POApprover)data.get(userID);
					String mail = (String)dObj.getRow("AaaContactInfo",cri).get("EMAILID");
					// Fills in the mail id on the object created in the name pass; putting it back
					// leaves the key's position unchanged.
					pApp.mailId = mail;
					data.put(userID, pApp);
				}
			}
			if(dObj.containsTable("POApproverDetails")){
				Iterator rows = dObj.getRows("POApproverDetails");
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					POApprover pApp = (POApprover)data.get(row.get("APPROVER").toString());
					Double costLimit = (Double)row.get("CEILINGLIMIT");
					// The ceiling limit is stored as the Double's text, so 5000 becomes "5000.0".
					pApp.costLimit = costLimit.toString();
					data.put(row.get("APPROVER").toString(), pApp);
				}
			}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return data;
    }
    
    public void deleteInvoice(String invDetID) throws Exception
	{
	    // A null or empty id throws; a non-numeric id fails in Long.valueOf with
	    // NumberFormatException.
	    if((invDetID != null) && (!invDetID.equals("")))
	    {
	        Criteria criteria = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), Long.valueOf(invDetID), 0);
	        ResourcesUtil.getInstance().delete(criteria);
	    }
	    else
	    {
	        throw new Exception("Invoice Not exists");
	    }
	}
		
	public void deletePayment(String paymentDetID) throws Exception
	{
	    // Same checks as deleteInvoice, applied to the payment detail id.
	    if((paymentDetID != null) && (!paymentDetID.equals("")))
	    {
	        Criteria criteria = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"), Long.valueOf(paymentDetID), 0);
	        ResourcesUtil.getInstance().delete(criteria);
	    }
	    else
	    {
	        throw new Exception("Payment Not exists");
	    }
	}
        
    /**
     * Each PO's approval levels, notifications and system log entry are handled inside the loop.
     * The PO rows themselves are removed in one delete at the end, after the work-order history
     * event.
     */
    public void deletePurchaseOrder(String[] po_id) throws Exception
    {
    	if(po_id == null)
			throw new Exception("No PurchaseOrder selected to delete!!!");
  
		Criteria criteria=null;
		Criteria approval_cri=null;
		Long[] poIds = new Long[po_id.length];
    	for(int i = 0; i < po_id.length; i++) 
    	{
    			JSONArray approvallevels=getApprovalLevels(Long.valueOf(po_id[i]));
    			Long[] level_Ids=new Long[approvallevels.length()];
    			for(int j = 0; j < approvallevels.length(); j++) {
            			level_Ids[j]=approvallevels.optJSONObject(j).optLong("id");
            			// Rebuilt on each pass of the inner loop; after the last pass it holds all
            			// of this PO's level ids.
            			approval_cri=new Criteria(Column.getColumn("ApprovalLevel","id"), level_Ids, 8);
             		}
				Criteria c = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), Long.valueOf(po_id[i]), 0);
				if(criteria != null){
					// The per-PO criteria are chained with OR, so ids "3" and "7" give
					// PURCHASEORDERID 3 or PURCHASEORDERID 7.
					criteria = criteria.or(c);
				}else{
					criteria = c;
				}
				poIds[i]=Long.valueOf(po_id[i]);
				ResourcesUtil.getInstance().delete(approval_cri);
				String purchaseOrderName = null;
				String purchaseOrderCustomId = null;
				// The PO row is read before the final delete so the log message can carry its name
				// and custom id; if the row is missing, both print as null.
				DataObject poDetail = getInstance().getPODataObject(Long.valueOf(po_id[i]));
				Row poRowDetail = poDetail.getRow("PurchaseOrder");
				if(poRowDetail!=null)
				{
					purchaseOrderName = (String)poRowDetail.get("PONAME");
					purchaseOrderCustomId = (String)poRowDetail.get("POCUSTOMID");
				}
				PurchaseOrderAPIUtil.getInstance().deletePurchaseOrderNotification(poIds[i]);
				String logMessage = "Purchase Order " + purchaseOrderName + " with PO# " + purchaseOrderCustomId + " is deleted ";
				ServiceDeskUtil.getInstance().populateSystemLog("Purchase", "Purchase Order", logMessage, null, 2, 3);
    	}
    	if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
    		// The history event receives every id at once and runs before the purchase orders are
    		// deleted.
    		WOToPOCommonUtil.getInstance().addPODeleteEventToWOHistory(poIds);
    	}
		ResourcesUtil.getInstance().delete(criteria); 
    }
    
    /**
     * Returns every ComponentDefinition column for rows that match both the name and the type id
     * exactly.
     */
    public DataObject getVendorProductDetails(String componentName, Long componenTypeId) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl( new Table( "ComponentDefinition" ) );
        sql.addSelectColumn( new Column( "ComponentDefinition", "*" ) );

        Criteria criteria = new Criteria( Column.getColumn( "ComponentDefinition", "COMPONENTNAME" ), componentName, 0 );
        criteria = criteria.and( new Criteria( Column.getColumn( "ComponentDefinition", "COMPONENTTYPEID" ), componenTypeId, 0 ) );
        sql.setCriteria( criteria );
        return DataAccessUtil.getInstance().get( sql );
    }
}

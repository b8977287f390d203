/*
 * Changes the status of a purchase order through the v3 API layer and through direct row updates.
 * sendTOApprove can reset one approval level and its approvals to pending and set the order to
 * Pending Approval. It can also email that level's approvers, and it throws if any approver could
 * not be mailed. updatePOStatus sends Approved and Rejected through the approve and reject
 * operations and closes linked requests when the order is Closed. It then reloads the order row,
 * sets the new status id and a COMMENTS value, and saves the row. isPOPartiallyReceived reports
 * whether any order item already has a purchase lot.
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
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

	private static Logger logger = Logger.getLogger(POUtil.class.getName());

	
	/**
	 * The reset branch and the notify branch are independent. The reset runs only for module
	 * "sendApprovalNotification" when notification is off and a level id is found. The notify
	 * branch runs whenever notification is on and notifyto is non-null, so a single call can run
	 * either branch, neither, or in principle both.
	 */
	public void sendTOApprove(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,String module, Long approverId) throws Exception {
        SDResourceBundle rb = null;
        // With no request available, the resource bundle's locale comes from the approver's id
        // instead of from the request.
        if(req == null){  
            Locale locale = ResourcesUtil.getInstance().getLocale(approverId);
            rb  = new SDResourceBundle(locale);
        }else{
            rb = new SDResourceBundle(req);
        }
        // reasonForStatusChange must be non-null, because replace is called on it directly.
        // Turning % into &#37; before decoding stops a literal percent sign from being read as a
        // %XX escape. For example, "50% off" passes through as "50&#37; off", while "a+b" still
        // decodes to "a b".
        reasonForStatusChange = reasonForStatusChange.replace("%", "&#37;");
        reasonForStatusChange = URLDecoder.decode(reasonForStatusChange, "UTF-8");

        Long now = new Long(System.currentTimeMillis());
        Long levelId = getLevelId(poID,approvalLevel);
        // Reset the level and its approvals to pending and mark the order as pending approval
        if(module != null && module.equals("sendApprovalNotification") && !isNotifyEnabled && levelId != null){
            // One input object, holding the pending status and the current time as
            // action_taken_on, is reused for every approval and then for the level itself.
            JSONObject inputJson = new JSONObject();
            inputJson.put("status", new JSONObject().put("id",MultiLevelApprovalUtil.pending));
            inputJson.put("action_taken_on", System.currentTimeMillis());
            String url1 = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId;
            NavigationInfo navInfo1 = SDPAPIUtil.getNavigationInfo(url1);
            // The level is fetched to get its approvals list, and each approval is updated through
            // its own nested URL before the level is updated.
            JSONObject levelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level", levelId, EntityOperation.GET, null, navInfo1, true, null);
            JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
            for(int i=0;i<approvalJSONArray.length();i++){ 
                JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);
                Long approvalId = approvalJSON.getLong("id");
                String url2 = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId;
                SDPAPIUtil.invokeUpdateAPI("purchase_approval",approvalId,url2,inputJson,userID,true,true,false,false,null,false,false);
            }
            SDPAPIUtil.invokeUpdateAPI("purchase_approval_level",levelId,url1,inputJson,userID,true,true,false,false,null,false,false);
            JSONObject newPOBean = new JSONObject();
            // The status is looked up by the name "Pending Approval" and wrapped as an entity
            // bean, so the order update sets it by id.
            EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
            newPOBean.put("status", status);
            SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, newPOBean, userID, true, true, false, true,null,false, false);
        }
        if(isNotifyEnabled && notifyto != null){
            String apiurl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+"send_notification";
            // Element 0 of the content is the subject and is used only when the caller passed no
            // subject. Element 1 is the description template that holds the $Comment placeholder.
            String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",getPurchaseOrderDetails(poID));
            JSONObject approvalJson = new JSONObject();
            JSONObject notification = new JSONObject();
            if (mailSubject == null) {
                mailSubject = notificationContent[0];
            }
            String description = notificationContent[1];
            if ((reasonForStatusChange != null) && (reasonForStatusChange.length() > 0)) {
                // The comment is HTML-encoded, and then each $ becomes &#36; because replaceAll
                // treats $ in a replacement as a group reference. For example, "cost $5" would
                // otherwise fail. Newlines become <br> so line breaks survive in the HTML mail.
                description = description.replaceAll("\\$Comment", XSSEncoder.getInstance().encodeHTML(reasonForStatusChange)
                                 .replace("$", "&#36;").replaceAll("\n", "<br>"));
            } else {
                description = description.replaceAll("\\$Comment", "");
            }
            notification.put("title", mailSubject);
            notification.put("description", description);
            approvalJson.put("approval", new JSONObject().put("notification", notification));

            // The send_notification result lists approvals whose mail failed and approvals with no
            // email address. If either list is non-empty, the method throws, even though other
            // approvers may already have been mailed.
            APIRequest apireq = SDPAPIUtil.invokeConvenienceOperation("purchase_approval", null, apiurl, EntityOperation.UPDATE, approvalJson, userID, "send_notification", null, true, true, true, true, null, false);
            JSONObject approvalResult = apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
            if (!approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() || !approvalResult.getJSONArray("empty_email_approvals").isEmpty()) {
                throw new Exception("Sending approval mail notification failed");
            }
        }
    }
	
	/**
	 * Returns the text "true" or "false", not a boolean. Each item of the order is joined to
	 * PurchaseLot on PURCHASEORDERITEMID. The result is "true" if any item has a matching lot row,
	 * and "false" when the order has no items or no item has a lot.
	 */
	public String isPOPartiallyReceived(Long poID) throws Exception {
		String partiallyReceived = "false";
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
      	Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poID, 0);
      	sql.setCriteria(c);
      	String[] column11 = {"PURCHASEORDERITEMID"};
		Join join1 = new Join("PurchaseOrderItem","PurchaseLot",column11,column11,1);
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
      	sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
      
      	DataObject poitemDO = DataAccessUtil.getInstance().get(sql);
      	if (poitemDO.containsTable("PurchaseOrderItem")) {
      		Iterator rows = poitemDO.getRows("PurchaseOrderItem");
      		while (rows.hasNext()) {
      			Row row = (Row) rows.next();
      			Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"), row.get("PURCHASEORDERITEMID") , 0));
				if(purLot != null){
					partiallyReceived = "true";
				}
      		}
      	}

		return partiallyReceived;	
	}
	
	/**
	 * Convenience overload that leaves both approvalId and mode null.
	 */
	public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel) throws Exception {
		return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel,null,null);
	}
	/**
	 * Convenience overload that leaves mode null.
	 */
	public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,Long approvalId) throws Exception {
		return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel,approvalId,null);
	}    
	/**
	 * Approval outcomes go through the approval operations first. The order row is then reloaded
	 * and updated for the status change, the overdue flag is reset where needed, technicians are
	 * notified, and the row is saved last.
	 */
	public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,Long approvalId, String mode) throws Exception {

		SDResourceBundle rb = new SDResourceBundle(req);
		String operation="U";
		Long now = new Long(System.currentTimeMillis());
		PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
		// A null or zero approvalId is looked up from the order, the approval level and the acting
		// user before the approve or reject URL is built.
		if(("Approved".equals(purchaseOrderStatus)) || ("Rejected".equals(purchaseOrderStatus))) {
			if(approvalId == null || approvalId == 0){
				approvalId = getApprovalIdForHeader(poID,approvalLevel,userID);
			}
			Long levelId = getLevelId(poID,approvalLevel);
			JSONObject inputJson = new JSONObject();
			JSONObject approval = new JSONObject();
			approval.put("comments", reasonForStatusChange);
			inputJson.put("approval", approval);
			// The transient map carries the notify flag and mode into the approval operation;
			// subject and recipients are added only when notification is on.
			HashMap transientObj = new HashMap();
			transientObj.put("isNotifyEnabled", isNotifyEnabled);
			transientObj.put("mode",mode);
			if(isNotifyEnabled){
				transientObj.put("mailSubject",mailSubject);
				transientObj.put("notifyto",notifyto);
			}
			if("Approved".equals(purchaseOrderStatus)){
				String approveUrl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"approve";
				SDPAPIUtil.invokeConvenienceOperation("purchase_approval",approvalId,approveUrl,EntityOperation.UPDATE,inputJson,userID,"approve",null,false,false,false,false,transientObj,false);	
				// When outgoing mail is not configured, the level number is advanced and the next
				// level is sent for approval; for example, approving level 1 moves on to level 2.
				// approvalLevel must be non-null here, because it is unboxed.
				if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
					approvalLevel = approvalLevel + 1;
					sendTOApprove(poID, purchaseOrderStatus, req,userID, reasonForStatusChange, notifyto,mailSubject, protocol, isNotifyEnabled, approvalLevel,"sendApprovalNotification");
				}				
			}else if("Rejected".equals(purchaseOrderStatus)){
				String rejectUrl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"reject";
				SDPAPIUtil.invokeConvenienceOperation("purchase_approval",approvalId,rejectUrl,EntityOperation.UPDATE,inputJson,userID,"reject",null,false,false,false,false,transientObj,false);	
			}
		}
		
		// On Closed, every request raised for this order gets its purchase request status set to
		// Closed, with mail to the requester enabled. If no request ids come back, this step is
		// skipped.
		if("Closed".equals(purchaseOrderStatus)){
			PurchaseRepository purchaseRepository = new PurchaseRepository();
			Map<Long, Long> requestDetails = purchaseRepository.getRequestsRaisedForPO(poID);
        	Long [] requestIDs = getRequestIds(requestDetails);
        	if(requestIDs != null){
        		PurchaseApprovalForm formObj;
				for(Long requestId :requestIDs) {
					formObj = new PurchaseApprovalForm(); 
					formObj.setRequestId(requestId);
					formObj.setMailIds(purchaseRepository.getPRRequesterMailID(requestId));
					formObj.setEnableMailNotify(true);
					purchaseFactory.updatePRStatus(formObj,"Closed");
        	 	}
        	}

		}
            
        // The order is loaded only after the approval operations have run, so statusName reflects
        // the state those operations left behind.
        DataObject poDO = getPODataObject(poID);

        Row poRow = poDO.getFirstRow("PurchaseOrder"); 
        Long statusId = (Long)poRow.get("STATUSID");
        Long vendorId = (Long)poRow.get("VENDORID");
        String statusName = getStatusName(statusId);
		Vector pohistory = new Vector(1);

		// For approvals and rejections, history and notifyPOAction are skipped here. For any other
		// status, one status-change entry is added to history and passed along with the
		// notification.
		if(!purchaseOrderStatus.equals("Approved")  && !purchaseOrderStatus.equals("Rejected")){
			purchaseFactory.addToHistoryIfApplicable(pohistory, null,  null, "STATUSID", purchaseOrderStatus, statusName,operation);
			notifyPOAction(req, purchaseOrderStatus, poID, mailSubject, reasonForStatusChange, userID, notifyto, poDO, isNotifyEnabled, pohistory);
		}
		
		// The row changes only when the requested status differs from the current one. Approved
		// never looks up a status id here, so its STATUSID is left as the approve operation set
		// it.
		if(!purchaseOrderStatus.equals(statusName)){ 

			Long statID = null;
			if(!purchaseOrderStatus.equals("Approved")){
				PurchaseRepository purchaseRepository = new PurchaseRepository();
				statID = purchaseRepository.getStatusID(purchaseOrderStatus);
			}
			if(statID != null){
				// COMMENTS joins fields with ":::", usually a timestamp followed by a resource
				// key. Canceled puts the user id and the reason first. For example, Ordered at
				// time 1000 gives "1000:::ae.purchase.order.listview.tooltip.ordered.state" and
				// sets ORDEREDDATE to 1000.
				poRow.set("STATUSID", statID);
				if("Canceled".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", userID+":::"+now+":::"+reasonForStatusChange+":::ae.purchase.order.listview.tooltip.canceled.state");
				}else if("Ordered".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.ordered.state");
					poRow.set("ORDEREDDATE", now);
				}else if("Items Received".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.received.state");
				}else if("Partially Received".equals(purchaseOrderStatus)){  
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.partiallyreceived.state");				
				} else if("Payment Done".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.payment.state");
				}else if("Payment Done".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.payment.state");
				}else if("Invoice Received".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.invoice.state");
				}else if("Pending Approval".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", System.currentTimeMillis()+":::ae.purchase.listview.tooltip.pendingapproval.case4");
				}else if("Closed".equals(purchaseOrderStatus)){
					// Closing clears COMMENTS completely rather than storing a key.
					poRow.set("COMMENTS", null);
				}
				
			}

		}
		 // For these four statuses the overdue-notified flag is reset to false even if the status
		 // did not change, so an overdue notice can be sent again later.
		 if(purchaseOrderStatus.equals("Pending Approval")||purchaseOrderStatus.equals("Approved")||purchaseOrderStatus.equals("Partially Received")||purchaseOrderStatus.equals("Ordered")){
			logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED for PO Status Change");
			poRow.set("ISOVERDUENOTIFIED",Boolean.FALSE);
		}
		// updateRow only records the change in poDO; the database write happens in the final
		// update call.
		poDO.updateRow(poRow);

		// Associated technicians are notified before the updated row is saved, so a failure while
		// saving happens after they have already been notified.
		sendNotificationToAssociatedTechnicians(purchaseOrderStatus,poID,reasonForStatusChange);
		
		return ResourcesUtil.getInstance().update(poDO);
	}
	
}

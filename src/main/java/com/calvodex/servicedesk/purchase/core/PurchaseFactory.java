/*
 * Changes purchase request statuses and records the history and mail notifications that go with
 * each change. updatePRStatus splits on the target status: Approved and Rejected are resolved to
 * an approval level and approval id and passed to the API layer in SDPAPIUtil, while any other
 * status edits the request row directly, may send mail, writes history through
 * updateHistoryInformation and may detach a canceled request from its purchase order.
 * sendApprovalNotification either asks the API to mail a level's approvers or, when mail is off,
 * marks that level, its approvals and the request as pending. Purchase order events go through
 * addEventToPOHistory, which drops unchanged values in addToHistoryIfApplicable before writing a
 * header row and its diff rows.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.calvodex.servicedesk.purchase.repository.PRHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseFactory implements BusinessObject{
	
	private PurchaseRepository repository = null;
	
	private static final String SUCCESS_MESSAGE ="success";
	private static final Integer SUCCESS_CODE  = 200;
	private static final Integer GENERAL_FAILURE  = 201;
	private static final Integer DATABASE_FAILURE  = 202;
	private static Logger logger = Logger.getLogger(PurchaseFactory.class.getName());

	private String levelTable = null;
	private String primaryColumn = null;
	
	/**
	 * Builds the repository that all methods here use except getApprovalIdForHeader, which creates
	 * its own.
	 */
	public PurchaseFactory(String module)
	{
		repository = new PurchaseRepository();
	}
	
	/**
	 * Uses the session user when the form carries no approver. Any target other than Approved or
	 * Rejected needs the ModifyPR role, else a localized no-permission exception is thrown before
	 * anything is read. Approve and reject are not checked here and go to the API call in the
	 * final else branch.
	 */
	public void updatePRStatus(PurchaseApprovalForm formObj, String changeStatusTo) throws Exception{
		Long userID = formObj.getApproverId();
		if(userID == null){
			userID = ServiceDeskUtil.getInstance().getUserId();
		}
		if (!"Approved".equals(changeStatusTo) && !"Rejected".equals(changeStatusTo) && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR", userID)) {
			throw  new Exception(new SDResourceBundle(userID).getString("sdp.purchase.po.nopermission"));
		}

		Long purchaseRequestId = formObj.getRequestId();
		Long approvalLevel = formObj.getApprovalLevel();
		String reasonForStatusChange = formObj.getDescription();
		String notifyto = formObj.getMailIds();
		String mailSubject = formObj.getSubject();
		Boolean isNotifyEnabled = formObj.isEnableMailNotify();
		Long approvalId = formObj.getApprovalId();
		String mode = formObj.getApprovalActionMode();
		String notificationType = null;
		NotificationFactory notifFactory = NotificationFactory.getInstance();
		// Notification settings are looked up by the target status's id. When a
		// PRStatusNotification row exists, its linked content replaces the form's enable flag and
		// supplies the template type. Each escalation user's address is appended with commas: a
		// form list L plus users with addresses E1 and E2 gives "L,E1,E2", and with no form list
		// it gives "E1,E2".
		DataObject notifyDetails = repository.getPRNotificationDetails(repository.getStatusID(changeStatusTo));
		if (notifyDetails != null && notifyDetails.containsTable("PRStatusNotification")) {
			Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
			DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID"));
			if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
				Row rowObj = notifyDO.getFirstRow("NotificationContent");
				isNotifyEnabled = (Boolean) rowObj.get("ISENABLED");
				notificationType = (String) rowObj.get("NOTIFICATIONTYPE");
			}
			if (notifyDO != null && notifyDO.containsTable("EscalateToN")) {
				String emailId = null;
				Iterator it = notifyDO.getRows("EscalateToN");
				while (it.hasNext()) {
					emailId = ServiceDeskUtil.getInstance().getUserEMailID((Long) ((Row) it.next()).get("USERID"));
					if (notifyto == null) {
						notifyto = emailId;
					} else {
						notifyto = notifyto + "," + emailId;
					}
				}
			}
		}

		// Direct-edit path for every status except Approved and Rejected; the row is changed in
		// memory and saved only at the end.
		if (!"Approved".equals(changeStatusTo) && !"Rejected".equals(changeStatusTo)) {
			DataObject purchaseRequestDO = repository.getPRDataObject(purchaseRequestId);
			Row purchaseRow = purchaseRequestDO.getFirstRow("PurchaseRequest");

			Long statusId = null;
			String statusName = null;
			// The current status id becomes the history's previous value, and its name is compared
			// with the target below.
			if (purchaseRequestDO.containsTable("request_status")) {
				Row statusRow = purchaseRequestDO.getFirstRow("request_status");
				statusId = (Long) statusRow.get("STATUSID");
				statusName = (String) statusRow.get("STATUSNAME");
			}

			List histories = new ArrayList();
			PRHistory history = new PRHistory();
			history.columnName = "STATUSID";

			history.previousValue = statusId;

			Long notificationId = null;

			String[] notificationContent = null;

			// Notification part
			if (isNotifyEnabled) {
				// Fixed MAILIDS configured for the status go after the form and escalation
				// recipients.
				Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
				if (notifyRow.get("MAILIDS") != null) {
					if (notifyto == null) {
						notifyto = (String) notifyRow.get("MAILIDS");
					} else {
						notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
					}
				}
				if (!"".equals(notificationType) && notificationType != null) {
					// The template array is read as subject at index 0 and HTML body at index 1.
					notificationContent = notifFactory.getNotificationContent(notificationType, repository.getPRFullDetails(purchaseRequestId));
				}
				if (notifyto != null) {
					String mailContent = null;
					String url = SDClientUtil.getRequestScheme() + "://";
					url = url + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?task=viewPR&requestId=" + purchaseRequestId + "&amp;sectionLoad=false";
					if ("Approved".equals(changeStatusTo) || "Rejected".equals(changeStatusTo)) {
						url = url + "&showApprovalPage=true";
					}
					if (notificationContent != null) {
						// A subject given on the form takes precedence over the template subject.
						if(mailSubject == null){
							mailSubject = notificationContent[0];
						}
						mailContent = notificationContent[1];
					}
					// The comment is HTML-encoded, and then each "$" becomes "&#36;", because
					// String.replaceAll reads "$" in a replacement as a group reference. A reason
					// "cost $5" would otherwise refer to a group that does not exist and throw.
					if (mailContent != null && ("Approved".equals(changeStatusTo) || "Rejected".equals(changeStatusTo) || "Closed".equals(changeStatusTo) || "Canceled".equals(changeStatusTo) || "Open".equals(changeStatusTo))) {
						reasonForStatusChange = reasonForStatusChange == null ? "" : reasonForStatusChange;
						mailContent = mailContent.replaceAll("\\$Comment", XSSEncoder.getInstance().encodeHTML(reasonForStatusChange).replace("$", "&#36;")).replaceAll("\\$Link", url);
					}
					String messageId = null;
					// A mail failure is logged and swallowed, so the status change still goes
					// ahead. messageId then stays null, no notification row is recorded, and the
					// history header gets a null notification id.
					try {
						if(mailSubject == null){
							mailSubject = "[No Subject]";
						}
						messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, new HashMap());
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Error while sending mail Notification. ");
						ex.printStackTrace();
					}
					if (messageId != null) {
						// The stored notification is linked to the request, and its id is carried
						// into the history header below.
						notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
						ServiceDeskUtil.getInstance().populateNotifyPR(notificationId, purchaseRequestId);
					}
				}
			}
			// When names match, statusId keeps the current id. When they differ it is reset and
			// then holds only the new id, so the row changes only when the target name resolves to
			// an id.
			if (!statusName.equals(changeStatusTo)) {
				statusId = null;
				if (!changeStatusTo.equals("Approved")) {
					statusId = repository.getStatusID(changeStatusTo);
				}
				if (statusId != null) {
					purchaseRow.set("STATUSID", statusId);
				}
			}
			// A diff is added only for a real change. Going from Open to Closed records the Open
			// id as previous, the Closed id as current, and operation "U".
			if (!changeStatusTo.equals(statusName) && statusId != null) {
				history.operation = "U";
				history.currentValue = statusId;
				if (histories == null) {
					histories = new ArrayList();
				}
				histories.add(history);
			}
			if (histories != null && histories.size() > 0) {
				// The header row stores the reason and the notification id, and one diff row is
				// written per entry.
				updateHistoryInformation(purchaseRequestId, userID, notificationId, histories, reasonForStatusChange);
			}
			if (!changeStatusTo.equals("Pending Approval") && !changeStatusTo.equals("Approved")) {
				// The COMMENTS column holds ":::"-separated parts ending in a resource key.
				// Canceled stores user, time, reason and key; Rejected also puts the approval
				// level after the user.
				if (changeStatusTo.equals("Canceled")) {
					logger.log(Level.INFO, "Setting the comments for PR Status Change");
					// A canceled request linked to a purchase order first adds a PRCANCELED event
					// to that order's history; prevValue is null, so the request id is always
					// recorded. The request is detached only when the order has more than one
					// request, so this path never leaves an order without any. A non-200 result
					// throws after the order history has already been written.
					Long associatedPurchaseOrderId = repository.getPurchaseOrderId(purchaseRequestId);
					if(associatedPurchaseOrderId != null){
						addEventToPOHistory(associatedPurchaseOrderId, null, null, null, null, "PRCANCELED", purchaseRequestId, null, "Canceled");	
						DataObject dObject = repository.getAssociatedRequestDetails(associatedPurchaseOrderId, new String[] {"request_id"});
						if(dObject.size("PurchaseRequest") > 1){
							DataTransferObject dto = new PurchaseRequestFactory().removePurchaseRequestsFromPO(associatedPurchaseOrderId, new Long[] {purchaseRequestId});
							if(dto.statusCode != 200) {
								throw new Exception(dto.message);
							}
						}
					}
					purchaseRow.set("COMMENTS", userID +":::"	+ System.currentTimeMillis() + ":::" + reasonForStatusChange + ":::"+"ae.purchase.listview.tooltip.canceled.case1");
				} else if (changeStatusTo.equals("Rejected")) {
					purchaseRow.set("COMMENTS", userID +":::"+ approvalLevel +":::"	+ System.currentTimeMillis() + ":::" + reasonForStatusChange + ":::"+"ae.purchase.listview.tooltip.rejected.case1");
				}
			} else {
				// The overdue-notified flag is reset here. For Pending Approval, level 1 stores
				// time and key, while level 2 with user 5 stores "2:::5:::<time>:::<key>". A level
				// below 1 leaves COMMENTS unchanged.
				logger.log(Level.INFO, "Resetting the ISOVERDUENOTIFIED for PR Status Change");
				purchaseRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
				if (changeStatusTo.equals("Approved") && statusId != null) {
					purchaseRow.set("COMMENTS", System.currentTimeMillis()+ ":::"+"ae.purchase.listview.tooltip.approved.case1");
				} else if (approvalLevel == 1) {
					purchaseRow.set("COMMENTS", System.currentTimeMillis()+ ":::"+"ae.purchase.listview.tooltip.pendingapproval.case4");
				} else if (approvalLevel > 1) {
					purchaseRow.set("COMMENTS", approvalLevel +":::"+userID+ ":::"+ System.currentTimeMillis()+ ":::"+"ae.purchase.listview.tooltip.pendingapproval.case2");
				}
			}
			
			// All edits to purchaseRow are persisted only here, so an exception in any earlier
			// step leaves the stored row as it was.
			purchaseRequestDO.updateRow(purchaseRow);
			repository.update(purchaseRequestDO);			
		} else {
			// A missing, zero or negative approval id is replaced by the acting user's approval on
			// that level.
			if ((approvalId == null) || (approvalId == 0) || (approvalId < 0)) {
				approvalId = getApprovalIdForHeader(purchaseRequestId, approvalLevel, userID);
			}
			Long levelId = getLevelId(purchaseRequestId,approvalLevel);
			// The request body carries only the comment. The transient map passes the notify flag
			// and mode to the API handler, plus the subject and recipients when notification is
			// on.
			JSONObject inputJson = new JSONObject();
			JSONObject approval = new JSONObject();
			approval.put("comments", reasonForStatusChange);
			inputJson.put("approval", approval);
			HashMap transientObj = new HashMap();
			transientObj.put("isNotifyEnabled", isNotifyEnabled);
			transientObj.put("mode", mode);
			if(isNotifyEnabled){
				transientObj.put("mailSubject", mailSubject);
				transientObj.put("notifyto", notifyto);
			}
			if ("Approved".equals(changeStatusTo)) {
				// The approve action is addressed by request, level id and approval id in the URL
				// path.
				String approveUrl = "/purchase_requests/"+ purchaseRequestId +"/approval_levels/" + levelId + "/" + "approvals" + "/" + approvalId + "/" + "approve" ;
				SDPAPIUtil.invokeConvenienceOperation("pr_approval", approvalId, approveUrl, EntityOperation.UPDATE, inputJson, userID, "approve", null, false, false, false, false, transientObj, false);
				// With outgoing mail not configured, the next level is set up here. Under an "and"
				// condition the level advances only when every approver has approved, so 2 of 3
				// keeps it at the same number. Any other condition advances on this approval. A
				// new form with mail enabled then calls sendApprovalNotification, which with mail
				// off takes its pending-marking branch for that level number.
				if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
				{
					String approvalCondition = repository.getPRApprovalCondition(purchaseRequestId, approvalLevel);
					if ("and".equals(approvalCondition)){
						int approvalCount = repository.getPRApprovedUsersCount(purchaseRequestId,approvalLevel);
						int allApproversCount = repository.getPRApproversCount(purchaseRequestId,approvalLevel);
						if(approvalCount == allApproversCount){
							approvalLevel++;
						}
					}
					else{
						approvalLevel++;
					}
					formObj = new PurchaseApprovalForm();
					formObj.setRequestId(purchaseRequestId);
					formObj.setApprovalLevel(approvalLevel);
					formObj.setEnableMailNotify(true);
					sendApprovalNotification(formObj, "Pending Approval"); 
				}
			}
			else if("Rejected".equals(changeStatusTo)){
				// Reject sends the same body and transient data with the reject action and no
				// level change.
				String rejectUrl = "/purchase_requests/"+ purchaseRequestId +"/approval_levels/" + levelId + "/" + "approvals" + "/" + approvalId + "/" + "reject" ;
				SDPAPIUtil.invokeConvenienceOperation("pr_approval", approvalId, rejectUrl, EntityOperation.UPDATE, inputJson, userID, "reject", null, false, false, false, false, transientObj, false);
			}
		}
	}
	
	/**
	 * Appends a LEVELSTATUSID diff keyed by LEVEL_NUMBER with no previous value. When a null list
	 * is passed, the entry goes into a new local list that the caller never sees.
	 */
	private void updateLevelStatusHistory(
			Long purchaseRequestId,
			Long approvalLevel,
			Long currentStatusId,
			String reason,
			List histories) throws Exception {
		
		if(histories == null)
		{
			histories = new ArrayList();
		}
		
		PRHistory approvalHistory = new PRHistory();
		approvalHistory.columnName ="LEVELSTATUSID";
		approvalHistory.relativeColumn="LEVEL_NUMBER";
		approvalHistory.relativeColumnValue = approvalLevel;
		approvalHistory.currentValue= currentStatusId;
		approvalHistory.operation = "U";
		
	
		histories.add(approvalHistory);
				
	}

	/**
	 * Appends an APPROVAL_STATUS diff keyed by level number. The user id goes in the
	 * previous-value slot, and the current value is "A" for approve or "R" for reject.
	 */
	private void updateApprovalHistory(Long requestId, Long approvalLevel, Long userId, boolean isApproved, String reason, List histories, String operation) throws Exception {
		
		if (histories == null) 
		{
			histories = new ArrayList();
		}
		
		PRHistory approvalHistory = new PRHistory();
		approvalHistory.columnName = "APPROVAL_STATUS";
		approvalHistory.relativeColumn = "LEVEL_NUMBER";
		approvalHistory.relativeColumnValue = approvalLevel;
		approvalHistory.previousValue = userId;
		approvalHistory.operation = operation;
		if (isApproved) 
		{
			approvalHistory.currentValue = "A";			
		} 
		else 
		{
			approvalHistory.currentValue = "R";
		}

		histories.add(approvalHistory);		
	}
	
	/**
	 * Writes one PRHistory header and one PRHistoryDiff per entry in a single repository add. Each
	 * diff copies the header's HISTORYID. Entries must be PRHistory objects or the cast fails. A
	 * null owner falls back to the session user.
	 */
	public void updateHistoryInformation(java.lang.Long requestId, java.lang.Long operationOwnerId, java.lang.Long notificationID, java.util.List historyobjs, java.lang.String reason) throws Exception {
		if (operationOwnerId == null) {
			operationOwnerId = ServiceDeskUtil.getInstance().getUserId();
		}
		DataObject dObj = repository.createNewEmptyDataObject();
		Row prhistory = new Row("PRHistory");
		prhistory.set("REQUESTID", requestId);
		prhistory.set("OPERATIONOWNERID", operationOwnerId);
		prhistory.set("OPERATIONTIME", System.currentTimeMillis());
		prhistory.set("NOTIFICATIONID", notificationID);
		prhistory.set("COMMENTS", reason);
		dObj.addRow(prhistory);
		if (historyobjs != null) {
			int size = historyobjs.size();
			PRHistory historyObj = null;
			for (int i = 0; i < size; i++) {
				historyObj = (PRHistory) historyobjs.get(i);
				Row prhistorydiff = new Row("PRHistoryDiff");
				prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
				prhistorydiff.set("RELATIVECOLUMN", historyObj.relativeColumn);
				prhistorydiff.set("RELATIVECOLUMN_VALUE", historyObj.relativeColumnValue);
				prhistorydiff.set("COLUMNNAME", historyObj.columnName);
				prhistorydiff.set("PREV_VALUE", historyObj.previousValue);
				prhistorydiff.set("CURRENT_VALUE", historyObj.currentValue);
				prhistorydiff.set("OPERATION", historyObj.operation);

				dObj.addRow(prhistorydiff);
			}
		}
		repository.add(dObj);		
	}

	public DataObject sendApprovalNotification(PurchaseApprovalForm formObj, String status)throws Exception {
		// Delegates with a null approval id.
		return sendApprovalNotification(formObj, status, null);
	}
	
	/**
	 * Reads the pending-approval template and the level id for the form's request and level, then
	 * either mails approvers or marks the level pending. Every path ends by reloading and
	 * returning the request's data object.
	 */
	public DataObject sendApprovalNotification(PurchaseApprovalForm formObj, String status, Long apprId) throws Exception {
		Long requestId = formObj.getRequestId();
		String reason = formObj.getDescription();
		String subject = formObj.getSubject();
		Boolean isNotificationEnabled = formObj.isEnableMailNotify();
		NotificationFactory notifFactory = NotificationFactory.getInstance();
		DataObject notifyDO = notifFactory.getNotificationDetails("PRPendingApprovalNotification");
		// The template's ISENABLED is read only when the form has mail enabled, so the template
		// can turn notification off but never on.
		if (isNotificationEnabled && notifyDO != null && notifyDO.containsTable("NotificationContent")) {
			Row rowObj = notifyDO.getFirstRow("NotificationContent");
			isNotificationEnabled = (Boolean) rowObj.get("ISENABLED");
		}
		Long approvalLevel = formObj.getApprovalLevel();
		Long levelId = getLevelId(requestId,approvalLevel);
		
		// Newlines become "<br>", and "%" is escaped before URLDecoder.decode, so a stray "%" such
		// as "50%" cannot make decoding throw. Decoding still turns "+" into a space, so "a+b" is
		// sent as "a b".
		if(reason != null)
		{
			reason = reason.replaceAll("\n", "<br>");
		}
		else
		{
			reason = "";
		}
		reason = reason.replace("%","&#37;");  //No I18N
		reason = URLDecoder.decode(reason,"UTF-8"); //No I18N
		// The mail path acts only for "Pending Approval". Any other status with mail on changes
		// nothing before the reload.
		if(isNotificationEnabled && ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){			
			if("Pending Approval".equals(status)){
                String apiurl = "/purchase_requests/"+ requestId +"/approval_levels/" + levelId + "/" + "approvals" + "/" + "send_notification"; 
				String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("PRPendingApprovalNotification", repository.getPRFullDetails(requestId));
				JSONObject approvalJson = new JSONObject();
				JSONObject notification = new JSONObject();
				String mailSubject = notificationContent[0];
				if(subject != null){
					mailSubject = subject;
				}
				String description = notificationContent[1];
				if(reason != null && reason.length() > 0){
					// The reason is HTML-encoded, and its "%" is escaped again because encoding
					// may reintroduce it.
					description = description.replaceAll("\\$Comment", XSSEncoder.getInstance().encodeHTML(reason).replace("%","&#37;"));
				}
				else{
					description = description.replaceAll("\\$Comment", "");
				}
				notification.put("title", mailSubject);
				notification.put("description", description);
				approvalJson.put("approval", new JSONObject().put("notification", notification));
				APIRequest apireq = SDPAPIUtil.invokeConvenienceOperation("pr_approval", null, apiurl, EntityOperation.UPDATE, approvalJson, ServiceDeskUtil.getInstance().getUserId(), "send_notification", null, true, true, true, true, null, false);
				// The API reports failed sends and approvers without an email in two arrays, and
				// an entry in either makes this method throw.
				JSONObject approvalResult = apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
				if(!approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() || !approvalResult.getJSONArray("empty_email_approvals").isEmpty()) {
					throw new Exception("Sending approval mail notification failed");
				}
			}			
		}
		else{			
			// With mail disabled or unavailable, every approval on the level, then the level
			// itself, then the request are updated to pending through the API. Nothing happens
			// when the level is not found.
			JSONObject inputJson = new JSONObject();		
			inputJson.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
			inputJson.put("action_taken_on", System.currentTimeMillis());
			if(levelId!=null)
			{
				String url1 = "/purchase_requests/"+ requestId +"/approval_levels/" + levelId ;
				NavigationInfo navInfo1 = SDPAPIUtil.getNavigationInfo(url1); 
				JSONObject levelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level", levelId, EntityOperation.GET, null, navInfo1, true, null);
				JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
				for(int i=0;i<approvalJSONArray.length();i++)
				{
					JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);
					Long approvalId = approvalJSON.getLong("id");
					String url2 = "/purchase_requests/"+ requestId +"/approval_levels/" + levelId + "/" + "approvals" + "/" + approvalId ;
					SDPAPIUtil.invokeUpdateAPI("pr_approval", approvalId, url2, inputJson, MDHThreadLocal.getUserId(), true, true, false, false, null, false, false);
				}
				SDPAPIUtil.invokeUpdateAPI("pr_approval_level", levelId, url1, inputJson, MDHThreadLocal.getUserId(), true, true, false, false, null, false,false);
				JSONObject newPRBean = new JSONObject();
				EntityBeanObject prStatus=SDPAPIUtil.getEntityBeanObject("purchase_status",PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval")); //No I18N
				newPRBean.put("status",prStatus);
				// Clearing is_overdue_notified here matches the reset done on the direct-edit
				// path.
				newPRBean.put("is_overdue_notified",false);
				SDPAPIUtil.invokeUpdateAPI("purchase_request",requestId,null,newPRBean,MDHThreadLocal.getUserId(),true,true,false,true,null,false,false);
			}
		}		
		DataObject purchaseDO = repository.getPRDataObject(requestId);	
		
		return purchaseDO;
	}

	/**
	 * Only SDAdmin users may change template flags. The enabled list is applied first, so a type
	 * in both lists ends up disabled. A failure in either update is logged and swallowed, and a
	 * failure in the first update also skips the second.
	 */
	public void updateNotificationTemplateStatus(String enabledTemplates[], String disabledTemplates[]) throws Exception {
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			try {
				UpdateQuery update = new UpdateQueryImpl("NotificationContent");
				update.setUpdateColumn("ISENABLED", Boolean.TRUE);
				// 8 is the IN comparator
				update.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), enabledTemplates, 8));

				repository.update(update);
				update = new UpdateQueryImpl("NotificationContent");
				update.setUpdateColumn("ISENABLED", Boolean.FALSE);
				update.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), disabledTemplates, 8));
				repository.update(update);
			} catch (Exception e) {
				logger.log(Level.INFO, "Error ignored while updating notification templates status : " + e.getMessage());
			}
		} else {
			throw  new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
		}
	}
	
	/**
	 * Builds at most one diff for the event, owned by the session user and timestamped now. The
	 * history header is written even when no diff survives the change check.
	 */
	public  void addEventToPOHistory(Long poId,Long notificationId,String comments,String relativeColumn,String relColValue,String columnName,Object currValue,Object prevValue,String operation)throws Exception{
		Vector historyDiff = new Vector();	
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Long eventOccurredTime = new Long(System.currentTimeMillis());
		addToHistoryIfApplicable(historyDiff, relativeColumn, relColValue, columnName, currValue, prevValue, operation);
		updateHistoryInformation(poId, userId, notificationId, historyDiff, eventOccurredTime, comments);
	}
	
	/**
	 * Only changed values are recorded, comparing trimmed string forms: " 5" against 5 is no
	 * change, while null against "x" is a change. Blank values are stored as null, so null against
	 * "" adds a diff with both values null.
	 */
	public void addToHistoryIfApplicable(Vector historyobjs, String relativeColumn, String relColValue, String columnName, Object currValue, Object prevValue,
			String operation) {
		boolean hasDiff = false;
		if ((currValue == null && prevValue != null) || (currValue != null && prevValue == null)) {
			hasDiff = true;
		} else if ((currValue != null && prevValue != null) && !currValue.toString().trim().equals(prevValue.toString().trim())) {
			hasDiff = true;
		}
		if (hasDiff) {
			POHistory history = new POHistory();
			history.relativeColumn = relativeColumn;
			history.relativeColumnValue = relColValue;
			history.columnName = columnName;
			history.prev_value = ((prevValue != null) && !prevValue.toString().trim().equals("")) ? prevValue.toString() : null;
			history.current_value = ((currValue != null) && !currValue.toString().trim().equals("")) ? currValue.toString() : null;
			history.operation = operation;
			historyobjs.add(history);
		}
	}

	/**
	 * Writes one POHistory header and its POHistoryDiff rows together. Blank values are set to
	 * null again here, and relative column fields are set only when relativeColumn is non-null.
	 * Entries must be POHistory objects.
	 */
	public void updateHistoryInformation(Long poID, Long modifiedBy, Long notificationID, Vector historyobjs, Long time, String reason) throws Exception {
		DataObject dObj = repository.createNewEmptyDataObject();
		Row pohistory = new Row("POHistory");
		pohistory.set("PURCHASEORDERID", poID);
		pohistory.set("OPERATIONOWNERID", modifiedBy);
		pohistory.set("OPERATIONTIME", time);
		pohistory.set("NOTIFICATIONID", notificationID);
		pohistory.set("COMMENTS", reason);
		dObj.addRow(pohistory);
		if (historyobjs != null) {
			int size = historyobjs.size();
			POHistory poh = null;
			for (int i = 0; i < size; i++) {
				poh = (POHistory) historyobjs.get(i);
				Row pohistorydiff = new Row("POHistoryDiff");
				pohistorydiff.set("HISTORYID", pohistory.get("HISTORYID"));
				pohistorydiff.set("COLUMNNAME", poh.columnName);
				pohistorydiff.set("PREV_VALUE", ((poh.prev_value != null) && !poh.prev_value.toString().trim().equals("")) ? poh.prev_value.toString() : null);
				pohistorydiff.set("CURRENT_VALUE", ((poh.current_value != null) && !poh.current_value.toString().trim().equals("")) ? poh.current_value.toString() : null);
				pohistorydiff.set("OPERATION", poh.operation);
				if (poh.relativeColumn != null) {
					pohistorydiff.set("RELATIVECOLUMN", poh.relativeColumn);
					pohistorydiff.set("RELATIVECOLUMN_VALUE", poh.relativeColumnValue);
				}
				dObj.addRow(pohistorydiff);
			}
		}
		repository.add(dObj);
	}
	
	/**
	 * Each map key except "Contact" is read as a request id, and its string value of approvers is
	 * recorded as an APPROVALREMINDER diff. The owner passed is the literal 1. A key that is not
	 * numeric throws NumberFormatException and stops the loop partway.
	 */
	public  void addApprRemindHistoryforPR(HashMap map)throws Exception{
		Iterator entries = map.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String  key = entry.getKey().toString();
			if(!key.equals("Contact")){
				String approvers = (String) entry.getValue();
				List histories = new ArrayList();
				PRHistory historyObj = new PRHistory();
				historyObj.columnName = "APPROVALREMINDER";
				historyObj.currentValue = approvers;
				historyObj.operation = "U";
				histories.add(historyObj);
				updateHistoryInformation(Long.valueOf(key),Long.valueOf(1),null,histories,"");
			}
		}		
	}

	/**
	 * Lists the request's approval levels that are not deleted and whose level number equals
	 * approvalLevel, and takes the first result's id. Returns null when no level matches, and
	 * optLong gives 0 if the match has no id.
	 */
	public Long getLevelId(Long requestId,Long approvalLevel) throws Exception
	{
		Long levelId = null;
		String url = "/purchase_requests/"+ requestId +"/approval_levels";
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "level").put("condition", "eq").put("value", approvalLevel).put("logical_operator", "AND"));
		searchRule.put("children", child_cri);
		JSONObject list_info = new JSONObject().put("search_criteria", searchRule);
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("pr_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		if(levelobj != null)
		{
			levelId = levelobj.optLong("id");
		}
		return levelId;
	}
	
	/**
	 * Scans the level's approvals for one whose approver id equals approverId. If several match,
	 * the last one wins. Returns null when the level is missing or nothing matches.
	 */
	public Long getApprovalIdForHeader(Long requestId, Long approvalLevel, Long approverId) throws Exception
	{
		Long returnValue = null;
		String url = "/purchase_requests/"+ requestId +"/approval_levels";
		Long levelId = getLevelId(requestId,approvalLevel);
		if(levelId!=null)
		{
			JSONArray approvals = new PurchaseRepository().getPRApprovals(requestId,levelId);
			for(int i=0; i< approvals.length(); i++)
			{
				JSONObject approvalObj = approvals.optJSONObject(i);
				Long approvalId = approvalObj.optLong("id");
				Long approver = approvalObj.optJSONObject("approver").optLong("id");
				if(approver.equals(approverId))
				{
					returnValue =  approvalId;
				}
			}
		}	
		return returnValue;
	}

}

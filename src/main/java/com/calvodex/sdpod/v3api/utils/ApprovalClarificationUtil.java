/*
 * Manages approval clarifications in a multi-level approval flow. It marks a clarification
 * resolved or pending again, lists the distinct approvers who hold clarifications on a module
 * record, and moves approvals and approval levels between the pending and pending-clarification
 * statuses, writing history rows as it goes. The two mark handlers read the module name, module
 * id, level id and approval id from transient values on the APIRequest. They update the
 * clarification through the v3 update API, then adjust statuses, and wrap their work in the
 * listener's pre and post clarification action calls. Notifications are built from a module
 * template, filled in by the module listener, then queued as a one-time job or sent directly
 * through the notification API.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalClarificationUtil {

	private static Logger logger = Logger.getLogger(ApprovalClarificationUtil.class.getName());	
	private ApprovalClarificationUtil () {
		
	}
	/**
	 * Shared instance, created on the first getInstance call and returned unchanged on every later
	 * call.
	 */
	private static ApprovalClarificationUtil clarificationUtil;
	public static ApprovalClarificationUtil getInstance() throws Exception {
		if (clarificationUtil == null) {
			clarificationUtil = new ApprovalClarificationUtil();
		}
		return clarificationUtil;
	}
	
	/**
	 * Precondition: the request carries the transient values approval_module, approval_module_id,
	 * level_id and approval_id. The clarification is updated first, and only then are the pending
	 * counts read. The approval returns to pending when it has no pending clarifications left, and
	 * the level returns to pending when none of its approvals still wait on a clarification.
	 */
	public void handleMarkAsResolved (MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, Long approvalClarificationId, APIRequest apiRequest) throws Exception {
		mlaModuleListener.preApprovalClarificationAction(approvalClarificationId, apiRequest);
		
		String module = (String) apiRequest.getTransientValue("approval_module");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
		Long approvalId = (Long) apiRequest.getTransientValue("approval_id");

		// Update Approval Clarification
		JSONObject clarificationJSON = new JSONObject();
		// is_resolved is sent as the string "true" here, while handleMarkAsPending sends the
		// boolean false.
		clarificationJSON.put("is_resolved", "true");
		clarificationJSON.put("resolved_by", new JSONObject().put("id", apiRequest.userId));
		clarificationJSON.put("resolved_time", System.currentTimeMillis());
		
		// The path is built by appending "s" to the module name; for module "request", moduleId 5,
		// level 7 and approval 9 it is
		// "/requests/5/approval_levels/7/approvals/9/approval_clarifications".
		String approvalUrl = "/"+module+"s/"+moduleId+"/"+"approval_levels"+"/"+approvalLevelId+"/"+"approvals"+"/"+approvalId+"/"+"approval_clarifications";		
		APIRequest ar = SDPAPIUtil.invokeUpdateAPI("approval_clarification", approvalClarificationId, approvalUrl, clarificationJSON, apiRequest.userId, true, true, false, false, null, false, false);
		logger.log(Level.INFO, "update approval clarification is_resolved status to true{0}", ar.result.er.getResultJSON(EntityOperation.UPDATE));
		
		// Check for other pending clarifications and if not then change approver status and level status
		int pending_clarifications = MultiLevelApprovalUtil.getInstance().getPendingClarificationCount(module, moduleId, approvalLevelId, approvalId, apiRequest);
		if (pending_clarifications == 0) {
			logger.log(Level.INFO, "Changing approval status to pending");
			// A null request is passed, so changeApprovalStatusToPending records the change under
			// the system user rather than the acting user.
			this.changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, approvalClarificationId, null);
		}
		
		// This count is read even when the approval itself still has pending clarifications, so
		// the level check runs independently of the approval check above.
		int clarificationApprovals = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);
		if (clarificationApprovals == 0) {
			//Change approval level status to pending
			logger.log(Level.INFO, "Changing approval level status to pending");
			
			this.changeApprovalLevelStatus(module, moduleId, approvalLevelId, MultiLevelApprovalUtil.pending, apiRequest);
		} 
		
		mlaModuleListener.postApprovalClarificationAction(approvalClarificationId, apiRequest);
		
	}
	
	/**
	 * Reopens a clarification by clearing its resolved fields with empty strings. It then forces
	 * the approval, and if needed the level, into pending clarification, and notifies the
	 * clarification's user only when the acting user is the approver.
	 */
	public void handleMarkAsPending (MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, Long approvalClarificationId, APIRequest apiRequest) throws Exception {
		mlaModuleListener.preApprovalClarificationAction(approvalClarificationId, apiRequest);
		
		String module = (String) apiRequest.getTransientValue("approval_module");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
		Long approvalId = (Long) apiRequest.getTransientValue("approval_id");

		//Update Approval Clarification
		JSONObject clarificationJSON = new JSONObject();
		clarificationJSON.put("is_resolved", false);
		clarificationJSON.put("resolved_by", "");
		clarificationJSON.put("resolved_time", "");
		String approvalUrl = "/"+module+"s/"+moduleId+"/"+"approval_levels"+"/"+approvalLevelId+"/"+"approvals"+"/"+approvalId+"/"+"approval_clarifications";			
		APIRequest ar = SDPAPIUtil.invokeUpdateAPI("approval_clarification", approvalClarificationId, approvalUrl, clarificationJSON, apiRequest.userId, true, true, false, false, null, false, false );
		logger.log(Level.INFO, "update approval clarification is_resolved status to false {0}", ar.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		
		logger.log(Level.INFO, "Changing approval status to pending clarification");
		
		//Change approval status to pending clarification
		this.changeApprovalStatusToPendingClarification(module, moduleId, approvalLevelId, approvalId, approvalClarificationId, apiRequest);
		
		// The level JSON cached on the request under approval_level is reused when present;
		// otherwise it is fetched through the API.
		JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("approval_level");
		if (levelJSON == null) {
			levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
		}
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON, approvalId);
		Long approverId = approvalJSON.getJSONObject("approver").getLong("id");
		
		// Before notify-clarification-add is sent, the bean held in authInfo.oldBean is marked
		// unresolved so the notification sees the clarification as open again.
		if (apiRequest.userId.equals(approverId)) {
			EntityBeanObject bean = apiRequest.authInfo.oldBean;
			bean.put("is_resolved", false);
			this.notifyApprovalClarification(bean, module, moduleId, "notify-clarification-add", approvalJSON, levelJSON);
		}
		
		mlaModuleListener.postApprovalClarificationAction(approvalClarificationId, apiRequest);
		
	}
	
	/**
	 * Pages through distinct approvers rather than clarifications. It fetches up to
	 * ListInfo.MAX_ROW_COUNT clarifications for the record, sorted by approver name and narrowed
	 * by the caller's search_criteria when given. It then applies the caller's row_count (default
	 * 20) and start_index (default 1) to the de-duplicated approvers in memory.
	 */
	public APIResult getApproversHavingClarifications (MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, Long entityId, APIRequest apiRequest) throws Exception {
		String module = (String) apiRequest.getTransientValue("approval_module");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		
		JSONObject user_list_info = apiRequest.inputData.getListInfoJSON();
		JSONArray search_criteria = user_list_info.has("search_criteria") ? user_list_info.getJSONArray("search_criteria") : null; 
		
		StringBuilder builder = new StringBuilder();
		MultiLevelApprovalUtil.getInstance();
		String url = builder.append("/").append( "approval_clarifications" ).toString();
		//query
		JSONObject list_info = new JSONObject();
		list_info.put("row_count", ListInfo.MAX_ROW_COUNT);
		list_info.put("start_index", 1);
		JSONArray fieldsRequired = new JSONArray().put("approval.approver");
		list_info.put("fields_required", fieldsRequired );
		list_info.put("sort_field", "approval.approver.name");
		list_info.put("sort_order", "asc" );
		if (search_criteria != null) {
			list_info.put( "search_criteria", search_criteria);
		}
		
		JSONObject input = new JSONObject();
		input.put("list_info", list_info);
		JSONObject moduleJson = new JSONObject().put("id", moduleId);
		input.put( "entity", new JSONObject().put(module, moduleJson) );
		// The "for" value entity_clarifications selects the list view scoped to the entity given
		// under "entity", keyed by the module name.
		input.put("for", "entity_clarifications");
		
		APIRequest levelRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, null, null, null, true);		
		JSONObject json = levelRequest.result.er.getResultJSON(EntityOperation.GET);
		
		JSONArray clarifications = json.getJSONArray("approval_clarifications");
		JSONArray approvers = new JSONArray();
		
		ArrayList approverArr = new ArrayList();
		
		// Worked example: the approvers in list order are A, A, B, C, C, D, with start_index 2 and
		// row_count 2. A is distinct number 1 and is skipped. B (number 2) and C (number 3) are
		// added. The added count then equals row_count, so the loop stops and the result is [B,
		// C].
		Long user_given_count = user_list_info.has("row_count") ? user_list_info.getLong("row_count") : 20L;
		Long user_given_start_index = user_list_info.has("start_index") ? user_list_info.getLong("start_index"): 1L;
		int distinctApprCount = 0;
		int addedApprConut = 0;
		for(int i=0; i<clarifications.length() && (addedApprConut != user_given_count); i++) {
			JSONObject clarification = clarifications.getJSONObject(i);
			JSONObject approver = clarification.getJSONObject("approval").getJSONObject("approver");  
			// approverArr holds Long ids and contains compares them by value, so an approver with
			// several clarifications counts once.
			if (!approverArr.contains(approver.getLong("id"))) {
				distinctApprCount++;
				approverArr.add(approver.getLong("id"));
				if ((distinctApprCount >= user_given_start_index) && (addedApprConut < user_given_count)) {
					approvers.put(approver);
					addedApprConut++;
				}
			}
		}
		

		// The array keeps the name order of the list call, because approvers are appended in the
		// order they are first met.
		JSONObject[] sortedArray = new JSONObject[approvers.length()];
		for (int i=0; i<approvers.length(); i++) {
			sortedArray[i] = approvers.getJSONObject(i);
		}
		
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approver");
		APIResult result = new APIResult(er);
		result.er.setData(sortedArray);
		
		// The new APIResult wraps the same response object that already holds the data, so the
		// returned result still carries the approvers.
		result = new APIResult(er);
		return result;
	}

	/**
	 * Requires a non-null apiRequest for the user id and the cached level. The approval update and
	 * the level update are each skipped when that status is already pending clarification. The
	 * approval history row and any reminder row are collected in one DataObject and written
	 * together at the end.
	 */
	public void changeApprovalStatusToPendingClarification(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception {
		Long time = System.currentTimeMillis();
		Long userId = apiRequest.userId;
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		//Change Approval Status to pending clarification.
		Long pending_clarification_statusId = MultiLevelApprovalUtil.pending_clarification;
		
		
		JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("approval_level");
		if (levelJSON == null) {
			levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
		}
		// The level status is read from the JSON fetched before any update, so the level check
		// below is not affected by the approval update.
		Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
		
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON, approvalId);
		Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");
		if (! approvalStatus.equals(pending_clarification_statusId)) {
			JSONObject approvalUpdateJSON = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", userId);

			approvalUpdateJSON.put( "action_by", userJson );
			approvalUpdateJSON.put("action_taken_on", time);
			approvalUpdateJSON.put("status", new JSONObject().put("id", pending_clarification_statusId));
			
			String approvalUrl = "/"+module+"s/"+moduleId+"/"+"approval_levels"+"/"+approvalLevelId+"/"+"approvals"+"/"+approvalId;
			SDPAPIUtil.getNavigationInfo(approvalUrl);
			SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false, false );
			
			// The history row is only added when the approval status actually changes, so a repeat
			// call writes no duplicate history.
			Row historyRow = MultiLevelApprovalUtil.getInstance().getApprovalHistoryRow(approvalLevelId, approvalId, userId, pending_clarification_statusId, null);
			dObj.addRow(historyRow);
		}
		if (! levelStatus.equals(pending_clarification_statusId)) {
			logger.log(Level.INFO, "Changing approval level status to pending clarification");
			// The level change is committed by changeApprovalLevelStatus on its own, separately
			// from the DataObject written at the end of this method.
			this.changeApprovalLevelStatus(module, moduleId, approvalLevelId, pending_clarification_statusId, apiRequest);
		}
		
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			// The bridge implementation is loaded by class name and created with reflection, and
			// only in service desk builds.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			if (sdpBridge.isApprovalClarificationReminderEnabled()) {
				// The clarification's existing reminder is removed before a new ApprovalReminder
				// row is added for it. The remind time is computed from the current time and the
				// site of the module record.
				MultiLevelApprovalUtil.getInstance().deleteReminder(clarificationId, true);
				MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
				Long siteId = mlaModuleHandler.getSiteIdForEntity(moduleId);
				Row reminderRow = new Row("ApprovalReminder");
				reminderRow.set("APPROVALID", approvalId);
				reminderRow.set("CLARIFICATIONID", clarificationId);
				reminderRow.set("APPR_REMIND_TIME", sdpBridge.getApprovalClarificationReminderTime(time,  siteId));
				dObj.addRow(reminderRow);
			}
		}
		// Commits whatever rows were collected; when the status was unchanged and reminders are
		// off, the DataObject has no rows added.
		ResourcesUtil.getInstance().update(dObj);
	}

	/**
	 * Sets a level's status through the update API, using action_taken_by where the approval
	 * update uses action_by. It then writes a history row with a null approval id, which marks it
	 * as a level-level entry, and commits it immediately.
	 */
	public void changeApprovalLevelStatus(String module, Long moduleId, Long levelId, Long statusId, APIRequest apiRequest) throws Exception {
		Long time = System.currentTimeMillis();
		Long userId = apiRequest.userId;
		String url ="/"+module+"s/"+moduleId+"/"+"approval_levels"+"/"+levelId;
		SDPAPIUtil.getNavigationInfo(url);	
		
		JSONObject approvalLevelUpdateJson = new JSONObject();
		
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		
		approvalLevelUpdateJson.put( "action_taken_by", userJson );
		approvalLevelUpdateJson.put("action_taken_on", time);
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
		SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false, false);
		
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = MultiLevelApprovalUtil.getInstance().getApprovalHistoryRow(levelId, null, userId, statusId, null);
		dObj.addRow(historyRow);
		ResourcesUtil.getInstance().update(dObj);
	}

	
	/**
	 * With a null apiRequest the system user is recorded as the actor. The clarification's
	 * reminder is deleted after the status change.
	 */
	public void changeApprovalStatusToPending(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception {
		Long userId  = apiRequest != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
		MultiLevelApprovalUtil.getInstance().changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, userId, null);
		MultiLevelApprovalUtil.getInstance().deleteReminder(clarificationId, true);
	}
	
	/**
	 * Sends one clarification notification. Any exception raised inside is logged at INFO and
	 * swallowed, so callers never see a send failure. It returns quietly for a null bean, a
	 * missing recipient email, a disabled template or a null subject.
	 */
	public void notifyApprovalClarification(EntityBeanObject clarificationBean, String module, Long moduleId, String notifyType, JSONObject approvalJSON, JSONObject levelJSON)
			throws Exception {
		try {

			if (clarificationBean == null) { // Clarification bean null
				return;
			}

			String toAddress = null;
			Long to_user_id = null;
			JSONObject parentclarificationBean;

			// For notify-clarification-add the bean is itself the parent clarification; reply
			// types load the parent through the clarification handler using the bean's parent id.
			if (notifyType.equals("notify-clarification-add")) { 
				parentclarificationBean = clarificationBean;
			} else { 
				APIHandler handler = Entity.getByName("approval_clarification").getHandlerInstance();
				Long parentId = clarificationBean.getJSONObject("parent").getLong("id");
				// parent clarification bean
				parentclarificationBean = ((PreDefaultEntityHandler) handler).get(parentId);
			}

			// Add and user-reply notifications go to the first user on the parent clarification,
			// and approver-reply notifications go to the approver. Any other type leaves toAddress
			// null and returns at the next check.
			if (notifyType.equals("notify-clarification-add")
					|| notifyType.equals("notify-user-on-clarification-reply")) { 
				toAddress = parentclarificationBean.getJSONArray("users").getJSONObject(0).optString("email_id");
				to_user_id = parentclarificationBean.getJSONArray("users").getJSONObject(0).optLong("id");
			} else if (notifyType.equals("notify-approver-on-clarification-reply")) { 
				toAddress = approvalJSON.getJSONObject("approver").optString("email_id");
				to_user_id = approvalJSON.getJSONObject("approver").optLong("id");
			}

			if (toAddress == null || toAddress.equals("")) { // No email to send notification
				return;
			}

			// The parent's resolved state is copied onto the bean, so a reply is rendered with the
			// state of its thread.
			clarificationBean.put("is_resolved", parentclarificationBean.getBoolean("is_resolved"));

			MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");

			// The framework type name is kept because notifyType is replaced by the module's
			// template name, and the approval-link check below needs the original.
			String fw_notifyType = notifyType;
			notifyType = mlaModuleListener.getNotificationTemplate(notifyType);

			if (! (APIFrameworkUtil.getNotificaitonTemplateDetails(notifyType)).optBoolean("isenabled")) { // Specific notification template is disabled
				return;
			}

			String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType);
			if (subject == null) { // Subject line config is empty
				return;
			}

			String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType);

			JSONObject notification = new JSONObject();
			notification.put("title", subject);
			notification.put("description", content);
			notification.put("actual_notification_type", notifyType);

			clarificationBean.put("toAddress", toAddress);
			clarificationBean.put("to_user_id", to_user_id);

			notification = MultiLevelApprovalUtil.getInstance().replaceClarificationVariables(notification, clarificationBean);
			notification = mlaModuleListener.replaceModuleVariables (notification, moduleId);

			if (fw_notifyType.equals("notify-approver-on-clarification-reply")) {
				// The link is replaced only when the template content contains $ApprovalLink.
				// descs[0] becomes description and descs[1] db_description, both URL-encoded with
				// is_encoded set, and sendClarificationNotificationUsingAPI decodes them for this
				// notification type.
				if (content.contains("$ApprovalLink")) {
					MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
					String[] descs = mlaModuleHandler.replaceApprovalLink ((String) notification.get("description"), moduleId, approvalJSON.optString("key"), approvalJSON.getJSONObject("approver").getLong("id"), levelJSON, approvalJSON.getLong("id"));
					notification.put("description", URLEncoder.encode(descs[0], "UTF-8"));
					notification.put("db_description", URLEncoder.encode(descs[1], "UTF-8"));
					notification.put("is_encoded", true);
				}
			}
			
			notification.put("type", mlaModuleListener.getNotificationType(module));

			JSONArray mailArray = new JSONArray().put(toAddress);
			notification.put("to", mailArray);
			JSONObject data = new JSONObject().put("notification", notification);
			data.put("fromID", ServiceDeskUtil.getInstance().getSystemUser());
			
			Long helpdeskId = MultiLevelApprovalUtil.getInstance().getPortalId(module, moduleId);
			// Records of the request module go through this class's sender; every other module
			// uses the MultiLevelApprovalUtil sender.
			if (canSendNotificationUsingAPI(module)) {
				sendApprovalNotification(data, "approval_clarification", clarificationBean.getId(), module, moduleId, helpdeskId, "ClarificationAPI");
			}
			else {
				MultiLevelApprovalUtil.getInstance().sendApprovalNotification(data, "approval_clarification", clarificationBean.getId(), module, moduleId, helpdeskId, "ClarificationAPI");
			}
		} 
		catch(Exception e) {
			logger.log(Level.INFO, "Exception while sending notifiaction. {0} ", e.getMessage());
		}
	}
	/**
	 * When the job scheduler is running, entity name, id and notify-from go into the job input,
	 * and the payload, module, module id and helpdesk id go into the object store of a one-time
	 * APPROVAL_NOTIFICATION_JOB. Otherwise the helpdesk id is set on the thread before a direct
	 * send. Exceptions are logged at SEVERE and not rethrown.
	 */
	public void sendApprovalNotification(JSONObject notificationJSON, String entityName, Long entityId, String module, Long moduleId, Long helpdeskId, String notifyFrom) {
		try {
			// If jobscheduler is running, queue a one-time notification job
			if (JobScheduler.isJobSchedulerRunning()) {
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("ENTITY_NAME", entityName);
				jsonObject.put("NOTIFY_FROM", notifyFrom);
				jsonObject.put("ENTITY_ID", entityId);
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				jobInputObjectStore.addObject("data", notificationJSON);
				jobInputObjectStore.addObject("module", module);
				jobInputObjectStore.addObject("moduleId", moduleId);
				jobInputObjectStore.addObject("helpdeskId", helpdeskId);
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
			} else {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
					sendClarificationNotificationUsingAPI(notificationJSON, module, moduleId, entityName);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error while sending approval notifications {0}", e);
		}
	}
	
	/**
	 * Sends the email through the notification API. The subject is taken from "subject" when
	 * present, else from "title", and the type Notify_Request is mapped to "approval". Only the
	 * first "to" address is used.
	 */
	public void sendClarificationNotificationUsingAPI(JSONObject data, String module, Long moduleId, String entityName) throws Exception {
		JSONObject notification = data.optJSONObject("notification");
		if (!JSONObject.NULL.equals(notification)) {
			String subject =  notification.has("subject") ? notification.optString("subject") : notification.optString("title");
			String notificationType = notification.optString("type");
			if ("Notify_Request".equalsIgnoreCase(notificationType)) {
				notificationType="approval";
			}
			
			JSONArray toAddress = notification.optJSONArray("to");
			String desc = notification.optString("description");
			String dbDescription = notification.optString("db_description");
			
			// Decoding applies only when the actual template type is
			// NotifyApprOnApprovalClarificationReply and the payload was marked encoded, matching
			// the encoding done for approver-reply links.
			if ("NotifyApprOnApprovalClarificationReply".equals(notification.optString("actual_notification_type")) && notification.optBoolean("is_encoded")) {
				if(desc != null) desc = URLDecoder.decode(desc, "UTF-8");
				subject = URLDecoder.decode(subject, "UTF-8");
				if(dbDescription != null) dbDescription = URLDecoder.decode(dbDescription, "UTF-8");
			}
			NotificationV3APIUtil.getInstance().sendNotificationsUsingAPI(subject, desc , module, true, moduleId, NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild(entityName), notificationType, toAddress.optString(0), "text/html",  null, "E-Mail"  , null, dbDescription, null);
		}
	}
	/**
	 * True only for the module name "request", ignoring case.
	 */
	public boolean canSendNotificationUsingAPI(String module) {
		if ("request".equalsIgnoreCase(module)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the acting user is the approval's approver or its on-behalf-of approver.
	 * obo_approverId stays null when that key is absent or holds JSON null, so only the approver
	 * match applies then.
	 */
	public boolean checkApprover (APIRequest apiRequest) throws Exception {
		String module = (String) apiRequest.getTransientValue("approval_module");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
		Long approvalId = (Long) apiRequest.getTransientValue("approval_id");
				
		JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(moduleId, module, approvalLevelId, apiRequest, approvalId);
		Long approverId = approval.getJSONObject("approver").getLong("id");
		Long obo_approverId = approval.has("obo_approver") && approval.optJSONObject("obo_approver") != null ? approval.getJSONObject("obo_approver").optLong("id"): null;
		Long userId = apiRequest.userId;
		if (approverId.equals(userId) || (null!=obo_approverId && obo_approverId.equals(userId))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Decides view permission by running a real GET of the clarification as the given user and
	 * treating a SUCCESS status as permission. A reply is first resolved to its parent
	 * clarification to find the approval, level and module. Any exception logs and returns false.
	 */
	public boolean checkClarificationViewPermission(Long clarificationId, Long userId) {
		try
		{
			JSONObject commentBean = SDPAPIUtil.getEntityBeanObject("approval_clarification", clarificationId);
			if(commentBean.has("parent") && commentBean.get("parent") != JSONObject.NULL )
			{
				APIHandler handler = Entity.getByName("approval_clarification").getHandlerInstance();
				
				Long parentId = commentBean.getJSONObject("parent").getLong("id");
				
				commentBean = ((PreDefaultEntityHandler)handler).get(parentId);
			}
			Long apporvalId = commentBean.getJSONObject("approval").getLong("id");
			JSONObject approval = SDPAPIUtil.getEntityBeanObject("approval", apporvalId);
			JSONObject level = approval.getJSONObject("approval_level");
			Long apporvalLevelId = level.getLong("id");
			String module =null;
			// The module is the first supported module whose key on the level is not JSON null. A
			// key missing from the level makes get throw, which ends in the catch and a false
			// result.
			for (int i=0; i < MultiLevelApprovalUtil.mla_supported_modules.size(); i++ )
			{
					String supported_module = MultiLevelApprovalUtil.mla_supported_modules.get(i);
					if(!(level.get(supported_module).toString().equals("null")))
					{
						module = supported_module;
						break;	
					}
			}
			String module_pluralName = Entity.getByName(module).getPluralName();
			Long moduleId = level.getJSONObject(module).getLong("id");
			String URL_SEPARATOR = "/";
			
			// With plural name P, module id 5, level 7, approval 9 and clarification 11 the path
			// is "/P/5/approval_levels/7/approvals/9/clarifications/11".
			String url = URL_SEPARATOR +  module_pluralName + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels" + URL_SEPARATOR + apporvalLevelId + URL_SEPARATOR + "approvals" + URL_SEPARATOR + apporvalId + URL_SEPARATOR + "clarifications" + URL_SEPARATOR + clarificationId;
			APIRequest resultRequest = SDPAPIUtil.invokeGetAPI("approval_clarification", clarificationId,  url , userId, false, false, true, null);
			
			if(resultRequest.result.er.getFinalStatus() == MessageType.SUCCESS)
			{
				return true;	
			}
			return false;
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Exception while checking clarification view permission. {0} ", ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		
	}
	
	
}

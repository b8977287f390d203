/*
 * Routes events and actions of a multi-level approval workflow to the module-specific
 * MLAModuleHandler and MLAModuleListener registered in MultiLevelApprovalUtil.allInstances under
 * the current module name. The handle* entry points run their database work inside
 * SDTxHandler.runInTransaction, calling the listener's pre hook inside the transaction and its
 * post hooks after it. sendForRecommendation mails each selected approver, updates the approval
 * through the v3 update API and gathers ApprovalHistory and message-id rows.
 * handleAutoApprovalLevelAction approves a level once the rule is met, which can go on to send the
 * next level. Steps pass state through APIRequest transient values such as
 * postApprovalLevelAction, postSendForRecommendation, stageid and APPROVER_TO_BACKUP_APPROVER_MAP.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields, so every piece of request state travels in the APIRequest and JSON
 * arguments; the only static state is the logger and the lazily created shared instance.
 */
public class ApprovalListener implements EntityListener
{
	private static Logger logger = Logger.getLogger( ApprovalListener.class.getName() );
	
	/**
	 * Passes the event unchanged to the listener registered under the key approval_listener for
	 * the module that MultiLevelApprovalUtil reports as current.
	 */
	public void beforeDBEvent ( EntityEvent event ) throws Exception	{
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		mlaModuleListener.beforeDBEvent(event);
	}
	/**
	 * Registered for ADD events under every policy type; it resolves the module and module id from
	 * the entity name and navigation info, then hands the whole event to the module listener's
	 * bulkCompletionEvent.
	 */
	@ListenerEvent( eventType = EventType.ADD, policyType = PolicyType.ALL ) 
	 public void bulkCompletionEvent ( EntityEvent event ) throws Exception{
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		APIRequest apiRequest = event.request; 
		EntityOperation operation = apiRequest.operation;
		String entityName = event.getEntity().getName();
		
		MultiLevelApprovalUtil.getInstance().getModuleId(entityName,apiRequest.navigationInfo);
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		mlaModuleListener.bulkCompletionEvent(event);
	 }
	
	/**
	 * Runs two approval-specific checks before delegating: after an approval is deleted, it
	 * re-checks whether the level should auto-approve; after a level update, it runs the same
	 * check unless the level's new status rules it out. The module listener's afterDBEvent runs
	 * last, except when a deleted approval belongs to a sub-request.
	 */
	public void afterDBEvent ( EntityEvent event ) throws Exception	{

		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		APIRequest apiRequest = event.request; 
		EntityOperation operation = apiRequest.operation;
		String entityName = event.getEntity().getName();
		// The module id is worked out from the entity name and the request's navigation info, so
		// it identifies the parent record that owns the approval levels.
		Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		
		
		// Matches the approval entity itself and any entity declared as its descendant, so
		// module-specific approval entities take this path as well.
		if((entityName.equals("approval") || event.getEntity().isDescendantOf(Entity.getByName("approval"))) && EntityOperation.DELETE.equals(operation)) {
			
			// Sub-requests return here, which skips both the auto-approval check and the module
			// listener's afterDBEvent below; only the top-level delete runs them.
			if (apiRequest.isSubRequest()) {
				return;
			}
			
			// The old bean holds the approval as it was before the delete; when it has no status
			// key, approvalStatus stays null.
			EntityBeanObject approval = apiRequest.authInfo.oldBean;
			Long approvalStatus = approval.has("status") ? approval.optJSONObject("status").optLong("id") : null;
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			
			
			// Auto-approval is skipped only when the deleted approval was pending clarification
			// and the level still has other approvals pending clarification, e.g. deleting one of
			// two such approvals leaves a count of 1, so the level is left as it is.
			boolean handleAutoApprove = true;
			int pending_clarif_appr_count = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);
			if ( approvalStatus!=null && approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification) && pending_clarif_appr_count > 0 ) {
				handleAutoApprove = false;
			}

			if(handleAutoApprove) {
				// The level and its approvals are read after the delete has happened, so the rule
				// check sees only the approvals that remain.
				JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
				Long statusId = approvalLevel.getJSONObject("status").getLong("id");
				JSONArray approvals = approvalLevel.getJSONArray("approvals");
				// Comments and approval id are null because no single approval is being actioned;
				// the level's current status id is passed as the status.
				getInstance().handleAutoApprovalLevelAction(apiRequest, null, null, moduleId, apiRequest.userId, module, approvalLevel, approvals, statusId, approvalLevelId);

				// Read again because handleAutoApprovalLevelAction may have just changed the
				// level's status.
				JSONObject new_approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
				Long level_new_status = new_approvalLevel.getJSONObject("status").getLong("id");
	
				// When the deleted approval was the last one awaiting clarification (count 0) but
				// the level still shows pending clarification, the level is moved back to pending.
				if( level_new_status.equals(MultiLevelApprovalUtil.pending_clarification) && approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification) && pending_clarif_appr_count == 0){
					MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module, moduleId, approvalLevelId, null, null);
				}
			}

		}
		
		// Uses contains rather than equals, so any entity whose name includes approval_level, such
		// as a module-specific level entity, is handled here.
		if(entityName.contains("approval_level") && EntityOperation.UPDATE.equals(operation)) {
			Long approvalLevelId = apiRequest.entityId;
			// The new bean is the level as it stands after the update, including its approvals
			// array.
			JSONObject approvalLevel = event.new_beanobj;
			Long statusId = approvalLevel.getJSONObject("status").getLong("id");
			// Levels that are now approved, to be sent or pending clarification are left alone;
			// any other status re-runs the rule check with a null status id.
			if(!statusId.equals(MultiLevelApprovalUtil.approved) && !statusId.equals(MultiLevelApprovalUtil.to_be_sent) && !statusId.equals(MultiLevelApprovalUtil.pending_clarification) ) {
				JSONArray approvals = approvalLevel.getJSONArray("approvals");
				handleAutoApprovalLevelAction(apiRequest, null, null, moduleId, apiRequest.userId, module, approvalLevel, approvals, null, approvalLevelId);
			}
		}

		// Runs after the approval-specific handling on every path that did not return early.
		mlaModuleListener.afterDBEvent(event);
	}
	
	/**
	 * Answers from the module listener; a failure while reading the current module is only
	 * printed, so the lookup goes on with whatever value module holds.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		String module = null;
		try {
			module = MultiLevelApprovalUtil.getInstance().getModule();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		return mlaModuleListener.isNotificationNeededForDeleteFailure();
	}
	
	/**
	 * Shared instance created on the first getInstance call; afterDBEvent uses it to run the
	 * auto-approval check.
	 */
	private static ApprovalListener approvalListener=null;
	public static ApprovalListener getInstance() {
		if(approvalListener == null) {
			approvalListener= new ApprovalListener();
		}
		return approvalListener;
	}
	/**
	 * Sends notification mails for the approvals named in the request, or for all approvals of the
	 * level when none are named. The notification payload is the approval object of the input
	 * JSON, or of the first input bean when there is no input JSON. doSendForRecommendation runs
	 * inside a transaction and its DataObject is saved there. The listener's postDB then runs
	 * after the transaction, with the role-resolution results it gathered.
	 */
	public void handleSendForRecommendation(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long approvalLevelId, String module, Long moduleId) throws Exception {
		Long ids[] = apiRequest.inputData.getEntityIDs();
		
		// A single-entity request has no id array, so its one id is wrapped into a one-element
		// array.
		if(ids == null && apiRequest.inputData.getEntityId() != null) {
			ids = new Long[]{apiRequest.inputData.getEntityId()};
		}
		
		// An empty list is meaningful downstream: sendForRecommendation and
		// resolveOrgRolesToApprovers treat it as every approval of the level.
		List<Long> approvalIds = new ArrayList<Long>();
		if(ids != null) {
			Collections.addAll(approvalIds, ids);
		}

		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		JSONObject notification;
		if(inputJSON != null) {
			notification = inputJSON.getJSONObject("approval");
		}
		else {
			notification = apiRequest.inputData.getBeanObjectArrayInInput()[0].getJSONObject("approval");
		}
		
		// Filled inside the transaction lambda and read by postDB afterwards; the lambda needs an
		// effectively final reference, so the results are added to this map.
		Map<String, List<String>> unresolvedRoles = new HashMap<String, List<String>>();
		
		SDTxHandler.runInTransaction(() -> {

				DataObject dObj = doSendForRecommendation(apiRequest, approvalIds, approvalLevelId, moduleId, notification, module, unresolvedRoles, mlaModuleListener, mlaModuleHandler);
				
				// doSendForRecommendation returns null when the listener's approver list is empty,
				// in which case nothing is saved.
				if(dObj != null) {
					DataAccessUtil.getInstance().update(dObj);
				}
		
		});
		// Runs after the transaction body has finished, with the same approval ids and the
		// unresolved and already-resolved role lists.
		mlaModuleListener.postDB(apiRequest, approvalIds,approvalLevelId,moduleId,apiRequest.userId, module, apiRequest.convenienceOperationName, unresolvedRoles);
	}
	
	/**
	 * Prepares and performs one send for a level. It reads the level with its approvals, resolves
	 * org roles to approvers unless the thread-local flag SKIP_RESOLVE_ORG_ROLES is TRUE, and
	 * publishes the approver-to-backup map as a transient value. It then gets the listener's
	 * approver list and runs preDB. sendForRecommendation reads the transient map, so this order
	 * must hold. Role resolution writes the refreshed approvals back into levelJSON, so newly
	 * assigned approvers are mailed in the same pass.
	 */
	private DataObject doSendForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long approvalLevelId, Long moduleId, JSONObject notification, String module, Map<String, List<String>> unresolvedRoles, MLAModuleListener mlaModuleListener, MLAModuleHandler mlaModuleHandler) throws Exception {
		
		JSONObject levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
		
		// Boolean.TRUE.equals treats a missing or null flag as false, so roles are resolved by
		// default.
		if(!Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("SKIP_RESOLVE_ORG_ROLES"))) {
			unresolvedRoles.putAll(resolveOrgRolesToApprovers(apiRequest, approvalIds, approvalLevelId, module, moduleId, levelJSON, mlaModuleListener));
		}
		
		// get approver to backup approver map
		HashMap<Long, JSONObject> approverToBackupApproverMap = BackupApproverUtil.getInstance().getApproverToBackupApproverMapAPI(apiRequest, null);
		apiRequest.setTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP", approverToBackupApproverMap);
	
		List<Long> approverList = mlaModuleListener.approverListForRecommendation(apiRequest , approvalIds, approvalLevelId,moduleId,apiRequest.userId,module, apiRequest.convenienceOperationName);
		mlaModuleListener.preDB(apiRequest , approvalIds, approvalLevelId,moduleId,apiRequest.userId,module, apiRequest.convenienceOperationName);
		
		// Passes the same levelJSON that role resolution may have updated, along with the map it
		// filled for the response.
		return sendForRecommendation(apiRequest, approvalIds, approvalLevelId, moduleId, apiRequest.userId, notification, module, approverList, levelJSON,unresolvedRoles, mlaModuleListener, mlaModuleHandler);
	}
	
	/**
	 * Records one approver's action on one approval. Inside a transaction it runs the listener's
	 * preApprovalAction and takeApprovalAction and saves each non-null DataObject. After commit it
	 * runs postApprovalAction, plus postApprovalLevelAction when the level was auto-approved. It
	 * then notifies the module, the original approver when acting on their behalf, and the next
	 * level when one was sent automatically. A level whose last approval awaiting clarification
	 * has just been answered is moved back to pending.
	 */
	public void handleApprovalActions(final MLAModuleHandler mlaModuleHandler, final MLAModuleListener mlaModuleListener, final APIRequest apiRequest, final Long moduleId, final String module,
			final Long approvalLevelId, JSONObject approvalLevel, JSONObject approval, final JSONArray approvals, final Long approvalId, final Long statusId) throws Exception {
		
		// optString gives an empty string when the approval object has no comments.
		final String comments = apiRequest.inputData.getInputJSON().getJSONObject("approval").optString("comments");
		final Long userId = apiRequest.userId;
		// Cleared first so that a value left from earlier in the request cannot trigger the level
		// post hook below.
		apiRequest.setTransientValue("postApprovalLevelAction", false);
		
		SDTxHandler.runInTransaction(() -> {
			
				mlaModuleListener.preApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel, statusId);
				// The returned list holds the reminder DataObject and the approval history
				// DataObject; null entries are skipped.
				ArrayList<DataObject> DObjs = takeApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel,approvals, statusId, approvalLevelId, mlaModuleHandler, mlaModuleListener);
				Iterator<DataObject> itr = DObjs.iterator();
				while(itr.hasNext()){
					DataObject dObj = itr.next();
					if(dObj != null) {
						ResourcesUtil.getInstance().update(dObj);
					}
				}
			
		});
		
		mlaModuleListener.postApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel, statusId);
		
		// handleAutoApprovalLevelAction sets this flag to true when it approves the level, and
		// leaves it set because takeApprovalAction suppresses its own post hook; the hook
		// therefore runs here, after commit.
		boolean isPostApprovalLevelAction = (Boolean)apiRequest.getTransientValue("postApprovalLevelAction");
		if(isPostApprovalLevelAction) {
			mlaModuleListener.postApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, statusId);
			apiRequest.setTransientValue("postApprovalLevelAction", false);
		}
		
		mlaModuleHandler.notifyApprovalAction(moduleId, approvalLevel, approvalId);
		
		// When the approval carries an obo_approver, that original approver is told of the action;
		// the last argument is true only when the new status is approved.
		if(approval.has("obo_approver") && approval.optJSONObject("obo_approver") != null) {
			Long orgApprId = approval.optJSONObject("obo_approver").getLong("id");
			BackupApproverUtil.getInstance().notifyOriginalApprover(orgApprId, userId, module, moduleId, true, statusId.equals(MultiLevelApprovalUtil.approved)) ;
		}
		
		// Taken from the approval JSON passed in, so this is the status before the action was
		// applied.
		Long approval_old_status = approval.getJSONObject("status").getLong("id");
		JSONObject new_approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
		Long level_new_status = new_approvalLevel.getJSONObject("status").getLong("id");

		// Same rule as in afterDBEvent: when this was the last approval awaiting clarification
		// (count 0) and the level still shows pending clarification, the level returns to pending.
		if( level_new_status.equals(MultiLevelApprovalUtil.pending_clarification) && approval_old_status.equals(MultiLevelApprovalUtil.pending_clarification)){
			int pending_clarif_appr_count = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);

			if(pending_clarif_appr_count == 0){
				MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module, moduleId, approvalLevelId, null, null);
			}
		}
				
		// Set by takeApprovalLevelAction when approving this level went on to send the next level.
		// postDB for that next level runs as the system user with the send_notification operation,
		// then the flag is cleared.
		Boolean ispostSendForRecommendation = (Boolean)apiRequest.getTransientValue("postSendForRecommendation");
		if(ispostSendForRecommendation != null && ispostSendForRecommendation) {
			// The next level id is computed again from the stageid transient value and this level
			// id, since takeApprovalLevelAction does not return it.
			Long nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest, approvalLevelId);
			mlaModuleListener.postDB(apiRequest, null, nextLevelId, moduleId, ServiceDeskUtil.getInstance().getSystemUser(), module, "send_notification", null); //No I18N
			apiRequest.setTransientValue("postSendForRecommendation", false);
		}
	}
	
	/**
	 * Records an action on a whole approval level, e.g. approving or denying it directly. The
	 * comments are required here, as getString throws when the approval_level object has no
	 * comments key. The transaction saves the history, reminder and next-level DataObjects. The
	 * listener's post hook and any next-level postDB run after commit.
	 */
	public void handleApprovalLevelActions(final MLAModuleHandler mlaModuleHandler, final MLAModuleListener mlaModuleListener, final APIRequest apiRequest, final Long moduleId, final String module,
			final Long approvalLevelId, final String convenienceOperation, final JSONObject approvalLevel, final Long statusId) throws Exception {
		
		final String comments = apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getString("comments");
		final Long userId = apiRequest.userId;
		
		SDTxHandler.runInTransaction(() -> {
				
				mlaModuleListener.preApprovalLevelAction(apiRequest, convenienceOperation, comments, userId, moduleId, module, statusId);
				// The list may hold a null third entry when no next level was sent; the loop skips
				// it.
				ArrayList<DataObject> addDOs = takeApprovalLevelAction(apiRequest, comments, approvalLevelId, userId, approvalLevel, moduleId, module, statusId);
				Iterator<DataObject> itr = addDOs.iterator(); 
				while(itr.hasNext()){
					DataObject dObj = itr.next();
					if(dObj != null) {
						ResourcesUtil.getInstance().update(dObj);
					}
				}
			
		});
		
		mlaModuleListener.postApprovalLevelAction(apiRequest, convenienceOperation, comments, userId, moduleId, module, statusId);
		
		Boolean ispostSendForRecommendation = (Boolean)apiRequest.getTransientValue("postSendForRecommendation"); // No I18N
		if(ispostSendForRecommendation != null && ispostSendForRecommendation) {
			Long nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest, approvalLevelId);
			mlaModuleListener.postDB(apiRequest, null, nextLevelId, moduleId, ServiceDeskUtil.getInstance().getSystemUser(), module, "send_notification", null); //No I18N
			apiRequest.setTransientValue("postSendForRecommendation", false);
		}
		
	}
	
	/**
	 * Resets the module's approval levels and approvals to be sent again: preResetLevels and
	 * resetLevelStatus run and the resulting DataObject is saved inside one transaction, then
	 * postResetLevels runs after commit.
	 */
	public void handleResetLevels(final MLAModuleHandler mlaModuleHandler, final MLAModuleListener mlaModuleListener, final APIRequest apiRequest, final Long moduleId, final String module) throws Exception {
		
		SDTxHandler.runInTransaction(() -> {
			mlaModuleListener.preResetLevels(apiRequest, module, moduleId);
			final DataObject dObj = resetLevelStatus(apiRequest, module, moduleId);
			ResourcesUtil.getInstance().update(dObj);
			
		});
		mlaModuleListener.postResetLevels(apiRequest, module, moduleId);
		
	}
	
	/**
	 * Mails each selected approver of a level and marks them as sent. An approval is picked when
	 * it has a resolved approver object, its id is in approvalIdsList (or the list is empty), and
	 * approverList is null or holds that id. Mail failures are recorded in the response arrays and
	 * skip the approval unless the listener ignores them. Each picked approval is updated through
	 * the v3 API. After the loop the level status is set from the mail outcome and the listener's
	 * rule. History and message-id rows are collected in the returned DataObject.
	 */
	private DataObject sendForRecommendation(APIRequest apiRequest, List<Long> approvalIdsList, Long levelId, Long moduleId, Long userId, JSONObject inputJson, String module, List<Long> approverList, JSONObject levelJSON, Map<String, List<String>> unresolvedRoles, MLAModuleListener mlaModuleListener, MLAModuleHandler mlaModuleHandler) throws Exception {
		
		// A null approverList means no filter, while an empty one means the listener chose nobody,
		// so nothing is sent and null is returned.
		if(approverList != null && approverList.isEmpty()) {
			return null;
		}
		// Placed by doSendForRecommendation before this call; the backup lookups below read it for
		// every approval.
		HashMap<Long, JSONObject> approverToBackupApproverMap = (HashMap<Long, JSONObject>) apiRequest.getTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP");
		Long currentTime = System.currentTimeMillis();
		AeSdpBridgeInterface sdpBridge = null;
		// The bridge is created by reflection only in a service desk build; later uses of it are
		// guarded by the same build check.
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
		}
		
		// Base path of this level, e.g. a module path of /changes with moduleId 12 and levelId 5
		// gives /changes/12/approval_levels/5; approval update URLs append /approvals/{id}.
		String url = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"approval_levels"+"/"+levelId;
		
		JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
		EntityOrRelationshipResponse entityResponse = apiRequest.er;
		
		JSONObject responseJson = new JSONObject();
		JSONArray emptyMailArray = new JSONArray();
		JSONArray mailSentFailedArray = new JSONArray();
		JSONArray mailSentSuccessArray = new JSONArray();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		
		// Number of notifications the legacy path expects to write: the size of approvalIdsList,
		// or every approval of the level when the list is empty. With ids [7, 9] it is 2, so the
		// second write sets delete_attachment_from_temp to true.
		int length = approvalIdsList.isEmpty() ? approvalJSONArray.length() : approvalIdsList.size();
		int j = 0;
		// Track the first notification created through the API so that later notifications copy
		// attachments from it rather than from the module record.
		long notificationId = 0;
		String notificationModule="notification";
		ArrayList<Long> approvedORRejectedApprovals = new ArrayList<>();
		ArrayList<Long> pendingClarificationApprovals = new ArrayList<>();

		for(int i=0;i<approvalJSONArray.length();i++) {
			JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);
			Long currentStatus = approvalJSON.getJSONObject("status").getLong("id");
			// Approvals whose approver is not a JSON object are skipped entirely; they are neither
			// mailed nor counted as pending clarification.
			if(approvalJSON.get("approver") instanceof JSONObject) {
				String messageId = null;
				Long approverId = approvalJSON.getJSONObject("approver").getLong("id");
				String approverName = approvalJSON.getJSONObject("approver").get("name").toString();	
				Long approvalId = approvalJSON.getLong("id");
				// Counted for every resolved approval of the level, whether or not it is selected,
				// because the level status decision below looks at the whole level.
				if(currentStatus.equals(MultiLevelApprovalUtil.pending_clarification) ){
					pendingClarificationApprovals.add(approvalId);
				}
				if( approvalIdsList.contains(approvalId)  || approvalIdsList.isEmpty() ){
					if(!(approverList != null && !approverList.contains(approvalId))) {
						if(approvalJSON.getBoolean("deleted")) {							
							// True only when sent_on is present and holds a real value; a JSON
							// null there counts as never sent.
							Boolean isResend = (approvalJSON.has("sent_on") && (!approvalJSON.isNull("sent_on") || !approvalJSON.get("sent_on").equals(null))) ? true : false;
							// A deleted approval aborts the whole send with error 4201, unless it
							// was sent before and the listener ignores deletion on resend; in that
							// case it is skipped without any update.
							if(!isResend || (isResend && !mlaModuleListener.ignoreApprovalDeletedExceptionForResend())) {
								throw new SDPAPIException("api.mla.common.approval.deleted", 4201, "approval");
							}
						}
						else {
							// Works out who receives the mail. With no on-behalf approver, a
							// backup of the approver (say approver 10 with backup 20) gets the
							// mail, and 10 becomes the on-behalf approver. When an on-behalf
							// approver already exists, the mail goes to that original approver's
							// backup if one is mapped now. Otherwise it returns to the original
							// approver and the on-behalf link is cleared.
							Long oboApproverId=null, backupApproverId=null;
							String originalApproverName="";
							if(approvalJSON.has("obo_approver") && approvalJSON.optJSONObject("obo_approver") != null){
								oboApproverId = approvalJSON.optJSONObject("obo_approver").getLong("id");
							}
							if(oboApproverId == null) {
								backupApproverId = approverToBackupApproverMap.containsKey(approverId) ? approverToBackupApproverMap.get(approverId).optLong("id") : null;
					
								if(backupApproverId !=null) {
									oboApproverId = approverId;
									approverId = backupApproverId;
									approverName = approverToBackupApproverMap.get(oboApproverId).optString("name");
								} 
							}
							else {
								backupApproverId = approverToBackupApproverMap.containsKey(oboApproverId) ? approverToBackupApproverMap.get(oboApproverId).optLong("id") : null;
								
								if(backupApproverId !=null) {
									approverId = backupApproverId;
									approverName = approverToBackupApproverMap.get(oboApproverId).optString("name");
								}
								else {
									approverId = oboApproverId;
									oboApproverId = null;
									approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
								}
							}
							// The original approver's name fills the $OriginalApprover
							// placeholder; it stays empty when no one is being stood in for.
							if(oboApproverId != null) {
								originalApproverName = ServiceDeskUtil.getInstance().getUserName(oboApproverId);
							}
							String email = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
							// A blank address records the approver's name in emptyMailArray;
							// unless the listener ignores notification failures, the approval is
							// skipped and not updated.
							if(email==null || email.trim().equals("") ){
								emptyMailArray.put(approverName);
								if(!mlaModuleListener.ignoreNotificationFailure(null)) {
									continue;
								}
							}
							// Reuse the approval's existing key; generate one only when it has none
							String key = approvalJSON.has("key")?approvalJSON.optString("key"):null;
							if(key == null || key.equals("null") || ("".equals(key)) ) {
								key = UUID.randomUUID().toString();
							}
							try {
								// Round-tripping through a string gives each approver a separate
								// copy, so the per-approver edits below never touch the shared
								// inputJson.
								String inputJsonString = inputJson.toString();
								JSONObject notificationForSingleUser = new JSONObject(inputJsonString);
								JSONObject notification = notificationForSingleUser.getJSONObject("notification");
								
								
								// When the system user sends, its id is set as fromID on the
								// copied payload.
								if( ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
									notificationForSingleUser.put("fromID", userId);
								}
								
								String notifyType = null;
								// The system user sending for the change module uses a fixed
								// notification type; all other cases ask the listener. Either way
								// the type is lowercased.
								if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && module.equals("change")) {					//No I18N
										notifyType = "CH_NOT_TECH";															//No I18N
								}
								else {
									notifyType = mlaModuleListener.getNotificationType(module);
								}
								notification.put("type", notifyType.toLowerCase()); //No I18N
								String description = notification.getString("description");
								String approvalReplyInfo = mlaModuleListener.getApprovalReplyInfo();
								// Names are HTML-encoded and passed through
								// Matcher.quoteReplacement so that a $ or backslash in a name is
								// inserted literally rather than read as a group reference.
								description = description.replaceAll("\\$ApproverName", Matcher.quoteReplacement(APIFrameworkUtil.encodeHTML(approverName)));
								description = description.replaceAll("\\$OriginalApprover", Matcher.quoteReplacement(APIFrameworkUtil.encodeHTML(originalApproverName)));
								// The email-action placeholder gets the listener's reply info only
								// in a service desk build where the bridge flag checked here is
								// set; otherwise it is removed.
								if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && Boolean.valueOf(sdpBridge.isZiaApprovalEnabled())) { //No I18N
									description = description.replaceAll("\\$ApprovalEmailAction", Matcher.quoteReplacement(approvalReplyInfo));
								} else {
									description = description.replaceAll("\\$ApprovalEmailAction", "");
								}
								
								// Generate approve/reject URL mails sent to approver
								String[] descs = mlaModuleHandler.replaceApprovalLink(description, moduleId, key, approverId, levelJSON, approvalId);
								
								// Modules whose entity has a notifications field send through the
								// v3 add API on that field's referenced entity; the others fall
								// back to NotificationFactory with URL-encoded values.
								Field field = Entity.getByName(module).getFieldByName("notifications");
								String notification_entity = field!=null?field.getRefEntityName():"notification"; 
								if(field != null) {
									
									JSONObject to_mail=new JSONObject();
									to_mail.put("email_id",email);
									
									JSONArray to_email_arr = new JSONArray().put(to_mail);
									
									notification.put("to", to_email_arr);
									String title = notification.getString("title");
									notification.put("subject", title);
									notification.remove("title");
									HashMap  transientObj = new HashMap();
									transientObj.put("approval_link",true);
									transientObj.put("mail_desc_appvl_link", descs[0]);

									notification.put("description", descs[1]);
									// Attachments are copied only when the handler allows it and
									// the payload lists some. The first notification copies from
									// the module record; later ones copy from the first
									// notification created here.
									if(mlaModuleHandler.allowCopyAttachmentsFromModule() && notification.has("attachments") && notification.getJSONArray("attachments").length() > 0) {
										JSONObject copiedFromObj = new JSONObject();
										if(notificationId != 0) {
											copiedFromObj.put("module", notificationModule);
											copiedFromObj.put("id", notificationId);
										}else {
											copiedFromObj.put("module", module);
											copiedFromObj.put("id", moduleId);
										}
										notification.put("copied_from", copiedFromObj);
									}
									
									String url1 = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"notifications";
									
									notification.put("content_type","text/html");
								
									// The transient map marks the mail as carrying approval links
									// and supplies the linked text, while the stored description
									// is the plain variant.
									APIRequest  notifAppiReq = SDPAPIUtil.invokeAddAPI(notification_entity, url1, notification, userId, true, false, false, false, transientObj, false, false);
									
									if(SDPAPIUtil.isAPICallSuccessfull(notifAppiReq)) {
										JSONObject notification_response = notifAppiReq.result.getResultJSON(EntityOperation.ADD).getJSONObject("notification");
										messageId = notification_response.getString("message_id");
										// After the first success, its id, entity name and
										// attachment list are kept, and the attachments are
										// written back into the shared inputJson so later
										// per-approver copies refer to them.
										if(notificationId == 0) {
											notificationId = notification_response.getLong("id");
											notificationModule = notifAppiReq.entity.getName();
											JSONArray attachmentArray = notification_response.getJSONArray("attachments");
											inputJson.getJSONObject("notification").put("attachments", attachmentArray);
										} 
									}else
									{
										// A failed add is logged and the approver's name recorded;
										// unless failures are ignored, the approval is skipped and
										// not updated.
										JSONObject notification_err_response = notifAppiReq.er.getResultJSON(EntityOperation.ADD); 
										logger.log(Level.INFO, "Error while sending approval mail using v3 api ::: {0}", notification_err_response);
										mailSentFailedArray.put(approverName);
										if(!mlaModuleListener.ignoreNotificationFailure(null)) {
											continue;
										}
									}
								}else
								{
									JSONArray mailArray = new JSONArray();
									mailArray.put(email);
									
									notification.put("to", mailArray);
									// The legacy path URL-encodes description, stored description
									// and title as UTF-8 before persisting.
									notification.put("description", URLEncoder.encode(descs[0],"UTF-8"));
									notification.put("db_description", URLEncoder.encode(descs[1],"UTF-8"));
									String title = notification.getString("title");
									notification.put("title", URLEncoder.encode(title,"UTF-8"));
									JSONArray attachmentArray = new JSONArray();
									if(notification.has("attachments")) {
										attachmentArray = (JSONArray) notification.get("attachments");
									}
									notification.put("attachments", attachmentArray);
									// Only the notification whose count reaches length has the
									// temporary attachments deleted, so earlier notifications can
									// still use them.
									notification.put("delete_attachment_from_temp", (j+1) == length);
									j++;
									messageId = NotificationFactory.getInstance().persistNotificationJSON( notificationForSingleUser, module, moduleId).get("messageId").toString();
								}
								
							} catch (Exception e) {
								// Any exception while building or sending this approver's mail is
								// treated like a failed send: logged, recorded by name, and
								// skipped unless failures are ignored.
								logger.log(Level.INFO, "Error while sending approval mail ::: {0}", e.getMessage());
								mailSentFailedArray.put(approverName);
								if(!mlaModuleListener.ignoreNotificationFailure(null)) {
									continue;
								}
							}
							// Reached when the mail went out or failures are ignored. Re-sending
							// an approval that was already approved or denied clears its comments,
							// actor and action time, and records its id so its clarifications are
							// deleted at the end.
							JSONObject approvalUpdateJSON = new JSONObject();
							if(currentStatus.equals(MultiLevelApprovalUtil.approved) || currentStatus.equals(MultiLevelApprovalUtil.denied)){
								approvedORRejectedApprovals.add(approvalId);
								approvalUpdateJSON.put("comments","");
								approvalUpdateJSON.put("action_by","");
								approvalUpdateJSON.put("action_taken_on","");
								
							}

							JSONObject approverJson = new JSONObject();
							approverJson.put("id", approverId);
							approvalUpdateJSON.put("approver", approverJson);

							if(backupApproverId !=null) {
								JSONObject oboApproverJson = new JSONObject();
								oboApproverJson.put("id", oboApproverId);
								approvalUpdateJSON.put("obo_approver", oboApproverJson);
							}
							else {
								approvalUpdateJSON.put("obo_approver", JSONObject.NULL);
							}

							approvalUpdateJSON.put("key", key);
							// Approvals pending clarification keep that status; all others go back
							// to pending, and each one records the sender and send time.
							if( !currentStatus.equals(MultiLevelApprovalUtil.pending_clarification) ){
								approvalUpdateJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
							}
							JSONObject userJson = new JSONObject();
							userJson.put("id", userId);
							approvalUpdateJSON.put("sent_by", userJson);
							approvalUpdateJSON.put("sent_on", currentTime);
							String approvalUrl = url+"/"+"approvals"+"/"+approvalId;

							// The update result is only logged; the loop goes on whatever the
							// response status is.
							APIRequest updateAPIReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false,Boolean.FALSE);
							JSONObject result = updateAPIReq.er.getResultJSON(EntityOperation.UPDATE); 
							logger.log(Level.INFO, " update approval api result :: " + result.optJSONObject("response_status"));
							
							// A history row is written only when the approval's status actually
							// changes to pending.
							if( !currentStatus.equals(MultiLevelApprovalUtil.pending_clarification) ){
								Row historyRow2 = new Row("ApprovalHistory");
								historyRow2.set("ACTION_DATE", currentTime);
								historyRow2.set("APPROVALID", approvalId);
								historyRow2.set("APPROVAL_LEVEL_ID", levelId);
								historyRow2.set("APPROVEDBY", userId);
								historyRow2.set("STATUSID", MultiLevelApprovalUtil.pending);
								dObj.addRow(historyRow2);
							}	

							// No message-id row is written in an asset build or when no mail was
							// produced, e.g. a blank address whose failure was ignored.
							if(!ServiceDeskUtil.getInstance().isAssetBuild() && messageId != null) {
								Row approvalMessageIdRow = new Row("Approval_Messageid");
								approvalMessageIdRow.set("APPROVALID", approvalJSON.get("id"));
								approvalMessageIdRow.set("MESSAGEID", messageId);
								dObj.addRow(approvalMessageIdRow);
							}
							
							//Handle reminder logic
							DataObject reminderDO = MultiLevelApprovalUtil.getInstance().getApprRemindersDO(new Long[]{approvalId});
							Row reminderRow = reminderDO.getRow("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, 0));
							if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && sdpBridge.isApprovalReminderEnabled()) {
								Long siteId = mlaModuleHandler.getSiteIdForEntity(moduleId);
								boolean newReminderRow = false;
								if(reminderRow == null) {
									newReminderRow = true;
									reminderRow = new Row("ApprovalReminder");
								}
								reminderRow.set("APPROVALID", approvalId);
								reminderRow.set("APPR_REMIND_TIME", sdpBridge.getApprovalReminderTime(currentTime, siteId));//schedule a reminder
								if(newReminderRow) {
									reminderDO.addRow(reminderRow);
								} else {
									reminderDO.updateRow(reminderRow);
								}
							}
							DataAccessUtil.getInstance().update(reminderDO);
							
							// When a backup received the mail, the original approver is notified
							// as well.
							if(backupApproverId != null) { //notify the original approver also
								BackupApproverUtil.getInstance().notifyOriginalApprover(oboApproverId, backupApproverId, module, moduleId, false, false); //No I18N
							}
							// Successes are listed by approval id, while the empty-mail and failed
							// arrays hold approver names.
							if(messageId != null ) {
								mailSentSuccessArray.put(approvalId);
							}
						}
					}
				}
				
			}
		}
		
		
		// Approval level updation block start
		
		String configuredRule = levelJSON.getJSONObject("rule").getString("value");
		
		// The response data gathers the three mail outcome lists and the two role lists from
		// resolveOrgRolesToApprovers; unresolvedRoles may lack those keys when the
		// doSendForRecommendation path skipped role resolution, leaving them null.
		Long statusId = levelJSON.getJSONObject("status").getLong("id");
		responseJson.put("empty_email_approvals",emptyMailArray);
		responseJson.put("mail_sent_failed_approvals",mailSentFailedArray);
		responseJson.put("mail_sent_success_approvals",mailSentSuccessArray); 
		responseJson.put("unresolved_org_roles", unresolvedRoles.get("unresolved")); //No I18N
		responseJson.put("org_roles_already_resolved", unresolvedRoles.get("already_resolved")); //No I18N
		// The listener decides whether a level that has already been actioned may go back to
		// pending under its configured rule.
		boolean canMarkPending = mlaModuleListener.canMarkActionedLevelAsPending(moduleId, levelId, configuredRule, statusId);
		// A level already pending clarification keeps its status
		if(!statusId.equals(MultiLevelApprovalUtil.pending_clarification)
				&& (( (statusId.equals(MultiLevelApprovalUtil.to_be_sent) || (statusId.equals(MultiLevelApprovalUtil.denied)) && canMarkPending) 
				&& ((mailSentSuccessArray.length()==0 && !mlaModuleListener.ignoreNotificationFailure(responseJson))==false) )
				|| ( MultiLevelApprovalUtil.approved.equals(statusId) && canMarkPending ))
		) {
			// Reached when the level is not pending clarification and either is to be sent, or is
			// denied with canMarkPending, and at least one mail succeeded or failures are ignored.
			// It is also reached when the level is approved and canMarkPending is true, whatever
			// the mail outcome. Because && binds tighter than ||, a to-be-sent level does not need
			// canMarkPending.
			Long status_to_be_changed = MultiLevelApprovalUtil.pending;
			int pending_clarif_appr_count = pendingClarificationApprovals.size();
			// Any resolved approval still pending clarification keeps the level in that state,
			// e.g. one such approval among three gives pending clarification rather than pending.
			status_to_be_changed = (pending_clarif_appr_count > 0) ? MultiLevelApprovalUtil.pending_clarification : status_to_be_changed;

			JSONObject approvalLevelUpdateJson = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", userId);
			approvalLevelUpdateJson.put("action_taken_by", userJson);
			approvalLevelUpdateJson.put("action_taken_on", currentTime);
			approvalLevelUpdateJson.put("status", new JSONObject().put("id", status_to_be_changed));

			// The updated level is stored as the updatedLevelJSON transient value only when the
			// API call succeeds.
			APIRequest levelUpdateRequest = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false, Boolean.FALSE);
			if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
				JSONObject updatedLevelJSON = levelUpdateRequest.result.er.getResultJSON(EntityOperation.GET);
				apiRequest.setTransientValue("updatedLevelJSON", updatedLevelJSON);
			}
			
			// A level-wide history row, so it carries no APPROVALID.
			Row historyRow1 = new Row("ApprovalHistory");
			historyRow1.set("ACTION_DATE", currentTime);
			historyRow1.set("APPROVAL_LEVEL_ID", levelId);
			historyRow1.set("APPROVEDBY", userId);
			historyRow1.set("STATUSID", status_to_be_changed);
			dObj.addRow(historyRow1);
		} else if( (mailSentSuccessArray.length()==0 && !mlaModuleListener.ignoreNotificationFailure(responseJson))==false ) { //at least one mail sent or failures ignored: keep the level status, record who acted
			
			JSONObject approvalLevelUpdateJson = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", userId);
			approvalLevelUpdateJson.put("action_taken_by", userJson);
			approvalLevelUpdateJson.put("action_taken_on", currentTime);
			
			APIRequest levelUpdateRequest = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false, Boolean.FALSE);
			if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
				JSONObject updatedLevelJSON = levelUpdateRequest.result.er.getResultJSON(EntityOperation.GET);
				apiRequest.setTransientValue("updatedLevelJSON", updatedLevelJSON);
			}
		}
		
		// Clarification rows are removed only for approvals that were approved or denied before
		// this re-send.
		if(approvedORRejectedApprovals.size() > 0 ){
			DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalClarification", "APPROVALID"), approvedORRejectedApprovals.toArray(), 8)); //No I18N
		}

		// Approval level updation block end
		
		entityResponse.setData(responseJson);
		
		// Holds the approval and level history rows and the message-id rows; the caller saves it
		// inside its transaction.
		return dObj;
	}
	
	/**
	 * Applies a status to a whole level. It updates the level through the API with actor, time,
	 * comments and status, adds a history row, and removes the reminder rows of the level's
	 * approvals. When the status is approved and the listener wants it, it also sends the next
	 * level as the system user. It returns the history, reminder and next-level DataObjects in
	 * that order; the caller saves the non-null ones.
	 */
	private ArrayList<DataObject> takeApprovalLevelAction(APIRequest apiRequest, String comments, Long levelId, Long userId, JSONObject approvalLevel, Long moduleId, String module, Long statusId) throws Exception {

		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		MLAModuleListener mlaModuleListener = (MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		Long time = System.currentTimeMillis();
		
		String url = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"approval_levels"+"/"+levelId;
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject approvalLevelUpdateJson = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalLevelUpdateJson.put("action_taken_by", userJson);
		approvalLevelUpdateJson.put("action_taken_on", time);
		approvalLevelUpdateJson.put("comments", comments);
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
		
		SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false,Boolean.FALSE);
		
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		
		Row historyRow = new Row("ApprovalHistory");
		historyRow.set("ACTION_DATE", time);
		historyRow.set("APPROVAL_LEVEL_ID", levelId);
		historyRow.set("APPROVEDBY", userId);
		historyRow.set("COMMENTS", comments);
		historyRow.set("STATUSID", statusId);
		dObj.addRow(historyRow);
		

		// delete reminders for approvals of this level
		
		JSONArray approvalArray = approvalLevel.getJSONArray("approvals");
		
		// Deleted approvals leave null slots, so the array keeps the level's length while holding
		// only ids of approvals that still exist.
		Long approvalIds[] = new Long[approvalArray.length()];
		for(int i = 0; i < approvalArray.length() ; i++) {
			JSONObject approval = approvalArray.getJSONObject(i);
			if(!approval.getBoolean("deleted")) {
				approvalIds[i] = approval.getLong("id");
			}
		}
		// deleteRows removes the ApprovalReminder rows matched by the REMINDER_COUNT criteria from
		// the fetched object; the removal reaches the database when the caller updates reminderDO.
		DataObject reminderDO = MultiLevelApprovalUtil.getInstance().getApprANDClarifRemindersDO(approvalIds);
		reminderDO.deleteRows("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), 0, 4));
		
		DataObject dObjNext = null;
		// The next level is sent automatically only when the listener asks for it and this level
		// was approved.
		if(mlaModuleListener.isAutoTriggerNeededForNextApprovalLevel()) {
			Long nextLevelId = null;
			if(MultiLevelApprovalUtil.approved.equals(statusId)) {
				nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest, levelId);
				if(nextLevelId != null) {
					// Exposed as a transient value so later steps of the same request can tell
					// which level was triggered.
					apiRequest.setTransientValue("nextLevelId", nextLevelId);
					JSONObject  notificationContent = mlaModuleHandler.getNotificationJSON(moduleId, ServiceDeskUtil.getInstance().getSystemUser());
					JSONObject notification = new JSONObject();
					notification.put("notification", notificationContent);
					
					Map<String, List<String>> unresolvedRoles = new HashMap<String, List<String>>();
					
					// The request runs as the system user while the next level is sent, which
					// changes fromID and notification type in sendForRecommendation; the original
					// user is put back afterwards.
					Long existingUserId = apiRequest.userId;
					apiRequest.userId =  ServiceDeskUtil.getInstance().getSystemUser(); 
					
					// For the change module, when copying is allowed, every attachment of the
					// record is listed by id; the map keys are parsed as Long ids.
					if(mlaModuleHandler.allowCopyAttachmentsFromModule() && module.equals("change")) {//No I18N
						JSONArray attachments=new JSONArray();
						TreeMap<String, HashMap> attachmentsById = mlaModuleHandler.getAllAttachments(moduleId);
						if(attachmentsById!=null) {
							for (Map.Entry<String,HashMap> attachmentMap : attachmentsById.entrySet())
							{
								JSONObject attachment = new JSONObject();
								attachment.put("id", Long.valueOf(attachmentMap.getKey()));
								attachments.put(attachment);
							}
							notification.getJSONObject("notification").put("attachments", attachments);
						}
					}
					
					// An empty id list selects every approval of the next level.
					dObjNext = doSendForRecommendation( apiRequest , new ArrayList<Long>(), nextLevelId, moduleId, notification, module, unresolvedRoles, mlaModuleListener, mlaModuleHandler);
					// Read by handleApprovalActions and handleApprovalLevelActions after commit to
					// run postDB for the next level.
					apiRequest.setTransientValue("postSendForRecommendation", true);
					
					apiRequest.userId = existingUserId;
				}
			}
		}
		
		ArrayList<DataObject> addDOs = new ArrayList<DataObject>();
		addDOs.add(dObj);
        addDOs.add(reminderDO);
        addDOs.add(dObjNext);
		return addDOs;
	}

	
	/**
	 * Records one approval's new status. It updates the approval through the API with actor,
	 * comments, time and status, removes its reminder rows, and builds a history row. It then
	 * checks whether the level should now auto-approve. It returns the reminder and history
	 * DataObjects; any auto-approval writes are saved inside handleAutoApprovalLevelAction itself.
	 */
	private ArrayList<DataObject> takeApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel,  JSONArray approvals, Long statusId, Long approvalLevelId, MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener) throws Exception {
		
		Long time = System.currentTimeMillis();
		JSONObject actionJSON = apiRequest.inputData.getInputJSON().getJSONObject("approval");
		
		JSONObject approvalUpdateJSON = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalUpdateJSON.put("action_by", userJson);
		approvalUpdateJSON.put("comments", comments);
		approvalUpdateJSON.put("action_taken_on", time);
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));
		String approvalUrl = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"approval_levels"+"/"+approvalLevelId+"/"+"approvals"+"/"+approvalId;
		SDPAPIUtil.getNavigationInfo(approvalUrl);
		SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false, Boolean.FALSE);
		
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();

		// delete reminders for this approvalId

		DataObject reminderDO = MultiLevelApprovalUtil.getInstance().getApprANDClarifRemindersDO(new Long[]{approvalId});
		reminderDO.deleteRows("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), 0, 4));
		
		Row historyRow = new Row("ApprovalHistory");
		historyRow.set("ACTION_DATE", time);
		historyRow.set("APPROVALID", approvalId);
		historyRow.set("APPROVAL_LEVEL_ID", approvalLevelId);
		historyRow.set("APPROVEDBY", userId);
		historyRow.set("COMMENTS", comments);
		historyRow.set("STATUSID", statusId);
		
		// When the action input carries this flag set to true, the history row's ACTION_MODE
		// records the action's source.
		if(actionJSON.keySet().contains("fromZia") && actionJSON.getBoolean("fromZia")){
			historyRow.set("ACTION_MODE", "zia");
		}

		dObj.addRow(historyRow);
        	
		ArrayList<DataObject> addDOs = new ArrayList<DataObject>();
		addDOs.add(reminderDO);
		
		// The text false suppresses the level post hook inside handleAutoApprovalLevelAction,
		// leaving the postApprovalLevelAction flag set so that handleApprovalActions runs the hook
		// after commit.
		apiRequest.setTransientValue("postApprovalActionTaken", "false");
		handleAutoApprovalLevelAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel, approvals, statusId, approvalLevelId);
		
		addDOs.add(dObj);
		
		return addDOs;
	}
	
	/**
	 * Approves the level as the system user when the approved percentage reaches the level's
	 * numeric rule and the module handler's autoApproveLevelCriteria agrees. Any DataObjects from
	 * that approval are saved here directly. The level post hook runs here too, unless the caller
	 * marked postApprovalActionTaken as false. In that case the flag stays true and the caller
	 * runs the hook.
	 */
	public void handleAutoApprovalLevelAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel,  JSONArray approvals, Long statusId, Long approvalLevelId) throws Exception {
		
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		MLAModuleListener mlaModuleListener = (MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		String configuredRule = approvalLevel.getJSONObject("rule").getString("value");
		// A rule that is not numeric, or lies outside 0 to 100, leaves the threshold at -1, so any
		// percentage of zero or more passes and the decision rests on autoApproveLevelCriteria; a
		// rule of 60 with 50 percent approved fails.
		int configuredPercent = -1;
		//update level status as per rule
		if (StringUtil.isNumeric(configuredRule)) {
			configuredPercent = Integer.parseInt(configuredRule);
			// configuredPercent is a percentage, so anything outside 0-100 is ignored
			if (configuredPercent < 0 || configuredPercent > 100){
				configuredPercent = -1;
			}
		}
		// The pending action's approval id and new status are passed alongside the level's
		// approvals.
		float approvedPercent = MultiLevelApprovalUtil.getInstance().getApprovedPercent(approvals, statusId, approvalId);
		
		ArrayList<DataObject> DObjs = new ArrayList<DataObject>();
		Iterator<DataObject> itr;
		// Reset so the flag reflects only this check; it becomes true only when the level is
		// approved below.
		apiRequest.setTransientValue("postApprovalLevelAction", false);

		// The pre hook receives the caller's user, while the level action itself runs as the
		// system user with the listener's auto-approve message as comments.
		if (approvedPercent >= configuredPercent && mlaModuleHandler.autoApproveLevelCriteria(apiRequest, "approve", approvalLevelId, userId, moduleId, module, statusId, approvalLevel, configuredRule)) {
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			String levelAutoApproveMsg = mlaModuleListener.getLevelAutoApproveMsg(apiRequest);
			mlaModuleListener.preApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, MultiLevelApprovalUtil.approved);
			DObjs = takeApprovalLevelAction(apiRequest, levelAutoApproveMsg, approvalLevelId, systemUser, approvalLevel, moduleId, module, MultiLevelApprovalUtil.approved);
			apiRequest.setTransientValue("postApprovalLevelAction", true);
		}
		
		// Saved immediately rather than returned, so the auto-approval writes happen within
		// whatever transaction the caller is in.
		itr = DObjs.iterator();
		while(itr.hasNext()){
			DataObject dObj = itr.next();
			if(dObj != null) {
				ResourcesUtil.getInstance().update(dObj);
			}
		}
		
		// Calls from afterDBEvent never set postApprovalActionTaken, so an auto-approval reached
		// that way runs the post hook here.
		boolean isPostApprovalLevelAction = (boolean)apiRequest.getTransientValue("postApprovalLevelAction");
		if(isPostApprovalLevelAction && !"false".equals(apiRequest.getTransientValue("postApprovalActionTaken"))) {
			mlaModuleListener.postApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, MultiLevelApprovalUtil.approved);
			apiRequest.setTransientValue("postApprovalLevelAction", false);
		}
		
	}

	/**
	 * Sets every approval and level of the module, limited to the given stages when stageid is
	 * present, back to to be sent. It updates them through bulk API calls as the system user with
	 * the reset comments. It adds a history row per level and per approval, publishes the reset
	 * level ids and deletes their clarifications. The returned DataObject carries the history rows
	 * for the caller to save.
	 */
	private DataObject resetLevelStatus(APIRequest apiRequest, String module, Long moduleId) throws Exception {
		String stageId = Objects.toString(apiRequest.getTransientValue("stageid"), null);
		Long currentTime = System.currentTimeMillis();
		Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
		SDResourceBundle bnd = new SDResourceBundle(systemUser);
		String levelComment = bnd.getString("api.mla.common.level.reset.msg");
		String approvalComment = bnd.getString("api.mla.common.approval.reset.msg");
		
		Long statusId = MultiLevelApprovalUtil.to_be_sent;
		Long stageIdsArray[] = null;
		if(stageId != null) {
			// stage ids arrive as a bracketed, comma separated list
			List<String> stageIds = Arrays.asList(stageId.substring(1, stageId.length()-1).split("\\s*,\\s*"));
			// The stage ids arrive as text such as [3, 5]: the brackets are dropped, the rest is
			// split on commas with surrounding spaces, giving 3 and 5; a null stageid leaves the
			// array null.
			stageIdsArray = new Long[stageIds.size()];
			for (int i=0; i<stageIds.size(); i++){
				stageIdsArray[i] = Long.parseLong(stageIds.get(i));
			}
		}
		

		// The fetched DataObject holds the level, approval and reminder rows; the history rows
		// below are added to it, so the caller's single update saves them with it.
		DataObject dObj = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsReminderDO(MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId, module, stageIdsArray, null), true, true);
		
		JSONObject userJson = new JSONObject();
		userJson.put("id", systemUser);
		
		// Reset approvals
		JSONObject approvalUpdateJSON = new JSONObject();
		// One update body is shared by every level's approvals; action_taken_on is set to an empty
		// string.
		approvalUpdateJSON.put("action_by", userJson);
		approvalUpdateJSON.put("comments", approvalComment);
		approvalUpdateJSON.put("action_taken_on", "");
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));

		ArrayList<Long> levelIds = new ArrayList<Long>();
		// For each level, its approvals are collected from the ApprovalDetails rows and
		// bulk-updated, then a level history row is added.
		Iterator<Row> levelIter = dObj.getRows("ApprovalLevel");
		while(levelIter.hasNext()){
			Row row = levelIter.next();
			Long levelId = (Long) row.get("id");
			levelIds.add(levelId);

			String approvalUrl = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";
			ArrayList<Long> approvalIds = new ArrayList<Long>();
			Iterator<Row> iter = dObj.getRows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0));
			while(iter.hasNext()) {
				approvalIds.add((Long) iter.next().get("APPROVALID"));
			}
			Long idsArray[] = new Long[approvalIds.size()];
			SDPAPIUtil.invokeBulkUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalIds.toArray(idsArray), approvalUrl, approvalUpdateJSON, systemUser, true, true, false, false, null, false,Boolean.FALSE);
			
			
			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE", currentTime);
			historyRow.set("APPROVAL_LEVEL_ID", levelId);
			historyRow.set("APPROVEDBY", systemUser);
			historyRow.set("COMMENTS", levelComment);
			historyRow.set("STATUSID", statusId);
			dObj.addRow(historyRow);
		}

		// Reset approval Levels
		String url = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"approval_levels";
		JSONObject approvalLevelUpdateJson = new JSONObject();
		approvalLevelUpdateJson.put("action_taken_by", userJson);
		approvalLevelUpdateJson.put("action_taken_on", currentTime);
		approvalLevelUpdateJson.put("comments", levelComment);
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
		Long idsArray[] = new Long[levelIds.size()];	
		// All levels are reset in one bulk call after their approvals.
		SDPAPIUtil.invokeBulkUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelIds.toArray(idsArray), url, approvalLevelUpdateJson, systemUser, true, true, false, false, null, false,Boolean.FALSE);
		
		// History entries for every reset approval
		Iterator<Row> approvalIter = dObj.getRows("ApprovalDetails");
		// Every approval row fetched gets its own history row with the approval reset comment.
		while(approvalIter.hasNext()){
			Row row = approvalIter.next();
			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE", currentTime);
			historyRow.set("APPROVAL_LEVEL_ID", (Long)row.get("approval_level_id"));
			historyRow.set("APPROVALID", (Long)row.get("APPROVALID"));
			historyRow.set("APPROVEDBY", systemUser);
			historyRow.set("COMMENTS", approvalComment);
			historyRow.set("STATUSID", statusId);
			dObj.addRow(historyRow);
		}
		// Holds the level ids, since the array declared just above is the one filled from
		// levelIds.
		apiRequest.setTransientValue("RESET_LEVEL_IDS", idsArray);
		
		MultiLevelApprovalUtil.getInstance().deleteApprovalClarifications( levelIds	);
		
		return dObj;
	}
	/**
	 * Assigns approvers to selected approvals that name an org role but have no approver yet.
	 * Roles are mapped to users through getUserIdforOrgRole, each resolved approval is updated,
	 * and the level is read again so levelJSON carries the new approvers. Roles that map to no
	 * user are reported to the listener and returned under unresolved. Roles of unselected
	 * approvals that already have an approver are returned under already_resolved when they still
	 * map to a user.
	 */
	private Map<String, List<String>> resolveOrgRolesToApprovers(APIRequest apiRequest, List<Long> approvalIds, Long levelId, String module, Long moduleId, JSONObject levelJSON, MLAModuleListener mlaModuleListener) throws Exception {
		
		JSONArray approvalsArray = levelJSON.getJSONArray("approvals");
		
		List<Long> orgRolesIDs = new ArrayList<Long>();
		List<Long> rolesAlrdyResolved = new ArrayList<Long>();
		
		Map<Long, JSONObject> rolesVsApprovalsJSONMap = new HashMap<Long, JSONObject>();
		
		int approvalsLength = approvalsArray.length();
		for(int i=0; i< approvalsLength; i++) {
			JSONObject approval = approvalsArray.getJSONObject(i);
			Long approvalId = approval.getLong("id");
			Object approver = approval.get("approver");
			
			// Approvals that are not selected, or have no org role object, are skipped; among
			// them, those with both an approver and an org role count as already resolved.
			// Selected approvals that already have an approver fall through and are left
			// unchanged.
			if(!(approvalIds.isEmpty() || approvalIds.contains(approvalId))|| !(approval.get("org_role") instanceof JSONObject)) 
			{
				if(approver instanceof JSONObject) {
					if(approval.get("org_role")instanceof JSONObject)
					{
						rolesAlrdyResolved.add(approval.getJSONObject("org_role").getLong("id"));
					}
				}
				continue;
			}
			if(approval.optJSONObject("approver")== null){
				orgRolesIDs.add(approval.getJSONObject("org_role").getLong("id"));
				// When two selected approvals share a role, the map keeps the later approval while
				// the role id appears twice in orgRolesIDs.
				rolesVsApprovalsJSONMap.put(approval.getJSONObject("org_role").getLong("id"), approval);
			}
		}
		List<String> unresolvedRoles = new ArrayList<String>();
		List<String> rolesAlreadyResolved = new ArrayList<String>();
		
		ArrayList<Long> allApprovalRoleIds = new ArrayList<Long>();
		allApprovalRoleIds.addAll(orgRolesIDs);
		allApprovalRoleIds.addAll(rolesAlrdyResolved);
		if(allApprovalRoleIds.size()>0) {
			
			Map<Long,String> orgRolesIDvsNameMap = RoleUtils.getInstance().getAllRoleIDVsNameMap(); 
			
			// The listener supplies the user and queue against which roles are resolved; roles
			// absent from the result are unresolved.
			Map<Long, Long> roleVsUser = getUserIdforOrgRole(allApprovalRoleIds, mlaModuleListener.getUserIdForOrgRoles(apiRequest, module,moduleId, levelJSON), mlaModuleListener.getQueueIdForOrgRoles(apiRequest, module,moduleId));
			for(Long orgRoleId : rolesAlrdyResolved) {
				if(roleVsUser.containsKey(orgRoleId)) {
					rolesAlreadyResolved.add(orgRolesIDvsNameMap.get(orgRoleId));
				}
			}
			
			// The array is reused to hold only the approvals that now have an approver.
			approvalsArray = new JSONArray();
			for(Long orgRoleId : orgRolesIDs) {
				if(roleVsUser.containsKey(orgRoleId)) {
					JSONObject approvalJson = rolesVsApprovalsJSONMap.get(orgRoleId);
					JSONObject approverJson = new JSONObject();
					Long approverId = roleVsUser.get(orgRoleId);
					approverJson.put("id", approverId);
					// The approval JSON from levelJSON is changed in place and then sent whole as
					// the update body, with the new approver and the approver's email.
					approvalJson.put("approver", approverJson);
					approvalJson.put("email", ServiceDeskUtil.getInstance().getUserEMailID(approverId));
					approvalsArray.put(approvalJson);
				}
				else {
					unresolvedRoles.add(orgRolesIDvsNameMap.get(orgRoleId));
				}
			}
			if(!approvalsArray.isEmpty()) {
				for(int index = 0; index < approvalsArray.length(); index++ ) {
					JSONObject approvalUpdateJSON = (JSONObject) approvalsArray.get(index);
					Long approvalId = approvalUpdateJSON.getLong("id");
					String approvalsUrl = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId;
					SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalsUrl, approvalUpdateJSON, apiRequest.userId, true, true, false,false, null, false,Boolean.FALSE);
				}
				String url = Entity.getByName(module).getPath()+"/"+moduleId+"/"+"approval_levels"+"/"+levelId;
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
				// Re-reading the level replaces levelJSON's approvals, so the caller mails the
				// approvers just assigned.
				JSONObject updatedLevelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level",levelId,EntityOperation.GET,null,navInfo,true,null);
				levelJSON.put("approvals",updatedLevelJSON.getJSONArray("approvals"));
			}
			if(!unresolvedRoles.isEmpty()) {
				// Listed by role name so the listener can tell users which roles on the named
				// level found no one.
				mlaModuleListener.notifyUsersWhenOrgRoleNotResolved(moduleId,levelJSON.getString("name"),unresolvedRoles);
			}
		}
		Map<String, List<String>> roles = new HashMap<String, List<String>>();
		roles.put("unresolved", unresolvedRoles); // No I18N
		roles.put("already_resolved", rolesAlreadyResolved); // No I18N
		
		// The possibly refreshed level is also exposed as the levelJSON transient value.
		apiRequest.setTransientValue("levelJSON", levelJSON);
		return roles;
	}
	
	
	/**
	 * Builds the default approval notification for the record two levels up the request's
	 * navigation path, using the module named in the approval_module transient value. A failure
	 * from the handler is added to the response messages rather than thrown, and the result is
	 * returned either way.
	 */
	public APIResult getNotificationContent (APIRequest apiRequest) throws Exception {
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
		EntityMessages em = new EntityMessages();
		Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		JSONObject notificationContent;
		Long userId = apiRequest.userId;
		try {
			notificationContent = mlaModuleHandler.getNotificationJSON(parentEntityId, userId);
			er.setData(notificationContent);
		}catch(Exception e) {
			em.addFailure(e);
		}finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	
	/**
	 * Maps each listed org role id to one user for the given user and queue. Role 1 uses the
	 * user's department head, role 2 the user's reporting-to user, and roles above 2 the first
	 * user RoleUtils returns. Roles with no user are left out of the map, which callers read as
	 * unresolved. When the list is null or empty, a criteria on id -1 is used instead of the id
	 * list.
	 */
	public HashMap getUserIdforOrgRole(ArrayList approverDesigList,Long userid, Long getQueueIdForOrgRoles) throws Exception
	{
		HashMap roleUserMp = new HashMap();
		DataObject desigListDO = MultiLevelApprovalUtil.getInstance().getOrgRoles();
		Criteria apprCrit = null;
		if((approverDesigList != null) && !approverDesigList.isEmpty()){
    	        apprCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), approverDesigList.toArray(), 8);
        }else{
			apprCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), -1, 0);
		}
		Iterator itr = desigListDO.getRows("OrgRoles", apprCrit);
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			Long orgRoleID = (Long)row.get("ORGROLEID");
			if(orgRoleID == 1)
			{
				Long roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userid);
				logger.log(Level.FINE, "ssssssssssss::{0}",roleUserID);
				if(roleUserID != null)
				{
					roleUserMp.put(orgRoleID, roleUserID);
				}
				else
				{
					logger.log(Level.WARNING, "ServiceApproval : No Department Head found for the user's department ");
				}
			}
			else if(orgRoleID == 2)
			{
				Long roleUserID = UserAdminUtil.getInstance().getReportingTo(userid);
				logger.log(Level.FINE, "ssssssssssss--1::{0}",roleUserID);
				if(roleUserID != null)
				{
					logger.log(Level.WARNING, "Reportingto : No Reporting user found for the user's department ::{0}", roleUserID);
					roleUserMp.put(orgRoleID, roleUserID);
				}
				else
				{
					logger.log(Level.WARNING, "Reportingto : No Reporting user found for the user's department ");
				}
			}
			else if(orgRoleID > 2)  //Getting the users who hold this OrgRole
			{	
				ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, getQueueIdForOrgRoles);
				if(roleUserIds.size() > 0)
				{
					// When several users hold the role, only the first one returned is used.
					roleUserMp.put(orgRoleID, roleUserIds.get(0));
					logger.log(Level.FINE, "sssssssorgrolesssss--2::{0}",roleUserMp);
				}
				else
				{
					logger.log(Level.WARNING, "Reportingto : No orgRole user found for the user's Role ");
				}
			}
		}
		return roleUserMp;
	}
}

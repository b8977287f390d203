/*
 * Validates v3 API add, update, action and delete requests for multi-level approvals and approval
 * levels. preProcess first fills in derived fields: the next level number, the approver and email
 * resolved from an org role, and approver emails. validate then dispatches on entity name and
 * operation to validateApprovalLevel, validateApproval, or an approver check followed by
 * validateApprovalActions. Per-module behaviour comes from handler, listener and validator objects
 * in MultiLevelApprovalUtil.allInstances, keyed by the module string stored on the request.
 * Request transient values (approval_module, approval_module_id, stageid, LATEST_LEVEL,
 * countToBeadded) carry state between these calls within one request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds approval-specific rules on top of DefaultEntityValidator. The generic checks always run
 * first, and the module validator's hooks usually run last.
 */
public class ApprovalValidator extends DefaultEntityValidator {
	
	public ApprovalValidator(Entity entity) {
		super(entity);
	}

	
	/**
	 * Only ADD requests are changed here. Every other operation only reaches super.preProcess.
	 */
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = this.entity.getName();
		
		// Runs only for level entities whose bean has no level yet. The new level number is one
		// more than the latest level's number. For example, if the latest level is 3, the new bean
		// gets 4. If there is no level, maxLevel stays 0 and the bean gets 1.
		if(apiRequest.operation.equals(EntityOperation.ADD) && entityName.contains("approval_level") && !currentBean.has("level")) {
			
			String module = apiRequest.getTransientValue("approval_module").toString();
			Long moduleId = (Long)apiRequest.getTransientValue("approval_module_id");
			Long stageId = (Long)apiRequest.getTransientValue("stageid");
			JSONObject latestLevelJSON = (JSONObject)apiRequest.getTransientValue("LATEST_LEVEL");
			// If nothing was stored under LATEST_LEVEL on this request, the last level for the
			// module and stage is fetched instead.
			if(latestLevelJSON == null) {
				latestLevelJSON = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(moduleId, module,stageId,apiRequest,null);
			}
			int maxLevel = 0;
			if(latestLevelJSON != null && latestLevelJSON.has("approval_level")){
				JSONObject approvalLevel = latestLevelJSON.getJSONObject("approval_level");
				if(approvalLevel != null) {
					maxLevel = approvalLevel.getInt("level");
				}
			}
			// Level is not directly passed as an input . so currentBean wont have level during add . So set Level
			currentBean.put("level",maxLevel+1);
		}
		// Covers the approval entity itself and every entity that descends from it.
		if(apiRequest.operation.equals(EntityOperation.ADD) && (this.entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval")) ) {
			
			// The single role id is wrapped in a list so getUserIdforOrgRole can be reused. If
			// that role resolves to no user, the bean is left with no approver or email.
			if(currentBean.has("org_role")) {
				ArrayList<Long> orgRoleIds = new ArrayList<>();
				orgRoleIds.add(currentBean.getJSONObject("org_role").getLong("id"));
				Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName,apiRequest.navigationInfo);
				String module = MultiLevelApprovalUtil.getInstance().getModule();
				MLAModuleListener mlaModuleListener = (MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener"); // For module specific
				// The module listener supplies the user id and queue id that role resolution is
				// relative to. For example, they decide whose department head or reporting manager
				// is chosen.
				Map<Long, Long> roleVsUser = getUserIdforOrgRole(orgRoleIds, mlaModuleListener.getUserIdForOrgRoles(null, null, moduleId, null), mlaModuleListener.getQueueIdForOrgRoles(null, null, moduleId));
				
				if(roleVsUser.containsKey(orgRoleIds.get(0))) {
					Long approverId = roleVsUser.get(orgRoleIds.get(0));
					EntityBeanObject approverJson = EntityBeanUtil.getTempObject("user", approverId);
					currentBean.put("approver", approverJson);
					currentBean.put("email", ServiceDeskUtil.getInstance().getUserEMailID(approverId));
				}
			}
			else if(currentBean.has("approver")){
				
				if(!this.entity.isDescendantOf(Entity.getByName("approval")) && !entityName.equals("approval") && !entityName.equals("approvals")) {
					if(currentBean.has("approvals")) {
						JSONArray approvals = currentBean.getJSONArray("approvals");
						for (int i = 0; i < approvals.length(); i++) {
							JSONObject approver = approvals.getJSONObject(i).getJSONObject("approver");
							Long userId = null;
							// An approver id takes priority. A name is looked up as a user id only
							// when there is no id. An approver with neither gets no email.
							if(approver.has("id")) {
								userId = approver.getLong("id");
							}
							else if(approver.has("name")) {
								userId = ServiceDeskUtil.getInstance().getUserID(approver.getString("name"));
							}
							if(userId != null) {
								String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
								approver.put("email", email);
							}
						}
					}
				}
				else {
					// Here the approver must carry an id. Its email is copied onto the bean so
					// later steps can read it.
					Long userId = currentBean.getJSONObject("approver").getLong("id");
					String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
					currentBean.put("email", email);
				}
			}
		}
		
		
	}
	
	/**
	 * prePopulateData runs before super.validate, so the base checks see the bean as the module
	 * handler filled it in.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		String entityName = entity.getName();
		String module = apiRequest.getTransientValue("approval_module").toString();
		Long moduleId = (Long)apiRequest.getTransientValue("approval_module_id");
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		mlaModuleHandler.prePopulateData(moduleId, currentBean, entityName,apiRequest.operation);
		
		boolean isValidated = super.validate(diff, currentBean, apiRequest);
		// A failed base validation returns false and skips every approval rule below.
		// skipBasicValidation returns true only after base validation has passed.
		if(!isValidated) {
			return isValidated;
		}
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		
		// The name test comes first, so a level entity is checked as a level even if it also
		// descends from approval.
		if (entityName.contains("approval_level")) {
			validateApprovalLevel(diff, currentBean,apiRequest);
		}
		
		else if((this.entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval")) && apiRequest.operation.equals(EntityOperation.ADD)) {
			validateApproval(diff, currentBean,apiRequest);
		}
		
		else if((this.entity.isDescendantOf(Entity.getByName("approval")) || entity.getName().equals("approval")) && apiRequest.operation.equals(EntityOperation.UPDATE)){
			
			
			// For updates, module and moduleId are re-derived from navigation info, which replaces
			// the values read from the transient values above.
			module = MultiLevelApprovalUtil.getInstance().getModule(entityName,apiRequest.navigationInfo);
			moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName,apiRequest.navigationInfo);
			Long approvalId = apiRequest.entityId;
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId,module,approvalLevelId,apiRequest);
			JSONArray approvals = approvalLevel.getJSONArray("approvals");
			
			// If no approval in the level has the request's entity id, currentApproval stays an
			// empty object. The approver lookup below then throws a JSON exception instead of the
			// authorization error.
			JSONObject currentApproval = new JSONObject();
			for(int i=0;i<approvals.length();i++){
				Long currentId = approvals.getJSONObject(i).getLong("id");
				if(currentId.equals(approvalId)){
					currentApproval = approvals.getJSONObject(i);
					break;
				}
			}
			Long userId = apiRequest.userId;
			
			// Only the user assigned as this approval's approver may update it. Any other
			// requester gets error 4201.
			if(!userId.equals(currentApproval.getJSONObject("approver").getLong("id"))){
				throw new SDPAPIException("api.mla.not.authorized.take.action",4201, "approval");
			}

			// Uses the shared instance, not this one. Its entity is whatever was passed on the
			// first getInstance call.
			getInstance(apiRequest.entity).validateApprovalActions(apiRequest, approvalLevel, currentApproval);
		}
		
		return isValidated;
	}

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static ApprovalValidator approvalValidator = null;

	/**
	 * The entity argument only matters on the first call. Later calls return the instance built
	 * then, whatever entity they pass.
	 */
	public static ApprovalValidator getInstance(Entity entity) {
		if (approvalValidator == null) {
			approvalValidator = new ApprovalValidator(entity);
		}
		return approvalValidator;
	}
	
	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest apiRequest) throws Exception {
		
		// The XOR requires exactly one of approver or org_role. A bean with both, or with neither,
		// is rejected.
		if (!(currentBean.has("approver") ^ currentBean.has("org_role"))) {
			throw new SDPAPIException("api.mla.common.add.approval.mandatory.msg",4201, "approval_level");
		}
		
		String module = apiRequest.getTransientValue("approval_module").toString();
		Long moduleId = (Long)apiRequest.getTransientValue("approval_module_id");
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator)MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		
		// The level is the navigation parent, which is the level the approval is being added
		// under. Its existing approvals are used for the duplicate and limit checks.
		JSONObject levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId,module,apiRequest.navigationInfo.getParentId(),apiRequest);
		
		if(levelJSON == null) {
			throw new SDPAPIException("api.mla.common.level.notfound",4201, "approval_level");
		}
		
		// countToBeadded tracks how many approvals from a bulk input are still to be counted. The
		// first call in a request sets it to the array length, and each later call lowers it by
		// one. For example, with 3 beads in the input it is 3, then 2, then 1. A single-object
		// input always counts 1.
		Integer countToBeadded = (Integer)apiRequest.getTransientValue("countToBeadded");
		if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getBeanObjectArrayInInput() != null) {
			if(countToBeadded == null) {
				countToBeadded = apiRequest.inputData.getBeanObjectArrayInInput().length;
			}
			else {
				countToBeadded--;
			}
		}
		else {
			countToBeadded = 1;
		}
		apiRequest.setTransientValue("countToBeadded", countToBeadded);
		
		// Adding to an already approved level is refused unless the module allows it for this
		// module id.
		Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
		if(levelStatus.equals(MultiLevelApprovalUtil.approved) && !mlaModuleValidator.allowApprovalAdditionToApprovedLevel(moduleId)){
			throw new SDPAPIException("api.mla.common.add.approval.previouslevel.error",4201, "approval_level");
		}
		
		JSONArray approvals = levelJSON.getJSONArray("approvals");
		int maxAllowedApprovals = mlaModuleValidator.getMaxAllowedApprovals();
		// count holds the level's existing approvals that are not deleted.
		int count=0;
		for (int i = 0; i <approvals.length(); i++) {
			JSONObject approval=approvals.getJSONObject(i);
			boolean isDeleted = approval.getBoolean("deleted");
			if(!isDeleted) {
				count=count+1;
			}
			
			if(currentBean.has("approver")){
				Long approverToAdd = currentBean.getJSONObject("approver").getLong("id");
				// Existing approvals whose approver is not an object, such as role-based ones, are
				// skipped in this comparison.
				if(approval.get("approver") instanceof JSONObject){
					Long approverId = approval.getJSONObject("approver").getLong("id");

					Long obo_approverId = null;
					// When an existing approval has an on-behalf approver, the new approver is
					// compared with that user instead of the listed approver. optLong gives 0 when
					// that object has no id. Deleted approvals never count as duplicates.
					if(approval.has("obo_approver") && approval.optJSONObject("obo_approver") != null) {
						obo_approverId = approval.getJSONObject("obo_approver").optLong("id");
					}
					
					if (!isDeleted && ((obo_approverId != null && approverToAdd.equals(obo_approverId)) || (obo_approverId == null && approverToAdd.equals(approverId)))) {
						throw new SDPAPIException("api.mla.common.approval.already.exist",4201, "approval_level");
					}
				}
			}
			else if(currentBean.has("org_role")){
				
				if(approval.get("org_role") instanceof JSONObject){
					Long orgRoleId = approval.getJSONObject("org_role").getLong("id");
					Long orgRoleToAdd = currentBean.getJSONObject("org_role").getLong("id");
				
					if(!isDeleted && orgRoleToAdd.equals(orgRoleId)){
						throw new SDPAPIException("api.mla.common.approval.already.exist",4201, "approval_level");
					}
				}
			}
		}
		
		// For example, with 4 live approvals, a bulk add of 3 beads and a maximum of 6, the first
		// bead gives 4 + 3 = 7, which exceeds 6 and throws.
		count = count + countToBeadded;
		
		if(count > maxAllowedApprovals){
			// The counter is raised before throwing, so the next bean's decrement brings it back
			// to the same value. A stored 3 becomes 4 here, then 3 again on the next bean.
			countToBeadded++;
			apiRequest.setTransientValue("countToBeadded", countToBeadded);
			throw new SDPAPIException("api.mla.common.max.approval.error",maxAllowedApprovals,4201, "approval");
		}
		
		// The module-specific checks run only after all the common approval checks have passed.
		mlaModuleValidator.validateApproval(diff, currentBean,apiRequest);
	}
	
	
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		String module = apiRequest.getTransientValue("approval_module").toString();
		Long moduleId = (Long)apiRequest.getTransientValue("approval_module_id");
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator)MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		
		EntityOperation operation = apiRequest.operation;
		
		// Holds only non-deleted levels of the request's stage. The list is used both to find the
		// latest level and to check name uniqueness.
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
		JSONArray levels = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module, moduleId, (Long)apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest,null);
		
		if(EntityOperation.ADD.equals(operation)){
			Long stageId = (Long)apiRequest.getTransientValue("stageid");
			int count = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(moduleId, stageId, module,apiRequest);
			int maxAllowedApprovalLevels = mlaModuleValidator.getMaxAllowedApprovalLevels(moduleId);
			int maxAllowedApprovals = mlaModuleValidator.getMaxAllowedApprovals();
			
			// The count comes from a separate query. For example, with a maximum of 5 and 5
			// existing levels, adding a sixth throws.
			if(count >= maxAllowedApprovalLevels){
				throw new SDPAPIException("api.mla.common.max.approvallevel.error",maxAllowedApprovalLevels,
						4201,"approval_level");
			}
			
			// getLatestApprovalLevel returns an empty object when there are no levels, so the has
			// check below skips the approver test for the first level.
			JSONObject latestLevelJSON = getLatestApprovalLevel(levels, module,moduleId);// from searched level
			apiRequest.setTransientValue("LATEST_LEVEL",  latestLevelJSON);// this will be fetched in preprocess
			if(latestLevelJSON != null && latestLevelJSON.has("approval_level")){
				
				// The previous latest level must hold at least one approval before another level
				// can be added after it.
				JSONArray approvalsArray = latestLevelJSON.getJSONArray("approval");
				if(approvalsArray == null || (approvalsArray != null && approvalsArray.length() == 0)) {
					throw new SDPAPIException("api.mla.common.approvallevel.approver.notfound",4201, "approval_level");
				}
				
			}
			
			// Also caps the approvals sent inline with the new level at the module's per-level
			// maximum.
			if(currentBean.has("approvals") && currentBean.getJSONArray("approvals").length()>maxAllowedApprovals){
				throw new SDPAPIException("api.mla.common.max.approval.error",maxAllowedApprovals,4201, "approval");
			}
		}
		
		if(EntityOperation.UPDATE.equals(operation)){
			// The old bean's status decides this, so an approved level stays locked even if the
			// update tries to change its status.
			EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
			Long level_status = oldBean.getJSONObject("status").getLong("id");
			if(level_status.equals(MultiLevelApprovalUtil.approved)){
				throw new SDPAPIException("api.mla.common.previous.level.edit.error", 4201, "approval_level");
			}
			
		}
		
		// Level names must be unique among the stage's live levels. On update, the level being
		// edited is excluded by comparing ids.
		if(EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)){
			String levelNametoBeAdded = currentBean.getString("name");
			for(int i=0;i<levels.length();i++){
				String name = levels.getJSONObject(i).getString("name");
				if(name.equals(levelNametoBeAdded) && (EntityOperation.ADD.equals(operation) || (EntityOperation.UPDATE.equals(operation) && levels.getJSONObject(i).getLong("id")!= currentBean.getLong("id")))){
					// A clash is an error for ordinary users. For the system user, the name is
					// changed instead by adding an underscore and a random number from 0 to 99, so
					// "Level A" might become "Level A_42".
					if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)){
						throw new SDPAPIException("api.mla.common.level.same.name.error.msg",
								4201, "approval_level");
					}
					else{
						currentBean.put("name", name+"_"+new SecureRandom().nextInt(100)); // Rename
					}
				}
			}
			
		}
		
		if(EntityOperation.UPDATE.equals(operation)){
			
			// A level still waiting to be sent cannot move straight to approved or denied.
			if(diff.containsKey("status")){
				FieldDiff fieldDiff = diff.get("status");
				Long oldStatus = Long.parseLong(fieldDiff.getOldValue().toString());
				Long newStatus = Long.parseLong(fieldDiff.getNewValue().toString());
				if((MultiLevelApprovalUtil.approved.equals(newStatus) || MultiLevelApprovalUtil.denied.equals(newStatus)) && MultiLevelApprovalUtil.to_be_sent.equals(oldStatus)){
					throw new SDPAPIException("api.mla.common.approve.reject.error.msg",4201, "approval_level");
				}
			}
			// Status and comments can only change on the level that is currently active for the
			// module.
			if (diff.containsKey("status") || diff.containsKey("comments")) {
				Long levelId = apiRequest.entityId;
				
				boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest,moduleId, levelId, module,false);
				if(!isCurrentLevel){
					throw new SDPAPIException("api.mla.common.current.level.notmatched.statuscomment.error",4201, "approval");
				}
			}
			// The stage of an existing level cannot be changed. Any different value in the diff is
			// rejected.
			if(diff.containsKey("stage")) {
				FieldDiff fieldDiff = diff.get("stage");
				Long oldStatus = Long.parseLong(fieldDiff.getOldValue().toString());
				Long newStatus = Long.parseLong(fieldDiff.getNewValue().toString());
				if(!oldStatus.equals(newStatus)) {
					throw new SDPAPIException("apicodes.30002",4201, "stage");
				}
			}
		}
		// The module validator gets the final word after all the common level rules.
		mlaModuleValidator.validateApprovalLevel(diff, currentBean,apiRequest);
	}
	/**
	 * Picks the level with the greatest id. For example, among ids 11, 17 and 14 it picks 17. The
	 * result holds that level under approval_level and its approvals under approval. It is an
	 * empty object when levels is empty.
	 */
	private JSONObject getLatestApprovalLevel(JSONArray levels,String module,Long moduleId) throws Exception {
		Long latestLevelId = null;
		JSONObject letestLevelJSON = null;
		JSONObject jsonObject = new JSONObject();
		for(int i=0;i<levels.length();i++){
			JSONObject level = levels.getJSONObject(i);
			Long levelId= level.getLong("id");
			// the level with the highest id is taken as the latest
			if(latestLevelId == null || levelId > latestLevelId){
				latestLevelId = levelId;
				letestLevelJSON = level;
			}
		}
		if(latestLevelId != null) {
			jsonObject.put("approval_level", letestLevelJSON);
			jsonObject.put("approval", MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId,module,null,latestLevelId));
		}
		return jsonObject;
	}
	
	/**
	 * Works out the target status from the convenience operation name. "approve" maps to approved,
	 * "reject" maps to denied, no name means the input's status id is used, and any other name
	 * leaves it pending. The status is returned even when basic validation is skipped.
	 */
	public Long validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel, JSONObject approval) throws Exception {
		String module = apiRequest.getTransientValue("approval_module").toString();
		// The request input must contain an approval object, because comments and a possible
		// status are read from it.
		JSONObject input = apiRequest.inputData.getInputJSON().getJSONObject("approval");
		String comments = null;
		if(input.has("comments")) {
			comments = apiRequest.inputData.getInputJSON().getJSONObject("approval").getString("comments");
		}
		String operation = apiRequest.convenienceOperationName;
		
		Long statusId = MultiLevelApprovalUtil.pending;
		if("approve".equals(operation)){
			statusId = MultiLevelApprovalUtil.approved;
		}
		else if("reject".equals(operation)){
			statusId = MultiLevelApprovalUtil.denied;
		}
		else if(operation == null) { // status taken from the input
			statusId = input.getJSONObject("status").getLong("id");
		}
		
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return statusId;
		}
		
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator)MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		
		Long currentLevelStatusId = approvalLevel.getJSONObject("status").getLong("id");
		Long currentStatusId = approval.getJSONObject("status").getLong("id");
		// Actions on a deleted approval are refused before the comment and stage checks run.
		if(approval.getBoolean("deleted")){
			throw new SDPAPIException("api.mla.common.approval.level.deleted",4201, "approval");
		}
		
		// An action needs non-blank comments unless the module allows empty comments for this
		// operation. When allowed, the stage, sent-mail and level-status checks run in that order.
		// A level must be pending, pending clarification or denied to accept the action.
		if(!(comments == null || "".equals(comments.trim())) || mlaModuleValidator.allowEmptyComments(operation)){
			if (!checkCurrentStage(apiRequest)) {
				throw new SDPAPIException("api.mla.common.current.stage.notmatched",4201, "approval");
			}
			if(currentStatusId.equals(MultiLevelApprovalUtil.to_be_sent)) {
				throw new SDPAPIException("api.mla.mail.not.sent",4201, "approval");
			}
			if(!currentLevelStatusId.equals(MultiLevelApprovalUtil.pending) && !currentLevelStatusId.equals(MultiLevelApprovalUtil.pending_clarification) && !currentLevelStatusId.equals(MultiLevelApprovalUtil.denied)){
				throw new SDPAPIException("api.mla.common.current.level.for.approval.notmatched",4201, "approval");
			}
			
			mlaModuleValidator.validateApprovalActions(apiRequest,approvalLevel);
		}
		else{
			throw new SDPAPIException("sdp.changedetails.comments.emptyalert",4201, "approval");
		}
		return statusId;
	}
	
	/**
	 * Returns approved for "approve", denied for "reject", and null for any other operation name.
	 * After the skip check, the level must be live, current, in the current stage, already sent,
	 * and not already in the target status.
	 */
	public Long validateApprovalLevelActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception{
		
		String module = apiRequest.getTransientValue("approval_module").toString();
		String operation = apiRequest.convenienceOperationName;
		Long levelId = apiRequest.entityId;
		Long statusId = null;
		if("approve".equals(operation)){
			statusId = MultiLevelApprovalUtil.approved;
		}
		else if("reject".equals(operation)){
			statusId = MultiLevelApprovalUtil.denied;
		}
		
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return statusId;
		}
		
		Long currentStatusId = approvalLevel.getJSONObject("status").getLong("id");
		if(approvalLevel.getBoolean("deleted")){
			throw new SDPAPIException("api.mla.common.approval.deleted",4201, "approval");
		}
		
		// The current level is worked out from the navigation parent and the stage that the
		// database holds for this level. The request only passes if this level is that current
		// level.
		Long currentLevel = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(apiRequest.navigationInfo.getParentId(), apiRequest.navigationInfo.getParentEntity().getName(), MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId),apiRequest);
		if(!levelId.equals(currentLevel)){
			throw new SDPAPIException("api.mla.common.current.level.notmatched",4201, "approval");
		}
		if (!checkCurrentStage(apiRequest)) {
			throw new SDPAPIException("api.mla.common.current.stage.notmatched",4201, "approval");
		}
		if(MultiLevelApprovalUtil.to_be_sent.equals(currentStatusId)){
			throw new SDPAPIException("api.mla.mail.not.sent",4201, "approval_level");
		}
		if(statusId.equals(currentStatusId)){ // same action already taken on this level
			throw new SDPAPIException("api.mla.action.already.taken",4201, "approval");
		}
		
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator)MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		mlaModuleValidator.validateApprovalLevelActions(apiRequest,approvalLevel);
		
		return statusId;
	}
	
	/**
	 * Has no common checks of its own and leaves reset validation entirely to the module
	 * validator.
	 */
	public void validateResetApprovalLevels(APIRequest apiRequest ) throws Exception{
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator)MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		mlaModuleValidator.validateResetApprovalLevels(apiRequest);
	}
	
	/**
	 * The stage is checked first. A level that is not current is then accepted only if the module
	 * allows additions to an approved level.
	 */
	public void validateSendForRecommendation(APIRequest apiRequest,String module, Long levelId, Long moduleId) throws Exception{
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return;
		}
		if (!checkCurrentStage(apiRequest)) {
			throw new SDPAPIException("api.mla.common.current.stage.notmatched",4201, "approval");
		}
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator)MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		if(!MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest,moduleId, levelId, module,true) && !mlaModuleValidator.allowApprovalAdditionToApprovedLevel(moduleId)){
			throw new SDPAPIException("api.mla.common.current.level.notmatched",4201, "approval");
		}
		mlaModuleValidator.validateSendForRecommendation(apiRequest, module, levelId, moduleId);
	}
	
	/**
	 * The level id is taken from the entity name. Approvals with a final status, approved or
	 * denied, cannot be deleted. Levels are refused only when approved. An entity matching both
	 * tests goes through both checks.
	 */
	public void validateDelete(String entityName, Long moduleId,String module,APIRequest apiRequest) throws Exception{
		Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
		if(apiRequest.entity.isDescendantOf(Entity.getByName("approval")) || entityName.equalsIgnoreCase("approval")){
			JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(moduleId, module, approvalLevelId, apiRequest,apiRequest.entityId);
			Long status = approval.getJSONObject("status").getLong("id");
			if(status.equals(MultiLevelApprovalUtil.approved) || status.equals(MultiLevelApprovalUtil.denied)){
				throw new SDPAPIException("sdp.api.unauthorized",4201, "approval");
			}
		}
		if(entityName.contains("approval_level")){
				JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId,apiRequest);
				Long status = approvalLevel.getJSONObject("status").getLong("id");
				if(status.equals(MultiLevelApprovalUtil.approved) ){
					throw new SDPAPIException("api.mla.common.cannot.delete.approved.level",4201, "approval");
				}
		}
	}
	
	/**
	 * With no stageid on the request there is no stage restriction, so this returns true.
	 * Otherwise the stored stage must equal the module handler's current stage for this module.
	 */
	private boolean checkCurrentStage(APIRequest apiRequest) throws Exception {
		Long stageIdForLevel = (Long) apiRequest.getTransientValue("stageid");
		if(stageIdForLevel == null) {
			return true;
		}
		// The module id is parsed from its string form, so any numeric transient value is
		// accepted.
		Long moduleId = Long.parseLong(apiRequest.getTransientValue("approval_module_id").toString());
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");

		Long currentStageId = mlaModuleHandler.getCurrentStageId(moduleId);
		return stageIdForLevel.equals(currentStageId);
	}
	
	/**
	 * Maps each requested org role id to a single user, relative to userid. Role 1 maps to the
	 * department head, role 2 to the reporting manager, and any role above 2 to the first user
	 * RoleUtils returns for the given queue id. Roles that resolve to no user are left out, so
	 * callers check containsKey before reading.
	 */
	public HashMap getUserIdforOrgRole(ArrayList approverDesigList, Long userid, Long getQueueIdForOrgRoles) throws Exception {
		HashMap roleUserMp = new HashMap();
		DataObject desigListDO = MultiLevelApprovalUtil.getInstance().getOrgRoles();
		Criteria apprCrit = null;
		if (approverDesigList != null && !approverDesigList.isEmpty()) {
			apprCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), approverDesigList.toArray(),
					8);
		}
		Iterator itr = desigListDO.getRows("OrgRoles", apprCrit);
		while (itr.hasNext()) {

			Row row = (Row) itr.next();
			Long orgRoleID = (Long) row.get("ORGROLEID");
			if (orgRoleID == 1) {
				Long roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userid);
				if (roleUserID != null) {
					roleUserMp.put(orgRoleID, roleUserID);
				}
			} else if (orgRoleID == 2) {
				Long roleUserID = UserAdminUtil.getInstance().getReportingTo(userid);
				if (roleUserID != null) {
					roleUserMp.put(orgRoleID, roleUserID);
				}

			} else if (orgRoleID > 2) {
				ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, getQueueIdForOrgRoles);
				if (roleUserIds.size() > 0) {
					// When a role has several users, only the first one returned is kept.
					roleUserMp.put(orgRoleID, roleUserIds.get(0));
				}
			}
		}
		return roleUserMp;
	}
	
}

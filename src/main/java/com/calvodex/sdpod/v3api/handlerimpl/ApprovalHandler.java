/*
 * Serves the REST API for multi-level approvals and approval levels. It wraps the generic entity
 * handler and passes module-specific decisions to a per-module handler, validator and listener,
 * looked up in MultiLevelApprovalUtil.allInstances by module name. isAuthorized and
 * handleOperation resolve the module from the entity name or the navigation info and store it,
 * with its id and the stage id, as transient values on the request. Later hooks such as history,
 * deletion and approver checks read those values back, so they depend on that order. A request for
 * "all_modules_approval" without navigation sets the FOR_ALL_APPROVALS transient, which switches
 * listing, search, counting and conversion to a cross-module path that lifts helpdesk and user
 * thread-local scoping and builds one query over ApprovalDetails.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.ApprovalListener;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler bound to one approval or approval-level Entity through its constructor; per-request
 * state lives in APIRequest transient values and in the MDHThreadLocal helpdesk and user context,
 * not in fields of this class.
 */
public class ApprovalHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

    private static final Logger LOGGER = Logger.getLogger(ApprovalHandler.class.getName());

    /**
     * History is recorded only when authorization is not skipped; with skipAuthorization set
     * nothing is written and null is returned instead of a diff list. The approval_module
     * transient must already be on the request (isAuthorized and handleOperation set it), and that
     * module must be registered in allInstances. For ADD on an approval or a descendant entity,
     * the module handler writes its own approval history first; the base history is then written
     * for every operation.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        String entityName = entity.getName();
        if(!APIContext.getAPIRequest().requestPolicy.skipAuthorization) {
            String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
            MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
            if ((entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval")) && operation.equalsIgnoreCase(EntityOperation.ADD.toString())) {
                mlaModuleHandler.addHistoryForApprovalOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
            }
            return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        }
        return null;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        // Two paths: the cross-module list flagged by FOR_ALL_APPROVALS, and the ordinary
        // per-entity list, where approval_level listings first resolve the current level.
        JSONArray approvalJSONs = null;
        if (APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null) {
            HashMap<Long, String> approvalIdstoTitle = new HashMap<>();
            HashMap<Long, String> approvalIdstoDesc = new HashMap<>();
            // The ServiceCost global setting lists which user types may see service cost; when
            // unset it falls back to "Approvers", and it is stored on the request before the
            // conversion below runs.
            String service_cost_viewable = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
            service_cost_viewable = service_cost_viewable != null ? service_cost_viewable : "Approvers";
            apiRequest.setTransientValue("service_cost_viewable", service_cost_viewable);

            // The helpdesk and user thread-local values are cleared so rows are rendered across
            // helpdesks and users. They are restored in finally so later work on this thread keeps
            // the caller's scope. An exception from the conversion is printed and rethrown.
            Long helpdeskId = MDHThreadLocal.getHelpdesk();
            Long threadLocaluserId = MDHThreadLocal.getUserId();

            try {
                MDHThreadLocal.loadHelpdeskDetails(null);
                MDHThreadLocal.setUserId(null);
                approvalJSONs = super.converToJSONArray(apiRequest, query, listInfo);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                MDHThreadLocal.setUserId(threadLocaluserId);
            }

            // Titles and descriptions are added only when the caller requested
            // approval.notification_details, and they are loaded in bulk for all rows rather than
            // per row.
            if (listInfo.getRequiredFields().contains("approval.notification_details")) {
                ArrayList<Long> approvalIds = new ArrayList<>();
                ArrayList<Long> releaseApprovalIDs = new ArrayList<>();
                ArrayList<Long> requestApprovalIDs = new ArrayList<>();
                // Rows are split by associated_entity: "release" and "request" each have their own
                // loader and every other module goes to the generic loader, so each id lands in
                // exactly one of the three lists.
                for (int i = 0; i < approvalJSONs.length(); i++) {
                    JSONObject approvalJSON = approvalJSONs.getJSONObject(i);
                    Long approvalId = approvalJSON.getLong("id");
                    String module = approvalJSON.getString("associated_entity");
                    if (module.equals("release")) {
                        releaseApprovalIDs.add(approvalId);
                    } else if (module.equals("request")) {
                        requestApprovalIDs.add(approvalId);
                    } else {
                        approvalIds.add(approvalId);
                    }
                }

                // All three loaders fill the same two maps keyed by approval id; an empty list is
                // skipped, so no loader is ever called with no ids.
                if (approvalIds.size() > 0) {
                    MultiLevelApprovalUtil.getInstance().populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, approvalIds);
                }
                if (releaseApprovalIDs.size() > 0) {
                    MultiLevelApprovalUtil.getInstance().populateReleaseApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, releaseApprovalIDs);
                }
                if (requestApprovalIDs.size() > 0) {
                    MultiLevelApprovalUtil.getInstance().populateRequestApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, requestApprovalIDs);
                }
                // An id missing from the maps yields null, and org.json's put with a null value
                // removes the key, so such a row ends up with no title or description field at
                // all.
                for (int i = 0; i < approvalJSONs.length(); i++) {
                    JSONObject approvalJSON = approvalJSONs.getJSONObject(i);
                    Long approvalId = approvalJSON.getLong("id");
                    approvalJSON.put("title", approvalIdstoTitle.get(approvalId));
                    approvalJSON.put("description", approvalIdstoDesc.get(approvalId));
                }
            }

        } else {
            // For level listings the current level of the parent record is resolved from the
            // module, its id and the stageid transient stored earlier by storeStageId, and it is
            // placed in CURRENT_APPROVAL_LEVEL_ID before the base conversion runs.
            if (entity.getName().contains("approval_level")) {
                String module = MultiLevelApprovalUtil.getInstance().getModule();
                Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entity.getName(), apiRequest.navigationInfo);
                Long currentLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelId(moduleId, module, (Long) apiRequest.getTransientValue("stageid"));
                apiRequest.setTransientValue("CURRENT_APPROVAL_LEVEL_ID", currentLevelId);
            }
            approvalJSONs = super.converToJSONArray(apiRequest, query, listInfo);
        }
        return approvalJSONs;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        // The base diff is extended, never replaced; the extra entries below apply only to
        // non-skipped UPDATE requests on level entities.
        List<FieldDiff> diffList = super.getDiff(olddo, newdo);

        // For level updates, add the level id and the unchanged name to the diff for history.
        if (!APIContext.getAPIRequest().requestPolicy.skipAuthorization && entity.getName().contains("approval_level") && APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)) {
            FieldDiff idDiff = new FieldDiff("id", null, newdo.getRow("ApprovalLevel").get("id").toString());
            String oldName = olddo.getRow("ApprovalLevel").get("name").toString();
            String newName = newdo.getRow("ApprovalLevel").get("name").toString();
            // Only an unchanged name is added, with a null old value; a changed name gets no extra
            // entry here.
            if (oldName.equals(newName)) {
                FieldDiff nameDiff = new FieldDiff("name", null, olddo.getRow("ApprovalLevel").get("name").toString());
                diffList.add(nameDiff);
            }
            // The id entry is appended last, with null as the old value and the new row's id as
            // the new value.
            diffList.add(idDiff);
        }
        return diffList;
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        // The base deletion runs first, and failures in the history and reminder steps below are
        // only printed, so they never undo it.
        super.markAsDeleted(entity, ids, reqList);
        String entityName = entity.getName();
        // Needs the approval_module transient set by isAuthorized or handleOperation earlier in
        // the same request, and that module must be registered in allInstances.
        String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        if ("approval".equals(entityName) || entity.isDescendantOf(Entity.getByName("approval"))) {   //approval deletion history
            try {
                // Only the first request in reqList is used for deletion history, and only ids[0]
                // has its reminder removed.
                mlaModuleHandler.addHistoryForApprovalDeletion(reqList.get(0));
                MultiLevelApprovalUtil.getInstance().deleteReminder(ids[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides access in stages. The unscoped all-approvals list is handled first, then child
     * clarification and comment creation, then the module is resolved and stored on the request
     * even when authorization is skipped, then the base check, and finally module-specific checks.
     * For client ADD or UPDATE calls, payloads touching action_taken_by, action_taken_on and
     * similar fields are refused outright. A payload carrying status or comments is treated as an
     * approve or reject action: on UPDATE it goes through the module's action check, and on ADD it
     * is refused.
     */
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {

        String entityName = apiRequest.getEntityOrRelationshipName();
        LOGGER.log(Level.INFO, "APIHandler isAuth is called for entity >>> {0} ::: isGetList :::: {1}", new Object[]{entityName, String.valueOf(authInfo.isGetList)});

        if (entityName.equals("all_modules_approval") && apiRequest.navigationInfo == null) { // All Approvals with no scoping
            // Setting FOR_ALL_APPROVALS here switches the later list, search, count and conversion
            // hooks to the cross-module path.
            apiRequest.setTransientValue("FOR_ALL_APPROVALS", "true");
            JSONObject input_data = apiRequest.inputData.getInputJSON();

            String module = null;
            Long moduleId = null;
            if (input_data != null) {
                // An "entity" object in the input narrows the list to one module record: its first
                // key is the module name and that key's nested id is the record id, e.g.
                // {"entity":{"change":{"id":42}}} gives module "change" and id 42, both stored on
                // the request.
                JSONObject entity_json = input_data.optJSONObject("entity");
                if (entity_json != null && !entity_json.equals(JSONObject.NULL) && entity_json.length() > 0) {
                    // Get Module From input_data JSON
                    Set<String> keys = entity_json.keySet();
                    module = keys.iterator().next();
                    moduleId = entity_json.optJSONObject(module).optLong("id");
                    apiRequest.setTransientValue("approval_module", module);
                    apiRequest.setTransientValue("approval_module_id", moduleId);
                }
                // A named module must be registered in allInstances, otherwise error 4012 is
                // raised; for a valid module the whole decision is left to that module's handler.
                if (module != null) {
                    if (MultiLevelApprovalUtil.allInstances.get(module) == null) {    //to handle invalid entity
                        throw new SDPAPIException(4012, "entity");
                    }
                    MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
                    return mlaModuleHandler.approvalAuthorization(authInfo, jsonArray, beanObject, apiRequest);
                }

            }
            // With the entity_approvals context param, a module and an id are required; without
            // that param an unscoped list is allowed here and is narrowed later by the filter
            // criteria in modifyListQuery.
            if ("entity_approvals".equals(apiRequest.inputData.getContextParam()) && (module == null || moduleId == null)) {    //to handle invalid entity
                throw new SDPAPIException(4012, "entity");
            }
            return true;
        }

        if (authInfo != null && authInfo.childOperation && (entityName.equals("clarification") || entityName.equals("comment") || authInfo.referringField.getRefEntityName().contains("approval_clarification"))) { //create clarification and comment authorization is allowed for all users
            return true;
        }

        String module = null;
        Long moduleId = null;
        // Module resolution depends on the entity: approval_history reads entity and entity_id
        // from the input, approval-related and user entities derive them from the navigation info,
        // and any other entity is taken as the module itself with the request's entity id.
        if (entityName.equals("approval_history")) {
            JSONObject input_data = apiRequest.inputData.getInputJSON();
            module = input_data.optString("entity");
            moduleId = input_data.optLong("entity_id");
            if (MultiLevelApprovalUtil.allInstances.get(module) == null) {    //to handle invalid entity
                throw new SDPAPIException(4012, "entity");
            }
        } else if(entityName.contains("approval") || "user".equals(entityName) || "orguser".equals(entityName)) {
            module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
            moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
        } else {
            module = entityName;
            moduleId = apiRequest.entityId;
        }
        // Stored before the skipAuthorization return, so hooks that read it regardless of
        // skipAuthorization, such as markAsDeleted, still find it.
        apiRequest.setTransientValue("approval_module", module);
        apiRequest.setTransientValue("approval_module_id", moduleId);
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        // A base-level denial ends the check; module checks only ever narrow a base grant.
        boolean isAuthorized = super.isAuthorized(authInfo, jsonArray, beanObject, apiRequest);
        if (!isAuthorized) {
            return isAuthorized;
        }

        LOGGER.log(Level.INFO, "is isSubRequest ::: {0}", apiRequest.isSubRequest());
        LOGGER.log(Level.INFO, "is isBulkOperation :::{0} ", apiRequest.isBulkOperation());

        // The module resolved above must be registered in allInstances for these lookups.
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");

        String convenienceOperation = apiRequest.convenienceOperationName;
        // metainfo, _total_count, _links and allowed-values calls skip the per-entity checks below
        // and go straight to the module's authorizeOtherConvenienceOperations at the end.
        if (!"metainfo".equals(convenienceOperation) && !"_total_count".equals(convenienceOperation) && !"_links".equals(convenienceOperation) && !PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {

            // History listings are authorized by the module handler alone and skip the stage
            // lookup.
            if (entityName.equals("approval_history")) {
                return mlaModuleHandler.authorizeApprovalHistory(apiRequest);
            }
            // Runs before any module check below, so the stageid transient is already set when
            // those checks run.
            storeStageId(mlaModuleHandler, mlaModuleValidator, entityName, apiRequest, beanObject);
            EntityOperation operation = apiRequest.operation;

            // Level payloads are inspected on beanObject, while approval payloads in the else
            // branch are inspected on the input's current bean object.
            if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {

                if (apiRequest.requestPolicy.fromClient && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {
                    // Client writes may never set who acted or when; such a payload is refused at
                    // once, before any module check.
                    if (beanObject.has("action_taken_by") || beanObject.has("action_taken_on")) {
                        return false;
                    } else if (beanObject.has("status") || beanObject.has("comments")) {
                        if (EntityOperation.UPDATE.equals(operation)) {
                            return mlaModuleHandler.authorizeApprovalLevelActions(apiRequest);
                        } else if (EntityOperation.ADD.equals(operation)) {
                            return false;
                        }
                    }
                }

                // Reached when no early return fired, e.g. client updates without status or
                // comments, server-side calls, and GET or DELETE requests.
                isAuthorized = mlaModuleHandler.approvalLevelAuthorization(authInfo, jsonArray, beanObject, apiRequest);
            } else {

                EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();


                if (apiRequest.requestPolicy.fromClient && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {

                    // For approvals the forbidden set also includes sent_by, sent_on, key and
                    // obo_approver.
                    if (currentBean.has("action_taken_by") || currentBean.has("action_taken_on") || currentBean.has("sent_by") || currentBean.has("sent_on") || currentBean.has("key") || currentBean.has("obo_approver")) {
                        return false;
                    } else if (currentBean.has("status") || currentBean.has("comments")) {
                        if (EntityOperation.UPDATE.equals(operation)) {
                            return mlaModuleHandler.authorizeApprovalActions(apiRequest);
                        } else if (EntityOperation.ADD.equals(operation)) {
                            return false;
                        }
                    }
                }
                isAuthorized = mlaModuleHandler.approvalAuthorization(authInfo, jsonArray, beanObject, apiRequest);
            }

            // For DELETE, if the module handler's authorizeDeleteOnActionTakens grants it, the
            // earlier result stands; otherwise ApprovalValidator.validateDelete runs and may throw
            // before the result is returned.
            if (apiRequest.operation.equals(EntityOperation.DELETE) && entityName.equals(apiRequest.getEntityOrRelationshipName())) {
                if (mlaModuleHandler.authorizeDeleteOnActionTakens(apiRequest)) {
                    return isAuthorized;
                }
                ApprovalValidator.getInstance(entity).validateDelete(entityName, moduleId, module, apiRequest);
            }
            return isAuthorized;
        }
        return mlaModuleHandler.authorizeOtherConvenienceOperations(authInfo, beanObject, apiRequest);
    }

    /**
     * Everything except _links, _total_count and metainfo is handled here. The module and its id
     * are resolved and stored, the stage id is stored, and the operation is then matched by name
     * at approval scope or at level scope. Each branch checks authorization unless it is skipped,
     * validates, and then passes the work to ApprovalListener or the module listener. An operation
     * name that matches no branch returns an empty result without calling the base handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        APIResult result = new APIResult(apiRequest.er);
        String convenienceOperation = apiRequest.convenienceOperationName;

        if (!convenienceOperation.equals("_links") && !convenienceOperation.equals("_total_count") && !convenienceOperation.equals("metainfo")) {
            String entityName = entity.getName();
            String module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
            Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
            apiRequest.setTransientValue("approval_module", module);
            apiRequest.setTransientValue("approval_module_id", moduleId);
            MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
            MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
            MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");

            Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
            // No bean is passed here, so storeStageId cannot fall back to a bean id when the
            // entity name gives no level id.
            storeStageId(mlaModuleHandler, mlaModuleValidator, entityName, apiRequest, null);

            if (entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval") || entityName.equals("approvals")) { //operation handling at approvals level
                if ("send_notification".equals(convenienceOperation)) {
                    if (!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeSendForRecommendation(apiRequest)) {
                        throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
                    }
                    ApprovalValidator.getInstance(apiRequest.entity).validateSendForRecommendation(apiRequest, module, approvalLevelId, moduleId);
                    ApprovalListener.getInstance().handleSendForRecommendation(mlaModuleHandler, mlaModuleListener, apiRequest, approvalLevelId, module, moduleId);
                    result.er.addMessages(new EntityMessages());
                } else if ("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) {

                    // The entity id is the approval being acted on; its JSON is looked up among
                    // the approvals of its level, and if no id matches, approval stays an empty
                    // object.
                    Long approvalId = apiRequest.entityId; //Approval Id

                    JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
                    JSONArray approvals = approvalLevel.getJSONArray("approvals");
                    JSONObject approval = new JSONObject();

                    for (int i = 0; i < approvals.length(); i++) {
                        Long currentId = approvals.getJSONObject(i).getLong("id");
                        if (currentId.equals(approvalId)) {
                            approval = approvals.getJSONObject(i);
                            break;
                        }
                    }
                    // The ownership check runs before validation, so a user who is not the listed
                    // approver is refused before any state is inspected.
                    authorizeApprovalActions(apiRequest, approval);

                    // The validator returns the status id that is then handed to the listener
                    // together with the level and approval snapshots.
                    Long statusId = ApprovalValidator.getInstance(apiRequest.entity).validateApprovalActions(apiRequest, approvalLevel, approval);
                    ApprovalListener.getInstance().handleApprovalActions(mlaModuleHandler, mlaModuleListener, apiRequest, moduleId, module, approvalLevelId, approvalLevel, approval, approvals, approvalId, statusId);
                    result.er.addMessages(new EntityMessages());
                } else if ("get_notification_content".equals(convenienceOperation)) {
                    if (!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeGetNotificationContent(apiRequest)) {
                        throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
                    }
                    // This branch replaces result with the listener's content; only its er part
                    // survives the wrapping return below.
                    result = ApprovalListener.getInstance().getNotificationContent(apiRequest);
                }
            } else if (entityName.contains("approval_level")) { //operation handling at levels level

                // Level-wide actions have no per-approver ownership check; the module's
                // level-action authorization alone decides.
                if ("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) { //level-level operation
                    if (!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeApprovalLevelActions(apiRequest)) {
                        throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
                    }

                    JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
                    Long statusId = ApprovalValidator.getInstance(apiRequest.entity).validateApprovalLevelActions(apiRequest, approvalLevel);
                    ApprovalListener.getInstance().handleApprovalLevelActions(mlaModuleHandler, mlaModuleListener, apiRequest, moduleId, module, approvalLevelId, convenienceOperation, approvalLevel, statusId);
                    result.er.addMessages(new EntityMessages());
                } else if ("reset_levels".equals(convenienceOperation)) {

                    if (!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeResetApprovalLevels(apiRequest)) {
                        throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
                    }
                    ApprovalValidator.getInstance(apiRequest.entity).validateResetApprovalLevels(apiRequest);
                    ApprovalListener.getInstance().handleResetLevels(mlaModuleHandler, mlaModuleListener, apiRequest, moduleId, module);
                    result.er.addMessages(new EntityMessages());
                } else if ("approval_summary".equals(convenienceOperation)) {

                    if (!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeApprovalSummary(apiRequest)) {
                        throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval_level");
                    }
                    result = mlaModuleListener.getApprovalSummary(moduleId, module, apiRequest);
                }
            }
            // The result is rewrapped from its entity result, so each branch's messages are
            // returned while other parts of result are not carried over.
            return new APIResult(result.er);
        }
        // _links, _total_count and metainfo fall through to the generic handling.
        return super.handleOperation(apiRequest);
    }

    /**
     * Binds the handler to its approval or level entity through the base constructor, which makes
     * it available as the inherited entity field.
     */
    public ApprovalHandler(Entity entity) {
        super(entity);
    }

    /**
     * Deletes only in allowed states; otherwise it returns without deleting and without raising an
     * error. A level is deleted when its status is to_be_sent or the module allows removing
     * in-progress or completed levels. An approval is deleted when it is to_be_sent, or when it is
     * pending and the DeletePendingApprovals setting in the Approvals section equals "true"; e.g.
     * a pending approval with that setting at "false" is left in place.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        String entityName = entity.getName();
        String module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        if (entityName.contains("approval_level")) {
            Long statusId = Long.parseLong(entityDO.getRow("ApprovalLevel").get("status_id").toString());
            if (MultiLevelApprovalUtil.to_be_sent.equals(statusId) || mlaModuleHandler.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest)) {
                super.handleDelete(entityDO, apiRequest, entityJSON);
            }
        } else {
            Long statusId = Long.parseLong(entityDO.getRow("ApprovalDetails").get("STATUSID").toString());
            if (MultiLevelApprovalUtil.to_be_sent.equals(statusId) || (MultiLevelApprovalUtil.pending.equals(statusId) && "true".equals(ApprovalConfigUtil.getInstance().getApprovalConfigValue("DeletePendingApprovals", "Approvals")))) {
                super.handleDelete(entityDO, apiRequest, entityJSON);
            }
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        // When the orguser criteria text begins an IN list with the system user, it is replaced by
        // a single criterion on that user id and returned early, skipping the module and base
        // adjustments below.
        if (referEnt.getName().equals("orguser") && baseCrit.toString().contains("AaaUser.USER_ID IN ('" + ServiceDeskUtil.getInstance().getSystemUser() + "'")) {
            baseCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getSystemUser(), 0);
            return baseCrit;
        }
        // The module comes from the no-argument getModule, unlike isAuthorized, which passes the
        // entity name and navigation info.
        String module = MultiLevelApprovalUtil.getInstance().getModule();

        // Only ADD and other non-update top-level requests on the approver field are narrowed;
        // updates and sub-requests keep the full list of candidates.
        if ("approver".equals(referringField.getName()) && !apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isSubRequest()) {
            String entityName = apiRequest.getEntityOrRelationshipName();
            Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
            if (approvalLevelId != null) {
                Long[] existingApprovers = MultiLevelApprovalUtil.getInstance().getExistingApproversInLevel(approvalLevelId);
                if (existingApprovers != null) {
                    // exclude users who are already approvers in this level
                    Criteria existingApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), existingApprovers, 9);
                    // ANDed with the existing criteria when there is one, otherwise used alone.
                    baseCrit = baseCrit != null ? baseCrit.and(existingApproversCrit) : existingApproversCrit;
                }
            }
        }
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        // The module handler adjusts first, and the base handler then applies its own rules to
        // that result.
        baseCrit = mlaModuleHandler.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {

        Criteria criteria = null;
        APIRequest apiRequest = APIContext.getAPIRequest();

        // Filtered lists of all approvals are built without helpdesk and user scoping
        if (apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null && apiRequest.inputData.getListInfo().getFilterName() != null) {
            // The same save, clear and restore of the thread-local scope as in converToJSONArray,
            // here through setHelpdeskId, applied only when a named filter is in use.
            Long helpdeskId = MDHThreadLocal.getHelpdesk();
            Long threadLocaluserId = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.setHelpdeskId(null);
                MDHThreadLocal.setUserId(null);
                criteria = super.getSearchCriteria(input, sq);
                // The return inside try still runs finally, so the caller's scope is restored
                // before the criteria reach the caller.
                return criteria;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                MDHThreadLocal.setUserId(threadLocaluserId);
            }
        } else {
            criteria = super.getSearchCriteria(input, sq);
        }
        return criteria;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Sets the same FOR_ALL_APPROVALS flag as isAuthorized, covering requests whose scoping
        // runs without it having been set; the base scoping has already run by this point.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        String entityName = apiRequest.getEntityOrRelationshipName();
        if (entityName.equals("all_modules_approval") && apiRequest.navigationInfo == null) {
            apiRequest.setTransientValue("FOR_ALL_APPROVALS", "true");
        }
    }

    /**
     * Stores the stage of the addressed level as the stageid transient. Modules whose handler
     * returns no stage column skip this entirely, leaving stageid unset. There are three cases: a
     * level ADD or reset_levels reads the stage from the input, a level list GET parses it from
     * the search rule, and other calls read it from the database by level id. The stored value may
     * be null.
     */
    private void storeStageId(MLAModuleHandler mlaModuleHandler, MLAModuleValidator mlaModuleValidator, String entityName, APIRequest apiRequest, EntityBeanObject beanObject) throws Exception {

        String stageColumn = mlaModuleHandler.getStageColumn();
        if (stageColumn != null) {
            Long stageId = null;
            // reset_levels stores the raw "stage" JSONArray from the input's approval_level, not a
            // Long, and returns at once, so readers of stageid must handle both types.
            if (entityName.contains("approval_level") && (apiRequest.operation == EntityOperation.ADD || "reset_levels".equals(apiRequest.convenienceOperationName))) {
                if (apiRequest.operation != EntityOperation.ADD) {
                    apiRequest.setTransientValue("stageid", apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getJSONArray("stage"));
                    return;
                }
                // On ADD the bean's stage.id must pass the module validator's validateStageId,
                // otherwise an error is raised and no stage id is stored.
                stageId = beanObject.getJSONObject("stage").getLong("id");
                if (stageId == null) {
                    throw new SDPAPIException("api.mla.change.stageid.not.passed", 4201, "approval_level");
                } else if (!mlaModuleValidator.validateStageId(stageId)) {
                    throw new SDPAPIException("api.mla.change.stageid.not.valid", 4201, "approval_level");
                }
            } else if (entityName.contains("approval_level") && apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null && !"get_notification_content".equals(apiRequest.convenienceOperationName) && !"approval_summary".equals(apiRequest.convenienceOperationName)) {
                // read the stage id from the list search criteria
                List<Expression> expressions = apiRequest.inputData.getListInfo().getSearchRule().getExpressions();
                Iterator<Expression> iter = expressions.iterator();
                while (iter.hasNext()) {
                    Expression exp = iter.next();
                    String str = exp.toString();
                    // Example: an expression rendered as "stage.id = 7" yields 7. The first run of
                    // digits at or after "stage.id =" is taken, and when several expressions
                    // mention stage, the last one that contains digits wins.
                    if (str.contains("stage")) {
                        Pattern p = Pattern.compile("\\d+");
                        Matcher m = p.matcher(str.substring(str.indexOf("stage.id =")));
                        if (m.find()) {
                            String stage = m.group(0);
                            stageId = Long.parseLong(stage);
                        }
                    }
                }
            } else if (!"get_notification_content".equals(apiRequest.convenienceOperationName) && !"approval_summary".equals(apiRequest.convenienceOperationName) && !(entityName.contains("user") && "allowed_values".equals(apiRequest.convenienceOperationName))) {
                // Notification content, approval summary and user allowed_values calls are
                // excluded; for others the level id comes from the entity name, falling back to
                // the bean's id, and the stage is read from the database.
                Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
                if(approvalLevelId == null && beanObject != null) {
                    approvalLevelId = beanObject.getId();
                }
                stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(approvalLevelId);
            }
            apiRequest.setTransientValue("stageid", stageId);
        }
    }

    /**
     * Skipped entirely when authorization is skipped. Otherwise the acting user must equal
     * approver.id of the matched approval; an empty approval object from an unmatched id has no
     * approver, so org.json throws a JSONException there. After the ownership check the module
     * handler's authorizeApprovalActions must also agree, or error 4201 is raised.
     */
    private void authorizeApprovalActions(APIRequest apiRequest, JSONObject approval) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return;
        }

        Long userId = apiRequest.userId;
        if (!userId.equals(approval.getJSONObject("approver").getLong("id"))) {
            throw new SDPAPIException("api.mla.not.authorized.take.action", 4201, "approval");
        }
        String module = apiRequest.getTransientValue("approval_module").toString();
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        boolean isAuthorized = mlaModuleHandler.authorizeApprovalActions(apiRequest);
        if (!isAuthorized) {
            throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
        }
    }

    /**
     * The base put runs first; referenced fields other than status are then overwritten with a
     * partial bean of the referenced record, fetched by id, while status keeps the base form.
     */
    @Override
    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        super.putInPartialObject(obj, colName, value);
        Field field = EntityFields.getFieldByName(entity, colName);
        Entity refEntity = field.getRefEntity();
        if (refEntity != null && value != null && !colName.equals("status")) { //put partial data of referenced entities other than status
            // The value is cast to Long, so referenced columns passed here must hold Long ids.
            EntityBeanObject refEntityBeanObj = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(refEntity, (Long) value);
            refEntityBeanObj.setPartialObject(true);
            obj.put(field, refEntityBeanObj);
        }
    }

    /**
     * The base transformation runs first and the module handler, chosen through the no-argument
     * getModule, adjusts its output.
     */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        histDiff = super.transformHistoryDiffJson(histDiff);
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        return mlaModuleHandler.transformHistoryDiffJson(histDiff);
    }

    /**
     * Three cases: cross-module lists scoped to one associated record, other cross-module lists
     * rebuilt over every supported module, and approval_history lists reshaped by the module
     * listener. Other entities keep the base query.
     */
    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        query = super.modifyListQuery(input, query, apiRequest);
        String entityName = apiRequest.getEntityOrRelationshipName();
        String filterName = input.getFilterName();
        if (APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null) {
            if ("entity_approvals".equals(apiRequest.inputData.getContextParam())) {  // approvals of a given associated entity
                Criteria crit = query.getCriteria();
                // The default keeps approvals that are not deleted and not to_be_sent.
                Criteria is_deleted_crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0);    //non deleted approvals
                Criteria not_tobesend_crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, 1);  //non tobe-sent approvals
                Criteria default_crit = is_deleted_crit.and(not_tobesend_crit);

                String module = (String) apiRequest.getTransientValue("approval_module");
                // With a known module, its handler may choose to include to_be_sent approvals,
                // leaving only the not-deleted condition; without a module the default applies.
                if(module!=null) {
                    MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
                    boolean include_tobesent = mlaModuleHandler.includeTobeSentApprovalsInListAll();
                    default_crit = include_tobesent ? is_deleted_crit : is_deleted_crit.and(not_tobesend_crit);
                }
                // ANDed with whatever criteria the base query already had, or used alone.
                Criteria final_crit = crit != null ? crit.and(default_crit) : default_crit;
                query.setCriteria(final_crit);
            } else {
                // Unused optional joins are dropped first, so the criteria added next and the join
                // swap below work on the reduced query.
                query = removeUnwantedJoins(query);
                Criteria baseCriteria = query.getCriteria();
                // Filters: my_pending_approvals requires the level to be pending or pending
                // clarification; all_my_approvals excludes to_be_sent; no filter restricts to the
                // current user's approvals that are not to_be_sent. Any other filter name gets no
                // status criterion here.
                if ("my_pending_approvals".equals(filterName)) {
                    Criteria apprLvlStsCrit = new Criteria(Column.getColumn("approval_level_ApprovalLevel", "status_id"), MultiLevelApprovalUtil.pending, 0);
                    apprLvlStsCrit = apprLvlStsCrit.or(new Criteria(Column.getColumn("approval_level_ApprovalLevel", "status_id"), MultiLevelApprovalUtil.pending_clarification, 0));
                    baseCriteria = baseCriteria != null ? baseCriteria.and(apprLvlStsCrit) : apprLvlStsCrit;
                } else if ("all_my_approvals".equals(filterName)) {
                    Criteria apprStsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, 1);
                    baseCriteria = baseCriteria != null ? baseCriteria.and(apprStsCrit) : apprStsCrit;
                } else if (filterName == null) {
                    Criteria loggedin_user_crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), apiRequest.userId, 0);
                    Criteria not_tobesend_crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, 1);
                    baseCriteria = baseCriteria != null ? baseCriteria.and((loggedin_user_crit.and(not_tobesend_crit))) : loggedin_user_crit.and(not_tobesend_crit);
                }
                // Deleted approvals are excluded for every filter.
                Criteria is_deleted_crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0);    //non deleted approvals
                baseCriteria = baseCriteria != null ? baseCriteria.and(is_deleted_crit) : is_deleted_crit;
                query.setCriteria(baseCriteria);

                HashMap<String, Join> modifiedJoins = new HashMap<>();
                ArrayList<Criteria> moduleCriterias = new ArrayList<>();

                // Each supported module's feature name is checked for enablement: purchase_request
                // and purchase_order map to "Purchase", change and release to "ChangeModule",
                // request to "Requests", and any other module is used as it stands.
                for (String module : MultiLevelApprovalUtil.mla_supported_modules) {

                    String moduleName = module;
                    if (module.equals("purchase_request") || module.equals("purchase_order")) {
                        moduleName = "Purchase";
                    } else if (module.equals("change") || module.equals("release")) {
                        moduleName = "ChangeModule";
                    } else if (module.equals("request")) {
                        moduleName = "Requests";
                    }

                    MLAModuleHandler moduleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
                    // Join replacements are collected from every supported module, enabled or not;
                    // the map is passed in and returned, so each module can add or override
                    // entries keyed by referenced table.
                    modifiedJoins = moduleHandler.getModuleModifiedJoinForAllApprovals(query, modifiedJoins, filterName);
                    if (ServiceDeskUtil.getInstance().isModuleEnabled(moduleName)) { // Check if module is enabled
                        moduleCriterias.add(moduleHandler.getModuleCriteriaForAllApprovals(baseCriteria, filterName));
                    }
                }

                // The query is rebuilt on ApprovalDetails, and any join whose referenced table has
                // a replacement is swapped for it while the join order is kept.
                SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
                ArrayList<Join> joins = (ArrayList<Join>) query.getJoins();
                for (Join join : joins) {
                    String refTable = join.getReferencedTableName();
                    if (modifiedJoins.containsKey(refTable)) {
                        modifiedSql.addJoin(modifiedJoins.get(refTable));
                    } else {
                        modifiedSql.addJoin(join);
                    }
                }

                Criteria allModuleNotNullCriteria = null;

                // The module criteria are chained with or, each wrapping the chain built so far.
                // The chain is then ANDed with the filtered criteria, so a row must pass the
                // filters and at least one enabled module's criterion.
                for (Criteria moduleCriteria : moduleCriterias) {
                    allModuleNotNullCriteria = moduleCriteria.or(allModuleNotNullCriteria);
                }
                modifiedSql.setCriteria(query.getCriteria().and(allModuleNotNullCriteria));

                // Select, group-by and sort columns and the range are copied so that paging and
                // ordering stay as requested.
                modifiedSql.addSelectColumns(query.getSelectColumns());
                modifiedSql.addGroupByColumns(query.getGroupByColumns());
                modifiedSql.addSortColumns(query.getSortColumns());
                modifiedSql.setRange(query.getRange());
                query = modifiedSql;
            }
        } else if (entityName.equals("approval_history")) {
            String module = MultiLevelApprovalUtil.getInstance().getModule();
            MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
            query = mlaModuleListener.modifyApprovalHistoryListQuery(input, query, apiRequest);
        }
        return query;
    }

    /**
     * Counts with the same thread-local scoping rule as getSearchCriteria, so the count matches
     * the rows that the filtered cross-module list returns.
     */
    @Override
    public long getTotalCount(SelectQuery qry) throws SDPAPIException {

        long count = 0;
        APIRequest apiRequest = APIContext.getAPIRequest();

        if (apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null && apiRequest.inputData.getListInfo().getFilterName() != null) {
            Long helpdeskId = MDHThreadLocal.getHelpdesk();
            Long threadLocaluserId = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.setHelpdeskId(null);
                MDHThreadLocal.setUserId(null);
                count = super.getTotalCount(qry);
                // The return inside try still runs finally, which restores the caller's helpdesk
                // and user ids.
                return count;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                MDHThreadLocal.setUserId(threadLocaluserId);
            }
        } else {
            count = super.getTotalCount(qry);
        }
        return count;
    }

    /**
     * Drops joins to four optional tables unless some criteria, select, group-by or sort column
     * refers to them through a join alias. Aliases are mapped to table names from both ends of
     * every join. Example: when only ApprovalDetails columns are used, the join to
     * POVendorCurrency is skipped; if a sort column uses that table's alias, the join is kept. The
     * rebuilt query is rooted at ApprovalDetails and copies criteria, columns and range.
     */
    protected SelectQuery removeUnwantedJoins(SelectQuery sql) throws Exception {

        ArrayList<Join> joins = (ArrayList<Join>) sql.getJoins();

        HashSet<String> unwantedTables = new HashSet<>(Arrays.asList("ReleaseToDescription", "ReleaseToClosureCode", "ReleaseToDefaultDescFields", "POVendorCurrency"));
        HashMap<String, String> tableAliasToTable = new HashMap<>();
        for (Join join : joins) {
            tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
            tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
        }

        HashSet<String> requiredTables = new HashSet<>();

        Criteria criteria = sql.getCriteria();
        ArrayList<Column> criteriaColumns = new ArrayList<>();
        if (criteria != null) {
            collectCriteriaColumns(criteria, criteriaColumns);
            for (Column critCol : criteriaColumns) {
                requiredTables.add(tableAliasToTable.get(critCol.getTableAlias()));
            }
        }

        List<Column> selectColumns = sql.getSelectColumns();
        for (Column selectCol : selectColumns) {
            requiredTables.add(tableAliasToTable.get(selectCol.getTableAlias()));
        }

        List<Column> groupByColumns = sql.getGroupByColumns();
        for (Column gbCol : groupByColumns) {
            requiredTables.add(tableAliasToTable.get(gbCol.getTableAlias()));
        }

        List<SortColumn> orderByColumns = sql.getSortColumns();
        for (SortColumn sortCol : orderByColumns) {
            requiredTables.add(tableAliasToTable.get(sortCol.getTableAlias()));
        }

        SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        for (Join join : joins) {
            String refTable = join.getReferencedTableName();
            // A join is removed only when its table is both optional and unreferenced; all other
            // joins are kept in their original order.
            if (unwantedTables.contains(refTable) && !requiredTables.contains(refTable)) {
                continue;
            }
            modifiedSql.addJoin(join);
        }

        modifiedSql.setCriteria(criteria);
        modifiedSql.addSelectColumns(selectColumns);
        modifiedSql.addGroupByColumns(groupByColumns);
        modifiedSql.addSortColumns(orderByColumns);
        modifiedSql.setRange(sql.getRange());

        return modifiedSql;
    }

    /**
     * Flattens a criteria tree into its leaf columns, left subtree before right. A node with
     * neither side is a leaf and adds its own column. Example: (A=1 AND (B=2 OR C=3)) adds A, then
     * B, then C.
     */
    public void collectCriteriaColumns(Criteria criteria, ArrayList<Column> criteriaColumns) {
        Criteria leftCriteria = criteria.getLeftCriteria();
        Criteria rightCriteria = criteria.getRightCriteria();

        if (leftCriteria == null && rightCriteria == null) {
            criteriaColumns.add(criteria.getColumn());
            return;
        }
        collectCriteriaColumns(leftCriteria, criteriaColumns);
        collectCriteriaColumns(rightCriteria, criteriaColumns);
    }

    /**
     * In cross-module mode the default required fields are set on the list info before the base
     * adds select columns, so those fields are selected too.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        if(APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null) {
            MultiLevelApprovalUtil.getInstance().setDefaultReqFieldsForAllApprovals(input);
        }
        super.addSelectColumnsToSelectQuery(query, input);
    }

    /**
     * Builds metadata in three steps on the same object: the base metadata first, then
     * parent-entity fields from the workflow utility for custom trigger criteria, and finally
     * in-place changes by the module handler.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        String module = MultiLevelApprovalUtil.getInstance().getModule(this.entity.getName(), apiRequest.navigationInfo);
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");

        String forStr = apiRequest.inputData.getContextParam();
        // Parent-entity fields are added only for the two custom trigger criteria context params,
        // and only when a custom trigger workflow is configured for this entity.
        if( forStr != null && ((forStr.equals("approval_custom_trigger.criteria")
                || forStr.equals("approval_level_custom_trigger.criteria")))
                && WorkFlowConfig.isWorkFlowConfigured(this.entity.getName(), WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)) {

            // Exceptions inside the lambda are printed rather than thrown, since the consumer
            // cannot throw checked exceptions; the metadata is then returned without those fields.
            WorkFlowRuleUtil.getInstance(this.entity.getName()).ifPresent(workFlowUtil -> {
                try {
                    workFlowUtil.getMetaInfoForParentEntity(apiRequest, Entity.getByName(this.entity.getName()), metaInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }

        mlaModuleHandler.modifyMetaInfo(apiRequest, metaInfo);
        return metaInfo;
    }

    /**
     * The module handler decides; if resolving the module or asking its handler fails, the error
     * is logged and the base rule decides instead.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try {
            APIContext.getAPIRequest();
            String module = MultiLevelApprovalUtil.getInstance().getModule(this.entity.getName(), parentInfo);
            MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
            return mlaModuleHandler.includeFieldInMetainfo(field, inputData, parentInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * User and orguser references expose a fixed set of subfields, status exposes its name, and
     * approvals expose their approver; every other pair is left to the base rule.
     */
    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {

        ArrayList<String> userSubFieldsList = new ArrayList<>();
        userSubFieldsList.add("employee_id");
        userSubFieldsList.add("email_id");
        userSubFieldsList.add("secondary_emailids");
        userSubFieldsList.add("is_vipuser");
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        userSubFieldsList.add("is_technician");
        userSubFieldsList.add("name");

        if ((f.getRefEntity().getName().equals("user") || f.getRefEntity().getName().equals("orguser")) && userSubFieldsList.contains(childfield.getName())) {
            return true;
        }
        if (f.getName().equals("status") && childfield.getName().equals("name")) {
            return true;
        }
        if (f.getName().equals("approvals") && childfield.getName().equals("approver")) {
            return true;
        }
        return super.includeChildFields(f, childfield, inputData);
    }


    /**
     * Builds the resource path from the module's plural name. Example: for an approval bean with
     * id 9, whose level bean has id 3 and whose parent record has id 5, the path is "/" + plural +
     * "/5/approval_levels/3/approvals/9", and METAINFO appends "/_metainfo". With no bean the path
     * stops at the collection. An empty string is returned when no module resolves.
     */
    @Override
    public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean) {
        String url = "";
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            String module = MultiLevelApprovalUtil.getInstance().getModule(apiRequest.entity.getName(), apiRequest.navigationInfo);
            if(module != null) {

                url = "/" + Entity.getByName(module).getPluralName();
                if (bean != null) {
                    // Level beans take the parent record id from the bean embedded under the
                    // module name; when it is absent the id segment is omitted.
                    if (entity.isDescendantOf(Entity.getByName("approval_level"))) {
                        EntityBeanObject moduleBean = bean.getEntityBeanObject(module);
                        if (moduleBean != null) {
                            url += "/" + moduleBean.getId();
                        }
                        url += "/" + "approval_levels";
                    } else if (entity.isDescendantOf(Entity.getByName("approval"))) {
                        EntityBeanObject approvalLevelBean = bean.getEntityBeanObject("approval_level");
                        if (approvalLevelBean != null) {
                            EntityBeanObject parentBean = approvalLevelBean.getEntityBeanObject(module);
                            if (parentBean != null) {
                                url += "/" + parentBean.getId();
                            }
                            url += "/" + "approval_levels" + "/" + approvalLevelBean.getId();
                        }
                        url += "/" + "approvals";
                    }
                    // The bean's own id is appended last, so a bean without an id yields a
                    // collection path.
                    if (bean.getId() != null) {
                        url += "/" + bean.getId();
                    }
                } else {
                    url += "/" + "approval_levels";
                    if (entity.isDescendantOf(Entity.getByName("approval"))) {
                        url += "/" + "approvals";
                    }
                }
                if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
                    url += "/_metainfo";
                }
            }
        } catch (Exception e) {
            // On failure the error is logged and whatever part of the path was built so far is
            // returned.
            LOGGER.log(Level.SEVERE, null, e);
        }
        return url;
    }

    /**
     * approval_level is checked before approval; an entity that descends from neither gets null.
     */
    @Override
    public String getBaseEntityName() {
        if (entity.isDescendantOf(Entity.getByName("approval_level"))) {
            return "approval_level";
        } else if (entity.isDescendantOf(Entity.getByName("approval"))) {
            return "approval";
        }
        return null;
    }

    /**
     * A workflow utility configured for this entity may supply the link; when it has none for this
     * field, the base link is used.
     */
    @Override
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(entity.getName());
        if(util.isPresent()) {
            String value = util.get().getLinkToReplace(fieldName, entityObj);
            if(value != null) {
                return value;
            }
        }
        return super.generateLink(id, fieldName, entityObj);
    }

    /**
     * Placeholders whose first path segment references the configured workflow parent entity are
     * resolved by the parent's own handler. The rest of the path is applied to the referenced
     * parent bean; everything else uses the base resolution.
     */
    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        // Splits at the first dot only, e.g. "change.title" gives "change" and "title", and
        // "change.owner.name" gives "change" and "owner.name".
        String[] fields = colName.split("\\.", 2);
        Field field = APIFrameworkUtil.getFieldForXPath(entity, fields[0]);
        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(entity.getName()).orElse(null);
        // All of these must hold: a default workflow config with a parent entity, a known field,
        // and a field that references exactly that parent entity.
        if(entityConfig != null && entityConfig.getParentEntity() != null && field != null && field.getRefEntity() != null && field.getRefEntity().getName().equals(entityConfig.getParentEntity())) {
            // resolve the placeholder through the parent entity's handler
            Entity parentEntity = Entity.getByName(entityConfig.getParentEntity());
            if(parentEntity != null){
                DefaultEntityHandler handler = (DefaultEntityHandler)parentEntity.getHandlerInstance();
                EntityBeanObject parentBean = entityObj.getEntityBeanObject(field);
                return handler.getValueToReplace(fields[1], parentBean, encode);
            }
        }
        return super.getValueToReplace(colName, entityObj, encode);
    }
}

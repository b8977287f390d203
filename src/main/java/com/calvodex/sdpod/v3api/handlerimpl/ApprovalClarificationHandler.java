/*
 * Authorizes and runs requests on approval clarifications, and hands the final decision to a
 * module-specific approval handler. It finds that handler in MultiLevelApprovalUtil.allInstances
 * by module name. isAuthorized stores the module, module id, level id and approval id as transient
 * values on the APIRequest, and handleOperation and modifyListQuery read them later, so
 * authorization must run before either of them uses those values. handleOperation calls
 * isAuthorized itself for mark_as_resolved, mark_as_pending and
 * get_approvers_having_clarifications, then passes the work to ApprovalClarificationUtil. For
 * reply it caches the stored clarification and delegates to CommentHandler, which also handles
 * every other operation. modifyListQuery narrows a top-level listing either to the approval levels
 * of one module or to clarifications addressed to the current user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This handler controls the authorization and execution for approval clarifications.
 * get, update and delete handled by CommentHandler
 */
public class ApprovalClarificationHandler extends CommentHandler
{
   private static Logger logger = Logger.getLogger(ApprovalClarificationHandler.class.getName());
   
   public ApprovalClarificationHandler(Entity entity)
   {
      super(entity);
   }
   
   @Override
   public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
   {
      logger.log(Level.INFO,"Approval Clarification Handler isAuthorization called. ");
      String convenienceOperation = apiRequest.convenienceOperationName;
      
      // A null navigationInfo means the request is not nested under an approval, so it is a
      // top-level request over all clarifications; the FOR_ALL_CLARIFICATIONS flag records this
      // for later steps.
      if(apiRequest.navigationInfo == null)
      {
         apiRequest.setTransientValue("FOR_ALL_CLARIFICATIONS", "true"); 
       
         JSONObject inputData = apiRequest.inputData.getInputJSON();
         String module = null;
         Long moduleId = null;
         if(inputData != null){
            JSONObject entityJson = inputData.optJSONObject("entity");
            if(entityJson != null && !(entityJson.equals(JSONObject.NULL)) && entityJson.length() > 0){
               Set<String> keys = entityJson.keySet();
               // Only the first key under "entity" is read as the module name. For example,
               // {"entity":{"request":{"id":5}}} gives module "request" and moduleId 5, and a
               // missing "id" gives 0 through optLong.
               module = keys.iterator().next();
               moduleId = entityJson.optJSONObject(module).optLong("id");
               apiRequest.setTransientValue("approval_module", module);
               apiRequest.setTransientValue("approval_module_id", moduleId);
            }

            if(module != null){
               // When a module is named, that module's approval handler decides alone, and the
               // check below is never reached. allInstances must hold an entry for the module, or
               // the request is rejected.
               if(MultiLevelApprovalUtil.allInstances.get(module) == null){
                  throw new SDPAPIException(4012, "entity");
               }
               MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
               return mlaModuleHandler.approvalClarificationAuthorization(info, definedRoles, eob, apiRequest);
            }
         }
         // With no module named, these two kinds of top-level request are rejected with 4012
         // because both need a module and id. Any other top-level request is allowed here with no
         // further check.
         if("get_approvers_having_clarifications".equals(convenienceOperation) || "entity_clarifications".equals(apiRequest.inputData.getContextParam())){
            if(module == null || moduleId == null){
               throw new SDPAPIException(4012, "entity");
            }
         }
         return true;
      }
      else if(apiRequest.operation == EntityOperation.GET && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && "user".equals(info.referringField.getEntity().getName())){
         // Authorizing attachments of clarifications
         return ApprovalClarificationUtil.getInstance().checkClarificationViewPermission(eob.getId(), apiRequest.userId);
      }
      
      // For a nested request, the module, module id, level id and approval id come from the entity
      // name and navigation path. They are stored as transient values so later steps, including
      // the module handler and ApprovalClarificationUtil, can read them without deriving them
      // again.
      String entityName = this.entity.getName();
      String module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);   
      Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);   
      Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
      Long approvalId = MultiLevelApprovalUtil.getInstance().getApprovalId(entityName);
      
      apiRequest.setTransientValue("approval_module", module);
      apiRequest.setTransientValue("approval_module_id", moduleId);   
      apiRequest.setTransientValue("level_id", approvalLevelId);
      apiRequest.setTransientValue("approval_id", approvalId);
      
      // This return comes after the transient values are set, so skipped requests still carry
      // module and approval ids into handleOperation and the list query.
      if(apiRequest.requestPolicy.skipAuthorization){
         return true;
      }
      
      // The CommentHandler check runs first; a false result returns at once and the module handler
      // is never consulted.
      boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
      if(!isAuthorized){
         return isAuthorized;
      }
      
      MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
      
      if("mark_as_resolved".equals(convenienceOperation) || "mark_as_pending".equals(convenienceOperation) || "reply".equals(convenienceOperation)){
         // The old bean comes either from AuthInfo or from the "old_bean" transient value that
         // handleOperation sets for reply. The stored clarification must belong to the approval
         // named in the path, otherwise 4007 is thrown. A failed approver check only clears
         // isAuthorized and does not return, so the module handler still runs.
         EntityBeanObject bean = info.oldBean != null ? info.oldBean : (EntityBeanObject) apiRequest.getTransientValue("old_bean");
         if(bean != null){
            Long dbApprovalId = bean.getJSONObject("approval").getLong("id");
            if(!dbApprovalId.equals(approvalId)){
               throw new SDPAPIException(4007);
            }
         }
         if(!ApprovalClarificationUtil.getInstance().checkApprover(apiRequest)){
            isAuthorized = false;
         }
      }
      else if(convenienceOperation == null){
         // Adding a clarification requires the caller to pass checkApprover. On failure this
         // returns false directly, bypassing the module handler.
         if(apiRequest.operation == EntityOperation.ADD){
            if(!ApprovalClarificationUtil.getInstance().checkApprover(apiRequest)){
               return false;
            }
         }
         else if(apiRequest.operation == EntityOperation.UPDATE){
            // An update is decided only by comparing the caller with the comment owner, and it
            // returns before the module handler is called.
            CommentBean oldBean = (CommentBean) info.oldBean;
            return apiRequest.userId.equals(oldBean.getCommentOwner())? true : false ;
         }
         else if(apiRequest.operation == EntityOperation.DELETE){
            // A delete is refused unless the caller is the system user.
            if(!apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
               return false;
            }
         }
         else if(apiRequest.operation == EntityOperation.GET){
            apiRequest.inputData.getInputJSON();
            if(!ApprovalClarificationUtil.getInstance().checkApprover(apiRequest)){
               isAuthorized = false;
            }
         }
      }
      
      // The result so far reaches the module handler only through the "isAuthorized" transient
      // value. The method returns whatever that handler returns.
      apiRequest.setTransientValue("isAuthorized", isAuthorized);
      isAuthorized = mlaModuleHandler.approvalClarificationAuthorization(info, definedRoles, eob, apiRequest);
      return isAuthorized;
   }

   /**
    * Handles the convenience operation of marking as resolve and pending.
    */
   @Override
   public APIResult handleOperation(APIRequest apiRequest) throws Exception
   {
      String convenienceOperation = apiRequest.convenienceOperationName;
      logger.log(Level.INFO,"Approval Clarification Handler handleOperation called for " + convenienceOperation);
      // These three operations are authorized and executed here rather than in CommentHandler.
      if(convenienceOperation.equals("mark_as_resolved") || convenienceOperation.equals("mark_as_pending") || convenienceOperation.equals("get_approvers_having_clarifications"))
      {
         AuthInfo authInfo = null;
         // An entityId points at one clarification, so the check runs as UPDATE. Without one it
         // runs as GET, as for get_approvers_having_clarifications.
         if(apiRequest.entityId != null) {
            authInfo = new AuthInfo(this.entity, EntityOperation.UPDATE);
         } else {
            authInfo = new AuthInfo(this.entity, EntityOperation.GET);
         }
         authInfo.parentInfo = apiRequest.navigationInfo;
         authInfo.referringField = ( apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null );
         if( apiRequest.entityId != null )
         {
            // Loading the stored clarification lets isAuthorized compare its approval id with the
            // one in the path.
            authInfo.oldBean = SDPAPIUtil.getEntityBeanObject("approval_clarification", apiRequest.entityId);
         }
         apiRequest.authInfo = authInfo;
         
         // Calling isAuthorized here also fills the module and approval transient values that the
         // following lines read.
         boolean isAuthorized = isAuthorized(apiRequest.authInfo, null,  apiRequest.entity.getNewBeanObject(), apiRequest);
         if(!isAuthorized)
         {
            throw new SDPAPIException("sdp.api.unauthorized", 4301, "approval_clarification");
         }
         String module = (String) apiRequest.getTransientValue("approval_module");
         // The module was set by isAuthorized. It is null only if that method found no module, and
         // then 4012 is thrown.
         if(module == null){
            throw new SDPAPIException(4012, "entity");
         }
         MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
         MLAModuleListener mlaModuleListener = (MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");   
         EntityValidatorUtil.getEntityValidatorInstance(apiRequest.entity).validateAndPreProcess(null, null);
         // For resolved and pending, the result is an empty response on apiRequest.er. Only
         // get_approvers_having_clarifications replaces it with data.
         APIResult result = new APIResult(apiRequest.er);
         if(convenienceOperation.equals("mark_as_resolved"))
         {
            ApprovalClarificationUtil.getInstance().handleMarkAsResolved(mlaModuleHandler, mlaModuleListener, apiRequest.entityId, apiRequest);
         }
         else if(convenienceOperation.equals("mark_as_pending"))
         {
            ApprovalClarificationUtil.getInstance().handleMarkAsPending(mlaModuleHandler, mlaModuleListener, apiRequest.entityId, apiRequest);
         }
         else if(convenienceOperation.equals("get_approvers_having_clarifications"))
         {
            result = ApprovalClarificationUtil.getInstance().getApproversHavingClarifications(mlaModuleHandler, mlaModuleListener, apiRequest.entityId, apiRequest);
         }
         // Messages are added to whichever response was produced, and that response is wrapped in
         // a fresh APIResult.
         result.er.addMessages(new EntityMessages());
         return new APIResult(result.er);
      }
      else if("reply".equals(convenienceOperation)){
         // The stored clarification is cached under "old_bean" before CommentHandler runs.
         // isAuthorized uses it for the approval id check when AuthInfo carries no old bean.
         apiRequest.setTransientValue("old_bean", SDPAPIUtil.getEntityBeanObject("approval_clarification", apiRequest.entityId));
      }
      return super.handleOperation(apiRequest);
   }
   
   @Override
   protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception
   {
      // The parent's criteria are kept, and each filter added below is joined to them with AND.
      query = super.modifyListQuery(input, query, apiRequest);
      Criteria queryCrit = query.getCriteria();
      
      if(apiRequest.navigationInfo == null)
      {
         if("entity_clarifications".equals(apiRequest.inputData.getContextParam())){
            
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            // The transient values set by isAuthorized are preferred, and MultiLevelApprovalUtil
            // is consulted only when they are absent.
            String module = apiRequest.getTransientValue("approval_module") != null ? (String) apiRequest.getTransientValue("approval_module") : MultiLevelApprovalUtil.getInstance().getModule("FOR_GET_ALL", apiRequest.navigationInfo);
            Long moduleId = apiRequest.getTransientValue("approval_module_id") != null? (Long) apiRequest.getTransientValue("approval_module_id") : MultiLevelApprovalUtil.getInstance().getModuleId("FOR_GET_ALL", apiRequest.navigationInfo);
            // The approval_level filter is optional; a present level object without "id" gives 0
            // through optLong.
            Long approvalLevelId = inputData.has("approval_level") ? inputData.optJSONObject("approval_level").optLong("id") : null;
            // The row count is set to ListInfo.MAX_ROW_COUNT so the module's levels are fetched in
            // one page for the membership check.
            JSONObject listInfo = new JSONObject().put("row_count", ListInfo.MAX_ROW_COUNT);
            JSONArray levels = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module, moduleId, null, null, null, apiRequest, listInfo);
            ArrayList<Long> levelsArray = new ArrayList<>();
            for(int i = 0; i< levels.length(); i++){
               JSONObject level = levels.optJSONObject(i);
               levelsArray.add(level.getLong("id"));
            }
            
            int availableLevelsSize = levelsArray.size();
            
            // A requested level must be one of the module's levels. For example, with levels [11,
            // 12], a request for level 13 throws 4001, and any requested level throws 4001 when
            // the module has no levels.
            if( (approvalLevelId != null && ( (availableLevelsSize > 0 && !levelsArray.contains(approvalLevelId)) || availableLevelsSize == 0 ) ) ){
               throw new SDPAPIException(4001, "approval_level");
            }
            
            Criteria moduleCrit = null;
            // The filter uses the single requested level if one was given, otherwise all of the
            // module's levels.
            if(approvalLevelId != null){
               moduleCrit = new Criteria(Column.getColumn("approval_ApprovalDetails", "approval_level_id"), approvalLevelId, 0);
            }else if(availableLevelsSize > 0) {
               moduleCrit = new Criteria(Column.getColumn("approval_ApprovalDetails", "approval_level_id"), levelsArray.toArray(), 8);
            }else{
               // no approval levels. So the output will be an empty set
               moduleCrit = new Criteria(Column.getColumn("approval_ApprovalDetails", "approval_level_id"), 0l, 0);
            }
            queryCrit = queryCrit != null ? queryCrit.and(moduleCrit) : moduleCrit;
         }else{
            // Without the entity_clarifications context, the list is joined to
            // Clarification_To_User and limited to rows whose USER_ID is the caller.
            query.addJoin(new Join("ApprovalClarification","Clarification_To_User",new String[]{"COMMENTID"},new String[]{"COMMENTID"},1));
            query.addSelectColumn(Column.getColumn("Clarification_To_User", "COMMENTID"));
            Criteria userCrit = new Criteria(Column.getColumn("Clarification_To_User", "USER_ID"), apiRequest.userId, 0);
            queryCrit = queryCrit != null ? queryCrit.and(userCrit) : userCrit;
         }
      }
      logger.log(Level.INFO, "Final criteria {0}", queryCrit);
      // The merged criteria replace the query's criteria, so the parent's filters survive only
      // through the AND above.
      query.setCriteria(queryCrit);
      return query;
   }
}

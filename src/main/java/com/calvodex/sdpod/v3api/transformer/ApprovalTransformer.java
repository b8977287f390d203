/*
 * Shapes the API JSON for approval-related entities after the base transformer has run. When the
 * request carries the FOR_ALL_APPROVALS transient value, initListRendering first counts
 * clarifications per approval and stores the counts on the request. transformJSON then reads those
 * counts, tags each approval with its owning module and portal, and strips other modules' data.
 * Otherwise it fills per-entity fields for approval levels, history and approvals. It then hands
 * off to the module's own MLAModuleTransformer when one is registered.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalTransformer extends EntityTransformer {

	private static final Logger LOGGER = Logger.getLogger(ApprovalTransformer.class.getName());

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The base transform must run first, because transformJSON reads and edits keys such as
		// approval_level and status that it fills in.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		String entityName = entity.getName();
		transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
	}

	public ApprovalTransformer(Entity entity) {
		super(entity);
	}
	
	/**
	 * Every value this method reads from the request context is a transient value set earlier in
	 * the same request, such as the count map and CURRENT_APPROVAL_LEVEL_ID.
	 */
	private void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo , String entityName) throws Exception {

		if((APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null)){
			JSONObject level = entityJSON.getJSONObject("approval_level");
			String module = null;
			
			// Modules are tested in a fixed order, and the first non-null one wins. JSONObject.get
			// throws for a missing key, so each key tested before a match must be present, even if
			// its value is null.
			if(!(boolean)level.get("request").toString().equals("null")){
				module = "request" ;
				Long requestId = level.getJSONObject("request").getLong("id");
				Long approvalLevelId = level.getLong("id");
				Long approvalId = entityJSON.getId();
				Long approvalStatusId = entityJSON.getJSONObject("status").getLong("id");
				
				// initListRendering fills this map with an entry for every approval id in the
				// result, using 0 when there are none. The unboxing below relies on that entry
				// being there.
				HashMap<Long, Integer> approvalClrCountMap = (HashMap<Long, Integer>) APIContext.getAPIRequest().getTransientValue("Approval_Clarifications_Count_Map");
				int all_clarif_count = approvalClrCountMap.get(approvalId);
				entityJSON.put("clarifications_raised", all_clarif_count > 0);
				// For an approval whose status is pending clarification, the same total count is
				// reported again as the pending count.
				if(approvalStatusId.equals(MultiLevelApprovalUtil.pending_clarification)){
					int pending_clarif_count = approvalClrCountMap.get(approvalId);
					entityJSON.put("pending_clarification_count", pending_clarif_count);
				}
			} else if(!(boolean)level.get("change").toString().equals("null")){
				module = "change" ;
			} else if(!(boolean)level.get("purchase_order").toString().equals("null")) {
				module = "purchase_order" ;
			} else if(!(boolean)level.get("release").toString().equals("null")) {
				module = "release" ;
			} else if(!(boolean)level.get("purchase_request").toString().equals("null")) {
				module = "purchase_request" ;
			}
			
			// This path returns early, so none of the per-entity handling below and no
			// module-specific transformer runs for these listings.
			if(module != null) {
				entityJSON.put("associated_entity", module);
				Long moduleId = level.getJSONObject(module).getLong("id");
				Long portalId = MultiLevelApprovalUtil.getInstance().getPortalId(module, moduleId);
				String portalName = MDHSettings.getInstance().getHelpdeskName(portalId);
				entityJSON.put("portal_id", portalId);
				entityJSON.put("portal_name", portalName);
				removeOtherModuleAttributes(level, module);
				return;
			}
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
        // If there is no transient module, the utility's current module is used. Any exception
        // from that lookup is swallowed and leaves module null, which later skips the module
        // transformer.
        String module = (apiRequest.getTransientValue("approval_module") != null) ? (String) apiRequest.getTransientValue("approval_module") : null;
		try {
			module = module == null ? MultiLevelApprovalUtil.getInstance().getModule() : module;
		} catch (Exception e){}
		if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
			Long moduleId = null;
			// The loop reassigns module on each pass. If no supported module key is set, moduleId
			// stays null and module ends as the last entry in the list.
			for(int i = 0; i < MultiLevelApprovalUtil.mla_supported_modules.size(); i++) {
				module = MultiLevelApprovalUtil.mla_supported_modules.get(i);
				if (entityJSON.has(module) && !(entityJSON.get(module).toString().equals("null"))) {
					moduleId = entityJSON.getJSONObject(module).getLong("id");
					break;
				}
			}
			List<String> fieldsRequired = null;
			if(listInfo != null) {
				fieldsRequired = listInfo.getRequiredFields();
			}
			// A null field list means every field is rendered. In that case, or when value is
			// asked for, value is rewritten as a string and paired with type "percent".
			if(fieldsRequired == null || fieldsRequired.contains("value")){
				Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"), value.toString());
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "percent");
				
			}
			Long currentLevelId;
			// A level id already stored on the request is preferred over a fresh lookup by module,
			// module id and stage.
			if(APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_ID") != null) {
				currentLevelId = (Long) APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_ID");
			} else {
				currentLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelId(moduleId,module,(Long) APIContext.getAPIRequest().getTransientValue("stageid"));
			}
			// is_current is true only for the level whose id equals the current level id, so at
			// most one level in a list is marked.
			entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"), entityJSON.getId().equals(currentLevelId));
		} else if (entityName.equals("approval_history")){
			// This expects module to be registered in allInstances; the stage is copied only when
			// the module's handler has a stage column.
			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
			if(mlaModuleHandler.getStageColumn() != null){
				HashMap<Long, JSONObject> level_stage_map = (HashMap<Long, JSONObject>) APIContext.getAPIRequest().getTransientValue("LEVEL_STAGE_MAP");
				// LEVEL_STAGE_MAP is keyed by approval level id. optLong gives 0 when the level
				// has no id.
				JSONObject stageJSON = level_stage_map.get(entityJSON.optJSONObject("approval_level").optLong("id"));
				entityJSON.put("stage", stageJSON);
			}
		} else {
			JSONObject approverJSON = entityJSON.optJSONObject("approver");
			if(approverJSON != null) {
				Long userId = approverJSON.optLong("id");
				// The key field is kept only for the approver who is the calling user. optLong
				// yields 0 for an approver without an id, which then fails the comparison.
				if(!Objects.equals(APIContext.getAPIRequest().userId, userId)){
					entityJSON.remove("key");
				}
			}
		}
		
		// A module with no registered instances gets no extra transformation.
		MLAModuleTransformer mlaModuleTransformer = (module == null || MultiLevelApprovalUtil.allInstances.get(module) == null) ? null : (MLAModuleTransformer) MultiLevelApprovalUtil.allInstances.get(module).get("approval_transformer");
		if(mlaModuleTransformer!=null){
			mlaModuleTransformer.transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
		}
	}

	/**
	 * This edits level in place, leaving only the chosen module's reference.
	 */
	private void removeOtherModuleAttributes(JSONObject level, String module) throws Exception {
		for(int i=0;i<MultiLevelApprovalUtil.mla_supported_modules.size();i++)
    	{
    		String supported_module = MultiLevelApprovalUtil.mla_supported_modules.get(i);
    		if(!supported_module.equals(module))
    		{
    			level.remove(supported_module);
    		}
    	}
		// change_stage belongs to changes, so it is dropped for every other module.
		if(!module.equals("change"))
		{   
			level.remove("change_stage");
		}
		if(module.equals("request"))
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
	        // If the request did not set a viewing rule, the default is "Approvers", which keeps
	        // the cost. total_cost is removed when the rule is "None", or when its value is
	        // exactly the string "0.00".
	        String usersTypeAllowed = (apiRequest.getTransientValue("service_cost_viewable") != null) ? (String) apiRequest.getTransientValue("service_cost_viewable") : "Approvers";
			if("None".equals(usersTypeAllowed) || (level.getJSONObject("request").has("total_cost") && "0.00".equals(level.getJSONObject("request").get("total_cost")))){
				level.getJSONObject("request").remove("total_cost");
			}
		}
	}
	
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
    	super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
    	// An identifier reference to a request is replaced by a temporary bean built from the id,
    	// instead of the plain reference the base class puts.
    	if(refEntity.getName().equals("request") && fieldInRefEntity.isIdentifier() && value != null) {
        	EntityBeanObject woBean = EntityBeanUtil.getTempObject(refEntity, (Long)value);
        	entityJSON.put(currentField.getName(),woBean);
        }
    }
	
	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		// This runs before rows are transformed, so the count map exists when transformJSON reads
		// it.
		if((apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null)){
			ArrayList<Long> approvalIds = new ArrayList(resultObj.keySet());

			HashMap<Long, Integer> approvalClrCountMap = new HashMap<Long, Integer>();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
			sql.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
			sql.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
			sql.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
			Join approvalClarificationJoin = new Join("ApprovalClarification", "Comments", new String[] {"COMMENTID"}, new String[] {"COMMENTID"}, 1);
			sql.addJoin(approvalClarificationJoin);

			// Only clarifications whose joined comment has a null PARENTID are selected, limited
			// to the approval ids in this result.
			Criteria commentCrit = new Criteria(Column.getColumn("Comments","PARENTID"),null,0);
			Criteria idCrit = new Criteria(Column.getColumn("ApprovalClarification","APPROVALID"),approvalIds.toArray(),8);
			sql.setCriteria(commentCrit.and(idCrit));

			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			// The rows are counted per approval from the single fetched DataObject, so there is
			// one query per list. For example, with ids 5 and 9 and two matching rows for 5, the
			// map is {5=2, 9=0}.
			for(int i = 0; i < approvalIds.size(); i++){
				Criteria appCrit = new Criteria(Column.getColumn("ApprovalClarification","APPROVALID"),approvalIds.get(i),0);
				Iterator itr = dObj.getRows("ApprovalClarification",appCrit);
				Integer count = 0;
				while(itr.hasNext()){
					count++;
					itr.next();
				}
				approvalClrCountMap.put(approvalIds.get(i), count);
			}
			// This map is consumed by transformJSON for each approval in the same request.
			apiRequest.setTransientValue("Approval_Clarifications_Count_Map",approvalClrCountMap);
		}
	}
}

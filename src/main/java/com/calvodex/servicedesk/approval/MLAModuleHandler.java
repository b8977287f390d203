package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approval handler's decisions for one module (a purchase order's or purchase request's
 * approvals). Levels and approvals are managed (added, changed, deleted, sent, reset) by the
 * users who may change the module's entities (its entity's "update" roles); they and the
 * entity's approvers may read them; an approver acts on his own approval.
 */
public class MLAModuleHandler
{
	protected final String module;

	public MLAModuleHandler(String module)
	{
		this.module = module;
	}

	// ---------------------------------------------------------------------------------------
	// History and metainfo: the module keeps the approval actions' ApprovalHistory rows only

	public void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
	}

	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception
	{
	}

	public JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		return histDiff;
	}

	public void modifyMetaInfo(APIRequest apiRequest, JSONObject metaInfo) throws Exception
	{
	}

	public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Authorization

	/**
	 * Whether the request may manage the module's approvals: authorization skipped, or the user
	 * has one of the "update" roles of the module's entity.
	 */
	protected boolean isManager(APIRequest apiRequest)
	{
		JSONArray roles = Entity.getByName(module).getRoles(EntityOperation.UPDATE);
		boolean manager = apiRequest.requestPolicy.skipAuthorization || roles == null;
		for (int i = 0; roles != null && i < roles.length(); i++)
		{
			manager |= apiRequest.isUserInRole(roles.getString(i));
		}
		return manager;
	}

	/**
	 * Whether the request's user is the approver (or on-behalf approver) of one of the approvals
	 * of the module's entity.
	 */
	protected boolean isApprover(APIRequest apiRequest) throws Exception
	{
		Object moduleId = apiRequest.getTransientValue("approval_module_id");
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		Criteria approver = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), apiRequest.userId, 0).or(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), apiRequest.userId, 0));
		Criteria level = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId == null ? null : Long.valueOf(moduleId.toString()), module, null, null), 8);
		query.setCriteria(level.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0)).and(approver));
		return DataAccessUtil.getInstance().get(query).containsTable("ApprovalDetails");
	}

	private boolean canRead(APIRequest apiRequest) throws Exception
	{
		return isManager(apiRequest) || isApprover(apiRequest);
	}

	/**
	 * Approvals: read by managers and approvers, changed by managers and approvers (the
	 * validator lets an approver change his own only), added and deleted by managers.
	 */
	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		EntityOperation operation = apiRequest.operation;
		return EntityOperation.GET.equals(operation) || EntityOperation.UPDATE.equals(operation) ? canRead(apiRequest) : isManager(apiRequest);
	}

	/**
	 * Levels: read by managers and approvers, changed by managers.
	 */
	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		return EntityOperation.GET.equals(apiRequest.operation) ? canRead(apiRequest) : isManager(apiRequest);
	}

	/**
	 * Clarifications: the approval handler's decision ("isAuthorized", the approver) stands; a
	 * manager may also read them, and the users a clarification is addressed to may read and
	 * reply to it. Lists across approvals are for managers and approvers.
	 */
	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		Object local = apiRequest.getTransientValue("isAuthorized");
		if (local == null)
		{
			return canRead(apiRequest);
		}
		if (Boolean.TRUE.equals(local) || (EntityOperation.GET.equals(apiRequest.operation) && isManager(apiRequest)))
		{
			return true;
		}
		boolean readOrReply = EntityOperation.GET.equals(apiRequest.operation) || "reply".equals(apiRequest.convenienceOperationName);
		EntityBeanObject clarification = authInfo != null && authInfo.oldBean != null ? authInfo.oldBean : apiRequest.entityId == null ? null : EntityBeanUtil.getTempObject("approval_clarification", apiRequest.entityId);
		JSONArray users = clarification == null ? null : clarification.optJSONArray("users");
		for (int i = 0; readOrReply && users != null && i < users.length(); i++)
		{
			if (apiRequest.userId.equals(users.getJSONObject(i).optLong("id")))
			{
				return true;
			}
		}
		return false;
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception
	{
		return isManager(apiRequest);
	}

	/**
	 * An approver acts on his own approval; the approval handler has checked that he is its
	 * approver.
	 */
	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception
	{
		return true;
	}

	/**
	 * Approvals and levels that have been approved or denied are never deleted.
	 */
	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception
	{
		return false;
	}

	public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception
	{
		return canRead(apiRequest);
	}

	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception
	{
		return isManager(apiRequest);
	}

	public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception
	{
		return isManager(apiRequest);
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception
	{
		return isManager(apiRequest);
	}

	public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception
	{
		return canRead(apiRequest);
	}

	/**
	 * Levels already sent are kept (marked deleted) rather than removed.
	 */
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception
	{
		return false;
	}

	/**
	 * Metainfo, counts and allowed values are open to every user.
	 */
	public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Queries

	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return baseCrit;
	}

	/**
	 * Approvals not sent yet are not listed with the entity's approvals.
	 */
	public boolean includeTobeSentApprovalsInListAll()
	{
		return false;
	}

	/**
	 * The joins of the list of all approvals serve this module as they are.
	 */
	public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName) throws Exception
	{
		return modifiedJoins;
	}

	/**
	 * The approvals of this module's entities in the list of all approvals: their level belongs to
	 * one (its link table row); for the filters "my_pending_approvals" and "all_my_approvals" the
	 * request's user is their approver, and for "my_pending_approvals" they wait for his action.
	 */
	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception
	{
		Field moduleField = Entity.getByName(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module)).getParentField();
		Criteria criteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), null, 1);
		if ("my_pending_approvals".equals(filterName) || "all_my_approvals".equals(filterName))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), APIContext.getAPIRequest().userId, 0));
		}
		if ("my_pending_approvals".equals(filterName))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Long[]{MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification}, 8));
		}
		return criteria;
	}

	// ---------------------------------------------------------------------------------------
	// Stages and data: the module's levels have no stages

	public String getStageColumn()
	{
		return null;
	}

	public Long getCurrentStageId(Long moduleId) throws Exception
	{
		return null;
	}

	public void prePopulateData(Long moduleId, EntityBeanObject bean, String entityName, EntityOperation operation) throws Exception
	{
	}

	// ---------------------------------------------------------------------------------------
	// Notifications

	/**
	 * [0] the mail text with $ApprovalLink replaced by the link the approver opens (a purchase
	 * request's approval page with the approval's key, a purchase order's page), [1] the text
	 * kept, without the link.
	 */
	public String[] replaceApprovalLink(String description, Long moduleId, String key, Long approverId, JSONObject levelJSON, Long approvalId) throws Exception
	{
		String base = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
		String link = "purchase_request".equals(module) ? base + "/PRApprovalAction.do?id=" + moduleId + "&approval_id=" + approvalId + "&KEY=" + key + "&operation=get" : base + "/PurchaseOrder.do?module=view&poID=" + moduleId;
		return new String[]{description.replace("$ApprovalLink", link), description.replace("$ApprovalLink", "")};
	}

	/**
	 * The module's entities have no site.
	 */
	public Long getSiteIdForEntity(Long moduleId) throws Exception
	{
		return null;
	}

	/**
	 * The purchase modules mail the change of their entity's status themselves (POUtil,
	 * PurchaseFactory), so an approval action sends nothing more.
	 */
	public void notifyApprovalAction(Long moduleId, JSONObject levelJSON, Long approvalId) throws Exception
	{
	}

	public boolean allowCopyAttachmentsFromModule()
	{
		return false;
	}

	/**
	 * The default approval mail of the entity: {"title", "description"}, the description with
	 * $ApproverName and $ApprovalLink for each approver.
	 */
	public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception
	{
		SDResourceBundle bundle = new SDResourceBundle(userId);
		EntityBeanObject entity = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(module), moduleId);
		String entityName = bundle.getString("api.mla.module." + module) + " " + (entity != null && entity.has("name") ? entity.get("name") : "#" + moduleId);
		JSONObject notification = new JSONObject();
		notification.put("title", MessageFormat.format(bundle.getString("api.mla.notification.title"), entityName));
		notification.put("description", MessageFormat.format(bundle.getString("api.mla.notification.description"), entityName));
		return notification;
	}

	public TreeMap<String, HashMap> getAllAttachments(Long moduleId) throws Exception
	{
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Auto approval

	/**
	 * Whether the level is approved now that it has this action (statusId; null: none). A
	 * rejection never approves it. A percentage rule has been checked by the caller; "and" needs
	 * every approval of the level that is not deleted approved, "or" (any other rule) one.
	 */
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject levelJSON, String rule) throws Exception
	{
		if (MultiLevelApprovalUtil.denied.equals(statusId))
		{
			return false;
		}
		if (StringUtil.isNumeric(rule))
		{
			return true;
		}
		JSONArray approvals = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, this.module, levelId, apiRequest).getJSONArray("approvals");
		int count = 0;
		int approvedCount = 0;
		for (int i = 0; i < approvals.length(); i++)
		{
			JSONObject approval = approvals.getJSONObject(i);
			if (!approval.optBoolean("deleted"))
			{
				count++;
				approvedCount += MultiLevelApprovalUtil.approved.equals(approval.getJSONObject("status").getLong("id")) ? 1 : 0;
			}
		}
		return approvedCount > 0 && (!"and".equals(rule) || approvedCount == count);
	}
}

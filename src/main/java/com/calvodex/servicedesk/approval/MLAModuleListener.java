package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approval listener's hooks and settings for one module. POUtil and PurchaseFactory leave the
 * status an approval gives the order or request to the approval action (postApprovalAction);
 * the other status changes are theirs. When a level is approved the next one is sent at once.
 */
public class MLAModuleListener
{
	private static Logger logger = Logger.getLogger(MLAModuleListener.class.getName());

	protected final String module;

	public MLAModuleListener(String module)
	{
		this.module = module;
	}

	public void beforeDBEvent(EntityEvent event) throws Exception
	{
	}

	public void afterDBEvent(EntityEvent event) throws Exception
	{
	}

	public void bulkCompletionEvent(EntityEvent event) throws Exception
	{
	}

	public boolean isNotificationNeededForDeleteFailure()
	{
		return false;
	}

	/**
	 * The entity's levels (not deleted) by level number, each with the number of its approvals
	 * by status name, and the current level: {"approval_summary": {"levels": [{"id", "name",
	 * "level", "status", "approvals": {"Pending Approval": 2, ...}}], "current_level": {"id", "name"}}}.
	 */
	public APIResult getApprovalSummary(Long moduleId, String module, APIRequest apiRequest) throws Exception
	{
		MultiLevelApprovalUtil mlaUtil = MultiLevelApprovalUtil.getInstance();
		JSONArray levels = mlaUtil.getApprovalLevels(module, moduleId, null, mlaUtil.getSearchCriteria("deleted", false, "eq"), null, apiRequest, new JSONObject().put("sort_field", "level"));
		JSONArray summaries = new JSONArray();
		JSONObject currentLevel = null;
		for (int i = 0; i < levels.length(); i++)
		{
			JSONObject level = levels.getJSONObject(i);
			JSONObject counts = new JSONObject();
			JSONArray approvals = level.getJSONArray("approvals");
			for (int j = 0; j < approvals.length(); j++)
			{
				if (!approvals.getJSONObject(j).optBoolean("deleted"))
				{
					counts.increment(approvals.getJSONObject(j).getJSONObject("status").getString("name"));
				}
			}
			summaries.put(new JSONObject().put("id", level.get("id")).put("name", level.get("name")).put("level", level.get("level")).put("status", level.get("status")).put("approvals", counts));
			if (currentLevel == null && level.optBoolean("is_current"))
			{
				currentLevel = new JSONObject().put("id", level.get("id")).put("name", level.get("name"));
			}
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_summary");
		er.setData(new JSONObject().put("levels", summaries).put("current_level", currentLevel == null ? JSONObject.NULL : currentLevel));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * The history rows of the levels of the entity of the request ("entity", "entity_id"), newest
	 * first unless the list asks for another order.
	 */
	public SelectQuery modifyApprovalHistoryListQuery(ListInfo listInfo, SelectQuery query, APIRequest apiRequest) throws Exception
	{
		Object moduleId = apiRequest.getTransientValue("approval_module_id");
		Criteria levels = new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId == null ? null : Long.valueOf(moduleId.toString()), module, null, null), 8);
		query.setCriteria(query.getCriteria() == null ? levels : query.getCriteria().and(levels));
		if (listInfo.getSortField() == null)
		{
			query.addSortColumn(new SortColumn(Column.getColumn("ApprovalHistory", "ACTION_DATE"), false));
		}
		return query;
	}

	public void preApprovalClarificationAction(Long clarificationId, APIRequest apiRequest) throws Exception
	{
	}

	public void postApprovalClarificationAction(Long clarificationId, APIRequest apiRequest) throws Exception
	{
	}

	public void preDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation) throws Exception
	{
	}

	public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation, Map<String, List<String>> unresolvedRoles) throws Exception
	{
	}

	/**
	 * The approvals a send goes to: null, every one chosen.
	 */
	public List<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation) throws Exception
	{
		return null;
	}

	public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject levelJSON, Long statusId) throws Exception
	{
	}

	/**
	 * After an approval is decided, the purchase order or request becomes "Rejected" when the
	 * approval is denied, and "Approved" when none of its levels remains to be approved.
	 */
	public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject levelJSON, Long statusId) throws Exception
	{
		String entityStatus = null;
		if (MultiLevelApprovalUtil.denied.equals(statusId))
		{
			entityStatus = "Rejected";
		}
		else if (MultiLevelApprovalUtil.getInstance().getCurrentLevelId(moduleId, module, null) == null)
		{
			entityStatus = "Approved";
		}
		if (entityStatus != null)
		{
			JSONObject status = new JSONObject().put("status", new JSONObject().put("id", PurchaseOrderAPIUtil.getPurchaseStatusID(entityStatus)));
			SDPAPIUtil.invokeUpdateAPI(module, moduleId, null, status, userId, true, true, true, false, null, false, true);
		}
	}

	public void preApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) throws Exception
	{
	}

	public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) throws Exception
	{
	}

	public void preResetLevels(APIRequest apiRequest, String module, Long moduleId) throws Exception
	{
	}

	public void postResetLevels(APIRequest apiRequest, String module, Long moduleId) throws Exception
	{
	}

	// ---------------------------------------------------------------------------------------
	// Mails

	/**
	 * The NotificationContent template of a clarification mail.
	 */
	public String getNotificationTemplate(String notificationType)
	{
		switch (notificationType)
		{
			case "notify-clarification-add":
				return "NotifyOnApprovalClarificationAdd";
			case "notify-user-on-clarification-reply":
				return "NotifyUserOnApprovalClarificationReply";
			default:
				return "NotifyApprOnApprovalClarificationReply";
		}
	}

	/**
	 * Fills the entity's variables in the title and description: $EntityName (e.g. "purchase
	 * order PO 7") and $EntityId.
	 */
	public JSONObject replaceModuleVariables(JSONObject notification, Long moduleId) throws Exception
	{
		EntityBeanObject entity = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(module), moduleId);
		String name = new SDResourceBundle(Locale.getDefault()).getString("api.mla.module." + module) + " " + (entity != null && entity.has("name") ? entity.get("name") : "#" + moduleId);
		for (String key : new String[]{"title", "description"})
		{
			notification.put(key, notification.optString(key).replace("$EntityName", name).replace("$EntityId", String.valueOf(moduleId)));
		}
		return notification;
	}

	public String getNotificationType(String module)
	{
		return module + "_approval";
	}

	public boolean ignoreApprovalDeletedExceptionForResend()
	{
		return false;
	}

	/**
	 * Approvals whose mail could not be sent stay as they were.
	 */
	public boolean ignoreNotificationFailure(JSONObject result)
	{
		return false;
	}

	/**
	 * Approvers do not reply to approval mails to act on them.
	 */
	public String getApprovalReplyInfo()
	{
		return "";
	}

	/**
	 * A level sent again goes back to pending.
	 */
	public boolean canMarkActionedLevelAsPending(Long moduleId, Long levelId, String rule, Long statusId) throws Exception
	{
		return true;
	}

	public boolean isAutoTriggerNeededForNextApprovalLevel()
	{
		return true;
	}

	public String getLevelAutoApproveMsg(APIRequest apiRequest) throws Exception
	{
		return new SDResourceBundle(apiRequest.userId).getString("api.mla.common.level.auto.approved.msg");
	}

	// ---------------------------------------------------------------------------------------
	// Org roles

	/**
	 * The user an org role is resolved for: the entity's requester, else its owner (none for a
	 * purchase request).
	 */
	public Long getUserIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId, JSONObject levelJSON) throws Exception
	{
		EntityBeanObject entity = EntityBeanUtil.getTempObject(this.module, moduleId);
		JSONObject user = entity == null ? null : entity.optJSONObject("requester") != null ? entity.optJSONObject("requester") : entity.optJSONObject("owner");
		return user == null ? null : user.getLong("id");
	}

	/**
	 * The module's entities belong to no queue.
	 */
	public Long getQueueIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId) throws Exception
	{
		return null;
	}

	public void notifyUsersWhenOrgRoleNotResolved(Long moduleId, String levelName, List<String> roles) throws Exception
	{
		logger.log(Level.WARNING, "No user holds the org roles {0} for level {1} of {2} {3}", new Object[]{roles, levelName, module, moduleId});
	}
}

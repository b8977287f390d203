package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared part of multi-level approvals. An entity of a module (a purchase order, a purchase
 * request) has approval levels, in the order of their "level" number, each with approvals. A
 * level is current while every level before it is approved and it is not. Each module has its
 * plug-ins in allInstances ("approval_handler", "approval_validator", "approval_listener",
 * "approval_transformer"), which the approval handler, validator, listener and transformer hand
 * the module's own decisions to.
 */
public class MultiLevelApprovalUtil
{
	public static final Long to_be_sent = 1L;

	public static final Long pending = 2L;

	public static final Long approved = 3L;

	public static final Long denied = 4L;

	public static final Long pending_clarification = 5L;

	/**
	 * The modules with approvals: the entities whose levels and approvals this program holds.
	 */
	public static final List<String> mla_supported_modules = Collections.unmodifiableList(Arrays.asList("purchase_order", "purchase_request"));

	/**
	 * Module to its plug-ins by kind.
	 */
	public static final Map<String, Map<String, Object>> allInstances = new HashMap<>();

	static
	{
		for (String module : mla_supported_modules)
		{
			Map<String, Object> plugins = new HashMap<>();
			plugins.put("approval_handler", new MLAModuleHandler(module));
			plugins.put("approval_validator", new MLAModuleValidator(module));
			plugins.put("approval_listener", new MLAModuleListener(module));
			plugins.put("approval_transformer", new MLAModuleTransformer(module));
			allInstances.put(module, plugins);
		}
	}

	private static MultiLevelApprovalUtil multiLevelApprovalUtil = new MultiLevelApprovalUtil();

	public static MultiLevelApprovalUtil getInstance()
	{
		return multiLevelApprovalUtil;
	}

	// ---------------------------------------------------------------------------------------
	// Modules and the path of a request

	/**
	 * The module of the current request: as its handler noted it, else from its entity and path.
	 */
	public String getModule() throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest == null)
		{
			return null;
		}
		Object module = apiRequest.getTransientValue("approval_module");
		return module != null ? module.toString() : getModule(apiRequest.entity.getName(), apiRequest.navigationInfo);
	}

	/**
	 * The module at the top of the path (/purchase_orders/5/approval_levels/... gives
	 * "purchase_order"); without a path (entity "FOR_GET_ALL" and the like), the first key of the
	 * current request's input "entity" ({"entity": {"purchase_order": {"id": 5}}}), or null.
	 */
	public String getModule(String entityName, NavigationInfo navigationInfo) throws Exception
	{
		if (navigationInfo != null)
		{
			return getTop(navigationInfo).getParentEntity().getName();
		}
		JSONObject entityJSON = getInputEntity();
		return entityJSON == null ? null : entityJSON.keys().next();
	}

	/**
	 * The id of the module's entity, found as getModule finds the module.
	 */
	public Long getModuleId(String entityName, NavigationInfo navigationInfo) throws Exception
	{
		if (navigationInfo != null)
		{
			return getTop(navigationInfo).getParentId();
		}
		JSONObject entityJSON = getInputEntity();
		JSONObject moduleJSON = entityJSON == null ? null : entityJSON.optJSONObject(entityJSON.keys().next());
		return moduleJSON == null || !moduleJSON.has("id") ? null : moduleJSON.getLong("id");
	}

	private static NavigationInfo getTop(NavigationInfo navigationInfo)
	{
		NavigationInfo top = navigationInfo;
		while (top.getGrandParentInfo() != null)
		{
			top = top.getGrandParentInfo();
		}
		return top;
	}

	private static JSONObject getInputEntity()
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject input = apiRequest == null ? null : apiRequest.inputData.getInputJSON();
		JSONObject entityJSON = input == null ? null : input.optJSONObject("entity");
		return entityJSON == null || entityJSON.isEmpty() ? null : entityJSON;
	}

	/**
	 * The level of the current request: its id for a level, the level in its path otherwise.
	 */
	public Long getApprovalLevelId(String entityName) throws Exception
	{
		return getIdInPath(entityName, Entity.getByName("approval_level"));
	}

	/**
	 * The approval of the current request: its id for an approval, the approval in its path
	 * otherwise (a clarification's).
	 */
	public Long getApprovalId(String entityName) throws Exception
	{
		return getIdInPath(entityName, Entity.getByName("approval"));
	}

	private static Long getIdInPath(String entityName, Entity kind)
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		Entity entity = Entity.getByName(entityName);
		if (apiRequest == null || entity == null)
		{
			return null;
		}
		if (entity == kind || entity.isDescendantOf(kind))
		{
			return apiRequest.entityId;
		}
		for (NavigationInfo info = apiRequest.navigationInfo; info != null; info = info.getGrandParentInfo())
		{
			if (info.getParentEntity() == kind || info.getParentEntity().isDescendantOf(kind))
			{
				return info.getParentId();
			}
		}
		return null;
	}

	/**
	 * The level entity of the module, e.g. "purchase_approval_level".
	 */
	public String getApprovalLevelEntityName(String module) throws Exception
	{
		return Entity.getByName(module).getFieldByName("approval_levels").getRefEntityName();
	}

	/**
	 * The approval entity of the module, e.g. "purchase_approval".
	 */
	public String getApprovalEntityName(String module) throws Exception
	{
		return Entity.getByName(getApprovalLevelEntityName(module)).getFieldByName("approvals").getRefEntityName();
	}

	/**
	 * The helpdesk (portal) of the module's entity: none in a single-helpdesk installation.
	 */
	public Long getPortalId(String module, Long moduleId) throws Exception
	{
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Levels and approvals

	private static String getURL(String module, Long moduleId)
	{
		return Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels";
	}

	/**
	 * The ApprovalLevel rows of the module's entity that are not deleted, by level number.
	 */
	private List<Row> getLevelRows(String module, Long moduleId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), getLevelIdsDerivedColumn(moduleId, module, null, null), 8).and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0)));
		query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "id"), true));
		List<Row> rows = new ArrayList<>();
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Iterator<Row> it = dobj.containsTable("ApprovalLevel") ? dobj.getRows("ApprovalLevel") : Collections.<Row>emptyIterator();
		it.forEachRemaining(rows::add);
		return rows;
	}

	/**
	 * The ids of the module entity's levels (all, deleted ones too), as a sub-query for an IN
	 * criteria. Levels have no stages in the modules of this program, so stageIds are not used.
	 *
	 * @param criteria a further condition on the levels, or null
	 */
	public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long[] stageIds, Criteria criteria) throws Exception
	{
		Entity levelEntity = Entity.getByName(getApprovalLevelEntityName(module));
		Field moduleField = levelEntity.getParentField();
		String linkColumn = null;
		for (Entity.TableLink link : levelEntity.getTableLinks())
		{
			linkColumn = link.table.equals(moduleField.getTableName()) ? link.column : linkColumn;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(moduleField.getTableName()));
		query.addJoin(new Join(moduleField.getTableName(), "ApprovalLevel", new String[]{linkColumn}, new String[]{"id"}, 2));
		query.addSelectColumn(Column.getColumn(moduleField.getTableName(), linkColumn));
		Criteria moduleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleId, 0);
		query.setCriteria(moduleCriteria.and(criteria));
		return new DerivedColumn("approval_level_ids", query);
	}

	/**
	 * The current level of the module's entity: the first by level number that is not approved;
	 * null when there is none.
	 */
	public Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception
	{
		for (Row row : getLevelRows(module, moduleId))
		{
			if (!approved.equals(row.get("status_id")))
			{
				return (Long) row.get("id");
			}
		}
		return null;
	}

	public Long getCurrentLevelIdAPI(Long parentId, String parentEntity, Long stageId, APIRequest apiRequest) throws Exception
	{
		return getCurrentLevelId(parentId, parentEntity, stageId);
	}

	/**
	 * Whether the level is the current one of the module's entity. The same level is current for
	 * sending its approvals out and for acting on it, so forSending changes nothing.
	 */
	public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module, boolean forSending) throws Exception
	{
		return levelId != null && levelId.equals(getCurrentLevelId(moduleId, module, null));
	}

	/**
	 * The level that follows the given one by level number, or null.
	 */
	public Long getNextLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, Long levelId) throws Exception
	{
		List<Row> rows = getLevelRows(module, moduleId);
		for (int i = 0; i < rows.size() - 1; i++)
		{
			if (rows.get(i).get("id").equals(levelId))
			{
				return (Long) rows.get(i + 1).get("id");
			}
		}
		return null;
	}

	/**
	 * Levels have no stages in the modules of this program.
	 */
	public Long getStageIdFromDB(Long levelId) throws Exception
	{
		return null;
	}

	/**
	 * The number of levels of the module's entity that are not deleted.
	 */
	public int getApprovalLevelCount(Long moduleId, Long stageId, String module, APIRequest apiRequest) throws Exception
	{
		return getLevelRows(module, moduleId).size();
	}

	/**
	 * The level as the API answers it (with its approvals, as the request's user sees it), or
	 * null when there is no such level of the module's entity.
	 */
	public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception
	{
		if (levelId == null)
		{
			return null;
		}
		APIRequest request = SDPAPIUtil.invokeGetAPI(getApprovalLevelEntityName(module), levelId, getURL(module, moduleId) + "/" + levelId, apiRequest == null ? null : apiRequest.userId, true, true, true, null);
		return SDPAPIUtil.isAPICallSuccessfull(request) ? (JSONObject) request.er.getData() : null;
	}

	/**
	 * The levels of the module's entity as the API lists them (100 at most, by id).
	 *
	 * @param searchCriteria list_info search_criteria (see getSearchCriteria), or null
	 * @param fieldsRequired the fields to answer, or null for all
	 * @param listInfo further list_info, or null
	 */
	public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray fieldsRequired, APIRequest apiRequest, JSONObject listInfo) throws Exception
	{
		JSONObject info = listInfo == null ? new JSONObject() : new JSONObject(listInfo.toString());
		info.put("row_count", info.optInt("row_count", ListInfo.MAX_ROW_COUNT));
		info.put("sort_field", info.optString("sort_field", "id"));
		if (searchCriteria != null)
		{
			info.put("search_criteria", searchCriteria);
		}
		if (fieldsRequired != null)
		{
			info.put("fields_required", fieldsRequired);
		}
		APIRequest request = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(module), info, getURL(module, moduleId), apiRequest == null ? null : apiRequest.userId, true, true);
		return request.er.getData() instanceof JSONArray ? (JSONArray) request.er.getData() : new JSONArray();
	}

	/**
	 * One list_info search_criteria condition.
	 */
	public JSONObject getSearchCriteria(String field, Object value, String condition)
	{
		return new JSONObject().put("field", field).put("condition", condition).put("value", value);
	}

	/**
	 * {"approval_level": the last level by level number} of the module's entity, among the
	 * levels the criteria match (not deleted ones when null); {} when there is none.
	 */
	public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, JSONObject searchCriteria) throws Exception
	{
		JSONArray levels = getApprovalLevels(module, moduleId, stageId, searchCriteria != null ? searchCriteria : getSearchCriteria("deleted", false, "eq"), null, apiRequest, new JSONObject().put("sort_field", "level"));
		return levels.isEmpty() ? new JSONObject() : new JSONObject().put("approval_level", levels.getJSONObject(levels.length() - 1));
	}

	/**
	 * The approvals of the level as the API lists them (100 at most, by id).
	 */
	public JSONArray getApprovalsAPI(Long moduleId, String module, Long stageId, Long levelId) throws Exception
	{
		JSONObject info = new JSONObject().put("row_count", ListInfo.MAX_ROW_COUNT).put("sort_field", "id");
		APIRequest request = SDPAPIUtil.invokeListAPICall(getApprovalEntityName(module), info, getURL(module, moduleId) + "/" + levelId + "/approvals", null, true, true);
		return request.er.getData() instanceof JSONArray ? (JSONArray) request.er.getData() : new JSONArray();
	}

	public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest apiRequest, Long approvalId) throws Exception
	{
		return getApprovalJSONFormLevelJSON(getApprovalLevelWithApprovalsAPI(moduleId, module, levelId, apiRequest), approvalId);
	}

	/**
	 * The approval of this id among the level's approvals, or null.
	 */
	public JSONObject getApprovalJSONFormLevelJSON(JSONObject levelJSON, Long approvalId) throws Exception
	{
		JSONArray approvals = levelJSON == null ? new JSONArray() : levelJSON.getJSONArray("approvals");
		for (int i = 0; i < approvals.length(); i++)
		{
			if (approvalId.equals(approvals.getJSONObject(i).getLong("id")))
			{
				return approvals.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The approvers of the level's approvals that are not deleted, or null when there are none.
	 */
	public Long[] getExistingApproversInLevel(Long levelId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0).and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
		List<Long> approvers = new ArrayList<>();
		DataObject dobj = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
		Iterator<Row> it = dobj.containsTable("ApprovalDetails") ? dobj.getRows("ApprovalDetails") : Collections.<Row>emptyIterator();
		while (it.hasNext())
		{
			Long approverId = (Long) it.next().get("APPROVERID");
			if (approverId != null)
			{
				approvers.add(approverId);
			}
		}
		return approvers.isEmpty() ? null : approvers.toArray(new Long[0]);
	}

	/**
	 * The percentage (0-100) of the approvals that are not deleted which are approved, the
	 * approval of approvalId counted with statusId (the action being taken on it).
	 */
	public float getApprovedPercent(JSONArray approvals, Long statusId, Long approvalId) throws Exception
	{
		int count = 0;
		int approvedCount = 0;
		for (int i = 0; i < approvals.length(); i++)
		{
			JSONObject approval = approvals.getJSONObject(i);
			if (approval.optBoolean("deleted"))
			{
				continue;
			}
			Long status = approvalId != null && approvalId.equals(approval.getLong("id")) ? statusId : approval.getJSONObject("status").getLong("id");
			count++;
			approvedCount += approved.equals(status) ? 1 : 0;
		}
		return count == 0 ? 0 : approvedCount * 100f / count;
	}

	// ---------------------------------------------------------------------------------------
	// Status changes and history

	/**
	 * Puts the approval back to pending as the user and writes its history row.
	 */
	public void changeApprovalStatusToPending(String module, Long moduleId, Long levelId, Long approvalId, Long userId, String comments) throws Exception
	{
		JSONObject update = new JSONObject().put("status", new JSONObject().put("id", pending));
		SDPAPIUtil.invokeUpdateAPI(getApprovalEntityName(module), approvalId, getURL(module, moduleId) + "/" + levelId + "/approvals/" + approvalId, update, userId, true, true, true, false, null, false, true);
		writeHistory(getApprovalHistoryRow(levelId, approvalId, userId, pending, comments));
	}

	/**
	 * Puts the level back to pending as the user (the system user when null) and writes its
	 * history row.
	 */
	public void changeLevelStatusToPending(String module, Long moduleId, Long levelId, Long userId, String comments) throws Exception
	{
		Long actor = userId != null ? userId : ServiceDeskUtil.getInstance().getSystemUser();
		JSONObject update = new JSONObject().put("status", new JSONObject().put("id", pending)).put("action_taken_by", new JSONObject().put("id", actor)).put("action_taken_on", System.currentTimeMillis());
		SDPAPIUtil.invokeUpdateAPI(getApprovalLevelEntityName(module), levelId, getURL(module, moduleId) + "/" + levelId, update, actor, true, true, true, false, null, false, true);
		writeHistory(getApprovalHistoryRow(levelId, null, actor, pending, comments));
	}

	/**
	 * A new ApprovalHistory row dated now (approvalId null for the level's own history).
	 */
	public Row getApprovalHistoryRow(Long levelId, Long approvalId, Long userId, Long statusId, String comments) throws Exception
	{
		Row row = new Row("ApprovalHistory");
		row.set("ACTION_DATE", System.currentTimeMillis());
		row.set("APPROVAL_LEVEL_ID", levelId);
		row.set("APPROVALID", approvalId);
		row.set("APPROVEDBY", userId);
		row.set("STATUSID", statusId);
		row.set("COMMENTS", comments);
		return row;
	}

	private static void writeHistory(Row row) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	// ---------------------------------------------------------------------------------------
	// Clarifications

	/**
	 * The number of the approval's clarifications (not replies) that are not resolved.
	 */
	public int getPendingClarificationCount(String module, Long moduleId, Long levelId, Long approvalId, APIRequest apiRequest) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
		query.addJoin(new Join("ApprovalClarification", "Comments", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, 2));
		query.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalId, 0).and(new Criteria(Column.getColumn("ApprovalClarification", "IS_RESOLVED"), false, 0)).and(new Criteria(Column.getColumn("Comments", "PARENTID"), null, 0)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return dobj.containsTable("ApprovalClarification") ? dobj.size("ApprovalClarification") : 0;
	}

	/**
	 * The number of the level's approvals (not deleted) that wait for a clarification.
	 */
	public int getPendingClarificationApprovalCount(String module, Long moduleId, Long levelId, APIRequest apiRequest) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0).and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0)).and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), pending_clarification, 0));
		DataObject dobj = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
		return dobj.containsTable("ApprovalDetails") ? dobj.size("ApprovalDetails") : 0;
	}

	/**
	 * Deletes the clarifications (and their replies) of the approvals of the levels.
	 */
	public void deleteApprovalClarifications(ArrayList<Long> levelIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
		query.addJoin(new Join("ApprovalClarification", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 2));
		query.addSelectColumn(Column.getColumn("ApprovalClarification", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), 8));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Object> commentIds = new ArrayList<>();
		Iterator<Row> it = dobj.containsTable("ApprovalClarification") ? dobj.getRows("ApprovalClarification") : Collections.<Row>emptyIterator();
		it.forEachRemaining(row -> commentIds.add(row.get("COMMENTID")));
		if (!commentIds.isEmpty())
		{
			// The clarification rows and their users go with their comments.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Comments", "COMMENTID"), commentIds.toArray(), 8));
		}
	}

	/**
	 * Fills the clarification's variables in the notification's title and description:
	 * $ClarificationDescription, $ClarificationBy (its writer) and $ToUser (the recipient,
	 * "to_user_id").
	 */
	public JSONObject replaceClarificationVariables(JSONObject notification, EntityBeanObject clarification) throws Exception
	{
		JSONObject createdBy = clarification.optJSONObject("created_by");
		Map<String, String> values = new HashMap<>();
		values.put("$ClarificationDescription", clarification.optString("description"));
		values.put("$ClarificationBy", createdBy == null ? "" : createdBy.optString("name"));
		String toUser = clarification.has("to_user_id") ? ServiceDeskUtil.getInstance().getUserName(clarification.getLong("to_user_id")) : null;
		values.put("$ToUser", toUser == null ? "" : toUser);
		for (String key : new String[]{"title", "description"})
		{
			String text = notification.optString(key);
			for (Map.Entry<String, String> value : values.entrySet())
			{
				text = text.replace(value.getKey(), value.getValue());
			}
			notification.put(key, text);
		}
		return notification;
	}

	// ---------------------------------------------------------------------------------------
	// Reminders (ApprovalReminder rows: an approval's reminder has no CLARIFICATIONID)

	public void deleteReminder(Long approvalId) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, 0).and(new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, 0)));
	}

	/**
	 * Deletes the reminder of the clarification.
	 */
	public void deleteReminder(Long clarificationId, boolean isClarification) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), clarificationId, 0));
	}

	/**
	 * The reminders of the approvals (not those of their clarifications).
	 */
	public DataObject getApprRemindersDO(Long[] approvalIds) throws Exception
	{
		return DataAccessUtil.getInstance().get("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalIds, 8).and(new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, 0)));
	}

	/**
	 * The reminders of the approvals and of their clarifications.
	 */
	public DataObject getApprANDClarifRemindersDO(Long[] approvalIds) throws Exception
	{
		return DataAccessUtil.getInstance().get("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalIds, 8));
	}

	/**
	 * The ApprovalLevel rows of the levels and, with withApprovals, their ApprovalDetails and
	 * ApprovalReminder rows; with deleteReminders the reminders are marked deleted, so writing
	 * the DataObject removes them.
	 */
	public DataObject getApprovalLevelWithApprovalsReminderDO(DerivedColumn levelIds, boolean withApprovals, boolean deleteReminders) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		if (withApprovals)
		{
			query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 1));
			query.addJoin(new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1));
			query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
			query.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, 8));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if (deleteReminders && dobj.containsTable("ApprovalReminder"))
		{
			dobj.deleteRows("ApprovalReminder", null);
		}
		return dobj;
	}

	// ---------------------------------------------------------------------------------------
	// The list of approvals of all modules

	/**
	 * Without list_info fields_required, asks for every field of all_modules_approval; with it,
	 * adds the level and status, which the list's rendering reads.
	 */
	public void setDefaultReqFieldsForAllApprovals(ListInfo listInfo) throws Exception
	{
		JSONArray required = listInfo.getListInfoJSON().optJSONArray("fields_required");
		if (required == null)
		{
			required = new JSONArray();
			for (Field field : Entity.getByName("all_modules_approval").getFields())
			{
				required.put(field.getName());
			}
			listInfo.getListInfoJSON().put("fields_required", required);
		}
		for (String field : new String[]{"approval_level", "status"})
		{
			if (!listInfo.getRequiredFields().contains(field))
			{
				required.put(field);
			}
		}
	}

	/**
	 * The title and description of the last mail sent for each approval (its Approval_Messageid
	 * and Notification rows).
	 */
	public void populateApprovalTitleAndDescMaps(HashMap<Long, String> titles, HashMap<Long, String> descriptions, ArrayList<Long> approvalIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
		query.addJoin(new Join("Approval_Messageid", "Notification", new String[]{"MESSAGEID"}, new String[]{"MESSAGEID"}, 2));
		query.addSelectColumn(Column.getColumn("Approval_Messageid", "*"));
		query.addSelectColumn(Column.getColumn("Notification", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Approval_Messageid", "APPROVALID"), approvalIds.toArray(), 8));
		query.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"), true));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Iterator<Row> it = dobj.containsTable("Approval_Messageid") ? dobj.getRows("Approval_Messageid") : Collections.<Row>emptyIterator();
		while (it.hasNext())
		{
			Row messageRow = it.next();
			Row notificationRow = dobj.getRow("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"), messageRow.get("MESSAGEID"), 0));
			titles.put((Long) messageRow.get("APPROVALID"), (String) notificationRow.get("TITLE"));
			descriptions.put((Long) messageRow.get("APPROVALID"), (String) notificationRow.get("DESCRIPTION"));
		}
	}

	/**
	 * Release approvals: their mails are kept as the others' are.
	 */
	public void populateReleaseApprovalTitleAndDescMaps(HashMap<Long, String> titles, HashMap<Long, String> descriptions, ArrayList<Long> approvalIds) throws Exception
	{
		populateApprovalTitleAndDescMaps(titles, descriptions, approvalIds);
	}

	/**
	 * Request approvals: their mails are kept as the others' are.
	 */
	public void populateRequestApprovalTitleAndDescMaps(HashMap<Long, String> titles, HashMap<Long, String> descriptions, ArrayList<Long> approvalIds) throws Exception
	{
		populateApprovalTitleAndDescMaps(titles, descriptions, approvalIds);
	}

	// ---------------------------------------------------------------------------------------
	// Mails and org roles

	/**
	 * Mails the notification of {"notification": {"title", "description", "to", "type",
	 * "is_encoded"}, "fromID"} about the module's entity (see
	 * NotificationFactory.persistNotificationJSON); the description is URL-encoded when
	 * is_encoded is true.
	 */
	public void sendApprovalNotification(JSONObject data, String entityName, Long entityId, String module, Long moduleId, Long helpdeskId, String notifyFrom) throws Exception
	{
		JSONObject notification = new JSONObject(data.getJSONObject("notification").toString());
		notification.put("title", URLEncoder.encode(notification.getString("title"), "UTF-8"));
		if (!notification.optBoolean("is_encoded"))
		{
			notification.put("description", URLEncoder.encode(notification.getString("description"), "UTF-8"));
		}
		NotificationFactory.getInstance().persistNotificationJSON(new JSONObject(data.toString()).put("notification", notification), module, moduleId);
	}

	/**
	 * Every org role (OrgRoles rows).
	 */
	public DataObject getOrgRoles() throws Exception
	{
		return DataAccessUtil.getInstance().get("OrgRoles", null);
	}
}

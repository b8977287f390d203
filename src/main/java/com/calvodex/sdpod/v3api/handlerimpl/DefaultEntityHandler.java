package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Add, get, list, update and delete of an entity on its tables, as the entity metadata
 * describes them (see Entity). Entity handlers extend this class and override its hooks.
 *
 * <ul>
 * <li>Add: the validator's validate and preProcess, the listener's beforeDBEvent, one write of
 * the rows of every table the bean touches (generated keys copied along the table links),
 * addHistoryForOperation, then afterDBEvent with the stored bean, which is the answer. Under a
 * parent path the parent field is set from the path.</li>
 * <li>Update: as add, on the stored bean with the given fields put over it. Only changed columns
 * are written; rows missing along the table links are added. A collection field given as a
 * list makes it the entity's children: children not listed (by id) are deleted, entries without
 * an id are added.</li>
 * <li>Delete: markAsDeleted (sets the soft-delete field, when the entity has one), then for each
 * id beforeDBEvent, handleDelete (removes the rows) and afterDBEvent.</li>
 * <li>Get and list: one query over the entity's tables, left-joined, and the main table of each
 * referenced entity under the alias "field_Table". List hooks run in this order:
 * applyScopingRulesForSelectQuery, addSelectColumnsToSelectQuery, getSearchCriteria, sort and
 * range, modifyListQuery, getTotalCount, converToJSONArray (the transformer's
 * initListRendering, putRefObjectForListView and transformEntityJSON).</li>
 * <li>Approval fields (see Field): an embedded collection is answered inside the parent, and an
 * add_ref_entity collection given on add adds the children with the parent (one transaction);
 * a reference list is answered, added and replaced through its own table.</li>
 * </ul>
 * A password field is stored as AuthUtil.hashPassword (the sign-in check reads it back) of
 * the password with a random 16-byte salt; its table keeps the salt (base64) in SALT, the
 * algorithm name in ALGORITHM and the time in CREATEDTIME. It is never answered.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(DefaultEntityHandler.class.getName());

	/**
	 * Which URL getAPIURLPath builds: the entity's own, or its metainfo.
	 */
	public static enum ENTITY_OPERATION_TYPE
	{
		ENTITY,
		METAINFO
	}

	public DefaultEntityHandler(Entity entity)
	{
		super(entity);
	}

	// ---------------------------------------------------------------------------------------
	// Authorization and convenience operations

	/**
	 * True when authorization is skipped, when no roles are defined, or when the request's user
	 * has one of them.
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		if (apiRequest.requestPolicy.skipAuthorization || definedRoles == null || definedRoles.length() == 0)
		{
			return true;
		}
		for (int i = 0; i < definedRoles.length(); i++)
		{
			if (apiRequest.isUserInRole(definedRoles.getString(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the convenience operations every entity has: "metainfo" (the fields of the entity),
	 * "_total_count" (the number of rows the list_info matches) and, for an entity that keeps
	 * history, "history" of an id (getHistory). Any other is refused (4007).
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		DefaultOperations operation = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		EntityOrRelationshipResponse er;
		if (operation == DefaultOperations.METAINFO)
		{
			er = new EntityOrRelationshipResponse("metainfo");
			er.setData(getMetaInfoFor(apiRequest));
		}
		else if (operation == DefaultOperations.HISTORY && EntityOperation.GET.equals(apiRequest.operation) && apiRequest.entityId != null && entity.getHistoryTableName() != null)
		{
			er = new EntityOrRelationshipResponse("history");
			er.setData(getHistory(apiRequest.entityId));
		}
		else if (operation == DefaultOperations.TOTAL_COUNT && EntityOperation.GET.equals(apiRequest.operation))
		{
			ListInfo listInfo = apiRequest.inputData.getListInfo();
			SelectQuery query = getListQuery(apiRequest, listInfo);
			er = new EntityOrRelationshipResponse("list_info");
			er.setData(new JSONObject().put("total_count", getTotalCount(query)));
		}
		else
		{
			throw new SDPAPIException("Unknown operation " + apiRequest.convenienceOperationName + " on " + entity.getAPIName(), 4007, null, false);
		}
		er.addMessages(new EntityMessages());
		apiRequest.er = er;
		return new APIResult(er);
	}

	/**
	 * Whether inline media of another entity (at imageUrl) may be copied into this entity. No
	 * entity allows it unless its handler says so.
	 */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception
	{
		return false;
	}

	/**
	 * Whether an inline image's API URL may be turned into a static URL under the directory. No
	 * entity allows it unless its handler says so.
	 */
	public boolean isImageAPIToStaticUrlConversionAllowed(Row mediaRow, String apiUrl, String destinationDir) throws Exception
	{
		return false;
	}

	// ---------------------------------------------------------------------------------------
	// Add

	@Override
	protected APIResult doAdd(APIRequest apiRequest) throws Exception
	{
		EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
		if (beans == null)
		{
			beans = new EntityBeanObject[]{apiRequest.inputData.getCurrentBeanObject()};
		}
		JSONArray added = new JSONArray();
		for (EntityBeanObject bean : beans)
		{
			EntityBeanObject newBean = addBean(apiRequest, bean);
			EntityMessages messages = new EntityMessages();
			messages.setEntityId(newBean.getId());
			apiRequest.er.addMessages(messages);
			added.put(newBean);
		}
		apiRequest.er.setData(beans.length == 1 && apiRequest.inputData.getBeanObjectArrayInInput() == null ? added.get(0) : added);
		return new APIResult(apiRequest.er);
	}

	/**
	 * Adds one bean and returns it as stored (transformed).
	 */
	protected EntityBeanObject addBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		NavigationInfo navInfo = apiRequest.navigationInfo;
		Field parentField = getParentField(navInfo);
		if (parentField != null)
		{
			bean.put(parentField, new JSONObject().put("id", navInfo.getParentId()));
		}
		resolveReferences(bean);
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : bean.keySet())
		{
			Field field = entity.getFieldByName(key);
			if (field != null && field.isStored() && !field.isIdentifier())
			{
				diff.put(key, new FieldDiff(key, null, Field.TYPE_PASSWORD.equals(field.getType()) ? "********" : bean.opt(key)));
			}
		}
		runValidator(apiRequest, diff, bean);

		Map<String, Object[]> columnValues = new LinkedHashMap<>();
		for (Field field : entity.getFields())
		{
			if (field.isStored() && !field.isIdentifier() && bean.has(field.getName()))
			{
				putColumnValue(columnValues, field, bean.opt(field.getName()));
			}
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Map<String, Row> rows = new HashMap<>();
		Set<String> neededTables = getNeededTables(columnValues.keySet(), true);
		for (String table : getWriteOrder())
		{
			if (neededTables.contains(table))
			{
				Row row = newLinkedRow(table, rows);
				setColumns(row, columnValues.get(table));
				dataObject.addRow(row);
				dataObject = DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
				rows.put(table, row);
			}
		}
		Long id = toLong(rows.get(entity.getTableName()).get(entity.getKeyColumn()));
		addReferenceListRows(dataObject, bean, id);
		List<Field> childFields = new ArrayList<>();
		for (Field field : entity.getFields())
		{
			if (field.isCollection() && field.isAddRefEntityEnabled() && bean.optJSONArray(field.getName()) != null && !bean.getJSONArray(field.getName()).isEmpty())
			{
				childFields.add(field);
			}
		}
		DataObject rowsToWrite = dataObject;
		SDTxHandler.Transaction addition = () -> {
			EntityListener listener = getListener(apiRequest);
			if (listener != null)
			{
				listener.beforeDBEvent(new EntityEvent(entity, apiRequest, bean));
			}
			DataObject written = write(rowsToWrite);
			addHistoryForOperation(id, "add", null, written, null, navInfo, null, bean);
			EntityBeanObject newBean = get(id);
			if (listener != null)
			{
				listener.afterDBEvent(new EntityEvent(entity, apiRequest, newBean));
			}
			for (Field field : childFields)
			{
				addChildren(apiRequest, field, id, bean.getJSONArray(field.getName()));
			}
		};
		// With child entities the whole add is one transaction, so a refused child leaves nothing.
		if (childFields.isEmpty())
		{
			addition.execute();
		}
		else
		{
			SDTxHandler.runInTransaction(addition);
		}
		return getTransformedBean(apiRequest, id);
	}

	/**
	 * Adds the child entities given in a collection field (add_ref_entity) under the new parent,
	 * as one bulk add request of the child entity made with the same policy and user.
	 */
	private void addChildren(APIRequest apiRequest, Field field, Long id, JSONArray children) throws Exception
	{
		Entity child = field.getRefEntity();
		InputData inputData = new InputData(child);
		inputData.setInputJSON(new JSONObject().put(child.getAPIName(), new JSONArray(children.toString())));
		APIRequest childRequest = APIRequest.getInstance(inputData, new NavigationInfo(entity, id, field, apiRequest.navigationInfo), true, EntityOperation.ADD);
		childRequest.userId = apiRequest.userId;
		childRequest.requestPolicy.skipAuthorization = apiRequest.requestPolicy.skipAuthorization;
		childRequest.requestPolicy.fromClient = apiRequest.requestPolicy.fromClient;
		childRequest.requestPolicy.skipBasicValidation = apiRequest.requestPolicy.skipBasicValidation;
		childRequest.requestPolicy.skipListeners = apiRequest.requestPolicy.skipListeners;
		APIFrameworkUtil.executeRequest(childRequest, true);
	}

	// ---------------------------------------------------------------------------------------
	// Update

	@Override
	protected APIResult doUpdate(APIRequest apiRequest) throws Exception
	{
		Long[] ids = apiRequest.inputData.getEntityIDs();
		if (ids == null)
		{
			ids = new Long[]{apiRequest.entityId};
		}
		JSONArray updated = new JSONArray();
		for (Long id : ids)
		{
			EntityBeanObject oldBean = id.equals(apiRequest.entityId) && apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null ? apiRequest.authInfo.oldBean : get(id);
			if (oldBean == null)
			{
				throw new SDPAPIException("No " + entity.getAPIName() + " with id " + id, 4007, null, false);
			}
			EntityBeanObject newBean = updateBean(apiRequest, id, oldBean, apiRequest.inputData.getCurrentBeanObject());
			EntityMessages messages = new EntityMessages();
			messages.setEntityId(id);
			apiRequest.er.addMessages(messages);
			updated.put(newBean);
		}
		apiRequest.er.setData(ids.length == 1 && apiRequest.inputData.getEntityIDs() == null ? updated.get(0) : updated);
		return new APIResult(apiRequest.er);
	}

	private EntityBeanObject updateBean(APIRequest apiRequest, Long id, EntityBeanObject oldBean, EntityBeanObject input) throws Exception
	{
		resolveReferences(input);
		DataObject oldDO = loadEntityDO(id);
		Row oldBaseRow = oldDO.getRow(entity.getTableName());
		Map<String, Row> oldRows = resolveRows(oldDO, oldBaseRow);

		EntityBeanObject current = EntityBeanObject.getNewBeanObject(entity, oldBean);
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : input.keySet())
		{
			Field field = entity.getFieldByName(key);
			current.put(key, input.get(key));
			if (field != null && field.isStored() && !field.isIdentifier())
			{
				diff.put(key, new FieldDiff(key, storedValue(oldRows, field), Field.TYPE_PASSWORD.equals(field.getType()) ? "********" : toInputColumnValue(field, input.opt(key))));
			}
		}
		runValidator(apiRequest, diff, current);

		Map<String, Object[]> columnValues = new LinkedHashMap<>();
		for (Field field : entity.getFields())
		{
			if (!field.isStored() || field.isIdentifier() || !current.has(field.getName()))
			{
				continue;
			}
			Object newValue = Field.TYPE_PASSWORD.equals(field.getType()) ? current.opt(field.getName()) : toInputColumnValue(field, current.opt(field.getName()));
			if (Field.TYPE_PASSWORD.equals(field.getType()) || !sameValue(newValue, storedValue(oldRows, field)))
			{
				putColumnValue(columnValues, field, current.opt(field.getName()));
			}
		}

		DataObject dataObject = loadEntityDO(id);
		Map<String, Row> rows = resolveRows(dataObject, dataObject.getRow(entity.getTableName()));
		Set<String> neededTables = getNeededTables(columnValues.keySet(), false);
		for (String table : getWriteOrder())
		{
			Row row = rows.get(table);
			Object[] values = columnValues.get(table);
			if (row == null && neededTables.contains(table))
			{
				row = newLinkedRow(table, rows);
				setColumns(row, values);
				dataObject.addRow(row);
				dataObject = DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
				rows.put(table, row);
				// A linked row that now refers to the new row is changed too.
				for (Entity.TableLink link : entity.getTableLinks())
				{
					if (link.generated && link.table.equals(table) && rows.get(link.linkTable) != null && !link.linkTable.equals(table))
					{
						Row linkedRow = rows.get(link.linkTable);
						linkedRow.set(link.linkColumn, row.get(link.column));
						dataObject.updateRow(linkedRow);
					}
				}
			}
			else if (row != null && values != null && isEmptied(table, current))
			{
				// A row of an extra table that holds no value any more is removed.
				dataObject.deleteRow(row);
			}
			else if (row != null && values != null)
			{
				setColumns(row, values);
				dataObject.updateRow(row);
			}
		}
		EntityListener listener = getListener(apiRequest);
		if (listener != null)
		{
			listener.beforeDBEvent(new EntityEvent(entity, apiRequest, current));
		}
		for (Field field : entity.getFields())
		{
			if (field.isReferenceList() && input.has(field.getName()))
			{
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(field.getTableName(), field.getKeyColumn()), id, 0));
			}
		}
		if (addReferenceListRows(dataObject, input, id) || !columnValues.isEmpty())
		{
			dataObject = write(dataObject);
		}
		for (String key : input.keySet())
		{
			Field field = entity.getFieldByName(key);
			if (field != null && field.isCollection() && input.opt(key) instanceof JSONArray)
			{
				replaceChildren(apiRequest, id, field, input.getJSONArray(key));
			}
		}
		addHistoryForOperation(id, "update", null, dataObject, oldDO, apiRequest.navigationInfo, oldBean, current);
		EntityBeanObject newBean = get(id);
		if (listener != null)
		{
			listener.afterDBEvent(new EntityEvent(entity, apiRequest, newBean));
		}
		return getTransformedBean(apiRequest, id);
	}

	/**
	 * Makes the list the children of the collection field: stored children not listed (by id) are
	 * deleted and entries without an id are added, each through the child's own API.
	 */
	private void replaceChildren(APIRequest apiRequest, Long id, Field field, JSONArray children) throws Exception
	{
		Entity child = field.getRefEntity();
		Field parentField = field.getRefField();
		String url = entity.getPath() + "/" + id + "/" + field.getName();
		List<Long> listed = new ArrayList<>();
		for (int i = 0; i < children.length(); i++)
		{
			listed.add(toLong(children.getJSONObject(i).opt("id")));
		}
		DataObject stored = DataAccessUtil.getInstance().get(child.getTableName(), new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), id, 0));
		Iterator it = stored.containsTable(child.getTableName()) ? stored.getRows(child.getTableName()) : Collections.emptyIterator();
		while (it.hasNext())
		{
			Long childId = toLong(((Row) it.next()).get(child.getKeyColumn()));
			if (!listed.contains(childId))
			{
				SDPAPIUtil.throwOnFailure(SDPAPIUtil.invokeDeleteAPI(child.getName(), childId, url, apiRequest.userId, true, false, true, null));
			}
		}
		for (int i = 0; i < children.length(); i++)
		{
			if (listed.get(i) == null)
			{
				SDPAPIUtil.throwOnFailure(SDPAPIUtil.invokeAddAPI(child.getName(), url, children.getJSONObject(i), apiRequest.userId, true, false, true, false, null, false, false));
			}
		}
	}

	/**
	 * Replaces each reference given by other fields than the id with {"id": n}.
	 */
	private void resolveReferences(EntityBeanObject bean) throws Exception
	{
		for (Field field : entity.getFields())
		{
			Object value = bean.opt(field.getName());
			if (Field.TYPE_REFERENCE.equals(field.getType()) && value instanceof JSONObject && !((JSONObject) value).has("id") && !((JSONObject) value).isEmpty())
			{
				Long refId = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).findId((JSONObject) value);
				if (refId == null)
				{
					throw new SDPAPIException("No " + field.getRefEntityName() + " with " + value, 4001, field.getName(), false);
				}
				bean.put(field.getName(), new JSONObject().put("id", refId));
			}
		}
	}

	/**
	 * The id of the first entity whose fields equal the values (text case ignored), or null.
	 */
	private Long findId(JSONObject values) throws Exception
	{
		SelectQuery query = getBaseQuery();
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()));
		Criteria criteria = null;
		for (String key : values.keySet())
		{
			Field field = entity.getFieldByName(key);
			if (field == null || !field.isStored() || Field.TYPE_PASSWORD.equals(field.getType()))
			{
				return null;
			}
			Object value = toInputColumnValue(field, values.get(key));
			Criteria fieldCriteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, 0, !(value instanceof String));
			criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
		}
		query.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		return toLong(dataObject.getFirstValue(entity.getTableName(), entity.getKeyColumn()));
	}

	// ---------------------------------------------------------------------------------------
	// Delete

	@Override
	protected APIResult doDelete(APIRequest apiRequest) throws Exception
	{
		Long[] ids = apiRequest.inputData.getEntityIDs();
		if (ids == null)
		{
			ids = new Long[]{apiRequest.entityId};
		}
		List<APIRequest> reqList = new ArrayList<>();
		List<EntityBeanObject> oldBeans = new ArrayList<>();
		for (Long id : ids)
		{
			EntityBeanObject oldBean = id.equals(apiRequest.entityId) && apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null ? apiRequest.authInfo.oldBean : get(id);
			if (oldBean == null)
			{
				throw new SDPAPIException("No " + entity.getAPIName() + " with id " + id, 4007, null, false);
			}
			oldBeans.add(oldBean);
			reqList.add(apiRequest);
		}
		markAsDeleted(entity, ids, reqList);
		EntityListener listener = getListener(apiRequest);
		for (int i = 0; i < ids.length; i++)
		{
			try
			{
				DataObject entityDO = loadEntityDO(ids[i]);
				if (listener != null)
				{
					listener.beforeDBEvent(new EntityEvent(entity, apiRequest, oldBeans.get(i)));
				}
				handleDelete(entityDO, apiRequest, oldBeans.get(i));
				if (listener != null)
				{
					listener.afterDBEvent(new EntityEvent(entity, apiRequest, null));
				}
			}
			catch (Exception ex)
			{
				logger.log(listener != null && listener.isNotificationNeededForDeleteFailure() ? Level.SEVERE : Level.INFO, "Delete of " + entity.getName() + " " + ids[i] + " failed", ex);
				throw ex;
			}
			EntityMessages messages = new EntityMessages();
			messages.setEntityId(ids[i]);
			apiRequest.er.addMessages(messages);
		}
		return new APIResult(apiRequest.er);
	}

	/**
	 * Marks the rows as deleted when the entity has a soft-delete field (in its main table);
	 * otherwise does nothing.
	 */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
	{
		Field deletedField = entity.getDeletedField();
		if (deletedField == null || !entity.getTableName().equals(deletedField.getTableName()))
		{
			return;
		}
		try
		{
			UpdateQuery query = new UpdateQueryImpl(entity.getTableName());
			query.setUpdateColumn(deletedField.getColumnName(), Boolean.TRUE);
			query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), ids, 8));
			DataAccessUtil.getInstance().update(query);
		}
		catch (DataAccessException ex)
		{
			logger.log(Level.SEVERE, "Could not mark " + entity.getName() + " as deleted", ex);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Removes the entity's rows held in the DataObject, linked rows first.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{
		for (Field field : entity.getFields())
		{
			if (field.isReferenceList() && entityDO.containsTable(entity.getTableName()))
			{
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(field.getTableName(), field.getKeyColumn()), entityDO.getFirstRow(entity.getTableName()).get(entity.getKeyColumn()), 0));
			}
		}
		List<String> order = getWriteOrder();
		for (int i = order.size() - 1; i >= 0; i--)
		{
			String table = order.get(i);
			String column = getOwnColumn(table);
			List<Object> values = new ArrayList<>();
			Iterator it = entityDO.containsTable(table) ? entityDO.getRows(table) : null;
			while (it != null && it.hasNext())
			{
				Object value = ((Row) it.next()).get(column);
				if (value != null && !values.contains(value))
				{
					values.add(value);
				}
			}
			if (!values.isEmpty())
			{
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, column), values.toArray(), 8));
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Get and list

	@Override
	protected APIResult doGet(APIRequest apiRequest) throws Exception
	{
		EntityBeanObject bean = getTransformedBean(apiRequest, apiRequest.entityId);
		if (bean == null)
		{
			throw new SDPAPIException("No " + entity.getAPIName() + " with id " + apiRequest.entityId, 4007, null, false);
		}
		EntityMessages messages = new EntityMessages();
		messages.setEntityId(apiRequest.entityId);
		apiRequest.er.addMessages(messages);
		apiRequest.er.setData(bean);
		return new APIResult(apiRequest.er);
	}

	@Override
	protected APIResult doGetList(APIRequest apiRequest) throws Exception
	{
		ListInfo listInfo = apiRequest.inputData.getListInfo();
		int rowCount = listInfo.getRowCount();
		int startIndex = listInfo.getStartIndex();
		SelectQuery query = getListQuery(apiRequest, listInfo);
		JSONObject responseListInfo = new JSONObject();
		if (listInfo.isTotalCountRequired())
		{
			responseListInfo.put("total_count", getTotalCount(query));
		}
		// One row more than asked tells whether more rows follow.
		query.setRange(new Range(startIndex, rowCount + 1));
		JSONArray beans = converToJSONArray(apiRequest, query, listInfo);
		boolean hasMoreRows = beans.length() > rowCount;
		if (hasMoreRows)
		{
			beans.remove(beans.length() - 1);
		}
		responseListInfo.put("has_more_rows", hasMoreRows);
		responseListInfo.put("start_index", startIndex);
		responseListInfo.put("row_count", beans.length());
		if (listInfo.getSortField() != null)
		{
			responseListInfo.put("sort_field", listInfo.getSortField());
			responseListInfo.put("sort_order", listInfo.isAscending() ? "asc" : "desc");
		}
		if (listInfo.getSearchFields() != null)
		{
			responseListInfo.put("search_fields", listInfo.getSearchFields());
		}
		apiRequest.er.addMessages(new EntityMessages());
		apiRequest.er.setData(beans);
		apiRequest.er.setListInfo(responseListInfo);
		return new APIResult(apiRequest.er);
	}

	/**
	 * The list query of the request with scoping, columns, search and sort applied, before
	 * modifyListQuery; the range is set by the caller.
	 */
	private SelectQuery getListQuery(APIRequest apiRequest, ListInfo listInfo) throws Exception
	{
		SelectQuery query = getBaseQuery();
		applyScopingRulesForSelectQuery(query, apiRequest);
		addSelectColumnsToSelectQuery(query, listInfo);
		Criteria searchCriteria = getSearchCriteria(listInfo, query);
		if (searchCriteria != null)
		{
			query.setCriteria(query.getCriteria() == null ? searchCriteria : query.getCriteria().and(searchCriteria));
		}
		String sortField = listInfo.getSortField();
		if (sortField != null)
		{
			query.addSortColumn(new SortColumn(getPathColumn(query, sortField, "sort_field").column, listInfo.isAscending()));
		}
		return modifyListQuery(listInfo, query, apiRequest);
	}

	/**
	 * The column of a field path such as "name", "status.id" (the reference's own column) or
	 * "approval.approver.name": each reference on the way is left-joined once, as "field_Table"
	 * below the main table and as "alias_field_Table" further down.
	 */
	private PathColumn getPathColumn(SelectQuery query, String path, String listInfoKey) throws SDPAPIException
	{
		String[] parts = path.split("\\.");
		Entity current = entity;
		String alias = null;
		for (int i = 0; i < parts.length; i++)
		{
			Field field = current.getFieldByName(parts[i]);
			if (field == null || !field.isStored() || Field.TYPE_PASSWORD.equals(field.getType()) || (alias != null && !current.getTableName().equals(field.getTableName())))
			{
				break;
			}
			String tableAlias = alias == null ? field.getTableName() : alias;
			Entity refEntity = field.getRefEntity();
			boolean refId = i == parts.length - 2 && refEntity != null && refEntity.getIdentifierField().getName().equals(parts[i + 1]);
			if (i == parts.length - 1 || refId)
			{
				return new PathColumn(Column.getColumn(tableAlias, field.getColumnName()), field);
			}
			if (refEntity == null)
			{
				break;
			}
			String refAlias = (alias == null ? "" : alias + "_") + getRefAlias(field);
			boolean joined = false;
			for (Object join : query.getJoins())
			{
				joined |= refAlias.equalsIgnoreCase(((Join) join).getReferencedTableAlias());
			}
			if (!joined)
			{
				query.addJoin(new Join(current.getTableName().equals(field.getTableName()) ? current.getTableName() : field.getTableName(), refEntity.getTableName(), new String[]{field.getColumnName()}, new String[]{refEntity.getKeyColumn()}, tableAlias, refAlias, Join.LEFT_JOIN));
			}
			current = refEntity;
			alias = refAlias;
		}
		throw new SDPAPIException("Cannot use " + path + " in " + listInfoKey, 4001, listInfoKey, false);
	}

	private static class PathColumn
	{
		final Column column;

		final Field field;

		PathColumn(Column column, Field field)
		{
			this.column = column;
			this.field = field;
		}
	}

	/**
	 * Limits a list to the parent of the path: the child's parent field must hold the parent's id.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		Field parentField = getParentField(apiRequest.navigationInfo);
		if (parentField != null)
		{
			Criteria parentCriteria = new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), apiRequest.navigationInfo.getParentId(), 0);
			query.setCriteria(query.getCriteria() == null ? parentCriteria : query.getCriteria().and(parentCriteria));
		}
	}

	/**
	 * Selects every column of the entity's tables and, for each reference field answered, the
	 * referenced entity's partial fields from its main table (joined as "field_Table").
	 */
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		for (Entity.TableLink link : entity.getTableLinks())
		{
			query.addSelectColumn(Column.getColumn(link.table, "*"));
		}
		for (Field field : entity.getFields())
		{
			if (Field.TYPE_REFERENCE.equals(field.getType()) && field.isStored() && isFieldRequired(field, input))
			{
				Entity refEntity = field.getRefEntity();
				String alias = getRefAlias(field);
				query.addJoin(new Join(field.getTableName(), refEntity.getTableName(), new String[]{field.getColumnName()}, new String[]{refEntity.getKeyColumn()}, field.getTableName(), alias, Join.LEFT_JOIN));
				for (Field refField : getPartialFields(refEntity))
				{
					if (refEntity.getTableName().equals(refField.getTableName()))
					{
						query.addSelectColumn(Column.getColumn(alias, refField.getColumnName()));
					}
				}
			}
		}
	}

	/**
	 * The criteria of list_info.search_fields, or null. Text fields match when they contain the
	 * value (ignoring case); others when they equal it.
	 */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception
	{
		JSONObject searchFields = input.getSearchFields();
		Criteria criteria = getCriteria(query, input.getSearchRule().getExpressions(), null);
		if (searchFields == null)
		{
			return criteria;
		}
		for (String key : searchFields.keySet())
		{
			Field field = entity.getFieldByName(key);
			if (field == null || !field.isStored() || Field.TYPE_PASSWORD.equals(field.getType()))
			{
				throw new SDPAPIException("Cannot search by " + key, 4001, "search_fields", false);
			}
			Column column = Column.getColumn(field.getTableName(), field.getColumnName());
			Object value = searchFields.get(key);
			Criteria fieldCriteria;
			if ("string".equals(field.getType()) || "html".equals(field.getType()))
			{
				fieldCriteria = new Criteria(column, "*" + value + "*", 2, false);
			}
			else
			{
				Object columnValue;
				try
				{
					columnValue = toColumnValue(field, value);
				}
				catch (IllegalArgumentException ex)
				{
					throw new SDPAPIException(ex.getMessage(), 4001, "search_fields", false);
				}
				fieldCriteria = new Criteria(column, columnValue, 0);
			}
			criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
		}
		return criteria;
	}

	/**
	 * The expressions of list_info.search_criteria (see SearchRule) joined to the given criteria,
	 * each by its logical operator, its children joined to it the same way.
	 */
	private Criteria getCriteria(SelectQuery query, List<Expression> expressions, Criteria criteria) throws SDPAPIException
	{
		for (Expression expression : expressions)
		{
			PathColumn pathColumn = getPathColumn(query, expression.getField(), "search_criteria");
			Object value;
			try
			{
				value = toColumnValue(pathColumn.field, expression.getValue());
			}
			catch (IllegalArgumentException ex)
			{
				throw new SDPAPIException(ex.getMessage(), 4001, "search_criteria", false);
			}
			Criteria expressionCriteria = getCriteria(query, expression.getChildren(), new Criteria(pathColumn.column, value, expression.getComparator()));
			criteria = criteria == null ? expressionCriteria : expression.isOr() ? criteria.or(expressionCriteria) : criteria.and(expressionCriteria);
		}
		return criteria;
	}

	/**
	 * The last change to a list query; unchanged by default.
	 */
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception
	{
		return query;
	}

	/**
	 * The number of the entity's rows that the query's joins and criteria match (its range and
	 * columns are not used).
	 */
	public long getTotalCount(SelectQuery query) throws SDPAPIException
	{
		try
		{
			SelectQuery countQuery = new SelectQueryImpl(Table.getTable(entity.getTableName()));
			for (Object join : query.getJoins())
			{
				countQuery.addJoin((Join) join);
			}
			countQuery.setCriteria(query.getCriteria());
			countQuery.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()));
			DataObject dataObject = DataAccessUtil.getInstance().get(countQuery);
			return dataObject.containsTable(entity.getTableName()) ? dataObject.size(entity.getTableName()) : 0;
		}
		catch (DataAccessException ex)
		{
			logger.log(Level.SEVERE, "Count of " + entity.getName() + " failed", ex);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Runs the list query and renders its rows: the transformer's initListRendering once, then
	 * per row the fields, putRefObjectForListView for each referenced value, and
	 * transformEntityJSON.
	 */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		return renderBeans(apiRequest, DataAccessUtil.getInstance().get(query), listInfo, entity.getTransformerInstance());
	}

	private JSONArray renderBeans(APIRequest apiRequest, DataObject dataObject, ListInfo listInfo, EntityTransformer transformer) throws Exception
	{
		JSONArray beans = new JSONArray();
		if (!dataObject.containsTable(entity.getTableName()))
		{
			return beans;
		}
		LinkedHashMap<Long, Object[]> resultObj = new LinkedHashMap<>();
		List<Row> baseRows = new ArrayList<>();
		Iterator it = dataObject.getRows(entity.getTableName());
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			Long id = toLong(row.get(entity.getKeyColumn()));
			if (!resultObj.containsKey(id))
			{
				resultObj.put(id, new Object[]{row});
				baseRows.add(row);
			}
		}
		if (transformer != null)
		{
			transformer.initListRendering(apiRequest, resultObj);
		}
		Map additionalInfo = new HashMap();
		for (Row baseRow : baseRows)
		{
			EntityBeanObject bean = renderBean(apiRequest, dataObject, baseRow, listInfo, transformer);
			if (transformer != null)
			{
				transformer.transformEntityJSON(bean, listInfo, additionalInfo, apiRequest == null ? null : apiRequest.navigationInfo);
			}
			beans.put(bean);
		}
		return beans;
	}

	/**
	 * One row as a bean. A reference holds the referenced entity's partial bean (getPartialObject
	 * of its handler), put member by member through putRefObjectForListView.
	 */
	private EntityBeanObject renderBean(APIRequest apiRequest, DataObject dataObject, Row baseRow, ListInfo listInfo, EntityTransformer transformer) throws Exception
	{
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		Map<String, Row> rows = resolveRows(dataObject, baseRow);
		Long id = toLong(baseRow.get(entity.getKeyColumn()));
		for (Field field : entity.getFields())
		{
			if (Field.TYPE_PASSWORD.equals(field.getType()) || (!field.isIdentifier() && !isFieldRequired(field, listInfo)))
			{
				continue;
			}
			if (field.isReferenceList())
			{
				bean.put(field, getReferenceList(field, id));
			}
			else if (field.isCollection() && field.isEmbedded())
			{
				bean.put(field, ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getChildBeans(apiRequest, field.getRefField(), id));
			}
			else if (field.isStored() && Field.TYPE_REFERENCE.equals(field.getType()))
			{
				Entity refEntity = field.getRefEntity();
				Long refId = toLong(storedValue(rows, field));
				EntityTransformer refPutter = transformer != null ? transformer : new EntityTransformer(entity);
				refPutter.putRefObjectForListView(bean, field, refEntity, refEntity.getIdentifierField(), refId, listInfo);
				EntityBeanObject partial = refId == null ? null : (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(refEntity, refId);
				for (String key : partial == null ? new HashSet<String>() : partial.keySet())
				{
					Field refField = refEntity.getFieldByName(key);
					if (refField != null && !refField.isIdentifier())
					{
						refPutter.putRefObjectForListView(bean, field, refEntity, refField, partial.get(key), listInfo);
					}
				}
			}
			else if (field.isStored())
			{
				bean.put(field, fromColumnValue(field, storedValue(rows, field)));
			}
		}
		return bean;
	}

	/**
	 * The beans of this (child) entity whose parent field holds the id, by key; transformed when
	 * rendered for a request.
	 */
	protected JSONArray getChildBeans(APIRequest apiRequest, Field parentField, Long parentId) throws Exception
	{
		SelectQuery query = getBaseQuery();
		addSelectColumnsToSelectQuery(query, null);
		query.setCriteria(new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), parentId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), true));
		return renderBeans(apiRequest, DataAccessUtil.getInstance().get(query), null, apiRequest == null ? null : entity.getTransformerInstance());
	}

	/**
	 * The partial beans of the entities a reference list of this id names.
	 */
	private JSONArray getReferenceList(Field field, Long id) throws Exception
	{
		JSONArray list = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getKeyColumn()), id, 0)).getRows(field.getTableName());
		while (it.hasNext())
		{
			Long refId = toLong(((Row) it.next()).get(field.getColumnName()));
			EntityBeanObject partial = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), refId);
			list.put(partial != null ? partial : new JSONObject().put("id", refId));
		}
		return list;
	}

	/**
	 * Adds a row for each entity the bean's reference lists name ({"id": n} or n); true when any.
	 */
	private boolean addReferenceListRows(DataObject dataObject, EntityBeanObject bean, Long id) throws SDPAPIException
	{
		boolean added = false;
		for (Field field : entity.getFields())
		{
			JSONArray list = field.isReferenceList() ? bean.optJSONArray(field.getName()) : null;
			for (int i = 0; list != null && i < list.length(); i++)
			{
				Field refIdField = field.getRefEntity().getIdentifierField();
				Row row = new Row(field.getTableName());
				row.set(field.getKeyColumn(), id);
				row.set(field.getColumnName(), toInputColumnValue(refIdField, list.opt(i) instanceof JSONObject ? ((JSONObject) list.opt(i)).opt(refIdField.getName()) : list.opt(i)));
				dataObject.addRow(row);
				added = true;
			}
		}
		return added;
	}

	/**
	 * The stored bean of this id, rendered with the entity's transformer, or null.
	 */
	private EntityBeanObject getTransformedBean(APIRequest apiRequest, Long id) throws Exception
	{
		SelectQuery query = getBaseQuery();
		addSelectColumnsToSelectQuery(query, null);
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, 0));
		JSONArray beans = renderBeans(apiRequest, DataAccessUtil.getInstance().get(query), null, entity.getTransformerInstance());
		return beans.length() == 0 ? null : (EntityBeanObject) beans.get(0);
	}

	/**
	 * The stored bean of this id (all fields, references as partial beans, not transformed), or
	 * null.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception
	{
		if (id == null)
		{
			return null;
		}
		SelectQuery query = getBaseQuery();
		addSelectColumnsToSelectQuery(query, null);
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, 0));
		JSONArray beans = renderBeans(null, DataAccessUtil.getInstance().get(query), null, null);
		return beans.length() == 0 ? null : (EntityBeanObject) beans.get(0);
	}

	/**
	 * True when a row of this id exists.
	 */
	public boolean exists(Long id) throws Exception
	{
		if (id == null)
		{
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()));
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, 0));
		return DataAccessUtil.getInstance().get(query).containsTable(entity.getTableName());
	}

	/**
	 * True when the row of this id exists and its field holds the value (the id of its parent).
	 */
	public boolean exists(Long id, Field field, Long value) throws Exception
	{
		if (id == null || field == null || !field.isStored())
		{
			return exists(id);
		}
		SelectQuery query = getBaseQuery();
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()));
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, 0).and(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, 0)));
		return DataAccessUtil.getInstance().get(query).containsTable(entity.getTableName());
	}

	/**
	 * The partial bean of this id (see Entity "partial"), built with putInPartialObject, or null.
	 */
	public EntityBeanObject getPartialObject(Long id) throws Exception
	{
		DataObject dataObject = id == null ? null : loadEntityDO(id);
		if (dataObject == null || !dataObject.containsTable(entity.getTableName()))
		{
			return null;
		}
		Map<String, Row> rows = resolveRows(dataObject, dataObject.getRow(entity.getTableName()));
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		for (String name : entity.getPartialFieldNames())
		{
			Field field = entity.getFieldByName(name);
			if (field != null && !field.isCollection() && !field.isReferenceList())
			{
				putInPartialObject(bean, name, field.isStored() ? storedValue(rows, field) : null);
			}
		}
		bean.setPartialObject(true);
		return bean;
	}

	/**
	 * Puts one field of a partial bean; a reference field gets {"id": value}.
	 */
	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception
	{
		Field field = EntityFields.getFieldByName(entity, colName);
		if (Field.TYPE_REFERENCE.equals(field.getType()))
		{
			Long refId = toLong(value);
			obj.put(field, refId == null ? null : new JSONObject().put("id", refId));
		}
		else
		{
			obj.put(field, fromColumnValue(field, value));
		}
	}

	/**
	 * Criteria for the allowed values of a reference field; the given criteria by default.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return baseCrit;
	}

	// ---------------------------------------------------------------------------------------
	// Metainfo, links and placeholders

	/**
	 * {"name", "plural", "fields": {name: {"type", "mandatory"[, "ref", "fields"]}}}, with the
	 * fields includeFieldInMetainfo keeps and, for references, the referenced entity's fields
	 * includeChildFields keeps.
	 */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metaInfo = new JSONObject();
		metaInfo.put("name", entity.getAPIName());
		metaInfo.put("plural", entity.getPluralName());
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields())
		{
			if (!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo))
			{
				continue;
			}
			JSONObject fieldJSON = new JSONObject();
			fieldJSON.put("type", field.getType());
			fieldJSON.put("mandatory", field.isMandatory());
			Entity refEntity = field.getRefEntity();
			if (refEntity != null)
			{
				fieldJSON.put("ref", refEntity.getAPIName());
				JSONObject childFields = new JSONObject();
				for (Field childField : refEntity.getFields())
				{
					if (!childField.isCollection() && includeChildFields(field, childField, apiRequest.inputData))
					{
						childFields.put(childField.getName(), new JSONObject().put("type", childField.getType()));
					}
				}
				fieldJSON.put("fields", childFields);
			}
			fields.put(field.getName(), fieldJSON);
		}
		metaInfo.put("fields", fields);
		return metaInfo;
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		return true;
	}

	/**
	 * By default the referenced entity's partial fields.
	 */
	protected boolean includeChildFields(Field field, Field childField, InputData inputData)
	{
		return field.getRefEntity().getPartialFieldNames().contains(childField.getName());
	}

	/**
	 * The API path of the bean (e.g. "/users/5"), of the entity's list without a bean, with
	 * "/_metainfo" added for METAINFO.
	 */
	public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean)
	{
		String url = entity.getPath();
		if (bean != null && bean.getId() != null)
		{
			url += "/" + bean.getId();
		}
		if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType))
		{
			url += "/_metainfo";
		}
		return url;
	}

	/**
	 * The name the entity is known by in the API.
	 */
	public String getBaseEntityName()
	{
		return entity.getAPIName();
	}

	/**
	 * The API URL of the entity (fieldName is the placeholder asking for the link).
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj)
	{
		return APIFrameworkUtil.API_V3 + entity.getPath() + "/" + id;
	}

	/**
	 * The text of a placeholder such as "name" or "department.name" in the bean ("" when
	 * absent), HTML-encoded when asked.
	 */
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		Object value = entityObj;
		for (String part : colName.split("\\."))
		{
			value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
		}
		if (value instanceof JSONObject && ((JSONObject) value).has("name"))
		{
			value = ((JSONObject) value).opt("name");
		}
		String text = value == null || value == JSONObject.NULL ? "" : value.toString();
		return encode ? APIFrameworkUtil.encodeHTML(text) : text;
	}

	// ---------------------------------------------------------------------------------------
	// History hooks

	/**
	 * The changes of an add or update (getDiff). For an entity with a history table (see
	 * Entity), an add, or an update that changed something, is recorded there: one row (HISTORYID,
	 * MODULE the entity, ENTITYID, NAME from getNameFieldValueForEntity, OPERATION, OPERATEDBY,
	 * OPERATEDTIME) with its diff rows from fillHistoryDiffRow (for an add only when
	 * isHistoryDiffRowNeededForAddDeleteOper), written with newdo.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		List<FieldDiff> diffs = getDiff(olddo, newdo);
		String historyTable = entity.getHistoryTableName();
		if (historyTable == null || ("update".equals(operation) && diffs.isEmpty()))
		{
			return diffs;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		Row historyRow = new Row(historyTable);
		historyRow.set("MODULE", entity.getName());
		historyRow.set("ENTITYID", toLong(id));
		historyRow.set("NAME", getNameFieldValueForEntity(entity, newdo, diffs));
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATEDBY", apiRequest != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATEDTIME", System.currentTimeMillis());
		newdo.addRow(historyRow);
		newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
		if ("update".equals(operation) || isHistoryDiffRowNeededForAddDeleteOper())
		{
			fillHistoryDiffRow(entity, diffs, historyTable + "Diff", newdo, olddo, historyRow);
		}
		DataAccessUtil.getInstance().update(newdo);
		return diffs;
	}

	/**
	 * The "history" operation: the entity's history rows for the id, oldest first, each
	 * {"id", "operation", "name", "operated_by": {"id"}, "operated_time", "diff": [{"field",
	 * "previous_value", "current_value"}]} through transformHistoryDiffJson and
	 * transformHistoryJson.
	 */
	protected JSONArray getHistory(Long id) throws Exception
	{
		String historyTable = entity.getHistoryTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(historyTable));
		query.addSelectColumn(Column.getColumn(historyTable, "*"));
		query.addSelectColumn(Column.getColumn(historyTable + "Diff", "*"));
		query.addJoin(new Join(historyTable, historyTable + "Diff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn(historyTable, "MODULE"), entity.getName(), 0).and(new Criteria(Column.getColumn(historyTable, "ENTITYID"), id, 0)));
		query.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), true));
		DataObject historyDO = DataAccessUtil.getInstance().get(query);
		JSONArray history = new JSONArray();
		for (Iterator<Row> rows = historyDO.getRows(historyTable); rows.hasNext();)
		{
			Row row = rows.next();
			JSONArray diff = new JSONArray();
			for (Iterator<Row> diffRows = historyDO.getRows(historyTable + "Diff", new Criteria(Column.getColumn(historyTable + "Diff", "HISTORYID"), row.get("HISTORYID"), 0)); diffRows.hasNext();)
			{
				Row diffRow = diffRows.next();
				diff.put(transformHistoryDiffJson(new JSONObject().put("field", diffRow.get("COLUMNNAME")).put("previous_value", diffRow.get("PREVIOUS_VALUE")).put("current_value", diffRow.get("CURRENT_VALUE"))));
			}
			JSONObject historyJson = new JSONObject().put("id", row.get("HISTORYID")).put("operation", row.get("OPERATION")).put("name", row.get("NAME"))
				.put("operated_by", new JSONObject().put("id", row.get("OPERATEDBY"))).put("operated_time", row.get("OPERATEDTIME")).put("diff", diff);
			history.put(transformHistoryJson(historyJson, row));
		}
		return history;
	}

	/**
	 * The stored fields whose values differ between the two DataObjects of the entity (all
	 * non-null fields when olddo is null). Passwords are left out. The list may be changed.
	 */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		List<FieldDiff> diffs = new ArrayList<>();
		Map<String, Row> oldRows = olddo == null || !olddo.containsTable(entity.getTableName()) ? new HashMap<>() : resolveRows(olddo, olddo.getRow(entity.getTableName()));
		Map<String, Row> newRows = newdo == null || !newdo.containsTable(entity.getTableName()) ? new HashMap<>() : resolveRows(newdo, newdo.getRow(entity.getTableName()));
		for (Field field : entity.getFields())
		{
			if (!field.isStored() || Field.TYPE_PASSWORD.equals(field.getType()))
			{
				continue;
			}
			Object oldValue = storedValue(oldRows, field);
			Object newValue = storedValue(newRows, field);
			if (!sameValue(oldValue, newValue))
			{
				diffs.add(new FieldDiff(field.getName(), oldValue, newValue));
			}
		}
		return diffs;
	}

	/**
	 * Adds the history diff rows (HISTORYID of the history row, COLUMNNAME, PREVIOUS_VALUE,
	 * CURRENT_VALUE) to newDO: for an update one per change; for an add one row "name" whose
	 * current value is the history row's NAME.
	 */
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
	{
		if (!"update".equals(historyRow.get("OPERATION")))
		{
			historyDiffValues = Collections.singletonList(new FieldDiff("name", null, historyRow.get("NAME")));
		}
		for (FieldDiff diff : historyDiffValues)
		{
			Row diffRow = new Row(hisDiff);
			diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			diffRow.set("COLUMNNAME", diff.getFieldOrColName());
			diffRow.set("PREVIOUS_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			newDO.addRow(diffRow);
		}
	}

	/**
	 * Whether adds and deletes get history diff rows too; only updates do by default.
	 */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper()
	{
		return false;
	}

	/**
	 * The name a history entry shows for the entity: its "name" field, or null.
	 */
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
	{
		Field nameField = EntityFields.getFieldByName(entityObj, "name");
		if (nameField == null || !nameField.isStored() || !dataObject.containsTable(entityObj.getTableName()))
		{
			return null;
		}
		Object value = storedValue(resolveRows(dataObject, dataObject.getRow(entityObj.getTableName())), nameField);
		return value == null ? null : value.toString();
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception
	{
		return historyJson;
	}

	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		return histDiff;
	}

	// ---------------------------------------------------------------------------------------
	// Tables, rows and values

	/**
	 * Writes the DataObject; a duplicate is refused as 4008, a missing value as 4012.
	 */
	private DataObject write(DataObject dataObject) throws Exception
	{
		try
		{
			return DataAccessUtil.getInstance().update(dataObject);
		}
		catch (DataAccessException ex)
		{
			if ("ER_DUP_ENTRY".equals(ex.getErrorString()))
			{
				throw new SDPAPIException("The " + entity.getAPIName() + " already exists", 4008, null, false);
			}
			if ("ER_BAD_NULL_ERROR".equals(ex.getErrorString()))
			{
				throw new SDPAPIException("A value the " + entity.getAPIName() + " needs is missing: " + ex.getMessage(), 4012, null, false);
			}
			throw ex;
		}
	}

	private EntityListener getListener(APIRequest apiRequest)
	{
		return apiRequest.requestPolicy.skipListeners ? null : entity.getListenerInstance();
	}

	private void runValidator(APIRequest apiRequest, Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception
	{
		DefaultEntityValidator validator = entity.getValidatorInstance();
		if (!validator.validate(diff, bean, apiRequest))
		{
			throw new SDPAPIException(4001);
		}
		validator.preProcess(diff, bean);
	}

	/**
	 * The child's field holding the parent's id, for a request under a parent path.
	 */
	private Field getParentField(NavigationInfo navInfo)
	{
		if (navInfo == null)
		{
			return null;
		}
		Field refField = navInfo.getRefField() == null ? null : navInfo.getRefField().getRefField();
		Field parentField = refField != null ? entity.getFieldByName(refField.getName()) : entity.getParentField();
		return parentField != null && parentField.isStored() ? parentField : null;
	}

	/**
	 * A query on the main table left-joined with the entity's other tables, no columns yet.
	 */
	private SelectQuery getBaseQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		for (Entity.TableLink link : entity.getTableLinks())
		{
			query.addJoin(new Join(link.linkTable, link.table, new String[]{link.linkColumn}, new String[]{link.column}, Join.LEFT_JOIN));
		}
		return query;
	}

	/**
	 * The rows of the entity's tables for one id.
	 */
	private DataObject loadEntityDO(Long id) throws Exception
	{
		SelectQuery query = getBaseQuery();
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		for (Entity.TableLink link : entity.getTableLinks())
		{
			query.addSelectColumn(Column.getColumn(link.table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The row of each of the entity's tables that belongs to the main row (absent when none).
	 */
	private Map<String, Row> resolveRows(DataObject dataObject, Row baseRow) throws Exception
	{
		Map<String, Row> rows = new HashMap<>();
		rows.put(entity.getTableName(), baseRow);
		for (Entity.TableLink link : entity.getTableLinks())
		{
			Row linkRow = rows.get(link.linkTable);
			Object value = linkRow == null ? null : linkRow.get(link.linkColumn);
			if (value != null && dataObject.containsTable(link.table))
			{
				Row row = dataObject.getRow(link.table, new Criteria(Column.getColumn(link.table, link.column), value, 0));
				if (row != null)
				{
					rows.put(link.table, row);
				}
			}
		}
		return rows;
	}

	/**
	 * The entity's tables in the order rows are written: the main table first, every copying row
	 * after the row it copies from.
	 */
	private List<String> getWriteOrder()
	{
		List<String> order = new ArrayList<>();
		order.add(entity.getTableName());
		List<Entity.TableLink> pending = new ArrayList<>(entity.getTableLinks());
		while (!pending.isEmpty())
		{
			boolean progress = false;
			for (Iterator<Entity.TableLink> it = pending.iterator(); it.hasNext();)
			{
				Entity.TableLink link = it.next();
				boolean ready = link.generated || order.contains(link.linkTable);
				// The row a generated key is copied into comes after the generating row.
				for (Entity.TableLink other : pending)
				{
					if (other != link && other.generated && other.linkTable.equals(link.table))
					{
						ready = false;
					}
				}
				if (ready)
				{
					order.add(link.table);
					it.remove();
					progress = true;
				}
			}
			if (!progress)
			{
				throw new IllegalStateException("The table links of " + entity.getName() + " form a cycle");
			}
		}
		return order;
	}

	/**
	 * The column that ties a table's rows to the entity (used to delete them).
	 */
	private String getOwnColumn(String table)
	{
		if (table.equals(entity.getTableName()))
		{
			return entity.getKeyColumn();
		}
		for (Entity.TableLink link : entity.getTableLinks())
		{
			if (link.table.equals(table))
			{
				return link.column;
			}
		}
		throw new IllegalStateException(table + " is not a table of " + entity.getName());
	}

	/**
	 * The tables that need a row: those holding a given value, on an add those written on every
	 * add, and every table a needed row is linked through on its way to the main table.
	 */
	private Set<String> getNeededTables(Set<String> tablesWithValues, boolean isAdd)
	{
		Set<String> needed = new HashSet<>(tablesWithValues);
		needed.add(entity.getTableName());
		for (Entity.TableLink link : entity.getTableLinks())
		{
			if (isAdd && link.always)
			{
				needed.add(link.table);
			}
		}
		boolean grown = true;
		while (grown)
		{
			grown = false;
			for (Entity.TableLink link : entity.getTableLinks())
			{
				if (needed.contains(link.table) && needed.add(link.linkTable))
				{
					grown = true;
				}
			}
		}
		return needed;
	}

	/**
	 * True for an extra table (not written on every add, with no table linked through it) whose
	 * fields are all empty in the bean.
	 */
	private boolean isEmptied(String table, EntityBeanObject bean)
	{
		if (table.equals(entity.getTableName()))
		{
			return false;
		}
		for (Entity.TableLink link : entity.getTableLinks())
		{
			if (link.linkTable.equals(table) || (link.table.equals(table) && link.always))
			{
				return false;
			}
		}
		for (Field field : entity.getFields())
		{
			if (field.isStored() && table.equals(field.getTableName()))
			{
				Object value = bean.opt(field.getName());
				if (!bean.has(field.getName()) || !(value == JSONObject.NULL || "".equals(value)))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A new row of the table with its link column copied from the row it copies from, and the
	 * generated keys of rows written before copied into it.
	 */
	private Row newLinkedRow(String table, Map<String, Row> rows)
	{
		Row row = new Row(table);
		for (Entity.TableLink link : entity.getTableLinks())
		{
			if (link.table.equals(table) && !link.generated && rows.get(link.linkTable) != null)
			{
				row.set(link.column, rows.get(link.linkTable).get(link.linkColumn));
			}
			if (link.linkTable.equals(table) && link.generated && rows.get(link.table) != null)
			{
				row.set(link.linkColumn, rows.get(link.table).get(link.column));
			}
		}
		return row;
	}

	private static void setColumns(Row row, Object[] values)
	{
		for (int i = 0; values != null && i < values.length; i += 2)
		{
			row.set((String) values[i], values[i + 1]);
		}
	}

	/**
	 * Adds the column values of one field, by table, as column/value pairs.
	 */
	private void putColumnValue(Map<String, Object[]> columnValues, Field field, Object value) throws SDPAPIException
	{
		List<Object> pairs = new ArrayList<>();
		Object[] existing = columnValues.get(field.getTableName());
		if (existing != null)
		{
			Collections.addAll(pairs, existing);
		}
		try
		{
			if (Field.TYPE_PASSWORD.equals(field.getType()))
			{
				if (value == null || value == JSONObject.NULL || value.toString().isEmpty())
				{
					throw new SDPAPIException("password cannot be empty", 4001, field.getName(), false);
				}
				byte[] salt = new byte[16];
				new SecureRandom().nextBytes(salt);
				pairs.add(field.getColumnName());
				pairs.add(AuthUtil.hashPassword(value.toString(), salt, AuthUtil.PASSWORD_ALGORITHM));
				pairs.add("SALT");
				pairs.add(Base64.getEncoder().encodeToString(salt));
				pairs.add("ALGORITHM");
				pairs.add(AuthUtil.PASSWORD_ALGORITHM);
				pairs.add("CREATEDTIME");
				pairs.add(System.currentTimeMillis());
			}
			else
			{
				pairs.add(field.getColumnName());
				pairs.add(toColumnValue(field, value));
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new SDPAPIException(ex.getMessage(), 4001, field.getName(), false);
		}
		columnValues.put(field.getTableName(), pairs.toArray());
	}

	private static Object storedValue(Map<String, Row> rows, Field field)
	{
		Row row = rows.get(field.getTableName());
		return row == null ? null : row.get(field.getColumnName());
	}

	private static boolean sameValue(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number)
		{
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
	}

	private static Long toLong(Object value)
	{
		if (value == null || value == JSONObject.NULL || "".equals(value))
		{
			return null;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
	}

	/**
	 * The alias under which a reference field's entity is joined: "field_Table".
	 */
	private static String getRefAlias(Field field)
	{
		return field.getName() + "_" + field.getRefEntity().getTableName();
	}

	private static List<Field> getPartialFields(Entity entity)
	{
		List<Field> fields = new ArrayList<>();
		for (String name : entity.getPartialFieldNames())
		{
			Field field = entity.getFieldByName(name);
			if (field != null && field.isStored())
			{
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Whether list_info.fields_required asks for the field (all are asked without it).
	 */
	private static boolean isFieldRequired(Field field, ListInfo listInfo)
	{
		List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
		if (required == null)
		{
			return true;
		}
		for (String name : required)
		{
			if (name.equals(field.getName()) || name.startsWith(field.getName() + "."))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The column value of an input value: a number or numeric text for long, int, datetime (also
	 * {"value": ms}) and double; true/false for boolean; any plain value as text for string and
	 * html; {"id": n} or n for reference. "" and JSON null give null (text fields keep "").
	 *
	 * @throws IllegalArgumentException when the value does not fit the field's type
	 */
	public static Object toColumnValue(Field field, Object value)
	{
		String type = field.getType();
		if (value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if ("".equals(value) && !"string".equals(type) && !"html".equals(type))
		{
			return null;
		}
		try
		{
			switch (type)
			{
				case "long":
				case "datetime":
					if ("datetime".equals(type) && value instanceof JSONObject)
					{
						value = ((JSONObject) value).opt("value");
					}
					return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
				case "int":
					return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
				case "double":
					return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString().trim());
				case "boolean":
					if (value instanceof Boolean)
					{
						return value;
					}
					if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
					{
						return Boolean.valueOf(value.toString());
					}
					throw new IllegalArgumentException(field.getName() + " must be true or false");
				case Field.TYPE_OBJECT:
					value = value instanceof JSONObject ? ((JSONObject) value).opt(field.getMember()) : value;
					return value == null || value == JSONObject.NULL ? null : value.toString();
				case Field.TYPE_REFERENCE:
					if (value instanceof JSONObject)
					{
						value = ((JSONObject) value).opt("id");
						if (value == null || value == JSONObject.NULL || "".equals(value))
						{
							throw new IllegalArgumentException(field.getName() + " needs an id");
						}
					}
					return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
				default:
					if (value instanceof JSONObject || value instanceof JSONArray)
					{
						throw new IllegalArgumentException(field.getName() + " must be a plain value");
					}
					return value.toString();
			}
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException(field.getName() + " must be a number");
		}
	}

	/**
	 * toColumnValue, with a value that does not fit refused as 4001.
	 */
	private static Object toInputColumnValue(Field field, Object value) throws SDPAPIException
	{
		try
		{
			return toColumnValue(field, value);
		}
		catch (IllegalArgumentException ex)
		{
			throw new SDPAPIException(ex.getMessage(), 4001, field.getName(), false);
		}
	}

	/**
	 * The answered value of a column value (JSON null for null).
	 */
	private static Object fromColumnValue(Field field, Object value)
	{
		if (value == null)
		{
			return JSONObject.NULL;
		}
		switch (field.getType())
		{
			case "long":
			case "datetime":
				return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
			case "boolean":
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			case Field.TYPE_OBJECT:
				return new JSONObject().put(field.getMember(), value);
			default:
				return value;
		}
	}
}

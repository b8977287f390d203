package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-process calls of the v3 API: each runs the same handlers as the /api/v3 servlet and returns
 * the APIRequest, whose er holds the answer (check it with isAPICallSuccessfull). A failure is
 * answered in er, not thrown.
 *
 * The common arguments:
 * <ul>
 * <li>entityName: the entity (a descendant such as "purchase_approval" may be named while the
 * URL names its base);</li>
 * <li>url: the API path of the entity (e.g. "/requests/5/approval_levels/2", with or without
 * the id and a last operation segment), giving the parent path; null for a top-level call;</li>
 * <li>input: for add and update the entity's data itself (it is put under the entity's API
 * name); for operations and lists the whole input_data;</li>
 * <li>userId: the user the call acts as (null: the signed-in user);</li>
 * <li>skipAuthorization, skipBasicValidation: see RequestPolicy; isSubRequest: the call is made
 * from within another API request (also assumed when one is running); isBulkOperation: the
 * call acts as part of a bulk one;</li>
 * <li>transientObj: transient values handed to the handlers ("fromClient": true makes the call
 * count as a client request);</li>
 * <li>skipListeners: the entity listener is not called; throwException: a failure is thrown
 * as well as answered.</li>
 * </ul>
 */
public class SDPAPIUtil
{
	private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

	private static final SecretKey TOKEN_KEY = newTokenKey();

	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKey newTokenKey()
	{
		try
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			return generator.generateKey();
		}
		catch (java.security.GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static APIRequest invoke(String entityName, Long id, Long[] ids, String url, NavigationInfo navigationInfo, EntityOperation operation, JSONObject input, Long userId, String operationName, Map params, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, boolean isBulkOperation, Map transientObj, boolean skipListeners, boolean throwException) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		if (entity == null)
		{
			throw new SDPAPIException("Unknown entity " + entityName, 4007, null, false);
		}
		APIFrameworkUtil.ParsedPath parsed = url == null ? null : APIFrameworkUtil.parsePath(url);
		InputData inputData = new InputData(entity);
		inputData.setInputJSON(input);
		inputData.setEntityId(id != null ? id : (parsed != null ? parsed.entityId : null));
		inputData.setEntityIDs(ids);
		inputData.setParams(params);
		APIRequest request = APIRequest.getInstance(inputData, parsed != null ? parsed.navigationInfo : navigationInfo, isSubRequest || APIContext.getAPIRequest() != null, operation);
		if (userId != null)
		{
			request.userId = userId;
		}
		request.convenienceOperationName = operationName != null ? operationName : (parsed != null ? parsed.operationName : null);
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.skipBasicValidation = skipBasicValidation;
		request.requestPolicy.skipListeners = skipListeners;
		request.setTransientValues(transientObj);
		request.requestPolicy.fromClient = "true".equals(String.valueOf(request.getTransientValue("fromClient")));
		if (isBulkOperation || ids != null)
		{
			request.setBulkOperation(true);
		}
		return APIFrameworkUtil.executeRequest(request, throwException);
	}

	private static JSONObject wrap(Entity entity, JSONObject body)
	{
		return body == null ? null : new JSONObject().put(entity.getAPIName(), body);
	}

	private static Entity getEntity(String entityName) throws SDPAPIException
	{
		Entity entity = Entity.getByName(entityName);
		if (entity == null)
		{
			throw new SDPAPIException("Unknown entity " + entityName, 4007, null, false);
		}
		return entity;
	}

	/**
	 * Adds the entity with the given data.
	 */
	public static APIRequest invokeAddAPI(String entityName, String url, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, boolean isBulkOperation, HashMap transientObj, boolean skipListeners, boolean throwException) throws Exception
	{
		return invoke(entityName, null, null, url, null, EntityOperation.ADD, wrap(getEntity(entityName), input), userId, null, null, skipAuthorization, skipBasicValidation, isSubRequest, isBulkOperation, transientObj, skipListeners, throwException);
	}

	/**
	 * Updates the entity of this id with the given fields.
	 */
	public static APIRequest invokeUpdateAPI(String entityName, Long id, String url, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, boolean isBulkOperation, Map transientObj, boolean skipListeners, Boolean throwException) throws Exception
	{
		return invoke(entityName, id, null, url, null, EntityOperation.UPDATE, wrap(getEntity(entityName), input), userId, null, null, skipAuthorization, skipBasicValidation, isSubRequest, isBulkOperation, transientObj, skipListeners, Boolean.TRUE.equals(throwException));
	}

	/**
	 * Updates each of the ids with the same fields.
	 */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] ids, String url, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, boolean isBulkOperation, Map transientObj, boolean skipListeners, Boolean throwException) throws Exception
	{
		return invoke(entityName, null, ids, url, null, EntityOperation.UPDATE, wrap(getEntity(entityName), input), userId, null, null, skipAuthorization, skipBasicValidation, isSubRequest, true, transientObj, skipListeners, Boolean.TRUE.equals(throwException));
	}

	/**
	 * Reads the entity of this id.
	 */
	public static APIRequest invokeGetAPI(String entityName, Long id, String url, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, Map transientObj) throws Exception
	{
		return invoke(entityName, id, null, url, null, EntityOperation.GET, null, userId, null, null, skipAuthorization, skipBasicValidation, isSubRequest, false, transientObj, false, false);
	}

	/**
	 * Deletes the entity of this id.
	 */
	public static APIRequest invokeDeleteAPI(String entityName, Long id, String url, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, Map transientObj) throws Exception
	{
		return invoke(entityName, id, null, url, null, EntityOperation.DELETE, null, userId, null, null, skipAuthorization, skipBasicValidation, isSubRequest, false, transientObj, false, false);
	}

	/**
	 * Lists the entity with the given list_info (see ListInfo).
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String url, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation) throws Exception
	{
		JSONObject input = listInfo == null ? null : new JSONObject().put("list_info", listInfo);
		return invoke(entityName, null, null, url, null, EntityOperation.GET, input, userId, null, null, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, false, null, false, false);
	}

	/**
	 * Lists the entity with the whole input_data (list_info, "for", ...); a separate listInfo,
	 * when given, replaces the input's.
	 *
	 * @param contextParam the "for" of the list, when the input has none
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject input, JSONObject listInfo, String url, Long userId, Map transientObj, boolean skipAuthorization, boolean skipBasicValidation, NavigationInfo navigationInfo, String contextParam, Map params, boolean isSubRequest) throws Exception
	{
		JSONObject inputJSON = input == null ? new JSONObject() : input;
		if (listInfo != null)
		{
			inputJSON.put("list_info", listInfo);
		}
		if (contextParam != null && !inputJSON.has("for"))
		{
			inputJSON.put("for", contextParam);
		}
		return invoke(entityName, null, null, url, navigationInfo, EntityOperation.GET, inputJSON, userId, null, params, skipAuthorization, skipBasicValidation, isSubRequest, false, transientObj, false, false);
	}

	/**
	 * Runs a convenience operation (e.g. "approve") on the entity of this id, or on its list
	 * without an id. The input is the whole input_data.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long id, String url, EntityOperation operation, JSONObject input, Long userId, String operationName, Map params, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, boolean isBulkOperation, HashMap transientObj, boolean skipListeners) throws Exception
	{
		return invoke(entityName, id, null, url, null, operation, input, userId, operationName, params, skipAuthorization, skipBasicValidation, isSubRequest, isBulkOperation, transientObj, skipListeners, false);
	}

	/**
	 * Runs any operation. For add and update the input is the entity's data; otherwise the whole
	 * input_data.
	 */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, String url, HashMap transientObj, Boolean skipAuthorization, Long userId, Boolean skipBasicValidation, Map params) throws Exception
	{
		return invokeAPICall(entityName, id, operation, input, url, null, transientObj, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, userId, false, params, false, false);
	}

	/**
	 * Runs any operation, with every option. For add and update the input is the entity's
	 * data; otherwise the whole input_data.
	 */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, String url, String operationName, HashMap transientObj, boolean skipAuthorization, boolean skipBasicValidation, boolean isSubRequest, Long userId, boolean isBulkOperation, Map params, boolean skipListeners, boolean skipHistory) throws Exception
	{
		Entity entity = getEntity(entityName);
		JSONObject inputJSON = (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && operationName == null ? wrap(entity, input) : input;
		// History is kept only for entities whose metadata names a history table; skipHistory is
		// not passed on, since no call skips it for one of them.
		return invoke(entityName, id, null, url, null, operation, inputJSON, userId, operationName, params, skipAuthorization, skipBasicValidation, isSubRequest, isBulkOperation, transientObj, skipListeners, false);
	}

	/**
	 * True when the call answered success for every operation.
	 */
	public static boolean isAPICallSuccessfull(APIRequest apiRequest)
	{
		return apiRequest != null && apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
	}

	/**
	 * The stored bean of the entity's row of this id (without authorization), or null.
	 */
	public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception
	{
		return EntityBeanUtil.getTempObject(entityName, id);
	}

	/**
	 * The parent path of the entity at the end of the URL, or null for a top-level URL; 4007 for
	 * a URL that names no entity.
	 */
	public static NavigationInfo getNavigationInfo(String url) throws SDPAPIException
	{
		return APIFrameworkUtil.getNavigationInfo(url);
	}

	/**
	 * Runs the operation on the entity of this id under the parent path and returns the bean
	 * answered; a failure is thrown as SDPAPIException.
	 *
	 * @param input the input_data of the call (the entity's data for an update), or null
	 */
	public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, boolean skipAuthorization, Long userId) throws Exception
	{
		Entity entity = getEntity(entityName);
		JSONObject inputJSON = EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation) ? wrap(entity, input) : input;
		APIRequest request = invoke(entityName, id, null, null, navigationInfo, operation, inputJSON, userId, null, null, skipAuthorization, false, false, false, null, false, false);
		throwOnFailure(request);
		Object data = request.er.getData();
		return data instanceof JSONObject ? (JSONObject) data : null;
	}

	/**
	 * Lists the entity and returns the beans; a failure is thrown as SDPAPIException.
	 */
	public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String url, boolean skipAuthorization, boolean skipBasicValidation) throws Exception
	{
		APIRequest request = invokeListAPICall(entityName, listInfo == null ? new JSONObject() : listInfo, url, null, skipAuthorization, skipBasicValidation);
		throwOnFailure(request);
		Object data = request.er.getData();
		return data instanceof JSONArray ? (JSONArray) data : new JSONArray();
	}

	/**
	 * Throws the first failure of the call as SDPAPIException; nothing on success.
	 */
	public static void throwOnFailure(APIRequest request) throws SDPAPIException
	{
		if (!isAPICallSuccessfull(request))
		{
			EntityMessages messages = request.er.getMessages().get(0);
			Message message = messages.getMessages().isEmpty() ? null : messages.getMessages().get(0);
			JSONObject messageJSON = message == null ? new JSONObject() : message.getMessageJSON();
			throw new SDPAPIException(messageJSON.optInt("status_code", 4004), messageJSON);
		}
	}

	/**
	 * The AuthInfo for asking a handler's isAuthorized about an operation outside a request.
	 */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList)
	{
		AuthInfo authInfo = new AuthInfo(entity, operation);
		authInfo.parentInfo = navigationInfo;
		authInfo.referringField = navigationInfo == null ? null : navigationInfo.getRefField();
		authInfo.childOperation = navigationInfo != null;
		authInfo.operationName = operationName;
		authInfo.isGetList = isGetList;
		return authInfo;
	}

	/**
	 * The text encrypted (AES-GCM, URL-safe base64) with a key made at server start, so a token
	 * is valid until the server stops.
	 */
	public static String encrypt(String text)
	{
		try
		{
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, TOKEN_KEY, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		}
		catch (java.security.GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The text of an encrypt result.
	 *
	 * @throws IllegalArgumentException for an altered or foreign token
	 */
	public static String decrypt(String token)
	{
		try
		{
			byte[] bytes = Base64.getUrlDecoder().decode(token);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, TOKEN_KEY, new GCMParameterSpec(128, bytes, 0, 12));
			return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
		}
		catch (java.security.GeneralSecurityException | RuntimeException ex)
		{
			throw new IllegalArgumentException("Invalid token", ex);
		}
	}

	/**
	 * Logs a file read or written on behalf of a request.
	 *
	 * @param isUpload true for a file received, false for a file sent
	 */
	public static void logFileIO(String requestPath, String fileName, Long fileSize, String filePath, Long userId, String entityName, String clientIP, boolean isUpload)
	{
		logger.log(Level.INFO, "File {0}: {1} ({2} bytes) at {3} for {4} by user {5} from {6} via {7}", new Object[]{isUpload ? "upload" : "download", fileName, fileSize, filePath, entityName, userId, clientIP, requestPath});
	}

	/**
	 * The address the request came from.
	 */
	public static String getClientIP(HttpServletRequest request)
	{
		return request.getRemoteAddr();
	}

	// Startup service and header

	/**
	 * The number of admin history entries (AdminAuditHistory) beyond the limit GlobalConfig
	 * HISTORY_LIMIT of ADMIN_HISTORY, which the admins are asked to delete on a schedule; -1 when
	 * no limit is set or it is not passed.
	 */
	public static Long getAdminAuditScheduleBannerInfo() throws Exception
	{
		String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("HISTORY_LIMIT", "ADMIN_HISTORY");
		long count = DataAccessUtil.getInstance().get("AdminAuditHistory", (Criteria) null).size("AdminAuditHistory");
		return limit == null || count <= Long.parseLong(limit.trim()) ? -1L : count - Long.parseLong(limit.trim());
	}

	/**
	 * Whether the licence covers the entity's module (e.g. "change": ChangeModule).
	 */
	public static boolean validateLicenseForEntity(String entityName)
	{
		return ServiceDeskUtil.getInstance().isModuleEnabled("change".equals(entityName) ? "ChangeModule" : entityName);
	}
}

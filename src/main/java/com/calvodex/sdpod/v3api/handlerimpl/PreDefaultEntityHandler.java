package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.ListenerEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The request pipeline of an entity handler: authorize, then run the convenience operation or
 * the add, update, delete, get or list. DefaultEntityHandler does the work on the database.
 *
 * isAuthorized is asked on every request, also when requestPolicy.skipAuthorization is set
 * (handlers note their state there first; the default answers true then). It gets, for an add or
 * update, the input bean; for a get of one or a delete, the stored bean (also in
 * authInfo.oldBean); otherwise an empty bean. Roles from the metadata apply to client requests.
 */
public abstract class PreDefaultEntityHandler implements APIHandler
{
	private static Logger logger = Logger.getLogger(PreDefaultEntityHandler.class.getName());

	protected Entity entity;

	/**
	 * The convenience operations every entity knows.
	 */
	public static enum DefaultOperations
	{
		METAINFO("metainfo"),
		TOTAL_COUNT("_total_count"),
		HISTORY("history"),
		ALLOWED_VALUES("allowed_values");

		private final String operationName;

		DefaultOperations(String operationName)
		{
			this.operationName = operationName;
		}

		/**
		 * The default operation of this name, or null.
		 */
		public static DefaultOperations getOperation(String operationName)
		{
			for (DefaultOperations operation : values())
			{
				if (operation.operationName.equals(operationName))
				{
					return operation;
				}
			}
			return null;
		}
	}

	public PreDefaultEntityHandler(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * The stored bean of this id, or null when there is none.
	 */
	public abstract EntityBeanObject get(Long id) throws Exception;

	public abstract boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception;

	public abstract APIResult handleOperation(APIRequest apiRequest) throws Exception;

	protected abstract APIResult doAdd(APIRequest apiRequest) throws Exception;

	protected abstract APIResult doUpdate(APIRequest apiRequest) throws Exception;

	protected abstract APIResult doDelete(APIRequest apiRequest) throws Exception;

	protected abstract APIResult doGet(APIRequest apiRequest) throws Exception;

	protected abstract APIResult doGetList(APIRequest apiRequest) throws Exception;

	@Override
	public APIResult processRequest(APIRequest apiRequest) throws Exception
	{
		EntityOperation operation = apiRequest.operation;
		String convenienceOperation = apiRequest.convenienceOperationName;
		AuthInfo authInfo = new AuthInfo(entity, operation);
		authInfo.parentInfo = apiRequest.navigationInfo;
		authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
		authInfo.childOperation = apiRequest.navigationInfo != null;
		authInfo.operationName = convenienceOperation;
		authInfo.isGetList = EntityOperation.GET.equals(operation) && apiRequest.entityId == null && convenienceOperation == null;

		if (apiRequest.navigationInfo != null)
		{
			APIFrameworkUtil.validateURL(apiRequest.navigationInfo, entity, apiRequest.entityId == null || convenienceOperation != null ? null : new Long[]{apiRequest.entityId});
		}
		EntityBeanObject beanObject;
		if (convenienceOperation == null && apiRequest.entityId != null && EntityOperation.ADD.equals(operation))
		{
			throw new SDPAPIException("An add takes no id", 4001, null, false);
		}
		if (convenienceOperation == null && apiRequest.entityId != null)
		{
			authInfo.oldBean = get(apiRequest.entityId);
			if (authInfo.oldBean == null)
			{
				throw new SDPAPIException("No " + entity.getAPIName() + " with id " + apiRequest.entityId, 4007, null, false);
			}
		}
		if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation))
		{
			beanObject = apiRequest.inputData.getCurrentBeanObject();
		}
		else
		{
			beanObject = authInfo.oldBean != null ? authInfo.oldBean : entity.getNewBeanObject();
		}
		apiRequest.authInfo = authInfo;

		JSONArray definedRoles = apiRequest.requestPolicy.fromClient ? entity.getRoles(operation) : null;
		if (!isAuthorized(authInfo, definedRoles, beanObject, apiRequest))
		{
			throw new SDPAPIException("Not authorized to " + (convenienceOperation != null ? convenienceOperation : operation.name().toLowerCase()) + " " + entity.getAPIName(), 4002, null, false);
		}

		APIResult result;
		if (convenienceOperation != null)
		{
			result = handleOperation(apiRequest);
		}
		else if (EntityOperation.ADD.equals(operation))
		{
			result = doAdd(apiRequest);
		}
		else if (EntityOperation.UPDATE.equals(operation))
		{
			result = doUpdate(apiRequest);
		}
		else if (EntityOperation.DELETE.equals(operation))
		{
			result = doDelete(apiRequest);
		}
		else if (apiRequest.entityId != null)
		{
			result = doGet(apiRequest);
		}
		else
		{
			result = doGetList(apiRequest);
		}
		if (convenienceOperation == null && !EntityOperation.GET.equals(operation))
		{
			fireCompletionEvents(apiRequest, result);
		}
		return result;
	}

	/**
	 * Calls the listener's methods annotated with @ListenerEvent for this operation, once the
	 * whole request has succeeded.
	 */
	private void fireCompletionEvents(APIRequest apiRequest, APIResult result) throws Exception
	{
		EntityListener listener = entity.getListenerInstance();
		if (listener == null || apiRequest.requestPolicy.skipListeners || (result.er != null && result.er.getFinalStatus() != MessageType.SUCCESS))
		{
			return;
		}
		EventType eventType = EventType.valueOf(apiRequest.operation.name());
		for (Method method : listener.getClass().getMethods())
		{
			ListenerEvent annotation = method.getAnnotation(ListenerEvent.class);
			if (annotation != null && annotation.eventType() == eventType && method.getParameterCount() == 1 && method.getParameterTypes()[0] == EntityEvent.class)
			{
				logger.log(Level.FINE, "Completion event {0} for {1}", new Object[]{method.getName(), entity.getName()});
				try
				{
					method.invoke(listener, new EntityEvent(entity, apiRequest, null));
				}
				catch (InvocationTargetException ex)
				{
					Throwable cause = ex.getCause();
					throw cause instanceof Exception ? (Exception) cause : ex;
				}
			}
		}
	}
}

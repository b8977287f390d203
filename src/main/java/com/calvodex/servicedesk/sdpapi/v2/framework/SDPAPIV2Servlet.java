package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.servlet.APIServlet;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v2 API over HTTP, mapped to /api/v2/*: /api/v2/{entity}[/{id}[/{child entity}[/{id}]]].
 * The first segment names the module; the servlet's init parameter of that name is the class of
 * its SDPAPIV2ModuleExecutor. The HTTP method gives the operation: GET ("GET" of one id,
 * "GET_ALL" without), POST ("add"), PUT ("update"), DELETE ("delete"); the "operation"
 * parameter a sophisticated one. The "input_data" parameter holds the JSON input. Requests run
 * as the signed-in user (401 without one).
 *
 * The answer is the form's JSON (SDPAPIForm.getResponseJSON); a failure is {"operation":
 * {"name", "result": {"status": "failed", "message"}}} with HTTP 400 (500 for an internal error).
 */
public class SDPAPIV2Servlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String[] segments = request.getPathInfo() == null ? new String[0] : request.getPathInfo().replaceAll("^/+", "").split("/+");
		Long[] ids = new Long[2];
		String operation = null;
		try
		{
			for (int i = 1; i < segments.length; i += 2)
			{
				if (!segments[i].matches("\\d{1,18}") || segments.length > 4)
				{
					throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.invalid.url");
				}
				ids[i / 2] = Long.valueOf(segments[i]);
			}
			boolean child = segments.length > 2;
			Long entityID = child ? ids[1] : ids[0];
			operation = getOperation(request.getMethod(), entityID);
			String executorClass = segments.length == 0 || segments[0].isEmpty() ? null : getInitParameter(segments[0]);
			if (operation == null || executorClass == null)
			{
				throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.invalid.url");
			}
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if (userId == null || userId < 0)
			{
				writeFailure(response, operation, MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror"), HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			Map<String, String[]> params = APIServlet.getParameters(request);
			String inputText = params.containsKey("input_data") ? params.get("input_data")[0] : null;
			String sOp = params.containsKey("operation") ? params.get("operation")[0] : null;
			String entity = segments[child ? 2 : 0];
			JSONObject input;
			try
			{
				input = inputText == null || inputText.trim().isEmpty() ? null : new JSONObject(inputText);
			}
			catch (JSONException ex)
			{
				throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.inputdata.invalid");
			}
			SDPAPIForm apiForm = new SDPAPIForm(operation, sOp, entity, entityID, child ? segments[0] : null, child ? ids[0] : null, input, userId);
			SDPAPIV2ModuleExecutor executor = (SDPAPIV2ModuleExecutor) Class.forName(executorClass).getConstructor(SDPAPIForm.class).newInstance(apiForm);
			setFieldTypes(apiForm.getEntityInputArray(), executor);
			executor.performOperation();
			APIFrameworkUtil.writeResponse(response, apiForm.getResponseJSON().toString(), "application/json", HttpServletResponse.SC_OK);
		}
		catch (SDPAPIException ex)
		{
			writeFailure(response, operation, ex, HttpServletResponse.SC_BAD_REQUEST);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "v2 API request " + request.getPathInfo() + " failed", ex);
			writeFailure(response, operation, MessageUtil.getInstance().constructSDException("sdp.api.operation.error"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private static String getOperation(String method, Long entityID)
	{
		switch (method)
		{
			case "GET":
				return entityID == null ? "GET_ALL" : "GET";
			case "POST":
				return "add";
			case "PUT":
				return "update";
			case "DELETE":
				return "delete";
			default:
				return null;
		}
	}

	/**
	 * Turns the value of each default field of type OBJECT in the entity's input into its JSON
	 * text, the form the executors read it in.
	 */
	private static void setFieldTypes(JSONArray inputArray, SDPAPIV2ModuleExecutor executor) throws Exception
	{
		Map fieldTypes = executor.getFieldTypeMap();
		for (Object item : inputArray)
		{
			for (String field : Arrays.asList(executor.getDefaultFields()))
			{
				Object value = item instanceof JSONObject ? ((JSONObject) item).opt(field) : null;
				if (SDPAPIFieldTypeConstants.OBJECT.equals(fieldTypes.get(field)) && (value instanceof JSONObject || value instanceof JSONArray))
				{
					((JSONObject) item).put(field, value.toString());
				}
			}
		}
	}

	private static void writeFailure(HttpServletResponse response, String operation, SDPAPIException ex, int status) throws IOException
	{
		JSONObject result = new JSONObject().put("status", "failed").put("message", ex.getMessage());
		JSONObject body = new JSONObject().put("operation", new JSONObject().put("name", operation).put("result", result));
		APIFrameworkUtil.writeResponse(response, body.toString(), "application/json", status);
	}
}

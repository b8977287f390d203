package com.calvodex.sdpod.v3api.servlet;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 API over HTTP, mapped to /api/v3/*. The path after /api/v3 names the entity, its id,
 * its parent path and an operation (see APIFrameworkUtil.parsePath); the HTTP method gives the
 * operation: GET, POST (add), PUT (update), DELETE. The "input_data" parameter (query string or
 * form body) holds the JSON input; the files of a multipart request reach the handler as
 * UploadedFileItems (in temporary files, removed after the request). Requests run as the
 * signed-in user and count as client requests; without a signed-in user the answer is 4002
 * (HTTP 401), but for a GET of an image with its URL's token (isImageByToken).
 *
 * The answer is the response's JSON (EntityOrRelationshipResponse.getResultJSON), or the file
 * of a file result. HTTP status: 200 (201 for an add), 400, 403 (4002), 404 (4007), 500 (4004).
 */
public class APIServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		EntityOperation operation = getOperation(request.getMethod());
		if (operation == null)
		{
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		List<UploadedFileItem> files = new ArrayList<>();
		try
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if ((userId == null || userId < 0) && !isImageByToken(request, operation))
			{
				writeFailure(response, new SDPAPIException("Sign in to use the API", 4002, null, false), HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			Map<String, String[]> params = getParameters(request);
			String inputText = params.containsKey("input_data") ? params.get("input_data")[0] : null;
			JSONObject input;
			try
			{
				input = inputText == null || inputText.trim().isEmpty() ? null : new JSONObject(inputText);
			}
			catch (JSONException ex)
			{
				throw new SDPAPIException("input_data is not valid JSON", 4001, "input_data", false);
			}
			APIFrameworkUtil.ParsedPath parsed = APIFrameworkUtil.parsePath(request.getPathInfo());
			InputData inputData = new InputData(parsed.entity);
			inputData.setInputJSON(input);
			inputData.setEntityId(parsed.entityId);
			inputData.setParams(params);
			inputData.setFileList(UploadedFileItem.getUploadedFiles(request, files));
			APIRequest apiRequest = APIRequest.getInstance(inputData, parsed.navigationInfo, false, operation);
			apiRequest.userId = userId;
			apiRequest.convenienceOperationName = parsed.operationName;
			apiRequest.requestPolicy.fromClient = true;
			APIFrameworkUtil.executeRequest(apiRequest, false);

			FileResponse fileResponse = apiRequest.result == null ? null : apiRequest.result.fileResponse;
			if (fileResponse != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS)
			{
				MediaCacheConfig.CacheControl cacheControl = parsed.navigationInfo == null ? null : InlineImageUtil.getCacheControlConfig(parsed.navigationInfo.getParentEntity().getName(), parsed.navigationInfo.getRefField().getName());
				if (cacheControl != null)
				{
					response.setHeader("Cache-Control", cacheControl.getHeaderValue());
				}
				writeFile(response, fileResponse);
				return;
			}
			EntityOrRelationshipResponse er = apiRequest.er;
			JSONObject result = er.getResultJSON(operation);
			int status = er.getFinalStatus() == MessageType.SUCCESS ? (EntityOperation.ADD.equals(operation) && parsed.operationName == null ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK) : getHttpStatus(result.getJSONObject("response_status").optInt("status_code", 4000));
			APIFrameworkUtil.writeResponse(response, result.toString(), "application/json", status);
		}
		catch (SDPAPIException ex)
		{
			writeFailure(response, ex, getHttpStatus(ex.getCode()));
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "API request " + request.getPathInfo() + " failed", ex);
			writeFailure(response, new SDPAPIException(4004), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally
		{
			for (UploadedFileItem file : files)
			{
				if (file.getUploadedFile() != null)
				{
					file.getUploadedFile().delete();
				}
			}
		}
	}

	private static EntityOperation getOperation(String method)
	{
		switch (method)
		{
			case "GET":
				return EntityOperation.GET;
			case "POST":
				return EntityOperation.ADD;
			case "PUT":
				return EntityOperation.UPDATE;
			case "DELETE":
				return EntityOperation.DELETE;
			default:
				return null;
		}
	}

	/**
	 * A GET of an image under its parent with the "key" token of its URL (see MediaHandler),
	 * which needs no signed-in user.
	 */
	private static boolean isImageByToken(HttpServletRequest request, EntityOperation operation) throws SDPAPIException
	{
		if (!EntityOperation.GET.equals(operation) || request.getParameter(InlineImageUtil.KEY) == null)
		{
			return false;
		}
		APIFrameworkUtil.ParsedPath parsed = APIFrameworkUtil.parsePath(request.getPathInfo());
		return InlineImageUtil.MEDIA.equals(parsed.entity.getName()) && parsed.navigationInfo != null && parsed.entityId != null;
	}

	private static int getHttpStatus(int code)
	{
		switch (code)
		{
			case 4002:
				return HttpServletResponse.SC_FORBIDDEN;
			case 4007:
				return HttpServletResponse.SC_NOT_FOUND;
			case 4004:
				return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			default:
				return HttpServletResponse.SC_BAD_REQUEST;
		}
	}

	/**
	 * The request parameters; for PUT and DELETE a form body is read too, since the container
	 * reads form bodies of POST only.
	 */
	public static Map<String, String[]> getParameters(HttpServletRequest request) throws IOException
	{
		Map<String, String[]> params = new HashMap<>(request.getParameterMap());
		String contentType = request.getContentType();
		if (!"POST".equals(request.getMethod()) && contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
		{
			String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
			for (String pair : body.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
					params.putIfAbsent(name, new String[]{URLDecoder.decode(pair.substring(eq + 1), "UTF-8")});
				}
			}
		}
		return params;
	}

	private static void writeFailure(HttpServletResponse response, SDPAPIException ex, int status) throws IOException
	{
		EntityMessages messages = new EntityMessages();
		messages.addFailure(ex);
		JSONObject result = new JSONObject().put("response_status", messages.getMessagesJSON(null, false));
		APIFrameworkUtil.writeResponse(response, result.toString(), "application/json", status);
	}

	private static void writeFile(HttpServletResponse response, FileResponse fileResponse) throws IOException
	{
		File file = new File(fileResponse.getFilePath());
		if (!file.isFile())
		{
			writeFailure(response, new SDPAPIException(4007), HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String fileName = fileResponse.getFileName() != null ? fileResponse.getFileName() : file.getName();
		String contentType = Files.probeContentType(file.toPath());
		response.setContentType(contentType != null ? contentType : "application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
		response.setContentLengthLong(file.length());
		Files.copy(file.toPath(), response.getOutputStream());
	}
}

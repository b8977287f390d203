package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Helpers of the v3 API framework: URL paths, running requests, writing answers.
 */
public class APIFrameworkUtil
{
	private static Logger logger = Logger.getLogger(APIFrameworkUtil.class.getName());

	/** The prefix of the API's URLs. */
	public static final String API_V3 = "/api/v3";

	/**
	 * A URL path taken apart: the entity and id at its end, the parent path, and the operation
	 * named by a last segment that is neither an id nor a child list.
	 */
	public static class ParsedPath
	{
		public Entity entity;

		public Long entityId;

		public NavigationInfo navigationInfo;

		public String operationName;
	}

	/**
	 * Takes apart a path such as /requests/5/approval_levels/2/approvals/7/approve (with or
	 * without the /api/v3 prefix). The first segment names an entity by its path; a number
	 * after an entity is its id; a segment after an id that names a collection field of the
	 * entity moves to the child entity; a last segment of any other kind is the operation
	 * ("_metainfo" becomes "metainfo"). Anything else is 4007.
	 */
	public static ParsedPath parsePath(String path) throws SDPAPIException
	{
		if (path == null)
		{
			throw new SDPAPIException("No URL", 4007, null, false);
		}
		if (path.startsWith(API_V3 + "/"))
		{
			path = path.substring(API_V3.length());
		}
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/"))
		{
			if (!segment.isEmpty())
			{
				segments.add(segment);
			}
		}
		ParsedPath parsed = new ParsedPath();
		parsed.entity = segments.isEmpty() ? null : Entity.getByPathSegment(segments.get(0));
		if (parsed.entity == null)
		{
			throw new SDPAPIException("Unknown URL " + path, 4007, null, false);
		}
		for (int i = 1; i < segments.size(); i++)
		{
			String segment = segments.get(i);
			if (parsed.entityId == null && segment.matches("\\d{1,18}"))
			{
				parsed.entityId = Long.valueOf(segment);
				continue;
			}
			Field field = parsed.entityId == null ? null : parsed.entity.getFieldByName(segment);
			if (field != null && field.isCollection() && field.getRefEntity() != null)
			{
				parsed.navigationInfo = new NavigationInfo(parsed.entity, parsed.entityId, field, parsed.navigationInfo);
				parsed.entity = field.getRefEntity();
				parsed.entityId = null;
				continue;
			}
			if (i == segments.size() - 1)
			{
				parsed.operationName = "_metainfo".equals(segment) ? "metainfo" : segment;
				continue;
			}
			throw new SDPAPIException("Unknown URL " + path, 4007, null, false);
		}
		return parsed;
	}

	/**
	 * The parent path of the entity at the end of the URL, or null for a top-level URL.
	 */
	public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException
	{
		return parsePath(path).navigationInfo;
	}

	/**
	 * Checks that every parent in the path exists under its own parent, and that each id
	 * belongs to the last parent; 4007 otherwise.
	 */
	public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws SDPAPIException
	{
		try
		{
			for (NavigationInfo info = navigationInfo; info != null; info = info.getGrandParentInfo())
			{
				DefaultEntityHandler parentHandler = (DefaultEntityHandler) info.getParentEntity().getHandlerInstance();
				NavigationInfo grandParent = info.getGrandParentInfo();
				Field field = grandParent == null ? null : grandParent.getRefField().getRefField();
				if (!parentHandler.exists(info.getParentId(), field == null ? null : info.getParentEntity().getFieldByName(field.getName()), grandParent == null ? null : grandParent.getParentId()))
				{
					throw new SDPAPIException("No " + info.getParentEntity().getAPIName() + " with id " + info.getParentId(), 4007, null, false);
				}
			}
			if (navigationInfo != null && ids != null)
			{
				DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
				Field field = navigationInfo.getRefField().getRefField();
				for (Long id : ids)
				{
					if (!handler.exists(id, field == null ? null : entity.getFieldByName(field.getName()), navigationInfo.getParentId()))
					{
						throw new SDPAPIException("No " + entity.getAPIName() + " with id " + id + " under " + navigationInfo, 4007, null, false);
					}
				}
			}
		}
		catch (SDPAPIException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "URL check failed", ex);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Runs the request through its entity's handler as the current API request. A failure is
	 * answered in the request's response (messages with its code) and, when asked, thrown too.
	 */
	public static APIRequest executeRequest(APIRequest apiRequest, boolean throwException) throws Exception
	{
		APIRequest outer = APIContext.setAPIRequest(apiRequest);
		try
		{
			APIResult result = ((APIHandler) apiRequest.entity.getHandlerInstance()).processRequest(apiRequest);
			if (result == null || result.er == null)
			{
				result = new APIResult(apiRequest.er);
			}
			if (result.er.getMessages().isEmpty())
			{
				result.er.addMessages(new EntityMessages());
			}
			apiRequest.result = result;
			apiRequest.er = result.er;
		}
		catch (Exception ex)
		{
			logger.log(ex instanceof SDPAPIException ? Level.INFO : Level.SEVERE, "API request on " + apiRequest.entity.getName() + " failed: " + ex.getMessage(), ex instanceof SDPAPIException ? null : ex);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			apiRequest.er = new EntityOrRelationshipResponse(apiRequest.entity.getAPIName());
			apiRequest.er.addMessages(messages);
			apiRequest.result = new APIResult(apiRequest.er);
			if (throwException)
			{
				throw ex;
			}
		}
		finally
		{
			APIContext.setAPIRequest(outer);
		}
		return apiRequest;
	}

	/**
	 * The field at a dotted path (e.g. "approval.approver"), following references; null when a
	 * part is unknown.
	 */
	public static Field getFieldForXPath(Entity entity, String xpath)
	{
		Field field = null;
		Entity current = entity;
		for (String part : xpath.split("\\."))
		{
			field = current == null ? null : current.getFieldByName(part);
			if (field == null)
			{
				return null;
			}
			current = field.getRefEntity();
		}
		return field;
	}

	/**
	 * The partial bean (an EntityBeanObject) of the entity's row of this id, or null.
	 */
	public static Object getRefEntityPartialData(Entity refEntity, Long id) throws Exception
	{
		return ((DefaultEntityHandler) refEntity.getHandlerInstance()).getPartialObject(id);
	}

	/**
	 * The text with the HTML special characters replaced by entities.
	 */
	public static String encodeHTML(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder encoded = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&':
					encoded.append("&amp;");
					break;
				case '<':
					encoded.append("&lt;");
					break;
				case '>':
					encoded.append("&gt;");
					break;
				case '"':
					encoded.append("&quot;");
					break;
				case '\'':
					encoded.append("&#39;");
					break;
				default:
					encoded.append(c);
			}
		}
		return encoded.toString();
	}

	/**
	 * Writes the body with the content type (UTF-8) and HTTP status.
	 */
	public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) throws IOException
	{
		response.setStatus(status);
		response.setContentType(contentType + ";charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(body);
		response.getWriter().flush();
	}

	// Multi-level approvals

	/**
	 * {"isenabled", "subject", "content"} of the mail template (NotificationStringParser);
	 * {"isenabled": false} when there is no such template.
	 */
	public static JSONObject getNotificaitonTemplateDetails(String notificationType) throws Exception
	{
		Row row = NotificationStringParser.getInstance().getTemplateRow(notificationType);
		JSONObject details = new JSONObject().put("isenabled", row != null && Boolean.TRUE.equals(row.get("ISENABLED")));
		if (row != null)
		{
			details.put("subject", row.get("SUBJECT")).put("content", row.get("CONTENT"));
		}
		return details;
	}
}

package com.calvodex.servicedesk.common.listview;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Export of the list views. A list view shows the list of a v3 API entity; its name is the
 * entity's name, with "_HD_" and the helpdesk's id after it for a helpdesk's own view (e.g.
 * "department_HD_1"). The rows are those the signed-in user may list.
 */
public class MickeyListViewUtil
{
	private static MickeyListViewUtil mickeyListViewUtil = new MickeyListViewUtil();

	public static MickeyListViewUtil getInstance()
	{
		return mickeyListViewUtil;
	}

	/**
	 * What the view's export offers: {"view_name", "file_types": ["csv", "xls"], "fields"}.
	 */
	public Object getExportInfo(HttpServletRequest request, String viewName) throws Exception
	{
		return new JSONObject().put("view_name", viewName).put("file_types", new JSONArray().put("csv").put("xls")).put("fields", new JSONArray(getExportFields(getEntity(viewName))));
	}

	/**
	 * Streams the rows of the view as a CSV or XLS file (fileType "csv" or "xls") named after the
	 * view. The list state names the view (viewName) and may give the fields (a column each, all
	 * fields the export offers by default) and the list_info (search and sort) of the list.
	 */
	public void export(HttpServletRequest request, HttpServletResponse response, String fileType, JSONObject stateData) throws Exception
	{
		String viewName = stateData.getString("viewName");
		Entity entity = getEntity(viewName);
		if(!"csv".equals(fileType) && !"xls".equals(fileType))
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "file_type must be csv or xls");
			return;
		}
		List<String> fields = new ArrayList<String>();
		JSONArray fieldsJSON = stateData.optJSONArray("fields");
		for(Object field : fieldsJSON == null ? getExportFields(entity) : fieldsJSON.toList())
		{
			fields.add(field.toString());
		}
		List<List<String>> rows = new ArrayList<List<String>>();
		rows.add(fields);
		JSONObject listInfo = stateData.has("list_info") ? new JSONObject(stateData.getJSONObject("list_info").toString()) : new JSONObject();
		listInfo.put("row_count", ListInfo.MAX_ROW_COUNT);
		for(int start = 1; ; start += ListInfo.MAX_ROW_COUNT)
		{
			listInfo.put("start_index", start);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), listInfo, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.FALSE, Boolean.FALSE);
			SDPAPIUtil.throwOnFailure(apiRequest);
			JSONArray page = (JSONArray) apiRequest.er.getData();
			for(int i = 0; i < page.length(); i++)
			{
				List<String> row = new ArrayList<String>();
				for(String field : fields)
				{
					row.add(getText(page.getJSONObject(i).opt(field)));
				}
				rows.add(row);
			}
			if(page.length() < ListInfo.MAX_ROW_COUNT)
			{
				break;
			}
		}
		response.setHeader("Content-Disposition", "attachment; filename=\"" + viewName + "." + fileType + "\"");
		if("csv".equals(fileType))
		{
			response.setContentType("text/csv");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			for(List<String> row : rows)
			{
				for(int i = 0; i < row.size(); i++)
				{
					out.print((i == 0 ? "" : ",") + "\"" + row.get(i).replace("\"", "\"\"") + "\"");
				}
				out.print("\r\n");
			}
			out.close();
		}
		else
		{
			response.setContentType("application/vnd.ms-excel");
			WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
			WritableSheet sheet = workbook.createSheet(entity.getPluralName(), 0);
			for(int r = 0; r < rows.size(); r++)
			{
				for(int c = 0; c < rows.get(r).size(); c++)
				{
					sheet.addCell(new Label(c, r, rows.get(r).get(c)));
				}
			}
			workbook.write();
			workbook.close();
		}
	}

	private Entity getEntity(String viewName) throws SDPAPIException
	{
		String entityName = viewName.contains("_HD_") ? viewName.substring(0, viewName.lastIndexOf("_HD_")) : viewName;
		Entity entity = Entity.getByName(entityName);
		if(entity == null)
		{
			throw new SDPAPIException("Unknown list view " + viewName, 4007, null, false);
		}
		return entity;
	}

	/**
	 * The fields a column can show: all but collections and passwords.
	 */
	private List<String> getExportFields(Entity entity)
	{
		List<String> fields = new ArrayList<String>();
		for(Field field : entity.getFields())
		{
			if(!field.isCollection() && !Field.TYPE_PASSWORD.equals(field.getType()))
			{
				fields.add(field.getName());
			}
		}
		return fields;
	}

	/**
	 * The text of a value: the name of a referred entity (or its id), names of a list, "" for none.
	 */
	private String getText(Object value)
	{
		if(value == null || JSONObject.NULL.equals(value))
		{
			return "";
		}
		if(value instanceof JSONObject)
		{
			JSONObject object = (JSONObject) value;
			return object.has("name") ? getText(object.get("name")) : getText(object.opt("id"));
		}
		if(value instanceof JSONArray)
		{
			List<String> texts = new ArrayList<String>();
			for(Object item : (JSONArray) value)
			{
				texts.add(getText(item));
			}
			return String.join(", ", texts);
		}
		return value.toString();
	}
}

package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * The audit history of administrative changes (AdminAuditHistory): who changed what in which
 * settings module.
 */
public class AdminAuditHistoryUtil
{
	private static AdminAuditHistoryUtil adminAuditHistoryUtil = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance()
	{
		return adminAuditHistoryUtil;
	}

	/**
	 * Writes an audit entry: the parameters entityId, module, operation (add, update, delete)
	 * and currentValue (what the entry shows), and the changed fields. The second argument is
	 * not used here.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entity, HashMap<String, Object> params) throws Exception
	{
		JSONArray diffs = new JSONArray();
		for(FieldDiff diff : fieldDiffs)
		{
			diffs.put(new JSONObject().put("field", diff.getFieldOrColName()).put("old", String.valueOf(diff.getOldValue())).put("new", String.valueOf(diff.getNewValue())));
		}
		Row row = new Row("AdminAuditHistory");
		row.set("ENTITYID", params.get("entityId"));
		row.set("MODULE", params.get("module"));
		row.set("OPERATION", params.get("operation"));
		row.set("CURRENTVALUE", params.get("currentValue") == null ? null : params.get("currentValue").toString());
		row.set("FIELDDIFF", diffs.toString());
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("AUDITTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}
}

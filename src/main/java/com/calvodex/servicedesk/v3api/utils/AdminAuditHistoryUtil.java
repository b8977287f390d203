package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.List;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * The admin audit history: one AdminAuditHistory row per change of a configured thing, with an
 * AdminAuditHistoryDiff row per changed field.
 */
public class AdminAuditHistoryUtil
{
	private static AdminAuditHistoryUtil adminAuditHistoryUtil = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance()
	{
		return adminAuditHistoryUtil;
	}

	/**
	 * Writes an audit entry: the parameters entityId, module, operation (add, edit, delete ...)
	 * and currentValue or, for a deletion, previousValue (the name the entry shows), and an
	 * AdminAuditHistoryDiff row per changed field. The second argument is not used here.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entity, HashMap<String, Object> params) throws Exception
	{
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("AdminAuditHistory");
		historyRow.set("MODULE", params.get("module"));
		historyRow.set("OPERATION", params.get("operation"));
		historyRow.set("ENTITYID", params.get("entityId"));
		Object name = params.containsKey("currentValue") ? params.get("currentValue") : params.get("previousValue");
		historyRow.set("NAME", name == null ? null : name.toString());
		historyRow.set("OPERATEDBY", ServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATEDTIME", System.currentTimeMillis());
		dataObject.addRow(historyRow);
		for(FieldDiff diff : fieldDiffs)
		{
			Row diffRow = new Row("AdminAuditHistoryDiff");
			diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			diffRow.set("COLUMNNAME", diff.getFieldOrColName());
			diffRow.set("PREVIOUS_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			dataObject.addRow(diffRow);
		}
		ResourcesUtil.getInstance().add(dataObject);
	}
}

package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.List;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * The audit history of administrative changes (AdminAuditHistory, AdminAuditHistoryDiff): who
 * changed what in which settings module.
 */
public class AdminAuditHistoryUtil
{
	private static AdminAuditHistoryUtil adminAuditHistoryUtil = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance()
	{
		return adminAuditHistoryUtil;
	}

	/**
	 * Writes an audit entry (AdminAuditHistory): the parameters entityId, module, operation (add,
	 * update, delete) and currentValue (the name the entry shows), and an AdminAuditHistoryDiff row
	 * per changed field. The second argument is not used here.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entity, HashMap<String, Object> params) throws Exception
	{
		Row row = new Row("AdminAuditHistory");
		row.set("ENTITYID", params.get("entityId"));
		row.set("MODULE", params.get("module"));
		row.set("OPERATION", params.get("operation"));
		row.set("NAME", params.get("currentValue") == null ? null : params.get("currentValue").toString());
		row.set("OPERATEDBY", ServiceDeskUtil.getInstance().getUserId());
		row.set("OPERATEDTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		for(FieldDiff diff : fieldDiffs)
		{
			Row diffRow = new Row("AdminAuditHistoryDiff");
			diffRow.set("HISTORYID", row.get("HISTORYID"));
			diffRow.set("COLUMNNAME", diff.getFieldOrColName());
			diffRow.set("PREVIOUS_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			dobj.addRow(diffRow);
		}
		DataAccessUtil.getInstance().add(dobj);
	}
}

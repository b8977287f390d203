package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Approval settings kept as ApprovalConfig rows: a PARAMVALUE per PARAMETER within a CATEGORY
 * (e.g. "DeletePendingApprovals" of "Approvals": "true" lets pending approvals be deleted).
 */
public class ApprovalConfigUtil
{
	private static ApprovalConfigUtil approvalConfigUtil = new ApprovalConfigUtil();

	public static ApprovalConfigUtil getInstance()
	{
		return approvalConfigUtil;
	}

	/**
	 * The PARAMVALUE of the parameter in the category, or null when there is no such row.
	 */
	public String getApprovalConfigValue(String parameter, String category) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ApprovalConfig", "PARAMETER"), parameter, 0).and(new Criteria(Column.getColumn("ApprovalConfig", "CATEGORY"), category, 0));
		Object value = DBUtilities.getInstance().getResultObject("ApprovalConfig", criteria, "PARAMVALUE");
		return value == null ? null : value.toString();
	}
}

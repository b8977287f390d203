package com.calvodex.servicedesk.approval.util;

/**
 * Multi-level approvals. Written here by purchasing with only the status ids it reads (the
 * ApprovalStatusDefinition rows); the approvals issue owns this class.
 */
public class MultiLevelApprovalUtil
{
	public static final Long to_be_sent = 1L;

	public static final Long pending = 2L;

	public static final Long approved = 3L;

	public static final Long denied = 4L;
}

package com.adventnet.servicedesk.util;

/**
 * The service desk's approval settings that the shared approval code asks for: approval and
 * clarification reminders, and approval by the assistant ("Zia").
 */
public interface AeSdpBridgeInterface
{
	boolean isApprovalReminderEnabled() throws Exception;

	/**
	 * When a reminder of an approval sent now is due (epoch milliseconds).
	 */
	Long getApprovalReminderTime(Long now, Long siteId) throws Exception;

	boolean isApprovalClarificationReminderEnabled() throws Exception;

	Long getApprovalClarificationReminderTime(Long now, Long siteId) throws Exception;

	/**
	 * "true" when approvers may approve through the assistant.
	 */
	String isZiaApprovalEnabled() throws Exception;
}

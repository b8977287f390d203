package com.adventnet.servicedesk.util;

import java.util.LinkedHashMap;

import org.json.JSONArray;

/**
 * The service desk's approval settings that the shared approval code asks for: approval and
 * clarification reminders, and approval by the assistant ("Zia"); and what the integrations ask
 * of the help desk's own modules (requests, assets, support groups, mobile device management).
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

	// Integrations (IntegrationUtil, DCAPIChannel)

	LinkedHashMap getRequestDetails(String requestId, String[] fields) throws Exception;

	String getResourceInfoInJSON(String requestId, String requestJSON) throws Exception;

	JSONArray getSupportGroupsMapping(String serviceName) throws Exception;

	boolean isMDMPKeyValid(String url, String apiKey) throws Exception;

	void addWorkOrderNotes(long requestId, String notesText, Long userId, String showToRequester, String notifyTechnician, boolean isPublic) throws Exception;

	JSONArray getAssociatedASSETsAsJSON(Long requestId) throws Exception;

	// The web UI's people look-ups (AJaxServlet)

	boolean canUserAddOrEditProject(Long projectId) throws Exception;
}

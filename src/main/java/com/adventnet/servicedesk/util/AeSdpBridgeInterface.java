package com.adventnet.servicedesk.util;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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

	// The v2 integrations executor (SDPAPIIntegrationExecutor)

	void testConnectionAndSyncMenus(Boolean isUpdate, JSONObject input, JSONObject output, List params, SDPAPIForm apiForm, MessageUtil messageUtil, Long serviceId) throws Exception;

	void SDPMenuAPIGetResponse(String menu) throws Exception;

	void loadSite24x7Configuration() throws Exception;

	void initBotCommands(Long serviceId) throws Exception;

	void mapSupportGroups(String serviceName, JSONObject configuration) throws Exception;

	/**
	 * Whether the endpoint manager (UEM) and the mobile device manager integrations are one server.
	 */
	boolean isDCMDMPSame() throws Exception;

	void updateDCMDMPSameParam() throws Exception;
}

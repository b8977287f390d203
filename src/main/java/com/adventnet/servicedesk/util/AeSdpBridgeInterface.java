package com.adventnet.servicedesk.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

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

	// Startup service and header: the assistant (ZIA), request templates, menus of the header,
	// integrations, chat and telephony, recent items.

	boolean isAIConfigurationsInitialized() throws Exception;

	void addDefaultAITraining() throws Exception;

	void disableAllPredictionsAndNotifyUsers() throws Exception;

	void loadZiaBotInStartup() throws Exception;

	boolean isServiceCatalogModuleEnabled() throws Exception;

	boolean isIncidentAndServiceMerged() throws Exception;

	boolean isDefaultRequestTemplateDisabled() throws Exception;

	boolean isDefaultTemplateAssocToSCategory() throws Exception;

	Long getDefaultTemplateID() throws Exception;

	boolean isIncidentTemplatesAvailable() throws Exception;

	boolean isServiceTemplatesAvailable() throws Exception;

	boolean isRedirectedToNewRequest() throws Exception;

	boolean isUserPermittedTo(String permission) throws Exception;

	boolean isTechnicianOnline(Long userId) throws Exception;

	boolean isTechAvailabilityMarkingEnabled() throws Exception;

	boolean showStandardFreeLicenseUrl() throws Exception;

	/**
	 * "true" when requesters get the tasks menu.
	 */
	String showTask() throws Exception;

	boolean toAccessReleaseModule() throws Exception;

	boolean isUserAllowedToViewProjectsTab() throws Exception;

	boolean canRequesterAccessSolution() throws Exception;

	boolean isRecentItemsDisabled() throws Exception;

	boolean isQuickCreateEnabled() throws Exception;

	/**
	 * "true" when the endpoint management (UEM) plug-in mode is on.
	 */
	String getDCPluginOption() throws Exception;

	boolean isWindows() throws Exception;

	JSONObject getAllowedAdmpMenus(HttpServletRequest request) throws Exception;

	boolean isSite24x7Integrated() throws Exception;

	/**
	 * The integration service: isEnabled, actions.
	 */
	JSONObject getIntegrationService(String serviceName) throws Exception;

	StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception;

	void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception;

	boolean isChatEnabled(Long userId, String userType) throws Exception;

	boolean isTelephonyEnabled(Long userId) throws Exception;

	boolean isCallActive(Long userId) throws Exception;

	Vector getAllRecentItems(Long userId, HttpServletRequest request) throws Exception;

	// The web UI's people look-ups (AJaxServlet)

	boolean canUserAddOrEditProject(Long projectId) throws Exception;
}

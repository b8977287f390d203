package com.adventnet.servicedesk.utils;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;

/**
 * The service desk's approval settings, from the ApprovalConfig rows of category "Approvals":
 * "ApprovalReminder" and "ClarificationReminder" ("true" turns the reminders on) and
 * "ReminderIntervalHours" (how long after a mail its reminder is due; 24 when unset). Approval
 * through the assistant, requests and mobile device management are not part of this program.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	private static final String CATEGORY = "Approvals";

	@Override
	public boolean isApprovalReminderEnabled() throws Exception
	{
		return "true".equals(ApprovalConfigUtil.getInstance().getApprovalConfigValue("ApprovalReminder", CATEGORY));
	}

	@Override
	public Long getApprovalReminderTime(Long now, Long siteId) throws Exception
	{
		String hours = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ReminderIntervalHours", CATEGORY);
		return now + (hours == null ? 24L : Long.parseLong(hours.trim())) * 3600000L;
	}

	@Override
	public boolean isApprovalClarificationReminderEnabled() throws Exception
	{
		return "true".equals(ApprovalConfigUtil.getInstance().getApprovalConfigValue("ClarificationReminder", CATEGORY));
	}

	@Override
	public Long getApprovalClarificationReminderTime(Long now, Long siteId) throws Exception
	{
		return getApprovalReminderTime(now, siteId);
	}

	@Override
	public String isZiaApprovalEnabled()
	{
		return "false";
	}

	// Integrations: the request module, the msTeams support-group mapping and the mobile device
	// manager are not part of this program.

	public LinkedHashMap getRequestDetails(String requestId, String[] fields)
	{
		throw new UnsupportedOperationException("Requests are not part of this program");
	}

	public String getResourceInfoInJSON(String requestId, String requestJSON)
	{
		throw new UnsupportedOperationException("Requests are not part of this program");
	}

	/**
	 * Null: no support groups are mapped to a chat service.
	 */
	public JSONArray getSupportGroupsMapping(String serviceName)
	{
		return null;
	}

	public boolean isMDMPKeyValid(String url, String apiKey)
	{
		throw new UnsupportedOperationException("Mobile device management is not part of this program");
	}

	public void addWorkOrderNotes(long requestId, String notesText, Long userId, String showToRequester, String notifyTechnician, boolean isPublic)
	{
		throw new UnsupportedOperationException("Requests are not part of this program");
	}

	public JSONArray getAssociatedASSETsAsJSON(Long requestId)
	{
		throw new UnsupportedOperationException("Requests are not part of this program");
	}

	// The v2 integrations executor: Site24x7 and the msTeams bot are not part of this program;
	// whether the endpoint manager (UEM Products) and the mobile device manager integrations are
	// one server is the GlobalConfig IS_DC_MDMP_SAME of category MOBILEDEVICEMANAGERPLUS.

	public void testConnectionAndSyncMenus(Boolean isUpdate, JSONObject input, JSONObject output, List params, SDPAPIForm apiForm, MessageUtil messageUtil, Long serviceId)
	{
		throw new UnsupportedOperationException("Site24x7 is not part of this program");
	}

	public void SDPMenuAPIGetResponse(String menu)
	{
		throw new UnsupportedOperationException("Site24x7 is not part of this program");
	}

	public void loadSite24x7Configuration()
	{
		throw new UnsupportedOperationException("Site24x7 is not part of this program");
	}

	/**
	 * Nothing to set up: the msTeams bot is not part of this program (the service is kept).
	 */
	public void initBotCommands(Long serviceId)
	{
	}

	public void mapSupportGroups(String serviceName, JSONObject configuration)
	{
		throw new UnsupportedOperationException("The msTeams bot is not part of this program");
	}

	public boolean isDCMDMPSame() throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS"));
	}

	/**
	 * Records whether both integrations are set up and reach the same protocol, host and port.
	 */
	public void updateDCMDMPSameParam() throws Exception
	{
		String uemURL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
		boolean isSame = uemURL != null && uemURL.equals(IntegrationUtil.getInstance().getMEAppURL("Mobile Device Manager Plus"));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS", String.valueOf(isSame));
	}
}

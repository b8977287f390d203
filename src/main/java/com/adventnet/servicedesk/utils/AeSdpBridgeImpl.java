package com.adventnet.servicedesk.utils;

import java.util.LinkedHashMap;

import org.json.JSONArray;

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

	/**
	 * False: projects are not part of this program, so there is none a user may add or edit.
	 */
	public boolean canUserAddOrEditProject(Long projectId)
	{
		return false;
	}
}

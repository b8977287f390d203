package com.adventnet.servicedesk.util;

import java.util.LinkedHashMap;

import org.json.JSONArray;

/**
 * What the integrations ask of the help desk's own modules (requests, assets, support groups,
 * mobile device management): implemented by com.adventnet.servicedesk.utils.AeSdpBridgeImpl,
 * which the callers load by name.
 */
public interface AeSdpBridgeInterface
{
	LinkedHashMap getRequestDetails(String requestId, String[] fields) throws Exception;

	String getResourceInfoInJSON(String resourceName, String module) throws Exception;

	JSONArray getSupportGroupsMapping(String serviceName) throws Exception;

	boolean isMDMPKeyValid(String url, String apiKey) throws Exception;

	void addWorkOrderNotes(long requestId, String notesText, Long userId, String showToRequester, String notifyTechnician, boolean isPublic) throws Exception;

	JSONArray getAssociatedASSETsAsJSON(Long requestId) throws Exception;
}

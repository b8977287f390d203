package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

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

	// Startup service and header. The assistant (ZIA), requests and their templates, the service
	// catalogue, tasks, releases, projects, solutions, technician availability, chat and telephony
	// are not part of this program.

	private static Logger logger = Logger.getLogger(AeSdpBridgeImpl.class.getName());

	public boolean isAIConfigurationsInitialized()
	{
		return false;
	}

	public void addDefaultAITraining()
	{
		logger.fine("No assistant to train");
	}

	public void disableAllPredictionsAndNotifyUsers()
	{
		logger.info("The assistant (ZIA) is not part of this program: no predictions to disable");
	}

	public void loadZiaBotInStartup()
	{
		logger.info("The assistant (ZIA) is not part of this program: no bot to load");
	}

	public boolean isServiceCatalogModuleEnabled()
	{
		return false;
	}

	public boolean isIncidentAndServiceMerged()
	{
		return false;
	}

	/**
	 * True: there is no request template, so no default one either.
	 */
	public boolean isDefaultRequestTemplateDisabled()
	{
		return true;
	}

	public boolean isDefaultTemplateAssocToSCategory()
	{
		return false;
	}

	public Long getDefaultTemplateID()
	{
		return null;
	}

	public boolean isIncidentTemplatesAvailable()
	{
		return false;
	}

	public boolean isServiceTemplatesAvailable()
	{
		return false;
	}

	public boolean isRedirectedToNewRequest()
	{
		return false;
	}

	/**
	 * Whether the signed-in user holds the permission (a role).
	 */
	public boolean isUserPermittedTo(String permission)
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
	}

	public boolean isTechnicianOnline(Long userId)
	{
		return false;
	}

	public boolean isTechAvailabilityMarkingEnabled()
	{
		return false;
	}

	/**
	 * Whether the header offers the free licence of the standard edition: to a trial (licence
	 * user type "T").
	 */
	public boolean showStandardFreeLicenseUrl()
	{
		return "T".equals(Wield.getInstance().getUserType());
	}

	public String showTask()
	{
		return "false";
	}

	public boolean toAccessReleaseModule()
	{
		return false;
	}

	public boolean isUserAllowedToViewProjectsTab()
	{
		return false;
	}

	public boolean canRequesterAccessSolution()
	{
		return false;
	}

	public boolean isRecentItemsDisabled()
	{
		return false;
	}

	public boolean isQuickCreateEnabled()
	{
		return false;
	}

	/**
	 * GlobalConfig DC_PLUGIN_MODE of DESKTOPCENTRAL.
	 */
	public String getDCPluginOption() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_PLUGIN_MODE", "DESKTOPCENTRAL");
	}

	/**
	 * Whether the server runs on Windows.
	 */
	public boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * The enabled menus of the ADManager Plus integration (MenuAction of its service), internal
	 * name to name.
	 */
	public JSONObject getAllowedAdmpMenus(HttpServletRequest request) throws Exception
	{
		JSONObject menus = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), IntegrationUtil.getInstance().getServiceID("ADManager Plus"), 0).and(new Criteria(Column.getColumn("MenuAction", "ISENABLED"), Boolean.TRUE, 0));
		Iterator<Row> it = DataAccessUtil.getInstance().get("MenuAction", criteria).getRows("MenuAction");
		while(it.hasNext())
		{
			Row row = it.next();
			menus.put((String) row.get("INTERNAL_NAME"), row.get("NAME"));
		}
		return menus;
	}

	public boolean isSite24x7Integrated() throws Exception
	{
		return IntegrationUtil.getInstance().isMEAppIntegrated("Site24x7 Integration");
	}

	public JSONObject getIntegrationService(String serviceName) throws Exception
	{
		return IntegrationUtil.getInstance().getIntegrationService(serviceName);
	}

	/**
	 * The jump to the UEM server's console, marked as coming from the service desk.
	 */
	public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl)
	{
		return jumpUrl.append("?fromSDP=true");
	}

	/**
	 * Marks the jump to the mobile device manager as coming from the service desk.
	 */
	public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl)
	{
		jumpUrl.append("?fromSDP=true");
	}

	public boolean isChatEnabled(Long userId, String userType)
	{
		return false;
	}

	public boolean isTelephonyEnabled(Long userId)
	{
		return false;
	}

	public boolean isCallActive(Long userId)
	{
		return false;
	}

	/**
	 * The user's recently viewed items (see ServiceDeskUtil.getAllRecentItems).
	 */
	public Vector getAllRecentItems(Long userId, HttpServletRequest request) throws Exception
	{
		return ServiceDeskUtil.getInstance().getAllRecentItems(userId, request);
	}

	/**
	 * False: projects are not part of this program, so there is none a user may add or edit.
	 */
	public boolean canUserAddOrEditProject(Long projectId)
	{
		return false;
	}
}

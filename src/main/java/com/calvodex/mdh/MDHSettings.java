package com.calvodex.mdh;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Multi-helpdesk settings. A single-helpdesk installation has no helpdesk to filter by, so the
 * queries are left as they are.
 */
public class MDHSettings
{
	private static MDHSettings mdhSettings = new MDHSettings();

	public static MDHSettings getInstance()
	{
		return mdhSettings;
	}

	/**
	 * False: this installation has the one helpdesk, not several (MDH).
	 */
	public boolean isMDHSetup()
	{
		return false;
	}

	/**
	 * Adds the current helpdesk's criteria to the query; nothing to add without helpdesks.
	 */
	public void updateHelpdeskCriteria(SelectQuery query)
	{
	}

	/**
	 * Returns the report SQL limited to the current helpdesk; unchanged without helpdesks.
	 */
	public String updateHelpdeskCriteriaForReport(String sql)
	{
		return sql;
	}

	// The help desk of inline media; the organization admin (v2 API)

	/** The id of the installation's only help desk. */
	public static final Long DEFAULT_HELPDESK_ID = 1L;

	/**
	 * False: without several help desks there is no organization-wide admin besides SDAdmin.
	 */
	public boolean isOrganizationAdmin()
	{
		return false;
	}

	/**
	 * The help desk the media belongs to: the only one.
	 */
	public Long getHelpdeskId(Long mediaId)
	{
		return DEFAULT_HELPDESK_ID;
	}

	// Multi-level approvals

	/**
	 * The name of the helpdesk, or null: without helpdesks (MDH) there is none to name.
	 */
	public String getHelpdeskName(Long helpdeskId)
	{
		return null;
	}

	/**
	 * The criteria limiting the users of the table to the current helpdesk: none (null) with a
	 * single helpdesk.
	 */
	public Criteria getUserCriteria(String tableName)
	{
		return null;
	}

	/**
	 * True: the one helpdesk of the installation is the IT helpdesk.
	 */
	public boolean isITHelpdesk()
	{
		return true;
	}

	/**
	 * False: the one helpdesk of a single-helpdesk installation is neither retired nor licensed
	 * apart from the installation.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Object helpdesk)
	{
		return false;
	}

	/**
	 * The query's rows across all helpdesks: with a single helpdesk, its plain result.
	 */
	public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(query);
	}

	// Scanned XML import

	/**
	 * The installation's only help desk.
	 */
	public Long getDefaultHelpdeskId()
	{
		return DEFAULT_HELPDESK_ID;
	}

	// Startup service and header: the helpdesks (HelpdeskDetails: HELPDESKNAME, SHORTNAME,
	// HELPDESKTYPE "IT" ..., STATUS "Active", "Retired" or "Creating" while it is made).

	public boolean isDefaultHelpdesk(Long helpdeskId)
	{
		return getDefaultHelpdeskId().equals(helpdeskId);
	}

	public boolean isOrganizationAdmin(Long userId)
	{
		return isOrganizationAdmin();
	}

	/**
	 * Reads the helpdesks into the cache (until HelpdeskDetails is written).
	 */
	public DataObject loadReferredMDHTables() throws Exception
	{
		DataObject helpdesks = (DataObject) CacheUtil.getFromCache("HELPDESK_DETAILS");
		if(helpdesks == null)
		{
			helpdesks = DataAccessUtil.getInstance().get("HelpdeskDetails", (Criteria) null);
			CacheUtil.addToCache("HELPDESK_DETAILS", helpdesks, java.util.List.of("HelpdeskDetails"));
		}
		return helpdesks;
	}

	/**
	 * Helpdesk id to name of the helpdesks whose column has the value (all for a null column).
	 */
	private Map<Long, String> getHelpdesks(String column, Object value)
	{
		Map<Long, String> helpdesks = new LinkedHashMap<Long, String>();
		try
		{
			Iterator<Row> it = column == null ? loadReferredMDHTables().getRows("HelpdeskDetails") : loadReferredMDHTables().getRows("HelpdeskDetails", new Criteria(Column.getColumn("HelpdeskDetails", column), value, 0));
			while(it.hasNext())
			{
				Row row = it.next();
				helpdesks.put((Long) row.get("HELPDESKID"), (String) row.get("HELPDESKNAME"));
			}
		}
		catch(Exception ex)
		{
			throw new IllegalStateException("Cannot read the helpdesks", ex);
		}
		return helpdesks;
	}

	private Object getHelpdeskValue(Long helpdeskId, String column) throws Exception
	{
		return loadReferredMDHTables().getValue("HelpdeskDetails", column, new Criteria(Column.getColumn("HelpdeskDetails", "HELPDESKID"), helpdeskId, 0));
	}

	public Map<Long, String> getAllHelpdeskNames()
	{
		return getHelpdesks(null, null);
	}

	public Map<Long, String> getITPortals()
	{
		return getHelpdesks("HELPDESKTYPE", "IT");
	}

	/**
	 * The active helpdesks, id to name.
	 */
	public Map<Long, String> getHelpdeskDetails()
	{
		return getHelpdesks("STATUS", "Active");
	}

	/**
	 * The helpdesks the signed-in user may open: all active ones.
	 */
	public Map<Long, String> getAccessiblePortals()
	{
		return getHelpdeskDetails();
	}

	/**
	 * The name of a helpdesk the user may not open (e.g. a retired one).
	 */
	public String getRestrictedHelpdeskName(Long helpdeskId)
	{
		return getAllHelpdeskNames().get(helpdeskId);
	}

	public String getHelpdeskStatus(Long helpdeskId) throws Exception
	{
		return (String) getHelpdeskValue(helpdeskId, "STATUS");
	}

	public boolean canAllowHelpdeskDBOperations(String status)
	{
		return "Active".equals(status);
	}

	public boolean isRetiredHelpdesk(Long helpdeskId) throws Exception
	{
		return "Retired".equals(getHelpdeskStatus(helpdeskId));
	}

	/**
	 * The short name of the thread's helpdesk (e.g. "it").
	 */
	public String getPortalShortNameForHelpdesk() throws Exception
	{
		return (String) getHelpdeskValue(MDHThreadLocal.getHelpdesk(), "SHORTNAME");
	}

	/**
	 * A helpdesk whose creation did not finish (STATUS "Creating"), or null.
	 */
	public Long getPartiallyCreatedHelpDeskID()
	{
		Map<Long, String> creating = getHelpdesks("STATUS", "Creating");
		return creating.isEmpty() ? null : creating.keySet().iterator().next();
	}

	public boolean isAnyHelpdeskCreationInProcess()
	{
		return getPartiallyCreatedHelpDeskID() != null;
	}

	public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws Exception
	{
		return MDHUsers.getInstance().isPortalTechnician(userId);
	}

	/**
	 * Sets the logos of the instance type (e.g. "it"): GlobalConfig thumb and big of
	 * InstanceLogo, /images/instance/TYPE-SIZE.png.
	 */
	public void addInstanceLogoConfigEntry(String instanceType) throws Exception
	{
		for(String size : new String[]{"thumb", "big"})
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(size, "InstanceLogo", "/images/instance/" + instanceType + "-" + size + ".png");
		}
	}

	/**
	 * The helpdesk's logo of the size ("thumb" or "big"; see addInstanceLogoConfigEntry), or null.
	 */
	public String getPortalLogoPath(String size, Long helpdeskId) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(size, "InstanceLogo");
	}

	// Web UI (AJaxServlet)

	/**
	 * The helpdesk the user works in by default: the installation's only one.
	 */
	public Object getUserDefaultHelpdesk(Long userId, HttpServletRequest request)
	{
		return getDefaultHelpdeskId();
	}

	// AJaxServlet's settings and list export

	/**
	 * Whether the signed-in user may use the helpdesk: anyone signed in, for the one helpdesk.
	 */
	public boolean hasUserAccessToThisPortal(Long helpdeskId)
	{
		return getDefaultHelpdeskId().equals(helpdeskId) && ServiceDeskUtil.getInstance().getUserId() != -1L;
	}

	/**
	 * True: the one helpdesk's settings are written to its own tables.
	 */
	public boolean canAllowHelpdeskDBOperations()
	{
		return true;
	}
}

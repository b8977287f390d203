package com.calvodex.mdh;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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

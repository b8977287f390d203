package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Access checks of the asset API: a user whose access is restricted to their sites reaches the
 * users and departments of those sites only.
 */
public class AssetApiUtil
{
	private static AssetApiUtil assetApiUtil = new AssetApiUtil();

	public static AssetApiUtil getInstance()
	{
		return assetApiUtil;
	}

	/**
	 * Whether the signed-in user may see the user: always without restricted access, else when the
	 * user's site is one of the signed-in user's sites.
	 */
	public boolean isLoggedUserAllowedForUser(Long userId) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return !sdUtil.isRestrictedAccess() || sdUtil.getSites(sdUtil.getUserId()).contains(UserAdminUtil.getInstance().getUserSite(userId));
	}

	/**
	 * Whether the user (the signed-in user for 0 or null) may see the department: always without
	 * restricted access, else when the department's site is one of the user's sites.
	 */
	public boolean isUserAllowedForDepartment(Long userId, Long deptId) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long user = userId == null || userId == 0L ? sdUtil.getUserId() : userId;
		Object siteId = DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "SITEID");
		return !sdUtil.isRestrictedAccess(null, user) || sdUtil.getSites(user).contains(siteId);
	}
}

package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Permissions of the signed-in user: a permission (such as "ModifyPurchaseOrder") is a role the
 * user's account holds.
 */
public class SDAuthorizationUtil
{
	/**
	 * Whether the user signed in for the request holds the permission.
	 */
	public Boolean isUserPermitted(HttpServletRequest request, String permission)
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
	}
}

package com.adventnet.servicedesk.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Users' sign-ins that outlast a request: their sessions and the keys handed out at sign-in.
 */
public class RememberMeUtil
{
	/**
	 * The id of the user with this login name in this domain ("-" or null: a local account), or null.
	 */
	public Long getUserId(String userName, String domainName) throws Exception
	{
		return AuthUtil.getUserId(userName, domainName);
	}

	/**
	 * Signs the user out everywhere: ends the user's sessions and drops the keys handed out at sign-in.
	 */
	public void removeAllActiveSessions(Long userId) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MobileAuthKey", "USERID"), userId, 0));
		new LoginUtil().endSessions(userId, null, null);
	}
}

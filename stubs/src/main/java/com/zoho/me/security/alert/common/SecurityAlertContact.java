// Stand-in for the maker's security alert library: it would ask admins for a contact for security alerts on a schedule; here the contact is asked for only by the header's banner, and init says so in the log.
package com.zoho.me.security.alert.common;

import java.util.logging.Logger;

public class SecurityAlertContact
{
	private static Logger logger = Logger.getLogger(SecurityAlertContact.class.getName());

	/**
	 * @param force unused
	 */
	public void init(boolean force)
	{
		logger.info("No security alert contact schedule: the contact is asked for by the header's banner");
	}
}

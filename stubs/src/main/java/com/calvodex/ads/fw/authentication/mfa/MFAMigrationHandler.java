// Stand-in for the maker's multi-factor authentication library: moving a user's two-factor enrolment to MFA has nothing to move here, so it only logs.
package com.calvodex.ads.fw.authentication.mfa;

import java.util.logging.Logger;

/**
 * Moves a user's two-factor enrolment into the MFA enrolment.
 */
public class MFAMigrationHandler
{
	private static Logger logger = Logger.getLogger(MFAMigrationHandler.class.getName());

	public static void migrateTFAtoMFAEnrollment(String userName, String domainName)
	{
		logger.info("No two-factor enrolment to move for " + userName + " (domain " + domainName + ")");
	}
}

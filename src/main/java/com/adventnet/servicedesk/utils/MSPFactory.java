package com.adventnet.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * The helpers of the MSP edition (accounts of customers, each with sites). They are asked only
 * under an MSP licence (ServiceDeskUtil.isMSPLicense).
 */
public class MSPFactory
{
	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();

	private static final MSPAssetUtil MSP_ASSET_UTIL = new MSPAssetUtil();

	public static AccountUtil getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}

	public static MSPDeskUtil getMSPDeskUtil()
	{
		return MSP_DESK_UTIL;
	}

	public static MSPAssetUtil getMSPAssetUtil()
	{
		return MSP_ASSET_UTIL;
	}

	public static class AccountUtil
	{
		/**
		 * The account a site belongs to (AccountSiteMapping), or null.
		 */
		public Long getAccountForSite(Long siteId) throws Exception
		{
			return siteId == null ? null : (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, 0), "ACCOUNTID");
		}

		/**
		 * The name of the account (its organization, SDOrganization.NAME), or null.
		 */
		public String getAccountName(Long accountId) throws Exception
		{
			return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, 0), "NAME");
		}

		/**
		 * The account the running request works for: 0, none, outside the MSP edition.
		 */
		public Long getThreadLocalAccount()
		{
			return 0L;
		}

		/**
		 * The account of the service provider itself: the installation's organization.
		 */
		public Long getMSPOrganization() throws Exception
		{
			return ServiceDeskUtil.getInstance().getAvailableOrganization();
		}

		/**
		 * The id of the account of this name, or null: this edition keeps no named accounts.
		 */
		public Long getMSPAccountId(String accountName)
		{
			return null;
		}

		/**
		 * The id of the named site of the named account, or null: this edition keeps no named
		 * accounts.
		 */
		public Long getSiteId(String accountName, String siteName)
		{
			return null;
		}

		/**
		 * The first site of the account (AccountSiteMapping), or null.
		 */
		public Long getDefaultSiteForAccount(Long accountId) throws Exception
		{
			return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, 0), "SITEID");
		}

		/**
		 * The accounts the user may work for, id to name: none, this edition keeps no named
		 * accounts.
		 */
		public Map<Long, String> getAllAccounts(Long userId)
		{
			return new LinkedHashMap<Long, String>();
		}

		/**
		 * The name of the requester's account, or null: this edition keeps no named accounts.
		 */
		public String getRequesterAccountName(long userId)
		{
			return null;
		}
	}

	public static class MSPDeskUtil
	{
		/**
		 * Whether two-factor sign-in applies to the user: it applies to every user.
		 */
		public boolean isTFA_ApplicableforUser(Long userId)
		{
			return true;
		}
	}

	public static class MSPAssetUtil
	{
		/**
		 * The LDAP domains of the account (all accounts for null), by name: none are kept apart
		 * from the domains of DomainInfo here.
		 */
		public TreeMap getDomainsForLDAP(Long accountId)
		{
			return new TreeMap();
		}
	}
}

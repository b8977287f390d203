// Stand-in for the sign-in framework's SAML settings: SAML sign-in is on when the settings (SamlIdpDetails) name a primary identity provider, whose LOGOUT_URL is its single logout address.
package com.adventnet.authentication.saml.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * SAML single sign-on settings: the identity providers of SamlIdpDetails.
 */
public class SamlUtil
{
	/**
	 * Whether sign-in through a SAML identity provider is offered: a primary one is configured.
	 */
	public static Boolean isSamlEnabled() throws DataAccessException
	{
		return getPrimaryIdp() != null;
	}

	/**
	 * The SamlIdpDetails row of the primary identity provider (IDP_ID, LOGIN_URL, CERTIFICATE),
	 * or null when none is configured.
	 */
	public static Row getPrimaryIdp() throws DataAccessException
	{
		DataObject dobj = DataAccess.get("SamlIdpDetails", new Criteria(Column.getColumn("SamlIdpDetails", "ISPRIMARY"), Boolean.TRUE, 0));
		return dobj.containsTable("SamlIdpDetails") ? dobj.getFirstRow("SamlIdpDetails") : null;
	}

	public static SamlSettings getSamlSettings() throws DataAccessException
	{
		return new SamlSettings(getPrimaryIdp());
	}

	/**
	 * The settings of the primary identity provider.
	 */
	public static class SamlSettings
	{
		private final Row idp;

		SamlSettings(Row idp)
		{
			this.idp = idp;
		}

		/**
		 * Where the identity provider signs users out (single logout), or null.
		 */
		public String getIdpSingleLogoutServiceUrl()
		{
			return idp == null ? null : (String) idp.get("LOGOUT_URL");
		}
	}
}

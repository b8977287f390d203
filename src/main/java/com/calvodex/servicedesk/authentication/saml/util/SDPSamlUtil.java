package com.calvodex.servicedesk.authentication.saml.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The product's side of SAML single sign-on: the identity provider (SamlIdpDetails) and which
 * user field it fills from which claim (SamlFieldMapping: FIELD_NAME, CLAIM_NAME, ISIMPORT).
 * This edition has one service provider, the installation, not one per account.
 */
public class SDPSamlUtil
{
	private static SDPSamlUtil sdpSamlUtil = new SDPSamlUtil();

	public static SDPSamlUtil getInstance()
	{
		return sdpSamlUtil;
	}

	/**
	 * The address that starts a sign-in at the identity provider: its LOGIN_URL.
	 */
	public Object getSamlRequestURI(HttpServletRequest request) throws Exception
	{
		return getPrimaryIdp().get("LOGIN_URL");
	}

	/**
	 * The id of the primary identity provider; an exception when none is configured.
	 */
	public static long getPrimaryIdpId() throws Exception
	{
		return (Long) getPrimaryIdp().get("IDP_ID");
	}

	private static Row getPrimaryIdp() throws Exception
	{
		Row idp = SamlUtil.getPrimaryIdp();
		if(idp == null)
		{
			throw new Exception("No SAML identity provider is configured");
		}
		return idp;
	}

	/**
	 * The identity provider of the request's service provider: the primary one.
	 */
	public long getIdpId(HttpServletRequest request) throws Exception
	{
		return getPrimaryIdpId();
	}

	/**
	 * The service provider of an account the request is for: none (null), the installation is the
	 * one service provider.
	 */
	public Long getSpId(HttpServletRequest request)
	{
		return null;
	}

	/**
	 * The account of a login domain: none (null), this edition keeps no accounts per domain.
	 */
	public Long getAccountIDFromLoginDomain(String domain)
	{
		return null;
	}

	/**
	 * The account of a service provider: none (null), this edition keeps no service provider per
	 * account.
	 */
	public Long getAccountIDFromSpId(Long spId)
	{
		return null;
	}

	/**
	 * The fields the identity provider fills, {field: {"claim": claim name, "import": whether a
	 * new user takes the value}}, cached until SamlFieldMapping changes.
	 */
	public static JSONObject getSamlFieldMapFromCache(long idpId) throws Exception
	{
		String key = "SAML_FIELD_MAP_" + idpId;
		JSONObject fieldMap = (JSONObject) CacheUtil.getFromCache(key);
		if(fieldMap == null)
		{
			fieldMap = new JSONObject();
			Iterator<Row> rows = DataAccessUtil.getInstance().get("SamlFieldMapping", new Criteria(Column.getColumn("SamlFieldMapping", "IDP_ID"), idpId, 0)).getRows("SamlFieldMapping");
			while(rows.hasNext())
			{
				Row row = rows.next();
				fieldMap.put((String) row.get("FIELD_NAME"), new JSONObject().put("claim", row.get("CLAIM_NAME")).put("import", Boolean.TRUE.equals(row.get("ISIMPORT"))));
			}
			CacheUtil.addToCache(key, fieldMap, Arrays.asList("SamlFieldMapping"));
		}
		return fieldMap;
	}

	/**
	 * The name of the claim that holds the field, or null when the field is not mapped.
	 */
	public static String getIdpFieldName(long idpId, String fieldName) throws Exception
	{
		JSONObject field = getSamlFieldMapFromCache(idpId).optJSONObject(fieldName);
		return field == null ? null : field.optString("claim", null);
	}

	/**
	 * The (first) value of the field's claim; an exception when the field is not mapped or the
	 * identity provider sent no value for it.
	 */
	public static String getIdpClaimValue(long idpId, Map<String, List<String>> attributes, String fieldName) throws Exception
	{
		String claim = getIdpFieldName(idpId, fieldName);
		List<String> values = claim == null ? null : attributes.get(claim);
		if(values == null || values.isEmpty())
		{
			throw new Exception("No value of claim " + claim + " for field " + fieldName);
		}
		return values.get(0);
	}

	/**
	 * The (first) value of the field's claim for the service provider's identity provider.
	 *
	 * @param isMandatory whether a missing value is an exception (else null)
	 */
	public String getIdpClaimValue(Long spId, long idpId, Map<String, List<String>> attributes, String fieldName, boolean isMandatory) throws Exception
	{
		try
		{
			return getIdpClaimValue(idpId, attributes, fieldName);
		}
		catch(Exception ex)
		{
			if(isMandatory)
			{
				throw ex;
			}
			return null;
		}
	}

	/**
	 * Records the details of this service provider that the identity provider is given: its
	 * entity id (the web server's URL) and where it takes the identity provider's answer (GlobalConfig
	 * ENTITY_ID and ACS_URL of SamlSPDetails).
	 */
	public void constructSPDetails() throws Exception
	{
		String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENTITY_ID", "SamlSPDetails", url);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ACS_URL", "SamlSPDetails", url + "/SamlResponseServlet");
	}
}

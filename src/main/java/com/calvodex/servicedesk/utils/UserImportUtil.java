package com.calvodex.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Users imported from outside (SAML claims, directories) into the v3 "user" entity.
 */
public class UserImportUtil
{
	private static Logger logger = Logger.getLogger(UserImportUtil.class.getName());

	/**
	 * The value cut to at most maxLength characters; null stays null.
	 */
	public static String limitField(String value, int maxLength)
	{
		return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
	}

	/**
	 * The input of the v3 user add for an imported user: the default fields (by UserDefaultField
	 * and other user field names), the name being the login name when none is given, and the
	 * additional fields ("udf...") under user_udf_fields.
	 *
	 * @param source where the user comes from, e.g. "saml"
	 */
	public static JSONObject getJsonForUserApi(JSONObject defaultFields, JSONObject udfFields, String source)
	{
		JSONObject userJson = new JSONObject(defaultFields.toString());
		if(userJson.optString("name").trim().isEmpty())
		{
			userJson.put("name", defaultFields.opt(UserDefaultField.LOGIN_NAME.fieldName()));
		}
		if(udfFields != null && !udfFields.isEmpty())
		{
			userJson.put("user_udf_fields", udfFields);
		}
		logger.log(Level.INFO, "User " + userJson.opt("name") + " imported from " + source);
		return userJson;
	}
}

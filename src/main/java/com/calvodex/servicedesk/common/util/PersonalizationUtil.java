package com.calvodex.servicedesk.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The signed-in user's personalisations: JSON kept as the user's preference of the key
 * (UserPersonalize).
 */
public class PersonalizationUtil
{
	private static PersonalizationUtil personalizationUtil = new PersonalizationUtil();

	public static PersonalizationUtil getInstance()
	{
		return personalizationUtil;
	}

	/**
	 * The personalisation of the key, or null when there is none (or it is no JSON object).
	 */
	public JSONObject getPersonalization(String key) throws Exception
	{
		String data = ServiceDeskUtil.getInstance().getUserPreference(null, key);
		try
		{
			return data == null || data.isEmpty() ? null : new JSONObject(data);
		}
		catch(JSONException ex)
		{
			return null;
		}
	}

	/**
	 * One field of the personalisation of the key, or null.
	 */
	public String getUserPersonalization(String key, String field) throws Exception
	{
		JSONObject personalization = getPersonalization(key);
		return personalization == null || !personalization.has(field) ? null : personalization.get(field).toString();
	}
}

package com.calvodex.servicedesk.setup.util;

import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The password policy: GlobalConfig rows of category PasswordPolicy (ENABLED, MIN_LENGTH,
 * MIN_NUMBERS, MIN_SPECIAL_CHARACTERS, MIXED_CASE, RESTRICT_LOGIN_NAME).
 */
public class SecuritySettingsUtil
{
	private static Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());

	/**
	 * {"is_enabled", "min_length", "min_numbers", "min_special_characters", "mixed_case",
	 * "restrict_login_name", "password_age"} (password_age: days a password lasts, -1 for ever,
	 * PASSWORD_AGE)
	 */
	public static JSONObject getPasswordPolicy() throws Exception
	{
		JSONObject policy = new JSONObject();
		policy.put("is_enabled", getFlag("ENABLED"));
		policy.put("min_length", getNumber("MIN_LENGTH"));
		policy.put("min_numbers", getNumber("MIN_NUMBERS"));
		policy.put("min_special_characters", getNumber("MIN_SPECIAL_CHARACTERS"));
		policy.put("mixed_case", getFlag("MIXED_CASE"));
		policy.put("restrict_login_name", getFlag("RESTRICT_LOGIN_NAME"));
		String age = GlobalConfigUtil.getInstance().getGlobalConfigValue("PASSWORD_AGE", "PasswordPolicy");
		policy.put("password_age", age == null ? -1 : Integer.parseInt(age.trim()));
		return policy;
	}

	/**
	 * Whether newPwd meets the policy. The login name it must differ from is that of USERID, or
	 * of the signed-in user when USERID is not given. An empty password never does.
	 */
	public static boolean validateNewPassword(JSONObject input) throws Exception
	{
		String password = input.optString("newPwd", "");
		if(password.isEmpty())
		{
			return false;
		}
		JSONObject policy = getPasswordPolicy();
		if(!policy.getBoolean("is_enabled"))
		{
			return true;
		}
		int numbers = 0, specials = 0;
		boolean upper = false, lower = false;
		for(char c : password.toCharArray())
		{
			if(Character.isDigit(c))
			{
				numbers++;
			}
			else if(Character.isUpperCase(c))
			{
				upper = true;
			}
			else if(Character.isLowerCase(c))
			{
				lower = true;
			}
			else if(!Character.isLetter(c))
			{
				specials++;
			}
		}
		if(password.length() < policy.getInt("min_length") || numbers < policy.getInt("min_numbers") || specials < policy.getInt("min_special_characters") || (policy.getBoolean("mixed_case") && !(upper && lower)))
		{
			return false;
		}
		if(policy.getBoolean("restrict_login_name"))
		{
			Long userId = input.has("USERID") ? input.getLong("USERID") : ServiceDeskUtil.getInstance().getUserId();
			Object loginName = userId == null || userId < 0 ? null : ServiceDeskUtil.getInstance().getLoginNameFor(userId);
			if(loginName != null && password.equalsIgnoreCase(loginName.toString()))
			{
				return false;
			}
		}
		return true;
	}

	// Security score of the header

	public static boolean isPasswordPolicyEnabled() throws Exception
	{
		return getFlag("ENABLED");
	}

	/**
	 * Whether a user must change the password at the first sign-in (FORCE_RESET_ON_FIRST_LOGIN).
	 */
	public static boolean isForcePasswordReset() throws Exception
	{
		return getFlag("FORCE_RESET_ON_FIRST_LOGIN");
	}

	/**
	 * Sets the policy's values given in the input (the keys of getPasswordPolicy; numbers of 0
	 * or more, or -1 for password_age) and answers {"status": "Success", "password_policy"} with
	 * the policy now in force, or {"status": "Failure", "message"} without changing it when a
	 * value is not valid.
	 */
	public JSONObject getUpdatePasswordPolicy(JSONObject input) throws Exception
	{
		String[][] keys = {{"is_enabled", "ENABLED"}, {"min_length", "MIN_LENGTH"}, {"min_numbers", "MIN_NUMBERS"}, {"min_special_characters", "MIN_SPECIAL_CHARACTERS"}, {"mixed_case", "MIXED_CASE"}, {"restrict_login_name", "RESTRICT_LOGIN_NAME"}, {"password_age", "PASSWORD_AGE"}};
		for(String[] key : keys)
		{
			String value = input.has(key[0]) ? input.get(key[0]).toString() : null;
			if(value != null && !(key[0].startsWith("min_") ? value.matches("\\d{1,3}") : key[0].equals("password_age") ? value.matches("-1|\\d{1,9}") : value.matches("true|false")))
			{
				return new JSONObject().put("status", "Failure").put("message", "Invalid value for " + key[0] + ": " + value);
			}
		}
		for(String[] key : keys)
		{
			if(input.has(key[0]))
			{
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(key[1], "PasswordPolicy", input.get(key[0]).toString());
			}
		}
		logger.info("Password policy updated by user " + ServiceDeskUtil.getInstance().getUserId());
		return new JSONObject().put("status", "Success").put("password_policy", getPasswordPolicy());
	}

	private static boolean getFlag(String parameter) throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "PasswordPolicy"));
	}

	private static int getNumber(String parameter) throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "PasswordPolicy");
		return value == null ? 0 : Integer.parseInt(value.trim());
	}
}

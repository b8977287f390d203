package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread state of the running request or task: named additional values (for example
 * "isSchedule", set while the system acts on its own).
 */
public class MDHThreadLocal
{
	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Object getAdditionalInfo(String key)
	{
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void setAdditionalInfo(String key, Object value)
	{
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key)
	{
		ADDITIONAL_INFO.get().remove(key);
	}

	/**
	 * False: this installation has no ESM directory (a directory of several service desks).
	 */
	public static boolean isESMDirectory()
	{
		return false;
	}

	// The helpdesk and the user the thread works for (approvals, inline media).

	private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();

	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	/**
	 * The helpdesk whose data the thread reads: the one set, else the installation's only
	 * helpdesk (MDHSettings.DEFAULT_HELPDESK_ID).
	 */
	public static Long getHelpdesk()
	{
		Long helpdeskId = HELPDESK_ID.get();
		return helpdeskId != null ? helpdeskId : MDHSettings.DEFAULT_HELPDESK_ID;
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		HELPDESK_ID.set(helpdeskId);
	}

	/**
	 * Makes the helpdesk the thread's; a single-helpdesk installation has no details to load.
	 */
	public static void loadHelpdeskDetails(Long helpdeskId)
	{
		setHelpdeskId(helpdeskId);
	}

	/**
	 * The user set for the thread, else the user signed in on it, else null.
	 */
	public static Long getUserId()
	{
		Credential credential = AuthUtil.getUserCredential();
		return USER_ID.get() != null ? USER_ID.get() : (credential == null ? null : credential.getUserId());
	}

	public static void setUserId(Long userId)
	{
		USER_ID.set(userId);
	}

	/**
	 * Marks the request as one whose user is checked by the caller itself (an approval taken
	 * from a mail link), additional value "skipUserValidation".
	 */
	public static void setUserSkipValidation(boolean skip)
	{
		setAdditionalInfo("skipUserValidation", skip);
	}

	/**
	 * Clears the thread's helpdesk, user and additional values, when its task or request ends.
	 */
	public static void remove()
	{
		HELPDESK_ID.remove();
		USER_ID.remove();
		ADDITIONAL_INFO.remove();
	}
}

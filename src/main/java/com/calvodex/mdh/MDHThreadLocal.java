package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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
	 * The helpdesk (portal) of the request: the one helpdesk, 1, of a single-helpdesk
	 * installation.
	 */
	public static Long getHelpdesk()
	{
		return 1L;
	}

	/**
	 * The user the request acts as: the signed-in user (-1 for none).
	 */
	public static Long getUserId()
	{
		return ServiceDeskUtil.getInstance().getUserId();
	}

	/**
	 * Marks the request as one whose user is checked by the caller itself (an approval taken
	 * from a mail link), additional value "skipUserValidation".
	 */
	public static void setUserSkipValidation(boolean skip)
	{
		setAdditionalInfo("skipUserValidation", skip);
	}
}

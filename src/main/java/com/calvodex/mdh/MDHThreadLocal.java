package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

	// The help desk and user of the thread (inline media)

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

	/**
	 * The help desk whose data the thread reads: the one loaded, else the installation's only
	 * help desk (MDHSettings.DEFAULT_HELPDESK_ID).
	 */
	public static Long getHelpdesk()
	{
		Long helpdeskId = HELPDESK.get();
		return helpdeskId != null ? helpdeskId : MDHSettings.DEFAULT_HELPDESK_ID;
	}

	/**
	 * Makes the thread read the data of this help desk.
	 */
	public static void loadHelpdeskDetails(Long helpdeskId)
	{
		HELPDESK.set(helpdeskId);
	}

	/**
	 * The user signed in on this thread, or -1.
	 */
	public static Long getUserId()
	{
		return ServiceDeskUtil.getInstance().getUserId();
	}
}

package com.calvodex.servicedesk.tools;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The health meter: facts about the machine and the program running the service desk.
 */
public class SystemInfoUtil
{
	private static SystemInfoUtil systemInfoUtil = new SystemInfoUtil();

	public static SystemInfoUtil getInstance()
	{
		return systemInfoUtil;
	}

	/**
	 * The facts named in the comma-separated list (all of them for "ALLINFO"): OS (name,
	 * version, arch, processors), JAVA (version, vendor), MEMORY of the program (max, total,
	 * free; bytes), DISK of the server home (total, free; bytes) and BUILD (number, release).
	 */
	public JSONObject getSystemProperties(String properties, HttpServletRequest request)
	{
		List<String> names = Arrays.asList(properties.toUpperCase().split("\\s*,\\s*"));
		boolean all = names.contains("ALLINFO");
		JSONObject info = new JSONObject();
		Runtime runtime = Runtime.getRuntime();
		File home = new File(SDDataManager.getInstance().getRootDir());
		if(all || names.contains("OS"))
		{
			info.put("OS", new JSONObject().put("name", System.getProperty("os.name")).put("version", System.getProperty("os.version")).put("arch", System.getProperty("os.arch")).put("processors", runtime.availableProcessors()));
		}
		if(all || names.contains("JAVA"))
		{
			info.put("JAVA", new JSONObject().put("version", System.getProperty("java.version")).put("vendor", System.getProperty("java.vendor")));
		}
		if(all || names.contains("MEMORY"))
		{
			info.put("MEMORY", new JSONObject().put("max", runtime.maxMemory()).put("total", runtime.totalMemory()).put("free", runtime.freeMemory()));
		}
		if(all || names.contains("DISK"))
		{
			info.put("DISK", new JSONObject().put("total", home.getTotalSpace()).put("free", home.getUsableSpace()));
		}
		if(all || names.contains("BUILD"))
		{
			info.put("BUILD", new JSONObject().put("number", SDDataManager.getInstance().getBuildNumber()).put("release", SDDataManager.getInstance().getReleaseNumber()));
		}
		return info;
	}
}

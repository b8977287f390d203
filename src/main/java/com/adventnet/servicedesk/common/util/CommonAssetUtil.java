package com.adventnet.servicedesk.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset helpers shared by the modules.
 */
public class CommonAssetUtil
{
	private static CommonAssetUtil commonAssetUtil = new CommonAssetUtil();

	public static CommonAssetUtil getInstance()
	{
		return commonAssetUtil;
	}

	/**
	 * The suite scan rules: per suite software (SOFTWAREID), the number of its component
	 * software (RULEVALUE) that must be installed on a workstation to count as the suite.
	 */
	public DataObject getSuiteScanRules() throws Exception
	{
		return DataAccessUtil.getInstance().get("SuiteScanRule", (Criteria) null);
	}

	// Scans: the scans running now, by kind, with the time each started.

	private final Map<String, String> runningScans = new ConcurrentHashMap<String, String>();

	public void addRunningScanDetail(String scanKind, String startTime)
	{
		runningScans.put(scanKind, startTime);
	}

	public void removeRunningScanDetail(String scanKind)
	{
		runningScans.remove(scanKind);
	}

	/**
	 * Whether child threads of the scan kind still import: never, since every scan imports on
	 * its own task thread (DiscoverNode).
	 */
	public boolean isOtherChildThreadRunning(String scanKind)
	{
		return false;
	}
}

package com.calvodex.sdpod.v3api.utils;

/**
 * Reads and writes of the v3 API: those of the service desk's DataAccessUtil.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil
{
	private static DataAccessUtil dataAccessUtil = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return dataAccessUtil;
	}
}

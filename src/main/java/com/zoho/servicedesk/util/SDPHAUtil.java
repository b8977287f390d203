package com.zoho.servicedesk.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * High availability (failover) settings: GlobalConfig rows of category HAConfig (HAMODE
 * "Enabled" or "Disabled", EMAIL_ID, MODE_OF_OPERATION, COMMON_ALIAS_NAME,
 * HEALTH_CHECK_INTERVAL in seconds).
 */
public class SDPHAUtil
{
	private static Logger logger = Logger.getLogger(SDPHAUtil.class.getName());

	private static SDPHAUtil sdpHAUtil = new SDPHAUtil();

	public static SDPHAUtil getInstance()
	{
		return sdpHAUtil;
	}

	public String getHAConfigValue(String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "HAConfig");
	}

	/**
	 * The failover check (FOSSDPSchedule) runs every HEALTH_CHECK_INTERVAL seconds, when set.
	 */
	public void updateScheduleTimePeriod() throws Exception
	{
		String interval = getHAConfigValue("HEALTH_CHECK_INTERVAL");
		Object scheduleId = DBUtilities.getInstance().getResultObject("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "FOSSDPSchedule", 0), "SCHEDULE_ID");
		DataObject dobj = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
		Row periodic = dobj.getFirstRow("Periodic");
		if(interval != null && periodic != null)
		{
			periodic.set("TIME_PERIOD", Long.valueOf(interval.trim()));
			periodic.set("UNIT_OF_TIME", "Seconds");
			dobj.updateRow(periodic);
			DataAccessUtil.getInstance().update(dobj);
			logger.log(Level.INFO, "Failover check every {0} s", interval);
		}
	}
}

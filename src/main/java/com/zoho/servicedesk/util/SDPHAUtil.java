package com.zoho.servicedesk.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * High availability settings (GlobalConfig rows of category HAConfig) and their history
 * (HAHistory). HAMODE ("Enabled"/"Disabled") switches the fail-over service on at the next
 * start, which needs the Fos add-on licence; MODE_OF_OPERATION is FOS or REPLICATION;
 * PRIMARY_IP and SECONDARY_IP are the two servers, COMMON_ALIAS_NAME the URL users reach either
 * by, EMAIL_ID whom to tell of a fail-over, HEALTH_CHECK_INTERVAL the seconds between checks of
 * the other server. Saving the settings does not contact the other server.
 */
public class SDPHAUtil
{
	private static Logger logger = Logger.getLogger(SDPHAUtil.class.getName());

	private static SDPHAUtil sdpHAUtil = new SDPHAUtil();

	/** The settings' keys in the JSON the screens send and read, with their HAConfig columns. */
	private static final String[][] KEYS = {{"ha_mode", "HAMODE"}, {"mode_of_operation", "MODE_OF_OPERATION"}, {"primary_server_IP", "PRIMARY_IP"}, {"secondary_server_IP", "SECONDARY_IP"}, {"common_alias_name", "COMMON_ALIAS_NAME"}, {"email_id", "EMAIL_ID"}, {"health_check_interval", "HEALTH_CHECK_INTERVAL"}};

	public static SDPHAUtil getInstance()
	{
		return sdpHAUtil;
	}

	/**
	 * Saves the settings given in the JSON (see KEYS) and records it in the history. Answers
	 * "success", or what is wrong: the two servers must be given and differ, the mode be FOS or
	 * REPLICATION, the interval a number of seconds.
	 */
	public String haSetupProcess(JSONObject config) throws Exception
	{
		String primary = config.optString("primary_server_IP").trim();
		String secondary = config.optString("secondary_server_IP").trim();
		if(primary.isEmpty() || secondary.isEmpty() || primary.equalsIgnoreCase(secondary))
		{
			return "The primary and secondary servers must be given and differ.";
		}
		if(config.has("mode_of_operation") && !config.getString("mode_of_operation").matches("FOS|REPLICATION"))
		{
			return "The mode of operation must be FOS or REPLICATION.";
		}
		if(config.has("health_check_interval") && !config.get("health_check_interval").toString().matches("\\d{1,6}"))
		{
			return "The health check interval must be a number of seconds.";
		}
		StringBuilder description = new StringBuilder();
		for(String[] key : KEYS)
		{
			if(config.has(key[0]))
			{
				String value = config.get(key[0]).toString().trim();
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(key[1], "HAConfig", value);
				description.append(description.length() == 0 ? "" : ", ").append(key[1]).append(": ").append(value);
			}
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("HAHistory");
		history.set("MODE_OF_OPERATION", getHAConfigValue("MODE_OF_OPERATION"));
		history.set("OPERATION", "Configured");
		history.set("DESCRIPTION", description.toString());
		history.set("OPERATEDBY", ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATEDTIME", System.currentTimeMillis());
		dataObject.addRow(history);
		DataAccessUtil.getInstance().update(dataObject);
		logger.info("High availability settings saved: " + description);
		return "success";
	}

	/**
	 * The setting (e.g. PRIMARY_IP), or null when it is not set.
	 */
	public String getHAConfigValue(String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "HAConfig");
	}

	/**
	 * The settings as the screens send them (see KEYS; those not set are left out), cached as
	 * "HA_" + the screen's action until they change.
	 */
	public JSONObject getHAConfAsJSON(String action) throws Exception
	{
		String key = "HA_" + action;
		JSONObject config = (JSONObject) CacheManager.getCacheRepository().getFromCache(key);
		if(config == null)
		{
			config = new JSONObject();
			for(String[] setting : KEYS)
			{
				config.putOpt(setting[0], getHAConfigValue(setting[1]));
			}
			CacheManager.getCacheRepository().addToCache(key, config, Arrays.asList("GlobalConfig"));
		}
		return new JSONObject(config.toString());
	}

	/**
	 * The history of the mode of operation (all of it when null): [{"mode_of_operation",
	 * "operation", "description", "operated_by", "operated_time"}], by time in the order
	 * ("asc" or "desc").
	 */
	public Object getHistoryForModule(String modeOfOperation, String order) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HAHistory"));
		query.addSelectColumn(Column.getColumn("HAHistory", "*"));
		if(modeOfOperation != null && !modeOfOperation.isEmpty())
		{
			query.setCriteria(new Criteria(Column.getColumn("HAHistory", "MODE_OF_OPERATION"), modeOfOperation, 0));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("HAHistory", "OPERATEDTIME"), !"desc".equalsIgnoreCase(order)));
		query.addSortColumn(new SortColumn(Column.getColumn("HAHistory", "HISTORYID"), !"desc".equalsIgnoreCase(order)));
		JSONArray history = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("HAHistory");
		while(rows.hasNext())
		{
			Row row = rows.next();
			history.put(new JSONObject().put("mode_of_operation", row.get("MODE_OF_OPERATION")).put("operation", row.get("OPERATION")).put("description", row.get("DESCRIPTION")).put("operated_by", row.get("OPERATEDBY")).put("operated_time", row.get("OPERATEDTIME")));
		}
		return history;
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

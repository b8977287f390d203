package com.calvodex.servicedesk.asset.util;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

/**
 * The Solarwinds (Orion) server the assets are imported from: its address (SERVER_NAME: host,
 * host:port or a URL; port 17778 over HTTPS when only a host is given), the account of its
 * information service (its password in PasswordInfo) and when the import starts and repeats,
 * kept in the one SolarwindsServerDetails row.
 */
public class SolarwindsUtil
{
	private static Logger logger = Logger.getLogger(SolarwindsUtil.class.getName());

	/**
	 * Queries the server with the account of the details (SERVER_NAME, USER_NAME, PASSWORD) and,
	 * when it answers, saves them with the schedule (start_date, repeat_freq, isCheckBoxEnable).
	 * Answers {"status": "Success"} or {"status": "Failure", "message"}; paramMap (user_Agent,
	 * ip_Address) names who saved them in the system log.
	 */
	public JSONObject testSSLAndSave(JSONObject details, JSONObject paramMap) throws Exception
	{
		String serverName = details.optString("SERVER_NAME").trim();
		String url = (serverName.contains("://") ? serverName : "https://" + serverName + (serverName.contains(":") ? "" : ":17778")) + "/SolarWinds/InformationService/v3/Json/Query?query=" + URLEncoder.encode("SELECT TOP 1 NodeID FROM Orion.Nodes", StandardCharsets.UTF_8);
		HashMap connectionDetails = new HashMap();
		connectionDetails.put("url", url);
		connectionDetails.put("authorization", "Basic " + Base64.getEncoder().encodeToString((details.optString("USER_NAME") + ":" + details.optString("PASSWORD")).getBytes(StandardCharsets.UTF_8)));
		int status;
		try
		{
			HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, url.startsWith("https"));
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			status = connection.getResponseCode();
			if(status == 200)
			{
				new JSONObject(CommonUtil.getInstance().getResponseFromConnection(connection)).getJSONArray("results");
			}
			connection.disconnect();
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "The Solarwinds server " + serverName + " cannot be reached", ex);
			return new JSONObject().put("status", "Failure").put("message", "The Solarwinds server cannot be reached: " + ex.getMessage());
		}
		if(status != 200)
		{
			return new JSONObject().put("status", "Failure").put("message", status == 401 || status == 403 ? "The Solarwinds server refused the user name or password." : "The Solarwinds server answered " + status + ".");
		}
		DataObject dataObject = DataAccessUtil.getInstance().get("SolarwindsServerDetails", null);
		Row row = dataObject.getFirstRow("SolarwindsServerDetails");
		Row passwordRow = row == null ? null : DataAccessUtil.getInstance().get("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), row.get("PASSWORDID"), 0)).getFirstRow("PasswordInfo");
		if(passwordRow == null)
		{
			passwordRow = new Row("PasswordInfo");
			dataObject.addRow(passwordRow);
		}
		passwordRow.set("DOMAINPASSWORD", details.optString("PASSWORD"));
		dataObject.updateRow(passwordRow);
		if(row == null)
		{
			row = new Row("SolarwindsServerDetails");
			row.set("SERVERID", 1L);
			dataObject.addRow(row);
		}
		row.set("SERVER_NAME", serverName);
		row.set("USER_NAME", details.optString("USER_NAME"));
		row.set("PASSWORDID", passwordRow.get("PASSWORDID"));
		row.set("START_DATE", details.optString("start_date", null));
		row.set("REPEAT_FREQ", details.optString("repeat_freq", null));
		row.set("ISSCHEDULEENABLED", Boolean.valueOf(details.optString("isCheckBoxEnable")));
		dataObject.updateRow(row);
		DataAccessUtil.getInstance().update(dataObject);
		ServiceDeskUtil.getInstance().populateSystemLog("Solarwinds", "Server Details", "Solarwinds server " + serverName + " saved from " + paramMap.optString("ip_Address") + " (" + paramMap.optString("user_Agent") + ")", "-", 2, 2);
		return new JSONObject().put("status", "Success");
	}

	/**
	 * Removes the server's details; "Success", or a message when none were saved.
	 */
	public String removeServerDetails(JSONObject paramMap) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("SolarwindsServerDetails", null).getFirstRow("SolarwindsServerDetails");
		if(row == null)
		{
			return "No Solarwinds server is configured.";
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SolarwindsServerDetails", "SERVERID"), row.get("SERVERID"), 0));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), row.get("PASSWORDID"), 0));
		ServiceDeskUtil.getInstance().populateSystemLog("Solarwinds", "Server Details", "Solarwinds server " + row.get("SERVER_NAME") + " removed from " + paramMap.optString("ip_address") + " (" + paramMap.optString("user_Agent") + ")", "-", 2, 3);
		return "Success";
	}

	/**
	 * The saved details without the password: {"SERVER_NAME", "USER_NAME", "start_date",
	 * "repeat_freq", "isCheckBoxEnable"}; {} when none are saved.
	 */
	public JSONObject getServerDetails() throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("SolarwindsServerDetails", null).getFirstRow("SolarwindsServerDetails");
		JSONObject details = new JSONObject();
		if(row != null)
		{
			details.put("SERVER_NAME", row.get("SERVER_NAME")).put("USER_NAME", row.get("USER_NAME")).putOpt("start_date", row.get("START_DATE")).putOpt("repeat_freq", row.get("REPEAT_FREQ")).put("isCheckBoxEnable", row.get("ISSCHEDULEENABLED"));
		}
		return details;
	}
}

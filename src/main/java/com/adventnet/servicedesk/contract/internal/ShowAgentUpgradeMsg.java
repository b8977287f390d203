package com.adventnet.servicedesk.contract.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Shows the agent upgrade message (AssetUtil.showAgentUpgradeMsg) when a workstation's agent
 * (AgentInfo.AGENTVERSION) is older than the oldest supported one (GlobalConfig
 * AGENT/SUPPORTED_AGENT_VERSION; versions are numbers).
 */
public class ShowAgentUpgradeMsg extends Thread
{
	private static Logger logger = Logger.getLogger(ShowAgentUpgradeMsg.class.getName());

	public void run()
	{
		try
		{
			String supported = GlobalConfigUtil.getInstance().getGlobalConfigValue("SUPPORTED_AGENT_VERSION", "AGENT");
			AssetUtil.showAgentUpgradeMsg = supported != null && DataAccessUtil.getInstance().get("AgentInfo", new Criteria(Column.getColumn("AgentInfo", "AGENTVERSION"), Long.valueOf(supported.trim()), 6)).containsTable("AgentInfo");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Cannot check the agent versions", ex);
		}
	}
}

package com.calvodex.mdh;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Makes and removes helpdesks: their row (HelpdeskDetails) and their configuration folders
 * (conf/MODULE/dynamic_config_files/HELPDESKID of the server home).
 */
public class MDHFactory
{
	private static Logger logger = Logger.getLogger(MDHFactory.class.getName());

	private static final String[] MODULES = {"Asset", "CMDB", "Helpdesk", "ServiceDesk_Client"};

	private static File getDynamicConfigFolder(String moduleName, Long helpdeskId)
	{
		return new File(SDDataManager.getInstance().getConfDir() + moduleName + File.separator + "dynamic_config_files" + File.separator + helpdeskId);
	}

	/**
	 * Removes the helpdesk: its row and its configuration folders.
	 */
	public void deleteHelpdesk(Long helpdeskId) throws Exception
	{
		for(String module : MODULES)
		{
			FileUtils.deleteDirectory(getDynamicConfigFolder(module, helpdeskId));
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("HelpdeskDetails", "HELPDESKID"), helpdeskId, 0));
		logger.log(Level.INFO, "Helpdesk {0} deleted", helpdeskId);
	}

	/**
	 * Makes the helpdesk's configuration folder of the module.
	 *
	 * @param reloadConfigurationXMLs whether the module's configuration is read again afterwards:
	 * the folders hold no configuration yet, so there is nothing to read
	 */
	public void createMissingDynamicConfigFolder(String moduleName, Long helpdeskId, Boolean reloadConfigurationXMLs) throws Exception
	{
		File folder = getDynamicConfigFolder(moduleName, helpdeskId);
		if(!folder.mkdirs() && !folder.isDirectory())
		{
			throw new java.io.IOException("Cannot make " + folder);
		}
		logger.log(Level.INFO, "Made {0}", folder);
	}
}

package com.adventnet.servicedesk.contract.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Adds the Windows domain this server belongs to (USERDOMAIN, when it is not the computer's own
 * name) to the domains (DomainInfo, not shown at sign-in until an admin chooses), then marks the
 * domain list as added (GlobalConfig DomainListAddition/DomainListAdded).
 */
public class InitDomains extends Thread
{
	private static Logger logger = Logger.getLogger(InitDomains.class.getName());

	public void run()
	{
		try
		{
			String domain = System.getenv("USERDOMAIN");
			if(domain != null && !domain.equalsIgnoreCase(System.getenv("COMPUTERNAME")))
			{
				DataObject dobj = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domain, 0, false));
				if(!dobj.containsTable("DomainInfo"))
				{
					Row row = new Row("DomainInfo");
					row.set("DOMAINNAME", domain);
					row.set("SHOWINLOGIN", Boolean.FALSE);
					dobj.addRow(row);
					DataAccessUtil.getInstance().update(dobj);
					logger.log(Level.INFO, "Domain {0} added", domain);
				}
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DomainListAdded", "DomainListAddition", "true");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Cannot add the domain list", ex);
		}
	}
}

/*
 * Runs once as a thread: it loads the GlobalConfig rows that meet both criteria, sets each
 * PARAMVALUE from Running to Stopped, and writes all of them back in one update.
 */
package com.adventnet.servicedesk.contract.internal;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * No scan runs while the server starts: a domain scan status (GlobalConfig PARAMETER
 * Server_Scan_Status*) that a stopped server left "Running" becomes "Stopped".
 */
public class SetDomainScanStatus extends Thread
{
	private static Logger logger = Logger.getLogger(SetDomainScanStatus.class.getName());

	public void run()
	{
		try
		{
			// Both criteria must hold, so rows already Stopped and rows of other parameters are
			// never loaded or rewritten.
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Server_Scan_Status*", 2).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "Running", 0));
			DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			Iterator<Row> it = dobj.getRows("GlobalConfig");
			while(it.hasNext())
			{
				Row row = it.next();
				row.set("PARAMVALUE", "Stopped");
				// Registers the changed row with the data object, so the single update below
				// writes every change.
				dobj.updateRow(row);
			}
			DataAccessUtil.getInstance().update(dobj);
		}
		catch(Exception ex)
		{
			// Nothing is retried; the thread ends and any status it did not write stays Running.
			logger.log(Level.SEVERE, "Cannot set the domain scan status", ex);
		}
	}
}

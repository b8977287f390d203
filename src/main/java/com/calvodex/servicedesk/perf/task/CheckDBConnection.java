/*
 * Polls the database once a minute until its thread is interrupted, logging when a borrowed
 * connection fails the 30-second validity check or cannot be obtained.
 */
package com.calvodex.servicedesk.perf.task;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

/**
 * Checks every minute that the database answers, and logs when it does not.
 */
public class CheckDBConnection implements Runnable
{
	private static Logger logger = Logger.getLogger(CheckDBConnection.class.getName());

	public void run()
	{
		while(!Thread.currentThread().isInterrupted())
		{
			try(Connection conn = RelationalAPI.getInstance().getConnection())
			{
				if(!conn.isValid(30))
				{
					logger.log(Level.SEVERE, "The database does not answer");
				}
				Thread.sleep(60000L);
			}
			catch(InterruptedException ex)
			{
				// Sleep clears the interrupted flag, so the loop must return here; if it went on
				// looping, the while check would never see the interrupt and the thread would not
				// stop.
				return;
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "No connection to the database", ex);
				try { Thread.sleep(60000L); } catch(InterruptedException ie) { return; }
			}
		}
	}
}

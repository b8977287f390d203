package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.UserTransaction;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Runs work in the thread's user transaction: committed when the work ends, rolled back when it
 * throws. Work started inside an open transaction joins it, so the outer one decides.
 */
public class SDTxHandler
{
	/**
	 * The work of one transaction.
	 */
	public interface Transaction
	{
		void execute() throws Exception;
	}

	public static void runInTransaction(Transaction transaction) throws Exception
	{
		UserTransaction userTransaction = ResourcesUtil.getInstance().getUserTransaction();
		if (userTransaction.isActive())
		{
			transaction.execute();
			return;
		}
		userTransaction.begin();
		try
		{
			transaction.execute();
			userTransaction.commit();
		}
		finally
		{
			userTransaction.rollback();
		}
	}
}

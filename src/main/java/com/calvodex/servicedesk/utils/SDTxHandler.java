package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.UserTransaction;

/**
 * Runs a unit of work in one database transaction: committed when it returns, rolled back when
 * it throws (the exception is passed on).
 */
public class SDTxHandler
{
	public interface Transaction
	{
		void execute() throws Exception;
	}

	public static void runInTransaction(Transaction transaction) throws Exception
	{
		UserTransaction userTransaction = new UserTransaction();
		userTransaction.begin();
		try
		{
			transaction.execute();
			userTransaction.commit();
		}
		catch(Exception ex)
		{
			userTransaction.rollback();
			throw ex;
		}
	}
}

package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Checks of the administration pages.
 */
public class AdminOperationalUtil
{
	private static AdminOperationalUtil adminOperationalUtil = new AdminOperationalUtil();

	public static AdminOperationalUtil getInstance()
	{
		return adminOperationalUtil;
	}

	/**
	 * The e-mail addresses that the support group (queue; none for a new one) may take: those no
	 * other support group has (QueueGroupEmail), case ignored.
	 */
	public ArrayList getValidQGroupEmailIDs(ArrayList emailIds, String queueId) throws Exception
	{
		Criteria criteria = queueId == null || queueId.trim().isEmpty() ? null : new Criteria(Column.getColumn("QueueGroupEmail", "QUEUEID"), Long.valueOf(queueId.trim()), 1);
		Vector<Object> taken = DBUtilities.getInstance().getResultVector("QueueGroupEmail", criteria, "EMAILID");
		ArrayList valid = new ArrayList();
		for(Object emailId : emailIds)
		{
			boolean isTaken = false;
			for(Object takenId : taken)
			{
				isTaken |= emailId.toString().equalsIgnoreCase(takenId.toString());
			}
			if(!isTaken)
			{
				valid.add(emailId);
			}
		}
		return valid;
	}
}

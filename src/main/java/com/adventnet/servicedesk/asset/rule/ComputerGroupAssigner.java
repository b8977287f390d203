package com.adventnet.servicedesk.asset.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The groups computers fall in (ComputerGroup: Desktop, Laptop ...).
 */
public class ComputerGroupAssigner
{
	/**
	 * The id of the computer group of this name, or null.
	 */
	public static Long getIdBasedOnComputerGroup(String groupName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("ComputerGroup", new Criteria(Column.getColumn("ComputerGroup", "GROUPNAME"), groupName, 0), "COMPUTERGROUPID");
	}
}

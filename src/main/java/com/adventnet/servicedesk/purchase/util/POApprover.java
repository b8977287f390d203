package com.adventnet.servicedesk.purchase.util;

/**
 * A purchase order approver as the approver list shows it: user id, name, mail address and the
 * cost limit up to which the user approves.
 */
public class POApprover
{
	public String name;

	public String id;

	public String mailId;

	public String costLimit;
}

package com.adventnet.servicedesk.setup.util;

/**
 * An organization (a site or a vendor) as lists show it.
 */
public class Organization
{
	public String ORG_ID;

	public String NAME;

	public String DESCRIPTION;
}

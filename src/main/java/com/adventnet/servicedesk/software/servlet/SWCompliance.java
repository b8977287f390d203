package com.adventnet.servicedesk.software.servlet;

import com.adventnet.servicedesk.software.util.CalculateCompliance;

/**
 * Software licence compliance of chosen software.
 */
public class SWCompliance
{
	/**
	 * Calculates the compliance of the software (and the software they are downgrades of).
	 */
	public void calculateCompliance(Long[] softwareIds) throws Exception
	{
		new CalculateCompliance().calculate(softwareIds);
	}
}

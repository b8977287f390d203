// Stand-in for the maker's licence library: the evaluation period of an unregistered installation, which the free edition does not have.
package com.adventnet.tools.prevalent;

/**
 * The evaluation state of the installation.
 */
public class Vendee
{
	private static final Vendee VENDEE = new Vendee();

	public static Vendee getInstance()
	{
		return VENDEE;
	}

	/**
	 * "never": the free edition has no evaluation that expires.
	 */
	public String getEvaluationExpiryDate()
	{
		return "never";
	}
}

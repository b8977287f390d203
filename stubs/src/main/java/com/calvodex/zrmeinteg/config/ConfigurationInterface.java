// Stand-in for the analytics bridge's configuration: no analytics server is integrated with this installation.
package com.calvodex.zrmeinteg.config;

/**
 * The integration with the advanced analytics server, which this installation does not have.
 */
public class ConfigurationInterface
{
	private static ConfigurationInterface configurationInterface = new ConfigurationInterface();

	public static ConfigurationInterface getInstance()
	{
		return configurationInterface;
	}

	/**
	 * False: not integrated.
	 */
	public Object getZRIntegrationStatus()
	{
		return Boolean.FALSE;
	}
}

// Stand-in for the maker's licence library: the licence details of a licence file (product licence type and per-component properties).
package com.adventnet.tools.prevalent;

import java.util.Properties;

/**
 * One licence's details: the keys under its prefix.
 */
public class Details
{
	private final Properties properties;
	private final String prefix;

	Details(Properties properties, String prefix)
	{
		this.properties = properties;
		this.prefix = prefix;
	}

	public String getProductLicenseType()
	{
		return properties.getProperty(prefix + "productLicenseType");
	}

	/**
	 * The component's properties (keys "<id>.<component>.<key>"), or null when the licence has
	 * no such component.
	 */
	public Properties getComponentProperties(String component)
	{
		Properties result = new Properties();
		String start = prefix + component + ".";
		for(String key : properties.stringPropertyNames())
		{
			if(key.startsWith(start))
			{
				result.setProperty(key.substring(start.length()), properties.getProperty(key));
			}
		}
		return result.isEmpty() ? null : result;
	}
}

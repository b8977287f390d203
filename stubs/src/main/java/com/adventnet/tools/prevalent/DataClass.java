// Stand-in for the maker's licence library: the contents of a licence file read by InputFileParser.
package com.adventnet.tools.prevalent;

import java.util.Properties;

/**
 * The licence details and users of a licence file.
 */
public class DataClass
{
	private final Properties properties;

	DataClass(Properties properties)
	{
		this.properties = properties;
	}

	/**
	 * The details of the licence with this id (the keys "<id>.*" of the file).
	 */
	public Details getDetails(String id)
	{
		return new Details(properties, id + ".");
	}

	/**
	 * The licensee of this name, or null when the file does not list it.
	 */
	public User getUserObject(String name)
	{
		return properties.getProperty(name + ".company") == null && properties.getProperty(name + ".expiry") == null ? null : new User(properties.getProperty(name + ".company"), properties.getProperty(name + ".expiry"));
	}
}

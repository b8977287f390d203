// Stand-in for the maker's licence library: reads a licence file, here a Java properties XML file (users, <user>.company, <user>.expiry, <id>.productLicenseType, <id>.<component>.<key>).
package com.adventnet.tools.prevalent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the licence file at the path. Nothing in this program writes one.
 */
public class InputFileParser
{
	private final DataClass dataClass;

	public InputFileParser(String path) throws IOException
	{
		dataClass = new DataClass(load(path));
	}

	public DataClass getDataClass()
	{
		return dataClass;
	}

	static Properties load(String path) throws IOException
	{
		Properties properties = new Properties();
		try(InputStream in = new FileInputStream(path))
		{
			properties.loadFromXML(in);
		}
		return properties;
	}
}

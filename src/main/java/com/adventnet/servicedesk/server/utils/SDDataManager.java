package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Facts about the installation: its folder (the server home) and the build it runs, from
 * conf/buildInfo.xml in the server home (the BUILD element's number, release and product
 * attributes).
 */
public class SDDataManager
{
	private static Logger logger = Logger.getLogger(SDDataManager.class.getName());

	private static SDDataManager sdDataManager = new SDDataManager();

	public static SDDataManager getInstance()
	{
		return sdDataManager;
	}

	/**
	 * The server home, ending with a separator.
	 */
	public String getRootDir()
	{
		String home = System.getProperty("server.home", new File("server").getAbsolutePath());
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	/**
	 * The release of the product (for example "14.0"), or null when buildInfo.xml cannot be read.
	 */
	public String getReleaseNumber()
	{
		return getBuildAttribute("release");
	}

	/**
	 * The build number (for example "14000"), or null when buildInfo.xml cannot be read.
	 */
	public String getBuildNumber()
	{
		return getBuildAttribute("number");
	}

	/**
	 * The name of the product (for example "Service Desk"), or null when buildInfo.xml cannot be
	 * read.
	 */
	public String getProductName()
	{
		return getBuildAttribute("product");
	}

	private String getBuildAttribute(String attribute)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			File file = new File(getRootDir() + "conf" + File.separator + "buildInfo.xml");
			Element build = (Element) factory.newDocumentBuilder().parse(file).getElementsByTagName("BUILD").item(0);
			return build == null ? null : build.getAttribute(attribute);
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Cannot read the build from conf/buildInfo.xml", ex);
			return null;
		}
	}

	// Startup service and header

	/**
	 * The configuration folder of the server home, ending with a separator.
	 */
	public String getConfDir()
	{
		return getRootDir() + "conf" + File.separator;
	}

	/**
	 * True for a demo build (conf/buildInfo.xml BUILD demo="true").
	 */
	public boolean isDemoBuild()
	{
		return "true".equals(getBuildAttribute("demo"));
	}

	/**
	 * The rebranded name and value of the key (KEY.name and KEY.value of conf/rebrand.properties:
	 * the names of the integrated products, the header logo, the class run at start and stop of
	 * a rebranded installation), as "name" and "value"; null when the file sets neither.
	 */
	public Hashtable getRebrandProperties(String key)
	{
		Properties properties = new Properties();
		File file = new File(getConfDir() + "rebrand.properties");
		if(file.exists())
		{
			try(InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
			catch(Exception ex)
			{
				logger.log(Level.WARNING, "Cannot read conf/rebrand.properties", ex);
			}
		}
		Hashtable values = new Hashtable();
		for(String part : new String[]{"name", "value"})
		{
			if(properties.getProperty(key + "." + part) != null)
			{
				values.put(part, properties.getProperty(key + "." + part));
			}
		}
		return values.isEmpty() ? null : values;
	}

	/**
	 * Whether the installation is rebranded: conf/rebrand.properties names its class (REBRANDCLASS).
	 */
	public boolean isRebranded()
	{
		return getRebrandProperties("REBRANDCLASS") != null;
	}
}

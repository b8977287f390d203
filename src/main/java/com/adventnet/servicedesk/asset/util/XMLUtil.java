package com.adventnet.servicedesk.asset.util;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads scan XML documents. A scan document has the root element DocRoot; the scanned machine is
 * described by the attributes of its ComputerInfo element (ComputerName, DeviceType Workstation,
 * Server or Mobile, Model, ServiceTag), OSInfo (OSName) and the Software elements (Name) of
 * SoftwareInfo.
 */
public class XMLUtil
{
	private static XMLUtil xmlUtil = new XMLUtil();

	public static XMLUtil getInstance()
	{
		return xmlUtil;
	}

	/**
	 * Parses the stream. With secure, a document declaring a DOCTYPE is refused.
	 */
	public Document parseAndCreateDocument(InputStream in, boolean secure) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", secure);
		return factory.newDocumentBuilder().parse(in);
	}

	/**
	 * Whether the scanned machine is a mobile device (ComputerInfo DeviceType "Mobile").
	 */
	public boolean isMobileDevice(Document doc)
	{
		Properties computer = getPrimaryNodeData(doc, "ComputerInfo").get("ComputerInfo");
		return computer != null && "Mobile".equalsIgnoreCase(computer.getProperty("DeviceType"));
	}

	/**
	 * The name of the scanned machine (ComputerInfo ComputerName), or null.
	 */
	public String getWorkstationName(Document doc)
	{
		Properties computer = getPrimaryNodeData(doc, "ComputerInfo").get("ComputerInfo");
		return computer == null ? null : computer.getProperty("ComputerName");
	}

	/**
	 * The attributes of the first element of the tag, keyed by the tag; empty when the document
	 * has no such element.
	 */
	public Hashtable<String, Properties> getPrimaryNodeData(Document doc, String tag)
	{
		Hashtable<String, Properties> data = new Hashtable<String, Properties>();
		Node node = doc.getElementsByTagName(tag).item(0);
		if(node != null)
		{
			data.put(tag, getAttributes((Element) node));
		}
		return data;
	}

	/**
	 * The attributes of the element by name.
	 */
	public Properties getAttributes(Element element)
	{
		Properties props = new Properties();
		NamedNodeMap attributes = element.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++)
		{
			props.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return props;
	}
}

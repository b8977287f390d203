// Stand-in for the sign-in framework's SAML assertion: the subject's NameID, its format and the attributes of a verified SAML response.
package com.adventnet.authentication.saml;

import java.util.List;
import java.util.Map;

/**
 * What a verified SAML assertion says about the user.
 */
public class Auth
{
	private final String nameId;

	private final String nameIdFormat;

	private final Map<String, List<String>> attributes;

	public Auth(String nameId, String nameIdFormat, Map<String, List<String>> attributes)
	{
		this.nameId = nameId;
		this.nameIdFormat = nameIdFormat;
		this.attributes = attributes;
	}

	public String getNameId()
	{
		return nameId;
	}

	/**
	 * The Format of the NameID (e.g. urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress), or
	 * null when the assertion gives none.
	 */
	public String getNameIdFormat()
	{
		return nameIdFormat;
	}

	/**
	 * The values of each attribute, by attribute Name.
	 */
	public Map<String, List<String>> getAttributes()
	{
		return attributes;
	}
}

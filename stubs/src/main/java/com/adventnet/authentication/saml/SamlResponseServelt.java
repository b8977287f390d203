// Stand-in for the sign-in framework's SAML assertion consumer: verifies the identity provider's signed response with the JDK's XML signature API and signs the session in.
package com.adventnet.authentication.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

/**
 * The assertion consumer of SAML 2.0 sign-in (HTTP-POST binding). The SAMLResponse parameter
 * (base64 XML) must be signed, on the Response or on its one Assertion, by the certificate of
 * the primary identity provider (SamlIdpDetails.CERTIFICATE, base64 or PEM), and the
 * assertion's Conditions NotBefore / NotOnOrAfter must hold now. Then session attribute "saml"
 * is "true", getAccountDetails names the account (userName, domain) and validateUserAccount
 * accepts it; the session is signed in as every sign-in does (AuthUtil.signIn) and sent to the
 * start page. On failure the session attribute SAML_errorCode holds the code (100 unless a
 * SamlException or the subclass gives another) and the browser is sent to the error page.
 */
public class SamlResponseServelt extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(SamlResponseServelt.class.getName());

	private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";

	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(true);
		session.removeAttribute("SAML_errorCode");
		try
		{
			Row idp = SamlUtil.getPrimaryIdp();
			String samlResponse = request.getParameter("SAMLResponse");
			if(idp == null || samlResponse == null)
			{
				throw new SamlException(idp == null ? "SAML sign-in is not configured" : "The request holds no SAMLResponse", 100);
			}
			Auth auth = readResponse(Base64.getMimeDecoder().decode(samlResponse), getCertificate((String) idp.get("CERTIFICATE")));
			session.setAttribute("saml", "true");
			Properties account = getAccountDetails(request, auth);
			String loginName = account.getProperty("userName");
			String domain = account.getProperty("domain");
			if(validateUserAccount(loginName, domain, request, auth))
			{
				Long userId = AuthUtil.getUserId(loginName, domain);
				AuthUtil.signIn(request, new Credential(userId, loginName, "-".equals(domain) ? null : domain, AuthenticationUtil.getRoles(userId)));
				logger.log(Level.INFO, "User " + loginName + " (" + userId + ") signed in through SAML");
				response.sendRedirect(request.getContextPath() + "/");
				return;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "SAML sign-in refused: " + ex.getMessage(), ex);
			session.setAttribute("SAML_errorCode", ex instanceof SamlException ? ((SamlException) ex).getErrorCode() : 100);
		}
		if(session.getAttribute("SAML_errorCode") == null)
		{
			session.setAttribute("SAML_errorCode", 100);
		}
		response.sendRedirect(request.getContextPath() + "/jsp/AuthError.jsp?ErrorMsg=SAML_errorCode%3D" + session.getAttribute("SAML_errorCode"));
	}

	/**
	 * The account the assertion names: the NameID is the login name, "DOMAIN\\name" names the
	 * domain too.
	 */
	protected Properties getAccountDetails(HttpServletRequest request, Auth auth)
	{
		Properties props = new Properties();
		String nameId = auth.getNameId();
		int slash = nameId.indexOf('\\');
		props.setProperty("userName", nameId.substring(slash + 1));
		if(slash > 0)
		{
			props.setProperty("domain", nameId.substring(0, slash));
		}
		return props;
	}

	/**
	 * Whether the account may sign in: it exists.
	 */
	protected boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception
	{
		return AuthUtil.getUserId(loginName, domain) != null;
	}

	private static X509Certificate getCertificate(String certificate) throws Exception
	{
		byte[] der = Base64.getMimeDecoder().decode(certificate.replaceAll("-----[^-]+-----", ""));
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static Auth readResponse(byte[] xml, X509Certificate certificate) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		Element response = document.getDocumentElement();
		NodeList assertions = document.getElementsByTagNameNS(ASSERTION_NS, "Assertion");
		if(!PROTOCOL_NS.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName()) || assertions.getLength() != 1)
		{
			throw new SamlException("The SAMLResponse is not a Response with one Assertion", 100);
		}
		Element assertion = (Element) assertions.item(0);
		response.setIdAttributeNS(null, "ID", true);
		assertion.setIdAttributeNS(null, "ID", true);
		if(!isSigned(response, certificate) && !isSigned(assertion, certificate))
		{
			throw new SamlException("The SAMLResponse is not signed by the identity provider", 100);
		}
		Element conditions = getChild(assertion, "Conditions");
		long now = System.currentTimeMillis();
		if(conditions != null && (!conditions.getAttribute("NotBefore").isEmpty() && now < Instant.parse(conditions.getAttribute("NotBefore")).toEpochMilli()
				|| !conditions.getAttribute("NotOnOrAfter").isEmpty() && now >= Instant.parse(conditions.getAttribute("NotOnOrAfter")).toEpochMilli()))
		{
			throw new SamlException("The assertion is not valid at this time", 100);
		}
		Element subject = getChild(assertion, "Subject");
		Element nameId = subject == null ? null : getChild(subject, "NameID");
		if(nameId == null)
		{
			throw new SamlException("The assertion names no subject", 100);
		}
		Map<String, List<String>> attributes = new LinkedHashMap<>();
		NodeList attributeNodes = assertion.getElementsByTagNameNS(ASSERTION_NS, "Attribute");
		for(int i = 0; i < attributeNodes.getLength(); i++)
		{
			Element attribute = (Element) attributeNodes.item(i);
			List<String> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), name -> new ArrayList<>());
			NodeList valueNodes = attribute.getElementsByTagNameNS(ASSERTION_NS, "AttributeValue");
			for(int j = 0; j < valueNodes.getLength(); j++)
			{
				values.add(valueNodes.item(j).getTextContent().trim());
			}
		}
		return new Auth(nameId.getTextContent().trim(), nameId.hasAttribute("Format") ? nameId.getAttribute("Format") : null, attributes);
	}

	/**
	 * Whether the element holds a signature, by the certificate's key, whose one reference is the
	 * element itself.
	 */
	private static boolean isSigned(Element element, X509Certificate certificate) throws Exception
	{
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(XMLSignature.XMLNS.equals(child.getNamespaceURI()) && "Signature".equals(child.getLocalName()))
			{
				DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), child);
				XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
				List<?> references = signature.getSignedInfo().getReferences();
				return references.size() == 1 && ("#" + element.getAttribute("ID")).equals(((Reference) references.get(0)).getURI()) && signature.validate(context);
			}
		}
		return false;
	}

	private static Element getChild(Element parent, String localName)
	{
		for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(ASSERTION_NS.equals(child.getNamespaceURI()) && localName.equals(child.getLocalName()))
			{
				return (Element) child;
			}
		}
		return null;
	}
}

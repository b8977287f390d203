// Stand-in for a SAML identity provider: signs a SAML 2.0 Response for the NameID, format and attributes it is asked for, with its test key.
package com.calvodex.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An identity provider on 127.0.0.1. GET /sso?NameID=..&amp;Format=..&amp;name=value... answers
 * with the page a browser posts on to the assertion consumer: a form holding SAMLResponse, a
 * Response signed (RSA-SHA256, enveloped) with the test key, whose assertion names the NameID in
 * that Format, valid for five minutes, with each other parameter as an attribute. The
 * certificate of the test key (CERTIFICATE) goes into the SAML settings (SamlIdpDetails).
 * Run it with: java ... com.calvodex.saml.SamlIdentityProvider port assertion-consumer-URL.
 */
public class SamlIdentityProvider
{
	/** The test key's X.509 certificate, base64 of its DER form. */
	public static final String CERTIFICATE = "MIIC3jCCAcagAwIBAgIJAJ52+5TfZtBsMA0GCSqGSIb3DQEBCwUAMBwxGjAYBgNVBAMTEVNBTUwgSWRQIHN0YW5kLWluMCAXDTI2"
		+ "MTIxODEyMjEzNVoYDzIxMjYxMTI0MTIyMTM1WjAcMRowGAYDVQQDExFTQU1MIElkUCBzdGFuZC1pbjCCASIwDQYJKoZIhvcNAQEB"
		+ "BQADggEPADCCAQoCggEBAMgDLD3t1yKzIp3Fl9WYvck3Mq+wgVBG39PVM4Re3pxGUfLHKLE/FpeSpoVDyrXPPdRgrsRlXjwDHFcU"
		+ "Nc228fz0o9maw7K2WAViQj1UhLolcTEB/HjHXKDBubbWbXm6sFh+xzV75/nbOoAKEuZtBNHmauZxE8eHvewWrC+QA2CHnU0sGGL6"
		+ "qpOOn0F4eTYNlMp1d7QB5V1yCrdd+HTfeogDfhsjugPPpsrF2Bv6mxR+72S35ye0WYxJxJD18nZ8W20hWLA6SkuBFxxKlGPsm7Vh"
		+ "Vzwx3qyqvDxS9cfbEKf1tTPZpiPfaUfNRiZA6y77RXt9RCg3cmo3I1LFzbxlkx0CAwEAAaMhMB8wHQYDVR0OBBYEFPv8hkPTCMq3"
		+ "/l1mFa48R8befi2WMA0GCSqGSIb3DQEBCwUAA4IBAQAQW23k5pne4sOOBZmul9WUAS98qZgy4ILesMohmF9FgtDjb115W2rmZS4+"
		+ "pNBvOcfz2eQZJ/55GtubYTi1tuH3NJID+hNySpvuhdn/rAWsYXgJ1+hjh3MQVmXxU2f5stnJMx6lDQjtIzHVvonndkjf0l+i7XZW"
		+ "zAAy5yB2zmCtAMErVr4wokmUMAwf2mcfmbM647vhKbrg5KgTkmTiuY7PA9frn7nRC+fl6ir/citubZ8/dtQIDlTGCNIm1JSEKkYF"
		+ "R31359C1HHIMwnz2IadH/8soJIfeVx+brCTb01f33CqVfGqL/3+96c7q6m2/PGwT8l10Rl3xUJJY7nRqrfN8";

	private static final String PRIVATE_KEY = "MIIEviIOGDFLNgjeuyaQ1q9HWUXAFHPZOWyuwaNzAoSIUtKMBTLIQss25ndqcsEzaUlYbU8ORzEpoDOMPd/F3MJSGa0yBjFwmfcc"
		+ "PxaXksfKA3u6ac1ADJ9MPT17TpcLPZYMidR92RCEzpGdcpjGMpZ5TAC1VCJzNch8n0bcjkn59d39yvCOdga8e+p01zyYWdQhgTCK"
		+ "5mrmcCCLf36hKeulnIFjn62ZRFfi+siArs9LbOu0FJSItYi4EsRvpxs7Ekl877dJG48mK1eEl7rHyvux+omKsa4dp+luoPaYCuUF"
		+ "9fJ2fJzqRNbdHyrVcLfwUnYy3Vh6YWp9Tf9wmdo4RpJU5sNv5vHu4xGw48tSkGFwYZfv+8U0pQPdV6WjPfOVhp87HSMjMqSHIVFM"
		+ "ggEAMj/65fSWdlByIfL9DLgiaTdvShovEhrdW7/fTy6kTtgcPWWJ+5mEZc1zqRJP76eVUHtGJQeoJ7JtAEJVqonsQ/Vy7jfkwBeD"
		+ "1TYFpgubl/AJUtAlyrPYRAlAKCpgBr7tTZvbvHOSbGCe7D+0UX3TPvR5rGLH+yZ8H3r0xJOa+g9mAd+7oS8JIGAwSMkwwxg8Ruwy"
		+ "urG2chBEDyxSeCYyxxviKn04I/O+O6RpJIpYweOK6a5mV0Vkj0vI9FfFGZ3uslkrt737FvyU10GINh3nJTrsRjJFzzO4ePLJgiZg"
		+ "1Dhd3z4PcJjSnEgXRf9/51mF0BBILdZuDLSUG/IEIfbm3JGUtXWrOQNpL0ZmAWJ1+jcCFSKXS0TWHZ/mEf4jkQIXd/CQlufyKb8O"
		+ "G48AqEsMNWACCHlA5Fhu+xpuTLxsIoRXCM4gRpj48wyuEkPPOftSqUW5gLepn8O9W0I0g5lEoe0anS1jxU2aI0Z8XoTulnnLAo1q"
		+ "DLi+EFrM39staLPToAsPJqLFeOPeu7QFLUL8LUGVIERCTq6P2VYFIvMY/Ayam9ADdvHOYzlgytW8nWTEzKlrBjls6TNgQka3E0Di"
		+ "msejbmiik8PJ//4phTIxCpyqqcLQviswzmUKOvYTP0o/LfHnni9C7dLJmwtHmGlIbMPh96CNIaCu3+iR8vN0N9p6EAf+MabDRlCO"
		+ "gQC8Hmby1eQs8eoNiU30CyvciaqJf4u495aOo3OJV4szhX7UsNIgc3RhFYqIaq5TjGkyINy6fCTvR6qfkdXOPaNOFB97UsA+F8ok"
		+ "TJN/P6PorjCe7PAwaNFeb3VbpVF1p1b2MAHOSiVU00eCq17Dlbq33V/7GZCWcnTJKCmTMMaf3UTUkIOIkS2m7NLNUTuYjjiCHAPD"
		+ "OuMf6egjLnMR6Ull/wGJ9GWFDgdErEl1hr6H4+IvY66fjYMdYWAn29v2oJpaF7mbHb2aaF+WspysFih2Qx/PBJ4WvlwLayLr0aF/"
		+ "1t9jYli88G4Zew0E37mvhBUFJ/c6dvkpoJJOzCYaHaaBlj5plaRAqF/1uezDiPadshL/REyWBw8wbIK+/AIc5RVQgJfKTqkT1yEc"
		+ "+pH4PFdBWuOc4PmhDMdJp0S5wz2wAkupqtYgchmTZcyAJLRY2WGeCnMhcIeA0MK14qZjFrQvweCzkZNduSuTtcID0+WnCPt+3uDv"
		+ "2Dt2gAN6IGQDLFbBjxT180Jr";

	private final HttpServer server;

	private final String assertionConsumerUrl;

	public SamlIdentityProvider(int port, String assertionConsumerUrl) throws IOException
	{
		this.assertionConsumerUrl = assertionConsumerUrl;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sso", this::signIn);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Unlike a real SAML identity provider, this endpoint authenticates no one and reads no
	 * AuthnRequest or RelayState: any caller that reaches the port gets a signed Response for
	 * whatever NameID, Format and attributes the query names.
	 */
	private void signIn(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String nameId = params.remove("NameID");
		String format = params.remove("Format");
		int status = nameId == null ? 400 : 200;
		String page;
		try
		{
			page = nameId == null ? "NameID is missing" : "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + StringEscapeUtils.escapeHtml4(assertionConsumerUrl)
				+ "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + createResponse(nameId, format, params, assertionConsumerUrl) + "\"/><input type=\"submit\"/></form></body></html>";
		}
		catch (Exception ex)
		{
			status = 500;
			page = String.valueOf(ex);
		}
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * The base64 SAMLResponse, signed with the test key, for the NameID in the format (none when
	 * null) with the attributes, addressed to the destination.
	 */
	public static String createResponse(String nameId, String format, Map<String, String> attributes, String destination) throws Exception
	{
		// This Response lacks parts that the SAML 2.0 web browser SSO profile requires of a real
		// one. It has no InResponseTo, and its assertion has no bearer SubjectConfirmation,
		// AudienceRestriction or AuthnStatement. Only the outer Response is signed, not the
		// assertion.
		String now = Instant.now().toString();
		String until = Instant.now().plusSeconds(300).toString();
		String responseId = "_" + UUID.randomUUID();
		StringBuilder xml = new StringBuilder("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"")
			.append(responseId).append("\" Version=\"2.0\" IssueInstant=\"").append(now).append("\" Destination=\"").append(escape(destination))
			.append("\"><saml:Issuer>urn:saml:idp:stand-in</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>")
			.append("<saml:Assertion ID=\"_").append(UUID.randomUUID()).append("\" Version=\"2.0\" IssueInstant=\"").append(now).append("\"><saml:Issuer>urn:saml:idp:stand-in</saml:Issuer>")
			.append("<saml:Subject><saml:NameID").append(format == null ? "" : " Format=\"" + escape(format) + "\"").append(">").append(escape(nameId)).append("</saml:NameID></saml:Subject>")
			.append("<saml:Conditions NotBefore=\"").append(now).append("\" NotOnOrAfter=\"").append(until).append("\"/><saml:AttributeStatement>");
		for (Map.Entry<String, String> attribute : attributes.entrySet())
		{
			xml.append("<saml:Attribute Name=\"").append(escape(attribute.getKey())).append("\"><saml:AttributeValue>").append(escape(attribute.getValue())).append("</saml:AttributeValue></saml:Attribute>");
		}
		xml.append("</saml:AttributeStatement></saml:Assertion></samlp:Response>");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
		Element response = document.getDocumentElement();
		response.setIdAttributeNS(null, "ID", true);
		XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
		Reference reference = signatures.newReference("#" + responseId, signatures.newDigestMethod(DigestMethod.SHA256, null),
			List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
			signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
		// the signature goes after the Response's Issuer, as SAML places it
		DOMSignContext context = new DOMSignContext(key, response, response.getFirstChild().getNextSibling());
		context.setDefaultNamespacePrefix("ds");
		signatures.newXMLSignature(signedInfo, keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(certificate))))).sign(context);
		StringWriter signed = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signed));
		return Base64.getEncoder().encodeToString(signed.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text)
	{
		return StringEscapeUtils.escapeXml10(text);
	}

	public static void main(String[] args) throws IOException
	{
		SamlIdentityProvider idp = new SamlIdentityProvider(Integer.parseInt(args[0]), args[1]);
		System.out.println("SAML identity provider: LOGIN_URL http://127.0.0.1:" + idp.getPort() + "/sso, posting to " + args[1] + "\nCERTIFICATE " + CERTIFICATE);
	}
}

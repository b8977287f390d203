package com.adventnet.servicedesk.setup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.w3c.dom.Document;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

/**
 * The connection to the integrated UEM (endpoint management) server: its address and key as the
 * "UEM Products" integration holds them, its certificate (pinned in a keystore of the server home
 * when it is reached over https), its XML servlets, and whether its build is one this service desk
 * supports (conf/dcpluginUpdateDetails.json, SupportedUEMSProducts).
 */
public class DCCommonUtil
{
	private static Logger logger = Logger.getLogger(DCCommonUtil.class.getName());

	public static final String DC_KEYSTORE_PATH = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "uemserver.keystore";

	public static final String DC_KEYSTORE_PASSPHRASE = "changeit";

	public static final String DC_LICENSE_FILE = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "DCLicense.xml";

	private static DCCommonUtil dcCommonUtil = new DCCommonUtil();

	public static DCCommonUtil getInstance()
	{
		return dcCommonUtil;
	}

	/**
	 * The integration key of the UEM server (the accesstoken of the "UEM Products" Basic action),
	 * or null when none is configured.
	 */
	public String getDCApiKey() throws Exception
	{
		return getDCApiKey(false);
	}

	/**
	 * @param required throw a DCAPIException rather than give null when no key is configured
	 */
	public String getDCApiKey(boolean required) throws Exception
	{
		Long serviceId = IntegrationUtil.getInstance().getIntegrationServiceID(DCBundlingUtil.APPLICATION_DESKTOPCENTRAL);
		String apiKey = serviceId == null ? null : IntegrationUtil.getInstance().getApiKey(serviceId);
		if(apiKey == null && required)
		{
			throw new DCAPIException("No UEM server is configured", -1L);
		}
		return apiKey;
	}

	/**
	 * protocol://server:port of the UEM server, or null when none is configured.
	 */
	public String getDCAppURL() throws Exception
	{
		JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(DCBundlingUtil.APPLICATION_DESKTOPCENTRAL);
		if(config == null || !config.has("server"))
		{
			return null;
		}
		return config.get("protocol") + "://" + config.get("server") + ":" + config.get("port");
	}

	/**
	 * The url with the parameter added to its query.
	 */
	public String addRequestParameter(String url, String name, String value) throws Exception
	{
		return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * A connection to a servlet of the configured UEM server.
	 */
	public URLConnection createSDPURLConnection(String pathAndQuery, String contentType, boolean doOutput, boolean doInput, boolean useCaches, String apiKey) throws Exception
	{
		return createSDPURLConnection(null, null, null, pathAndQuery, contentType, doOutput, doInput, useCaches, apiKey);
	}

	/**
	 * A connection to a servlet of the UEM server at protocol://host:port (null for the
	 * configured server). The key, when given, goes in the Authorization header; nothing is sent
	 * until the caller reads or writes.
	 */
	public URLConnection createSDPURLConnection(String protocol, String host, String port, String pathAndQuery, String contentType, boolean doOutput, boolean doInput, boolean useCaches, String apiKey) throws Exception
	{
		String appURL = protocol == null ? getDCAppURL() : protocol + "://" + host + ":" + port;
		if(appURL == null)
		{
			throw new DCAPIException("No UEM server is configured", -1L);
		}
		URL url = new URL(appURL + pathAndQuery);
		if("https".equalsIgnoreCase(url.getProtocol()))
		{
			handleKeystoreFile(url.getHost(), url.getPort(), DC_KEYSTORE_PATH, DC_KEYSTORE_PASSPHRASE, "uemproducts");
		}
		return openConnection(url, contentType, doOutput, doInput, useCaches, apiKey);
	}

	private URLConnection openConnection(URL url, String contentType, boolean doOutput, boolean doInput, boolean useCaches, String apiKey) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if(connection instanceof HttpsURLConnection)
		{
			((HttpsURLConnection) connection).setSSLSocketFactory(getSSLContext().getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((hostName, session) -> true);
		}
		connection.setRequestProperty("Content-Type", contentType);
		connection.setRequestProperty("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		if(apiKey != null)
		{
			connection.setRequestProperty("Authorization", apiKey);
		}
		connection.setDoOutput(doOutput);
		connection.setDoInput(doInput);
		connection.setUseCaches(useCaches);
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	/**
	 * The XML document the stream holds, parsed without external entities.
	 */
	public Document createDocument(InputStream stream) throws Exception
	{
		try
		{
			return com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(stream);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Pins the certificate the https server at host:port presents: stores it under the alias in
	 * the keystore (made when missing), which the connections to the UEM server then trust.
	 */
	public void handleKeystoreFile(String host, int port, String keystorePath, String passphrase, String alias) throws Exception
	{
		KeyStore keyStore = loadKeyStore(keystorePath, passphrase);
		X509Certificate[][] presented = new X509Certificate[1][];
		TrustManager recorder = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
				presented[0] = chain;
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {recorder}, null);
		try(SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port))
		{
			socket.startHandshake();
		}
		if(presented[0] != null && !presented[0][0].equals(keyStore.getCertificate(alias)))
		{
			keyStore.setCertificateEntry(alias, presented[0][0]);
			new File(keystorePath).getParentFile().mkdirs();
			try(FileOutputStream out = new FileOutputStream(keystorePath))
			{
				keyStore.store(out, passphrase.toCharArray());
			}
			logger.log(Level.INFO, "Certificate of {0}:{1} stored as {2}", new Object[] {host, port, alias});
		}
	}

	/**
	 * TLS that trusts the certificates pinned in the UEM keystore.
	 */
	public SSLContext getSSLContext() throws Exception
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(loadKeyStore(DC_KEYSTORE_PATH, DC_KEYSTORE_PASSPHRASE));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}

	private KeyStore loadKeyStore(String path, String passphrase) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		if(new File(path).exists())
		{
			try(FileInputStream in = new FileInputStream(path))
			{
				keyStore.load(in, passphrase.toCharArray());
			}
		}
		else
		{
			keyStore.load(null, null);
		}
		return keyStore;
	}

	/**
	 * Asks the UEM server for its product meta and checks its build; when the server does not
	 * answer, the last known compatibility stands.
	 */
	public boolean checkDCBuildCompatability() throws Exception
	{
		JSONObject productMeta = DCAPIChannel.getInstance().getProductMeta(getDCApiKey());
		return productMeta == null ? UEMMetaDataUtil.isUEMCompatible() : checkDCBuildCompatability(productMeta);
	}

	/**
	 * Whether the build of the product meta ({productCode, buildNumber}) is at least the one this
	 * service desk supports for that product; records the build, the supported build and the
	 * compatibility in UEMMetaDataUtil.
	 */
	public boolean checkDCBuildCompatability(JSONObject productMeta) throws Exception
	{
		int buildNumber = Integer.parseInt(productMeta.get("buildNumber").toString());
		String productName = (String) IntegrationUtil.PRODUCT_CODE_TO_NAME.get(productMeta.optString("productCode"));
		JSONObject supported = DCBundlingUtil.getInstance().getUEMProdsCompatibilityVersion();
		int supportedBuild = supported != null && productName != null && supported.has(productName) ? Integer.parseInt(supported.getString(productName)) : 0;
		UEMMetaDataUtil.setBuildNumber(buildNumber);
		UEMMetaDataUtil.setCompatibleBuildNumber(supportedBuild);
		boolean compatible = buildNumber >= supportedBuild;
		UEMMetaDataUtil.setUEMCompatibility(compatible);
		return compatible;
	}
}

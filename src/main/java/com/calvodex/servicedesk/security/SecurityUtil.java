package com.calvodex.servicedesk.security;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Encryption of passwords on their way from the browser: the sign-in page encrypts them with the
 * public key (RSA, PKCS#1 v1.5) that the login properties publish; the server decrypts them with
 * the private key. The key pair is made when the server starts and lives in memory only.
 */
public class SecurityUtil
{
	private static Logger logger = Logger.getLogger(SecurityUtil.class.getName());

	private static SecurityUtil securityUtil = new SecurityUtil();

	private final KeyPair keyPair;

	private SecurityUtil()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		}
		catch(java.security.GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public static SecurityUtil getInstance()
	{
		return securityUtil;
	}

	/**
	 * The public key: base64 of its X.509 (SubjectPublicKeyInfo) encoding.
	 */
	public String getPublicKey()
	{
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	/**
	 * The text of base64 data encrypted with the public key. Data that is not such a cipher text
	 * (a client that sends the password as it is) is returned unchanged.
	 */
	public String decryptDataWithRSA(String data)
	{
		if(data == null || data.isEmpty())
		{
			return data;
		}
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
		}
		catch(IllegalArgumentException | java.security.GeneralSecurityException ex)
		{
			logger.log(Level.FINE, "Data is not RSA encrypted; taken as it is");
			return data;
		}
	}

	/**
	 * Logs a command the server is about to run on this machine.
	 */
	public static void logRemoteCommand(String purpose, String command)
	{
		logger.log(Level.INFO, "{0}: running {1}", new Object[] {purpose, command});
	}

	/**
	 * The name without path separators and "..", so it cannot leave the folder it is put in.
	 */
	public String removeDirectoryTraversalChars(String name)
	{
		return name == null ? null : name.replace("/", "").replace("\\", "").replace("..", "");
	}

	/**
	 * The host name or word without characters that would change the URL it is put in
	 * (separators of path, query, fragment, user info and port, and white space).
	 */
	public String removeURLCharacters(String value)
	{
		return value == null ? null : value.replaceAll("[/\\\\?#@:&=%\\s]", "");
	}

	/**
	 * The parameters carried by an encrypted link value (SDPAPIUtil.encrypt of a query string
	 * such as "requestId=5&apprId=2&level=1"), by name.
	 *
	 * @throws IllegalArgumentException for a value not encrypted by this server
	 */
	public Map decryptParamValues(String guid)
	{
		Map params = new HashMap();
		for(String pair : SDPAPIUtil.decrypt(guid).split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0)
			{
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}

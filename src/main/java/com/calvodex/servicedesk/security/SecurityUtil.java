package com.calvodex.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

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
	 * The file name without the parts that could leave a folder: "..", "/" and "\\".
	 */
	public String removeDirectoryTraversalChars(String fileName)
	{
		return fileName == null ? null : fileName.replace("..", "").replace("/", "").replace("\\", "");
	}
}

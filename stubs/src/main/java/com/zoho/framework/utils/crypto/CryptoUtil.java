// Stand-in for the framework's crypto library: encrypts stored secrets with AES-GCM under a key made once per server home (conf/crypto.key).
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of values the program stores (integration keys and tokens): base64 of the random
 * nonce followed by the AES-GCM cipher text.
 */
public class CryptoUtil
{
	private static SecretKeySpec key;

	private static synchronized SecretKeySpec key() throws Exception
	{
		if(key == null)
		{
			File file = new File(System.getProperty("server.home", "server"), "conf" + File.separator + "crypto.key");
			if(!file.exists())
			{
				byte[] bytes = new byte[16];
				new SecureRandom().nextBytes(bytes);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), bytes);
			}
			key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
		}
		return key;
	}

	public static String encrypt(String text) throws Exception
	{
		byte[] nonce = new byte[12];
		new SecureRandom().nextBytes(nonce);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
	}

	/**
	 * Throws when the text is not a value this key encrypted.
	 */
	public static String decrypt(String text) throws Exception
	{
		byte[] data = Base64.getDecoder().decode(text);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}

package com.calvodex.servicedesk.actionplugin.util;

import java.util.UUID;

/**
 * The handshake key this server presents to partner products (ADManager Plus) when it asks them
 * for an auth ticket: made once per run of the server.
 */
public class HSKeyGenerator
{
	private static HSKeyGenerator hsKeyGenerator;

	private static String key;

	public static synchronized HSKeyGenerator getInstance()
	{
		if(hsKeyGenerator == null)
		{
			hsKeyGenerator = new HSKeyGenerator();
			key = UUID.randomUUID().toString();
		}
		return hsKeyGenerator;
	}

	public static String getKey()
	{
		return key;
	}
}

package com.adventnet.servicedesk.notification.util;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Files put into HTML as data.
 */
public class Base64Coder
{
	/**
	 * The image file as a data URL ("data:image/gif;base64,..."), usable as an img src in a
	 * saved page. The name is not used.
	 */
	public static String encodeFile(String path, String name) throws IOException
	{
		String type = URLConnection.guessContentTypeFromName(path);
		return "data:" + (type == null ? "application/octet-stream" : type) + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
	}
}

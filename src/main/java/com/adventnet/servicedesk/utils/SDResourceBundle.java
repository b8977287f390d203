package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The texts shown to users (ApplicationResources*.properties), in the language of the request
 * or of the given locale. A key without a text is returned as it is.
 */
public class SDResourceBundle
{
	private static final String BUNDLE_NAME = "ApplicationResources";

	private final ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request)
	{
		this(request.getLocale());
	}

	/**
	 * The texts for the user; users have no language of their own, so the default one.
	 */
	public SDResourceBundle(Long userId)
	{
		this(Locale.getDefault());
	}

	public SDResourceBundle(Locale locale)
	{
		bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale);
	}

	public String getString(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch(MissingResourceException ex)
		{
			return key;
		}
	}

	/**
	 * The text of the key with {0}, {1} ... filled from the arguments (MessageFormat).
	 */
	public String getString(String key, Object[] arguments)
	{
		return MessageFormat.format(getString(key), arguments);
	}
}

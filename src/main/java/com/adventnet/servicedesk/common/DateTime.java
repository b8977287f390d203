package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates as the service desk's forms write them.
 */
public class DateTime
{
	/**
	 * The instant (epoch milliseconds, server time zone) of the text read with the pattern, for
	 * example ("2024-05-31", "yyyy-MM-dd").
	 *
	 * @throws IllegalArgumentException when the text does not match the pattern
	 */
	public static long dateInLong(String date, String pattern)
	{
		try
		{
			return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
		}
		catch(ParseException ex)
		{
			throw new IllegalArgumentException("Date " + date + " does not match " + pattern, ex);
		}
	}
}

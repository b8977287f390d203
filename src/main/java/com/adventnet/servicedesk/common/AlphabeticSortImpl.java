package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders names alphabetically, case ignored (names equal but for case by their case).
 */
public class AlphabeticSortImpl implements Comparator
{
	public int compare(Object first, Object second)
	{
		int order = String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
		return order != 0 ? order : String.valueOf(first).compareTo(String.valueOf(second));
	}
}

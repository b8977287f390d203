// Stand-in for the query framework's Range: 1-based first row and row count of a query (count 0 = no limit).
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * Rows startIndex (1-based; 0 also means the first row) to startIndex+count-1. A count of 0
 * means no limit.
 */
public class Range implements Serializable
{
	private static final long serialVersionUID = 1L;

	final int startIndex;
	final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects)
	{
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public String toString()
	{
		return "Range[" + startIndex + "," + numberOfObjects + "]";
	}
}

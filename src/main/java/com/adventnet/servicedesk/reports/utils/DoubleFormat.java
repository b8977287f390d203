package com.adventnet.servicedesk.reports.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of amounts.
 */
public class DoubleFormat
{
	/**
	 * The value rounded half up to at most maxFraction decimals (minFraction only matters for
	 * text, not for a double).
	 */
	public double formatD(double value, int maxFraction, int minFraction)
	{
		return BigDecimal.valueOf(value).setScale(maxFraction, RoundingMode.HALF_UP).doubleValue();
	}
}

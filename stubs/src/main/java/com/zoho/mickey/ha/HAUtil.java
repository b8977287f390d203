// Stand-in for the maker's high-availability framework: the program runs on one server, so HA is off.
package com.zoho.mickey.ha;

public class HAUtil
{
	public static boolean isHAEnabled()
	{
		return false;
	}
}

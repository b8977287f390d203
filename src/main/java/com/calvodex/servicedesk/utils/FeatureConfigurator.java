package com.calvodex.servicedesk.utils;

/**
 * Features of this build that can be switched: the UEM server deployment that comes with the
 * product, scans started from the service desk, and import of scanned XML files.
 */
public class FeatureConfigurator
{
	public static boolean IS_DC_BUNDLED = true;

	public static boolean IS_SCAN_NOW_ENABLED = true;

	public static boolean IS_SCANNED_XML_ENABLED = true;
}

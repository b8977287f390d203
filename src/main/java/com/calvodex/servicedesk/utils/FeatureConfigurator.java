package com.calvodex.servicedesk.utils;

/**
 * Features of this build that can be switched: the UEM server deployment that comes with the
 * product, scans started from the service desk, import of scanned XML files and the Office 365
 * integration's settings; searching across modules (needs the search index), the Key Manager
 * Plus menu and the banner on solutions shown without sign-in (solutions are not part of this
 * program) are off.
 */
public class FeatureConfigurator
{
	public static boolean IS_DC_BUNDLED = true;

	public static boolean IS_SCAN_NOW_ENABLED = true;

	public static boolean IS_SCANNED_XML_ENABLED = true;

	public static boolean IS_SEARCH_ACROSS_ENABLED = false;

	public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI = false;

	public static boolean IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = false;

	public static boolean IS_OFFICE_365_ENABLED = true;
}

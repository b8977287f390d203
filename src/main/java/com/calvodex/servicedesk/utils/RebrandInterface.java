package com.calvodex.servicedesk.utils;

/**
 * The class of a rebranded installation (REBRANDCLASS of conf/rebrand.properties): run when the
 * server starts and stops.
 */
public interface RebrandInterface
{
	void startUp();

	void shutDown();
}

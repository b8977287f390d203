package com.adventnet.servicedesk.asset.discovery;

/**
 * What a scan found out about one software: when its installations last changed.
 */
public class DiscoverDetails
{
	/** Time (ms) of the last scan that added or removed an installation of the software. */
	public long lastScanTime;

	public DiscoverDetails(long lastScanTime)
	{
		this.lastScanTime = lastScanTime;
	}
}

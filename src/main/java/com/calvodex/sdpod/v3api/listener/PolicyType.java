package com.calvodex.sdpod.v3api.listener;

/**
 * Which requests a {@link ListenerEvent} method is called for: ALL is every request, in-process
 * sub-requests included.
 */
public enum PolicyType
{
	ALL
}

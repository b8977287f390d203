package com.calvodex.sdpod.v3api.listener;

/**
 * The operation a {@link ListenerEvent} method is called for.
 */
public enum EventType
{
	ADD,
	UPDATE,
	DELETE
}

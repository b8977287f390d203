package com.calvodex.sdpod.v3api.message;

/**
 * Outcome of one API operation.
 */
public enum MessageType
{
	SUCCESS,
	FAILED
}

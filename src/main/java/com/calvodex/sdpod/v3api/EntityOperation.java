package com.calvodex.sdpod.v3api;

/**
 * The four operations of the v3 API. The HTTP method gives the operation: GET, POST (ADD),
 * PUT (UPDATE) and DELETE. toString() gives the name, which callers compare with "ADD" and
 * "UPDATE".
 */
public enum EntityOperation
{
	ADD,
	UPDATE,
	DELETE,
	GET
}

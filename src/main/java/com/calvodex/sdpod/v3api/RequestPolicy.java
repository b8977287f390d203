package com.calvodex.sdpod.v3api;

/**
 * How strictly a request is checked. Requests from the HTTP servlet come from the client;
 * in-process calls choose their own policy.
 */
public class RequestPolicy
{
	/** isAuthorized is not asked; handlers also skip their own permission checks. */
	public boolean skipAuthorization;

	/** The request came from an API client (the servlet, or the transient value "fromClient"). */
	public boolean fromClient;

	/** The default validation (mandatory fields, value types) is skipped. */
	public boolean skipBasicValidation;

	/** The entity listener is not called. */
	public boolean skipListeners;
}

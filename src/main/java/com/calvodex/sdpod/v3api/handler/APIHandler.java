package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * Runs the API requests of one entity (Entity.getHandlerInstance()).
 */
public interface APIHandler
{
	/**
	 * Authorizes the request and runs its operation; failures are thrown as SDPAPIException.
	 */
	APIResult processRequest(APIRequest request) throws Exception;
}

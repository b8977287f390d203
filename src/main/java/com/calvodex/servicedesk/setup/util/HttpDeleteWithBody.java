package com.calvodex.servicedesk.setup.util;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/**
 * An HTTP DELETE that carries a request body (commons-httpclient's DeleteMethod sends none).
 */
public class HttpDeleteWithBody extends EntityEnclosingMethod
{
	public HttpDeleteWithBody(String uri)
	{
		super(uri);
	}

	@Override
	public String getName()
	{
		return "DELETE";
	}
}

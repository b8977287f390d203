// Stand-in for the analytics (reports) integration library: the integration is not configured, so no custom fields are sent to it; that is logged.
package com.calvodex.zrmeinteg.sdputils;

import java.util.logging.Logger;

public class ZRUDFHandler
{
	private static Logger logger = Logger.getLogger(ZRUDFHandler.class.getName());

	private static final ZRUDFHandler ZR_UDF_HANDLER = new ZRUDFHandler();

	public static ZRUDFHandler getInstance()
	{
		return ZR_UDF_HANDLER;
	}

	public void updatingSRCustomFields()
	{
		logger.info("Analytics integration not configured: no custom fields to update");
	}
}

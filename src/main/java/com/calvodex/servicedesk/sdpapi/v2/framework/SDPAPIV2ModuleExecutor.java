package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Map;

/**
 * The executor of one v2 API module (mapped by SDPAPIV2Servlet): runs the request held in the
 * form and puts its output and operation status into the form.
 */
public abstract class SDPAPIV2ModuleExecutor
{
	protected SDPAPIForm apiForm;

	protected MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm)
	{
		this.apiForm = apiForm;
	}

	public abstract Object performOperation() throws Exception;

	/**
	 * The fields the module's entities have; with getFieldTypeMap, the servlet hands the input
	 * of each to the executor in the form of its type.
	 */
	public abstract String[] getDefaultFields() throws Exception;

	public abstract Map getFieldTypeMap() throws Exception;
}

package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Types of the fields a v2 module executor declares (getFieldTypeMap). A default field of type
 * OBJECT reaches the executor as its JSON text.
 */
public class SDPAPIFieldTypeConstants
{
	public static final String OBJECT = "Object";
}

package com.calvodex.sdpod.v3api.utils.customfunction;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Custom functions (scripts an administrator attaches to integration actions). This edition has
 * no script engine, so a function that is named is reported as failed and the action goes on
 * with its own input.
 */
public class CustomFunctionUtil
{
	private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());

	/**
	 * @return {result: "failure", output: {}}
	 */
	public static JSONObject executeScript(Long customFunctionId, JSONObject input)
	{
		logger.log(Level.WARNING, "Custom function {0} not run: no script engine in this edition", customFunctionId);
		return new JSONObject().put("result", "failure").put("output", new JSONObject());
	}
}

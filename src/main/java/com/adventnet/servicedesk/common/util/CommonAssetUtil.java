package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset helpers shared by the modules.
 */
public class CommonAssetUtil
{
	private static CommonAssetUtil commonAssetUtil = new CommonAssetUtil();

	public static CommonAssetUtil getInstance()
	{
		return commonAssetUtil;
	}

	/**
	 * The suite scan rules: per suite software (SOFTWAREID), the number of its component
	 * software (RULEVALUE) that must be installed on a workstation to count as the suite.
	 */
	public DataObject getSuiteScanRules() throws Exception
	{
		return DataAccessUtil.getInstance().get("SuiteScanRule", (Criteria) null);
	}
}

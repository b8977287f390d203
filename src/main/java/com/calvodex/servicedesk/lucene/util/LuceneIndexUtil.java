package com.calvodex.servicedesk.lucene.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The search index.
 */
public class LuceneIndexUtil
{
	private static LuceneIndexUtil luceneIndexUtil = new LuceneIndexUtil();

	public static LuceneIndexUtil getInstance()
	{
		return luceneIndexUtil;
	}

	/**
	 * Whether searches use the index (GlobalConfig IS_ENABLED of LuceneSearch "true").
	 */
	public boolean isLuceneSearchEnabled() throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "LuceneSearch"));
	}
}

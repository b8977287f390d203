// Stand-in for the maker's common library: the browser cache settings of media fields, none configured.
package com.calvodex.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * How long browsers may cache the media of a module's field (module to field to setting).
 */
public class MediaCacheConfig
{
	/**
	 * One field's cache setting.
	 */
	public static class CacheControl
	{
	}

	public static final Map<String, Map<String, CacheControl>> MODULE_VS_CONFIG = new HashMap<>();
}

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
		private final String headerValue;

		public CacheControl(String headerValue)
		{
			this.headerValue = headerValue;
		}

		/**
		 * The value of the Cache-Control header, e.g. "private, max-age=86400".
		 */
		public String getHeaderValue()
		{
			return headerValue;
		}
	}

	public static final Map<String, Map<String, CacheControl>> MODULE_VS_CONFIG = new HashMap<>();
}

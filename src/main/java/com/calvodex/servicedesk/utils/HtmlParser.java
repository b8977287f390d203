package com.calvodex.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reads the inline media of HTML content.
 */
public class HtmlParser
{
	private static HtmlParser htmlParser = new HtmlParser();

	public static HtmlParser getInstance()
	{
		return htmlParser;
	}

	/**
	 * Finds the inline media: the src of each img, and the poster and src (or first source) of
	 * each video, that lie under /api/v3/ or /inlineimages/. Each image URL goes into
	 * imgToVideo, with the URL of the video it is the poster of (or null). A URL carrying a
	 * token ("?key=token") is put there without it, its token into srcToToken, and the content is
	 * returned with the token taken off.
	 */
	public String processInlineMediaUrls(String content, Map<String, String> imgToVideo, Map<String, String> srcToToken)
	{
		for (Element media : Jsoup.parse(content).select("img[src], video[poster]"))
		{
			boolean isVideo = "video".equals(media.tagName());
			String image = stripToken(media.attr(isVideo ? "poster" : "src"), srcToToken);
			if (isInline(image))
			{
				Element source = isVideo && !media.hasAttr("src") ? media.selectFirst("source[src]") : media;
				String video = isVideo && source != null ? stripToken(source.attr("src"), srcToToken) : null;
				imgToVideo.put(image, isInline(video) ? video : null);
			}
		}
		for (Map.Entry<String, String> token : srcToToken.entrySet())
		{
			content = content.replace(token.getKey() + "?key=" + token.getValue(), token.getKey());
		}
		return content;
	}

	public String processInlineMediaUrls(String content, HashMap<String, String> imgToVideo)
	{
		return processInlineMediaUrls(content, imgToVideo, new HashMap<>());
	}

	private static boolean isInline(String url)
	{
		return url != null && (url.startsWith("/api/v3/") || url.startsWith("/inlineimages/"));
	}

	private static String stripToken(String url, Map<String, String> srcToToken)
	{
		int index = url.indexOf("?key=");
		if (index < 0 || !isInline(url))
		{
			return url;
		}
		srcToToken.put(url.substring(0, index), url.substring(index + 5));
		return url.substring(0, index);
	}
}

// Stand-in for the maker's output encoder: escapes text for HTML.
package com.adventnet.iam.xss;

public class IAMEncoder
{
	/**
	 * The text with &amp; &lt; &gt; &quot; and ' escaped; null gives null.
	 */
	public static String encodeHTML(String text)
	{
		if(text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(char ch : text.toCharArray())
		{
			switch(ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}

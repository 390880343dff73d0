/*
 * Formats an ARGB int as six lowercase hex RGB digits, dropping alpha: 0xFF0000FF gives 0000ff.
 */
package org.elvivio.pure_news.utils;

public class HtmlColor
{
	public static String getColor(int color_p)
	{
		String color = Integer.toHexString(color_p);
		
		while (color.length() < 8)
		{
			color = "0"+color;
		}
		
		color = color.substring(2);
		
		return color;
	}
}

/*
 * Parses a colour setting, either 0x-prefixed hex or decimal, and returns the default for null or
 * empty input. Hex is parsed as a long and then narrowed, so 0xFF00FF00 becomes -16711936.
 */
package org.elvivio.widget_utils;

public class UtilsColorString
{
	public static int getColorFromString(String colorStr, int defaultColor)
	{
		int gridColor = defaultColor;

		if (colorStr != null && colorStr.equals("") == false)
		{
			if (colorStr.contains("0x"))
				gridColor = (int)Long.parseLong(colorStr.replace("0x", ""), 16);
			else
				gridColor = Integer.parseInt(colorStr);
		}

		return gridColor;
	}
}

package org.elvivio.pure_news;

// Color string conversions
public class UtilsColor {

	/**
	 * Converts "0x"-prefixed ARGB hex to a signed decimal string: "0xFFFF0000" parses to
	 * 4294901760, and the int cast gives "-65536". Long parsing is needed because alpha FF
	 * overflows Integer.parseInt. Other input is returned unchanged.
	 */
	public static String getIntStrFromHexStr(String strColor) {

		// "0x"-prefixed hex colors are converted to their signed 32-bit decimal form
		if ((strColor != null) && (!strColor.equals("")) && (strColor.contains("0x"))) {
			strColor = strColor.replace("0x", "");
			long l = Long.parseLong(strColor, 16);
			strColor = Integer.toString((int) l);
		}
		return strColor;
	}

	/**
	 * Input must already be decimal or "0x" hex; null or empty throws NumberFormatException.
	 */
	public static int getIntFromHexStr(String strColor) {
		strColor = getIntStrFromHexStr(strColor);
		long colFromString = Long.parseLong(strColor);
		return (int) colFromString;
	}

}

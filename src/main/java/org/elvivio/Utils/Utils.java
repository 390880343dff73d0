package org.elvivio.Utils;

import java.util.Date;

import org.elvivio.widget_utils.UtilsText;

/**
 * Utils
 * Date and time strings for the widget, with the rules of UtilsText.
 */
public class Utils {

	public static CharSequence getTimeString(String timeFormat, Date date) {
		if (timeFormat == null || date == null) {
			return "";
		}
		return UtilsText.getTimeString(timeFormat, date);
	}

	/**
	 * Unlike getTimeString, a null format is not caught here; only a null date gives "".
	 */
	public static CharSequence getDateString(String dateFormat, Date date) {
		if (date == null) {
			return "";
		}
		return UtilsText.getDateString(dateFormat, date, false);
	}
}

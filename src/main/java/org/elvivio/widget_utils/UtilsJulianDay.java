/*
 * Converts a Date to its Julian day number in the device's default time zone, via
 * android.text.format.Time.
 */
package org.elvivio.widget_utils;

import android.text.format.Time;

import java.util.Date;

public class UtilsJulianDay
{
	/**
	 * Return the JulianDay from a standard java date
	 */
	public static int getFromDate(Date dateCell)
	{
		final Time timeCell = new Time();
		timeCell.set(dateCell.getTime());

		long millis;
		// normalize(true) ignores the isDst flag and refreshes gmtoff, which getJulianDay uses to
		// shift into local time.
		millis = timeCell.normalize(true);

		final int curDay = Time.getJulianDay(millis, timeCell.gmtoff);

		return curDay;
	}
}

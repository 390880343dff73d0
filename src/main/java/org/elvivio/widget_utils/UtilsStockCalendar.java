/*
 * Chooses the stock calendar's package name. The first getInstance call checks whether
 * com.android.calendar is installed and caches the answer; getPackageName then returns that name,
 * or com.google.android.calendar when it is absent.
 */
package org.elvivio.widget_utils;

import android.content.Context;

public class UtilsStockCalendar
{
	// Debug
	private static final boolean LOGD = true;
    private static final String TAG = "UtilsStockCalendar";

	private static UtilsStockCalendar instance = null;
	
	public static final String DATABASE_APP_NAME = "stock_calendar";
	
	private static final String PACKAGE_NAME_15_21 = "com.android.calendar";
	private static final String PACKAGE_NAME_22_xx = "com.google.android.calendar";
	

	/**
	 * Set by the constructor and read only through getPackageName, so it stays false until
	 * getInstance has run.
	 */
	private static boolean isCalendarOldPackageName = false;
	
	public static UtilsStockCalendar getInstance(Context ctx)
	{
		if (UtilsStockCalendar.instance == null)
		{
			UtilsStockCalendar.instance = new UtilsStockCalendar(ctx);
		}

		return UtilsStockCalendar.instance;
	}
	
	private UtilsStockCalendar(Context ctx)
	{
		isCalendarOldPackageName = UtilsApplicationChecker.isInstalled(ctx, PACKAGE_NAME_15_21);
	}
	
	
	public String getPackageName()
	{
		// An installed com.android.calendar takes precedence; otherwise the Google package name is
		// returned without checking that it is installed.
		return isCalendarOldPackageName == true ? PACKAGE_NAME_15_21 : PACKAGE_NAME_22_xx;
	}
}

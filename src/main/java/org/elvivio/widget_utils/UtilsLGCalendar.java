/*
 * Checks once whether an LG calendar provider answers a content URI. The lazily built singleton
 * runs the query in its constructor and keeps the result in a static flag for isInstalled. Any
 * getInstance arguments after the first call are ignored.
 */
package org.elvivio.widget_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class UtilsLGCalendar
{
	private static final boolean LOGD = true;
	private static final String TAG = "UtilsLGCalendar";
	
	
	/**
	 * True until the constructor's probe returns no cursor; nothing sets it back.
	 */
	private static boolean sIsPresent = true;
	private static UtilsLGCalendar instance = null;
	
	public static UtilsLGCalendar getInstance(Context ctx, Uri uri)
	{
		if (UtilsLGCalendar.instance == null)
		{
			UtilsLGCalendar.instance = new UtilsLGCalendar(ctx, uri);
		}

		return UtilsLGCalendar.instance;
	}
	
	private UtilsLGCalendar(Context ctx, Uri uri)
	{
		final ContentResolver contentResolver = ctx.getContentResolver();
		Cursor cursorEventsForDay = null;

		try
		{
	     	 // A null cursor or an exception, whose stack trace is printed, both mark the provider
	     	 // as absent.
	     	 cursorEventsForDay = contentResolver.query(uri,
                    null,
                    null,
                    null,
                    null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (cursorEventsForDay == null)
		{
			sIsPresent = false;
			if (LOGD) Log.d(TAG, "No LG exchange calendar found");
		}
		else
		{
			// make sure we release the resources
			cursorEventsForDay.close();
		}
	}
	
	public boolean isInstalled()
	{
		return sIsPresent;
	}
}

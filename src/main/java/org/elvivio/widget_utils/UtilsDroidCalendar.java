/*
 * Probes a content URI once to learn whether a calendar provider answers it. The lazily created
 * singleton runs the probe in its constructor and records the outcome in a static flag, which
 * isInstalled reads. Only the first getInstance call's context and URI take effect.
 */
package org.elvivio.widget_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class UtilsDroidCalendar
{
	// Debug
	private static final boolean LOGD = true;
	private static final String TAG = "UtilsDroidCalendar";
	
	
	/**
	 * Starts true and is only ever cleared, by the constructor when the probe fails.
	 */
	private static boolean sIsPresent = true;
	private static UtilsDroidCalendar instance = null;
	
	
	public static UtilsDroidCalendar getInstance(Context ctx, Uri uri)
	{
		if (UtilsDroidCalendar.instance == null)
		{
			UtilsDroidCalendar.instance = new UtilsDroidCalendar(ctx, uri);
		}

		return UtilsDroidCalendar.instance;
	}
	
	
	private UtilsDroidCalendar(Context ctx, Uri uri)
	{
		final ContentResolver contentResolver = ctx.getContentResolver();
		Cursor cursorEventsForDay = null;

		try
		{
	     	 // Queries with no projection or filter purely to see whether a provider answers; an
	     	 // exception leaves the cursor null, which counts as absent.
	     	 cursorEventsForDay = contentResolver.query(uri,
                    null,
                    null,
                    null,
                    null);
		}
		catch (Exception e)
		{

		}
		
		if (cursorEventsForDay == null)
		{
			sIsPresent = false;
			if (LOGD) Log.d(TAG, "No exchange calendar found");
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

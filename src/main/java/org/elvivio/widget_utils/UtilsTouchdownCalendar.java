/*
 * Detects whether a calendar content provider answers at a given Uri and keeps the result in one
 * lazily created shared instance. The constructor probes the provider with an unfiltered query,
 * then walks a fixed list of package names and reads a metadata flag from each one that is
 * installed. Detection results live in static fields, so isInstalled and shouldUseSecureAcces
 * reflect the most recent construction. getInstance builds once, and redetect rebuilds to probe
 * again.
 */
package org.elvivio.widget_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class UtilsTouchdownCalendar{
	private static final String TAG = "UtilsTouchdownCalendar";
	private static final boolean LOGD = false;
	private static boolean sIsPresent = true;
	private static boolean shouldUseSecureAcces;
	private static UtilsTouchdownCalendar instance;

	/**
	 * Later calls return the cached instance and ignore their ctx and uri, so a changed Uri needs
	 * redetect.
	 */
	public static UtilsTouchdownCalendar getInstance(Context ctx, Uri uri){
		if(instance == null){
			instance = new UtilsTouchdownCalendar(ctx, uri); 
		}
		return instance;
	}

	private UtilsTouchdownCalendar(Context ctx, Uri uri) {
		ContentResolver contentResolver = ctx.getContentResolver();
		Cursor cursorEventsForDay = null;

		/** Check for calendar **/
		sIsPresent = true;
		// The cursor is opened only as a presence test; an exception and a null result both mark
		// the provider absent.
		try {
			cursorEventsForDay = contentResolver.query(uri, null, null, null, null); 
		} catch (Exception e) {
		}

		if(cursorEventsForDay == null){
			sIsPresent = false;
		}else{
			cursorEventsForDay.close();
		}

		String touchdownPackageNames[] = {"com.nitrodesk.droid20.nitroid", 
				"com.nitrodesk.nitroid", 
				"com.nitrodesk.honey.nitroid", 
				"com.nitrodesk.mi.nitroid"};


		/** Check for secure access **/
		for(String touchdownPackageName : touchdownPackageNames){
			boolean isInstalled = UtilsApplicationChecker.isInstalled(ctx, touchdownPackageName);
			Log.d(TAG, "isInstalled = " + touchdownPackageName + " / " + sIsPresent);
			try {
				if(isInstalled){

					ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(touchdownPackageName, PackageManager.GET_META_DATA);

					if(ai!=null){
						if(ai.metaData!=null){
							// A metadata value that is not an Integer throws a ClassCastException,
							// which the catch below logs before moving on to the next package.
							Integer value = (Integer)ai.metaData.get("SecureContentProviders");
							if(value != null){
								if(value.intValue()==1){
									/** All content providers are secure **/
									shouldUseSecureAcces = true;
								}else{
									shouldUseSecureAcces = false;
								}
							}else{
								shouldUseSecureAcces = false;
							}
						}
					}
					/** secure access is always turned off in the end **/
					shouldUseSecureAcces = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d(TAG, "shouldUseSecureAcces = " + shouldUseSecureAcces);
	}

	/**
	 * sIsPresent is static, so any instance reports the latest probe rather than its own.
	 */
	public boolean isInstalled(){
		return sIsPresent;
	}

	public static UtilsTouchdownCalendar redetect(Context ctx, Uri uri){
		instance = new UtilsTouchdownCalendar(ctx, uri); 
		return instance;
	}

	/**
	 * ctx is unused; the value comes from the last constructor run.
	 */
	public static boolean shouldUseSecureAcces(Context ctx){
		return shouldUseSecureAcces;
	}
}

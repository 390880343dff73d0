package org.elvivio.widget_utils;

import android.os.StrictMode;

/**
 * UtilsStrictPolicy
 * Lets the calling activity do its network calls on the UI thread (SDK 9 and above).
 */
public class UtilsStrictPolicy {

	public static void setThreadPrio() {
		// Applies to the calling thread only. permitAll lifts the disk and network checks.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}

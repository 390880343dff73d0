/*
 * Lazily creates one shared instance whose constructor parses the API level from the
 * Build.VERSION.SDK string, keeping 2 if parsing throws; getVersion returns that level.
 */
package org.elvivio.Utils;

import android.os.Build;
import android.util.Log;

public class UtilsSdkVersion {
	private static UtilsSdkVersion instance = null;
	private static final String TAG = "UtilsSdkVersion";
	private final static boolean LOGD = true;

	private static int sApiLevel = 0;

	public static UtilsSdkVersion getInstance() {
		if (instance == null) {
			instance = new UtilsSdkVersion();
		}
		return instance;
	}

	private UtilsSdkVersion() {
		sApiLevel = 2; // default level
		try {
			// Example: an SDK string of "8" gives 8, while a parse failure leaves the default 2.
			sApiLevel = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (LOGD)
			Log.d(TAG, "apiLevel = " + sApiLevel);
		if (LOGD)
			Log.d(TAG, "MODEL = " + Build.MODEL);
		if (LOGD)
			Log.d(TAG, "DEVICE = " + Build.DEVICE);
	}

	public int getVersion() {
		return sApiLevel;
	}

}

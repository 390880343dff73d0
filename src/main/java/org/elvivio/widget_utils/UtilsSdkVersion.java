/*
 * Reads the device API level once through a lazily created singleton. The value is parsed from the
 * string Build.VERSION.SDK and falls back to 2 if parsing fails.
 */
package org.elvivio.widget_utils;

import android.os.Build;
import android.util.Log;

public class UtilsSdkVersion
{
	// Debug
	private static final boolean LOGD = true;
    private static final String TAG = "UtilsSdkVersion";

	/**
	 * Static, written only by the constructor; getVersion reads it.
	 */
	private static int sApiLevel;
    
    private static UtilsSdkVersion instance = null;
    
    public static UtilsSdkVersion getInstance()
    {
    	if (UtilsSdkVersion.instance == null)
    	{
    		UtilsSdkVersion.instance = new UtilsSdkVersion();
    	}
    	
    	return UtilsSdkVersion.instance;
    }
    
    
    private UtilsSdkVersion()
    {
		// fallback when the SDK string cannot be parsed
		sApiLevel = 2;
		try
		{
			// A non-numeric SDK string throws, leaving the fallback in place.
			sApiLevel = Integer.parseInt(Build.VERSION.SDK);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "apiLevel = "+sApiLevel+" / MODEL = "+Build.MODEL+" / DEVICE = "+Build.DEVICE+" / RELEASE = "+Build.VERSION.RELEASE);
    }
    
    public int getVersion()
    {
    	return sApiLevel;
    }
}

/*
 * Reports whether the package manager knows a package by that name, treating a null name or any
 * lookup exception as not installed, and logs each answer.
 */
package org.elvivio.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class UtilsApplicationChecker {
	private static final String TAG = "UtilsApplicationChecker";
	private final static boolean LOGD = true;
	
	public static boolean isInstalled(Context ctx, String pName)
	{
		boolean res = false;
		if (pName != null) 
		{
			try
			{
				PackageInfo appInfo = ctx.getPackageManager().getPackageInfo(pName, 0);
				if (appInfo != null) {
					res = true;
				}
				else {
					res = false;
				}
			} catch (Exception e) {
			}
		}
	    if (LOGD) Log.d(TAG, "isInstalled = "+pName+" = "+res);
		return res;
	}
}

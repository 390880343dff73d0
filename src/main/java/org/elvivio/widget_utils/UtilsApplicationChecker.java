package org.elvivio.widget_utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class UtilsApplicationChecker
{
	private static final boolean LOGD = false;
	private static final String TAG = "UtilsApplicationChecker";
	
	/**
	 * Test if a given package is install
	 * 
	 * @return TRUE if the app is installed, FALSE otherwise
	 */
	public static boolean isInstalled(Context ctx, String pName)
	{
		boolean applicationIsInstalled = false;
		if (pName != null)
		{
			try
			{
				// A package that is not found throws, which is caught below and leaves the result
				// false.
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(pName, 0);
				if (pi != null)
				{
					applicationIsInstalled = true;
				}
				else
				{
					applicationIsInstalled = false;
				}
			}
			catch (Exception e)
			{
			}
		}
		return applicationIsInstalled;
	}
}

/*
 * Finds the user's preferred home app. It scans the preferred-activity filters reported by
 * PackageManager and keeps the package of any component whose filter carries the home category.
 * The result is fixed at construction and read through getSelectedHome.
 */
package org.elvivio.widget_utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

public class UtilsHome
{
	private static final String TAG = "UtilsHome";
	
	/**
	 * Package name of the chosen home app, or null when no preferred filter has the home category.
	 */
	String selectedHome = null;
	
	public UtilsHome(Context ctx)
	{
		ArrayList<IntentFilter> ifList = new ArrayList<IntentFilter>();
		ArrayList<ComponentName> cnList = new ArrayList<ComponentName>();
		
		// The two lists are filled in parallel, so index idx in each describes the same preferred
		// activity.
		ctx.getPackageManager().getPreferredActivities(ifList, cnList, null);
		
		for (int idx=0 ; idx<cnList.size() ; idx++)
		{
			IntentFilter intFilter = ifList.get(idx);
			ComponentName cName = cnList.get(idx);
			
			// Every category is examined; the log's action lookup throws past the last action and
			// is caught, after the category was read.
			for (int jdx=0 ; jdx<intFilter.countCategories() ; jdx++)
			{
				try
				{
					// When several preferred components match, the last one scanned sets the
					// value.
					if (intFilter.getCategory(jdx).equals(Intent.CATEGORY_HOME))
						selectedHome = cName.getPackageName();
					
					// Home intent = "android.intent.action.MAIN" and "android.intent.category.HOME"
					Log.d(TAG, "Pref apps : "+cName.getClassName()+" "+intFilter.getAction(jdx)+" "+intFilter.getCategory(jdx) );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		Log.d(TAG, "selected Home = "+selectedHome);
	}

	public String getSelectedHome()
	{
		return selectedHome;
	}
}

/*
 * Static helpers that ask PackageManager about another package by name: how to launch it, its
 * label and icon, and whether it declares a given service. The methods share no state. Most wrap
 * the lookup in a try block, so an unknown package yields null or false rather than an exception.
 */
package org.elvivio.widget_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.List;

public class UtilsApps
{
	private static final boolean LOGD = false;
	private static final String TAG = "UtilsApps";
	
	/**
	 * Returns application start activity class. Required to launch applications.
	 * 
	 * @return null if application is not installed, else the first activity class
	 */
	public static String getExternalAppClassName(Context context, String packageName)
	{
		String appClassName = null;
		
		try
		{
			// A package with no launch intent leaves the result null, and any exception thrown
			// here is swallowed with the same null result.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (i != null) appClassName = i.getComponent().getClassName();
		}
	    catch (Exception e)
	    {
	    }
	    
		return appClassName;
	}
	
	/**
	 * Returns the package's display label, or null when getApplicationInfo throws
	 * NameNotFoundException or anything else fails.
	 */
	public static String getExternalAppName(Context context, String packageName)
	{
		String appName = null;
		
		try
		{
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (ai != null) appName = ai.loadLabel(pm).toString();
		}
	    catch (Exception e)
	    {
	    }
	    
		return appName;
	}
	
	/**
	 * Returns application launcher activity class. Required to launch applications.
	 */
	public static String getExternalApplicationFirstActivity(Context context, String packageName)
	{
		String appClassName = null;
		
		final PackageManager pm  = context.getPackageManager();
		
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null); 
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Lists every launcher activity on the device and scans them for the package; with no
		// match the result stays null.
		final List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
		for (int i=0; i<appList.size(); i++)
		{
			// The loop has no break, so when the package exposes several launcher activities, the
			// last one in the list is returned.
			if (appList.get(i).activityInfo.packageName.equals(packageName)) appClassName = appList.get(i).activityInfo.name;
		}
		
		return appClassName;
	}
	
	/**
	 * Return true if the package has a service
	 */
	public static boolean existsExternalAppServiceName(Context context, String packageName, String serviceName)
	{
		Log.d(TAG, "searched serviceName = "+serviceName);
		
		boolean serviceExists = false;
		
		try
		{
			// GET_SERVICES fills pi.services, which is null for a package declaring no services.
			// The exception from iterating it is caught, so the method returns false.
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,PackageManager.GET_SERVICES);
			if (pi != null)
			{
				for (ServiceInfo serviceInfo : pi.services)
				{	
					Log.d(TAG, "pi.services = "+serviceInfo.name+" / "+serviceInfo.packageName);
					// serviceName must equal ServiceInfo.name exactly, which holds the fully
					// qualified service class name.
					if (serviceInfo.name.equals(serviceName)) serviceExists = true;
				}
			}
		}
	    catch (Exception e)
	    {
	    }
	    
	    Log.d(TAG, "package and service "+packageName+" found = "+serviceExists);
	    
		return serviceExists;
	}
	
	public static Drawable getApplicationIcon(Context context, String packageName)
	{
		Drawable icon;
		
		try
		{
			// Only NameNotFoundException is caught, so an unknown package prints its stack trace
			// and yields null.
			icon = context.getPackageManager().getApplicationIcon(packageName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			icon = null;
		}
		
		return icon;
	}
	
	public static String getApplicationName(Context context, String packageName)
	{
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		String appname = null;
		
		try
		{
			// Same lookup as getExternalAppName, except that a failure also prints the stack trace
			// before null is returned.
			applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			appname = applicationInfo.loadLabel(pm).toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return appname;
	}
}

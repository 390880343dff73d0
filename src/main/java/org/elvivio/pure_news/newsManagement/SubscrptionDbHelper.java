/*
 * Reads and updates rows of the subscriptions table through the content resolver, using one
 * subscriptions content URI. Each read builds a WHERE clause from the widget id and provider id,
 * and sometimes from a key or enable=1. It then turns each row into a Subscription with
 * initFieldsFromDb, or reads only the _id column, and closes the cursor in finally. Writes either
 * target one row by putting its key in the URI path or filter by widget, provider or category
 * hash, and set enable to 1 or 0. Every method except enableSubscriptionFromCat is synchronized on
 * the class, so those calls run one at a time within the process.
 */
package org.elvivio.pure_news.newsManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.elvivio.pure_news.AppWidgetDatabase;

public class SubscrptionDbHelper
{
	private static final String TAG = "SubscrptionDbHelper";

	public static synchronized ArrayList<Subscription> getSubscriptions(final Context ctx, final int widgetId, final int providerId, final boolean onlyEnabledSubscriptions)
	{
		// For example, widgetId 3, providerId 1 and onlyEnabledSubscriptions true give
		// "(widget_id=3) AND (provider_id=1) AND (enable=1)".
		String where = "(widget_id=" + widgetId + ") AND (provider_id=" + providerId + ")";
		if (onlyEnabledSubscriptions)
			where += " AND (enable=1)";

		Log.d(TAG, "[" + widgetId + "] getAllsubscriptions : where = " + where);
		// Stays null if an exception is caught before the list is created, so callers can get null
		// as well as an empty list when no rows match.
		ArrayList<Subscription> subscriptions = null;
		Cursor cur = null;
		try
		{

			cur = ctx.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, null, where, null, null);
			Log.d(TAG, "[" + widgetId + "] getAllsubscriptions : cursor.getCount() = " + cur.getCount());
			subscriptions = new ArrayList<Subscription>();
			// The cursor starts before the first row, so moveToNext visits each matching row
			// exactly once.
			while ((cur != null) && (cur.moveToNext()))
			{
				Subscription subscription = new Subscription();
				subscription.initFieldsFromDb(cur);
				subscriptions.add(subscription);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even when reading a row throws, so the cursor is closed on every path.
			if (cur != null) cur.close();
		}

		return subscriptions;
	}

	public static synchronized Subscription getSubscription(final Context ctx, final int widgetId, final int providerId, final String subscriptionKey)
	{
		// The key is wrapped in quotes as a text literal, while both ids go in as bare numbers.
		final String where = "(_id='" + subscriptionKey + "') AND (widget_id=" + widgetId + ") AND (provider_id=" + providerId + ")";
		
		Subscription subscription = null;
		Cursor cur = null;
		try
		{

			cur = ctx.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, null, where, null, null);
			Log.d(TAG, "[" + widgetId + "] getAllsubscriptions : cursor.getCount() = " + cur.getCount());
			// When no row matches, this blank Subscription is still returned, holding whatever
			// values its constructor sets; null comes back only if an exception is caught first.
			subscription = new Subscription();
			if ((cur != null)&&(cur.getCount() > 0))
			{
				// Only the first matching row is used, even if several rows share the key.
				cur.moveToFirst();
				subscription.initFieldsFromDb(cur);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null) cur.close();
		}

		return subscription;
	}
	
	public static synchronized ArrayList<String> getSubscriptionsKeys(final Context ctx, final int widgetId, final int providerId, final boolean onlyEnabledSubscriptions)
	{
		String where = "(widget_id=" + widgetId + ") AND (provider_id=" + providerId + ")";
		if (onlyEnabledSubscriptions)
			where += " AND (enable=1)";
		
		Log.d(TAG, "[" + widgetId + "] getSubscriptionsKeys : where = " + where);
		ArrayList<String> subscriptions_keys = null;
		Cursor cur = null;
		try
		{
			final String[] projection = new String[0];
			cur = ctx.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, projection, where, null, null);
			Log.d(TAG, "[" + widgetId + "] getSubscriptionsKeys : cursor.getCount() = " + cur.getCount());
			subscriptions_keys = new ArrayList<String>();
			while ((cur != null) && (cur.moveToNext()))
			{
				// Each key is read from _id as a string, the same value that getSubscription and
				// isEnabledSubscription match on.
				String key = cur.getString(cur.getColumnIndex("_id"));
				subscriptions_keys.add(key);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null) cur.close();
		}

		return subscriptions_keys;
	}
	
	public static synchronized void enableSubscription(final Context ctx, final String subscriptionKey, final boolean isEnabled)
	{
		// Targets a single row by appending the key to the URI path; appendEncodedPath adds it as
		// given, without percent-encoding it.
		final Uri uri = AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI.buildUpon().appendEncodedPath(subscriptionKey).build();
		final int enable = isEnabled ? 1 : 0;
		
		final ContentValues cv = new ContentValues();
		cv.put("_id", subscriptionKey);
		cv.put("enable", enable);

		// res is the number of rows the provider reports as updated; it is only logged, and the
		// caller learns nothing.
		final int res = ctx.getContentResolver().update(uri, cv, null, null);

		Log.d(TAG, "enableSubscription : uri = " + uri + " / isEnabled = " + enable + " / res = " + res);
	}
	
	public static void enableSubscriptionFromCat(final Context ctx, final int widgetId, final String categoryHaskKey, final boolean isEnabled)
	{
		final Uri uri = AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI;
		final int enable = isEnabled ? 1 : 0;
		
		// Matches every subscription of this widget in the category, from any provider.
		final String where = "(category_key_hash = '" + categoryHaskKey + "') AND (widget_id = " + widgetId + ")";
		
		final ContentValues cv = new ContentValues();
		cv.put("enable", enable);

		final int res = ctx.getContentResolver().update(uri, cv, where, null);

		Log.d(TAG, "enableSubscriptionFromCat : uri = " + uri + " / isEnabled = " + enable + " / res = " + res);
	}

	public static synchronized boolean isEnabledSubscription(final Context ctx, final int widgetId, final int providerId, final String idKey)
	{
		final String where = "(widget_id=" + widgetId + ") AND (provider_id=" + providerId +") AND (_id='" + idKey + "')";

		Cursor cur = null;
		boolean res = false;
		try
		{
			cur = ctx.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, null, where, null, null);
			// Starts as true, so no matching row gives true, and an exception thrown by the query
			// leaves false; if several rows match, the last one decides.
			res = true;
			while ((cur != null) && (cur.moveToNext()))
			{
				int enabled = cur.getInt(cur.getColumnIndex("enable"));
				// Any stored value other than 1 counts as disabled.
				if(enabled == 1)
					res = true;
				else
					res = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null) cur.close();
		}

		return res;
	}
	
	public static synchronized void enableMultipleSubscriptions(final Context ctx, final int widgetId, final int providerId, final boolean isEnabled)
	{
		final Uri uri = AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI;
		// Covers every subscription of this widget and provider, whether enabled or not.
		final String where = "(widget_id=" + widgetId + ") AND (provider_id=" + providerId +")";
		final int enable = isEnabled ? 1 : 0;
		
		final ContentValues cv = new ContentValues();
		cv.put("enable", enable);

		final int res = ctx.getContentResolver().update(uri, cv, where, null);

		Log.d(TAG, "enableMultipleSubscriptions : uri = " + uri + " / isEnabled = " + enable + " / res = " + res);
	}
	
	public static synchronized void removeSubscription(final Context ctx, final String subscriptionKey)
	{
		// Deletes by key in the URI path; the number of rows removed is only logged.
		final Uri uri = AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI.buildUpon().appendEncodedPath(subscriptionKey).build();
		final int res = ctx.getContentResolver().delete(uri, null, null);

		Log.d(TAG, "removeSubscription : uri = " + uri + " / res = " + res);
	}
}

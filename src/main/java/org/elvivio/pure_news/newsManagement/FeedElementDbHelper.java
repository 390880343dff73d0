/*
 * Static helpers read, update and delete feed element rows through the feed elements content URI
 * of AppWidgetDatabase. Every public method is static synchronized, so calls from different
 * threads run one at a time on the class lock. Lookups of a single element append its key to that
 * URI, while calls scoped to a widget match the comma-separated widget_ids column with a LIKE
 * pattern. Query methods catch any exception, print it and return a default (null, 0, or an empty
 * list or array) instead of failing. Some deletions are handed on to AppWidgetDatabase.
 */
package org.elvivio.pure_news.newsManagement;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.elvivio.pure_news.AppWidgetDatabase;

public class FeedElementDbHelper
{
	private static final String TAG = "FeedElementDbHelper";
	private static final boolean LOGD = false;

	/**
	 * Removes the widget's elements whose date is strictly below limitDate_p and returns how many
	 * rows went. With a limit of 1000, a row dated 999 is deleted and one dated 1000 stays. Unlike
	 * the query methods, an exception from the provider is not caught here.
	 */
	public static synchronized int deleteElementsAfterTime(Context ctx_p,
			int widgetDbId_p, long limitDate_p)
	{
		
		// widget_ids holds ids each followed by a comma ("13,3,"). With a comma put in front, the
		// pattern for widget 3 is '%,3,%', which "13," or "23," does not match.
		String where = "(date < "+limitDate_p+") AND ((',' || widget_ids) LIKE ?)";
		int res = ctx_p.getContentResolver().delete(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, where, new String[] { "%,"+widgetDbId_p+",%" });
		return res;
	}

	public static synchronized int deleteElementsAfterNb(Context ctx_p, int widgetDbId_p, int nbMax_p)
	{
		// Which rows are chosen and what nbMax_p means are left to
		// AppWidgetDatabase.deleteElements; its count is passed straight back.
		return AppWidgetDatabase.deleteElements(ctx_p, widgetDbId_p, nbMax_p);
	}

	public static synchronized int deleteAllElements(Context ctx_p, int widgetDbId_p)
	{
		return AppWidgetDatabase.deleteAllElements(ctx_p, widgetDbId_p);
	}

	public static synchronized int deleteAllSubscriptions(Context ctx_p, int widgetDbId_p)
	{
		return AppWidgetDatabase.deleteAllSubscriptions(ctx_p, widgetDbId_p);
	}

	public static synchronized void deleteEverything(Context ctx_p)
	{
		// With no selection this clears the feed element rows of every widget at once.
		ctx_p.getContentResolver().delete(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, null, null);
	}

	/**
	 * Return the link url for the given feed element
	 * 
	 * @param ctx_p
	 * @param idKey_p
	 * @return
	 */
	public static synchronized String getFeedElementUrlByKey(Context ctx_p, String idKey_p)
	{
		// Stays null when no row has this key or the query throws; if several rows come back, the
		// last one read wins.
		String elementLinkUrl = null;
		// appendEncodedPath adds the key as given, without escaping, so the key must already be
		// valid path text; a '/' or '?' in it would change the URI.
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(idKey_p).build();
	
		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, new String[]
			{ "link_url" }, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				elementLinkUrl = cursor.getString(cursor.getColumnIndex("link_url"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		return elementLinkUrl;
	}

	/**
	 * Return if the feed element is read or not.
	 * 
	 * @param ctx_p
	 * @param idKey_p
	 * @return true = read , false = not read.
	 */
	public static synchronized Boolean getFeedElementIsReadByKey(Context ctx_p, String idKey_p)
	{
		// Three outcomes: TRUE when the stored unread flag is 0, FALSE for any other value, and
		// null when no row matches or the query fails. Callers must check for null before
		// unboxing.
		Boolean isElementRead = null;
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(idKey_p).build();
	
		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, new String[]
			{ "unread" }, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				if (cursor.getInt(cursor.getColumnIndex("unread")) == 0)
				{
					isElementRead = Boolean.TRUE;
				} else
				{
					isElementRead = Boolean.FALSE;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		return isElementRead;
	}

	/**
	 * Return all image link url in the given widget
	 * 
	 * @param ctx_p
	 * @param widgetDbId_p
	 * @return
	 */
	public static synchronized ArrayList<String> getFeedElementAllUrl(Context ctx_p, int widgetDbId_p)
	{
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI;
		String where = "((',' || widget_ids) LIKE ?)";
		
		ArrayList<String> urlList = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, new String[]
					{ "picture_url" }, where, new String[] { "%,"+widgetDbId_p+",%" }, null);
			while (cursor != null && cursor.moveToNext())
			{
				String url = cursor.getString(cursor.getColumnIndex("picture_url"));
				// Null and empty picture_url values are skipped, so the list holds only non-empty
				// URLs and is empty, not null, when nothing matches.
				if(url != null && ! url.equals(""))
				{
					urlList.add(url);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		
		
		
		return urlList;
	}

	/**
	 * Clears picture_url on the widget's elements whose picture_url ends with imgUrlPart_p, since
	 * the pattern gets a leading % but no trailing one. With part "a.gif", "x/a.gif" matches but
	 * "a.gif?s=1" does not; '%' or '_' inside the part act as LIKE wildcards. Returns the rows
	 * changed, or -1 when update throws.
	 */
	public static synchronized int invalideFeedElementImgUrl(Context ctx_p, int widgetDbId_p, String imgUrlPart_p)
	{
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI;
		String where = "((',' || widget_ids) LIKE ?) AND (picture_url LIKE ?)";
		String[] whereArgs = new String[] { "%,"+widgetDbId_p+",%", "%" + imgUrlPart_p };
	
		ContentValues cv = new ContentValues();
		// The cast selects the String overload of put, so SQL NULL is stored.
		cv.put("picture_url", (String)null);
		int res = -1;
		try
		{
			res = ctx_p.getContentResolver().update(feedElemDbUri, cv, where, whereArgs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}


	public static synchronized void deleteElementFromKey(Context ctx_p, String entryIdKey_p)
	{
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(entryIdKey_p).build();
		ctx_p.getContentResolver().delete(feedElemDbUri, null, null);
	}
	
	public static synchronized void deleteLoadingElements(Context ctx_p)
	{
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI;
		// Rows with provider_id 0 are removed for every widget, not just one.
		ctx_p.getContentResolver().delete(feedElemDbUri, "provider_id=0", null);		
	}

	public static synchronized String getFeedElementFullArticleByKey(Context ctx_p, String idKey_p)
	{
		String fullArticle = null;
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(idKey_p).build();
	
		Cursor cursor = null;
		try
		{
			// All columns are fetched but only full_article_html is read; the result stays null
			// when no row matches.
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, null, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				fullArticle = cursor.getString(cursor.getColumnIndex("full_article_html"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		return fullArticle;
	}

	public static synchronized String getFeedElementArticleTitleByKey(Context ctx_p, String idKey_p)
	{
		String title = null;
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(idKey_p).build();
	
		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, null, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				title = cursor.getString(cursor.getColumnIndex("title"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		return title;
	}

	public static synchronized int getFeedElementProviderByKey(Context ctx_p, String idKey_p)
	{
		// 0 is returned when no row has this key or the query fails.
		int provider = 0;
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(idKey_p).build();
	
		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, null, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				provider = cursor.getInt(cursor.getColumnIndex("provider_id"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		return provider;
	}
	
	public static synchronized String getFeedElementExternalIdByKey(Context ctx_p, String idKey_p)
	{
		String externalId = null;
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(idKey_p).build();
	
		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, new String[]
					{ "external_id" }, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				externalId = cursor.getString(cursor.getColumnIndex("external_id"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		return externalId;
	}

	public synchronized static String[] getAllFeedElementExternalId(Context ctx_p, int providerId_p)
	{
		Uri feedElemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI;
		ArrayList<String> keysList = new ArrayList<String>();
		// The provider id goes into the where text as a number. Rows with a null external_id are
		// left out, and the result is an empty array when none match.
		String where = "(provider_id = "+providerId_p+")";
		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(feedElemDbUri, new String[]
					{ "external_id" }, where, null, null);
			while (cursor != null && cursor.moveToNext())
			{	
				String s = cursor.getString(cursor.getColumnIndex("external_id"));
				if(s != null) keysList.add(s);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) cursor.close();
		}
		return keysList.toArray(new String[0]);
	}

	public static synchronized void setAllFeedElementAsRead(Context ctx_p, int widgetDbId_p)
	{
		// A null key keeps the URI without a key, and setUnread false stores unread 0, so every
		// element of the widget is marked read.
		setFeedElementAsReadByKey(ctx_p, null, widgetDbId_p, false);
	}

	/**
	 * Set the feed element as read.
	 * 
	 * @param ctx_p
	 * @param itemKey_p
	 *            - key of the element, or null for all elements of the widget
	 * @param widgetDbId_p
	 * @param setUnread_p
	 *            - true if the article must be displayed as unread
	 */
	public static synchronized void setFeedElementAsReadByKey(Context ctx_p, String itemKey_p, int widgetDbId_p, boolean setUnread_p)
	{
		String where = "((',' || widget_ids) LIKE ?)";
		ContentResolver resolver = ctx_p.getContentResolver();
		ContentValues values = new ContentValues();
		// 999 is only seen in the log below when update throws, since it is replaced by the real
		// count otherwise.
		int ret = 999;
		Uri elemDbUri;

		if (itemKey_p == null)
		{
			elemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI;
		} else
		{
			elemDbUri = AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(itemKey_p).build();
			// With a key, _id is written with the same value it already has. The widget filter
			// still applies, so an element not listed for widgetDbId_p is left unchanged.
			values.put("_id", itemKey_p);
		}

		values.put("unread", setUnread_p ? 1 : 0);
		try
		{
			ret = resolver.update(elemDbUri, values, where, new String[] { "%,"+widgetDbId_p+",%" });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// This logs on every call, whatever LOGD holds.
		Log.d(TAG, "setFeedElementAsReadByKey - ret = " + ret + " (elemDbUri = " + elemDbUri + ")");
	}
	
	public static synchronized long getLastElementDate(Context ctx_p, int widgetDbId_p)
	{
		// 0 is returned if the widget has no elements or the query fails.
		long last_date = 0;
	
		Cursor cursor = null;
		try
		{
			// Sorting by date ASC and reading the first row gives the oldest date of the widget's
			// elements.
			cursor = ctx_p.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, new String[]
					{ "date" }, "((',' || widget_ids) LIKE ?)", new String[] { "%,"+widgetDbId_p+",%" }, "date ASC");
	
			if (cursor != null)
			{
				cursor.moveToNext();
				last_date = cursor.getLong(cursor.getColumnIndex("date"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally 
		{
			if (cursor != null) cursor.close();
		}
		return last_date;
	}
	
	public static synchronized long getLastElementDate(Context ctx_p, int widgetDbId_p, String feedIdKey_p)
	{
		long last_date = 0;
		// Rows are picked by subs_id_key alone. The getCount check leaves 0 when the subscription
		// has no elements.
		String where = "subs_id_key = ?";
		String[] whereArgs = new String[] { feedIdKey_p };

		Cursor cursor = null;
		try
		{
			cursor = ctx_p.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, new String[]
					{ "date" }, where, whereArgs, "date ASC");

			if (cursor != null && cursor.getCount() > 0)
			{	
				cursor.moveToNext();
				last_date = cursor.getLong(cursor.getColumnIndex("date"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally 
		{
			if (cursor != null) cursor.close();
		}
		return last_date;
	}

}

/*
 * Models one feed subscription tied to a widget and copies it to and from the subscriptions
 * content URI. Its key is a hash of provider id, widget id and feed URL; it is built once and
 * cached, so constructors fill those fields before asking for it. putToDb scans the stored
 * subscriptions to choose between updating the enable flag and category of an existing row and
 * inserting a full one. buildFromDb and initFieldsFromDb fill an instance from a stored row.
 */
package org.elvivio.pure_news.newsManagement;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.utils.Hashcoder;

public class Subscription 
{
	private static final String TAG = "Subscription";
	private static final boolean LOGD = true;
	long lastUpdateDate;
	/**
	 * Null until getIdKey or initFieldsFromDb sets it; once set it is not rebuilt, even if
	 * providerId, widgetId or feedUrl change later.
	 */
	String idKey = null;
	String title;
	String feedUrl;
	String externalKey;
	String catName = null;
	String catKeyHash = null;
	int widgetId = -1;
	boolean enable = false;
	int providerId = -1;

	public Subscription()
	{
		
	}

	public Subscription(int providerId_p, int widgetId_p, String externalKey_p, String title_p, String feedUrl_p, String catName_p, String catKey_p)
	{
		this.title = title_p;
		this.feedUrl = feedUrl_p;
		this.externalKey = externalKey_p;
		this.providerId = providerId_p;
		this.widgetId = widgetId_p;
		this.catName = catName_p;

		// A null key and the text "null" both become "" before hashing, so they yield the same
		// hash as an empty key.
		if(catKey_p == null || catKey_p.equals("null")) catKey_p = "";
		this.catKeyHash = Hashcoder.getInstance().getHashcode(catKey_p);
		
		// Must come after the assignments above, since the key is built from them: providerId 2,
		// widgetId 5 and feedUrl "F" give the hash of "2_5_F".
		idKey = getIdKey();
	}

	public String getFeedTitle()
	{
		return title;
	}

	public String getFeedUrl() 
	{
		return feedUrl;
	}
	
	public String getCategoryHaskKey()
	{
		return catKeyHash;
	}
	
	/**
	 * Enable or Disable this subscription
	 * @param enable_p - true for enable it. false for disable it.
	 */
	public void setEnable(boolean enable_p)
	{
		this.enable = enable_p;
	}

	/**
	 * Store this entry into db.
	 * @param ctx_p
	 * @param widgetDbId_p
	 */
	public synchronized void putToDb(Context ctx_p, int widgetDbId_p)
	{
		// - Check if the element is already present in database
		Cursor cursor = null;
		// Set only when a row has widget_id equal to widgetDbId_p and _id equal to this key. Every
		// subscription row is read to find it.
		boolean alreadyPresentWithThisWidgetId = false;
		try
		{
			cursor = ctx_p.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, null, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				String dbIdKey = cursor.getString(cursor.getColumnIndex("_id"));
				int dbWidgetId = cursor.getInt(cursor.getColumnIndex("widget_id"));

				// - Subscription already here for this widget
				if(dbWidgetId == widgetDbId_p && idKey.equals(dbIdKey))
					alreadyPresentWithThisWidgetId = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally
		{
			if(cursor != null) cursor.close();
		}
		
		ContentResolver resolver = ctx_p.getContentResolver();
		ContentValues values = new ContentValues();
		
		// - Fill fields
		if(alreadyPresentWithThisWidgetId)
		{
			// - Only update enable and category
			values.put("_id", getIdKey());
			// For an existing row only enable and category change; the stored title, URL, provider
			// and widget stay as they are.
			values.put("enable", enable);
			values.put("category_name", catName);
			values.put("category_key_hash", catKeyHash);
		}
		else
		{
			values.put("_id", getIdKey());
			// The stored widget is widgetDbId_p, not the widgetId field that went into the key.
			values.put("widget_id", widgetDbId_p);
			values.put("provider_id", providerId);
			values.put("external_key", externalKey);
			values.put("title", title);
			values.put("feed_url", feedUrl);
			values.put("category_name", catName);
			values.put("category_key_hash", catKeyHash);			
			values.put("enable", enable);
		}

		if(alreadyPresentWithThisWidgetId)
		{
			// - Update
			Uri subsDbUri = AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI.buildUpon().appendEncodedPath(getIdKey()).build();		
			resolver.update(subsDbUri, values, null, null);
			if(LOGD) Log.d(TAG, "["+widgetDbId_p+"] putToDb : subs updated in db: " + subsDbUri);			
		} else
		{
			// - Insert
			Uri uri = resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, values);
			if(LOGD) Log.d(TAG, "["+widgetDbId_p+"] putToDb : subs added to db: " + uri);			
		}
	}
	
	public String getIdKey()
	{
		if (idKey == null)
		{
			StringBuilder builder = new StringBuilder();
	
			builder.append(providerId);
			builder.append("_");
			builder.append(widgetId);
			builder.append("_");
			builder.append(feedUrl);
			
			idKey = Hashcoder.getInstance().getHashcode(builder.toString());
		}
		
		return idKey;
	}

	public synchronized Subscription buildFromDb(Context ctx_p, long widgetDbId_p, String subscriptionIdKey_p)
	{
		ContentResolver resolver = ctx_p.getContentResolver();
		Cursor cursor = null;
		
		boolean msgInitOk = false;
		
		Uri msgDbUri = AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI.buildUpon().appendEncodedPath(subscriptionIdKey_p).build();

		// The widget id narrows the row chosen by the key in the URI. This object is filled and
		// returned on a match, and null comes back when nothing matches or the query fails.
		String whereClause = "(widget_id="+widgetDbId_p+")";
		try
		{
			cursor = resolver.query(msgDbUri, null, whereClause, null, null);
			if (cursor != null && cursor.moveToNext())
			{
				initFieldsFromDb(cursor);
				msgInitOk = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally
		{
			if (cursor != null) cursor.close();
		}

		if (msgInitOk)
			return this;
		else
			return null;
	}

	/**
	 * The cursor must already sit on a row. enable becomes true only for a stored 1.
	 */
	public synchronized void initFieldsFromDb(Cursor cursor)
	{	
		idKey = cursor.getString(cursor.getColumnIndex("_id"));
		feedUrl = cursor.getString(cursor.getColumnIndex("feed_url"));
		externalKey = cursor.getString(cursor.getColumnIndex("external_key"));
		title = cursor.getString(cursor.getColumnIndex("title"));
		widgetId = cursor.getInt(cursor.getColumnIndex("widget_id"));
		enable = (cursor.getInt(cursor.getColumnIndex("enable")) == 1);
		providerId = cursor.getInt(cursor.getColumnIndex("provider_id"));
		catName = cursor.getString(cursor.getColumnIndex("category_name"));
		catKeyHash = cursor.getString(cursor.getColumnIndex("category_key_hash"));

		// - Prevent old elements where fields was not set, some elements may not have these fields set
		if(catName == null) catName = "unknow";
		// Rows saved without a category get the name "unknow" and a hash of that name, so they all
		// share one category key.
		if(catKeyHash == null) catKeyHash = Hashcoder.getInstance().getHashcode(catName);
	}

}

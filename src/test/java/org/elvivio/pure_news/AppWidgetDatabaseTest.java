/*
 * Checks that the widget content provider addresses single rows by key: widget rows by their
 * numeric id, and feed elements and subscriptions by string ids appended to their collection URI.
 * Each test inserts through the collection URI and then reads, updates and deletes through the row
 * URI. readString and exists share the test's ContentResolver and close every cursor they open.
 */
package org.elvivio.pure_news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.elvivio.pure_news.AppWidgetDatabase.AppWidgets;
import org.elvivio.pure_news.AppWidgetDatabase.AppWidgetsColumns;
import org.elvivio.pure_news.AppWidgetDatabase.FeedElementsColumns;
import org.elvivio.pure_news.AppWidgetDatabase.SubscriptionsColumns;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetDatabaseTest {

	/**
	 * The Robolectric application's resolver, so the app's own provider serves these calls.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void widgetRowIsKeyedByItsAppWidgetId() {
		ContentValues values = new ContentValues();
		// The row's _ID is set to the widget id, so the row URI built from "42" must find it.
		values.put(AppWidgets._ID, 42);
		values.put(AppWidgetsColumns.WIDGET_HEADER_TEXT, "My news");
		cr.insert(AppWidgets.CONTENT_URI, values);

		Uri uri = AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath("42").build();
		assertEquals("My news", readString(uri, AppWidgetsColumns.WIDGET_HEADER_TEXT));

		values = new ContentValues();
		values.put(AppWidgetsColumns.WIDGET_HEADER_TEXT, "Other");
		// An update through the row URI should touch exactly this one row, so the count is 1.
		assertEquals(1, cr.update(uri, values, null, null));
		assertEquals("Other", readString(uri, AppWidgetsColumns.WIDGET_HEADER_TEXT));

		assertEquals(1, cr.delete(uri, null, null));
		assertFalse(exists(uri));
	}

	@Test
	public void feedElementsAndSubscriptionsAreKeyedByStrings() {
		// The apostrophe checks that a key with a quote character still round-trips through a path
		// segment and back to the row.
		String key = "a1b2'c3";
		ContentValues values = new ContentValues();
		values.put(FeedElementsColumns._ID, key);
		values.put(FeedElementsColumns.TITLE, "Title");
		values.put(FeedElementsColumns.UNREAD, 1);
		cr.insert(AppWidgets.CONTENT_FEED_ELEMENTS_URI, values);
		// appendPath encodes the key, while the widget row above uses appendEncodedPath because
		// "42" needs no encoding.
		Uri elem = AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendPath(key).build();

		values = new ContentValues();
		values.put(FeedElementsColumns.UNREAD, 0);
		assertEquals(1, cr.update(elem, values, null, null));
		// The integer column is read with getString, so the stored 0 comes back as "0".
		assertEquals("0", readString(elem, FeedElementsColumns.UNREAD));
		assertEquals(1, cr.delete(elem, null, null));
		assertFalse(exists(elem));

		values = new ContentValues();
		values.put(SubscriptionsColumns._ID, key);
		values.put(SubscriptionsColumns.TITLE, "Feed");
		cr.insert(AppWidgets.CONTENT_SUBSCRIPTIONS_URI, values);
		Uri sub = AppWidgets.CONTENT_SUBSCRIPTIONS_URI.buildUpon().appendPath(key).build();
		assertEquals("Feed", readString(sub, SubscriptionsColumns.TITLE));
		assertEquals(1, cr.delete(sub, null, null));
		assertFalse(exists(sub));
	}

	/**
	 * Asserts that the row exists, so a missing row fails here instead of returning null; the
	 * first projected column is read.
	 */
	private String readString(Uri uri, String column) {
		Cursor c = cr.query(uri, new String[] { column }, null, null, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/**
	 * True when the query returns at least one row; used after a delete to prove the row is gone.
	 */
	private boolean exists(Uri uri) {
		Cursor c = cr.query(uri, null, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
}

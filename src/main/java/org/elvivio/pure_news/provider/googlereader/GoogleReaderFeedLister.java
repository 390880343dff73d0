/*
 * Connects widget settings stored through the content provider to the shared GoogleReaderClient.
 * Each public method reads the widget's row for its auth key and options, sets that key on the
 * client and hands the network work to it. getFeedsFromExternalSource walks the subscriptions and
 * picks a start time for each. On a 401 or 403 it gets a new key from GoogleAccounts, writes it
 * back to the widget row and retries once. mLastStatusCode keeps the client's latest status for
 * getLastClientStatusCode.
 */
package org.elvivio.pure_news.provider.googlereader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.WebUpdateServiceThreadStatus;
import org.elvivio.pure_news.googleAccounts.GoogleAccounts;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;
import org.elvivio.pure_news.newsManagement.Subscription;
import org.elvivio.pure_news.provider.ProviderFeedLister;

public class GoogleReaderFeedLister implements ProviderFeedLister
{
	private static final boolean LOGD = false;
	private static final String TAG = "GoogleReaderFeedLister";
	
	/**
	 * Status of the latest getFeedList call made here; 0 until the first feed request.
	 */
	int mLastStatusCode;

	@Override
	public ArrayList<FeedElement> getFeedsFromExternalSource(Context ctx, int widgetId, ArrayList<Subscription> subscriptionList, long startTimeMillis, WebUpdateServiceThreadStatus threadStatus)
	{
		Cursor c = null;
		ArrayList<FeedElement> feedElements = null;

		Uri uriWidget = null;
		String googleReaderAuth = null;
		String googleReaderUsername = null;
		boolean onlyUnread = false;
		int messageCountLimit = 0;

		// Open the connection to the current widget
		try
		{
			// The widget's row URI is the widgets content URI with the widget id appended as a
			// path segment.
			uriWidget = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();

			c = ctx.getContentResolver().query(uriWidget, null, null, null, null);
			if (c != null)
			{
				// Only the first row is read; if the query fails or finds no row, the auth stays
				// null and the method returns null rather than an empty list.
				if (c.moveToNext())
				{
					int idx;

					// Get the google reader auth
					idx = c.getColumnIndex("google_reader_account_auth");
					googleReaderAuth = c.getString(idx);

					// Get the google reader email
					idx = c.getColumnIndex("google_reader_account_email");
					googleReaderUsername = c.getString(idx);

					// Get the only unread option status
					idx = c.getColumnIndex("only_unread");
					// Stored as an integer flag, and any non-zero value means unread only.
					onlyUnread = (c.getInt(idx) != 0);

					// Get the message count limit
					idx = c.getColumnIndex("message_count_limit");
					messageCountLimit = c.getInt(idx);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null) c.close();
		}

		// If Google reader authentication is invalid
		if (googleReaderAuth == null)
		{
			Log.d(TAG, "Invalid Google reader account");
		}
		else
		{
			feedElements = new ArrayList<FeedElement>();

			// An empty subscription list returns an empty, non-null list without using the client.
			if (subscriptionList.size() > 0)
			{
				GoogleReaderClient grc = GoogleReaderClient.getInstance();
				grc.setAuth(googleReaderAuth);

				try
				{
					long retrieveSubsFromDate;
					int nbTest = 0;
					// isRunning is checked before each subscription, so clearing it stops the loop
					// between requests and returns what has been collected so far.
					for (int i = 0; (i < subscriptionList.size()) && (threadStatus.isRunning); i++)
					{
						try
						{
							// When not limited to unread feeds, resume from the latest stored item, but not before startTime
							if (!onlyUnread)
							{
								retrieveSubsFromDate = FeedElementDbHelper.getLastElementDate(ctx, widgetId, subscriptionList.get(i).getIdKey());

								Log.d(TAG, "retrieveSubsFromDate = " + new Date(retrieveSubsFromDate) + " / startTime = " + new Date(startTimeMillis));

								// Example: a last stored item at 5000 ms with startTime 8000 ms
								// gives 8000, while a stored 9000 ms is kept.
								if (retrieveSubsFromDate < startTimeMillis)
								{
									retrieveSubsFromDate = startTimeMillis;
								}
							}
							else // Re use the same startTime
							{
								retrieveSubsFromDate = startTimeMillis;
							}
							
							Log.d(TAG, "retrieveSubsFromDate = " + new Date(retrieveSubsFromDate) + " / elementCountLimit = " + messageCountLimit);
							
							// The feed URL is encoded with URLEncoder because the client appends
							// it directly to its feed path.
							ArrayList<FeedElement> newFeedElems = grc.getFeedList(subscriptionList.get(i).getIdKey(), subscriptionList.get(i).getFeedTitle(), URLEncoder.encode(subscriptionList.get(i).getFeedUrl()), retrieveSubsFromDate, messageCountLimit);

							mLastStatusCode = grc.getLastStatusCode();
							
							if ( grc.getLastStatusCode() == 200 )
							{
								Log.d(TAG, "--> retrieved " + newFeedElems.size() + " elements");
								
								feedElements.addAll(newFeedElems);
							}
							else
							{
								Log.d(TAG,"client error = " + mLastStatusCode);
																
								if ( (mLastStatusCode == 401) || (mLastStatusCode == 403) )
								{
									Log.d(TAG, "refreshing token");				
									
									// Try to get a new token; the retry and the next subscriptions use it
									googleReaderAuth = GoogleAccounts.refreshGoogleAuthKey(ctx, googleReaderUsername, googleReaderAuth);

									Log.d(TAG, "new token " + ((googleReaderAuth != null) ? "received" : "unavailable"));

									if (googleReaderAuth != null)
									{
										// Both the client and the widget row get the new key, so
										// the retry, the later subscriptions and later runs use
										// it.
										grc.setAuth(googleReaderAuth);
										ContentValues cv = new ContentValues();
										
										cv.put("_id", widgetId);
										cv.put("google_reader_account_auth", googleReaderAuth);

										ctx.getContentResolver().update(uriWidget, cv, null, null);

										System.out.println("store new token for : " + widgetId);
									}
									

									// Ugly hack : Try twice to reeinject a new token in case of bad auth key
									if (nbTest == 0)
									{
										// Decrementing i repeats this subscription, but nbTest
										// counts across the whole run, so only the first 401 or
										// 403 gets a retry.
										i--;
									}
									
									nbTest++;
								}
							}
						}
						catch (Exception e)
						{
							// A failure on one subscription is logged and the loop moves on to the
							// next.
							e.printStackTrace();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return feedElements;
	}

	/**
	 * Reads only the auth key from the widget row; returns null when the row or the key is
	 * missing, or when the client request fails.
	 */
	public ArrayList<Subscription> getSubscriptionsFromWeb(Context ctx, int widgetId)
	{
		Cursor c = null;
		
		ArrayList<Subscription> subsciptionList = null;		

		String googleReaderAuth = null;

		// Open the connection to the current widget
		try
		{
			Uri uri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();

			c = ctx.getContentResolver().query(uri, null, null, null, null);
			if (c != null)
			{
				if (c.moveToNext())
				{
					int idx;

					// Get the google reader auth
					idx = c.getColumnIndex("google_reader_account_auth");
					googleReaderAuth = c.getString(idx);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null) c.close();
		}

		// If Google reader authentication is invalid
		if (googleReaderAuth == null)
		{
			Log.d(TAG, "Invalid Google reader account");
		}
		else
		{
			// getSubscriptionsFromExternalSource below reads only the context, the widget id and
			// the auth, so the last two arguments are null.
			subsciptionList = getSubscriptionsFromExternalSource(ctx, widgetId, googleReaderAuth, null, null);
		}

		return subsciptionList;
	}

	@Override
	public ArrayList<Subscription> getSubscriptionsFromExternalSource(Context context, int widgetId, String googleReaderAuth, String refreshToken, String opmlFilePath)
	{
		GoogleReaderClient grc = GoogleReaderClient.getInstance();
		// Setting a different key on the shared client also clears its cached user info.
		grc.setAuth(googleReaderAuth);
		
		ArrayList<Subscription> subscriptions = null;
		
		try
		{
			subscriptions = grc.getSubscriptionsList(widgetId);
		}
		catch (Exception e)
		{
			// Any failure, whether network or parsing, is logged and yields null rather than a
			// partial list.
			e.printStackTrace();
		}
		
		return subscriptions;
	}

	public int getLastClientStatusCode()
	{
		return mLastStatusCode;
	}
}

package org.elvivio.pure_news.provider.rome;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.WebUpdateServiceThreadStatus;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;
import org.elvivio.pure_news.newsManagement.Subscription;
import org.elvivio.pure_news.provider.ProviderFeedLister;

/**
 * Rome Feed Lister.<br>
 * This is the Rome-side entry point to get all the Rome feeds (RSS/Atom/opml list).
 */
public class RomeFeedLister implements ProviderFeedLister {
	private static final String TAG="RomeFeedLister";
	private static final boolean LOGD=false;
	/**
	 * This is never assigned, so getLastClientStatusCode always returns 0.
	 */
	int mLastStatusCode;

	@Override
	public ArrayList<FeedElement> getFeedsFromExternalSource(Context context, int widgetId, ArrayList<Subscription> subsciptionList,
			long startTimeMillis, WebUpdateServiceThreadStatus threadStatus) {
		// Settings stay at 0 when the widget row is missing or unreadable: all entries, and a
		// count limit of 0.
		Cursor cursor=null;
		int only_unread=0;
		int elementCountLimit=0;
		try {
			Uri updateUri=AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
			cursor = context.getContentResolver().query(updateUri, null, null, null, null);
			if (cursor!=null) {
				if (cursor.moveToNext()) {
					only_unread = cursor.getInt(cursor.getColumnIndex("only_unread"));
					elementCountLimit=cursor.getInt(cursor.getColumnIndex("message_count_limit"));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if (cursor!=null) {
				cursor.close();
			}
		}


		ArrayList<FeedElement> feedElements=new ArrayList<FeedElement>();

		if (subsciptionList.size()>0) {
			RomeClient client = RomeClient.getInstance();
			int i=0;
			try {
				// The loop checks the running flag before each subscription, so a stop takes
				// effect between feeds and not during a download.
				for (;(i<subsciptionList.size())&&(threadStatus.isRunning);i++) {
					try {
						// Let'us find the last feedElement of this subscription
						// and if exist, we load the news from this date to now()
						long retrieveSubsFromDate;
						// In all-entries mode the start is the later of the newest stored entry
						// and startTimeMillis, so entries already stored are not asked for again.
						if (only_unread==0) {
							retrieveSubsFromDate=FeedElementDbHelper.getLastElementDate(context, widgetId, subsciptionList.get(i).getIdKey());
							Log.d(TAG,"retrieveSubsFromDate = "+new Date(retrieveSubsFromDate)+" / startTime = "+new Date(startTimeMillis));
							if (retrieveSubsFromDate<startTimeMillis) 
								retrieveSubsFromDate=startTimeMillis;
						} else {
							retrieveSubsFromDate=startTimeMillis;		
						}
						Log.d(TAG,"retrieveSubsFromDate = "+new Date(retrieveSubsFromDate)+" / elementCountLimit = "+elementCountLimit);


						// Download all feeds for this subscriptions
						ArrayList<FeedElement> newFeedElems=client.getFeedList(subsciptionList.get(i).getIdKey(), 
								subsciptionList.get(i).getFeedTitle(), URLEncoder.encode(subsciptionList.get(i).getFeedUrl()), retrieveSubsFromDate, elementCountLimit);
						Log.d(TAG, "--> retrieved "+newFeedElems.size()+" elements");

						// Collect the retrieved feed elements
						feedElements.addAll(newFeedElems);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		return feedElements;
	}

	@Override
	public ArrayList<Subscription> getSubscriptionsFromExternalSource(Context context, int widgetId, String authKey, String refreshToken,
			String opmlFilePath) {
		Cursor cursor=null;
		// With no opmlFilePath given, the OPML file path is read from the widget row. If there is no
		// row it stays null, and the File constructor then throws NullPointerException, which is
		// caught below.
		if (opmlFilePath==null) {
			try {
				Uri updateUri=AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
				cursor = context.getContentResolver().query(updateUri, null, null, null, null);
				if (cursor!=null) {
					if (cursor.moveToNext()) {
						opmlFilePath=URLDecoder.decode(cursor.getString(cursor.getColumnIndex("opml_file")));
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				if (cursor!=null) {
					cursor.close();
				}
			}
		}


		RomeClient client = RomeClient.getInstance();

		ArrayList<Subscription> subscriptions=null;

		//		Source of all the feed items
		try {
			subscriptions=client.getSubscriptionsList(widgetId, opmlFilePath);
		} catch (Exception e){
			e.printStackTrace();
		}

		// Returns null when reading the subscriptions throws.
		return subscriptions;
	}

	public int getLastClientStatusCode() {
		return mLastStatusCode;
	}
}

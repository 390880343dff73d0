/*
 * Fetches news entries and subscription lists for one widget from the Feedly web service through
 * the shared FeedlyClient instance. Both fetch paths first read the widget's stored tokens from
 * the AppWidgets content provider row addressed by the widget id, and return null when no access
 * token is stored. getFeedsFromExternalSource then walks the subscriptions one by one, appends
 * each successful result, and on a 401 or 403 asks the client for a refreshed access token, writes
 * it back to the same row and may retry. getSubscriptionsFromWeb loads the tokens and hands them
 * to getSubscriptionsFromExternalSource, which returns whatever the client lists, or null if that
 * call throws.
 */
package org.elvivio.pure_news.provider.feedly;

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
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;
import org.elvivio.pure_news.newsManagement.Subscription;
import org.elvivio.pure_news.provider.ProviderFeedLister;

public class FeedlyFeedLister implements ProviderFeedLister {

    private static final boolean LOGD = false;
    private static final String TAG = "FeedlyFeedLister";

    /**
     * HTTP status of the most recent feed request made by getFeedsFromExternalSource, exposed
     * through getLastClientStatusCode; it keeps its previous value when no request is made.
     */
    int mLastStatusCode;


    /**
     * Pulls the given rss feeds from the external source
     */
    @Override
    public ArrayList<FeedElement> getFeedsFromExternalSource(Context context, int widgetId, ArrayList<Subscription> subscriptions, long lastUpdateTime, WebUpdateServiceThreadStatus widgetThreadStatus) {

        // Stays null when no access token is found, so callers can tell a missing account (null)
        // apart from an account with nothing new (empty list).
        ArrayList<FeedElement> newFeedElems = null;

        String feedlyAccessToken = null;
        String feedlyRefreshToken = null;
        boolean onlyUnread = false;
        int messageCountLimit = 0;

        //get feedly account auth
        Cursor cursor = null;
        Uri accountUri = AppWidgetDatabase.AppWidgets.CONTENT_URI;

        try {
            // The widget id is appended as a path segment, so the query addresses the single row
            // for this widget; the same accountUri is reused later to store a refreshed token.
            accountUri = accountUri.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();

            cursor = context.getContentResolver().query(accountUri, null, null, null, null);

            // Only the first row is read; with no row, or a failed query, the token stays null and
            // the method returns null below.
            if (cursor != null && cursor.moveToNext()) {
                feedlyAccessToken = cursor.getString(cursor.getColumnIndex("feedly_account_auth"));
                feedlyRefreshToken = cursor.getString(cursor.getColumnIndex("feedly_account_refresh_token"));
                onlyUnread = (cursor.getInt(cursor.getColumnIndex("only_unread")) != 0);
                messageCountLimit = cursor.getInt(cursor.getColumnIndex("message_count_limit"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // no access token ? abort
        if (feedlyAccessToken == null) {
            Log.d(TAG, "Invalid Google reader account");
            return newFeedElems;
        }

        //create the array list that will be returned
        newFeedElems = new ArrayList<>();

        // With an empty subscription list the client is never touched and an empty, non-null list
        // is returned.
        if (subscriptions.size() > 0) {
            //Get the client connection
            FeedlyClient feedlyClient = FeedlyClient.getInstance();
            // The client is a shared instance, so the tokens are set here on every call and
            // override whatever another widget set before.
            feedlyClient.setAccessToken(feedlyAccessToken);
            feedlyClient.setRefreshToken(feedlyRefreshToken);

            try {
                // A single counter for the whole loop, not per subscription: only the first 401 or
                // 403 in a run causes a re-query, and later auth failures just move on to the next
                // subscription.
                int retry = 0;
                for (int i = 0; i < subscriptions.size(); i++) {
                    // Checked before each subscription so the caller can stop a long update
                    // between requests; entries gathered so far are still returned.
                    if (widgetThreadStatus.isRunning == false) {
                        //we must stop the thread
                        break;
                    }

                    try {

                        //pick up the last feedElement we already have in the database for this subscription so we don't retrieve this age
                        long retrieveSubsFromDate = 0;
                        // Normal mode starts from the newer of the last stored entry date and
                        // lastUpdateTime; for example a stored date of 1000 and lastUpdateTime
                        // 1500 gives 1500, while a stored date of 2000 gives 2000.
                        if (!onlyUnread) {
                            retrieveSubsFromDate = FeedElementDbHelper.getLastElementDate(context, widgetId, subscriptions.get(i).getIdKey());
                            Log.d(TAG, "retrieveSubsFromDate = " + new Date(retrieveSubsFromDate) + " / startTime = " + new Date(lastUpdateTime));
                            if (retrieveSubsFromDate < lastUpdateTime) {
                                retrieveSubsFromDate = lastUpdateTime;
                            }
                        } else {
                            // In unread-only mode the database is not consulted and lastUpdateTime
                            // is the start date.
                            retrieveSubsFromDate = lastUpdateTime;
                        }

                        Log.d(TAG, "retrieveSubsFromDate = " + new Date(retrieveSubsFromDate) + " / elementCountLimit = " + messageCountLimit);

                        // The feed URL is percent-encoded before it is passed; the id key and
                        // title are passed as they are.
                        ArrayList<FeedElement> tmpFeedElems = feedlyClient.getFeedList(subscriptions.get(i).getIdKey(), subscriptions.get(i).getFeedTitle(), URLEncoder.encode(subscriptions.get(i).getFeedUrl()), retrieveSubsFromDate, messageCountLimit);

                        // The status is recorded before it is checked so getLastClientStatusCode
                        // reflects the latest attempt, including a failing one.
                        mLastStatusCode = feedlyClient.getLastStatusCode();
                        if (feedlyClient.getLastStatusCode() == 200) {
                            Log.d(TAG, "--> retrieved " + tmpFeedElems.size() + " elements");
                            newFeedElems.addAll(tmpFeedElems);
                        } else {
                            Log.d(TAG, "client error = " + mLastStatusCode);

                            // Only 401 and 403 trigger a token refresh; any other error status
                            // simply skips this subscription.
                            if ((mLastStatusCode == 401) || (mLastStatusCode == 403)) {
                                Log.d(TAG, "old accessToken present = " + (feedlyAccessToken != null));
                                // The new token is read back from the client whether or not the
                                // refresh reported success, and is only stored when it is
                                // non-null.
                                boolean rValue = feedlyClient.getRefreshedAccessTokenFromWeb();
                                feedlyAccessToken = feedlyClient.getAccessToken();
                                Log.d(TAG, "new accessToken present = " + (feedlyAccessToken != null) + " / " + rValue);
                                //store new accessToken
                                if (feedlyAccessToken != null) {
                                    ContentValues valuesToUpdate = new ContentValues();
                                    valuesToUpdate.put("_id", widgetId);
                                    valuesToUpdate.put("feedly_account_auth", feedlyAccessToken);
                                    // Persisting the refreshed token to the widget row keeps later
                                    // runs from starting with the rejected one.
                                    context.getContentResolver().update(accountUri, valuesToUpdate, null, null);
                                    System.out.println("store new token for : " + widgetId);
                                }

                                // Decrementing i makes the loop's i++ land on the same
                                // subscription again, so it is fetched once more with the new
                                // token.
                                if (retry == 0) {
                                    i--; //we retry with the new accessToken
                                }
                                retry++; //but only one time
                            }
                        }

                    } catch (Exception ex) {
                        // Caught per subscription, so one failing feed does not stop the remaining
                        // ones.
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Holds entries from every subscription that answered with 200, in subscription order.
        return newFeedElems;
    }

    /**
     * Retrieves the list of subscription the user subscribed to the webservice
     */
    public ArrayList<Subscription> getSubscriptionsFromWeb(Context context, int widgetId) {
        String feedlyAccessToken = null;
        String feedlyRefreshToken = null;

        //get feedly account auth
        Cursor cursor = null;
        try {

            Uri accountUri = AppWidgetDatabase.AppWidgets.CONTENT_URI;
            accountUri = accountUri.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();

            cursor = context.getContentResolver().query(accountUri, null, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                feedlyAccessToken = cursor.getString(cursor.getColumnIndex("feedly_account_auth"));
                feedlyRefreshToken = cursor.getString(cursor.getColumnIndex("feedly_account_refresh_token"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // no access token ? abort
        if (feedlyAccessToken == null) {
            Log.d(TAG, "Invalid Google reader account");
            // Null here, rather than an empty list, signals that the widget has no stored account.
            return null;
        }

        // The last argument is the OPML file path of the shared interface, which is not needed for
        // this provider.
        return getSubscriptionsFromExternalSource(context, widgetId, feedlyAccessToken, feedlyRefreshToken, null);
    }


    /**
     * Retrieves the list of subscription the user subscribed to the webservice
     */
    @Override
    public ArrayList<Subscription> getSubscriptionsFromExternalSource(Context context, int widgetId, String feedlyAccessToken, String feedlyRefreshToken, String opmlFilePath) {
        ArrayList<Subscription> subscriptions = null;

        //Get the client connection
        FeedlyClient feedlyClient = FeedlyClient.getInstance();
        feedlyClient.setAccessToken(feedlyAccessToken);
        feedlyClient.setRefreshToken(feedlyRefreshToken);

        try {
            // If the client call throws, subscriptions stays null and null is returned.
            subscriptions = feedlyClient.getSubscriptionsList(widgetId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriptions;
    }


    /**
     * Reports the status of the last feed request, or 0 if none has been made on this instance.
     */
    public int getLastClientStatusCode() {
        return mLastStatusCode;
    }

}

/*
 * Carries out widget actions on feed items: building a share intent, starring an item, and marking
 * one or all items as read or unread. The star and mark-as-read paths first read the widget's
 * settings row through the ContentResolver at the given widget URI. They then map local item keys
 * to the provider's external ids with FeedElementDbHelper and call the GoogleReaderClient or
 * FeedlyClient singleton after setting its auth. markAsRead starts one background thread per
 * selected provider. Each thread calls the remote service, updates the local rows and refreshes
 * the widget's list, and a single feedback message is posted back through a Handler.
 */
package org.elvivio.pure_news;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elvivio.pure_news.Scrollable.ScrollableListViewManager;
import org.elvivio.pure_news.customToast.BaseActivity;
import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;
import org.elvivio.pure_news.provider.feedly.FeedlyClient;
import org.elvivio.pure_news.provider.googlereader.GoogleReaderClient;

public class FeedAction extends BaseActivity {
	protected static final String TAG = "FeedAction";


    public FeedAction(Context ctx)
    {
        super(ctx);
    }



	/**
	 * Fills the share text resource as a MessageFormat pattern, with title as argument {0} and url
	 * as argument {1}. For a pattern like "{0}: {1}", title "News" and url "u" give "News: u". The
	 * intent carries that text plus a subject from another resource and is returned unstarted, so
	 * the caller decides how to launch it.
	 */
	public Intent getShareArticleIntent(Context ctx, String title, String url)
	{
	    String textToShare = MessageFormat.format(ctx
	            .getString(R.string.main_actions_share_text), title,
	            url);

	    // send as Text
	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.setType("text/plain");

	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx
	            .getString(R.string.main_actions_share_title));
	    sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

	    return sendIntent;
	}

    // star item as "favorite" in google reader
    public boolean star(Context ctx, Uri appWidgetUri, String itemKey)
    {
        // auth stays null when the query returns no row or throws, and the client is still given
        // that value below.
        String auth = null;
        // get google reader account auth info from db
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;

        try {
            c = cr.query(appWidgetUri, new String[] {
                "google_reader_account_auth",
            }, null, null, null);


            // Only the first row is read, and moveToFirst is false for an empty cursor.
            if (c != null && c.moveToFirst()) {
                auth = c
                        .getString(c
                                .getColumnIndex("google_reader_account_auth"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor whether or not the read threw.
            if (c != null) {
                c.close();
            }
        }

        GoogleReaderClient client = GoogleReaderClient.getInstance();
        client.setAuth(auth);
        boolean isMarked = false;

        // The widget's local key is turned into the service's own id, which is what the star
        // request sends, wrapped in a one-element array.
        String externalId = FeedElementDbHelper.getFeedElementExternalIdByKey(ctx, itemKey);
        Log.d(TAG, "star item = " + externalId);

        isMarked = client.star(new String[] {externalId});

        // The toast appears whatever the star result is; isMarked is only returned to the caller.
        Toast.makeText(ctx, ctx.getString(R.string.widget_toast_action_star), Toast.LENGTH_LONG).show();

        return isMarked;
    }



    /**
     * allElements selects every stored item of each provider instead of the single itemKey. With
     * unread set, the reverse mark is requested and no feedback message is shown. The method
     * returns right after starting the threads, so remote and local updates finish later, in no
     * fixed order across providers.
     */
    public void markAsRead(Context ctx, Uri appWidgetUri, boolean allElements, String itemKey, int providerId, boolean unread)
    {
        // get auth tokens
        String googleReaderAuth = null;
        String feedlyAuth = null;
        boolean isGoogleReaderEnable = false;
        boolean isOpmlEnable = false;
        boolean isFeedlyEnable = false;
        boolean showOnlyUnread = false;

        // Receives 0 to 3 ids for PROVIDER_ID_ALL, in the order Google Reader, OPML, Feedly;
        // otherwise it receives exactly providerId, which is used even if that provider's flag is
        // off.
        ArrayList<Integer> providersToMark = new ArrayList<Integer>();

        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;

        // get service info
        try {
            c = cr.query(appWidgetUri, new String[] {
                "google_reader_enable",
                "opml_enable",
                "feedly_enable",
                "google_reader_account_auth",
                "feedly_account_auth",
                "only_unread"
            }, null, null, null);

            // Flags are true only for a stored value of exactly 1. If the row is missing or the
            // query throws, every flag stays false and both auths stay null, so with
            // PROVIDER_ID_ALL no provider is chosen and nothing happens.
            if (c != null && c.moveToFirst()) {

                googleReaderAuth = c.getString(c.getColumnIndex("google_reader_account_auth"));
                feedlyAuth = c.getString(c.getColumnIndex("feedly_account_auth"));
                isGoogleReaderEnable = (c.getInt(c.getColumnIndex("google_reader_enable")) == 1 ? true : false);
                isOpmlEnable = (c.getInt(c.getColumnIndex("opml_enable")) == 1 ? true : false);
                isFeedlyEnable = (c.getInt(c.getColumnIndex("feedly_enable")) == 1 ? true : false);
                showOnlyUnread = (c.getInt(c.getColumnIndex("only_unread")) == 1 ? true : false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }



        // create list to mark as read ...
        if(providerId == AppWidgetDatabase.PROVIDER_ID_ALL)
        {
            // set items from providers (1 = google reader, 2 = opml, 3 = feedly) ...
            if (isGoogleReaderEnable) {
                providersToMark.add(AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER);
            }
            if (isOpmlEnable) {
                providersToMark.add(AppWidgetDatabase.PROVIDER_ID_OPML);
            }
            if (isFeedlyEnable) {
                providersToMark.add(AppWidgetDatabase.PROVIDER_ID_FEEDLY);
            }
        }
        else
        {
            // ... or only the given provider
            providersToMark.add(providerId);
        }



        // A final copy of the value read from the cursor, so the inner runnables can capture it.
        final boolean showOnlyUnreadFinal = showOnlyUnread;


        // new Handler() binds to the calling thread's Looper, so markAsRead must run on a thread
        // that has one; the worker threads post the message runnable back to it.
        Handler handler = new Handler();
        // one toast for the whole action, whichever provider thread gets there first
        final AtomicBoolean toastPosted = new AtomicBoolean(false);

        // Runs on the Handler's thread. For a single item in unread-only mode it goes through the
        // inherited showMessage with an "undo" label and a Bundle holding this call's arguments,
        // with the provider id stored as a long. Otherwise a plain long toast is shown.
        Runnable toastRunnable = new Runnable()
        {


            @Override
            public void run() {

                // Show toast message
                if(allElements)
                {
                    String markedAllText = ctx.getResources().getString(R.string.widget_toast_action_mark_all_as_read);
                    Toast.makeText(ctx, markedAllText, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // check if we show unread elements only
                    if(showOnlyUnreadFinal)
                    {
                        Bundle b = new Bundle();
                        b.putBoolean("mAllElements", allElements);
                        b.putString("mAppWidgetUri", appWidgetUri.toString());
                        b.putString("mItemKey", itemKey);
                        b.putLong("mProviderId", providerId);

                        String alreadyRead = ctx.getResources().getString(R.string.widget_toast_action_mark_as_read);
                        showMessage(alreadyRead, 0, "undo", b);
                    }
                    else
                    {
                        Toast.makeText(ctx, R.string.widget_toast_action_mark_as_read, Toast.LENGTH_LONG).show();
                    }
                }

                Log.d(TAG, "sending toast message...");

            }
        };




        // mark as read
        for(int curProvider : providersToMark)
        {

            // The widget's database id is looked up here, on the calling thread, once per
            // provider. If this lookup or the thread start throws, only that provider is skipped
            // and the loop goes on.
            try {
                // get appWidgetId
                int appWidgetId = AppWidgetDatabase.getWidgetDbId(ctx, appWidgetUri);

                // Each instance holds one provider's id and the auth values as fields.
                // allElements, itemKey, handler, toastPosted and toastRunnable are captured from
                // markAsRead and shared by every thread.
                class MarkAsReadRunnable implements Runnable {
                    final Context ctx;
                    final int appWidgetId;
                    final String googleReaderAuth;
                    final String feedlyAuth;
                    final int providerId;
                    final boolean unread;
                    final boolean showOnlyUnread;

                    public MarkAsReadRunnable(Context ctx, int appWidgetId, String googleReaderAuth, String feedlyAuth, int providerId, boolean unread, boolean showOnlyUnread) {
                        this.ctx = ctx;
                        this.appWidgetId = appWidgetId;
                        this.googleReaderAuth = googleReaderAuth;
                        this.feedlyAuth = feedlyAuth;
                        this.providerId = providerId;
                        this.unread = unread;
                        this.showOnlyUnread = showOnlyUnread;
                    }

                    public void run() {
                        try {


                            // build keys in string array (google reader and feedly)
                            String[] keys;
                            // With allElements, every stored external id for this provider is
                            // sent; otherwise only the one element's id, so keys has length 1.
                            if (allElements)
                            {
                                // get all item ids
                                keys = FeedElementDbHelper.getAllFeedElementExternalId(ctx, providerId);
                            }
                            else
                            {
                                // get one feed element id
                                String elementId = FeedElementDbHelper.getFeedElementExternalIdByKey(ctx, itemKey);
                                keys = new String[] { elementId };
                            }

                            // Each key is followed by " ,", so keys a and b log as "a ,b ,".
                            String log = "keys to mark for provider " + providerId + " = ";
                            for (String k : keys)
                            {
                                log += k + " ,";
                            }
                            Log.d(TAG, log);

                            // send mark as read request
                            if (keys.length > 0) {

                                // An empty key list skips the remote call, the local update and
                                // the refresh. compareAndSet lets only the first thread with keys
                                // post the message, and it is posted before the remote call
                                // returns, so it does not reflect the result.
                                if(!unread && toastPosted.compareAndSet(false, true))
                                {
                                    // show toast
                                    handler.post(toastRunnable);
                                }


                                // isMarked stays false for any other provider, such as OPML, which
                                // has no remote call here, yet the local update below still runs.
                                // Only the Feedly call receives the unread flag.
                                boolean isMarked = false;
                                if (providerId == AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER) {
                                    GoogleReaderClient client = GoogleReaderClient.getInstance();
                                    client.setAuth(googleReaderAuth);
                                    isMarked = client.markAsRead(keys);
                                } else if (providerId == AppWidgetDatabase.PROVIDER_ID_FEEDLY) {
                                    FeedlyClient client = FeedlyClient.getInstance();
                                    client.setAccessToken(feedlyAuth);
                                    isMarked = client.markAsRead(keys, unread);

                                }


                                if(!unread)
                                {
                                    Log.d(TAG, "mark as read items for provider "
                                            + providerId + " (result = " + isMarked
                                            + ")");
                                }
                                else
                                {
                                    Log.d(TAG, "mark as UNread items for provider "
                                            + providerId + " (result = " + isMarked
                                            + ")");
                                }


                                // set items as read in local db ...
                                if (allElements) {
                                    // With allElements, the local update covers the whole widget
                                    // by appWidgetId rather than this provider, so with several
                                    // providers each thread repeats it. The single-item path
                                    // passes unread so the row can be set either way.
                                    FeedElementDbHelper.setAllFeedElementAsRead(ctx, appWidgetId);
                                } else {
                                    FeedElementDbHelper.setFeedElementAsReadByKey(ctx, itemKey, appWidgetId, unread);
                                }
                                // ... and reload
                                ScrollableListViewManager.refreshListView(ctx, appWidgetId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // curProvider becomes the runnable's providerId, which inside run shadows the
                // method parameter of the same name.
                Runnable actionThread = new MarkAsReadRunnable(ctx, appWidgetId, googleReaderAuth, feedlyAuth, curProvider, unread, showOnlyUnreadFinal);

                // run thread
                new Thread(actionThread).start();


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


}

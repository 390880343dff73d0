/*
 * Receives the app's widget and action-list broadcasts, derives the widget uri from the intent's
 * data, then dispatches on the action. Refresh and configuration-end requests are forwarded to
 * UpdateService with the original data. The feeds, mark-as-read and star actions call FeedAction
 * with the derived widget uri. The derived uri is kept in instance fields set at the start of each
 * onReceive, and every branch after the trimming relies on that step having run first.
 */
package org.elvivio.pure_news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class WidgetRequestReceiver extends BroadcastReceiver {
    public final static String BROADCASTED_ACTION_REFRESH = "org.elvivio.pure_news.ACTION_REFRESH";
    public final static String BROADCASTED_ACTION_OPEN_EXTERNAL_APP = "org.elvivio.pure_news.BROADCASTED_ACTION_OPEN_EXTERNAL_APP";
    public final static String BROADCASTED_ACTION_SHOW_FIRST_MSG = "org.elvivio.pure_news.ACTION_SHOW_FIRST_MSG";
    public final static String BROADCASTED_ACTION_SHOW_PREV_MSG = "org.elvivio.pure_news.ACTION_SHOW_PREV_MSG";
    public final static String BROADCASTED_ACTION_SHOW_NEXT_MSG = "org.elvivio.pure_news.ACTION_SHOW_NEXT_MSG";
    public final static String BROADCASTED_ACTION_SHOW_NEXT_UNREAD_MSG = "org.elvivio.pure_news.ACTION_SHOW_NEXT_UNERAD_MSG";
    public final static String BROADCASTED_ACTION_FEEDS_ACTION = "org.elvivio.pure_news.ACTION_FEEDS_ACTION";

    public final static String BROADCASTED_ACTION_FEED_ACTION_MARK_AS_READ = "org.elvivio.pure_news.ACTION_FEED_ACTION_MARK_AS_READ";
    public final static String BROADCASTED_ACTION_FEED_ACTION_STAR = "org.elvivio.pure_news.ACTION_FEED_ACTION_STAR";

    public final static String EXTRA_BROADCASTED_ACTION_REFRESH_EMAIL_PROVIDER = "emailProvider";

    private final static String TAG = "WidgetRequestReceiver";

    private static final String[] PROJECTION_WIDGET_CONFIG_ON_CLICK = new String[] {
            "google_reader_account_email",
            "google_reader_account_password",
            "google_reader_account_auth" };

    private String uriStr;
    private String appWidgetUriStr;
    private Uri appWidgetUri;


    @Override
    public void onReceive(Context ctx, Intent intent) {
        String intentMsgIdKey = "";

        // Every intent must carry a data uri, because it is dereferenced here before any action is
        // checked.
        Log.d(TAG, "action : " + intent.getAction() + " / intentMsgIdKey : " + intentMsgIdKey + " / uri : "
                + intent.getData().toString());

        //a uri with an extra trailing segment is cut back to the widget uri
        uriStr = intent.getData().toString();
        if(uriStr.split("/").length == 5){
            appWidgetUriStr = uriStr;
        }else if(uriStr.split("/").length == 6){
            appWidgetUriStr = uriStr.substring(0, uriStr.lastIndexOf("/"));
        }else{
            appWidgetUriStr = null;
        }
        Log.d(TAG, "appWidgetUriStr : "+appWidgetUriStr);

        // appWidgetUri is assigned only when one of the two shapes matched.
        if(appWidgetUriStr != null){

            appWidgetUri = Uri.parse(appWidgetUriStr);

        }


        if (intent.getAction().equals(BROADCASTED_ACTION_REFRESH)) {
            final Intent update = new Intent(ctx, UpdateService.class);
            update.setAction(UpdateService.ACTION_FULL_REBUILD);
            // Forwards the untrimmed incoming data, not appWidgetUri.
            update.setData(intent.getData());
            ctx.startService(update);
            Log.d(TAG, "broadcast refresh request");
        }
        else if (intent.getAction().equals(BROADCASTED_ACTION_FEEDS_ACTION)) {
            // Passes no item key and PROVIDER_ID_ALL, unlike the single-item branch below, which
            // takes both from the extras.
            new FeedAction(ctx).markAsRead(ctx, appWidgetUri, true, null, AppWidgetDatabase.PROVIDER_ID_ALL, false);
        }
        else if (intent.getAction().equals(BROADCASTED_ACTION_FEED_ACTION_MARK_AS_READ)) {
            // itemKey and providerId come from the extras that MainActionsList puts on its
            // mark-as-read intent.
            new FeedAction(ctx).markAsRead(ctx, appWidgetUri, false, intent.getExtras().getString("itemKey"), intent.getExtras().getInt("providerId"), false);
        }
        else if (intent.getAction().equals(BROADCASTED_ACTION_FEED_ACTION_STAR)) {
            new FeedAction(ctx).star(ctx, appWidgetUri, intent.getExtras().getString("itemKey"));
        }
        else if (intent.getAction().equals(UpdateService.ACTION_CONFIGURATION_END)) {
            final Intent update = new Intent(ctx, UpdateService.class);
            // Keeps the incoming action, so UpdateService receives ACTION_CONFIGURATION_END
            // unchanged.
            update.setAction(intent.getAction());
            update.setData(intent.getData());
            ctx.startService(update);
        }
    }
}

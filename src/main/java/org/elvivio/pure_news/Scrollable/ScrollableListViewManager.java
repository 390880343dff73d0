/*
 * Connects each news app widget to a launcher-side scrollable list protocol on API levels below
 * 11, and handles clicks on list items. onAppWidgetReady reads the widget's display settings from
 * AppWidgetDatabase, then broadcasts a start intent that carries the list and item layouts, the
 * data query built by putProvider and the view-to-column mapping built by putMapping.
 * releaseListview and clearImageCache send close and cache-clear broadcasts, and
 * clearLauncherCache runs clear, release and ready in that order for every widget. onViewClick
 * reads the widget's click settings, opens the article or runs the configured right-side action,
 * marks the item read on a background thread, and ends in refreshListView, which picks its refresh
 * path by SDK version.
 */
package org.elvivio.pure_news.Scrollable;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.elvivio.Utils.UtilsSdkVersion;
import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.FeedAction;
import org.elvivio.pure_news.InternalViewerActivity;
import org.elvivio.pure_news.MainActions.MainActionsActivity;
import org.elvivio.pure_news.R;
import org.elvivio.pure_news.UpdateService;
import org.elvivio.pure_news.UtilsColor;
import org.elvivio.pure_news.WidgetRequestReceiver;
import org.elvivio.pure_news.external_apps.ConcreteExternalAppsFactory;
import org.elvivio.pure_news.external_apps.IExternalAppsFactory;
import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;
import org.elvivio.pure_news.provider.feedly.FeedlyClient;
import org.elvivio.pure_news.provider.googlereader.GoogleReaderClient;
import org.elvivio.pure_news.utils.GoogleMobilizer;

/**
 * Holds no instance state: every member is static, and each method takes the Context or Intent it
 * needs as a parameter.
 */
public class ScrollableListViewManager 
{
	private static final String TAG = "ScrollableListViewManager";
	private static final boolean FORCE_ISO_8859_1 = false;

	/**
	 * Columns read by onAppWidgetReady. Values are fetched with getColumnIndex by name, so the
	 * order here does not matter, but each name must exist in the widget table.
	 */
	private static final String[] PROJECTION_WIDGET_CONFIG_PREPARE_VIEW = 
    {
        "widget_header_text_color", 
        "text_size",
        "list_message_view_type"
    };
	/**
	 * Columns read by onViewClick. The trailing position numbers are informational only, since
	 * every read looks the column up by name with getColumnIndex.
	 */
	private static final String[] PROJECTION_WIDGET_CONFIG_ON_CLICK = 
    {
		"use_google_mobilizer",        // 0
		"viewer",                      // 1
		"google_reader_account_auth",  // 2
		"feedly_account_auth",         // 3
        "element_right_action",        // 4
        "google_reader_enable",        // 5
        "opml_enable",                 // 6
        "feedly_enable"                // 7
    };
	
	// ===========================================================
	// ==================== App Widget PRE-READY =================
	// ===========================================================
	public static void onAppWidgetReady(Context ctx, Intent intent)
	{
        // The whole launcher handshake runs only below API level 11. On newer levels this method
        // does nothing, and refreshListView uses ScrollableWidgetServiceHelper instead.
        if (UtilsSdkVersion.getInstance().getVersion() < 11)
        {
            if (intent == null) 
                return ;

            // -1 means no color was read. Any other value, including a successfully parsed color,
            // selects the black-text list layout below.
            int widgetHeaderTextColor = -1;
            int textSize = 0;
            // If the stored type matches neither the classic nor the compact constant, no item
            // layout extra is added to the broadcast.
            int listMessageViewType = 0;
            String dbText = null;
            
            // A missing extra yields AppWidgetManager.INVALID_APPWIDGET_ID, and the next check
            // only rejects negative ids.
            int appWidgetId = intent.getExtras().getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

            if (appWidgetId < 0)
            {
                Log.d(TAG, "Cannot get app widget id from ready intent");
                return ;
            }
            
            // Get db config
            Cursor cur = null;
            // The config row URI is the widgets CONTENT_URI with the id appended as a path
            // segment; for example, widget 42 gives CONTENT_URI/42.
            Uri appWidgetUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
            ContentResolver cr = ctx.getContentResolver();
            try
            {
                cur = cr.query(appWidgetUri, PROJECTION_WIDGET_CONFIG_PREPARE_VIEW, null, null, null);
    
                if (cur != null)
                {
                    // Only the first row is used; with no row, every setting keeps its default.
                    if (cur.moveToNext())
                    {
                        dbText = cur.getString(cur.getColumnIndex("widget_header_text_color"));
                        // If the hex conversion or the parse throws, the catch below leaves the
                        // color at -1 and the text size and view type at 0. The start broadcast
                        // still goes out, with the white-text layout and no item layout.
                        widgetHeaderTextColor = Integer.parseInt(UtilsColor.getIntStrFromHexStr(dbText));
                        
                        textSize = cur.getInt(cur.getColumnIndex("text_size"));
                        listMessageViewType = cur.getInt(cur.getColumnIndex("list_message_view_type"));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The cursor is closed on every path, including after an exception.
                if (cur != null)
                    cur.close();
            }

            // Start message for the launcher. The extras below tell it which view to fill, which
            // layouts to use and how to query and bind the data.
            Intent ssIntent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
            
            ssIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_layout_scrollable_list_altlauncher); // The ID of the ListView
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", ScrollableMessageProvider.MessageProviderColumns.attached_row_data.ordinal() ); // Index of column for dynamic VIEW intent
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", false); // We must notify on database change
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_POSITION", 0); // The position in the ListView to scroll to after opening and querying the database
            
            if (widgetHeaderTextColor != -1)
                ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_listview_for_black_txt); // The layoutid for the ListView
            else
                ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_listview_for_white_txt);
            
            // The individual list item layout
            if (listMessageViewType == AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_CLASSIC)
                ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_elem_scroll_type1);
            else if (listMessageViewType == AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_COMPACT)
                ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_elem_scroll_type2);

            // Setup Database Content Provider data
            putProvider(ssIntent, ScrollableMessageProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString());


            // Mapping between views in the list item layout and the appropriate db columns
            putMapping(ssIntent, textSize);
            // Works with the per-view clickable flags from putMapping; onViewClick then dispatches
            // on the EXTRA_VIEW_ID it gets back.
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", true);

            Log.d(TAG, "----- broadcast ACTION_SCROLL_WIDGET_START to Launcher");
            ctx.sendBroadcast(ssIntent);
        }
	}
	
	// ===========================================================
	// ==================== clearImageCache ======================
	// ===========================================================
	public static void clearImageCache(Context ctx, int appWidgetId)
	{
		// Unlike the other launcher broadcasts, this one is sent without an SDK version check.
		Intent ssIntent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLEAR_IMAGE_CACHE");
		
		ssIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		Log.d(TAG, "----- broadcast ACTION_SCROLL_WIDGET_CLEAR_IMAGE_CACHE to Launcher");
		ctx.sendBroadcast(ssIntent);
	}
	
    /**
     * Describes the query the launcher runs: the per-widget messages URI and
     * ScrollableMessageProvider.PROJECTION_APPWIDGETS. A null intent is ignored.
     */
    public static void putProvider(Intent ssIntent, String dataUri) 
    {
        if (ssIntent != null) 
        {
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION",
                    ScrollableMessageProvider.PROJECTION_APPWIDGETS);
            // The casts pick the String and String[] overloads of putExtra, so the keys exist with
            // null values, meaning no selection, arguments or sort order are requested.
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", (String) null);
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", (String[]) null);
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", (String) null);
        }
    }

    /**
     * Builds four parallel arrays. Slot k of each describes one view: the cursor column it binds,
     * a type code, the view id and whether it is clickable.
     */
    public static void putMapping(Intent ssIntent, int textSize) 
    {
        if (ssIntent != null) 
        {
            int i = 0;
            // Size 9 matches the nine slots filled below. Adding a view means growing all four
            // arrays together and keeping the indices aligned.
            int[] cursorIndices = new int[9];
            int[] viewTypes = new int[9];
            int[] viewIds = new int[9];
            boolean[] viewClickable = new boolean[9];
            
            
            
            // Column indices come from the MessageProviderColumns ordinals, so reordering that
            // enum changes which column each view receives.
            cursorIndices[i] = ScrollableMessageProvider.MessageProviderColumns.title.ordinal();
            viewTypes[i] = 104;
            viewIds[i] = R.id.widget_list_msg1_title;
            // Title clicks reach onViewClick, which opens the article just as a click on the
            // center view does.
            viewClickable[i] = true;
            i++;
            
            cursorIndices[i] = ScrollableMessageProvider.MessageProviderColumns.source.ordinal();
            viewTypes[i] = 104;
            viewIds[i] = R.id.widget_list_msg1_source;
            viewClickable[i] = false;
            i++;
            
            cursorIndices[i] = ScrollableMessageProvider.MessageProviderColumns.body.ordinal();
            viewTypes[i] = 104;
            viewIds[i] = R.id.widget_list_msg1_body;
            viewClickable[i] = false;
            i++;
            
            cursorIndices[i] = ScrollableMessageProvider.MessageProviderColumns.date.ordinal();
            viewTypes[i] = 104;
            viewIds[i] = R.id.widget_list_msg1_msg_date;
            viewClickable[i] = false;
            i++;
            
            cursorIndices[i] = ScrollableMessageProvider.MessageProviderColumns.feed_fav_icon.ordinal();
            viewTypes[i] = 102;
            viewIds[i] = R.id.widget_list_msg1_msg_type;
            viewClickable[i] = false;
            i++;
            
            cursorIndices[i] = ScrollableMessageProvider.MessageProviderColumns.feed_img.ordinal();
            viewTypes[i] = 103;
            viewIds[i] = R.id.widget_list_msg1_img;
            viewClickable[i] = false;
            i++;
            
            // Slots with cursor index -1 bind no column. Center and right are listed so their
            // clicks come back to onViewClick.
            cursorIndices[i] = -1;
            viewTypes[i] = 99;
            viewIds[i] = R.id.widget_list_msg1_center;
            viewClickable[i] = true;
            i++;
            
            cursorIndices[i] = -1;
            viewTypes[i] = 99;
            viewIds[i] = R.id.widget_list_msg1_right;
            viewClickable[i] = true;
            i++;
            
            // widget_list_msg1_img appears a second time here, with no column, type 99 and no
            // click.
            cursorIndices[i] = -1;
            viewTypes[i] = 99;
            viewIds[i] = R.id.widget_list_msg1_img;
            // i is not advanced after this ninth entry, because index 8 is the last slot.
            viewClickable[i] = false;


            
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
            ssIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
        }
    }
    
    /**
     * Tells the launcher to close a widget's list. It sends the same per-widget messages URI that
     * onAppWidgetReady passed through putProvider.
     */
    public static void releaseListview(Context ctx, Intent intent)
    {
        if (UtilsSdkVersion.getInstance().getVersion() < 11)
        {
            if (intent == null) 
                return ;
    
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId < 0)
            {
                Log.d(TAG, "Cannot get app widget id from ready intent");
                return ;
            }
        
            // Built exactly as in onAppWidgetReady, so the URI string matches the one the list was
            // started with.
            Uri dataUri = ScrollableMessageProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
        
            String dataUriStr = dataUri.toString();
        
            Intent closeWidgetIntent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
            closeWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            closeWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUriStr);
        
            Log.d(TAG, "----- broadcast ACTION_SCROLL_WIDGET_CLOSE to Launcher");
            ctx.sendBroadcast(closeWidgetIntent);
        }
    }
    	
	// ===========================================================
	// ==================== MESSAGES ON CLICK ====================
	// ===========================================================
	public static void onViewClick(Context ctx, Intent intent)
	{
		// EXTRA_ITEM_POS can arrive as a String row key or as an Integer position. Only the String
		// form sets itemKey, which every database lookup below uses; itemPosition is only logged.
		String itemKey = null;
		int itemPosition = -1;
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{ 
			Object obj = bundle.get("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
			if (obj != null)
			{
				// The runtime class of the extra decides how it is read; any other type leaves
				// both values at their defaults.
				@SuppressWarnings("rawtypes")
				Class c = obj.getClass();
				if (c.equals(String.class))
					itemKey = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
				else
				if (c.equals(Integer.class))
					itemPosition = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
				
				Log.d(TAG, "class = "+c.getName() + " / itemKey = "+ itemKey + " / itemPosition = " + itemPosition);
			}
		}
		int viewId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
		// This lookup defaults to 0, and the check below returns for 0 or negative ids.
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		Log.d(TAG, "appWidgetId = "+appWidgetId + " / itemKey = "+ itemKey + " / viewId = " + viewId);
		
		if (appWidgetId <= 0)
			return;

		Uri appWidgetUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();

		String urlKink = FeedElementDbHelper.getFeedElementUrlByKey(ctx, itemKey);
		String elementExternalId = FeedElementDbHelper.getFeedElementExternalIdByKey(ctx, itemKey);
		// The provider id later decides which remote client, if any, marks the item read.
		int elememtProviderId = FeedElementDbHelper.getFeedElementProviderByKey(ctx, itemKey);
		
		boolean useGoogleMobilizer = false;
		int viewer = 0;

		// get widget config
		String googleReaderProviderAuth = null;
		String feedlyProviderAuth = null;
		boolean googleReaderEnable = false;
		boolean feedlyEnable = false;
		boolean opmlEnable = false;
		// Used as the right-side action when no config row is found.
		int mElementRightAction = AppWidgetDatabase.AppWidgetsColumns.ELEMENT_RIGHT_ACTION_MARK_AS_READ;
		
		Cursor cur = null;
		ContentResolver cr = ctx.getContentResolver();
		
		try
		{
			// A missing row or a query exception leaves every provider disabled, so the validity
			// check below returns early.
			cur = cr.query(appWidgetUri, PROJECTION_WIDGET_CONFIG_ON_CLICK, null, null, null);
			
			if (cur != null)
			{
				if (cur.moveToFirst())
				{
					// use_google_mobilizer
					if (cur.getInt(cur.getColumnIndex("use_google_mobilizer")) == 1)
						useGoogleMobilizer = true;
					else
						useGoogleMobilizer = false;
					
					// viewer
					viewer = cur.getInt(cur.getColumnIndex("viewer"));
					
					// google_reader_enable
					if (cur.getInt(cur.getColumnIndex("google_reader_enable")) == 1)
						googleReaderEnable = true;
					else
						googleReaderEnable = false;
					
					// feedly_enable
					if (cur.getInt(cur.getColumnIndex("feedly_enable")) == 1)
						feedlyEnable = true;
					else
						feedlyEnable = false;
					
					// opml_enable
					if (cur.getInt(cur.getColumnIndex("opml_enable")) == 1)
						opmlEnable = true;
					else
						opmlEnable = false;
					
					// google_reader_account_auth
					googleReaderProviderAuth = cur.getString(cur.getColumnIndex("google_reader_account_auth"));
					
					// feedly_account_auth
					feedlyProviderAuth = cur.getString(cur.getColumnIndex("feedly_account_auth"));
					
					// element_right_action
					mElementRightAction = cur.getInt(cur.getColumnIndex("element_right_action"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		
		// One usable provider is enough. Google Reader and Feedly need both their flag and a
		// non-null auth value, while OPML needs only its flag. For example, feedly_enable = 1 with
		// a null feedly_account_auth, and the other two disabled, returns without action.
		boolean isValidProvider = false;
		if (googleReaderEnable && (googleReaderProviderAuth != null))
			isValidProvider = true;
		if (feedlyEnable && (feedlyProviderAuth != null))
			isValidProvider = true;
		if (opmlEnable)
			isValidProvider = true;
		
		// Items without an external id are rejected here, before either the open path or the
		// right-side path runs.
		if (!isValidProvider || elementExternalId == null)
		{
			Log.e(TAG, "invalid feed item or provider not enabled (provider id = "+elememtProviderId + " / elementExternalId = "+elementExternalId+")");
			return ;
		}
		
		// Center and title views open the article; the right view runs the configured action.
		if (viewId == R.id.widget_list_msg1_center
			|| viewId == R.id.widget_list_msg1_title)
		{
			// open activity link
			if (urlKink != null)
			{
				Intent i = null;
				
				// VIEWER_GOOGLE_READEER_APP matches none of these branches, so i stays null and
				// the error toast is shown. Any other viewer value goes to the external app
				// factory.
				if (viewer == AppWidgetDatabase.AppWidgetsColumns.VIEWER_WEB_BROWSER)
				{
					String finalUrl;
					if (useGoogleMobilizer)
					{
						// With mobilizer enabled, the article URL is rewritten by GoogleMobilizer
						// before being handed to the browser.
						GoogleMobilizer gMob = new GoogleMobilizer();
						finalUrl = gMob.getMobUrlFromUrl(urlKink);
					}
					else
						finalUrl = urlKink;
					Log.d(TAG, "urlKink    = "+finalUrl);
					
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(finalUrl));
				}
				else
				if (viewer == AppWidgetDatabase.AppWidgetsColumns.VIEWER_INTERNAL)
				{
					i = new Intent();
					i.setClassName(ctx.getPackageName(), InternalViewerActivity.class.getName());
					
					// Gives the internal viewer the same widget config URI as appWidgetUri, plus
					// the item key, so it can load the item.
					Uri dataUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
					i.setData(dataUri);
					i.putExtra("itemKey", itemKey);
				}
				else
				if (viewer != AppWidgetDatabase.AppWidgetsColumns.VIEWER_GOOGLE_READEER_APP && viewer != AppWidgetDatabase.AppWidgetsColumns.VIEWER_WEB_BROWSER)
				{
					// start this external app
					IExternalAppsFactory externalapp = new ConcreteExternalAppsFactory().getExternalApp(viewer);
					Intent externalAppIntent = externalapp.getOpenIntent(ctx);
					
					i = externalAppIntent;
				}
				
				if (i != null)
				{
					// Start Activity
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// FLAG_ACTIVITY_NEW_TASK, set just above, lets the start work when ctx is not
					// an Activity. Any failure to start shows the same error toast as a null
					// intent.
					try
					{
						ctx.startActivity(i);
					}
					catch (Exception e)
					{
						Toast.makeText(ctx, R.string.widget_toast_error_activity, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(ctx, R.string.widget_toast_error_activity, Toast.LENGTH_LONG).show();
				
				// Set as read (need to launch a thread)
				if (elementExternalId != null)
				{
					// Final copies let the anonymous Runnable capture these locals.
					final String f_googleReaderAuth = googleReaderProviderAuth;
					final String f_feedlyAuth = feedlyProviderAuth;
					final int f_providerId = elememtProviderId;
					final String f_elementExternalId = elementExternalId;
					final Context f_ctx = ctx;
					final String f_itemKey = itemKey;
					final int f_appWidgetId = appWidgetId;
					
					// Mark-as-read runs off the calling thread because it may make a network call.
					// It runs after the open attempt whether or not the activity started.
					final Runnable actionThread = new Runnable() 
					{
						public void run() 
						{
							Log.d(TAG, "mark as read item = "+f_elementExternalId);
							
							boolean result = false;
							
							// Only Google Reader and Feedly items call a remote client. For other
							// providers, such as OPML, result stays false, so the local row is not
							// marked read, but the list is still refreshed.
							if (f_providerId == AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER)
							{
								GoogleReaderClient gReader = GoogleReaderClient.getInstance();
								gReader.setAuth(f_googleReaderAuth);
								
								result = gReader.markAsRead(new String[]{f_elementExternalId});
							}
							else
							if (f_providerId == AppWidgetDatabase.PROVIDER_ID_FEEDLY)
							{
								FeedlyClient feedlyClient = FeedlyClient.getInstance();
								feedlyClient.setAccessToken(f_feedlyAuth);
								
								result = feedlyClient.markAsRead(new String[]{f_elementExternalId}, false);
							}

							// The local row is marked read only after the remote call reports
							// success.
							if (result)
								FeedElementDbHelper.setFeedElementAsReadByKey(f_ctx, f_itemKey, f_appWidgetId, false);
							
							// Refreshes the list in every case, so the widget shows whatever state
							// the database now holds.
							ScrollableListViewManager.refreshListView(f_ctx, f_appWidgetId);
						}
 					};
					(new Thread(actionThread)).start();
				}
				
			}
			else
			{
				// invalid URL
				Log.d(TAG, "invalid url link");
			}
		}
		else
		if (viewId == R.id.widget_list_msg1_right)
		{
			// right element
			if (mElementRightAction == AppWidgetDatabase.AppWidgetsColumns.ELEMENT_RIGHT_ACTION_OPEN_ACTION_PANEL)
			{
				// start menu activity
				Intent settingsIntent = new Intent();
				// Opens the action panel for this item with the widget config URI, the item key
				// and the provider id. An unknown right-action value falls through all branches
				// and does nothing.
				settingsIntent.setClassName(ctx.getPackageName(), MainActionsActivity.class.getName());
				settingsIntent.setData(appWidgetUri);
				settingsIntent.putExtra("itemKey", itemKey);
				settingsIntent.putExtra("providerId", elememtProviderId);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(settingsIntent);
			}
			else
			if (mElementRightAction == AppWidgetDatabase.AppWidgetsColumns.ELEMENT_RIGHT_ACTION_SHARE)
			{
				// share this link
				String articleTitle = FeedElementDbHelper.getFeedElementArticleTitleByKey(ctx, itemKey);
				String articleUrl = FeedElementDbHelper.getFeedElementUrlByKey(ctx, itemKey);
				
				FeedAction fActions = new FeedAction(ctx);
				// The share intent is started with FLAG_ACTIVITY_NEW_TASK, as in the open path,
				// but without a try/catch.
				Intent sharedIntent = fActions.getShareArticleIntent(ctx, articleTitle, articleUrl);
				sharedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ctx.startActivity(sharedIntent);
			}
			else
			if (mElementRightAction == AppWidgetDatabase.AppWidgetsColumns.ELEMENT_RIGHT_ACTION_MARK_AS_READ)
			{
				// mark as read
				Intent markasreadIntent = new Intent(ctx, WidgetRequestReceiver.class);
				// An explicit intent to WidgetRequestReceiver, so the mark-as-read request is
				// handled by that receiver rather than here.
				markasreadIntent.setAction("org.elvivio.pure_news.ACTION_FEED_ACTION_MARK_AS_READ");
				markasreadIntent.setData(appWidgetUri);
				markasreadIntent.putExtra("itemKey", itemKey);
				markasreadIntent.putExtra("providerId", elememtProviderId);

				ctx.sendBroadcast(markasreadIntent);
			}
			else
			if (mElementRightAction == AppWidgetDatabase.AppWidgetsColumns.ELEMENT_RIGHT_ACTION_STAR)
			{
				// star
				Intent starIntent = new Intent(ctx, WidgetRequestReceiver.class);
				// Same shape as the mark-as-read request; only the action string differs.
				starIntent.setAction("org.elvivio.pure_news.ACTION_FEED_ACTION_STAR");
				starIntent.setData(appWidgetUri);
				starIntent.putExtra("itemKey", itemKey);
				starIntent.putExtra("providerId", elememtProviderId);

				ctx.sendBroadcast(starIntent);
			}
		}
	}
	
	/**
	 * Below API 11, resets the launcher list for every widget. For each one it clears the image
	 * cache, closes the list and starts it again, so the new start follows the close.
	 */
	public static void clearLauncherCache(Context ctx)
	{
		if (UtilsSdkVersion.getInstance().getVersion() < 11)
		{
			// The same bare intent, holding only the widget id, serves both releaseListview and
			// onAppWidgetReady, which read just that extra.
			int[] widgetIds = UpdateService.getWidgetIdList(ctx);
			final int N = widgetIds.length;
			for (int i = 0; i < N; i++)
			{
				int appWidgetId = widgetIds[i];
				
				ScrollableListViewManager.clearImageCache(ctx, appWidgetId);
				
				// --- release list view ---
				Intent intent = new Intent();
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				ScrollableListViewManager.releaseListview(ctx, intent);
				
				// --- onAppWidgetReady ---
				ScrollableListViewManager.onAppWidgetReady(ctx, intent);
			}
		}
	}

    /**
     * Below API 11, notifies ScrollableMessageProvider of the change, because the start intent
     * disabled launcher requery. On newer levels it refreshes through
     * ScrollableWidgetServiceHelper. The mark-as-read thread in onViewClick also calls this.
     */
    public static void refreshListView(Context ctx, int appWidgetId)
    {
        Log.d(TAG, "[" + appWidgetId + "] refreshListView");
        
        if (UtilsSdkVersion.getInstance().getVersion() < 11)
            ScrollableMessageProvider.notifyDatabaseModification(appWidgetId);
        else
            ScrollableWidgetServiceHelper.getInstance().refresh(ctx, appWidgetId);
    }
}

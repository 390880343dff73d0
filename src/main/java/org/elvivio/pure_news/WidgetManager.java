/*
 * Static helpers that a widget provider delegates to, each taking the caller's log tag as a
 * parameter. onUpdate only starts UpdateService. buildUpdate assembles the RemoteViews for one
 * widget uri: it prepares the scrollable list service on SDK 11 and later, optionally regenerates
 * the skinned background, fills the layout and notifies the list provider. onReceive handles
 * widget deletion and the scroll-list host's actions, and returns whether it consumed the intent;
 * the package-specific click action registered by buildUpdate comes back through it.
 * filterWidgetSizes enables the 5x5 widget only on screens that are wide enough.
 */
package org.elvivio.pure_news;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import org.elvivio.Utils.UtilsSdkVersion;
import org.elvivio.WidgetSizesHider.WidgetSizeHiderActivity;
import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PneWidgetSkinManagerPropertiesSkm;
import org.elvivio.pure_news.Scrollable.ScrollableListViewManager;
import org.elvivio.pure_news.Scrollable.ScrollableMessageProvider;
import org.elvivio.pure_news.Scrollable.ScrollableWidgetServiceHelper;
import org.elvivio.pure_news.widgets_sizes.NewsList5x5AppWidget;

public class WidgetManager {
	private static final boolean LOG = true;
	
	/**
	 * TAG
	 */
	private static String TAG = "WidgetManager";
	
	/**
	 * Appended to the package name to form the click action that buildUpdate gives the scrollable
	 * list helper; onReceive matches the same composed string and routes it to onViewClick.
	 */
	public static String CLICK_ACTION_EXTENSION = ".SCROLLABLE_ITEM_CLICK";
	
    static String[] PROJECTION_APPWIDGETS = new String[] {
        "widget_land_height_ratio",
        "widget_land_width_ratio",
        "widget_port_height_ratio",
        "widget_port_width_ratio"
    };
	
	/**
	 * Starts the update service.
	 * @param TAG
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetIds
	 */
	public static void onUpdate(final String TAG, final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, Class<?> widgetClass) {
		
		// The manager and widget ids are not passed on; the service is started with a bare intent
		// that names only its class.
		Intent i = new Intent(context, UpdateService.class);
		context.startService(i);
		
	}
	
	/**
	 * Intercept intent, then filter it, returns false if this intent was not handled.
	 * @param TAG
	 * @param context
	 * @param intent
	 * @return
	 */
	public static boolean onReceive(final String TAG, final Context context, final Intent intent) {
		// Stays false for any action not matched below, which tells the caller to handle the
		// intent itself.
		boolean filter = false;
		
		final String action = intent.getAction();
		
		Log.d(TAG, "------------------"+ action);
		
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// A deletion without a valid id deletes nothing but is still reported as handled.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(TAG, context, new int[] { appWidgetId });
			}
			filter = true;
        // Intuitit intercept
        } else if(TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY")) {
    		//for sdk version under 11 only
    		if(UtilsSdkVersion.getInstance().getVersion() < 11){
    			// The ready action is acted on only below SDK 11; from 11 on, the list is set up
    			// in buildUpdate through ScrollableWidgetServiceHelper, yet the intent is consumed
    			// in either case.
    			ScrollableListViewManager.onAppWidgetReady(context, intent);
    		}
            filter = true;
        } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_FINISH")) {
            filter = true;
        } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")){
            filter = true;
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
			ScrollableListViewManager.onViewClick(context, intent);
            filter = true;
        } else if (action.equals(context.getPackageName()+CLICK_ACTION_EXTENSION)) {
        	
			// Clicks sent with the package click action take the same path as the host's
			// view-click action.
			ScrollableListViewManager.onViewClick(context, intent);
			
            filter = true;
            
        } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
            // String.valueOf turns a missing error extra into the text null instead of failing.
            if(LOG){Log.d(TAG, String.valueOf(intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE")));}
            filter = true;
        }
		
		
		return filter;
	}
	

	
	/**
	 * Called when our widget has been deleted.
	 * @param context
	 * @param appWidgetIds
	 */
	public static void onDeleted(final String TAG, final Context context, final int[] appWidgetIds) {
		// Remove the database entries of the deleted widgets.
		final ContentResolver resolver = context.getContentResolver();
				for (int appWidgetId : appWidgetIds) {
					if(LOG){Log.d(TAG, "Deleting appWidgetId=" + appWidgetId);}
					// Each id becomes a row uri under the widget table, so id 7 appends /7 to
					// CONTENT_URI, and only that row is deleted.
					final Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);

					resolver.delete(appWidgetUri, null, null);
	
				}
	}
	
	/**
	 * Build update for the requested appWidgetUri and push to the requesting
	 * widgetView.
	 * @param TAG
	 * @param context
	 * @param appWidgetUri
	 * @param updateImages
	 * @param width
	 * @param height
	 * @param widgetClass
	 * @return
	 */
	public static RemoteViews buildUpdate(final String TAG, final Context context, final Uri appWidgetUri, final boolean updateImages, final int width, final int height, Class<?> widgetClass) {
		if(LOG){Log.d(TAG, "Building widget update");}
		
		// The uri's last segment must be the numeric widget id; a non-numeric segment makes
		// parseInt throw NumberFormatException.
		final int appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		//for sdk version above or equal to 11 only
		if(UtilsSdkVersion.getInstance().getVersion() >= 11){
			// Registers the click action, so list taps come back to onReceive as packageName +
			// CLICK_ACTION_EXTENSION.
			ScrollableWidgetServiceHelper.getInstance().init(context, widgetClass, views, appWidgetId,(context.getPackageName()+CLICK_ACTION_EXTENSION));
		}

		if (updateImages) {
			if(LOG){Log.d(TAG, "regenerateBackground");}
			
			// The screen density is passed on so the background is generated at the device's pixel
			// scale.
			float scale = context.getResources().getDisplayMetrics().density;
			
			Log.d(TAG, "scale = "+scale);
			
			SkinHelper.generateNinePatchBackground(context, PneWidgetSkinManagerPropertiesSkm.getInstance(), appWidgetUri, appWidgetId, R.drawable.background, scale);
			// Replaced by fillLayout's background URI; a resource set first makes the launcher's
			// ImageView load that same URI again instead of keeping the old picture.
			views.setImageViewResource(R.id.widget_background, R.drawable.app_icon);
		}
		
		
		new WidgetLayoutFiller(context, views, appWidgetUri, false).fillLayout(0);
		boolean filledUp = true;
		
		
		if(!filledUp){
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
			rv.setTextViewText(R.id.loading, context.getResources().getString(R.string.widget_error));
			views = rv;
		}
		
		// Runs after the layout is filled, so the scrollable list provider learns that this
		// widget's data changed before the views are returned.
		ScrollableMessageProvider.notifyDatabaseModification(appWidgetId);
		
		return views;
	
	}
	
	public static void filterWidgetSizes(Context ctx) {

		Display display =((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		
		// getOrientation yields a rotation constant from 0 to 3, where the odd values are the
		// quarter turns.
		int rotation = display.getOrientation();
		
		int width = display.getWidth();
	

		// Example: rotation 1 with a display reported as 1024x600 gives a width of 600, which
		// meets the threshold below; a result of 599 would leave the widget off.
		if (rotation % 2 == 1) {
			//rotation is 270 or 90 (landscape)
			width = display.getHeight();
		
		}
		
		// Only enabling happens here; on narrower screens nothing is called, so the 5x5 widget
		// keeps whatever state it already had.
		if (width >= 600) {
			Class[] widgetClasses = {NewsList5x5AppWidget.class};
			
			WidgetSizeHiderActivity.enableWidgets(ctx, widgetClasses);
			
			Log.d(TAG, "filterWidgetSizes : enabled 5x5 ... (width = "+width+")");
			
		}
		else {
			Log.d(TAG, "filterWidgetSizes : do not enabled 5x5 ... (width = "+width+")");
		}
		
	}
	
}

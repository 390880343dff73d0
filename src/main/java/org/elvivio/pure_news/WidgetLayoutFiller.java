/*
 * Fills a widget header held in RemoteViews from that widget's settings row, read through the
 * content URI given to the constructor. fillLayout reads title text, header color, time format,
 * last-refresh time and button switches in a single query, keeping defaults when no row is
 * returned or reading fails. It then sets the title and the optional refresh time, and attaches
 * PendingIntents: reconfigure opens ConfigureActivity, while refresh and feeds-action broadcast to
 * WidgetRequestReceiver. Each intent carries the widget URI as data. Last, it points the
 * background image at a nine-patch URI looked up by the widget's database id.
 */
package org.elvivio.pure_news;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import org.elvivio.Utils.Utils;
import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PneWidgetSkinManagerPropertiesSkm;

// Fills the widget header layout: title, refresh time, buttons and background
public class WidgetLayoutFiller {

	private static final boolean LOGD = false;

	private static final String TAG = "LayoutFiller";

	/**
	 * Column names asked of the widget row; values are read by name through getColumnIndex, not by
	 * position.
	 */
	private static final String PROJECTION_APPWIDGETS[] = { "background",
			"main_text_color", "time_format",
			"date_format", "time_format",
			"date_format", "only_unread",
			"widget_header_text_color", "widget_header_text",
			"lastUpdated",
			"show_widget_header_refresh_time", "show_refresh_button",
			"show_feeds_action_button", };

	/**
	 * Filled in place by fillLayout; the caller owns these views and pushes them to the widget.
	 */
	private RemoteViews views;
	private Context ctx;
	private Uri appWidgetUri;

	/** Extras for widget options bundle */
	public static String EXTRA_PAGE_SCROLL_SIZE_IN_PORTRAIT = "page_scroll_size_in_portrait";
	public static String EXTRA_PAGE_SCROLL_SIZE_IN_LANDSCAPE = "page_scroll_size_in_landscape";

	// ===================================================================================================
	public WidgetLayoutFiller(Context ctx, RemoteViews rviews, Uri uri, boolean isInHppMode) {
		this.ctx = ctx;
		views = rviews;
		appWidgetUri = uri;
	}

	// ===================================================================================================

	@SuppressWarnings("deprecation")
	public boolean fillLayout(int messageNumber) {

		// Never changed below, so fillLayout returns false.
		boolean result = false;

		// Empty means no skin; useBackground is derived from it and passed along with it to
		// SkinHelper for every icon.
		String background = "";
		boolean useBackground = false;
		Cursor c = null;
		String timeFormat = "";
		// White, the layout's own title color, when the settings row cannot be read.
		String widgetHeaderTextColor = "-1";
		String widgetHeaderText = "";
		long lastUpdated = 0;
		boolean showWidgetHeaderRefreshTime = false;
		// Both buttons are shown by default when the row cannot be read, while the refresh time
		// stays hidden.
		boolean showRefreshButton = true;
		boolean showFeedsActionButton = true;

		ContentResolver contentResolver = ctx.getContentResolver();

		try {
			c = contentResolver.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);

			if ((c != null) && (c.moveToFirst())) {

				// Get widget settings
				// Skin
				background = c.getString(c.getColumnIndex("background"));
				// Assumes the background column holds a non-null string; a null there throws, and
				// the catch below leaves the rest of the values at their defaults.
				useBackground = !background.equals("");

				// Milliseconds since the epoch, as passed to new Date below; 0 means never
				// updated, and then the time is not shown.
				lastUpdated = c.getLong(c.getColumnIndex("lastUpdated"));

				// ---------------------------------
				// Header time format
				timeFormat = c.getString(c.getColumnIndex("time_format"));

				// Date format
				c.getString(c.getColumnIndex("date_format"));

				// ---------------------------------
				// Header text color
				widgetHeaderTextColor = c.getString(c
						.getColumnIndex("widget_header_text_color"));
				// Makes the stored color parseable by Integer.parseInt. For example, "0xFFFF0000"
				// loses its prefix, is parsed as hex 4294901760, and is cast to int -65536, giving
				// "-65536"; a value with no "0x" is kept as is.
				widgetHeaderTextColor = UtilsColor.getIntStrFromHexStr(widgetHeaderTextColor);

				// ---------------------------------
				// Show widget header refresh time
				showWidgetHeaderRefreshTime = (c.getInt(c
						.getColumnIndex("show_widget_header_refresh_time")) == 1) ? true
						: false;

				// ---------------------------------
				// showRefreshButton
				showRefreshButton = (c.getInt(c.getColumnIndex("show_refresh_button")) == 1) ? true
						: false;

				// ---------------------------------
				// showFeedsActionButton
				showFeedsActionButton = (c.getInt(c
						.getColumnIndex("show_feeds_action_button")) == 1) ? true : false;

				// ---------------------------------
				// Text
				widgetHeaderText = c.getString(c.getColumnIndex("widget_header_text"));
			}

		} catch (Exception e) {
			// Errors are only printed; the header is still drawn with whatever values were read
			// before the failure.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Get widget header
		views.setTextViewText(R.id.widget_title, widgetHeaderText);

		// Set header text color
		views.setTextColor(R.id.widget_title, Integer.parseInt(widgetHeaderTextColor));

		Log.d(TAG, "lastUpdated = " + lastUpdated);

		// Both conditions are needed: the setting must be on and a refresh must have happened.
		if ((showWidgetHeaderRefreshTime) && (lastUpdated > 0)) {
			Date lastUpdatedDate = new Date(lastUpdated);

			// get time string
			String timeStr = Utils.getTimeString(timeFormat, lastUpdatedDate).toString();

			views.setTextViewText(R.id.widget_last_update, timeStr);

			views.setTextColor(R.id.widget_last_update, Integer.parseInt(widgetHeaderTextColor));
			views.setViewVisibility(R.id.widget_last_update, View.VISIBLE);

		} else {
			views.setViewVisibility(R.id.widget_last_update, View.GONE);
		}

		// ================================================================================
		// Add listeners
		// ================================================================================
		//
		// Reconfigure button --> launch ConfigureActivity
		Intent appLauncherIntent = new Intent();
		// The data URI names the widget to reconfigure, and it also makes this PendingIntent
		// distinct from those of other widgets that share request code 0.
		appLauncherIntent.setClassName(ctx.getPackageName(), ConfigureActivity.class.getName());
		appLauncherIntent.setData(appWidgetUri);
		appLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so re-filling the
		// layout reuses it rather than stacking copies.
		PendingIntent appLauncherIntentPending = PendingIntent.getActivity(ctx, 0, appLauncherIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The icon bitmap is produced by SkinHelper from the widget's skin name and background
		// flag, so buttons follow the chosen skin.
		views.setImageViewBitmap(R.id.img_btn_reconfigure, SkinHelper.getIconBitmapFromRessourceId(ctx,
				PneWidgetSkinManagerPropertiesSkm.getInstance(), useBackground, background,
				R.drawable.ic_widget_reconfigure, false));
		views.setOnClickPendingIntent(R.id.layout_btn_reconfigure, appLauncherIntentPending);

		// -------------------
		// Add the refresh button

		if (showRefreshButton) {

			// The refresh and feeds-action intents go to the same receiver and differ only by
			// action; together with the widget URI, this keeps their PendingIntents apart.
			Intent refreshBtnIntent = new Intent();
			refreshBtnIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
			refreshBtnIntent.setAction(WidgetRequestReceiver.BROADCASTED_ACTION_REFRESH);
			refreshBtnIntent.setData(appWidgetUri);
			PendingIntent refreshBtnIntentPending = PendingIntent.getBroadcast(ctx, 0, refreshBtnIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			views.setImageViewBitmap(R.id.img_btn_refresh, SkinHelper.getIconBitmapFromRessourceId(ctx,
					PneWidgetSkinManagerPropertiesSkm.getInstance(), useBackground, background,
					R.drawable.ic_widget_refresh, false));

			views.setOnClickPendingIntent(R.id.layout_btn_refresh, refreshBtnIntentPending);
			views.setViewVisibility(R.id.layout_btn_refresh, View.VISIBLE);
		} else {
			// GONE removes the button's space from the header, unlike INVISIBLE.
			views.setViewVisibility(R.id.layout_btn_refresh, View.GONE);
		}

		// -------------------
		// Add the feeds action button
		if (showFeedsActionButton) {
			// Built like the refresh button but with BROADCASTED_ACTION_FEEDS_ACTION, so the
			// receiver can tell the two taps apart.
			Intent feedActionBtnIntent = new Intent();
			feedActionBtnIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());

			feedActionBtnIntent.setAction(WidgetRequestReceiver.BROADCASTED_ACTION_FEEDS_ACTION);
			feedActionBtnIntent.setData(appWidgetUri);

			PendingIntent feedActionBtnIntentPending = PendingIntent.getBroadcast(ctx, 0, feedActionBtnIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			views.setImageViewBitmap(R.id.img_btn_feeds, SkinHelper.getIconBitmapFromRessourceId(ctx,
					PneWidgetSkinManagerPropertiesSkm.getInstance(), useBackground, background,
					R.drawable.ic_widget_feed_action, false));

			views.setOnClickPendingIntent(R.id.layout_btn_feeds, feedActionBtnIntentPending);
			views.setViewVisibility(R.id.layout_btn_feeds, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.layout_btn_feeds, View.GONE);
		}

		// ================================================================================
		// Add the widget background image
		int widgetDbId = AppWidgetDatabase.getWidgetDbId(ctx, appWidgetUri);
		// The background image is looked up by the widget's database id, not by its URI, and
		// loaded from internal storage through the returned URI.
		Uri uri = SkinHelper.getNinePatchBitmapUriFromInternalMemory(ctx, widgetDbId);
		views.setImageViewUri(R.id.widget_background, uri);

		return result;
	}
}

/*
 * Connects a widget's scrolling list view to ScrollableWidgetService and reloads it later. init
 * puts the remote adapter and a click template onto the given RemoteViews for one widget id, and
 * the caller must still push those views to the widget. refresh looks up the widget's provider
 * class and asks every widget of that class to reload the list. A single lazily created instance
 * is shared through getInstance.
 */
package org.elvivio.pure_news.Scrollable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.elvivio.pure_news.R;

@SuppressLint("NewApi")
@TargetApi(11)
public class ScrollableWidgetServiceHelper{
	
	static ScrollableWidgetServiceHelper instance = null;
	
	public static ScrollableWidgetServiceHelper getInstance() {
		if(instance == null){
			instance = new ScrollableWidgetServiceHelper();
		}
		return instance;
	}
	
	public void init(Context ctx,Class<?> widgetClass, RemoteViews views,int appWidgetId,String clickAction){
		
		Intent sdk11ListViewFactoryIntent = new Intent(ctx, ScrollableWidgetService.class);
		sdk11ListViewFactoryIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		// Setting the data to the intent's own URI form makes intents for different widget ids
		// differ under Intent.filterEquals, which ignores extras. Without it, widgets could share
		// one factory.
		sdk11ListViewFactoryIntent.setData(Uri.parse(sdk11ListViewFactoryIntent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(appWidgetId,R.id.widget_layout_scrollable_list_sdk11, sdk11ListViewFactoryIntent);

		Intent onClickIntent = new Intent(ctx,widgetClass);
		onClickIntent.setAction(clickAction);
		onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));

	    // With request code 0, only the distinct data keeps each widget's PendingIntent separate;
	    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing one.
	    PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(ctx,0, onClickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	    // Row clicks complete this template and broadcast clickAction to widgetClass.
	    views.setPendingIntentTemplate(R.id.widget_layout_scrollable_list_sdk11, onClickPendingIntent);

	}
	
	@SuppressWarnings("deprecation")
	public void refresh(Context ctx,int appWidgetId){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		AppWidgetProviderInfo pInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		String widgetClassName = null;
		// A widget id the manager no longer knows returns early without notifying anything.
		if (pInfo != null)
		{
			widgetClassName = pInfo.provider.getClassName();
		}
		else
		{
			// A widget id the launcher no longer knows has no list to reload.
			return;
		}
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
	    ComponentName cn = new ComponentName(ctx, widgetClassName);

	    // Every widget of the same provider class is told to reload, not just appWidgetId.
	    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widget_layout_scrollable_list_sdk11);
		
	}
	
}

/*
 * App widget provider for the 320x200 list size. It forwards update, receive and delete callbacks
 * to WidgetManager under its own name string and class. The shared code does all the work.
 */
package org.elvivio.pure_news.widgets_sizes;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.elvivio.pure_news.WidgetManager;

public class NewsList4x2AppWidget extends AppWidgetProvider
{
	private static final boolean LOG = true;
	private static final String TAG = "NewsList4x2AppWidget";
	
	
	/**
	 * Size handed to WidgetManager.buildUpdate, twice the height of the 4x1 variant with the same
	 * width.
	 */
	private static final int WIDGET_HEIGHT = 200;
	private static final int WIDGET_WIDTH  = 320;
	
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    { 
    	WidgetManager.onUpdate("NewsList4x2AppWidget", context, appWidgetManager, appWidgetIds, NewsList4x2AppWidget.class);
   } 
    
    @Override
    public void onReceive(Context context, Intent intent) 
    { 
    	// Falls back to AppWidgetProvider's own intent dispatch only when WidgetManager.onReceive
    	// reports false; otherwise the intent is considered consumed.
    	if (WidgetManager.onReceive("NewsList4x2AppWidget", context, intent) == false)
			super.onReceive(context, intent);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
    	WidgetManager.onDeleted("NewsList4x2AppWidget", context, appWidgetIds);
    }
    
    /**
     * Static entry point that builds the RemoteViews for one instance URI, with shouldRedrawAll
     * passed through unchanged.
     */
    public static RemoteViews buildUpdate(Context context, Uri appWidgetUri, boolean shouldRedrawAll)
    {    	
    	return WidgetManager.buildUpdate("NewsList4x2AppWidget", context, appWidgetUri, shouldRedrawAll, WIDGET_WIDTH, WIDGET_HEIGHT, NewsList4x2AppWidget.class);
    }
}

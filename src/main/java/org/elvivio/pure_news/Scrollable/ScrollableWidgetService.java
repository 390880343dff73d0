/*
 * Hands the widget host a StackRemoteViewsFactory built with the application context and the
 * incoming intent carrying the widget id.
 */
package org.elvivio.pure_news.Scrollable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class ScrollableWidgetService extends RemoteViewsService {
	
	 @Override
	 public RemoteViewsFactory onGetViewFactory(Intent intent){
		 return new StackRemoteViewsFactory(this.getApplicationContext(),intent);
	 }
}

package org.elvivio.pure_news.external_apps;

import android.content.Context;
import android.content.Intent;

/**
 * IExternalAppsFactory
 * An outside app that can open the widget's items.
 */
public interface IExternalAppsFactory {

	/** The intent that opens the app, or null when it is not installed. */
	Intent getOpenIntent(Context ctx);
}

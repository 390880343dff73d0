package org.elvivio.pure_news.external_apps;

import android.content.Context;
import android.content.Intent;

/**
 * ConcreteExternalAppsFactory
 * The outside app for a viewer setting above 2 (3 = the Feedly app).
 */
public class ConcreteExternalAppsFactory {

	private static final String FEEDLY_PACKAGE = "com.devhd.feedly";

	/**
	 * Every viewer value gets the same Feedly intent.
	 */
	public IExternalAppsFactory getExternalApp(int viewer) {
		return new IExternalAppsFactory() {
			@Override
			public Intent getOpenIntent(Context ctx) {
				// Null when the package is not installed or has no launch activity.
				return ctx.getPackageManager().getLaunchIntentForPackage(FEEDLY_PACKAGE);
			}
		};
	}
}

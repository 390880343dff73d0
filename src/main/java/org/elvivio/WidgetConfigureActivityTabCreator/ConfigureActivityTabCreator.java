/*
 * Sets a TabHost tab's indicator by API level, using the plain title-and-drawable form below Donut
 * and otherwise a custom view inflated from the caller's layout and view ids.
 */
package org.elvivio.WidgetConfigureActivityTabCreator;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

import org.elvivio.widget_utils.UtilsSdkVersion;

public class ConfigureActivityTabCreator {
	public static void initTabIndicator(Context context, TabHost.TabSpec tab, View tabview, String title, int idDrawableOn, int idLayout, int idTvTabTitle, int idIvIcon)
	{
	    // Donut is API level 4, so level 3 takes the first branch, and levels 4 and up take the
	    // custom view.
	    if(UtilsSdkVersion.getInstance().getVersion()<android.os.Build.VERSION_CODES.DONUT)
	    {
	    	ConfigureActivityTabCreator15.initTabView(context, tab, title, idDrawableOn);
	    }
	    else
	    {
	    	ConfigureActivityTabCreator16.initTabView(context, tab, tabview, title, idDrawableOn, idLayout, idTvTabTitle, idIvIcon);
	    }
	}
}

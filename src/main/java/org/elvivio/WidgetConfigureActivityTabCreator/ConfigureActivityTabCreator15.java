/*
 * Sets a tab indicator from the title plus a drawable resource, or from the title alone when the
 * image flag is off.
 */
package org.elvivio.WidgetConfigureActivityTabCreator;

import android.content.Context;
import android.widget.TabHost;

public class ConfigureActivityTabCreator15 {
	static final private boolean ENABLED_TABS_IMAGES = true;

	static void initTabView(Context context, TabHost.TabSpec tab, String title, int idDrawableOn)
	{
		if(ENABLED_TABS_IMAGES)
			tab.setIndicator(title, context.getResources().getDrawable(idDrawableOn));
		else
			tab.setIndicator(title);
	}

}

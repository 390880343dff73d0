/*
 * Builds a tab indicator by inflating the caller's layout with no parent, then writing the title
 * into its TextView and, when the image flag is on, the drawable into its ImageView.
 */
package org.elvivio.WidgetConfigureActivityTabCreator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class ConfigureActivityTabCreator16 {
	static final private boolean ENABLED_TABS_IMAGES = true;

	static void initTabView(Context context, TabHost.TabSpec tab, View tabview, String title, int idDrawableOn, int idLayout, int idTvTabTitle, int idIvIcon)
	{
		View tabview2 = LayoutInflater.from(context).inflate(idLayout, null);
		// idLayout must contain a TextView with idTvTabTitle and an ImageView with idIvIcon, or
		// the casts fail or a null lookup throws on setText or setImageResource.
		TextView tv = (TextView) tabview2.findViewById(idTvTabTitle);
		tv.setText(title);
		if(ENABLED_TABS_IMAGES)
		{
			ImageView iv = (ImageView) tabview2.findViewById(idIvIcon);
			iv.setImageResource(idDrawableOn);
		}
		tab.setIndicator(tabview2);
	}

}

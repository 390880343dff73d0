/*
 * Builds bitmap decode options that request ARGB_8888 pixels and leave density scaling at its
 * defaults.
 */
package org.elvivio.WidgetSkinsManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class NativeResolutionOptionGetterAndroidLvl3
{
	public static BitmapFactory.Options get()
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		return(opt);
	}	
}

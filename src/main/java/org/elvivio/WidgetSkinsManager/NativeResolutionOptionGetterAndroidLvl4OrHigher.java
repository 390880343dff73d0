/*
 * Builds bitmap decode options that request ARGB_8888 pixels with density scaling turned off, so
 * decoded bitmaps keep the pixel size stored in the file.
 */
package org.elvivio.WidgetSkinsManager;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

@SuppressLint("NewApi")
public class NativeResolutionOptionGetterAndroidLvl4OrHigher
{
	public static BitmapFactory.Options get()
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Setting both densities to the same default value as well means no scale factor can arise
		// between source and target.
		opt.inScaled = false;
		opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		opt.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		
		return(opt);
	}
}

package org.elvivio.widget_utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class UtilsColorizeBitmap
{
	/**
	 * Return a new bitmap colorized with color color
	 */
	public static Bitmap get(Bitmap source, int color)
	{
		int srcW = source.getWidth();
		int srcH = source.getHeight();
		// The target is always ARGB_8888 with the source size, whatever the source config.
		Bitmap target = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// SRC_ATOP paints the color only where the source has pixels, keeping its transparency.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		// Unsigned shift: the alpha byte as 0-255, e.g. 255 for an opaque color.
		paint.setAlpha(color >>> 24);

		canvas.drawBitmap(source, 0, 0, paint);

		return target;
	}
}

package org.elvivio.WidgetSkinsManager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import org.elvivio.Utils.UtilsSdkVersion;

/**
 * Draws widget backgrounds and icons from the installed skins (or the built-in art) and keeps
 * each widget's background as a PNG in internal storage, served through the ".skins" provider.
 */
public class SkinHelper
{
	private static final String TAG = "SkinHelper";

	private static final String BACKGROUND_FILE_PREFIX = "widget_background_";

	// max of the skm_modifier transparency SeekBar: 0 is opaque, 100 fully transparent
	private static final int TRANSPARENCY_MAX = 100;

	/**
	 * Renders the widget row's skin at the widget's size, scaled by the current orientation's
	 * ratios, and saves it as this widget's background file.
	 */
	public static void generateNinePatchBackground(Context ctx, ISkinAppProperties props, Uri appWidgetUri, int appWidgetId, int defaultResId, float scale)
	{
		SkinData skin = new SkinData(ctx, appWidgetUri, false);

		// The ratio columns are per orientation, e.g. "widget_land_width_ratio".
		String orientation = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port";
		float widthRatio = 1.0f;
		float heightRatio = 1.0f;

		Cursor c = ctx.getContentResolver().query(appWidgetUri, new String[] { "widget_" + orientation + "_width_ratio", "widget_" + orientation + "_height_ratio" }, null, null, null);
		try
		{
			// Both ratios stay 1.0 when the row is missing.
			if(c != null && c.moveToFirst())
			{
				widthRatio = c.getFloat(0);
				heightRatio = c.getFloat(1);
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}

		AppWidgetProviderInfo info = AppWidgetManager.getInstance(ctx).getAppWidgetInfo(appWidgetId);

		// The target size is the provider's minimum size times the ratio. For example, minWidth
		// 294 with ratio 0.5 gives 147.
		Bitmap background = drawBackground(ctx, props, !skin.isInternal(), skin.getShortName(), (int) (info.minWidth * widthRatio), (int) (info.minHeight * heightRatio),
											defaultResId, true, skin.getTransparency(), skin.getNinePatchChunckByte(), scale);
		try
		{
			// One file per widget id; MODE_PRIVATE overwrites the earlier background.
			// getNinePatchBitmapUriFromInternalMemory rebuilds the same name, so prefix and
			// extension must match in both places.
			FileOutputStream out = ctx.openFileOutput(BACKGROUND_FILE_PREFIX + appWidgetId + ".png", Context.MODE_PRIVATE);
			background.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch(IOException e)
		{
			Log.d(TAG, "impossible to save background of widget " + appWidgetId);
			e.printStackTrace();
		}
	}

	public static Uri getNinePatchBitmapUriFromInternalMemory(Context ctx, int widgetDbId)
	{
		// The uri is the ".skins" authority followed by the file's absolute path.
		return Uri.parse("content://" + ctx.getPackageName() + ".skins" + ctx.getFileStreamPath(BACKGROUND_FILE_PREFIX + widgetDbId + ".png").getAbsolutePath());
	}

	/**
	 * The skin's own icon (a file named after the resource entry in the skin's folder) when there
	 * is one, else the resource's bitmap. The last flag is not used.
	 */
	public static Bitmap getIconBitmapFromRessourceId(Context ctx, ISkinAppProperties props, boolean useSkin, String skinName, int resId, boolean unused)
	{
		if(useSkin)
		{
			Bitmap icon = BitmapFactory.decodeFile(getSkinPath(ctx, props) + skinName + "/" + ctx.getResources().getResourceEntryName(resId) + ".png", getDecodeOptions());
			if(icon != null)
				return icon;
		}
		return BitmapFactory.decodeResource(ctx.getResources(), resId);
	}

	/**
	 * A skin picture, or the built-in background, at width x height, opaque and stretched whole.
	 * The last flag is not used.
	 */
	public static Bitmap getBackgroundBitmap(Context ctx, ISkinAppProperties props, boolean useSkin, String skinName, int width, int height, int defaultResId, boolean filter, boolean unused)
	{
		return drawBackground(ctx, props, useSkin, skinName, width, height, defaultResId, filter, 0, null, 1.0f);
	}

	/**
	 * A skin background, or the built-in one, at width x height with the given transparency, drawn
	 * as a nine patch when a chunk is given.
	 */
	public static Bitmap getBackgroundBitmap(Context ctx, ISkinAppProperties props, boolean useSkin, String skinName, int width, int height, int defaultResId, boolean filter, int transparency, byte[] npc)
	{
		return drawBackground(ctx, props, useSkin, skinName, width, height, defaultResId, filter, transparency, npc, 1.0f);
	}

	/**
	 * Skin pictures are decoded at their stored (mdpi) size; the target's density is the screen
	 * scale, so a nine patch's borders are drawn scaled by it and keep their size on screen.
	 */
	private static Bitmap drawBackground(Context ctx, ISkinAppProperties props, boolean useSkin, String skinName, int width, int height, int defaultResId, boolean filter, int transparency, byte[] npc, float scale)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// DENSITY_DEFAULT is 160, so scale 1.5 gives a 240 density.
		bitmap.setDensity(Math.round(DisplayMetrics.DENSITY_DEFAULT * scale));
		Canvas canvas = new Canvas(bitmap);
		// Integer math: transparency 0 gives alpha 255, 50 gives 128, and 100 gives 0.
		canvas.saveLayerAlpha(0, 0, width, height, 255 - transparency * 255 / TRANSPARENCY_MAX);

		Bitmap skin = useSkin ? BitmapFactory.decodeFile(getSkinPath(ctx, props) + skinName + ".png", getDecodeOptions()) : null;
		if(skin != null)
		{
			Paint paint = new Paint();
			paint.setFilterBitmap(filter);
			Rect dest = new Rect(0, 0, width, height);

			if(npc != null)
				new NinePatch(skin, npc, null).draw(canvas, dest, paint);
			else
				canvas.drawBitmap(skin, null, dest, paint);
		}
		else
		{
			Drawable drawable = ctx.getResources().getDrawable(defaultResId);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}

		// Blends the layer into the bitmap at the alpha set above.
		canvas.restore();
		return bitmap;
	}

	/** The backgrounds folder (ends with "/"). */
	private static String getSkinPath(Context ctx, ISkinAppProperties props)
	{
		return new SkinManager(ctx, props).getSkinPathOnSd(ctx, SkinManager.SkinType.BACKGROUND);
	}

	private static BitmapFactory.Options getDecodeOptions()
	{
		if(UtilsSdkVersion.getInstance().getVersion() >= 4)
			return NativeResolutionOptionGetterAndroidLvl4OrHigher.get();
		else
			return NativeResolutionOptionGetterAndroidLvl3.get();
	}
}

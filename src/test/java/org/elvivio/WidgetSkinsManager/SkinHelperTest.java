/*
 * Robolectric tests, with native graphics, of the widget background and of skinned icons.
 * placeWidget registers a bound 320x200 widget and inserts its database row. generateAndOpen then
 * builds the background and decodes it back through the skins provider URI. Expected sizes are the
 * widget's minimum size times the row's ratios for the current orientation. Colours are compared
 * with assertColor, which allows a small difference per channel.
 */
package org.elvivio.WidgetSkinsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.elvivio.WidgetSkinsManagerParams.PneWidgetSkinManagerPropertiesSkm;
import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The widget background as WidgetManager.buildUpdate generates it and WidgetLayoutFiller hands it
 * to the launcher (by URI through the .skins provider), and the skinned icons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinHelperTest
{
	/**
	 * Colours of the skin that writeSkin draws: a border ring around a 10x10 centre, expected at
	 * the output's corners and middle.
	 */
	private static final int SKIN_BORDER = 0xFF2060A0;
	private static final int SKIN_CENTER = 0xFFE0C040;

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ISkinAppProperties props = PneWidgetSkinManagerPropertiesSkm.getInstance();
	/**
	 * Backgrounds named by the widget row are found in this folder: the test writes blue.png here
	 * and expects it to be used.
	 */
	private final String skinFolder = Environment.getExternalStorageDirectory() + "/.org.elvivio.pure_news/skins_v2//backgrounds/";

	@Test
	public void defaultBackgroundAtWidgetSizeOpensThroughProvider() throws Exception
	{
		// Portrait ratios 1.5 and 0.5 on the 320x200 widget give 480x100.
		Uri widgetUri = placeWidget(7, "", 0, null, 1.5f, 0.5f);

		Bitmap portrait = generateAndOpen(widgetUri, 7);
		assertEquals(480, portrait.getWidth());
		assertEquals(100, portrait.getHeight());
		int expected = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.background).getPixel(2, 2);
		// Pixel (2,2) of the default drawable gives its colour, compared at the centre (240,50).
		assertColor(expected, portrait.getPixel(240, 50));

		// landscape uses the land ratios (1.0 here)
		RuntimeEnvironment.setQualifiers("+land");
		Bitmap landscape = generateAndOpen(widgetUri, 7);
		assertEquals(320, landscape.getWidth());
		assertEquals(200, landscape.getHeight());
	}

	@Test
	public void skinBackgroundWithTransparencyOrDefaultWhenFileMissing() throws Exception
	{
		// Written before the row is inserted, so generation finds the file.
		writeSkin(skinFolder + "blue.png");
		// 50 of 100 transparency
		Uri widgetUri = placeWidget(8, "blue", 50, chunk(), 1.0f, 1.0f);

		Bitmap bg = generateAndOpen(widgetUri, 8);
		assertEquals(320, bg.getWidth());
		// corners keep the skin's border, the middle stretches its center
		assertColor(0x80FFFFFF & SKIN_BORDER, bg.getPixel(3, 3));
		assertColor(0x80FFFFFF & SKIN_BORDER, bg.getPixel(316, 196));
		// (40,40) is past the border, in the stretched centre.
		assertColor(0x80FFFFFF & SKIN_CENTER, bg.getPixel(40, 40));

		// No file exists for "absent", so generation falls back to the default drawable.
		Uri missing = placeWidget(9, "absent", 0, null, 1.0f, 1.0f);
		int expected = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.background).getPixel(2, 2);
		assertColor(expected, generateAndOpen(missing, 9).getPixel(160, 100));
	}

	@Test
	public void iconFromSkinFolderElseResource() throws Exception
	{
		Bitmap resource = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_widget_refresh);
		// No icon file exists yet, so the resource bitmap is returned.
		assertTrue(resource.sameAs(SkinHelper.getIconBitmapFromRessourceId(ctx, props, true, "blue", R.drawable.ic_widget_refresh, false)));

		// The icon file is named after the resource's entry name, in a subfolder named after the
		// skin.
		writeSkin(skinFolder + "blue/ic_widget_refresh.png");
		Bitmap skinned = SkinHelper.getIconBitmapFromRessourceId(ctx, props, true, "blue", R.drawable.ic_widget_refresh, false);
		// 30 wide, so the file's bitmap was used rather than the resource.
		assertEquals(30, skinned.getWidth());
		assertColor(SKIN_CENTER, skinned.getPixel(15, 15));
		// no skin selected: the resource even though the folder has the file
		assertTrue(resource.sameAs(SkinHelper.getIconBitmapFromRessourceId(ctx, props, false, "blue", R.drawable.ic_widget_refresh, false)));
	}

	/** The launcher's part: a bound 320x200 widget; the configure screen's part: its row. */
	private Uri placeWidget(int id, String skin, int transparency, byte[] npc, float portWidth, float portHeight)
	{
		// The shadow's bound widget gives its minimum size, from which the background size is
		// derived.
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(ctx, "org.elvivio.pure_news.widgets_sizes.NewsList4x2AppWidget");
		info.minWidth = 320;
		info.minHeight = 200;
		shadowOf(AppWidgetManager.getInstance(ctx)).addBoundWidget(id, info);

		// Keys are the widget table's column names; the nine-patch chunk is null when no skin is
		// given.
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("background", skin);
		values.put("background_transparency", transparency);
		values.put("background_nine_patch_chunck", npc);
		values.put("widget_port_width_ratio", portWidth);
		values.put("widget_port_height_ratio", portHeight);
		values.put("widget_land_width_ratio", 1.0f);
		values.put("widget_land_height_ratio", 1.0f);
		ctx.getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);
		// The row's URI is the content URI plus the id, for example .../7.
		return Uri.withAppendedPath(AppWidgetDatabase.AppWidgets.CONTENT_URI, "" + id);
	}

	/** As WidgetManager.buildUpdate, then WidgetLayoutFiller's URI, read as the launcher does. */
	private Bitmap generateAndOpen(Uri widgetUri, int id) throws Exception
	{
		// The density from the display metrics is passed through to the generator.
		SkinHelper.generateNinePatchBackground(ctx, props, widgetUri, id, R.drawable.background, ctx.getResources().getDisplayMetrics().density);
		Uri uri = SkinHelper.getNinePatchBitmapUriFromInternalMemory(ctx, id);
		// The file must be served by the skins provider, as it would be to the launcher.
		assertEquals("org.elvivio.pure_news.skins", uri.getAuthority());
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}

	/** A 30x30 skin: border colour around a 10x10 center. */
	private static void writeSkin(String path) throws Exception
	{
		// Border colour everywhere, then the centre square at x and y 10 to 19.
		Bitmap skin = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		skin.eraseColor(SKIN_BORDER);
		for(int x = 10; x < 20; x++)
			for(int y = 10; y < 20; y++)
				skin.setPixel(x, y, SKIN_CENTER);
		// Creates the skin folder, or the skin's icon subfolder, if missing.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		skin.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A nine-patch chunk (Res_png_9patch, device order) stretching the skin's middle ten pixels. */
	private static byte[] chunk()
	{
		ByteBuffer b = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
		b.put((byte) 1).put((byte) 2).put((byte) 2).put((byte) 9);
		b.position(32);
		b.putInt(10).putInt(20).putInt(10).putInt(20);
		for(int i = 0; i < 9; i++)
			b.putInt(1);
		// allocate zero-fills, so positions not written stay zero in the returned array.
		return b.array();
	}

	private static void assertColor(int expected, int actual)
	{
		// Compares each of the four 8-bit channels (shifts 0, 8, 16 and 24) and allows a
		// difference of up to 2 for scaling and compression rounding; 0x80 against 0x7F passes.
		for(int shift = 0; shift < 32; shift += 8)
			assertTrue(String.format("expected %08x, got %08x", expected, actual), Math.abs(((expected >>> shift) & 0xFF) - ((actual >>> shift) & 0xFF)) <= 2);
	}
}

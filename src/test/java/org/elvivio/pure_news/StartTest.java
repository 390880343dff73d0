package org.elvivio.pure_news;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher places a widget (4x2, or -Dwidget.size=4x1..5x5) and opens the
 * configure screen; its picture goes to target/configure.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void start() throws Exception {
		// Default 4x2 when -Dwidget.size is not given.
		String size = System.getProperty("widget.size", "4x2");
		// 5x5 is offered on wide screens only (WidgetManager.filterWidgetSizes enables it there)
		Host.context().getPackageManager().setComponentEnabledSetting(Host.provider(size),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		int appWidgetId = Host.placeWidget(size);
		Activity configure = Host.openConfigure(appWidgetId).get();

		// The decor view is measured and laid out at 480x800 so it draws at that size.
		View screen = configure.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// Relative to the working directory. FileOutputStream does not create target/, so it must
		// exist.
		File png = new File("target/configure.png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertTrue(png.length() > 0);
	}
}

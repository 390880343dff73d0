/*
 * Drives the widget configure screen the way a launcher and a user would, through Host: a widget
 * is placed and its configure activity opened, then views are set and the save or back action is
 * triggered. Each test then checks the widget's provider row and, after Host.runServices, the
 * drawn widget view. Saved values are read back from the row by its column names, and reopening
 * the screen checks that they are shown again. The OPML test also goes through the file browser
 * and the subscription selector and checks the subscriptions table.
 */
package org.elvivio.pure_news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.elvivio.pure_news.newsManagement.SubscriptionSelectorActivity;
import org.elvivio.pure_news.prefs.PrefsHasReadInfoPanel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigureActivityTest {

	/** The info screen that the first configure opens has been read (SystemTabTest covers it). */
	@Before
	public void infoPanelRead() {
		// The flag is committed before any test opens the configure screen, so the screen opens
		// directly.
		PrefsHasReadInfoPanel prefs = new PrefsHasReadInfoPanel(Host.context());
		prefs.setHasReadInfoPanel(true);
		prefs.commit();
	}

	@Test
	public void placingEachSizeOpensConfigureWithANewRowAndBackCancels() throws Exception {
		// the app enables the 5x5 size on wide screens (WidgetManager.filterWidgetSizes)
		Host.context().getPackageManager().setComponentEnabledSetting(Host.provider("5x5"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		// Each provider size must give the same fresh row defaults and the same cancel behaviour.
		for (String size : new String[] { "4x1", "4x2", "4x3", "4x4", "5x5" }) {
			int id = Host.placeWidget(size);
			// Opening the configure screen inserts the widget's row, which row(id) then reads.
			Activity configure = Host.openConfigure(id).get();
			assertTrue(configure instanceof ConfigureActivity);

			Cursor c = row(id);
			// A new row starts unconfigured and holds defaults: a time format, a header color
			// string and positive search and message limits.
			assertEquals(0, c.getInt(c.getColumnIndex("configured")));
			assertEquals("kk:mm", c.getString(c.getColumnIndex("time_format")));
			assertEquals("0xFFFFFFFF", c.getString(c.getColumnIndex("widget_header_text_color")));
			assertTrue(c.getFloat(c.getColumnIndex("search_days")) > 0);
			assertTrue(c.getInt(c.getColumnIndex("message_count_limit")) > 0);
			c.close();

			// Back must finish with RESULT_CANCELED and still return the widget id, since a
			// launcher removes a widget whose configure step is cancelled.
			configure.onBackPressed();
			assertTrue(configure.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
			assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
	}

	@Test
	public void saveStoresRawValuesAndTheWidgetIsDrawnWithThem() throws Exception {
		int id = Host.placeWidget("4x2");
		Activity configure = Host.openConfigure(id).get();
		((Spinner) configure.findViewById(R.id.conf_spinner_widget_header_text_color)).setSelection(4);
		((CheckBox) configure.findViewById(R.id.conf_show_only_unread)).setChecked(true);
		((EditText) configure.findViewById(R.id.conf_widget_title)).setText("My feeds");
		// Save returns RESULT_OK and writes the row with the values from the views.
		configure.findViewById(R.id.conf_save_and_exit).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		Cursor c = row(id);
		// Spinner position 4 is stored as its raw color string, which the drawn title must then
		// show as the same int.
		assertEquals("0xFFFF4040", c.getString(c.getColumnIndex("widget_header_text_color")));
		assertEquals(1, c.getInt(c.getColumnIndex("only_unread")));
		assertEquals("My feeds", c.getString(c.getColumnIndex("widget_header_text")));
		assertEquals(1, c.getInt(c.getColumnIndex("configured")));
		c.close();

		// Runs the update service the save started, so the widget gets its RemoteViews.
		Host.runServices();
		View widget = Host.widgetView(id);
		TextView title = (TextView) widget.findViewById(R.id.widget_title);
		assertEquals("My feeds", title.getText().toString());
		assertEquals(0xFFFF4040, title.getCurrentTextColor());
		// After a save, all three toolbar buttons of the drawn widget must be shown.
		for (int button : new int[] { R.id.layout_btn_reconfigure, R.id.layout_btn_refresh, R.id.layout_btn_feeds }) {
			assertEquals(View.VISIBLE, widget.findViewById(button).getVisibility());
		}
	}

	@Test
	public void reconfigureButtonShowsTheStoredValuesAndAnEmptyTitleIsKept() throws Exception {
		int id = Host.placeWidget("4x2");
		Activity configure = Host.openConfigure(id).get();
		((Spinner) configure.findViewById(R.id.conf_spinner_update_freq)).setSelection(5);
		((CheckBox) configure.findViewById(R.id.conf_cache_articles)).setChecked(true);
		((EditText) configure.findViewById(R.id.conf_widget_title)).setText("Tech");
		configure.findViewById(R.id.conf_save_and_exit).performClick();
		Host.runServices();

		// The reconfigure button starts the configure activity with the widget's row URI as data,
		// and the reopened screen loads its views from that row.
		Host.widgetView(id).findViewById(R.id.layout_btn_reconfigure).performClick();
		Activity reopened = Host.openStartedActivity().get();
		assertEquals(ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, id), reopened.getIntent().getData());
		assertEquals(5, ((Spinner) reopened.findViewById(R.id.conf_spinner_update_freq)).getSelectedItemPosition());
		assertTrue(((CheckBox) reopened.findViewById(R.id.conf_cache_articles)).isChecked());
		assertEquals("Tech", ((EditText) reopened.findViewById(R.id.conf_widget_title)).getText().toString());

		((EditText) reopened.findViewById(R.id.conf_widget_title)).setText("");
		reopened.findViewById(R.id.conf_save_and_exit).performClick();
		Cursor c = row(id);
		assertEquals("", c.getString(c.getColumnIndex("widget_header_text")));
		c.close();
		Host.runServices();
		assertEquals("", ((TextView) Host.widgetView(id).findViewById(R.id.widget_title)).getText().toString());
	}

	@Test
	public void opmlFileChosenInTheBrowserGivesTheSelectorItsFeedsAndUntickingIsKept() throws Exception {
		// The OPML file is put under external storage, in a folder the file browser can list.
		File folder = new File(Environment.getExternalStorageDirectory(), "feeds");
		folder.mkdirs();
		File opml = new File(folder, "news.opml");
		Files.copy(new File("src/test/resources/rome/subscriptions.opml").toPath(), opml.toPath());

		int id = Host.placeWidget("4x2");
		Activity configure = Host.openConfigure(id).get();
		((CheckBox) configure.findViewById(R.id.conf_opml_enable)).setChecked(true);
		configure.findViewById(R.id.conf_btn_opml_filebrowser).performClick();
		// The browse button starts the browser for a result, so tapping the file and returning its
		// result hands the chosen path to the configure screen.
		Activity browser = Host.openStartedActivity().get();
		tapEntry(browser, "feeds");
		tapEntry(browser, "news.opml");
		Host.returnResult(configure, browser);

		configure.findViewById(R.id.conf_btn_opml_subscriptions).performClick();
		Activity selector = Host.openStartedActivity().get();
		assertTrue(selector instanceof SubscriptionSelectorActivity);
		// The selector loads the feeds on another thread, so the rows are waited for; they are
		// expected in title order.
		ListView list = waitForRows(selector, 3);
		assertEquals("Gadgets", title(list, 0));
		assertEquals("Tech news", title(list, 1));
		assertEquals("World news", title(list, 2));
		// Clicking the checkbox of the third row, "World news", unticks it before the selection is
		// saved.
		list.getAdapter().getView(2, null, list).findViewById(R.id.cbSubRow).performClick();
		selector.findViewById(R.id.btnSubSelSave).performClick();
		configure.findViewById(R.id.conf_save_and_exit).performClick();

		// Rows are ordered by title and filtered by this widget and provider_id 2, which is where
		// the selector's choices are stored.
		Cursor c = Host.context().getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, null,
				"widget_id=? AND provider_id=2", new String[] { "" + id }, "title");
		assertEquals(3, c.getCount());
		while (c.moveToNext()) {
			// The title is the assertion message: "World news" must be stored disabled (0) and
			// every other feed enabled (1).
			assertEquals(c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("title")).equals("World news") ? 0 : 1,
					c.getInt(c.getColumnIndex("enable")));
		}
		c.close();
		c = row(id);
		assertEquals(1, c.getInt(c.getColumnIndex("opml_enable")));
		// The stored path is URL-encoded, so it is decoded before comparing with the file's
		// absolute path.
		assertEquals(opml.getAbsolutePath(), URLDecoder.decode(c.getString(c.getColumnIndex("opml_file"))));
		c.close();
	}

	/**
	 * Returns the widget row's cursor already on its first row; the caller must close it.
	 */
	private static Cursor row(int id) {
		Cursor c = Host.context().getContentResolver().query(
				ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, id), null, null, null, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/**
	 * Browser items are File objects, so entries are matched by file name; a name not listed fails
	 * the test.
	 */
	private static void tapEntry(Activity browser, String name) {
		ListView list = (ListView) browser.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The selector fetches in the background: wait (bounded) for its rows. */
	private static ListView waitForRows(Activity selector, int count) throws InterruptedException {
		ListView list = (ListView) selector.findViewById(android.R.id.list);
		for (int i = 0; i < 500 && list.getAdapter().getCount() < count; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	/**
	 * A row view is built fresh from the adapter and its first text view is read.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvSubRow1)).getText().toString();
	}
}

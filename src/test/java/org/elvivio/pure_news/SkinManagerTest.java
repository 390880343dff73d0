/*
 * Tests the skin list screen and the skin modifier, opened from the configure screen's skin
 * button, against a local SkinServer over a temporary folder of skins. setUp writes 8x8
 * single-color PNGs and one zip into "official", "beta" and user folders, starts the server,
 * places a widget and opens its configure screen. Each test points the app at the server through
 * system properties and waits for the skin manager's background thread. It then checks the list
 * adapter, the files installed under sd, the widget's provider row and, after broadcasts and
 * services run, the redrawn background bitmap.
 */
package org.elvivio.pure_news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elvivio.WidgetSkinsManager.SkinData;
import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManager.SkinModifierActivity;
import org.elvivio.stubs.SkinServer;
import org.elvivio.stubs.StaticFileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The skin list (J19) and the skin modifier (J20), opened by the configure screen's skin button,
 * over the skin server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinManagerTest {

	/**
	 * Every pixel of blue.png and its preview has this color, so any in-bounds pixel can be
	 * compared with it.
	 */
	private static final int BLUE = 0xFF2040C0;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File skins;
	private SkinServer server;
	private int widgetId;
	private Activity configure;
	/**
	 * Where installed skins and the cached skin list are expected on external storage.
	 */
	private final File sd = new File(Environment.getExternalStorageDirectory(), ".org.elvivio.pure_news/skins_v2");

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted so the skin manager can write under sd.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		skins = tmp.newFolder("skins");
		// "official" holds blue as a PNG skin and green as a zip skin, each with a preview; "beta"
		// and "bob" each hold one PNG skin.
		png(new File(skins, "official/blue.png"), BLUE);
		png(new File(skins, "official/blue_preview.png"), BLUE);
		png(new File(skins, "official/green_preview.png"), 0xFF20C040);
		png(new File(skins, "beta/red.png"), 0xFFC02020);
		png(new File(skins, "beta/red_preview.png"), 0xFFC02020);
		png(new File(skins, "bob/yellow.png"), 0xFFE0E020);
		png(new File(skins, "bob/yellow_preview.png"), 0xFFE0E020);
		// a zip skin: the widget's icons
		File icon = tmp.newFile("icon.png");
		png(icon, 0xFF20C040);
		// The zip holds one icon at its root and one under "hdpi/" with no folder entry, so
		// installing must create that subfolder itself.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(skins, "official/green.zip")));
		zip.putNextEntry(new ZipEntry("ic_widget_refresh.png"));
		zip.write(Files.readAllBytes(icon.toPath()));
		// a file in a subfolder, with no entry for the folder
		zip.putNextEntry(new ZipEntry("hdpi/ic_widget_refresh.png"));
		zip.write(Files.readAllBytes(icon.toPath()));
		zip.close();
		server = new SkinServer(skins);

		widgetId = Host.placeWidget("4x2");
		configure = Host.openConfigure(widgetId).get();
	}

	@After
	public void tearDown() {
		// Stops the server after each test; tests that stop it early rely on a second stop being
		// harmless.
		server.stop();
	}

	@Test
	public void officialListWithPreviews() throws Exception {
		// The same URL is given as main and alternate server so only one server is involved.
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		assertEquals("blue green", names(list));
		// Reading pixel (24, 24) also requires the decoded preview to be larger than the 8x8
		// source file.
		assertEquals(BLUE, skin(list, 0).getPreviewIcon().getPixel(24, 24));
		assertNotNull(skin(list, 1).getPreviewIcon());
		assertEquals(Host.context().getString(R.string.skm_install_status_not_installed), text(list, 0, R.id.installed));
	}

	@Test
	public void typeButtonSwitchesToBetaAndToAUsersSkins() throws Exception {
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		Activity skm = (Activity) list.getContext();
		skm.findViewById(R.id.skm_btn_type).performClick();
		// Item 1 of the type dialog selects beta skins, and item 2 asks for a user name in a
		// second dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForSkinManager();
		assertEquals("red", names(list));

		skm.findViewById(R.id.skm_btn_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog user = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(user).getView()).setText("bob");
		user.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForSkinManager();
		assertEquals("yellow", names(list));
		// After a user's list is chosen, the type button's text ends with that user's name.
		assertTrue(((TextView) skm.findViewById(R.id.skm_btn_type)).getText().toString().endsWith("bob"));
	}

	@Test
	public void installPngAndZipSkins() throws Exception {
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		menu(list, 0, R.string.skm_ctx_menu_install);
		menu(list, 1, R.string.skm_ctx_menu_install);
		assertTrue(skin(list, 0).isInstalled() && skin(list, 1).isInstalled());
		// A PNG skin is installed as backgrounds/<name>.png, while a zip skin is unpacked into
		// backgrounds/<name>/ with its subfolders.
		assertEquals(BLUE, BitmapFactory.decodeFile(sd + "/backgrounds/blue.png").getPixel(1, 1));
		assertTrue(new File(sd, "backgrounds/green/ic_widget_refresh.png").isFile());
		assertTrue(new File(sd, "backgrounds/green/hdpi/ic_widget_refresh.png").isFile());
		assertEquals(Host.context().getString(R.string.skm_install_status_installed), text(list, 0, R.id.installed));
	}

	@Test
	public void selectedSkinIsTheWidgetsRedrawnBackground() throws Exception {
		saveAndReconfigure();
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		menu(list, 0, R.string.skm_ctx_menu_install);
		// Select is only offered once a skin is installed, so install comes first; it then writes
		// the skin's name into the widget row.
		menu(list, 0, R.string.skm_ctx_menu_select);
		assertEquals("blue", column(AppWidgetDatabase.AppWidgetsColumns.BACKGROUND));
		// The change is announced by a broadcast with data, which Host delivers by hand to the
		// matching receivers before the update service redraws the widget.
		Host.deliverBroadcasts();
		Host.runServices();
		assertEquals(BLUE, background().getPixel(20, 20));
	}

	@Test
	public void upgradeWhenTheServersVersionIsNewer() throws Exception {
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		menu(list, 0, R.string.skm_ctx_menu_install);
		File blue = new File(skins, "official/blue.png");
		png(blue, 0xFF102060);
		// The server's file is rewritten and given a modification time one hour later, which makes
		// it a newer version.
		blue.setLastModified(blue.lastModified() + 3600000);
		// a day later the list is downloaded again when the screen opens
		new File(sd, "_skin_list.xml").setLastModified(System.currentTimeMillis() - 25 * 3600000L);
		list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		menu(list, 0, R.string.skm_ctx_menu_upgrade);
		// The installed version is expected to be the server file's modification time in whole
		// seconds, as a string.
		assertEquals("" + blue.lastModified() / 1000, skin(list, 0).getInstalledVersion());
		assertEquals(0xFF102060, BitmapFactory.decodeFile(sd + "/backgrounds/blue.png").getPixel(1, 1));
	}

	@Test
	public void removeUninstalls() throws Exception {
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		menu(list, 0, R.string.skm_ctx_menu_install);
		menu(list, 0, R.string.skm_ctx_menu_remove);
		assertFalse(new File(sd, "backgrounds/blue.png").exists());
		assertFalse(skin(list, 0).isInstalled());
	}

	@Test
	public void alternateServerGivesTheListWhenTheMainOneIsDown() throws Exception {
		SkinServer alternate = new SkinServer(skins);
		server.stop();
		// The main URL still points at the stopped server, so the list can only come from the
		// alternate one.
		ListView list = openSkins(server.getBaseUrl(), alternate.getBaseUrl());
		assertEquals("blue green", names(list));
		alternate.stop();
	}

	@Test
	public void bothServersDownShowsTheFailure() throws Exception {
		server.stop();
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		assertEquals("", names(list));
		// With no list, a failure dialog is shown and the screen stays open instead of finishing.
		assertEquals(Host.context().getString(R.string.skm_dwnld_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(((Activity) list.getContext()).isFinishing());
	}

	@Test
	public void listWithABackgroundWithoutZipNameIsRejected() throws Exception {
		File folder = tmp.newFolder("invalid");
		// The first background lacks zip_name, so the whole list must be rejected even though the
		// second entry is complete.
		Files.write(new File(folder, "skins.php").toPath(), ("<list type=\"OFFICIAL\"><background long_name=\"x\" version=\"1\"/>"
				+ "<background zip_name=\"blue\" version=\"1\"/></list>").getBytes("UTF-8"));
		StaticFileServer invalid = new StaticFileServer(folder);
		ListView list = openSkins(invalid.getBaseUrl(), invalid.getBaseUrl());
		invalid.stop();
		assertEquals("", names(list));
		// A rejected list must not be cached, so no _skin_list.xml is written.
		assertFalse(new File(sd, "_skin_list.xml").exists());
	}

	@Test
	public void modifierOkChangesTheRowAndTheBackground() throws Exception {
		saveAndReconfigure();
		ListView list = openSkins(server.getBaseUrl(), server.getBaseUrl());
		menu(list, 0, R.string.skm_ctx_menu_install);

		Activity preview = modifier(list, R.string.skm_ctx_menu_preview);
		// The preview mode hides the transparency bar.
		assertEquals(android.view.View.GONE, preview.findViewById(R.id.widget_size_modifier_transparency).getVisibility());
		ok(list, preview);
		assertEquals("blue", column(AppWidgetDatabase.AppWidgetsColumns.BACKGROUND));

		Activity transparency = modifier(list, R.string.skm_ctx_menu_transparency);
		((SeekBar) transparency.findViewById(R.id.widget_size_modifier_transparency)).setProgress(50);
		ok(list, transparency);
		assertEquals("50", column(AppWidgetDatabase.AppWidgetsColumns.BACKGROUND_TRANSPARENCY));

		Activity size = modifier(list, R.string.skm_ctx_menu_size_adjuster);
		size.findViewById(R.id.widget_size_modifier_width_plus).performClick();
		ok(list, size);
		// One press of width-plus is expected to store a port width ratio of 1.01.
		assertEquals(1.01f, Float.parseFloat(column(AppWidgetDatabase.AppWidgetsColumns.WIDGET_PORT_WIDTH_RATIO)), 0.001f);

		Host.deliverBroadcasts();
		Host.runServices();
		int pixel = background().getPixel(20, 20);
		// The background keeps the skin's green and blue channels within 2 while its alpha
		// reflects the saved transparency.
		assertEquals(0x80, Color.alpha(pixel), 2);
		assertEquals(Color.green(BLUE), Color.green(pixel), 2);
		assertEquals(Color.blue(BLUE), Color.blue(pixel), 2);
	}

	/** Saves the configuration (the widget is drawn) and reopens it with the widget's reconfigure button. */
	private void saveAndReconfigure() throws Exception {
		// The widget must be drawn before its reconfigure button exists; the reopened screen
		// replaces configure, so it has the widget's row URI as data.
		configure.findViewById(R.id.conf_save_and_exit).performClick();
		Host.runServices();
		Host.widgetView(widgetId).findViewById(R.id.layout_btn_reconfigure).performClick();
		configure = Host.openStartedActivity().get();
	}

	/** The configure screen's skin button, with the skin server addresses set. */
	private ListView openSkins(String main, String alternate) throws Exception {
		// Both addresses are set before the skin button is clicked.
		System.setProperty("pure_news.skin_server", main);
		System.setProperty("pure_news.skin_server_alternate", alternate);
		configure.findViewById(R.id.conf_skin_download_btn).performClick();
		Activity skm = Host.openStartedActivity().get();
		waitForSkinManager();
		return (ListView) skm.findViewById(R.id.skm_skin_list);
	}

	/** Long-presses a row and picks an entry of its context menu, as a user does. */
	private void menu(ListView list, int position, int entry) throws Exception {
		// Pending main-looper work is run first so the list's child views exist before one is
		// long-pressed.
		Host.idle();
		list.getChildAt(position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Context menu entries are matched by their text; if no entry matches, the test fails
			// with the missing text.
			if (entries.getItem(i).toString().equals(Host.context().getString(entry))) {
				shadowOf(menu).clickOnItem(i);
				waitForSkinManager();
				return;
			}
		}
		fail("no menu entry " + Host.context().getString(entry));
	}

	private Activity modifier(ListView list, int entry) throws Exception {
		// Every modifier test works on the first skin, so row 0 is always used.
		menu(list, 0, entry);
		Activity modifier = Host.openStartedActivity().get();
		assertTrue(modifier instanceof SkinModifierActivity);
		return modifier;
	}

	private void ok(ListView list, Activity modifier) {
		modifier.findViewById(R.id.widget_size_modifier_ok).performClick();
		// The modifier was started for a result by the skin list activity, so its result is handed
		// back there.
		Host.returnResult((Activity) list.getContext(), modifier);
	}

	/** SkinManager works on threads of this name and posts its results to the main looper. */
	private static void waitForSkinManager() throws Exception {
		// Stops when no live thread has that name or when Host's timeout passes, running
		// main-looper work on each pass and once more at the end to deliver posted results.
		long deadline = System.nanoTime() + Host.SERVICE_THREADS_TIMEOUT_MS * 1000000L;
		boolean running = true;
		while (running && System.nanoTime() < deadline) {
			Host.idle();
			running = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				running |= t.isAlive() && t.getName().equals("SkinListBackground");
			}
			Thread.sleep(20);
		}
		Host.idle();
	}

	private static SkinData skin(ListView list, int position) {
		return (SkinData) list.getAdapter().getItem(position);
	}

	private static String names(ListView list) {
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Short names are joined with single spaces, so an empty list gives "".
			names += (i > 0 ? " " : "") + skin(list, i).getShortName();
		}
		return names;
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private String column(String name) {
		// Reads one column of this test's widget row as a string, failing if the row is missing.
		Cursor c = Host.context().getContentResolver().query(Uri.withAppendedPath(AppWidgetDatabase.AppWidgets.CONTENT_URI, "" + widgetId),
				new String[] { name }, null, null, null);
		assertTrue(c.moveToFirst());
		String value = c.getString(0);
		c.close();
		return value;
	}

	/** The widget's background as the launcher opens it. */
	private Bitmap background() throws Exception {
		// The bitmap is read through the content resolver from the widget's nine-patch URI.
		InputStream in = Host.context().getContentResolver().openInputStream(SkinHelper.getNinePatchBitmapUriFromInternalMemory(Host.context(), widgetId));
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}

	private static void png(File file, int color) throws Exception {
		// Parent folders are created first, because the server's skin folders do not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so each pixel keeps the exact color given, alpha included.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

/*
 * Robolectric tests of the Google Reader provider against a GoogleReaderServer stub that knows one
 * user, one password and two feed files. Tests place widgets and sign in, either by password or
 * with a device account. They save, run services, and then check the widget row, the rendered row
 * titles, or what the stub has tagged read or starred. Titles start with a star for items that are
 * unread. waitFor polls the app's background work for up to 10 s and fails the test on timeout.
 */
package org.elvivio.pure_news.provider.googlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.FileBrowserActivity;
import org.elvivio.pure_news.Host;
import org.elvivio.pure_news.R;
import org.elvivio.stubs.GoogleReaderServer;
import org.elvivio.stubs.StaticFileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// A sandbox (class loader) of its own: GoogleReaderClient reads its base URL once, when first loaded,
// so no other test class may load it before setUp has pointed the property at the stand-in
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.elvivio.pure_news.provider.googlereader")
public class GoogleReaderTest {

	private static final String EMAIL = "reader@example.com";
	private static final String PASSWORD = "secret";
	/**
	 * Holds the stub's feed files, which the last test also serves statically.
	 */
	private static final File DATA = new File("src/test/resources/googlereader");

	// GoogleReaderClient reads its base URL once: every server after the first takes the same port
	private static int sPort = 0;
	private GoogleReaderServer server;

	@Before
	public void setUp() throws Exception {
		// sPort is 0 only for the first server; after that the port it got is kept, so each later
		// server binds the same one.
		server = new GoogleReaderServer(sPort, EMAIL, PASSWORD, new File(DATA, "news.xml"), new File(DATA, "science.xml"));
		sPort = server.getPort();
		System.setProperty("pure_news.google_url", server.getBaseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void passwordSignInStoresTheKeyAndAWrongPasswordStoresNothing() throws Exception {
		int id = Host.placeWidget("4x2");
		Activity configure = Host.openConfigure(id).get();

		signIn(configure, "wrong");
		// A wrong password shows the failure toast and leaves the auth column null.
		assertEquals(configure.getString(R.string.conf_google_login_failure), ShadowToast.getTextOfLatestToast());
		assertNull(column(id, "google_reader_account_auth"));

		// The same configure screen retried with the right password stores the email and an auth
		// key.
		signIn(configure, PASSWORD);
		assertEquals(configure.getString(R.string.conf_google_login_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(EMAIL, column(id, "google_reader_account_email"));
		assertNotNull(column(id, "google_reader_account_auth"));
	}

	@Test
	public void selectorListsTheSubscriptionsWithTheirLabelsAndAnUntickedOneStaysOut() throws Exception {
		int id = Host.placeWidget("4x2");
		Activity configure = configureSignedIn(id, false);
		ListView list = openSelector(configure);
		assertEquals("Daily News", text(list, 0, R.id.tvSubRow1));
		// The label view's text is padded, hence the trim.
		assertEquals("World", text(list, 0, R.id.tvSubRow3).trim());
		assertEquals("Science Notes", text(list, 1, R.id.tvSubRow1));
		assertEquals("Science", text(list, 1, R.id.tvSubRow3).trim());
		// Clicking the checkbox of row 1 unticks Science Notes, so only Daily News items remain
		// after the refresh.
		list.getAdapter().getView(1, null, list).findViewById(R.id.cbSubRow).performClick();
		saveAndRefresh(configure);

		// Both remaining items are unread, hence the star. The list is sorted by titles().
		assertEquals(Arrays.asList("\u2605 Bridge closed", "\u2605 Harbour reopens"), titles(id));
	}

	@Test
	public void refreshBringsTheReadStateAndOnlyUnreadLeavesReadItemsOut() throws Exception {
		// Bridge closed is tagged read on the stub before the refresh, so it alone loses the star.
		server.tag("Bridge closed", "read");
		int all = Host.placeWidget("4x2");
		saveAndRefresh(configureSignedIn(all, false));
		assertEquals(Arrays.asList("Bridge closed", "\u2605 Comet seen", "\u2605 Harbour reopens"), titles(all));

		int unread = Host.placeWidget("4x2");
		saveAndRefresh(configureSignedIn(unread, true));
		// With only-unread ticked, the read item is left out, and the remaining titles carry no
		// star.
		assertEquals(Arrays.asList("Comet seen", "Harbour reopens"), titles(unread));
	}

	@Test
	public void deviceAccountSignInStoresItsKeyAndAnExpiredKeyIsRefreshedFromItOnce() throws Exception {
		// the host's account manager holds the server's user, with a "reader" token from the server
		AccountManager am = AccountManager.get(Host.context());
		// The device account matches the stub's user. The reader token comes from the stub, so the
		// stub accepts it.
		Account account = new Account(EMAIL, "com.google");
		shadowOf(am).addAccount(account);
		String oldKey = server.issueAuthKey();
		am.setAuthToken(account, "reader", oldKey);
		int id = Host.placeWidget("4x2");
		Activity configure = Host.openConfigure(id).get();
		((CheckBox) configure.findViewById(R.id.conf_google_reader_enable)).setChecked(true);
		configure.findViewById(R.id.conf_btn_google_standard_login).performClick();
		// Picks the first account in the chooser dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits until the account manager's token is stored as the widget's auth key.
		waitFor(() -> oldKey.equals(column(id, "google_reader_account_auth")));
		assertEquals(EMAIL, column(id, "google_reader_account_email"));
		openSelector(configure);

		// The stored key expires and the account manager now hands out a new one; the refresh must
		// fetch and store it, then list all three items.
		server.expire(oldKey);
		String newKey = server.issueAuthKey();
		am.setAuthToken(account, "reader", newKey);
		saveAndRefresh(configure);

		assertEquals(newKey, column(id, "google_reader_account_auth"));
		assertEquals(3, titles(id).size());
	}

	@Test
	public void tapMarksOneReadTheActionPanelStarsOneAndTheFeedsButtonMarksAllRead() throws Exception {
		int id = Host.placeWidget("4x2");
		saveAndRefresh(configureSignedIn(id, false));

		// Clears earlier starts so the next started activity is the one this tap opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Host.tapRow(id, R.id.widget_layout_scrollable_list_sdk11, row(id, "Harbour reopens"), R.id.widget_list_msg1_center);
		// A center tap opens the item's link and marks only that item read on the stub.
		assertEquals("http://news.example/harbour", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		waitFor(() -> server.getTagged("read").equals(Collections.singleton("Harbour reopens")));

		// the right zone opens the action panel (element_right_action 0); its third row stars
		Host.tapRow(id, R.id.widget_layout_scrollable_list_sdk11, row(id, "Comet seen"), R.id.widget_list_msg1_right);
		ListView panel = ((ListActivity) Host.openStartedActivity().get()).getListView();
		// Row index 2 of the action panel stars the item. The read set must stay as it was.
		panel.performItemClick(panel.getAdapter().getView(2, null, panel), 2, 2);
		waitFor(() -> server.getTagged("starred").equals(Collections.singleton("Comet seen")));
		assertEquals(Collections.singleton("Harbour reopens"), server.getTagged("read"));

		Host.widgetView(id).findViewById(R.id.layout_btn_feeds).performClick();
		// The feeds button marks all three read, and the star stays on Comet seen.
		waitFor(() -> server.getTagged("read").size() == 3);
		assertEquals(Collections.singleton("Comet seen"), server.getTagged("starred"));
	}

	@Test
	public void aServerThatIsDownLeavesTheWidgetDrawnAndTheOtherProvidersRefreshing() throws Exception {
		StaticFileServer feeds = new StaticFileServer(DATA);
		// An OPML file pointing at science.xml on a static server, so a second provider can
		// refresh without the stub.
		File opml = File.createTempFile("feeds", ".opml");
		Files.write(opml.toPath(), ("<opml version=\"1.0\"><body><outline text=\"Science\"><outline text=\"Science Notes\" type=\"rss\" xmlUrl=\""
				+ feeds.getBaseUrl() + "science.xml\"/></outline></body></opml>").getBytes("UTF-8"));
		int id = Host.placeWidget("4x2");
		Activity configure = configureSignedIn(id, false);
		((CheckBox) configure.findViewById(R.id.conf_opml_enable)).setChecked(true);
		configure.findViewById(R.id.conf_btn_opml_filebrowser).performClick();
		shadowOf(configure).receiveResult(shadowOf(configure).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(FileBrowserActivity.EXTRA_FILE_PATH, opml.getAbsolutePath()));

		// The stub is stopped before the save, so the Google Reader fetch fails while the OPML one
		// succeeds.
		server.stop();
		saveAndRefresh(configure);
		feeds.stop();

		// The widget is still drawn with its stored header, and only the OPML feed's unread item
		// is listed.
		assertEquals(column(id, "widget_header_text"), ((TextView) Host.widgetView(id).findViewById(R.id.widget_title)).getText().toString());
		assertEquals(Arrays.asList("\u2605 Comet seen"), titles(id));
	}

	/** Types the email and password in the login dialog; waits for the answer's toast. */
	private static void signIn(Activity configure, String password) throws Exception {
		configure.findViewById(R.id.conf_btn_google_credential_login).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view holds the email field, then the password field.
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText(EMAIL);
		((EditText) fields.getChildAt(1)).setText(password);
		// Counted before the click so the wait ends on the toast this sign-in produces.
		int toasts = ShadowToast.shownToastCount();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	private static Activity configureSignedIn(int id, boolean onlyUnread) throws Exception {
		Activity configure = Host.openConfigure(id).get();
		((CheckBox) configure.findViewById(R.id.conf_google_reader_enable)).setChecked(true);
		((CheckBox) configure.findViewById(R.id.conf_show_only_unread)).setChecked(onlyUnread);
		signIn(configure, PASSWORD);
		return configure;
	}

	/** Opens the Google Reader subscriptions selector and waits for the server's two subscriptions. */
	private static ListView openSelector(Activity configure) throws Exception {
		// Clears earlier starts so the selector is the activity picked up next.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		configure.findViewById(R.id.conf_btn_google_reader_subscriptions).performClick();
		ListView list = (ListView) Host.openStartedActivity().get().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		return list;
	}

	private static void saveAndRefresh(Activity configure) throws Exception {
		configure.findViewById(R.id.conf_save_and_exit).performClick();
		Host.runServices();
	}

	/** The titles of the widget's list rows, as the launcher shows them. */
	private static List<String> titles(int id) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (RemoteViews row : Host.listRows(id)) {
			titles.add(((TextView) Host.apply(row).findViewById(R.id.widget_list_msg1_title)).getText().toString());
		}
		// Sorted so assertions don't depend on the order of the rows.
		Collections.sort(titles);
		return titles;
	}

	private static RemoteViews row(int id, String title) throws Exception {
		for (RemoteViews row : Host.listRows(id)) {
			// endsWith ignores the star prefix of unread items.
			if (((TextView) Host.apply(row).findViewById(R.id.widget_list_msg1_title)).getText().toString().endsWith(title)) {
				return row;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	private static String text(ListView list, int position, int viewId) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
	}

	private static String column(int id, String name) {
		Cursor c = Host.context().getContentResolver().query(
				ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, id), null, null, null, null);
		try {
			assertTrue(c.moveToFirst());
			// A NULL column, such as an auth key never stored, comes back as null.
			return c.getString(c.getColumnIndex(name));
		} finally {
			c.close();
		}
	}

	/** The app works on its own threads: wait (bounded) for what it does. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// 500 rounds of 20 ms with the main looper idled each time, then a final check that fails
		// the test on timeout.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			Host.idle();
		}
		assertTrue(done.call());
	}
}

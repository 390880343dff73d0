/*
 * Robolectric tests that drive the widget's Feedly provider from end to end against a local
 * FeedlyServer stub loaded with two feed files. setUp starts the stub and points the app at it. It
 * then places a 4x2 widget and opens the configure screen with Feedly ticked. Each test signs in
 * through the login WebView, saves, and runs the pending services. It then checks the widget's
 * row, the stored feed elements, the rendered list rows, or the entries the stub records as read.
 * Work the app does on its own threads is polled in bounded loops of up to 500 × 20 ms.
 */
package org.elvivio.pure_news.provider.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.FileBrowserActivity;
import org.elvivio.pure_news.Host;
import org.elvivio.pure_news.R;
import org.elvivio.stubs.FeedlyServer;
import org.elvivio.stubs.StaticFileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class FeedlyTest {

	/**
	 * Entry ids as the stub serves them; the app stores them in external_id, and unreadByEntry
	 * keys its map on them.
	 */
	private static final String CHIPS = "http://127.0.0.1/tech/chips", BATTERIES = "http://127.0.0.1/tech/batteries",
			RIVERS = "http://127.0.0.1/world/rivers";

	private FeedlyServer server;
	private int id;
	private Activity configure;

	@Before
	public void setUp() throws Exception {
		server = new FeedlyServer(new File("src/test/resources/feedly/tech.xml"), new File("src/test/resources/feedly/world.xml"));
		// The property carries the stub's base URL, so every Feedly call the app makes in these
		// tests reaches the stub.
		System.setProperty("pure_news.feedly_url", server.getBaseUrl());
		// The widget id returned here scopes every database query and widget lookup below.
		id = Host.placeWidget("4x2");
		// This one configure activity stays open for the whole test; its buttons and check boxes
		// drive each scenario.
		configure = Host.openConfigure(id).get();
		((CheckBox) configure.findViewById(R.id.conf_feedly_enable)).setChecked(true);
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so that later tests never see this stub's address.
		System.clearProperty("pure_news.feedly_url");
	}

	@Test
	public void loginButtonSignsInAndStoresTheTokensFinishWithoutSignInStoresNothing() throws Exception {
		Activity login = signIn();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// signIn has returned the login result to configure, so the widget row should now hold the
		// access token the login handed back.
		String token = column("feedly_account_auth");
		assertEquals(shadowOf(login).getResultIntent().getStringExtra(FeedlyLoginActivity.EXTRA_PROVIDER_ACCESS_TOKEN), token);
		assertNotNull(column("feedly_account_refresh_token"));
		// the server takes the stored token
		FeedlyClient client = new FeedlyClient();
		client.setAccessToken(token);
		// One subscription per feed file given to the stub in setUp.
		assertEquals(2, client.getSubscriptionsList(id).size());

		// A second login that is finished without signing in must report RESULT_CANCELED and leave
		// the stored token unchanged.
		configure.findViewById(R.id.conf_btn_feedly_login).performClick();
		login = Host.openStartedActivity().get();
		login.findViewById(R.id.finish_button).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		Host.returnResult(configure, login);
		assertEquals(token, column("feedly_account_auth"));
	}

	@Test
	public void subscriptionSelectorListsTheServersFeedsWithTheirCategories() throws Exception {
		signIn();
		configure.findViewById(R.id.conf_btn_feedly_subscriptions).performClick();
		Activity selector = Host.openStartedActivity().get();
		ListView list = (ListView) selector.findViewById(android.R.id.list);
		// The selector loads asynchronously; poll for up to 10 s until both subscriptions are
		// listed.
		for (int i = 0; i < 500 && list.getAdapter().getCount() < 2; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Tech Daily", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvSubRow1)).getText().toString());
		assertEquals("World Report", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvSubRow1)).getText().toString());
		// Rows are sorted by title, so Tech Daily's row comes before World Report's and the
		// categories read Tech, then News.
		Cursor c = Host.context().getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, null,
				"widget_id=? AND provider_id=3", new String[] { "" + id }, "title");
		assertTrue(c.moveToFirst());
		assertEquals("Tech", c.getString(c.getColumnIndex(AppWidgetDatabase.SubscriptionsColumns.CATEGORY_NAME)));
		assertTrue(c.moveToNext());
		assertEquals("News", c.getString(c.getColumnIndex(AppWidgetDatabase.SubscriptionsColumns.CATEGORY_NAME)));
		c.close();
	}

	@Test
	public void refreshBringsTheItemsWithTheirReadStateAndPictures() throws Exception {
		signIn();
		// RIVERS is marked read on the server before the first refresh, so the refresh must bring
		// that state in: unread is 1, 1, 0.
		readElsewhere(RIVERS);
		((CheckBox) configure.findViewById(R.id.conf_show_element_image)).setChecked(false);
		saveAndRefresh();

		Map<String, Integer> unread = unreadByEntry();
		assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(unread.get(CHIPS), unread.get(BATTERIES), unread.get(RIVERS)));
		// All three entries get a list row, the read one included.
		assertEquals(3, Host.listRows(id).size());
		Cursor c = Host.context().getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, null,
				"external_id=?", new String[] { CHIPS }, null);
		assertTrue(c.moveToFirst());
		assertEquals("http://127.0.0.1/tech/chips.jpg", c.getString(c.getColumnIndex("picture_url")));
		c.close();
	}

	@Test
	public void anExpiredAccessTokenIsRefreshedStoredAndTheFetchRetried() throws Exception {
		signIn();
		((CheckBox) configure.findViewById(R.id.conf_show_only_unread)).setChecked(true);
		saveAndRefresh();
		String expired = column("feedly_account_auth");
		readElsewhere(CHIPS);
		// From now on the stub rejects the token stored by the first refresh, which forces the
		// refresh-token path.
		server.expire(expired);

		Host.widgetView(id).findViewById(R.id.layout_btn_refresh).performClick();
		Host.runServices();
		// A changed auth column shows a new access token was obtained and stored. CHIPS now
		// reading 0 shows the fetch was retried with it.
		assertFalse(expired.equals(column("feedly_account_auth")));
		assertEquals(Integer.valueOf(0), unreadByEntry().get(CHIPS));
	}

	@Test
	public void aRejectedRefreshTokenLeavesTheItemsAndTheWidget() throws Exception {
		signIn();
		saveAndRefresh();
		String expired = column("feedly_account_auth");
		ContentValues values = new ContentValues();
		// A refresh token the stub never issued, so the token refresh fails.
		values.put("feedly_account_refresh_token", "revoked");
		Host.context().getContentResolver().update(widgetUri(), values, null, null);
		server.expire(expired);

		Host.widgetView(id).findViewById(R.id.layout_btn_refresh).performClick();
		Host.runServices();
		// After the failed refresh, the old token stays stored, the three items stay, and the
		// widget is still drawn.
		assertEquals(expired, column("feedly_account_auth"));
		assertEquals(3, unreadByEntry().size());
		assertNotNull(Host.widgetView(id).findViewById(R.id.widget_title));
	}

	@Test
	public void aServerThatIsDownLeavesTheWidgetAndTheOtherProviders() throws Exception {
		signIn();
		// With the Feedly stub down, only the OPML provider, served from the same resource folder
		// by a static server, can bring items.
		server.stop();
		StaticFileServer feeds = new StaticFileServer(new File("src/test/resources/feedly"));
		try {
			// An OPML file whose single outline points at tech.xml on the static server.
			File opml = new File(Host.context().getFilesDir(), "feeds.opml");
			try (FileWriter w = new FileWriter(opml)) {
				w.write("<opml version=\"1.0\"><body><outline text=\"Tech\"><outline type=\"rss\" text=\"Tech Daily\" xmlUrl=\""
						+ feeds.getBaseUrl() + "tech.xml\"/></outline></body></opml>");
			}
			// the file browser picks it
			configure.findViewById(R.id.conf_btn_opml_filebrowser).performClick();
			// Stands in for the file browser returning the picked file's path to configure.
			shadowOf(configure).receiveResult(shadowOf(configure).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra(FileBrowserActivity.EXTRA_FILE_PATH, opml.getAbsolutePath()));
			((CheckBox) configure.findViewById(R.id.conf_opml_enable)).setChecked(true);
			saveAndRefresh();
		} finally {
			// Stopped in finally so that a failed assertion does not leave the static server
			// running. saveAndRefresh has already run the fetch by this point.
			feeds.stop();
		}
		// Only the OPML feed's items are stored and listed; the Feedly failure neither removes the
		// widget title nor blocks them.
		assertEquals(2, unreadByEntry().size());
		assertEquals(2, Host.listRows(id).size());
		assertNotNull(Host.widgetView(id).findViewById(R.id.widget_title));
	}

	@Test
	public void feedsButtonMarksAllTheItemsReadOnTheServer() throws Exception {
		signIn();
		saveAndRefresh();
		Host.widgetView(id).findViewById(R.id.layout_btn_feeds).performClick();
		waitForReadEntries(3);
		// The feeds button marks every entry read on the server, as a set of exactly the three
		// ids.
		assertEquals(new HashSet<String>(Arrays.asList(CHIPS, BATTERIES, RIVERS)), server.getReadEntries());
	}

	@Test
	public void markOneReadFromTheItemsRightZoneAndUndoFromTheToast() throws Exception {
		signIn();
		((Spinner) configure.findViewById(R.id.conf_spinner_element_right_action)).setSelection(1); // mark read
		((CheckBox) configure.findViewById(R.id.conf_show_only_unread)).setChecked(true);
		saveAndRefresh();
		// A tap on the first row's right zone, which the spinner above set to mark read.
		Host.tapRow(id, R.id.widget_layout_scrollable_list_sdk11, Host.listRows(id).get(0), R.id.widget_list_msg1_right);
		waitForReadEntries(1);
		assertEquals(1, server.getReadEntries().size());

		View toast = null;
		// The undo toast is a custom view added through the window manager. Poll the shadowed
		// window manager's views for one holding the toast action.
		for (int i = 0; i < 500 && toast == null; i++) {
			Thread.sleep(20);
			Host.idle();
			for (View v : ((ShadowWindowManagerImpl) Shadow.extract(Host.context().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
				if (v.findViewById(R.id.customToastAction) != null) toast = v;
			}
		}
		assertNotNull(toast);
		// The toast's action undoes the mark, so the stub's read set must empty again.
		toast.findViewById(R.id.customToastAction).performClick();
		waitForReadEntries(0);
		assertTrue(server.getReadEntries().isEmpty());
	}

	/** Marking runs on the app's own threads: wait (bounded) for the server to hold that many read entries. */
	private void waitForReadEntries(int count) throws InterruptedException {
		// Returns quietly once the limit is reached; callers assert the count afterwards.
		for (int i = 0; i < 500 && server.getReadEntries().size() != count; i++) {
			Thread.sleep(20);
			Host.idle();
		}
	}

	/** The configure screen's login button, then the WebView's part: it loads the auth URL and hands the redirect to the page's client. */
	private Activity signIn() throws Exception {
		configure.findViewById(R.id.conf_btn_feedly_login).performClick();
		Activity login = Host.openStartedActivity().get();
		WebView web = (WebView) login.findViewById(R.id.webview);
		// Requests the URL the WebView was told to load, without following redirects, so the 302's
		// Location can be handed on unchanged.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Handing the redirect URL to the page's client completes the sign-in, and the login
		// activity finishes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		assertTrue(login.isFinishing());
		// Delivers the login's result to configure, which stores the tokens in the widget row.
		Host.returnResult(configure, login);
		return login;
	}

	/** The entry is read on another of the user's devices. */
	private void readElsewhere(String entryId) {
		// A separate client using the stored token stands in for another device of the same user.
		FeedlyClient other = new FeedlyClient();
		other.setAccessToken(column("feedly_account_auth"));
		assertTrue(other.markAsRead(new String[] { entryId }, false));
	}

	private void saveAndRefresh() throws Exception {
		configure.findViewById(R.id.conf_save_and_exit).performClick();
		// Runs the services the save started, so the refresh is done when this returns.
		Host.runServices();
	}

	private Map<String, Integer> unreadByEntry() {
		Map<String, Integer> unread = new HashMap<String, Integer>();
		Cursor c = Host.context().getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, null,
				"widget_ids LIKE ?", new String[] { "%" + id + ",%" }, null);
		while (c.moveToNext()) {
			// A later row with the same external_id overwrites the earlier one in the map.
			unread.put(c.getString(c.getColumnIndex("external_id")), c.getInt(c.getColumnIndex("unread")));
		}
		c.close();
		return unread;
	}

	private Uri widgetUri() {
		return ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, id);
	}

	private String column(String name) {
		Cursor c = Host.context().getContentResolver().query(widgetUri(), null, null, null, null);
		// Fails the test if the widget has no row. A NULL column comes back as null.
		assertTrue(c.moveToFirst());
		String value = c.getString(c.getColumnIndex(name));
		c.close();
		return value;
	}
}

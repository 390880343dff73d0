/*
 * Runs the widget end to end under Robolectric against feeds served over HTTP. setUp copies the
 * fixtures into a temporary folder served by StaticFileServer and replaces @BASE@ with the
 * server's URL, so feed links point back at it. configure places a 4x3 widget, writes its settings
 * columns straight into the widget's row through the content provider, then broadcasts the
 * configuration end and runs the queued services, so each test starts from a fetched list. The
 * helpers read back list rows through Host, tap zones of a row, read lastUpdated and stored feed
 * elements, and find the WebUpdateService alarm armed for a widget. tearDown stops the server.
 */
package org.elvivio.pure_news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.elvivio.pure_news.AppWidgetDatabase.AppWidgets;
import org.elvivio.pure_news.MainActions.MainActionsActivity;
import org.elvivio.pure_news.Scrollable.ScrollableMessageProvider;
import org.elvivio.pure_news.prefs.PrefsMain;
import org.elvivio.stubs.StaticFileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The widget at work with the OPML provider (jobs J5-J16), against feeds served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	private final Context ctx = Host.context();
	private StaticFileServer server;
	private File feeds;

	@Before
	public void setUp() throws Exception {
		// a new app process for each test: the shared image cache follows this test's storage
		ReflectionHelpers.setStaticField(UpdateService.class, "mImageManager", null);
		// The server is created before the fixtures are copied, because served needs its base URL.
		feeds = Files.createTempDirectory("feeds").toFile();
		server = new StaticFileServer(feeds);
		for (String name : new String[] { "feeds.opml", "rss.xml", "atom.xml", "article.html", "pic.png" }) {
			byte[] b = Files.readAllBytes(new File("src/test/resources/widget", name).toPath());
			// The picture is copied byte for byte; text fixtures go through served so that their
			// links reach this test's server.
			Files.write(new File(feeds, name).toPath(), name.endsWith(".png") ? b : served(new String(b, StandardCharsets.UTF_8)));
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private byte[] served(String text) {
		return text.replace("@BASE@", server.getBaseUrl()).getBytes(StandardCharsets.UTF_8);
	}

	/** Places a widget, lets ConfigureActivity write its row, sets columns as its save would, and ends the configuration. */
	private int configure(Object... columns) throws Exception {
		// The 4x3 size matters: the later broadcasts are sent to Host.provider("4x3").
		int id = Host.placeWidget("4x3");
		// Opening the configure screen lets ConfigureActivity create the row; set only updates
		// rows, so it must come after this.
		Host.openConfigure(id);
		set(id, "configured", 1, "opml_enable", 1, "opml_file", URLEncoder.encode(new File(feeds, "feeds.opml").getPath(), "UTF-8"),
				"element_header_text_color", "0xFFFF4040", "element_words_count_limit", 10, "image_size", 100);
		set(id, columns);
		// The configuration-end broadcast carries the row URI, and runServices then runs the fetch
		// it starts.
		ctx.sendBroadcast(new Intent(UpdateService.ACTION_CONFIGURATION_END, uri(id)).setClass(ctx, WidgetRequestReceiver.class));
		Host.runServices();
		// The queue of started activities is drained so that later nextActivity calls only see
		// activities started by the test itself.
		while (nextActivity() != null) {
			// screens the configuration opened (the info screen), closed by the user
		}
		return id;
	}

	/**
	 * columns alternate between name and value, and each value is stored as its string, so 3
	 * becomes "3".
	 */
	private void set(int id, Object... columns) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length; i += 2) {
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		// With no pairs, no update is sent; configure() with no arguments relies on this.
		if (values.size() > 0) {
			ctx.getContentResolver().update(uri(id), values, null, null);
		}
	}

	private static Uri uri(int id) {
		return Uri.parse(AppWidgets.CONTENT_URI + "/" + id);
	}

	private void addItem(String title) throws Exception {
		// The new item goes just before the closing channel tag, making it the channel's last
		// item, and it has no pubDate.
		editFeed("</channel>", "<item><title>" + title + "</title><description>new</description></item></channel>");
	}

	/** Replaces text in the served rss.xml. */
	private void editFeed(String from, String to) throws Exception {
		File rss = new File(feeds, "rss.xml");
		String text = new String(Files.readAllBytes(rss.toPath()), StandardCharsets.UTF_8);
		Files.write(rss.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** A pubDate of now: a dated item keeps its key from one fetch to the next. */
	private static String pubDateNow() {
		// The date uses the RFC 822 pattern in the US locale, so day and month names are English.
		return "<pubDate>" + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()) + "</pubDate>";
	}

	private List<String> titles(int id) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (RemoteViews row : Host.listRows(id)) {
			titles.add(((TextView) Host.apply(row).findViewById(R.id.widget_list_msg1_title)).getText().toString());
		}
		return titles;
	}

	private void tap(int id, String title, int zone) throws Exception {
		// The row is found by its displayed title; a title that is not shown gives -1, and get
		// then throws.
		RemoteViews row = Host.listRows(id).get(titles(id).indexOf(title));
		Host.act(() -> Host.tapRow(id, R.id.widget_layout_scrollable_list_sdk11, row, zone));
	}

	private static void choose(ListView actions, int position) throws Exception {
		// The list position is passed as both the position and the id.
		Host.act(() -> actions.performItemClick(actions.getChildAt(position), position, position));
	}

	private static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private long lastUpdated(int id) {
		// A value of 0 means the widget has never been fetched, as j07's Wi-Fi-only test checks.
		Cursor c = ctx.getContentResolver().query(uri(id), null, null, null, null);
		c.moveToFirst();
		long last = c.getLong(c.getColumnIndex("lastUpdated"));
		c.close();
		return last;
	}

	private Cursor item(String title) {
		// The title is matched across every widget's stored elements; the caller must close the
		// cursor.
		Cursor c = ctx.getContentResolver().query(AppWidgets.CONTENT_FEED_ELEMENTS_URI, null, "title = ?", new String[] { title }, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/**
	 * The loop scans every scheduled alarm for one whose saved intent starts WebUpdateService with
	 * the widget id as its data string; the last match is kept, and null means none was armed.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent().getClassName().equals(WebUpdateService.class.getName()) && ("" + id).equals(i.getDataString())) {
				found = a;
			}
		}
		return found;
	}

	@Test
	public void j05_refreshFillsTheListFromTheGoodFeedsWhileOneAnswers404() throws Exception {
		// The default OPML file lists the feeds; one of them answers 404, yet the other feeds
		// still give three items.
		int id = configure();

		List<String> titles = titles(id);
		assertEquals(3, titles.size());
		assertTrue(titles.contains("\u2605 Alpha news") && titles.contains("\u2605 Beta news") && titles.contains("\u2605 Gamma news"));
		assertTrue(lastUpdated(id) > 0);
		assertEquals("Latest news", ((TextView) Host.widgetView(id).findViewById(R.id.widget_title)).getText().toString());

		View alpha = Host.apply(Host.listRows(id).get(titles.indexOf("\u2605 Alpha news")));
		TextView title = (TextView) alpha.findViewById(R.id.widget_list_msg1_title);
		assertEquals(0xFFFF4040, title.getCurrentTextColor());
		// The ten-word limit cuts the body after "ten" and adds "...".
		assertEquals("One two three four five six seven eight nine ten...", ((TextView) alpha.findViewById(R.id.widget_list_msg1_body)).getText().toString());
		assertEquals("Rss feed", ((TextView) alpha.findViewById(R.id.widget_list_msg1_source)).getText().toString());
		Cursor c = item("Alpha news");
		// The item's time shows the stored date in kk:mm format.
		assertEquals(DateFormat.format("kk:mm", new Date(c.getLong(c.getColumnIndex("date")))).toString(),
				((TextView) alpha.findViewById(R.id.widget_list_msg1_msg_date)).getText().toString());
		c.close();

		// the picture, cached by ImageManager at half the image size, through the .skins provider
		ImageView picture = (ImageView) alpha.findViewById(R.id.widget_list_msg1_img);
		assertEquals(View.VISIBLE, picture.getVisibility());
		Uri pictureUri = ReflectionHelpers.getField(picture, "mUri");
		// An image size of 100 gives a cached picture 50 pixels wide, read back through the row's
		// image URI.
		assertEquals(50, BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(pictureUri)).getWidth());
		View beta = Host.apply(Host.listRows(id).get(titles.indexOf("\u2605 Beta news")));
		// Beta's item has no picture, so its image view is hidden.
		assertEquals(View.GONE, beta.findViewById(R.id.widget_list_msg1_img).getVisibility());
	}

	@Test
	public void j06_refreshButtonBringsANewItem() throws Exception {
		int id = configure();
		// The feed changes only after the first fetch, so only the refresh button's fetch can
		// bring Delta.
		addItem("Delta news");

		Host.click(Host.widgetView(id).findViewById(R.id.layout_btn_refresh));

		assertTrue(titles(id).contains("\u2605 Delta news"));
	}

	@Test
	public void j07_widgetAlarmFromUpdateFreqAndBootAlarmsRefresh() throws Exception {
		int id = configure("update_freq", 3);
		// With update_freq 3 the alarm is due in three hours, and the one-minute margin covers the
		// time since it was armed.
		long due = alarmOf(id).triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 3 * 3600000L - 60000 && due <= 3 * 3600000L);

		addItem("Delta news");
		// This fires alarms due within three hours, and runServices then runs the fetch they
		// start.
		Host.fireDueAlarms(3 * 3600000L);
		Host.runServices();
		assertTrue(titles(id).contains("\u2605 Delta news"));

		// the OS updates the widgets (boot): UpdateService arms its update and rebuild alarms
		addItem("Epsilon news");
		// The update broadcast for this id makes UpdateService arm alarms that fall due within the
		// 15 seconds fired below.
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(Host.provider("4x3"))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		Host.runServices();
		Host.fireDueAlarms(15000);
		Host.runServices();
		assertTrue(titles(id).contains("\u2605 Epsilon news"));
	}

	@Test
	public void j07_wifiOnlyWithoutWifiFetchesNothingUntilWifiComes() throws Exception {
		int id = configure("refresh_only_if_wifi_available", 1);
		// No Wi-Fi connection is set up yet, so the first fetch is skipped: no rows, and
		// lastUpdated stays 0.
		assertEquals(0, Host.listRows(id).size());
		assertEquals(0, lastUpdated(id));

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Once a connected Wi-Fi network is present, the alarm due within the hour fetches the
		// three items.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		Host.fireDueAlarms(3600000L);
		Host.runServices();
		assertEquals(3, Host.listRows(id).size());
	}

	@Test
	public void j07_oneRunForEveryWidgetKeepsEachWidgetsOwnAlarm() throws Exception {
		int often = configure("update_freq", 1);
		int rarely = configure("update_freq", 3);

		// the OS starts the service again without data (its process was killed): one run refreshes every widget
		ctx.startService(new Intent(ctx, WebUpdateService.class));
		Host.runServices();

		// After the single run, each widget's alarm still follows its own update_freq: three hours
		// for one and one hour for the other.
		long due = alarmOf(rarely).triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 3 * 3600000L - 60000 && due <= 3 * 3600000L);
		due = alarmOf(often).triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 3600000L - 60000 && due <= 3600000L);
	}

	@Test
	public void pollingWindowDefersTheAlarmToItsStartAndKeepsItInside() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The window opens two hours from now; for example, at 23:00 the start is 1 and the end is
		// 2, thanks to % 24.
		int outside = configure("polling_start_time", (hour + 2) % 24, "polling_end_time", (hour + 3) % 24);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(alarmOf(outside).triggerAtTime);
		// The alarm is moved to the window's start, on the hour.
		assertEquals((hour + 2) % 24, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, start.get(Calendar.MINUTE));
		assertTrue(start.getTimeInMillis() > System.currentTimeMillis() + 3600000L);

		int inside = configure("polling_start_time", hour, "polling_end_time", (hour + 3) % 24);
		// When the window already contains the current hour, the alarm is due one hour from now.
		long due = alarmOf(inside).triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 3600000L - 60000 && due <= 3600000L);
	}

	@Test
	public void wordsLimitAndPruningByDaysAndCount() throws Exception {
		java.text.SimpleDateFormat rfc822 = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
		rfc822.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Many</title>");
		// Twelve items, dated 1 to 12 hours ago and each with twelve words, plus one item from
		// 2001.
		for (int i = 0; i < 12; i++) {
			rss.append("<item><title>Item " + i + "</title><description>a b c d e f g h i j k l</description><pubDate>")
					.append(rfc822.format(new Date(System.currentTimeMillis() - (i + 1) * 3600000L)))
					.append("</pubDate></item>");
		}
		rss.append("<item><title>Old news</title><description>old</description><pubDate>Mon, 01 Jan 2001 10:00:00 GMT</pubDate></item>");
		Files.write(new File(feeds, "rss.xml").toPath(), rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
		// Deleting the Atom feed leaves this RSS feed as the only source of items for the limits.
		Files.delete(new File(feeds, "atom.xml").toPath());

		// search_days 7 drops the 2001 item, message_count_limit 10 keeps the ten newest (Item 0
		// to Item 9), and the three-word limit stores "a b c...".
		int id = configure("search_days", 7, "message_count_limit", 10, "element_words_count_limit", 3);

		List<String> titles = titles(id);
		assertEquals(10, titles.size());
		assertTrue(titles.contains("\u2605 Item 0") && titles.contains("\u2605 Item 9") && !titles.contains("\u2605 Item 10"));
		Cursor c = item("Item 0");
		assertEquals("a b c...", c.getString(c.getColumnIndex("body")));
		c.close();
	}

	@Test
	public void widgetsWhoseIdsEndAlikeKeepTheirItemsApart() throws Exception {
		// a dated item: both widgets share its row
		editFeed("</channel>", "<item><title>Delta news</title>" + pubDateNow() + "</item></channel>");
		// The first widget has its feeds off and keeps one item at most.
		int small = configure("opml_enable", 0, "message_count_limit", 1);
		// For example, if small is 1, the loop stops after placing widget 10, so configure places
		// widget 11.
		while (!String.valueOf(Host.placeWidget("4x3") + 1).endsWith(String.valueOf(small))) {
			// the launcher hands out ids until the next one ends with the first widget's (e.g. 1 and 11)
		}
		int big = configure();
		// Although the ids end alike, the first widget sees none of the second widget's items, in
		// the list or from the messages provider.
		assertEquals(0, Host.listRows(small).size());
		Cursor c = ctx.getContentResolver().query(Uri.parse("content://" + ScrollableMessageProvider.AUTHORITY + "/messages/" + small),
				ScrollableMessageProvider.PROJECTION_APPWIDGETS, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		// the first widget's refresh (kept to one item) and "mark all read" leave the other's items alone
		Host.click(Host.widgetView(small).findViewById(R.id.layout_btn_refresh));
		Host.click(Host.widgetView(small).findViewById(R.id.layout_btn_feeds));
		assertTrue(titles(big).containsAll(Arrays.asList("\u2605 Alpha news", "\u2605 Beta news", "\u2605 Gamma news", "\u2605 Delta news")));

		// with its feeds on, the first widget lists the item the other one stored first
		set(small, "opml_enable", 1, "message_count_limit", 10);
		Host.click(Host.widgetView(small).findViewById(R.id.layout_btn_refresh));
		assertTrue(titles(small).contains("\u2605 Delta news"));
	}

	@Test
	public void j08_feedsActionButtonMarksEveryItemReadAndOnlyUnreadHidesThem() throws Exception {
		// With only_unread set, the three unread items are listed.
		int id = configure("only_unread", 1);
		assertEquals(3, Host.listRows(id).size());

		Host.click(Host.widgetView(id).findViewById(R.id.layout_btn_feeds));

		// The feeds button marks every item read, so the list becomes empty and Gamma's unread
		// column is 0.
		assertEquals(0, Host.listRows(id).size());
		assertEquals("All news marked as read", ShadowToast.getTextOfLatestToast());
		Cursor c = item("Gamma news");
		assertEquals(0, c.getInt(c.getColumnIndex("unread")));
		c.close();
	}

	@Test
	public void j09_tapOpensTheItemInTheChosenViewer() throws Exception {
		// With the mobilizer on, the browser gets the article URL encoded inside the
		// google.com/gwt address.
		int id = configure("use_google_mobilizer", 1);
		String article = server.getBaseUrl() + "article.html";

		tap(id, "\u2605 Alpha news", R.id.widget_list_msg1_center);
		Intent browser = nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://google.com/gwt/x?u=" + URLEncoder.encode(article, "UTF-8"), browser.getDataString());

		set(id, "viewer", 1, "use_google_mobilizer", 0, "internal_viewer_javascript", 1);
		tap(id, "\u2605 Alpha news", R.id.widget_list_msg1_title);
		WebView web = (WebView) Host.openStartedActivity().get().findViewById(R.id.webview);
		assertEquals(article, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		set(id, "viewer", 3);
		tap(id, "\u2605 Alpha news", R.id.widget_list_msg1_center);
		assertNull(nextActivity());
		assertEquals("No application can open this item.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j10_rightZoneActions() throws Exception {
		int id = configure();

		// The right zone opens MainActionsActivity with three actions; action 1 shares "title -
		// link".
		tap(id, "\u2605 Alpha news", R.id.widget_list_msg1_right);
		Activity panel = Host.openStartedActivity().get();
		assertTrue(panel instanceof MainActionsActivity);
		ListView actions = ((MainActionsActivity) panel).getListView();
		assertEquals(3, actions.getCount());
		choose(actions, 1);
		Intent share = nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Alpha news - " + server.getBaseUrl() + "article.html", share.getStringExtra(Intent.EXTRA_TEXT));

		tap(id, "\u2605 Alpha news", R.id.widget_list_msg1_right);
		actions = ((MainActionsActivity) Host.openStartedActivity().get()).getListView();
		// Action 0 changes the shown title to "Alpha news" without the star.
		choose(actions, 0);
		assertTrue(titles(id).contains("Alpha news"));

		tap(id, "Alpha news", R.id.widget_list_msg1_right);
		actions = ((MainActionsActivity) Host.openStartedActivity().get()).getListView();
		// Action 2 stars the item and shows a toast.
		choose(actions, 2);
		assertEquals("News starred", ShadowToast.getTextOfLatestToast());

		set(id, "element_right_action", 2);
		tap(id, "\u2605 Beta news", R.id.widget_list_msg1_right);
		assertEquals("Beta news - " + server.getBaseUrl() + "beta.html", nextActivity().getStringExtra(Intent.EXTRA_TEXT));

		set(id, "element_right_action", 3);
		// The earlier toast is cleared so the check sees the toast from this tap.
		ShadowToast.reset();
		tap(id, "\u2605 Beta news", R.id.widget_list_msg1_right);
		assertEquals("News starred", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j11_markOneReadWithOnlyUnreadThenUndo() throws Exception {
		// element_right_action 1 marks the tapped item read, and only_unread then hides it.
		int id = configure("only_unread", 1, "element_right_action", 1);

		tap(id, "Alpha news", R.id.widget_list_msg1_right);
		assertFalse(titles(id).contains("Alpha news"));
		// The custom toast is the last view on Host.screen, and its action button undoes the mark.
		View toast = Host.screen().get(Host.screen().size() - 1);
		assertEquals("News marked as read", ((TextView) toast.findViewById(R.id.customToastMessage)).getText().toString());

		Host.click(toast.findViewById(R.id.customToastAction));
		assertTrue(titles(id).contains("Alpha news"));
	}

	@Test
	public void j12_cachedArticleIsShownByTheInternalViewer() throws Exception {
		// With cache_articles on, full_article_html holds the path of a local copy of the page;
		// Beta and Gamma get no copy because their pages answer 404.
		int id = configure("cache_articles", 1, "viewer", 1);
		// the pages of Beta and Gamma answer 404: they arrive without a cached copy
		assertEquals(3, Host.listRows(id).size());
		Cursor c = item("Alpha news");
		String copy = c.getString(c.getColumnIndex("full_article_html"));
		c.close();
		assertTrue(new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8).contains("Full article text"));

		tap(id, "\u2605 Alpha news", R.id.widget_list_msg1_center);
		WebView web = (WebView) Host.openStartedActivity().get().findViewById(R.id.webview);
		assertEquals("file://" + copy, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void j13_aPictureThatAnswered404IsFetchedAgainByTheNextRefresh() throws Exception {
		// Giving Alpha a date lets the second fetch treat it as the same item, so only the picture
		// has to be retried.
		editFeed("<title>Alpha news</title>", "<title>Alpha news</title>" + pubDateNow());
		File pic = new File(feeds, "pic.png");
		File away = new File(feeds, "away.png");
		// Renaming the picture makes the server answer 404 for it during the first fetch.
		assertTrue(pic.renameTo(away));
		int id = configure();
		assertEquals(View.GONE, Host.apply(Host.listRows(id).get(titles(id).indexOf("\u2605 Alpha news"))).findViewById(R.id.widget_list_msg1_img).getVisibility());

		// With the picture restored, the next refresh fetches it and the image view becomes
		// visible.
		assertTrue(away.renameTo(pic));
		Host.click(Host.widgetView(id).findViewById(R.id.layout_btn_refresh));

		assertEquals(View.VISIBLE, Host.apply(Host.listRows(id).get(titles(id).indexOf("\u2605 Alpha news"))).findViewById(R.id.widget_list_msg1_img).getVisibility());
	}

	@Test
	public void j14_deletingTheWidgetRemovesItsRow() throws Exception {
		int id = configure();

		// After the delete broadcast, Host.idle lets the receiver finish before the row is
		// queried.
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(Host.provider("4x3"))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Host.idle();

		Cursor c = ctx.getContentResolver().query(uri(id), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void j15_newVersionCodeRedrawsEveryWidgetWithItsBackground() throws Exception {
		int first = configure();
		int second = configure();
		set(first, "widget_header_text", "First");
		set(second, "widget_header_text", "Second");
		PrefsMain prefs = new PrefsMain(ctx);
		// Setting the stored code version to 0 makes the next update see a newer version.
		prefs.setLastAppCodeVersion(0);
		prefs.commit();

		// after an upgrade the OS updates the app's widgets
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(Host.provider("4x3"))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { first, second }));
		Host.runServices();

		// The update stores the current version code, which is 1 here.
		assertEquals(1, new PrefsMain(ctx).getLastAppCodeVersion());
		for (int id : new int[] { first, second }) {
			View widget = Host.widgetView(id);
			assertEquals(id == first ? "First" : "Second", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
			// Each widget's background URI opens and decodes to a bitmap wider than 0.
			Uri background = ReflectionHelpers.getField(widget.findViewById(R.id.widget_background), "mUri");
			assertTrue(BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(background)).getWidth() > 0);
		}
	}

	@Test
	public void j16_messagesProviderAnswersWithTheWidgetsItems() throws Exception {
		int id = configure();

		Cursor c = ctx.getContentResolver().query(Uri.parse("content://" + ScrollableMessageProvider.AUTHORITY + "/messages/" + id),
				ScrollableMessageProvider.PROJECTION_APPWIDGETS, null, null, null);
		assertEquals(3, c.getCount());
		Cursor alpha = item("Alpha news");
		boolean found = false;
		while (c.moveToNext()) {
			// attached_row_data holds the _id of the stored feed element, which is how Alpha's row
			// is picked out.
			if (alpha.getString(alpha.getColumnIndex("_id")).equals(c.getString(c.getColumnIndex("attached_row_data")))) {
				found = true;
				assertTrue(c.getString(c.getColumnIndex("title")).contains("\u2605 Alpha news"));
				assertTrue(c.getString(c.getColumnIndex("source")).contains("Rss feed"));
				// feed_img holds a path to a file that exists on disk.
				assertTrue(new File(c.getString(c.getColumnIndex("feed_img"))).isFile());
			}
		}
		assertTrue(found);
		alpha.close();
		c.close();
	}
}

/*
 * Checks RomeFeedLister against fixture files under src/test/resources/rome. In one path, an OPML
 * file is turned into subscriptions. In the other, feeds served over HTTP by a local
 * StaticFileServer are turned into feed elements. Each test gets a fresh Robolectric application
 * context and a new server, and the server is stopped after each test so its port is released. The
 * OPML test also writes one subscription with putToDb and reads it back through the content
 * resolver.
 */
package org.elvivio.pure_news.provider.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.WebUpdateServiceThreadStatus;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.Subscription;
import org.elvivio.stubs.StaticFileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class RomeFeedListerTest {

	/**
	 * Relative to the working directory, so the tests expect to run from the module root; both the
	 * OPML path and the served folder come from here.
	 */
	private static final File DATA = new File("src/test/resources/rome");

	private Context ctx;
	private StaticFileServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = new StaticFileServer(DATA);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void opmlGivesOneSubscriptionPerRssOutlineWithItsCategory() {
		RomeFeedLister lister = new RomeFeedLister();
		// The OPML is given as an absolute path in the last argument, so the lister does not
		// depend on the working directory.
		ArrayList<Subscription> subs = lister.getSubscriptionsFromExternalSource(ctx, 7, null, null,
				new File(DATA, "subscriptions.opml").getAbsolutePath());

		assertEquals(3, subs.size());
		assertEquals("Tech news", subs.get(0).getFeedTitle());
		assertEquals("http://127.0.0.1/world.xml", subs.get(2).getFeedUrl());
		// Outlines under the same category share a category hash key and a different category
		// gives a different key: entries 0 and 1 share one, entry 2 does not.
		assertEquals(subs.get(0).getCategoryHaskKey(), subs.get(1).getCategoryHaskKey());
		assertTrue(!subs.get(0).getCategoryHaskKey().equals(subs.get(2).getCategoryHaskKey()));

		// The category name is what the selector shows
		subs.get(2).putToDb(ctx, 7);
		// Reads the row back by appending the subscription's id key to the subscriptions URI.
		Cursor c = ctx.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI.buildUpon()
				.appendPath(subs.get(2).getIdKey()).build(), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("World", c.getString(c.getColumnIndex(AppWidgetDatabase.SubscriptionsColumns.CATEGORY_NAME)));
		c.close();
	}

	@Test
	public void missingOpmlFileGivesNoList() {
		// An unreadable file gives null, not an empty list, so callers must check for null.
		assertNull(new RomeFeedLister().getSubscriptionsFromExternalSource(ctx, 7, null, null, "/no/such/file.opml"));
	}

	@Test
	public void rssAndAtomItemsAreFetchedAndA404GivesNone() {
		ArrayList<Subscription> subs = new ArrayList<Subscription>();
		// The URLs point at the local server, so fetching goes over real HTTP; missing.xml has no
		// file in the folder, and the server answers 404 for it.
		subs.add(new Subscription(2, 7, "0", "RSS", server.getBaseUrl() + "rss.xml", "", ""));
		subs.add(new Subscription(2, 7, "1", "Missing", server.getBaseUrl() + "missing.xml", "", ""));
		subs.add(new Subscription(2, 7, "2", "Atom", server.getBaseUrl() + "atom.xml", "", ""));
		WebUpdateServiceThreadStatus status = new WebUpdateServiceThreadStatus();
		status.isRunning = true;

		ArrayList<FeedElement> elems = new RomeFeedLister().getFeedsFromExternalSource(ctx, 7, subs, 0, status);

		// The 404 subscription adds nothing and does not end the loop: the Atom item still follows
		// the RSS items, at index 2.
		assertEquals(3, elems.size());
		FeedElement first = elems.get(0);
		assertEquals("First RSS item", first.getTitle());
		assertEquals("http://127.0.0.1/first.html", first.getUrlLink());
		// getDate is compared in milliseconds since the epoch.
		assertEquals(1796119200000L, first.getDate());
		assertEquals("http://127.0.0.1/pic.png", first.getUrlImagesList().get(0));
		FeedElement atom = elems.get(2);
		assertEquals("Atom item", atom.getTitle());
		assertEquals("http://127.0.0.1/atom1.html", atom.getUrlLink());
		assertEquals("http://127.0.0.1/atom1.png", atom.getUrlImagesList().get(0));
	}
}

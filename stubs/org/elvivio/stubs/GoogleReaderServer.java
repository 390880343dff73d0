/*
 * Imitates Google ClientLogin and part of the Google Reader API on a local port. Items are taken
 * from feed files that ROME parses at start, and their read and starred state is kept in memory as
 * tags.
 */
package org.elvivio.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

/**
 * Stand-in for Google's ClientLogin (https://www.google.com/accounts/ClientLogin) and the Google
 * Reader API (https://www.google.com/reader/) that GoogleReaderClient talks to, on 127.0.0.1.
 * ClientLogin is a plain sign-in stand-in: it accepts the one account the server was started with.
 * The subscriptions and their items come from the feed files given at start (one subscription per
 * file, labelled with the feed's first category); the read and starred state is kept per item.
 * Every Reader call needs a valid auth key ("GoogleLogin auth=..."), else 401.
 */
public class GoogleReaderServer {

	private static final String STATE = "/state/com.google/";

	private final HttpServer server;
	private final String email;
	private final String password;
	private final String userId;
	private final Set<String> authKeys = new HashSet<String>();
	private final Set<String> editTokens = new HashSet<String>();
	private final List<Feed> feeds = new ArrayList<Feed>();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();

	private static class Feed {
		String url, title, label;
		List<Item> items = new ArrayList<Item>();
	}

	private static class Item {
		String id, title, link, summary, content;
		long crawled;
		List<String> enclosures = new ArrayList<String>();
		Set<String> tags = new HashSet<String>();
	}

	/** port 0 takes a free one */
	public GoogleReaderServer(int port, String email, String password, File... feedFiles) throws Exception {
		this.email = email;
		this.password = password;
		userId = String.format("%020d", email.hashCode() & 0xffffffffL);
		long crawled = System.currentTimeMillis();
		for (File file : feedFiles) {
			SyndFeed syndFeed = new SyndFeedInput().build(new XmlReader(file));
			Feed feed = new Feed();
			feed.url = file.toURI().toString();
			feed.title = syndFeed.getTitle();
			List<?> categories = syndFeed.getCategories();
			feed.label = categories.isEmpty() ? null : ((SyndCategory) categories.get(0)).getName();
			for (Object o : syndFeed.getEntries()) {
				SyndEntry entry = (SyndEntry) o;
				Item item = new Item();
				item.id = String.format("tag:google.com,2005:reader/item/%016x", items.size());
				item.title = entry.getTitle();
				item.link = entry.getLink();
				item.summary = entry.getDescription() == null ? null : entry.getDescription().getValue();
				item.content = entry.getContents().isEmpty() ? null : ((SyndContent) entry.getContents().get(0)).getValue();
				for (Object e : entry.getEnclosures()) {
					item.enclosures.add(((SyndEnclosure) e).getUrl());
				}
				item.crawled = crawled;
				feed.items.add(item);
				items.put(item.id, item);
			}
			feeds.add(feed);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** http://127.0.0.1:port, the value for GoogleReaderClient's base URL */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A new auth key for the account, as Google hands one to the device's account manager. */
	public synchronized String issueAuthKey() {
		String key = UUID.randomUUID().toString();
		authKeys.add(key);
		return key;
	}

	/** The key expires: calls with it get 401 from now on. */
	public synchronized void expire(String authKey) {
		authKeys.remove(authKey);
	}

	/** Tags the item of that title ("read", "starred"), as another Reader client would. */
	public synchronized void tag(String title, String tag) {
		for (Item item : items.values()) {
			if (item.title.equals(title)) item.tags.add(tag);
		}
	}

	/** Titles of the items that carry the tag */
	public synchronized Set<String> getTagged(String tag) {
		Set<String> titles = new HashSet<String>();
		for (Item item : items.values()) {
			if (item.tags.contains(tag)) titles.add(item.title);
		}
		return titles;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, List<String>> params = params(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}

		if (path.equals("/accounts/ClientLogin")) {
			if (email.equals(first(params, "Email")) && password.equals(first(params, "Passwd"))) {
				// Unlike ClientLogin, a successful sign-in answers with only an Auth line, without
				// the SID and LSID lines.
				send(exchange, 200, "text/plain", "Auth=" + issueAuthKey());
			} else {
				send(exchange, 403, "text/plain", "Error=BadAuthentication");
			}
			return;
		}

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authKeys.contains(authorization.replace("GoogleLogin auth=", ""))) {
			send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}

		if (path.equals("/reader/api/0/token")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			editTokens.add(token);
			send(exchange, 200, "text/plain", token);
		} else if (path.equals("/reader/api/0/user-info")) {
			send(exchange, 200, "text/plain", "{\"userId\":\"" + userId + "\",\"userEmail\":\"" + email + "\"}");
		} else if (path.equals("/reader/api/0/subscription/list")) {
			StringBuilder xml = new StringBuilder("<list name=\"subscriptions\">");
			for (Feed feed : feeds) {
				xml.append("<object><string name=\"id\">feed/").append(esc(feed.url)).append("</string>")
					.append("<string name=\"title\">").append(esc(feed.title)).append("</string>")
					.append("<list name=\"categories\">");
				if (feed.label != null) {
					xml.append("<object><string name=\"id\">user/").append(userId).append("/label/").append(esc(feed.label))
						.append("</string><string name=\"label\">").append(esc(feed.label)).append("</string></object>");
				}
				xml.append("</list><string name=\"sortid\">").append(String.format("%08X", feed.url.hashCode())).append("</string></object>");
			}
			send(exchange, 200, "text/xml; charset=utf-8", xml.append("</list>").toString());
		} else if (path.startsWith("/reader/atom/feed/")) {
			String url = URLDecoder.decode(path.substring("/reader/atom/feed/".length()), "UTF-8");
			// Only ot and n are read. Google Reader's other stream parameters are ignored here,
			// such as xt, which leaves out items carrying a tag, and c, which continues a listing.
			long ot = params.containsKey("ot") ? Long.parseLong(first(params, "ot")) * 1000 : 0;
			int n = params.containsKey("n") ? Integer.parseInt(first(params, "n")) : 20;
			for (Feed feed : feeds) {
				if (feed.url.equals(url)) {
					send(exchange, 200, "application/atom+xml; charset=utf-8", atom(feed, ot, n));
					return;
				}
			}
			send(exchange, 404, "text/plain", "Feed not found");
		} else if (path.equals("/reader/api/0/edit-tag")) {
			// Only tags to add, given in a, are applied. Unlike Google Reader, an r parameter to
			// remove a tag is ignored, so an item once tagged read or starred keeps that tag.
			String tag = first(params, "a");
			if (!editTokens.contains(first(params, "T")) || tag == null || !tag.contains(STATE)) {
				send(exchange, 400, "text/plain", "Error");
				return;
			}
			for (String id : params.getOrDefault("i", new ArrayList<String>())) {
				if (items.containsKey(id)) items.get(id).tags.add(tag.substring(tag.indexOf(STATE) + STATE.length()));
			}
			send(exchange, 200, "text/plain", "OK");
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private String atom(Feed feed, long ot, int n) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gr=\"http://www.google.com/schemas/reader/atom/\">")
			.append("<title>").append(esc(feed.title)).append("</title>");
		int count = 0;
		for (Item item : feed.items) {
			if (item.crawled < ot || count++ >= n) continue;
			xml.append("<entry gr:crawl-timestamp-msec=\"").append(item.crawled).append("\">")
				.append("<id>").append(item.id).append("</id>")
				.append("<title type=\"html\">").append(esc(item.title)).append("</title>");
			for (String tag : item.tags) {
				xml.append("<category term=\"user/").append(userId).append(STATE).append(tag)
					.append("\" scheme=\"http://www.google.com/reader/\" label=\"").append(tag).append("\"/>");
			}
			if (item.link != null) xml.append("<link rel=\"alternate\" href=\"").append(esc(item.link)).append("\" type=\"text/html\"/>");
			for (String enclosure : item.enclosures) {
				xml.append("<link rel=\"enclosure\" href=\"").append(esc(enclosure)).append("\"/>");
			}
			if (item.summary != null) xml.append("<summary type=\"html\">").append(esc(item.summary)).append("</summary>");
			if (item.content != null) xml.append("<content type=\"html\">").append(esc(item.content)).append("</content>");
			xml.append("</entry>");
		}
		return xml.append("</feed>").toString();
	}

	private static Map<String, List<String>> params(String query) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		if (query == null || query.isEmpty()) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.computeIfAbsent(name, k -> new ArrayList<String>())
				.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String name) {
		return params.containsKey(name) ? params.get(name).get(0) : null;
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

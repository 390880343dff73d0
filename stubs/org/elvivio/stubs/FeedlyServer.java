/*
 * Imitates part of Feedly's cloud API on a local port, building subscriptions and stream items
 * from feed files that ROME parses at start. Unlike Feedly, auth/auth redirects at once with a
 * code and shows no sign-in page. auth/token checks no client id or secret. Every item's crawled
 * time is the server's start time, so a newerThan query returns either all entries up to count or
 * none.
 */
package org.elvivio.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
 * Stand-in for Feedly's cloud API (https://cloud.feedly.com/v3/) on 127.0.0.1 (a free port), the part
 * FeedlyClient, FeedlyLoginActivity and the leeloo OAuth client use: auth/auth (a plain sign-in that
 * redirects to redirect_uri with a code), auth/token (authorization_code and refresh_token grants),
 * profile, subscriptions, streams/feed%2F&lt;url&gt;/contents (count, newerThan) and markers
 * (markAsRead / keepUnread per entry). Subscriptions and items come from the feed files given at
 * start (ROME); a feed's first category is its Feedly category. Unknown or expired access tokens get 401.
 */
public class FeedlyServer {

	private final HttpServer server;
	private final Map<String, SyndFeed> feeds = new LinkedHashMap<String, SyndFeed>(); // stream id -> feed
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final Set<String> refreshTokens = new HashSet<String>();
	private final Set<String> readEntries = new HashSet<String>();
	private final long startTime = System.currentTimeMillis();

	public FeedlyServer(File... feedFiles) throws Exception {
		for (File f : feedFiles) {
			feeds.put("feed/" + f.toURI(), new SyndFeedInput().build(new XmlReader(f)));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v3/", this::handle);
		server.start();
	}

	/** What FeedlyClient's base URL is set to: http://127.0.0.1:port/v3/ */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The access token is refused from now on, as an expired one is. */
	public synchronized void expire(String accessToken) {
		accessTokens.remove(accessToken);
	}

	public synchronized Set<String> getReadEntries() {
		return new HashSet<String>(readEntries);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath().substring("/v3/".length());
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		if (path.equals("auth/auth")) {
			if (!"code".equals(params.get("response_type")) || params.get("redirect_uri") == null) {
				send(ex, 400, error(400, "bad request"));
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.add(code);
			ex.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code);
			send(ex, 302, null);
			return;
		}
		if (path.equals("auth/token")) {
			token(ex, parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("OAuth ") || !accessTokens.contains(auth.substring(6))) {
			send(ex, 401, error(401, "token expired"));
			return;
		}
		if (path.equals("profile")) {
			JsonObject profile = new JsonObject();
			// The profile holds only a fixed id, unlike Feedly's, which also carries the user's
			// name and email.
			profile.addProperty("id", "stand-in-user");
			send(ex, 200, profile);
		} else if (path.equals("subscriptions")) {
			JsonArray subs = new JsonArray();
			for (Map.Entry<String, SyndFeed> e : feeds.entrySet()) {
				JsonObject sub = new JsonObject();
				sub.addProperty("id", e.getKey());
				sub.addProperty("title", e.getValue().getTitle());
				sub.addProperty("website", e.getValue().getLink());
				JsonArray categories = new JsonArray();
				if (!e.getValue().getCategories().isEmpty()) {
					String label = ((SyndCategory) e.getValue().getCategories().get(0)).getName();
					JsonObject category = new JsonObject();
					category.addProperty("id", "user/stand-in-user/category/" + label);
					category.addProperty("label", label);
					categories.add(category);
				}
				sub.add("categories", categories);
				subs.add(sub);
			}
			send(ex, 200, subs);
		} else if (path.startsWith("streams/") && path.endsWith("/contents")) {
			String streamId = URLDecoder.decode(path.substring("streams/".length(), path.length() - "/contents".length()), "UTF-8");
			SyndFeed feed = feeds.get(streamId);
			if (feed == null) {
				send(ex, 404, error(404, "stream not found"));
				return;
			}
			send(ex, 200, stream(streamId, feed, params));
		} else if (path.equals("markers") && ex.getRequestMethod().equals("POST")) {
			JsonObject marker = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			String action = marker.get("action").getAsString();
			// Feedly also takes markers for feeds and categories; this stub answers 400 to any
			// type other than entries and to any action other than these two.
			if (!"entries".equals(marker.get("type").getAsString()) || !(action.equals("markAsRead") || action.equals("keepUnread"))) {
				send(ex, 400, error(400, "unsupported marker"));
				return;
			}
			for (JsonElement id : marker.getAsJsonArray("entryIds")) {
				if (action.equals("markAsRead")) readEntries.add(id.getAsString());
				else readEntries.remove(id.getAsString());
			}
			send(ex, 200, null);
		} else {
			send(ex, 404, error(404, "not found"));
		}
	}

	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		JsonObject reply = new JsonObject();
		String access = UUID.randomUUID().toString();
		if ("authorization_code".equals(form.get("grant_type")) && codes.remove(form.get("code"))) {
			String refresh = UUID.randomUUID().toString();
			refreshTokens.add(refresh);
			reply.addProperty("refresh_token", refresh);
		} else if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.contains(form.get("refresh_token"))) {
			send(ex, 401, error(401, "invalid grant"));
			return;
		}
		accessTokens.add(access);
		reply.addProperty("id", "stand-in-user");
		reply.addProperty("access_token", access);
		reply.addProperty("expires_in", 3600);
		reply.addProperty("token_type", "Bearer");
		send(ex, 200, reply);
	}

	/**
	 * The feed's entries in feed order, at most count of them; each was crawled when the server read
	 * its feed (at start), so none is newer than a newerThan at or after that time.
	 */
	private JsonObject stream(String streamId, SyndFeed feed, Map<String, String> params) {
		long newerThan = params.containsKey("newerThan") ? Long.parseLong(params.get("newerThan")) : 0;
		int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
		JsonArray items = new JsonArray();
		for (Object o : feed.getEntries()) {
			if (startTime <= newerThan || items.size() >= count) break;
			SyndEntry entry = (SyndEntry) o;
			String id = entry.getUri() != null ? entry.getUri() : entry.getLink();
			JsonObject item = new JsonObject();
			item.addProperty("id", id);
			item.addProperty("title", entry.getTitle());
			item.addProperty("crawled", startTime);
			item.addProperty("unread", !readEntries.contains(id));
			if (entry.getLink() != null) {
				JsonObject alternate = new JsonObject();
				alternate.addProperty("href", entry.getLink());
				alternate.addProperty("type", "text/html");
				JsonArray alternates = new JsonArray();
				alternates.add(alternate);
				item.add("alternate", alternates);
			}
			if (entry.getDescription() != null) item.add("summary", content(entry.getDescription().getValue()));
			if (!entry.getContents().isEmpty()) item.add("content", content(((SyndContent) entry.getContents().get(0)).getValue()));
			for (Object e : entry.getEnclosures()) {
				SyndEnclosure enclosure = (SyndEnclosure) e;
				if (enclosure.getType() != null && enclosure.getType().startsWith("image/") && !item.has("visual")) {
					JsonObject visual = new JsonObject();
					visual.addProperty("url", enclosure.getUrl());
					visual.addProperty("contentType", enclosure.getType());
					item.add("visual", visual);
				}
			}
			items.add(item);
		}
		JsonObject stream = new JsonObject();
		stream.addProperty("id", streamId);
		stream.addProperty("title", feed.getTitle());
		stream.add("items", items);
		return stream;
	}

	private static JsonObject content(String html) {
		JsonObject content = new JsonObject();
		content.addProperty("content", html);
		return content;
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("errorCode", code);
		error.addProperty("errorMessage", message);
		return error;
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded == null) return params;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

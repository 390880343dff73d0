/*
 * Reads an OPML subscription file into Subscription objects, and downloads RSS/Atom feeds with the
 * ROME fetcher, turning each entry into a FeedElement with sanitized text, a timestamp, a link and
 * image URLs. A single shared instance is handed out by getInstance. getFeedList records the
 * outcome of its fetch in lastStatusCode, which getLastStatusCode reads afterwards, so the code
 * reflects only the most recent fetch.
 */
package org.elvivio.pure_news.provider.rome;

import android.util.Log;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndLinkImpl;
import com.sun.syndication.fetcher.FeedFetcher;
import com.sun.syndication.fetcher.impl.HttpURLFeedFetcher;
import com.sun.syndication.io.XmlReader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.ImgTools;
import org.elvivio.pure_news.newsManagement.Subscription;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Rome News parser.
 */
public class RomeClient {
	private static final String TAG = "RomeClient";
	private static final boolean LOGD = true;
	private static final int TIMEOUT_HTTP = 5000;
	private static final boolean USE_CRAWL_DATE = true;

	/**
	 * Created on the first getInstance call and reused afterwards, so lastStatusCode is shared by
	 * every caller.
	 */
	private static RomeClient instance = null;

	/**
	 * Stays -1 until getFeedList runs. Each getFeedList call then leaves 200 when the fetch
	 * returned, or 400 when it threw.
	 */
	private int lastStatusCode = -1;

	public static RomeClient getInstance() {
		if (instance == null)
			instance = new RomeClient();
		return instance;
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public boolean markAsRead(String[] ids) {
		return false;
	}

	public boolean star(String[] ids) {
		return false;
	}

	/**
	 * Only elements whose type is "rss" become subscriptions, and ids count kept elements only.
	 * For types rss, folder, rss the ids are "0" and "1". A parse error is caught and logged, and
	 * whatever was built so far is returned.
	 */
	public ArrayList<Subscription> getSubscriptionsList(int widgetId, String file) throws UnsupportedEncodingException, IOException {
		ArrayList<Subscription> subsciptionList = new ArrayList<Subscription>();

		try {
			
			File feedFile=new File(file);			
			OpmlReader opmlReader=new OpmlReader();
			ArrayList<OpmlElement> elems=opmlReader.readDocument(new XmlReader(feedFile));
			int i=0;
			for (OpmlElement elem:elems) {
				Log.d(TAG,"elem : text = "+elem.getText()+" / type = "+elem.getType()+" / cat = "+elem.getCategory()+" / elemXmlUrl = "+elem.getXmlUrl()+" / catID = "+elem.getCategoryId());
				if (elem.getType().equals("rss")) {
					Subscription s = new Subscription(AppWidgetDatabase.PROVIDER_ID_OPML, widgetId, 
							Integer.toString(i), elem.getText(), elem.getXmlUrl(), elem.getCategory(), Integer.toString(elem.getCategoryId()));
					subsciptionList.add(s);
					i++;
				}
			}

			Log.d(TAG,"parsing finished");
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return subsciptionList;
	}

	/**
	 * The url is expected URL-encoded and is decoded before fetching. Any fetch or parse failure
	 * yields an empty list rather than an exception.
	 */
	public ArrayList<FeedElement> getFeedList(String subscriptionIdKey, String subscriptionTitle, String url, long startTimeMillis, int nbMaxFeedElements)
			throws UnsupportedEncodingException, IOException {
		ArrayList<FeedElement> feedElements = new ArrayList<FeedElement>();
		long startTimeSeconds=startTimeMillis/1000;

		if (LOGD)
			Log.d(TAG, "getFeedList : url = " + url);

		lastStatusCode = 401; // By default


		SyndFeed feed = null;
		try {
			FeedFetcher feedFetcher = new HttpURLFeedFetcher();
			feed = feedFetcher.retrieveFeed(new URL(URLDecoder.decode(url)));

			lastStatusCode = 200;
		} catch (Exception e) {
			Log.d(TAG, "fail at parsing : "+URLDecoder.decode(url));
			lastStatusCode = 400;
			e.printStackTrace();
		}
		if (feed != null) {
			String content = null;
			// One Date is reused for every entry. Each FeedElement receives only its millisecond
			// value through getTime(), so later entries don't alter earlier ones.
			Date time=new Date(System.currentTimeMillis());

			// Feed Element
			String externalId;
			String title;
			boolean isRead=false;

			int i=0;
			for (SyndEntry entry : (List<SyndEntry>) feed.getEntries()) {
				// Ids are 1-based positions in the feed, so they are only unique within one
				// subscription.
				externalId=Integer.toString(++i);
				title=entry.getTitle();
				if (USE_CRAWL_DATE && (entry.getPublishedDate()!=null)) {
					time.setTime(entry.getPublishedDate().getTime());
				} else if (USE_CRAWL_DATE && (entry.getUpdatedDate()!=null)) {
					time.setTime(entry.getUpdatedDate().getTime());
				} else {
					// Undated entries get increasing times in feed order. With a limit of 20, the
					// third entry gets now minus 17 ms.
					time.setTime(System.currentTimeMillis()-nbMaxFeedElements+i);
				}

				// Search link
				String linkUrl = entry.getLink(); // If not linkUrl was defined
				List<SyndLinkImpl> linkElems = entry.getLinks();
				String imgUrl = null;
				// Only the last enclosure found is kept.
				for (SyndLinkImpl linkElem : linkElems) {
					// An alternate link is used only when the entry has no direct link, and the
					// first alternate found wins.
					if ("alternate".equals(linkElem.getRel()) && linkUrl==null) {
						linkUrl = linkElem.getHref();
					} else if ("enclosure".equals(linkElem.getRel())) {
						imgUrl=linkElem.getHref();
					}
				}
				// The description, searched for images when the content has none
				SyndContent summaryElem = entry.getDescription();
				String summary="";
				if (summaryElem!=null) 
					summary = summaryElem.getValue();


				String originalContent;
				// Search for content
				List<SyndContentImpl> contentElem = entry.getContents();
				// The first content block is preferred, then the description, then an empty
				// string.
				if (contentElem.size()>0) {
					originalContent = contentElem.get(0).getValue();
				} else {
					SyndContent detailsElem = entry.getDescription();
					if (detailsElem!=null) {
						originalContent = detailsElem.getValue();
					} else {
						originalContent = "";
					}
				}

				// Only br and p tags survive, which strips img tags; images are therefore taken
				// from originalContent, not from content.
				content = null;
				if (originalContent != null) {
					Whitelist wl = new Whitelist();
					wl.addTags("br", "p");
					content = Jsoup.clean(originalContent, wl);
				}

				// Entries without a title are dropped.
				if (title != null) {
					FeedElement feedElem = new FeedElement(externalId, AppWidgetDatabase.PROVIDER_ID_OPML, subscriptionIdKey, 
							subscriptionTitle, time.getTime(), title, content, linkUrl, isRead);

					// Check if an image was defined in the meta-data
					if (imgUrl!=null && !imgUrl.equals("")) {
						Log.d(TAG,"add image from meta : "+imgUrl);
						// Enclosure URLs must end with an image extension, while URLs found in
						// content or summary only need to contain one. So "a.jpg?w=300" is
						// rejected here but accepted from content.
						if (imgUrl.endsWith("jpg")||imgUrl.endsWith("jpeg")||imgUrl.endsWith("gif")||imgUrl.endsWith("png")) {
							feedElem.addImgUrlList(imgUrl);
						} else {
							Log.d(TAG,"add image from content : REJECTED : "+imgUrl);
						}
					} else {
						// Search for images in feed element content
						ArrayList<String> imgList=ImgTools.extractImageUrl(originalContent);
						// The summary is searched only when the content yields no image URLs at
						// all, not when every URL found is rejected.
						if (imgList.size()>0) {
							for (String oneimgUrl:imgList) {
								Log.d(TAG,"add image from content : "+oneimgUrl);
								if (oneimgUrl.contains("jpg")||oneimgUrl.contains("jpeg")||oneimgUrl.contains("gif")||oneimgUrl.contains("png")) {
									feedElem.addImgUrlList(oneimgUrl);
								} else {
									Log.d(TAG,"add image from content : REJECTED : "+oneimgUrl);
								}
							}
						} else {
							// Extract image from summary
							imgList=ImgTools.extractImageUrl(summary);
							if (imgList.size()>0) {
								for (String oneimgUrl:imgList) {
									Log.d(TAG,"add image from summary : "+oneimgUrl);
									if (oneimgUrl.contains("jpg")||oneimgUrl.contains("jpeg")||oneimgUrl.contains("gif")||oneimgUrl.contains("png")) {
										feedElem.addImgUrlList(oneimgUrl);
									} else {
										Log.d(TAG,"add image from summary : REJECTED : "+oneimgUrl);
									}
								}
							}
						}
					}
					feedElements.add(feedElem);
				}
			}
		}
		return feedElements;
	}
}

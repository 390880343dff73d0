package org.elvivio.pure_news.provider;

import android.content.Context;

import java.util.ArrayList;

import org.elvivio.pure_news.WebUpdateServiceThreadStatus;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.Subscription;

/**
 * Interface for FeedProvider providing the list of Subscriptions (the list of subscribed feedSources)
 * The last method is the most important one, it provides the whole list of FeedElements from multiple FeedSources
 *
 */
public interface ProviderFeedLister {

	/**
	 * Returns the subscribed feed sources for one widget; the auth key and refresh token are the
	 * account's credentials, and the OPML file path is where an OPML list is read from.
	 */
	public ArrayList<Subscription>	getSubscriptionsFromExternalSource(Context context, int widgetId, String authKey, String refreshToken, String opmlFilePath);
	/**
	 * Returns feed elements from every given subscription, limited to entries newer than
	 * timestampLastSync.
	 */
	public ArrayList<FeedElement>	getFeedsFromExternalSource(Context context, int widgetId, ArrayList<Subscription> subscriptions, long timestampLastSync, WebUpdateServiceThreadStatus threadStatus);

}

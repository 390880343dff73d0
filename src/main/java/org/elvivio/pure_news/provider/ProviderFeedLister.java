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
	 * Returns the subscribed feed sources for one provider; the client id, secret and callback URL
	 * are the OAuth settings used to reach the external source.
	 */
	public ArrayList<Subscription>	getSubscriptionsFromExternalSource(Context context, int providerId, String clientId, String clientSecret, String callbackUrl);
	/**
	 * Returns feed elements from every subscription in sList, limited to entries newer than
	 * timestampLastSync.
	 */
	public ArrayList<FeedElement>	getFeedsFromExternalSource(Context context, int providerId, ArrayList<Subscription> sList, long timestampLastSync, WebUpdateServiceThreadStatus ThreadStatus);

}

package org.elvivio.pure_news.provider.feedly;

public class FeedlyApplication {

	/**
	 * Placeholder credentials; they are sent as-is in the authorization, code and refresh-token requests.
	 */
	public static final String CONSUMER_KEY = "YOUR_CLIENT_ID";
	public static final String CONSUMER_SECRET = "YOUR_CLIENT_SECRET";
	
	// You must register a URL Scheme so that your app is called back after OAuth 
	static final String CALLBACKURL = "myapp://org_elvivio_pure_news_feedly_login";
}

/*
 * Builds links that route an article URL through a mobilizer address, and recognises file-scheme
 * cached copies of such links so they can be mapped back to that address.
 */
package org.elvivio.pure_news.utils;

import java.net.URLEncoder;

public class GoogleMobilizer
{	
	private static final String MOBILIZER_URL = "http://google.com/gwt/x?u=";
	private static final String LOCAL_CACHE_MOBILIZER_URL = "file:///gwt/x?u=";
	
	public String getMobUrlFromUrl(String url)
	{
		// The whole URL is percent-encoded so its own query string stays inside the u parameter.
		return MOBILIZER_URL+URLEncoder.encode(url);
	}
	
	public boolean isLocalCacheUrl(String url)
	{
		return url.startsWith(LOCAL_CACHE_MOBILIZER_URL);		
	}
	
	public String translateLocalCacheUrlToNormalUrl(String url)
	{
		return url.replace(LOCAL_CACHE_MOBILIZER_URL, MOBILIZER_URL);		
	}
}

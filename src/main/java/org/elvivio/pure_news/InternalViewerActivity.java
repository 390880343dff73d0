/*
 * Shows one feed item in a WebView, chosen by the "itemKey" extra, using per-widget settings read
 * from the content URI in the intent data. loadFromIntent queries that URI for the mobilizer and
 * JavaScript flags, and both onCreate and onNewIntent call it, so a new intent reloads the same
 * activity instance. loadMessage picks what to show in this order: a cached full-article file if
 * it exists on disk, then the mobilizer URL when that option is on, then the item's plain URL;
 * with none of these it finishes. Links tapped inside the page load in the same WebView through
 * one WebViewClient that is reused.
 */
package org.elvivio.pure_news;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;

import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;
import org.elvivio.pure_news.utils.GoogleMobilizer;

public class InternalViewerActivity extends Activity {

	private static final boolean LOGD = true;
	private static final String TAG = "MessageViewerActivity";

	/**
	 * Widget settings row from the intent data; it is queried here for viewer flags only.
	 */
	private Uri mAppWidgetUri;

	private int mMessageNumber;

	boolean mAutoMarkAsRead = false;
	boolean mUnreadOnly = false;

	String mSkinName = "";
	boolean mUseBackground = false;

	String mFeedIdKey = "";

	private WebViewClient mWebViewClient;

	/**
	 * Column names read in loadFromIntent; each is treated as 1 = on, and any other value as off.
	 */
	private static final String PROJECTION_APPWIDGETS[] = { "use_google_mobilizer",
			"internal_viewer_javascript", };

	protected static final boolean USE_EXTERNAL_BROWSER_FOR_LINKS = false;

	// -----------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.internal_viewer);

		if (LOGD)
			Log.d(TAG, "getIntent().getData() = " + getIntent().getData());

		// Process intent
		loadFromIntent(getIntent());

		// When clicking back, we always go back to the activity in which we came. Therefore onCreate and
		// onNewIntent can call loadFromIntent.
	}

	// =====================================================================================================
	/**
	 * loadFromIntent
	 * 
	 * @param intent
	 */
	private void loadFromIntent(Intent intent) {
		// Key of the feed element that FeedElementDbHelper looks up in loadMessage; both the URL
		// and the cached-file lookups use it.
		mFeedIdKey = intent.getStringExtra("itemKey");

		// The intent has to carry a data URI, because toString is called on it with no check.
		String appWidgetUriStr = intent.getData().toString();

		mAppWidgetUri = Uri.parse(appWidgetUriStr);

		// read the widget settings -> use google mobilizer, enable javascript

		boolean useGoogleMobilizer = false;
		boolean internalViewerJavaScript = false;

		ContentResolver contentResolver = getContentResolver();
		Cursor c = null;
		try {
			c = contentResolver.query(mAppWidgetUri, PROJECTION_APPWIDGETS, null, null, null);

			// If the row is missing or the query throws, both flags keep their false defaults, so
			// the page loads directly with JavaScript off.
			if ((c != null) && (c.moveToFirst())) {

				if (c.getInt(c.getColumnIndex("use_google_mobilizer")) == 1) {
					useGoogleMobilizer = true;
				} else {
					useGoogleMobilizer = false;
				}

				if (c.getInt(c.getColumnIndex("internal_viewer_javascript")) == 1) {
					internalViewerJavaScript = true;
				} else {
					internalViewerJavaScript = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (LOGD)
			Log.d(TAG, "mFeedIdKey = " + mFeedIdKey + " / mMessageNumber = " + mMessageNumber);

		// Runs on every intent, so an onNewIntent reapplies the WebView settings and replaces the
		// page shown.
		loadMessage(this, useGoogleMobilizer, internalViewerJavaScript);
	}

	// =====================================================================================================
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (LOGD)
			Log.d(TAG, "onNewIntent");
		loadFromIntent(intent);
	}

	// =====================================================================================================
	/**
	 * loadMessage
	 * 
	 * @param useGoogleMobilizer
	 * @param internalViewerJs
	 */
	void loadMessage(Activity ctx, boolean useGoogleMobilizer, boolean internalViewerJs) {

		final WebView webContent = (WebView) ctx.findViewById(R.id.webview);
		// These settings are applied again on each load; JavaScript follows the widget's
		// internal_viewer_javascript flag.
		webContent.getSettings().setPluginsEnabled(false);
		webContent.getSettings().setLoadsImagesAutomatically(true);
		webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webContent.getSettings().setSupportZoom(true);
		webContent.getSettings().setBuiltInZoomControls(true);
		webContent.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webContent.setDrawingCacheEnabled(true);
		webContent.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		webContent.getSettings().setLightTouchEnabled(true);
		webContent.getSettings().setSupportMultipleWindows(false);
		webContent.setVerticalScrollBarEnabled(false);
		webContent.setHorizontalScrollBarEnabled(false);
		webContent.getSettings().setJavaScriptEnabled(internalViewerJs);

		final GoogleMobilizer gmob = new GoogleMobilizer();

		String urlToLoad = FeedElementDbHelper.getFeedElementUrlByKey(this, mFeedIdKey);
		String fullArticleFilePath = FeedElementDbHelper.getFeedElementFullArticleByKey(this, mFeedIdKey);
		String finalUrlToLoad = null;

		// Start by trying to load a previously cached article
		if (fullArticleFilePath != null) {

			// A stored path is used only if the file is still present; otherwise the code falls
			// through to the online URLs.
			File fullArticleFile = new File(fullArticleFilePath);
			if (fullArticleFile.exists()) {
				finalUrlToLoad = "file://" + fullArticleFilePath;
			}
		}

		// Try to load the full google mobilizer article
		if (finalUrlToLoad == null) {
			// The null check keeps getMobUrlFromUrl from being given a missing URL; with the
			// mobilizer off, urlToLoad is used as is, even if it is null.
			if (useGoogleMobilizer && urlToLoad != null) {
				finalUrlToLoad = gmob.getMobUrlFromUrl(urlToLoad);
			} else {
				finalUrlToLoad = urlToLoad;
			}
		}

		// Null here means there is no cached file and no URL for the key, so nothing is shown and
		// the activity closes.
		if (finalUrlToLoad == null) {
			// no url to load
			finish();
		} else {
			// launch url =============================================

			if (this.mWebViewClient == null) {

				// Created once and kept in a field, so a later onNewIntent reuses the same client
				// object.
				this.mWebViewClient = new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						try {

							// URLs that GoogleMobilizer reports as local-cache URLs are turned
							// back into normal URLs before loading.
							if (gmob.isLocalCacheUrl(url)) {
								url = gmob.translateLocalCacheUrlToNormalUrl(url);
							}

							final WebView webContent = (WebView) InternalViewerActivity.this
									.findViewById(R.id.webview);
							webContent.loadUrl(url);

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returning true tells the WebView that the link was handled here, and it
						// always loads inside this view, even when the load threw.
						return true;
					}
				};

			}

			webContent.setWebViewClient(this.mWebViewClient);

			final ProgressBar pbar = (ProgressBar) ctx.findViewById(R.id.webview_progress_bar);

			// A new chrome client is set on every load; it mirrors page progress into the bar and
			// hides the bar once progress reaches 100.
			webContent.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Activities and WebViews measure progress with different
					// scales. The progress meter will automatically disappear
					// when we reach 100%
					pbar.setProgress(progress);

					if (progress == 100) {
						pbar.setVisibility(View.GONE);
					} else {
						pbar.setVisibility(View.VISIBLE);
					}

				}
			});

			webContent.loadUrl(finalUrlToLoad);

		}
	}

}

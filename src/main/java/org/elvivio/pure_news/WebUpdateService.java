/*
 * Refreshes news widgets in the background: widget ids are queued, a worker thread drains the
 * queue, and for each id it reads that widget's settings row, decides whether to fetch, pulls
 * items from the enabled feed providers into the local store and downloads their images. The
 * queue, the running flag and the force-update id are static and guarded by sLock, so ids from
 * onStart, forceUpdate and requestUpdate all land in the same queue. After each widget the worker
 * arms an AlarmManager alarm that starts this service again with the widget id as intent data, and
 * onStart turns that data back into a queued id. A 15-minute backup alarm is armed at the start of
 * run() and cancelled in its finally block, so it restarts the service only if the worker never
 * gets that far. getPage is a standalone static helper that fetches a page as text and reads it a
 * second time if the page names a different charset.
 */
package org.elvivio.pure_news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.ImagesCache.ImageStatus;
import org.elvivio.pure_news.Scrollable.ScrollableListViewManager;
import org.elvivio.pure_news.Scrollable.ScrollableMessageProvider;
import org.elvivio.pure_news.newsManagement.ArticleCacheManager;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;
import org.elvivio.pure_news.newsManagement.Subscription;
import org.elvivio.pure_news.newsManagement.SubscrptionDbHelper;
import org.elvivio.pure_news.provider.ProviderFeedLister;
import org.elvivio.pure_news.provider.feedly.FeedlyFeedLister;
import org.elvivio.pure_news.provider.googlereader.GoogleReaderClient;
import org.elvivio.pure_news.provider.googlereader.GoogleReaderFeedLister;
import org.elvivio.pure_news.provider.rome.RomeFeedLister;
import org.elvivio.pure_news.utils.GoogleMobilizer;
import org.elvivio.pure_news.utils.LimitWords;
import org.elvivio.pure_news.widgets_sizes.NewsList4x1AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList4x2AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList4x3AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList4x4AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList5x5AppWidget;

public class WebUpdateService extends Service implements Runnable {

	/**
	 * Bundle key under which getMessage stores toast text and under which the Handler made in
	 * onStart reads it back.
	 */
	private static final String EXTRA_TOAST_MESSAGE = "EXTRA_TOAST_MESSAGE";
	private static final boolean LOGD = false;
	/**
	 * Both branches give 1.0, so update_freq hours convert to milliseconds unchanged.
	 */
	private static final double TEST_SPEED_MULTIPLIER = LOGD ? 1.0 : 1.0;
	/**
	 * With LOGD false this works out to 1000*60*5*1.0 = 300,000 ms, the shortest delay allowed
	 * before a widget's next alarm.
	 */
	private static final long UPDATE_THROTTLE = (long) (LOGD ? 1000 * 60 * 5 : 1000 * 60 * 5 * TEST_SPEED_MULTIPLIER);
	private static final String TAG="PNeWebUpdateService";
	
    /**
     * Refresh period in ms, overwritten from each widget's update_freq in run(); the default
     * 1000*60*60*3 is three hours. Because it is an instance field, a widget whose settings row is
     * missing keeps the value left by the previous widget in the same run.
     */
    private long update_interval = 1000*60*60*3;//in ms
    /**
     * Hour of day at which the widget's polling window opens, passed as the hour argument to
     * Time.set; equal start and end mean no window.
     */
    private long pollingStartTime = 0;
    private long pollingEndTime = 0;
    /**
     * Keeps the largest search_days value seen by this service instance; it only ever grows.
     */
    private float mNbSearchDays = 0;

    /**
     * message_count_limit from the settings row, handed to deleteElementsAfterNb after each fetch.
     */
    private int nbFeedElements = 0;
    /**
     * Word limit applied to each item body through LimitWords.cut; 0 or less leaves bodies whole.
     */
    private int nbFeedElementsWords = 25;
    private boolean mShowElementPicture = true;
    private boolean useGoogleMobilizer = false;
    /**
     * Image size from the settings row; images are fetched at half of it, so the default 150 gives
     * 75.
     */
    private int imageSize = 150;
    /**
     * list_message_view_type: decides whether the loading text goes in the title or the body, and
     * the compact type turns image fetching off.
     */
    private int viewType = 0;
    private boolean cacheArticles = false;
    
    /**
     * Created in onStart, which runs on the main thread, so messages sent to it show their toast
     * on the main thread even when sent from the worker.
     */
    private Handler toastMessage;
    
    /**
     * Worker most recently started by this instance; run()'s finally compares it with the current
     * thread so that only this thread calls stopSelf.
     */
    private Thread mThread;    
	/**
	 * Shared cancel flag: set true when onStart starts a worker, false in onDestroy, and passed to
	 * the feed listers; run() checks it between steps and returns early when it is false.
	 */
	private static WebUpdateServiceThreadStatus threadStatus = new WebUpdateServiceThreadStatus();

    private String opmlFile = "";
    
    /**
     * Set in every onStart; while it is true, run() skips the time-since-last-update check and
     * refreshes each queued widget.
     */
    private boolean mIsUpdateServiceFirstStart;
    
	/**
	 * sLock guards the queue and sThreadRunning; sThreadRunning is true from the moment onStart
	 * starts a worker until hasMoreUpdates finds the queue empty.
	 */
	private static Object sLock = new Object();
	private static boolean sThreadRunning = false;
	/**
	 * Widget id whose update bypasses the interval check; -1 means none, and run() sets it back to
	 * -1 once that widget has actually updated.
	 */
	private static int sForceUpdateForWidgetId = -1;

	// This is the queue where we store the incoming updates.  The
	// processing thread pulls out of here.
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	/**
	 * Appends every id in the array under sLock; an id already queued is added again and then
	 * processed twice. An empty array adds nothing, and a null array throws in the for-each.
	 */
	public static void requestUpdate(int[] appWidgetId) {
		synchronized (sLock) {
			for (int id  : appWidgetId) {
				sAppWidgetIds.add(id);
			}
		}
	}

	public static void forceUpdate(Context context) {
		// Queue an update for every widget of every size.
		
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);

		// Each of the five size classes is looked up through AppWidgetManager; onStart takes this
		// path when it is started with no widget id, as the backup alarm does.
		requestUpdate(manager.getAppWidgetIds(new ComponentName(context, NewsList4x1AppWidget.class)));
		requestUpdate(manager.getAppWidgetIds(new ComponentName(context, NewsList4x2AppWidget.class)));
		requestUpdate(manager.getAppWidgetIds(new ComponentName(context, NewsList4x3AppWidget.class)));
		requestUpdate(manager.getAppWidgetIds(new ComponentName(context, NewsList4x4AppWidget.class)));
		requestUpdate(manager.getAppWidgetIds(new ComponentName(context, NewsList5x5AppWidget.class)));
	}

	/**
	 * Called by the worker before each widget. Clearing sThreadRunning inside the same lock that
	 * onStart uses to test it means an id queued after this empty check finds the flag false and
	 * gets a new worker, while an id queued before it is picked up by the current loop.
	 */
	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean hasMore = !sAppWidgetIds.isEmpty();
			if (!hasMore) {
				// This will cause us to tear down after we return
				// false.  We need to do this safely so that
				// isRunning is up to date.
				sThreadRunning = false;
			}
			return hasMore;
		}
	}

	/**
	 * Removes and returns the head id under sLock; 0 is returned when the queue is empty.
	 */
	private static int getNextUpdate() {
		synchronized (sLock) {
			if (sAppWidgetIds.peek() == null) {
				return 0;
			} else {
				return sAppWidgetIds.poll();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}	

	public static void armTimerForDelayedUpdate(Context context, String action, int delay_in_s) {
		// Same as the four-argument form with no data Uri, so the alarm makes onStart queue every
		// widget.
		armTimerForDelayedUpdate(context, action, null, delay_in_s);
	}
	
	public static void armTimerForDelayedUpdate(Context context, String action, Uri data, int delay_in_s) {
		// Schedules a one-shot RTC_WAKEUP alarm that starts this service after delay_in_s seconds;
		// 1000L keeps the product in long, so 30 gives 30,000 ms. Cancelling first drops a pending
		// alarm with an equal intent. If data is given, onStart parses its string form with
		// Integer.parseInt, so it must be a plain widget id such as "42".
		long time = System.currentTimeMillis();
		Intent myIntent = new Intent(action);

		// The action is really just a trick to make sure we get different
		// PendingIntents for different timers.  It is never received by
		// anyone and not used to match intent filter.
		myIntent.setClass(context, WebUpdateService.class);
		myIntent.setData(data);
		PendingIntent pendingIntent = 
			PendingIntent.getService(context, 0, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time+1000L*delay_in_s, pendingIntent);
	}

	// Will be called asynchronously by Android
	@Override
	public void onStart(Intent intent, int startId) {
		// Runs for every start, including alarms. It queues one widget or all widgets and starts a
		// worker only when none is marked running; otherwise the running worker picks the new ids
		// up from the shared queue.
		super.onStart(intent, startId);

		mIsUpdateServiceFirstStart = true;
		
		toastMessage = new Handler() {
            @Override 
            public void handleMessage(Message msg) {                  
               String text= msg.getData().getString(EXTRA_TOAST_MESSAGE);
               Toast.makeText(WebUpdateService.this, text, Toast.LENGTH_LONG).show();
            } 
        }; 		
		
		// garantee that we got the data uri, or if from system
		// we will update every AppWidgets
		if ((intent == null) || (intent.getData() == null)) {
			WebUpdateService.forceUpdate(this);
		} else {
			// An alarm armed in run() carries the widget id as its data, so Uri "17" gives id 17;
			// data that is not a number throws NumberFormatException here.
			int theAppWidgetId = Integer.parseInt(intent.getData().toString());
			int[] appWidgetId = {theAppWidgetId};
			WebUpdateService.requestUpdate(appWidgetId);			
		}
		
		// Testing and setting the flag under sLock keeps two starts from both seeing it false and
		// each starting a worker.
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				// isRunning is set back to true only here, clearing a cancel left by onDestroy
				// before the new worker begins.
				threadStatus.isRunning = true;
				mThread = new Thread(this);
				mThread.start();
			}
		}		
	}	
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
		// The worker checks threadStatus.isRunning between steps and returns early once it is
		// false. Its finally block still cancels the backup alarm and, as the latest worker, calls
		// stopSelf.
		sThreadRunning = false;
		threadStatus.isRunning = false;
    }	
	
	@Override
	public void run() {
		// Drains the shared queue one widget at a time. For each widget it reads the settings,
		// renews the stored Google Reader token when only user and password are set, decides
		// whether to update, fetches and stores items, trims the list, fetches images, and then
		// arms that widget's next alarm.
		Log.d(TAG, "Processing thread started");
		
		int appWidgetId;
		
		ContentResolver contentResolver = getContentResolver();
		
		// Taken once per run and used only for the backup alarm and the logged minutes since the
		// last update, so for later widgets in a long run it lags behind the real time.
		long now = System.currentTimeMillis();
		long nextAlarmTime = 0;
		
		LimitWords limitWords = new LimitWords();
		
		PendingIntent pendingIntent;
		
		// Configure a default alarm in 15 minutes
		Intent intent = new Intent();
		// This intent has no data, so if the backup alarm fires, onStart queues every widget.
		// 1000*60*15 is 900,000 ms. The finally block builds an equal intent to cancel it.
		intent.setClass(this, WebUpdateService.class);
		pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);            
		alarmManager.set(AlarmManager.RTC_WAKEUP, now+1000*60*15, pendingIntent);			      

		try {
			while(hasMoreUpdates()) {

				boolean doUpdate = false;
				
				appWidgetId = getNextUpdate();
				// Content Uri of this widget's settings row, e.g. CONTENT_URI/17.
				Uri theUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
				Log.d(TAG,appWidgetId+" : ====== starting web update ======");

				Cursor c = null;
				try {						
					// If the row is missing, nothing is fetched, but the timer code below still
					// runs with the field values left by the previous widget or with the defaults.
					c = contentResolver.query(theUri, null, null, null, null);

					if ((c != null) && (c.moveToNext())) {
						
						boolean enableGoogleReader = false;
						boolean enableOpml = false;
						boolean enableFeedly = false;
						
						String authGoogleReader;
						String authFeedly;
						String refreshTokenFeedly;
						
						long lastUpdated;
						float nbSinceLastForecastUpdate;
						float nbSearchDays;
			                        
						// Flag columns hold 1 for true; any other value reads as false.
						enableGoogleReader = c.getInt(c.getColumnIndex("google_reader_enable")) == 1 ? true : false;
						enableOpml = c.getInt(c.getColumnIndex("opml_enable")) == 1 ? true : false;
						enableFeedly = c.getInt(c.getColumnIndex("feedly_enable")) == 1 ? true : false;
						
							
			            // update_freq is in hours: 3.0 gives 3.0 * 3,600,000 = 10,800,000 ms. A
			            // value of 0 or less turns off the per-widget alarm further down.
			            update_interval = (long)(c.getFloat(c.getColumnIndex("update_freq")) * TEST_SPEED_MULTIPLIER * 3600000);
			        			
						authGoogleReader = c.getString(c.getColumnIndex("google_reader_account_auth"));
						String googleUser = c.getString(c.getColumnIndex("google_reader_account_email"));
						String googlePwd = c.getString(c.getColumnIndex("google_reader_account_password"));
						
						authFeedly = c.getString(c.getColumnIndex("feedly_account_auth"));
						refreshTokenFeedly = c.getString(c.getColumnIndex("feedly_account_refresh_token"));
						
						// Stored as whole hours of day and later passed to Time.set as the hour.
						pollingStartTime = c.getInt(c.getColumnIndex("polling_start_time"));
						pollingEndTime = c.getInt(c.getColumnIndex("polling_end_time"));

	                    nbFeedElements = c.getInt(c.getColumnIndex("message_count_limit"));
	                    nbFeedElementsWords = c.getInt(c.getColumnIndex("element_words_count_limit"));
	                    mShowElementPicture = c.getInt(c.getColumnIndex("show_element_picture")) == 1;
	                    useGoogleMobilizer = c.getInt(c.getColumnIndex("use_google_mobilizer")) == 1;
	                    imageSize = c.getInt(c.getColumnIndex("image_size"));
	                    viewType = c.getInt(c.getColumnIndex("list_message_view_type"));
	                    cacheArticles = c.getInt(c.getColumnIndex("cache_articles")) == 1;

						boolean autoEnableWifiOnRefresh = c.getInt(c.getColumnIndex("auto_enable_wifi_on_refresh")) == 1 ? true : false;
						boolean refreshOnlyIfWifiAvailable = c.getInt(c.getColumnIndex("refresh_only_if_wifi_available")) == 1 ? true : false;

						lastUpdated = c.getLong(c.getColumnIndex("lastUpdated"));
						// Long division yields whole minutes: 150,000 ms since the last update
						// gives 2. The value is only logged.
						nbSinceLastForecastUpdate = (now-lastUpdated) / 60000L;

						nbSearchDays = c.getFloat(c.getColumnIndex("search_days"));
											
						{
							// check for Google Reader authentication
							if ((authGoogleReader == null) && (googleUser != null) && !googleUser.equals("") && (googlePwd != null) && !googlePwd.equals("")) {
								GoogleReaderClient grc = new GoogleReaderClient();
								try {
									authGoogleReader = grc.getGoogleAuthKeyFromUserPwd(googleUser, googlePwd);
									
									Log.d(TAG, "AUTH updated from user/pwd = " + (authGoogleReader != null));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Write auth back to DB
								if ((theUri != null) && (authGoogleReader != null)) {
									ContentValues values = new ContentValues();						
									values.put("_id", appWidgetId);
									values.put("google_reader_account_auth", authGoogleReader);
									int status = contentResolver.update(theUri, values, null, null);     
									Log.d(TAG, "AUTH DB update status = " + status);
								}												
							}

							// check if we need to update?
							
		                	if (nbSearchDays > mNbSearchDays){
		                		mNbSearchDays = nbSearchDays;
		            		}
		                	
							Log.d(TAG, appWidgetId + " : delta since last forecast update is " + nbSinceLastForecastUpdate + " min / update_period is " + (update_interval/60000f) + " min");
							// The interval check applies only when this widget is not the forced
							// one and the service is not on a first start. With a 3 h interval, an
							// update 2 h ago means no fetch and one 4 h ago means a fetch. In
							// every other case doUpdate is true whatever the age.
							if	((sForceUpdateForWidgetId != appWidgetId) 
									&& !mIsUpdateServiceFirstStart)	{
								// don't update if time between 2 updates is not reach
								if ((lastUpdated + update_interval) < System.currentTimeMillis()) {
									doUpdate = true;    
								}   					
							} else {
								doUpdate = true;   
							}
							
							// Holds the Wi-Fi state from before any switching, so Wi-Fi is turned
							// off afterwards only if this pass turned it on.
							boolean isWifiAlreadyEnabled = checkWifiCnx(this);
							boolean isWifiEnabled = isWifiAlreadyEnabled;
							boolean isMobileEnabled = checkMobileCnx(this);
							
							Log.d(TAG, appWidgetId + " : isWifiEnabled = " + isWifiEnabled + " / isMobileEnabled = " + isMobileEnabled + " / refreshOnlyIfWifiAvailable = " + refreshOnlyIfWifiAvailable + " / autoEnableWifiOnRefresh = " + autoEnableWifiOnRefresh);
							
							if (!isWifiEnabled && autoEnableWifiOnRefresh) {
								Log.d(TAG, appWidgetId + " : enable Wifi");
								enableWifi(this, true);
								
								// Checks up to 16 times with a one-second sleep between checks, so
								// the wait for a Wi-Fi connection lasts at most about 15 s. If it
								// never connects, the network checks below decide.
								for(int iTrial=0;;iTrial++) {
									isWifiEnabled = checkWifiCnx(this);
									if(isWifiEnabled || iTrial >= 15)
									    break;
									Thread.sleep(1000);
									
									Log.d(TAG, appWidgetId + " : waiting for Wifi (iTrial = " + (iTrial+1) + ")");
								} 
							}

							// if refresh only if wifi enable then set doUpdate to false if wifi not available
							if (!isWifiEnabled && refreshOnlyIfWifiAvailable) {
								doUpdate = false;
							} 
							
							// return doUpdate to false if none connected (wifi nor cellular)
							if (! isMobileEnabled && ! isWifiEnabled) {
								doUpdate = false;							
							}
							
							Log.d(TAG, appWidgetId + " : shouldUpdate = " + doUpdate);
							
		                	if (doUpdate == true) {
		                		
		            			// Inserts a placeholder row with the refresh icon and the loading
		            			// text so the widget shows progress during the fetch. The icon is
		            			// cached under the string form of its drawable id, and the row's
		            			// image path is built from that same key. The text goes in the
		            			// body for the classic view and in the title otherwise.
		            			String idString = Integer.toString(R.drawable.ic_widget_refresh);
		                        ImageManager imageManager = UpdateService.getImageManager(this);
		        	            imageManager.put(idString, BitmapFactory.decodeResource(getResources(), R.drawable.ic_widget_refresh), 50);
		            	            
		        	            String feedElementTitle = "";
		        	            String feedElementBody = "";
		        	            if (viewType == AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_CLASSIC) {
		        	            	feedElementTitle = "";
		        	            	feedElementBody = getString(R.string.widget_news_loading);
		        	            } else {
		        	            	feedElementTitle = getString(R.string.widget_news_loading);
		        	            	feedElementBody = "";
		        	            }
		        	            
		        	            FeedElementDbHelper.deleteLoadingElements(this);
		            	        FeedElement newFeedElement = new FeedElement(null, 0, "", "", System.currentTimeMillis(), feedElementTitle, feedElementBody, "", false);
		            	        String url = imageManager.getImageCachePath() + imageManager.getKeyFromUrl(idString);
		            	        newFeedElement.addImgUrlList(url);
		            	        newFeedElement.putToDb(this, appWidgetId);
		            	            
			            	    ScrollableListViewManager.refreshListView(this, appWidgetId);  
			            	    
			            	    // Start of the search window: nbSearchDays of 2.5 gives 2.5 *
			            	    // 86,400,000 = 216,000,000 ms before now. It is passed to the feed
			            	    // listers and to the deletion after the provider loop.
			            	    long oldestDateToKeep = System.currentTimeMillis() - (long)(nbSearchDays*(1000*60*60*24));
	                            Log.d(TAG, "search time start at  = " + new Date(oldestDateToKeep));
			            	    
	                            // Never set to false, so UpdateService is always notified after
	                            // the fetch.
	                            boolean isGoogleReaderNewOrUpdatedElements = true;
	                            
	                            // provider ids : 1 = Google Reader, 2 = local OPML (Rome), 3 = Feedly
	                            ArrayList<Integer> arrayListOfProviderToCheck = new ArrayList<Integer>();
	                            if (enableGoogleReader) {
	                                arrayListOfProviderToCheck.add(AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER);
	                            }
	                            if (enableOpml) {
	                                arrayListOfProviderToCheck.add(AppWidgetDatabase.PROVIDER_ID_OPML);
	                            }
	                            if (enableFeedly) {
	                                arrayListOfProviderToCheck.add(AppWidgetDatabase.PROVIDER_ID_FEEDLY);
	                            }

	                            // Each provider runs inside its own try, so an exception from one
	                            // is printed and the loop moves on to the next provider.
	                            for (int providerId : arrayListOfProviderToCheck) {
	                                try {
		                                ProviderFeedLister providerFeedLister = null;                                  
		                                String authKey = "";
		                                String refreshToken = "";                                  
		                                
		                                if (providerId == AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER) {
		                                    providerFeedLister = new GoogleReaderFeedLister();
		                                    authKey = authGoogleReader;
		                                } else if (providerId == AppWidgetDatabase.PROVIDER_ID_OPML) {
		                                    providerFeedLister = new RomeFeedLister();
		                                } else if (providerId == AppWidgetDatabase.PROVIDER_ID_FEEDLY) {
		                                    providerFeedLister = new FeedlyFeedLister();
		                                    authKey = authFeedly;
		                                    refreshToken = refreshTokenFeedly;
		                                }
		                                
		                                // When the lookup with false returns nothing, the
		                                // subscription list is pulled from the external source and
		                                // each entry is stored enabled; a null list stores
		                                // nothing. The lookup with true then supplies the
		                                // subscriptions that are actually fetched.
		                                if (SubscrptionDbHelper.getSubscriptions(this, appWidgetId, providerId, false).size() == 0) {
		                                    // get subscriptions and them to db
		                                    ArrayList<Subscription> subscriptionList = providerFeedLister.getSubscriptionsFromExternalSource(this, appWidgetId, authKey, refreshToken, null);
		                                    if (subscriptionList != null) {
		                                        for (Subscription subscription : subscriptionList) {
		                                            subscription.setEnable(true);
		                                            subscription.putToDb(this, appWidgetId);
		                                        }
		                                    }
		                                }
		                                
		                                ArrayList<Subscription> enableSubscriptionList = SubscrptionDbHelper.getSubscriptions(this, appWidgetId, providerId, true);
		                                // Receives threadStatus so the lister can see a cancel; a
		                                // null result stores nothing.
		                                ArrayList<FeedElement> feedElementList = providerFeedLister.getFeedsFromExternalSource(this, appWidgetId, enableSubscriptionList, oldestDateToKeep, threadStatus);

		                                // Returning here leaves run(): the cursor is closed and
		                                // the backup alarm cancelled by the finally blocks, but
		                                // Wi-Fi is not switched back off and no alarm is armed for
		                                // this widget.
		                                if (threadStatus.isRunning == false)
		                                    return;
		                                
		                                if (feedElementList != null) {
		                                	for (FeedElement feedElement : feedElementList) {
		                                		
		                                		// The same early exit, checked before each item is
		                                		// stored.
		                                		if (threadStatus.isRunning == false)
		                                            return;                                		
		                                		
		                                        // With a limit of 25, the body goes through
		                                        // LimitWords.cut with 25. Bodies are left as they
		                                        // are when the limit is 0 or less or there is no
		                                        // body.
		                                        if ((nbFeedElementsWords > 0) && (feedElement.getBodyHtml() != null)) {
		                                            feedElement.setBodyHtml(limitWords.cut(feedElement.getBodyHtml(), nbFeedElementsWords));
		                                        }
		                                        
		                                        // With caching on, ArticleCacheManager fetches the
		                                        // page from either the mobilizer URL or the item's
		                                        // own link, and the path it returns is stored as the
		                                        // item's full-article HTML.
		                                        if (cacheArticles) {
		                                        	String articleUrl = "";
		                                        	if (useGoogleMobilizer) {
		                                        		// get article from google mobilizer url 
		                                        		articleUrl = new GoogleMobilizer().getMobUrlFromUrl(feedElement.getUrlLink()); 
		                                        	} else {
		                                        		// get article from direct url
		                                        		articleUrl = feedElement.getUrlLink();
		                                        	}
		                                        	
		                                    		ArticleCacheManager accm = new ArticleCacheManager(this);
		                                    		// a page that can't be fetched leaves only this item without a copy
		                                    		try {
		                                    		String cacheHtmlUrl = accm.fetchFile(articleUrl);
		                                    		
		                                    		Log.d(TAG, "cache file = " + cacheHtmlUrl);
		                                    		
		                                    		feedElement.setFullArticleHtml(cacheHtmlUrl);
		                                    		} catch (IOException e) {
		                                    			e.printStackTrace();
		                                    		}
		                                        }                                        
		                                        
		                                        // Each item is stored only after its body is cut and
		                                        // its article cached, so the database gets the
		                                        // shortened body.
		                                        feedElement.putToDb(this, appWidgetId);
		                                    }
		                                }

		                                System.gc();                                

		                                // for the moment we consider that we have always detected new messages
	                                } catch (Exception e) {
	                                	e.printStackTrace();
	                                }
	                            }
	                            
		                        // Elements older than the search window are removed first, and
		                        // then the list is trimmed to message_count_limit (the "loading" row gone first).
		                        int nbElemDeleted = FeedElementDbHelper.deleteElementsAfterTime(this, appWidgetId, oldestDateToKeep);
		                        Log.d(TAG, appWidgetId + " : nbElemDeleted = " + nbElemDeleted);
		                        FeedElementDbHelper.deleteLoadingElements(this);
		                        FeedElementDbHelper.deleteElementsAfterNb(this, appWidgetId, nbFeedElements);
		            	            
			            	    ScrollableListViewManager.refreshListView(this, appWidgetId);  
			                        	                        
		                        // update lastUpdated
		                        if (theUri != null) {
		                            ContentValues values = new ContentValues();
		                            values.put("_id", appWidgetId);
		                            values.put("lastUpdated", System.currentTimeMillis());
		                            contentResolver.update(theUri, values, null, null);
		                        }
		                            
		                        if (isGoogleReaderNewOrUpdatedElements){	                        	 
		                            // update all appWidget to be sure that we also cover other widget in table
		                            Intent scrollableItemIntent = new Intent(this, UpdateService.class);
		                            scrollableItemIntent.setAction(UpdateService.ACTION_DATABASE_CHANGE);
		                            startService(scrollableItemIntent);
		                        }	                        
		                            
		                        // Download image
		                        
		                        if (threadStatus.isRunning == false)
	                            	return;	                            	
		                            
		                        // Images are fetched only when pictures are on and the view is not
		                        // compact. Each http URL is put into the cache at half of
		                        // imageSize, and when the returned status says not to retry, the
		                        // URL is invalidated on the stored item.
		                        if (mShowElementPicture && (viewType != AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_COMPACT)) {
		                            ImageManager imgManager = new ImageManager(this, false); 
		                                
		                            int nbImagesToFetch = 0;
		                                
		                            ArrayList<String> urls = FeedElementDbHelper.getFeedElementAllUrl(this, appWidgetId);
		                            for (Iterator<String> i = urls.iterator(); i.hasNext();) {
		                                String imgUrl = i.next();
		                                // Null, empty and non-http URLs are skipped and not
		                                // counted.
		                                if (imgUrl != null && !imgUrl.equals("") && imgUrl.startsWith("http")) {
		                                    try {
			                                    ImageStatus status = imgManager.put(imgUrl, imageSize/2, 10, 500000);
			                                    if (!status.shallRetryToLoad) {
			                                        Log.d(TAG, appWidgetId + " : invalidate img = " + imgUrl);
			                                        FeedElementDbHelper.invalideFeedElementImgUrl(this, appWidgetId, imgUrl);
			                                    }
			                                        
			                                    System.gc();     
		                                    } catch (Exception e) {
		                                    	e.printStackTrace();
		                                    }
		                                    
		                                    nbImagesToFetch++;
		                                }
		                                // Notifies the list after every 19 fetched images: at a
		                                // count of 19 it notifies and bumps the count to 20, so
		                                // the next notice comes at 39, then 59. Skipped URLs leave
		                                // the count unchanged, so they cannot set off a second
		                                // notice.
		                                if ((nbImagesToFetch % 20) == 19) {
		                                    // update to refresh view for visualizing the images
		                                    nbImagesToFetch++;
		                                    ScrollableMessageProvider.notifyDatabaseModification(appWidgetId);
		                                }
		                            }
		                            // Uses the same span as the search window, nbSearchDays in
		                            // milliseconds.
		                            imgManager.clearCacheFromOldFiles((long)(nbSearchDays*(1000*60*60*24)));   
		                        }
		                            
		                        ScrollableListViewManager.refreshListView(this, appWidgetId);  
		                    }

							// switch Wifi off again if it was enabled only for this refresh
							if (!isWifiAlreadyEnabled && autoEnableWifiOnRefresh) {
								Log.d(TAG, appWidgetId + " : disable Wifi");
								enableWifi(this, false);
							}
						}
					}
					
					// Cleared only once an update actually ran, so a forced widget that was
					// skipped, for example for lack of network, keeps its bypass for the next
					// pass.
					if (doUpdate && (sForceUpdateForWidgetId == appWidgetId)) {
						// clear the forced update request
						sForceUpdateForWidgetId = -1;										
					}
						
					// For refresh : set or reactivate timer (even if not doing update request - we use the fact that overall refresh interval is set to configure timer) 
					if (update_interval > 0) {

						// Start and end are today's date at the stored hours, so hours 8 and 20
						// give 08:00 and 20:00 today; the branches below move them by a day where
						// needed.
						Time currentTime = new Time();
						currentTime.setToNow();
						Time startPollingTime = new Time();
						startPollingTime.set(0, 0, (int)pollingStartTime, currentTime.monthDay, currentTime.month, currentTime.year);

						Time endPollingTime = new Time();
						endPollingTime.set(0, 0, (int)pollingEndTime, currentTime.monthDay, currentTime.month, currentTime.year);					
						
						//       |  limit
						//_______|_____________________
						//   0   |      1
						//          limit
						//  _______________________
						//    0         1      0
						
						//          start  limit
						//  _______________________
						//    0         1      0
						
						//    limit  start
						//  ______________________
						//      0      1     0
						
						boolean currentlyInPollingPeriod = false;
						boolean nextUpdateInPollingPeriod = false;
						
				        // Window within one day. With start 8, end 20, interval 3 h and the time
				        // 10:00, the widget is inside the window now, and 13:00 is inside it too,
				        // so the next update comes after one interval.
				        if (pollingStartTime < pollingEndTime) {
				        	
				            // no overlay for polling period  -> 2 case
				            // start [ in polling period ] end

				        	currentlyInPollingPeriod = (System.currentTimeMillis() > startPollingTime.toMillis(true) && System.currentTimeMillis() < endPollingTime.toMillis(true)); 
				        	nextUpdateInPollingPeriod = (System.currentTimeMillis() + update_interval > startPollingTime.toMillis(true) && System.currentTimeMillis() + update_interval < endPollingTime.toMillis(true));
							
						} else if (pollingStartTime > pollingEndTime) {
							
						    // ------[ always in polling period ]-------------------------------------------------
						    // [ in polling period ] end                         start  [ in polling period ]
			                // OR
						    // [ polling period overlap ] end                    start  [ polling period overlap ]

							
					        // case 	: currently before end 			-> startPollingTime is for previous day
					        //						currently after end 				-> end for next poling time
							if (System.currentTimeMillis() > endPollingTime.toMillis(true)) {
								// Window across midnight, e.g. start 22, end 6. At 23:00 today's
								// 06:00 is past, so the end moves to 06:00 tomorrow; at 03:00 the
								// start moves back to 22:00 yesterday. At 12:00 the end also moves
								// to tomorrow and the start stays at 22:00 today, so noon is
								// outside.
								endPollingTime.set(endPollingTime.toMillis(true) +  1000*60*60*24);
							} else {
								startPollingTime.set(startPollingTime.toMillis(true) - 1000*60*60*24);
							}
							
				        	currentlyInPollingPeriod = (System.currentTimeMillis() > startPollingTime.toMillis(true) && System.currentTimeMillis() < endPollingTime.toMillis(true)); 
				        	nextUpdateInPollingPeriod = (System.currentTimeMillis() + update_interval > startPollingTime.toMillis(true) && System.currentTimeMillis() + update_interval < endPollingTime.toMillis(true));
						} else {
							// polling is always ON
							// nextUpdateForThatWidget should be set to update_interval + now
						}

						Log.d(TAG, appWidgetId + " : current date = " + new Date(currentTime.toMillis(true)));
						Log.d(TAG, appWidgetId + " : polling period : start = " + new Date(startPollingTime.toMillis(true)) + " / end = " + new Date(endPollingTime.toMillis(true)));			
						Log.d(TAG, appWidgetId + " : currentlyInPollingPeriod = " + currentlyInPollingPeriod + " / nextUpdateInPollingPeriod = " + nextUpdateInPollingPeriod);
						
				        // manage next update timer depending on polling period compare to next udpate compare to pollTime.
						// if start == end -> no polling period

						Time nextUpdateTime = new Time();
						
				        // The two comparisons together mean start equals end: no window, so the
				        // next update is one interval from now.
				        if ((pollingStartTime >= pollingEndTime) && (pollingStartTime <= pollingEndTime)) {
							
							// no polling period
				        	nextUpdateTime.set(System.currentTimeMillis() + update_interval);
				        		
				        	// for the moment just schedule next update in update_interval in ms from now
							
						} else {
				        	// Outside the window, the next update waits for the window start,
				        	// moved a day forward if it has passed. With start 8, end 20, interval
				        	// 3 h and the time 19:00, 22:00 is outside and 08:00 today has passed,
				        	// so the alarm is set for 08:00 tomorrow.
				        	if	(nextUpdateInPollingPeriod) {
				        		nextUpdateTime.set(System.currentTimeMillis() + update_interval);
				        		Log.d(TAG, appWidgetId + " : next update set with polling period");							
				        	} else {
            		
				        		if (System.currentTimeMillis() > startPollingTime.toMillis(true)) {
				        			// next is next day
				        			startPollingTime.set(startPollingTime.toMillis(true) + 1000*60*60*24);
				        			Log.d(TAG, appWidgetId + " : start period for that day passed -> startPolling set to next day " + new Date(startPollingTime.toMillis(true)));							        			
				        		}
		            		
				        		// nextUpdateTime now refers to the same Time object as
				        		// startPollingTime.
				        		nextUpdateTime = startPollingTime;
				        		Log.d(TAG, appWidgetId + " : next update set at polling period start " + new Date(startPollingTime.toMillis(true)));						
		            		
				        	}
				        	Log.d(TAG, appWidgetId + " : next refresh date = " + new Date(nextUpdateTime.toMillis(true)));
						}
				        
						// at minimum it's 5 minutes
						long timeInMillisNextUpdate = nextUpdateTime.toMillis(true);
						// Enforces UPDATE_THROTTLE: a time earlier than now + 5 min - 1 s is
						// raised to now + 5 min, so now + 2 min becomes now + 5 min, as does a
						// start hour already in the past.
						if (timeInMillisNextUpdate + 1000 < System.currentTimeMillis() + UPDATE_THROTTLE) {
							timeInMillisNextUpdate = System.currentTimeMillis() + UPDATE_THROTTLE;
						}						

						// keep the earliest alarm time seen so far
						if (timeInMillisNextUpdate <  nextAlarmTime || nextAlarmTime == 0) {
							nextAlarmTime = timeInMillisNextUpdate;
						}
						
						intent = new Intent();
						intent.setClass(this, WebUpdateService.class);
						// The widget id as data makes each widget's PendingIntent distinct, so
						// cancel and set replace only this widget's earlier alarm. When it fires,
						// onStart parses the id back and queues just this widget.
						intent.setData(Uri.parse(Integer.toString(appWidgetId)));
						pendingIntent = PendingIntent.getService(this, 0, intent, 0);
						alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
						alarmManager.cancel(pendingIntent);            
						alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillisNextUpdate, pendingIntent);			      
					} else {
						Log.d(TAG, appWidgetId + " : >>>> widget not configured for periodic update ... no timer ! <<<<");
					}
					
				} catch (Exception e) {       
					// A failure for one widget is logged and the loop continues with the next id;
					// the finally below still closes the cursor.
					Log.e(TAG, appWidgetId + " : not able to read DB data", e);
					e.printStackTrace();
				} finally {
					if (c!= null){
						c.close();
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Error during update, rearm timer for update in 15 minutes");
			e.printStackTrace();
		} finally {
			// cancel backup alarm
			intent = new Intent();
			// Same component and no data as the backup alarm's intent, so this cancel matches that
			// alarm.
			intent.setClass(this, WebUpdateService.class);
			pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			Log.d(TAG,  "backup alarm canceled");

			System.gc();
			// A worker that onStart started after this one found the queue empty goes on: only
			// the latest worker stops the service.
			synchronized (sLock) {
				if (mThread == Thread.currentThread()) {
					this.stopSelf();
				}
			}
		}
	}

	/**
	 * Asks WifiManager to switch Wi-Fi on or off and returns true whatever the request's outcome.
	 */
	private boolean enableWifi(Context context, boolean doEnable) {
    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);         
    	
        wifiManager.setWifiEnabled(doEnable);
        return true;
	}

	/**
	 * True only when Wi-Fi network info exists and reports connected; Wi-Fi that is switched on
	 * but has no connection counts as false.
	 */
	private boolean checkWifiCnx(Context context) {
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	
    	if (networkInfo != null) {
    		boolean connected = networkInfo.isConnected();    		
    		return connected;
    	}

        return false;
	}		
	
	/**
	 * True when either the mobile or the WiMAX network reports connected; false when the device
	 * has neither type.
	 */
	private boolean checkMobileCnx(Context context) {
        ConnectivityManager connectivityManager  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);      
        
        boolean isMobilePresent = (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) || (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null);
        
        if (isMobilePresent) {
	        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        NetworkInfo networkInfoWimax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
	        
			return (networkInfo != null && networkInfo.isConnected() || (networkInfoWimax != null && networkInfoWimax.isConnected()));
        }    
        
		return false;
    }	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Fetches a page as text. It is first read with the Content-Type header's charset, or UTF-8 if
	 * that is absent. If a "charset=" line names a different charset, the page is fetched again
	 * with that charset. There are at most two fetches. On an exception, it returns whatever had
	 * been read so far, possibly an empty string.
	 */
	public static String getPage(String url)  throws ClientProtocolException,IOException{
		StringBuffer stringBuffer = new StringBuffer("");
	    BufferedReader bufferedReader = null;
	    InputStream inputStream = null;
	    String encoding = "utf-8";
	    
	    
	    Log.d(TAG, "getPage : " + url);
	    
	    // nbRestart counts finished passes; the loop repeats only when the first pass asked for a
	    // restart, so there are at most two passes.
	    int nbRestart = 0;
	    boolean needToRestart = true;

	    do {
	        try {
	            Log.d(TAG, "restart : " + nbRestart);
	        	needToRestart = false;
	        	
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpGet httpGet = new HttpGet();
	            URI newUri = new URI(url);                    
	            httpGet.setURI(newUri);
	            HttpResponse httpResponse = httpClient.execute(httpGet);
	            inputStream = httpResponse.getEntity().getContent();
	            
                // Only the first pass reads the header charset; a second pass keeps the charset
                // found in the page.
                if (nbRestart == 0) {
		            Log.d(TAG, "ContentEncoding : " + httpResponse.getEntity().getContentEncoding());
		            Log.d(TAG, "ContentType : " + httpResponse.getEntity().getContentType());
		            
		            String headerContentEncoding = null;
		            // the charset of the Content-Type header: Content-Encoding names a compression
		            if (httpResponse.getEntity().getContentType() != null) {
		            	headerContentEncoding = EntityUtils.getContentCharSet(httpResponse.getEntity());
		            }            
		            if (headerContentEncoding != null && !(headerContentEncoding.equals(""))) {
		                encoding = headerContentEncoding; 
		            }                	
                	
                }
	            
	            // Each pass starts a fresh buffer, so text from a first pass that stopped at a
	            // charset line is dropped.
	            stringBuffer = new StringBuffer("");
	            Log.d(TAG, "read with encoding : " + encoding);
	            
	            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
	            
	            String ligneCodeHTML = bufferedReader.readLine();
	            // Reading stops as soon as a restart is requested, so the first pass goes no
	            // further than the charset line.
	            while((ligneCodeHTML!=null) && (!needToRestart)){
	                stringBuffer.append(ligneCodeHTML);
	                stringBuffer.append("\n");
	                
	                if (nbRestart == 0) {
		                if (ligneCodeHTML != null && ligneCodeHTML.toLowerCase().contains("charset=")) {
		                	Log.d(TAG, "charset line = " + ligneCodeHTML);
		                	// Takes the text after the first charset= (any case) up to the next
		                	// double quote, lowercased: content="text/html; charset=ISO-8859-1"
		                	// gives iso-8859-1. When the value itself begins with a quote, the
		                	// first piece is empty and no restart happens. A line ending in
		                	// charset= throws, which ends the loop through the catch.
		                	String metaCharset = ligneCodeHTML.split("(?i)charset=")[1].split("\"")[0].toLowerCase();
		                	Log.d(TAG, "meta encoding : " + metaCharset);
		                	// Compared in lower case, so a header UTF-8 and a page utf-8 do not
		                	// lead to a second fetch.
		                	if (!metaCharset.equals("") && !encoding.toLowerCase().equals(metaCharset)) {
		                		needToRestart = true;
		                		encoding = metaCharset;
		                	}
		                }	                
	                }
	                
	                ligneCodeHTML = bufferedReader.readLine();            
	            }
	            
	            nbRestart++;
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            break;
	        } finally {
	            if (bufferedReader != null) {
	                try {
	                    bufferedReader.close();
	                } catch (IOException e) {
	                    Log.e(TAG, e.getMessage());
	                }
	            }            
	            // also when no reader could be made on it (a charset the platform lacks)
	            if (inputStream != null) {
	                try {
	                    inputStream.close();
	                } catch (IOException e) {
	                    Log.e(TAG, e.getMessage());
	                }
	            }
	        }
	    } while(needToRestart && (nbRestart <= 1));
	    
	    return stringBuffer.toString();
	}
	
	/**
	 * Wraps text in a Message under EXTRA_TOAST_MESSAGE, the key the toast Handler reads;
	 * Message.obtain takes a pooled instance.
	 */
	private Message getMessage(String message) {
		Message m = Message.obtain();
        Bundle b = new Bundle();
        b.putString(EXTRA_TOAST_MESSAGE, message);                            
        m.setData(b);
        return m;
	}	
}

/*
 * Lets the user choose which of one widget's feed subscriptions are enabled, with every change
 * written straight to the subscriptions table. onCreate reads the widget id from the intent's data
 * URI and the provider id and credentials from its extras, then binds the list to that widget's
 * rows for that provider, sorted by title. Each onResume snapshots the stored subscription keys
 * and starts a background task. The task fetches the provider's current list, deletes rows that
 * have disappeared, stores newly seen ones, and then requeries the cursor on the UI thread.
 * Checkboxes, the category dialog and the all/none buttons write enable flags to the table and
 * requery, so Save only returns RESULT_OK.
 */
package org.elvivio.pure_news.newsManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.R;
import org.elvivio.pure_news.provider.ProviderFeedLister;
import org.elvivio.pure_news.provider.feedly.FeedlyFeedLister;
import org.elvivio.pure_news.provider.googlereader.GoogleReaderFeedLister;
import org.elvivio.pure_news.provider.rome.RomeFeedLister;

public class SubscriptionSelectorActivity extends ListActivity implements View.OnClickListener{
	
	private CheckedCursorAdapter mListAdapter;
	private Button btnSave;
	private Button btnNone;
	private Button btnAll;
	private Button btnAdd;
	public static final String TAG = "SubscriptionSelectorActivity";
	private static final boolean LOGD = false;
	private ListView FListView;
	private int mWidgetId;
	private int mProviderId;
	private String mProviderAuth = null;
	private String mProviderRefreshToken = null;
	private String mFilePath = null;
	
	private ArrayList<String> mSubsListInit;
	public static final String EXTRA_PROVIDER = "mProviderId";
	public static final String EXTRA_PROVIDER_AUTH = "mProviderAuth";
	public static final String EXTRA_PROVIDER_REFRESH_TOKEN = "mProviderRefreshToken";
	public static final String EXTRA_PROVIDER_FILE_PATH = "mFilePath";

	private static final String ADD_NEW_SUBSCRIPTION_FEEDLY = "http://cloud.feedly.com/#subscription%2Ffeed%2F" + URLEncoder.encode("http://rss.lemonde.fr/c/205/f/3050/index.rss");
	private static final String ADD_NEW_SUBSCRIPTION_GOOGLE_READER = "http://www.google.com/reader/m/directory";
	private String mProviderUsername;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setTheme(android.R.style.Theme_Light);
		this.setContentView(R.layout.subscriptions_selector);
		
		// The whole data URI string is parsed as the widget id, so the URI must be a bare integer
		// such as "12"; anything else throws NumberFormatException here.
		mWidgetId = Integer.parseInt(getIntent().getData().toString());
		mProviderId = getIntent().getExtras().getInt(EXTRA_PROVIDER);
		mProviderAuth = getIntent().getExtras().getString(EXTRA_PROVIDER_AUTH);
		mProviderRefreshToken = getIntent().getExtras().getString(EXTRA_PROVIDER_REFRESH_TOKEN);
		mFilePath = getIntent().getExtras().getString(EXTRA_PROVIDER_FILE_PATH);
		
		setupViews(mWidgetId);
        // The spinner is shown right away and only hidden by the refresh task's onPostExecute.
        setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        //check if we are connected to the internet
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // Being offline only raises a warning dialog; the refresh task below is still started.
        if ((activeNetwork == null) || (!activeNetwork.isConnected())) // not connected to the internet
		{
			AlertDialog myAlertDialog = new AlertDialog.Builder(this)
		   	.setTitle(R.string.common_warning)
		   	.setMessage(R.string.common_internet_ko)
		   	.setNegativeButton(getString(R.string.common_ok), null)
		   	.show();
		}
		
		//get the actual subscriptionKeys
		mSubsListInit = SubscrptionDbHelper.getSubscriptionsKeys(this, mWidgetId, mProviderId, false);
		// doInBackground ignores its argument; the task reads the activity's fields instead.
		new RefreshSubscriptionsTask().execute(new String[] {""});

	}
	

	
	/**
	 * Runs on the AsyncTask worker thread, so it must not touch views. The lister is chosen by
	 * mProviderId, and credentials and file path are passed through unchanged.
	 */
	public void refreshSubscriptions(int appWidgetId, String mProviderUsername, String auth, String refreshToken, String filePath)
	{		
		ProviderFeedLister rClient = null;
		
		if (mProviderId == AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER)
			rClient = new GoogleReaderFeedLister();
		else if (mProviderId == AppWidgetDatabase.PROVIDER_ID_FEEDLY)
			rClient = new FeedlyFeedLister();
		else if (mProviderId == AppWidgetDatabase.PROVIDER_ID_OPML)
			rClient = new RomeFeedLister();

		try {
			System.gc();
			
			Log.d(TAG, "getSubscriptionsFromWeb - begin");
			ArrayList<Subscription> subs = rClient.getSubscriptionsFromExternalSource(this, appWidgetId, auth, refreshToken, filePath);
			Log.d(TAG, "getSubscriptionsFromWeb - end");

			// When the fetch returns null, nothing is compared or deleted, so stored subscriptions
			// remain as they were.
			if (subs != null)
			{
				Log.d(TAG, "checkNewOldSubscriptions - begin");
				ArrayList<Subscription> reallyNewSubs = new ArrayList<Subscription>();
				checkNewOldSubscriptions(subs, reallyNewSubs);
				Log.d(TAG, "checkNewOldSubscriptions - end");

				// set enable status for newly created subscriptions
				for (Subscription sub: reallyNewSubs)
				{
					// The enable state is looked up by the subscription's key before putToDb
					// writes the row for this widget.
					boolean isEnabled = SubscrptionDbHelper.isEnabledSubscription(this, appWidgetId, mProviderId, sub.getIdKey());
					sub.setEnable(isEnabled);
					sub.putToDb(this, appWidgetId);
				}
			}


		} catch (Exception e) {
			// Any failure is only printed, so the task still completes and onPostExecute still
			// requeries the list.
			e.printStackTrace();
		}
	}

	private class RefreshSubscriptionsTask extends AsyncTask<String, Integer, Long>
	{
		@Override
		protected Long doInBackground(String... urls)
		{
			refreshSubscriptions(mWidgetId, mProviderUsername, mProviderAuth, mProviderRefreshToken, mFilePath);
			return (long) 0;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			setProgressBarIndeterminateVisibility(false);
			// Requerying on the UI thread reloads the rows the background step inserted or
			// removed.
			mListAdapter.getCursor().requery();
		}
	}
	  
	private void setupViews(int widgetDbId) {
        btnSave = (Button)findViewById(R.id.btnSubSelSave);
        btnNone = (Button)findViewById(R.id.btnSubSelNone);
        btnAll = (Button)findViewById(R.id.btnSubSelAll);
        btnAdd = (Button)findViewById(R.id.btnSubSelAdd);

        btnAdd.setVisibility(View.GONE);
        
        FListView = getListView();
        FListView.setItemsCanFocus(false);
        // Items are made non-focusable so taps reach each row's checkbox and text layout
        // listeners.
        FListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		btnSave.setOnClickListener(this);
		btnNone.setOnClickListener(this);
		btnAll.setOnClickListener(this);	
		btnAdd.setOnClickListener(this);	

        // The two ints are concatenated into the filter, for example widget 7 and provider 2 give
        // "(widget_id=7) AND (provider_id=2)".
        String where = "(widget_id=" + widgetDbId +")"
        + " AND (provider_id=" + mProviderId +")";
        final Cursor cursor = getContentResolver().query( 
        		AppWidgetDatabase.AppWidgets.CONTENT_SUBSCRIPTIONS_URI, 
    			null, 
    			where, 
    			null, 
    			"title");
        
        // The activity now manages the cursor's lifecycle, deactivating it on stop and requerying
        // it on restart.
        startManagingCursor(cursor);
        
     // Now create a cursor adapter and set it to display using our row
        mListAdapter = new CheckedCursorAdapter(
        		this, 
				R.layout.subscriptions_row,
        		cursor,
        		new String[] { "title",  "enable", "feed_url", "_id"},
        		new int[] {R.id.cbSubRow, R.id.tvSubRow1, R.id.tvSubRow2});
			// The mapping arrays only reach the superclass, because the adapter's getView fills
			// every view itself.
			this.setListAdapter(mListAdapter);
	}

	/**
	 * create a new checked list view to manage the check box state
	 *
	 */
	public class CheckedCursorAdapter extends SimpleCursorAdapter {

		/**
		 * The checkbox tag holds the row's _id. The click writes the box's new checked state for
		 * that id, and the requery then redraws the list from the table.
		 */
		final View.OnClickListener cbClickListerner = new View.OnClickListener() {public void onClick(View v) {
			SubscrptionDbHelper.enableSubscription(SubscriptionSelectorActivity.this, 
					(String)v.getTag(), 
					((CheckBox)v).isChecked());
			cursor.requery();
		}};
		
		/**
		 * Tapping a row's text loads that subscription by its _id tag and offers to enable or
		 * disable every subscription in its category for this widget.
		 */
		final View.OnClickListener tvClickListernet = new View.OnClickListener() {public void onClick(View v) {

			final Subscription subs = SubscrptionDbHelper.getSubscription(SubscriptionSelectorActivity.this, mWidgetId, mProviderId, (String)v.getTag());
			
		    final CharSequence[] items = {	getString(R.string.action_select_all_from_this_category), 
		    								getString(R.string.action_unselect_all_from_this_category)};



		    AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionSelectorActivity.this);
		    builder.setTitle("Action");
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		            // The chosen entry is identified by comparing its label with the string
		            // resource, so the two labels must differ.
		            if (items[item].equals(getString(R.string.action_select_all_from_this_category)))
		            {
		            	SubscrptionDbHelper.enableSubscriptionFromCat(SubscriptionSelectorActivity.this, 
		    					mWidgetId, 
		    					subs.getCategoryHaskKey(),
		    					true);
		    			cursor.requery();
		            }
		            else if (items[item].equals(getString(R.string.action_unselect_all_from_this_category)))
		            {
		            	SubscrptionDbHelper.enableSubscriptionFromCat(SubscriptionSelectorActivity.this, 
		    					mWidgetId, 
		    					subs.getCategoryHaskKey(),
		    					false);
		    			cursor.requery();
		            }
		        }
		    });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		
		
		};

		
		
		Activity context;
		/**
		 * The cursor is kept here because getView positions and reads it directly.
		 */
		Cursor cursor;
		public CheckedCursorAdapter(Activity context, int rowContact, Cursor cursor, String[] strings,
				int[] is) {
			super(context, rowContact, cursor, strings, is);
			this.context = context;
			this.cursor = cursor;
		}

		/**
		 * Reuses a recycled row together with its holder stored in the view tag, or inflates a new
		 * row and holder. It then moves the shared cursor to the position and fills the texts, the
		 * check state, the tags and the listeners.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			SubscriptionViewHolder wrapper = null;

			
			if(row == null)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.subscriptions_row, null);

				wrapper = new SubscriptionViewHolder(row);
				row.setTag(wrapper);
			
			}
			else
			{
				wrapper = (SubscriptionViewHolder)row.getTag();
			}

			cursor.moveToPosition(position);
			// This _id is stored as the tag on both the checkbox and the text layout so their
			// listeners know which row was tapped.
			String tag = cursor.getString(cursor.getColumnIndex("_id"));

			//set text1, Wrapper is giving it to get the right view
			wrapper.getTextView1().setText(cursor.getString(cursor.getColumnIndex("title")));

			//set text2, Wrapper is giving it to get the right view
			wrapper.getTextView2().setText(cursor.getString(cursor.getColumnIndex("feed_url")));

			//set text3, Wrapper is giving it to get the right view
			wrapper.getTextView3().setText(cursor.getString(cursor.getColumnIndex("category_name")) + "  ");
			

			
			//set checkBox
			wrapper.getCheckBox().setChecked(cursor.getInt(cursor.getColumnIndex("enable")) == 1);
			// The box is checked only when the enable column equals 1.
			wrapper.getCheckBox().setTag(tag);
			// Listeners and tags are reset on every bind because recycled rows still carry those
			// of an earlier position.
			wrapper.getCheckBox().setOnClickListener(cbClickListerner);

			wrapper.getTextViewLayout().setOnClickListener(tvClickListernet);
			wrapper.getTextViewLayout().setTag(tag);

			return(row);
		}
	}

	/**
	 * Compare the subscriptions from the external source with the ones
	 * already known in the DB
	 * 
	 * 1. collect the new subscriptions into reallyNewKeys
	 * 2. remove from the DB the subscriptions that no longer exist
	 * 
	 */
	private void checkNewOldSubscriptions(ArrayList<Subscription> subsListNew, ArrayList<Subscription> reallyNewKeys)
	{			
	    //Looking for new subscriptions
		for (Subscription sub: subsListNew)
		{
			// A fetched subscription counts as new when its key is missing from the snapshot taken
			// in onResume.
			if (!mSubsListInit.contains(sub.getIdKey()))
			{
				Log.d(TAG, "subscription added : " + sub.getFeedTitle());
				reallyNewKeys.add(sub);
			}
		}
		
		//Looking for removed subscriptions
		for (String subOld: mSubsListInit)
		{
			boolean found = false;

			for (Subscription subNew: subsListNew)
			{
				// Every fetched subscription is scanned for each stored key, so the cost grows
				// with the product of the two list sizes.
				if (subNew.getIdKey().equals(subOld))
				{
					found = true;
					Log.d(TAG, "subscription found : " + subNew.getFeedTitle());
				}
			}
			if (!found)
			{
				Log.d(TAG, "subscription removed : " + subOld + " / remove from DB !!!");
				// A stored key with no fetched match is deleted from the table by its key alone.
				SubscrptionDbHelper.removeSubscription(this, subOld);
				reallyNewKeys.remove(subOld);
			}
		}
	}
	
	// ------------------------------------------------------------------------------------------------
	// Process the buttons behaviour
	// ------------------------------------------------------------------------------------------------

	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btnSubSelSave:
			// Nothing is saved here because every toggle has already been written to the table.
			setResult(RESULT_OK);
			this.finish();
			break;
		case R.id.btnSubSelAll:
			// Sets the enable flag on all of this widget's subscriptions for the current provider,
			// then requeries so the checkboxes reflect it.
			SubscrptionDbHelper.enableMultipleSubscriptions(this, mWidgetId, mProviderId, true);
			mListAdapter.getCursor().requery();
			break;
		case R.id.btnSubSelNone:
			SubscrptionDbHelper.enableMultipleSubscriptions(this, mWidgetId, mProviderId, false);
			mListAdapter.getCursor().requery();
			break;		
		case R.id.btnSubSelAdd:
			// TODO ouvrir un explorer pour rajouter une subscription
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			// Only the Feedly provider sets a data URI; for any other provider the view intent is
			// started without data.
			if (mProviderId == AppWidgetDatabase.PROVIDER_ID_FEEDLY)
				viewIntent.setData(Uri.parse(ADD_NEW_SUBSCRIPTION_FEEDLY));

			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			this.startActivity(viewIntent);
			break;
		}

	}

}

/*
 * Edits one widget's settings, kept in that widget's database row, through parallel tables that
 * pair each spinner or checkbox with its column. onCreate resolves the widget id, inserts a
 * default row when none exists, then loads the row into the controls; saveAndExit writes every
 * control back, marks the row configured, stores the app-wide preferences, returns RESULT_OK and
 * broadcasts the configuration end. Logins, the OPML file choice and imports are written to the
 * row straight away, apart from the save. Subscription, skin and size screens are launched with
 * the widget's id or URI.
 */
package org.elvivio.pure_news;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.elvivio.WidgetConfigureActivityTabCreator.ConfigureActivityTabCreator;
import org.elvivio.WidgetSettingsManager.WidgetSettingsManager;
import org.elvivio.WidgetSizesHider.WidgetSizeHiderActivity;
import org.elvivio.WidgetSkinsManager.SkinManagerActivity;
import org.elvivio.WidgetSkinsManagerParams.PneWidgetSkinManagerPropertiesSkm3;
import org.elvivio.WidgetSkinsManagerParams.WidgetProperties;
import org.elvivio.WidgetSkinsManagerParams.WidgetSkinManagerProperties;
import org.elvivio.pure_news.googleAccounts.GoogleAccounts;
import org.elvivio.pure_news.newsManagement.SubscriptionSelectorActivity;
import org.elvivio.pure_news.prefs.PrefsHasReadInfoPanel;
import org.elvivio.pure_news.prefs.PrefsMain;
import org.elvivio.pure_news.provider.feedly.FeedlyLoginActivity;
import org.elvivio.pure_news.provider.googlereader.GoogleReaderClient;

/**
 * The widget's configuration screen, opened by the launcher when a widget is placed
 * (EXTRA_APPWIDGET_ID) and by the widget's reconfigure button (data = the widget's URI).
 * Every setting lives in the widget's appwidgets row, whose _id is the app widget id.
 */
public class ConfigureActivity extends Activity implements View.OnClickListener {

	/**
	 * With LOGD false the row-creation log line is never written.
	 */
	private static final boolean LOGD = false;
	private static final String TAG = "ConfigureActivity";

	/**
	 * Request codes let onActivityResult tell the Feedly login result from the chosen OPML file.
	 */
	private static final int REQUEST_FEEDLY_LOGIN = 1;
	private static final int REQUEST_OPML_FILE = 2;

	/** Spinner id, display array, Raw array (the stored values), index of the default value. */
	private static final int[][] SPINNERS = {
		{ R.id.conf_spinner_update_freq, R.array.updateFreq, R.array.updateFreqRaw, 3 },
		{ R.id.conf_spinner_polling_start_time, R.array.pollingTime, R.array.pollingTimeRaw, 0 },
		{ R.id.conf_spinner_polling_end_time, R.array.pollingTime, R.array.pollingTimeRaw, 0 },
		{ R.id.conf_spinner_search_days, R.array.searchDays, R.array.searchDaysRaw, 2 },
		{ R.id.conf_spinner_element_count_limit, R.array.elementCountLimit, R.array.elementCountLimitRaw, 1 },
		{ R.id.conf_spinner_viewer, R.array.viewer, R.array.viewerRaw, 0 },
		{ R.id.conf_spinner_element_right_action, R.array.elementRightAction, R.array.elementRightActionRaw, 0 },
		{ R.id.conf_spinner_element_words_count_limit, R.array.elementWordsCountLimit, R.array.elementWordsCountLimitRaw, 1 },
		{ R.id.conf_spinner_date_format, R.array.dateFormat, R.array.dateFormatRaw, 0 },
		{ R.id.conf_spinner_time_format, R.array.timeFormat, R.array.timeFormatRaw, 0 },
		{ R.id.conf_spinner_list_element_view_type, R.array.listElementViewType, R.array.listElementViewTypeRaw, 0 },
		{ R.id.conf_spinner_image_size, R.array.imageSize, R.array.imageSizeRaw, 3 },
		{ R.id.conf_spinner_widget_header_text_color, R.array.textColor, R.array.textColorRaw, 0 },
		{ R.id.conf_spinner_element_header_text_color, R.array.textColor, R.array.textColorRaw, 0 },
		{ R.id.conf_spinner_element_body_text_color, R.array.textColor, R.array.textColorRaw, 0 },
		{ R.id.conf_spinner_element_footer_text_color, R.array.textColor, R.array.textColorRaw, 0 },
		{ R.id.conf_spinner_text_size, R.array.textSize, R.array.textSizeRaw, 1 },
	};
	/**
	 * Index-aligned with SPINNERS: entry i names the column of spinner i, and both hold 17
	 * entries, so adding a spinner means adding its column at the same position.
	 */
	private static final String[] SPINNER_COLUMNS = { "update_freq", "polling_start_time", "polling_end_time",
		"search_days", "message_count_limit", "viewer", "element_right_action", "element_words_count_limit",
		"date_format", "time_format", "list_message_view_type", "image_size", "widget_header_text_color",
		"element_header_text_color", "element_body_text_color", "element_footer_text_color", "text_size" };
	/**
	 * Index 8 is the date format row in both SPINNERS and SPINNER_COLUMNS, and is the only spinner
	 * that accepts values missing from its Raw array.
	 */
	private static final int DATE_FORMAT_SPINNER = 8;

	/** CheckBox id and the column it stores 1/0 in. */
	private static final int[] CHECKBOXES = { R.id.conf_google_reader_enable, R.id.conf_feedly_enable,
		R.id.conf_opml_enable, R.id.conf_refresh_only_if_wifi_available, R.id.conf_auto_enable_wifi_on_refresh,
		R.id.conf_show_only_unread, R.id.conf_internal_viewer_javascript, R.id.conf_mobilizer,
		R.id.conf_cache_articles, R.id.conf_show_widget_header_refresh_time, R.id.conf_show_refresh_button,
		R.id.conf_show_feeds_action_button, R.id.conf_show_element_image };
	/**
	 * Index-aligned with CHECKBOXES, 13 entries each; a box stores 1 when checked and 0 otherwise.
	 */
	private static final String[] CHECKBOX_COLUMNS = { "google_reader_enable", "feedly_enable",
		"opml_enable", "refresh_only_if_wifi_available", "auto_enable_wifi_on_refresh",
		"only_unread", "internal_viewer_javascript", "use_google_mobilizer",
		"cache_articles", "show_widget_header_refresh_time", "show_refresh_button",
		"show_feeds_action_button", "show_element_picture" };

	/** Values of a new row for the columns the readers parse and no control sets. */
	private static final String[][] DEFAULTS = { { "lastUpdated", "0" },
		{ "configured", "0" }, { "background", "" }, { "background_transparency", "0" },
		{ "widget_port_width_ratio", "1.0" }, { "widget_port_height_ratio", "1.0" },
		{ "widget_land_width_ratio", "1.0" }, { "widget_land_height_ratio", "1.0" },
		{ "google_reader_account_email", "" }, { "google_reader_account_password", "" }, { "opml_file", "" },
		{ "scroll_position", "0" }, { "enable_widget_notifications", "0" }, { "on_notification_vibrate", "0" }, { "on_notification_ringtone", "" },
		{ "show_widget_header_refresh_time", "1" }, { "show_refresh_button", "1" },
		{ "show_feeds_action_button", "1" }, { "show_element_picture", "1" } };

	/**
	 * Set once in onCreate; the URI is the appwidgets content URI with this id appended, and every
	 * read and write goes through it.
	 */
	private int mAppWidgetId;
	private Uri mAppWidgetUri;

	/**
	 * Indexed like SPINNERS; mRawValues and mAdapters are kept so a custom date format can be
	 * appended to both the stored and the shown lists.
	 */
	private Spinner[] mSpinners = new Spinner[SPINNERS.length];
	@SuppressWarnings("unchecked")
	private ArrayList<String>[] mRawValues = new ArrayList[SPINNERS.length];
	private ArrayAdapter<?>[] mAdapters = new ArrayAdapter[SPINNERS.length];
	private EditText mTitle;

	/**
	 * Copies of the row's provider credentials and OPML path, passed to the subscription selector
	 * and replaced when a login or file choice succeeds.
	 */
	private String mGoogleAuth;
	private String mFeedlyAuth;
	private String mFeedlyRefreshToken;
	private String mOpmlFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure);

		// From the launcher: EXTRA_APPWIDGET_ID; from the widget's reconfigure button: the row's URI
		Bundle extras = getIntent().getExtras();
		// The launcher path: the id comes straight from the extra.
		if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		} else if (getIntent().getData() != null) {
			// The reconfigure path: the id is looked up from the row URI given as data.
			mAppWidgetId = AppWidgetDatabase.getWidgetDbId(this, getIntent().getData());
		} else {
			mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		}
		// Without a usable id the screen closes before any layout work or database access.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		mAppWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, mAppWidgetId);

		// Back while the widget is being placed tells the launcher to drop it
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, result);

		TabHost tabHost = (TabHost) findViewById(R.id.th_set_menu_tabhost);
		// setup is needed on a TabHost found by id before tabs can be added.
		tabHost.setup();
		addTab(tabHost, R.id.conf_glo_section_providers, R.string.conf_tab_providers, R.drawable.icon_x_config_providers);
		addTab(tabHost, R.id.conf_glo_section_behavior, R.string.conf_tab_behavior, R.drawable.icon_x_config_behavior);
		addTab(tabHost, R.id.conf_glo_section_display, R.string.conf_tab_display, R.drawable.icon_x_config_display);
		addTab(tabHost, R.id.conf_glo_section_system, R.string.conf_tab_system, R.drawable.icon_x_config_system);

		for (int i = 0; i < SPINNERS.length; i++) {
			mSpinners[i] = (Spinner) findViewById(SPINNERS[i][0]);
			// Copied into an ArrayList because Arrays.asList is fixed size and the date format
			// list may grow.
			mRawValues[i] = new ArrayList<String>(Arrays.asList(getResources().getStringArray(SPINNERS[i][2])));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					new ArrayList<String>(Arrays.asList(getResources().getStringArray(SPINNERS[i][1]))));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinners[i].setAdapter(adapter);
			mAdapters[i] = adapter;
		}
		mTitle = (EditText) findViewById(R.id.conf_widget_title);

		int[] buttons = { R.id.conf_btn_google_credential_login, R.id.conf_btn_google_standard_login,
				R.id.conf_btn_google_reader_subscriptions, R.id.conf_btn_feedly_login, R.id.conf_btn_feedly_subscriptions,
				R.id.conf_btn_opml_filebrowser, R.id.conf_btn_opml_subscriptions, R.id.conf_button_date_format,
				R.id.conf_save_and_exit, R.id.conf_btn_hide_widgets_sizes, R.id.conf_btn_settings_manager_export,
				R.id.conf_btn_settings_manager_import, R.id.conf_skin_download_btn };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}

		// Order matters: createRowIfMissing reads mRawValues for the defaults, so it follows the
		// spinner loop, and loadValues returns early when there is no row, so the row is created
		// first.
		createRowIfMissing();
		loadValues();

		// system tab: settings of the whole app
		PrefsMain prefs = new PrefsMain(this);
		((CheckBox) findViewById(R.id.conf_widget_old_background_mode)).setChecked(prefs.getUseOldBackgroundMode());
		((CheckBox) findViewById(R.id.conf_force_in_foreground)).setChecked(prefs.getForceInForeground());
		((CheckBox) findViewById(R.id.conf_hide_launcher_icon)).setChecked(getPackageManager().getComponentEnabledSetting(
				new ComponentName(this, InfoActivity.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		// If the package cannot be found, the version view keeps the text from the layout.
		try {
			((TextView) findViewById(R.id.conf_pure_version)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		WidgetManager.filterWidgetSizes(this);
		// The info panel opens on every visit until its has-read flag is set.
		if (!new PrefsHasReadInfoPanel(this).getHasReadInfoPanel()) {
			startActivity(new Intent(this, InfoActivity.class));
		}
	}

	private void addTab(TabHost tabHost, int contentId, int titleId, int iconId) {
		// The tab's tag is its title text.
		TabHost.TabSpec tab = tabHost.newTabSpec(getString(titleId)).setContent(contentId);
		ConfigureActivityTabCreator.initTabIndicator(this, tab, null, getString(titleId), iconId,
				R.layout.tab_background, R.id.tabText, R.id.tabImg);
		tabHost.addTab(tab);
	}

	/** Inserts the widget's row, with a value in every column a reader parses, when it has none. */
	private void createRowIfMissing() {
		Cursor c = getContentResolver().query(mAppWidgetUri, null, null, null, null);
		// The row exists when the query returns at least one record.
		boolean exists = (c != null) && c.moveToFirst();
		if (c != null) {
			c.close();
		}
		if (exists) {
			return;
		}
		ContentValues values = new ContentValues();
		// The row's _id is the widget id, so mAppWidgetUri addresses it from then on.
		values.put("_id", mAppWidgetId);
		for (int i = 0; i < SPINNERS.length; i++) {
			// Each spinner gets the Raw value at its default index, e.g. update frequency takes
			// entry 3 of updateFreqRaw.
			values.put(SPINNER_COLUMNS[i], mRawValues[i].get(SPINNERS[i][3]));
		}
		for (String column : CHECKBOX_COLUMNS) {
			values.put(column, 0);
		}
		// DEFAULTS are put last, so they override the 0 set by the checkbox loop: the header
		// refresh time, refresh button, feeds action button and element picture columns end up
		// "1".
		for (String[] d : DEFAULTS) {
			values.put(d[0], d[1]);
		}
		values.put("widget_header_text", getString(R.string.widget_title));
		getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);
		if (LOGD) Log.d(TAG, "row created for " + mAppWidgetId);
	}

	/** Shows the stored values of the widget's row in the controls. */
	void loadValues() {
		Cursor c = getContentResolver().query(mAppWidgetUri, null, null, null, null);
		try {
			// With no row the controls keep the selections and texts of the layout.
			if (c == null || !c.moveToFirst()) {
				return;
			}
			for (int i = 0; i < SPINNERS.length; i++) {
				selectRawValue(i, c.getString(c.getColumnIndex(SPINNER_COLUMNS[i])));
			}
			for (int i = 0; i < CHECKBOXES.length; i++) {
				((CheckBox) findViewById(CHECKBOXES[i])).setChecked(c.getInt(c.getColumnIndex(CHECKBOX_COLUMNS[i])) == 1);
			}
			// The credential columns may be null, as createRowIfMissing does not fill the auth and
			// refresh token columns; the subscription buttons then pass null.
			mTitle.setText(c.getString(c.getColumnIndex("widget_header_text")));
			mGoogleAuth = c.getString(c.getColumnIndex("google_reader_account_auth"));
			mFeedlyAuth = c.getString(c.getColumnIndex("feedly_account_auth"));
			mFeedlyRefreshToken = c.getString(c.getColumnIndex("feedly_account_refresh_token"));
			mOpmlFile = c.getString(c.getColumnIndex("opml_file"));
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Selects the entry whose Raw value equals the stored one (numbers compared as numbers: a FLOAT
	 * column gives "3.0" back for "3"). A date format of one's own is added as an entry.
	 */
	@SuppressWarnings("unchecked")
	private void selectRawValue(int spinner, String value) {
		// A null column leaves the spinner on its current entry.
		if (value == null) {
			return;
		}
		ArrayList<String> raw = mRawValues[spinner];
		for (int pos = 0; pos < raw.size(); pos++) {
			// First match wins, either equal text or equal numbers: stored "3.0" selects the Raw
			// entry "3".
			if (raw.get(pos).equals(value) || sameNumber(raw.get(pos), value)) {
				mSpinners[spinner].setSelection(pos);
				return;
			}
		}
		// An unmatched value in any other spinner leaves its selection unchanged.
		if (spinner == DATE_FORMAT_SPINNER) {
			// Added to both lists so that positions stay aligned, then selected at the last index;
			// a value already present is matched above and is not added twice.
			raw.add(value);
			((ArrayAdapter<String>) mAdapters[spinner]).add(value);
			mSpinners[spinner].setSelection(raw.size() - 1);
		}
	}

	/**
	 * Any text that does not parse, such as a date pattern, compares as not equal.
	 */
	private static boolean sameNumber(String a, String b) {
		try {
			return Double.parseDouble(a) == Double.parseDouble(b);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * An update only, so the row must already exist, which onCreate ensures.
	 */
	private void store(ContentValues values) {
		getContentResolver().update(mAppWidgetUri, values, null, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.conf_btn_google_credential_login:
			showCredentialLoginDialog();
			break;
		case R.id.conf_btn_google_standard_login:
			showAccountsDialog();
			break;
		case R.id.conf_btn_google_reader_subscriptions:
			// The Google auth key is whatever the row or the last login holds, possibly null.
			openSubscriptions(AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER, mGoogleAuth, null, null);
			break;
		case R.id.conf_btn_feedly_login:
			startActivityForResult(new Intent(this, FeedlyLoginActivity.class), REQUEST_FEEDLY_LOGIN);
			break;
		case R.id.conf_btn_feedly_subscriptions:
			openSubscriptions(AppWidgetDatabase.PROVIDER_ID_FEEDLY, mFeedlyAuth, mFeedlyRefreshToken, null);
			break;
		case R.id.conf_btn_opml_filebrowser:
			startActivityForResult(new Intent(this, FileBrowserActivity.class), REQUEST_OPML_FILE);
			break;
		case R.id.conf_btn_opml_subscriptions:
			openSubscriptions(AppWidgetDatabase.PROVIDER_ID_OPML, null, null,
					(mOpmlFile == null || mOpmlFile.equals("")) ? null : URLDecoder.decode(mOpmlFile));
			break;
		case R.id.conf_button_date_format:
			showDateFormatDialog();
			break;
		case R.id.conf_save_and_exit:
			saveAndExit();
			break;
		case R.id.conf_skin_download_btn:
			openSkinManager();
			break;
		case R.id.conf_btn_hide_widgets_sizes: {
			Intent wsh = new Intent(this, WidgetSizeHiderActivity.class);
			ArrayList<String> widgetClassListStr = new ArrayList<String>();
			// Class names are passed as strings because the extra is a string list.
			for (Class<?> widgetClass : UpdateService.getWidgetClassList()) {
				widgetClassListStr.add(widgetClass.getName());
			}
			wsh.putStringArrayListExtra(WidgetSizeHiderActivity.INTENT_EXTRA_CLASS_LIST, widgetClassListStr);
			startActivity(wsh);
			break;
		}
		case R.id.conf_btn_settings_manager_export: {
			WidgetSettingsManager manager = new WidgetSettingsManager();
			// The row and the shared preferences are exported separately; only the row export's
			// file name decides between the success and the error toast.
			String filename = manager.exportSettings(this, mAppWidgetId, mAppWidgetUri, new AppWidgetDatabaseAccessor());
			manager.exportSharedSettings(this, mAppWidgetId, PrefsMain.PREF_WIDGET);
			Toast.makeText(this, filename == null ? getString(R.string.common_error)
					: getString(R.string.settings_manager_exported_as, filename), Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.conf_btn_settings_manager_import:
			showImportDialog();
			break;
		}
	}

	/** Lists the exported settings; the chosen one replaces the widget's row and is shown (an error toast if it can't be read). */
	private void showImportDialog() {
		// The chosen archive name is passed back to importSettings as it is listed.
		final String[] names = new WidgetSettingsManager().getArchivedSettings(this);
		new AlertDialog.Builder(this)
			.setTitle(R.string.settings_manager_select_import)
			.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!new WidgetSettingsManager().importSettings(ConfigureActivity.this, mAppWidgetId, mAppWidgetUri, names[which], false,
							new AppWidgetDatabaseAccessor()))
						Toast.makeText(ConfigureActivity.this, R.string.common_error, Toast.LENGTH_LONG).show();
					// The controls are reloaded from the row whether or not the import succeeded.
					loadValues();
				}
			})
			.show();
	}

	/** The skin list for this widget; its choices end with ACTION_CONFIGURATION_END (background redrawn). */
	private void openSkinManager() {
		WidgetProperties widgetProps = new WidgetProperties();
		widgetProps.setBackgroundDefaultResId(R.drawable.background);
		widgetProps.setActionBroadcastAtConfigEnd(UpdateService.ACTION_CONFIGURATION_END);
		Intent intent = new Intent(this, SkinManagerActivity.class);
		// SkinManagerActivity reads the widget's row through this URI.
		intent.setData(mAppWidgetUri);
		intent.putExtra(WidgetProperties.INTENT_BUNDLE_NAME, widgetProps);
		// a new instance reads the skin server addresses (system properties) as they are now
		intent.putExtra(WidgetSkinManagerProperties.INTENT_BUNDLE_NAME, new PneWidgetSkinManagerPropertiesSkm3());
		startActivity(intent);
	}

	private void openSubscriptions(int providerId, String auth, String refreshToken, String filePath) {
		Intent intent = new Intent(this, SubscriptionSelectorActivity.class);
		// The selector reads the widget id from the data as a plain number
		intent.setData(Uri.parse("" + mAppWidgetId));
		// Unused provider fields travel as null extras, e.g. OPML has no auth and Google Reader
		// has no file path.
		intent.putExtra(SubscriptionSelectorActivity.EXTRA_PROVIDER, providerId);
		intent.putExtra(SubscriptionSelectorActivity.EXTRA_PROVIDER_AUTH, auth);
		intent.putExtra(SubscriptionSelectorActivity.EXTRA_PROVIDER_REFRESH_TOKEN, refreshToken);
		intent.putExtra(SubscriptionSelectorActivity.EXTRA_PROVIDER_FILE_PATH, filePath);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result stores nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		ContentValues values = new ContentValues();
		if (requestCode == REQUEST_FEEDLY_LOGIN) {
			mFeedlyAuth = data.getStringExtra(FeedlyLoginActivity.EXTRA_PROVIDER_ACCESS_TOKEN);
			mFeedlyRefreshToken = data.getStringExtra(FeedlyLoginActivity.EXTRA_PROVIDER_REFRESH_TOKEN);
			// The Feedly tokens are written at once, so they persist even if the user leaves
			// without saving.
			values.put("feedly_account_auth", mFeedlyAuth);
			values.put("feedly_account_refresh_token", mFeedlyRefreshToken);
		} else if (requestCode == REQUEST_OPML_FILE) {
			// RomeFeedLister decodes it
			mOpmlFile = URLEncoder.encode(data.getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH));
			// Stored encoded; the OPML subscriptions button decodes it before use.
			values.put("opml_file", mOpmlFile);
		}
		store(values);
	}

	// ------------------------------------------------------------------------------------------
	// Google Reader login: email and password (ClientLogin) or an account of the device

	private void showCredentialLoginDialog() {
		// Email and password fields stacked in one dialog view.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText email = new EditText(this);
		email.setHint(R.string.conf_google_reader_username);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText password = new EditText(this);
		password.setHint(R.string.conf_google_reader_password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(email);
		layout.addView(password);

		new AlertDialog.Builder(this)
			.setTitle(R.string.conf_google_credential_login)
			.setView(layout)
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A non-null password, even an empty one, selects the email-and-password login
					// in GoogleLoginTask.
					new GoogleLoginTask().execute(email.getText().toString(), password.getText().toString());
				}
			})
			.setNegativeButton(R.string.common_cancel, null)
			.show();
	}

	private void showAccountsDialog() {
		// Only accounts of type com.google are offered; with none, a failure toast is shown and
		// nothing else happens.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0) {
			Toast.makeText(this, R.string.conf_google_login_failure, Toast.LENGTH_LONG).show();
			return;
		}
		final String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.conf_google_standard_login)
			.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A null password makes GoogleLoginTask use the device account's key.
					new GoogleLoginTask().execute(names[which], null);
				}
			})
			.show();
	}

	/** Gets the key off the UI thread; params: email, password (null: the device's account). */
	private class GoogleLoginTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mProgress;
		private String mEmail;
		private String mPassword;

		@Override
		protected void onPreExecute() {
			// Indeterminate progress dialog on the UI thread, dismissed in onPostExecute.
			mProgress = ProgressDialog.show(ConfigureActivity.this, null, getString(R.string.conf_google_login_in_progress), true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in fields so onPostExecute, on the UI thread, can store the email and password
			// with the key.
			mEmail = params[0];
			mPassword = params[1];
			try {
				if (mPassword != null) {
					return GoogleReaderClient.getInstance().getGoogleAuthKeyFromUserPwd(mEmail, mPassword);
				}
				return GoogleAccounts.refreshGoogleAuthKey(ConfigureActivity.this, mEmail, null);
			} catch (Exception e) {
				Log.d(TAG, "google login failed : " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String auth) {
			mProgress.dismiss();
			if (auth == null) {
				Toast.makeText(ConfigureActivity.this, R.string.conf_google_login_failure, Toast.LENGTH_LONG).show();
				return;
			}
			mGoogleAuth = auth;
			ContentValues values = new ContentValues();
			values.put("google_reader_account_email", mEmail);
			// An account login stores an empty password instead of null.
			values.put("google_reader_account_password", (mPassword == null) ? "" : mPassword);
			values.put("google_reader_account_auth", auth);
			store(values);
			Toast.makeText(ConfigureActivity.this, R.string.conf_google_login_ok, Toast.LENGTH_LONG).show();
		}
	}

	// ------------------------------------------------------------------------------------------

	private void showDateFormatDialog() {
		final EditText format = new EditText(this);
		// The dialog starts from the Raw value of the current selection, so editing starts from
		// the active pattern.
		format.setText(mRawValues[DATE_FORMAT_SPINNER].get(mSpinners[DATE_FORMAT_SPINNER].getSelectedItemPosition()));
		new AlertDialog.Builder(this)
			.setTitle(R.string.conf_date_custom_format)
			.setMessage(R.string.conf_date_custom_format_details)
			.setView(format)
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The entered pattern is only selected, or added and selected; it reaches the
					// row when the user saves.
					selectRawValue(DATE_FORMAT_SPINNER, format.getText().toString());
				}
			})
			.setNegativeButton(R.string.common_cancel, null)
			.show();
	}

	/** Stores the controls in the row, tells the launcher and the update service, and closes. */
	private void saveAndExit() {
		ContentValues values = new ContentValues();
		for (int i = 0; i < SPINNERS.length; i++) {
			// The stored value is the Raw entry at the selected position, never the displayed
			// text.
			values.put(SPINNER_COLUMNS[i], mRawValues[i].get(mSpinners[i].getSelectedItemPosition()));
		}
		for (int i = 0; i < CHECKBOXES.length; i++) {
			values.put(CHECKBOX_COLUMNS[i], ((CheckBox) findViewById(CHECKBOXES[i])).isChecked() ? 1 : 0);
		}
		values.put("widget_header_text", mTitle.getText().toString());
		// The configured flag is set only here, on save.
		values.put("configured", AppWidgetDatabase.AppWidgetsColumns.CONFIGURED_TRUE);
		store(values);

		PrefsMain prefs = new PrefsMain(this);
		prefs.setUseOldBackgroundMode(((CheckBox) findViewById(R.id.conf_widget_old_background_mode)).isChecked());
		prefs.setForceInForeground(((CheckBox) findViewById(R.id.conf_force_in_foreground)).isChecked());
		prefs.commit();
		// A checked box disables the InfoActivity component to hide the launcher icon;
		// DONT_KILL_APP keeps the running app alive.
		getPackageManager().setComponentEnabledSetting(new ComponentName(this, InfoActivity.class),
				((CheckBox) findViewById(R.id.conf_hide_launcher_icon)).isChecked() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
						: PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK replaces the earlier cancel result so the launcher keeps a newly placed
		// widget.
		setResult(RESULT_OK, result);

		// Explicit broadcast to WidgetRequestReceiver with the row URI, so it applies the new
		// settings to this widget.
		Intent end = new Intent(this, WidgetRequestReceiver.class);
		end.setAction(UpdateService.ACTION_CONFIGURATION_END);
		end.setData(mAppWidgetUri);
		sendBroadcast(end);

		finish();
	}
}

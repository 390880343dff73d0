/*
 * Stores per-widget settings, fetched feed elements and feed subscriptions in a three-table SQLite
 * database, and exposes them through a ContentProvider under one authority. The static UriMatcher
 * turns each incoming URI into a code. query, update, insert, delete and getType switch on that
 * code to pick a table and, for item URIs, a filter on the _id taken from the second path segment.
 * DatabaseHelper owns the schema: onCreate builds all three tables at the current version, and
 * onUpgrade walks the upgradeToVersionN steps in order inside one transaction. The static
 * deleteElements, deleteAllElements and deleteAllSubscriptions helpers open their own helper on
 * the same database file, run one statement and close it again, without going through the
 * provider's URI routing.
 */
package org.elvivio.pure_news;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * mOpenHelper is created in onCreate, which the framework runs before routing any query, insert,
 * update or delete to this instance, and it is then shared by all of those calls.
 */
public class AppWidgetDatabase extends ContentProvider
{
    private static final String TAG = "AppWidgetDatabase";
    private static final boolean LOGD = false;

    /**
     * Every CONTENT_* URI in AppWidgets and every matcher entry in the static block is built from
     * this authority, so changing it moves all of them together.
     */
    public static final String AUTHORITY = "org.elvivio.pure_news";
    /**
     * Built with NO_MATCH as the root code, so match returns -1 for any URI not registered in the
     * static block; update, insert, delete and getType send that case to their default branch,
     * which throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes returned by sUriMatcher. The plain codes act on a whole table under the caller's
     * selection. The _ID codes act on one row named by the second path segment. APPWIDGETS_TYPES
     * reads sqlite_master instead of a table of this app.
     */
    private static final int APPWIDGETS = 101;
    private static final int APPWIDGETS_ID = 102;
    private static final int APPWIDGETS_TYPES = 103;
    private static final int FEED_ELEMENTS = 104;
    private static final int FEED_ELEMENTS_ID = 105;
    private static final int SUBSCRIPTIONS = 106;
    private static final int SUBSCRIPTIONS_ID = 107;

    public static final int PROVIDER_ID_ALL = -1;
    public static final int PROVIDER_ID_LOADING = 0;
    public static final int PROVIDER_ID_GOOGLE_READER = 1;
    public static final int PROVIDER_ID_OPML = 2;
    public static final int PROVIDER_ID_FEEDLY = 3;

    private static final String TABLE_APPWIDGETS = "appwidgets";
    private static final String TABLE_FEED_ELEMENTS = "feed_elements";
    private static final String TABLE_SUBSCRIPTIONS = "subscriptions";

    /**
     * Opens the database lazily: the file is created or upgraded on the first getReadableDatabase
     * or getWritableDatabase call, not when the helper is constructed.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Public contract for clients: the MIME types returned by getType and the base URIs of the
     * three tables. Through BaseColumns it inherits _ID ("_id"), which update also uses as the key
     * name for feed elements, since every table names its key _id.
     */
    public static class AppWidgets implements BaseColumns, AppWidgetsColumns
    {
        //Special appwidget Id reserved for the backup row
        public static final int BACKUP_APPWIDGET_ID = 999999;

        /**
         * Directory and item MIME types handed back by getType: the dir variants describe
         * whole-table URIs, the item variants single-row URIs.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/appwidget";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/appwidget";

        public static final String CONTENT_FEEDELEMENT_TYPE = "vnd.android.cursor.dir/feed_element";
        public static final String CONTENT_ITEM_FEEDELEMENT_TYPE = "vnd.android.cursor.item/feed_element";

        public static final String CONTENT_SUBSCRIPTION_TYPE = "vnd.android.cursor.dir/subscription";
        public static final String CONTENT_ITEM_SUBSCRIPTION_TYPE = "vnd.android.cursor.item/subscription";

        /**
         * Appending a numeric id, as insert does with ContentUris.withAppendedId, gives a URI that
         * the matcher resolves as APPWIDGETS_ID.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_APPWIDGETS);
        /**
         * Resolves to appwidgets/types, which query maps to sqlite_master, so a cursor on it lists
         * SQLite's own schema rows rather than widget rows. getType has no case for it and throws.
         */
        public static final Uri CONTENT_WIDGET_DATA_TYPES_URI = AppWidgets.CONTENT_URI.buildUpon().appendPath("types").build();

        public static final Uri CONTENT_FEED_ELEMENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FEED_ELEMENTS);

        public static final Uri CONTENT_SUBSCRIPTIONS_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SUBSCRIPTIONS);

        /**
         * Resolves to appwidgets/999999; the all-digit segment matches the "#" pattern, so the
         * backup row is read, updated and deleted like any other APPWIDGETS_ID item.
         */
        public static final Uri CONTENT_BACKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_APPWIDGETS + "/" + BACKUP_APPWIDGET_ID);
    }

    public interface FeedElementsColumns
    {
        public static final String _ID = "_id";
        public static final String SUBS_ID_KEY = "subs_id_key";
        /**
         * Matched against one widget id by the LIKE pattern built in deleteElements and
         * deleteAllElements.
         */
        public static final String WIDGET_IDS = "widget_ids";
        public static final String SOURCE = "source";
        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String DATE = "date";
        public static final String UNREAD = "unread";
        public static final String NEW = "new";
        public static final String HIDDEN = "hidden";
        public static final String PROVIDER_ID = "provider_id";
        public static final String EXTERNAL_ID = "external_id";
        public static final String PICTURE_URL = "picture_url";
        public static final String FULL_ARTICLE_HTML = "full_article_html";
        public static final String LINK_URL = "link_url";
    }

    /**
     * _id is a STRING primary key, as for feed elements. WIDGET_ID is an INTEGER column holding
     * the widget row id that deleteAllSubscriptions filters on.
     */
    public interface SubscriptionsColumns
    {
        public static final String _ID = "_id";
        public static final String WIDGET_ID = "widget_id";
        public static final String PROVIDER_ID = "provider_id";
        public static final String EXTERNAL_KEY = "external_key";
        public static final String TITLE = "title";
        public static final String ENABLE = "enable";
        public static final String SUBSCRIPTION_KEY_ID = "subscription_key_id";
        public static final String CATEGORY_NAME = "category_name";
        public static final String CATEGORY_KEY_HASH = "category_key_hash";
        public static final String FEED_URL = "feed_url";
    }

    /**
     * Column names of the appwidgets table, followed by integer constants. Each name here must
     * match a column that createConfigTable or an upgradeToVersionN step actually creates, or
     * reads and writes through the provider fail with an unknown-column error.
     */
    public interface AppWidgetsColumns
    {
        public static final String LAST_UPDATED = "lastUpdated";
        public static final String POLLING_FREQ = "update_freq";
        public static final String NEXT_UPDATE = "nextUpdate";
        public static final String CONFIGURED = "configured";
        public static final String BACKGROUND = "background";
        public static final String BACKGROUND_NINE_PATCH_CHUNCK = "background_nine_patch_chunck";
        public static final String MAIN_TEXT_COLOR = "main_text_color";
        public static final String WIDGET_PORT_WIDTH_RATIO = "widget_port_width_ratio";
        public static final String WIDGET_PORT_HEIGHT_RATIO = "widget_port_height_ratio";
        public static final String WIDGET_LAND_WIDTH_RATIO = "widget_land_width_ratio";
        public static final String WIDGET_LAND_HEIGHT_RATIO = "widget_land_height_ratio";
        public static final String BACKGROUND_TRANSPARENCY = "background_transparency";

        public static final String GOOGLE_READER_ENABLE = "google_reader_enable";
        public static final String GOOGLE_READER_ACCOUNT_EMAIL = "google_reader_account_email";
        public static final String GOOGLE_READER_ACCOUNT_AUTH = "google_reader_account_auth";
        public static final String GOOGLE_READER_ACCOUNT_PASSWORD = "google_reader_account_password";
        public static final String GOOGLE_READER_SELECTED_FEEDS = "google_reader_selected_feeds";

        public static final String OPML_ENABLE = "opml_enable";
        public static final String OPML_SELECTED_FEEDS = "opml_selected_feeds";
        public static final String OPML_FILE = "opml_file";

        public static final String FEEDLY_ENABLE = "feedly_enable";
        public static final String FEEDLY_SELECTED_FEEDS = "feedly_selected_feeds";
        public static final String FEEDLY_ACCOUNT_AUTH = "feedly_account_auth";
        public static final String FEEDLY_ACCOUNT_REFRESH_TOKEN = "feedly_account_refresh_token";

        public static final String DATE_FORMAT = "date_format";
        public static final String TIME_FORMAT = "time_format";
        public static final String SHOW_REFRESH_BUTTON = "show_refresh_button";
        public static final String SHOW_WIDGET_HEADER_REFRESH_TIME = "show_widget_header_refresh_time";
        public static final String SEARCH_DAYS = "search_days";
        public static final String NB_MAX_MESSAGES_PER_TYPE = "nb_max_messages_per_type";
        public static final String ELEMENT_COUNT_LIMIT = "message_count_limit";
        public static final String ELEMENT_WORDS_COUNT_LIMIT = "element_words_count_limit";
        public static final String ONLY_UNREAD = "only_unread";
        public static final String SHOW_FEEDS_ACTION_BUTTON = "show_feeds_action_button";
        public static final String SHOW_ELEMENT_PICTURE = "show_element_picture";
        public static final String IMAGE_SIZE = "image_size";
        public static final String USE_GOOGLE_MOBILIZER = "use_google_mobilizer";
        public static final String CACHE_ARTICLES = "cache_articles";
        public static final String VIEWER = "viewer";
        public static final String ENABLE_INACTIVITY_TO_FIRST = "enable_inactivity_to_first";
        public static final String AUTO_MARK_AS_READ = "auto_mark_as_read";
        public static final String SCROLL_POSITION = "scroll_position";
        public static final String ELEMENT_RIGHT_ACTION = "element_right_action";
        public static final String TEXT_SIZE = "text_size";
        public static final String POLLING_START_TIME = "polling_start_time";
        public static final String POLLING_END_TIME = "polling_end_time";
        public static final String REFRESH_ONLY_IF_WIFI_AVAILABLE = "refresh_only_if_wifi_available";
        public static final String AUTO_ENABLE_WIFI_ON_REFRESH = "auto_enable_wifi_on_refresh";
        public static final String ENABLE_WIDGET_NOTIFICATIONS = "enable_widget_notifications";
        public static final String ON_NOTIFICATION_VIBRATE = "on_notification_vibrate";
        public static final String ON_NOTIFICATION_RINGTONE = "on_notification_ringtone";
        public static final String WIDGET_HEADER_TEXT = "widget_header_text";
        public static final String WIDGET_HEADER_TEXT_COLOR = "widget_header_text_color";
        public static final String ELEMENT_HEADER_TEXT_COLOR = "element_header_text_color";
        public static final String ELEMENT_BODY_TEXT_COLOR = "element_body_text_color";
        public static final String ELEMENT_FOOTER_TEXT_COLOR = "element_footer_text_color";
        public static final String LIST_ELEMENT_VIEW_TYPE = "list_message_view_type";

        public static final String INTERNAL_VIEWER_JAVASCRIPT = "internal_viewer_javascript";

        public static final int LAST_UPDATED_NONE = -1;
        public static final int CONFIGURED_TRUE = 1;

        public static final int SHOW_FALSE = 0;
        public static final int SHOW_TRUE = 1;

        public static final int VIEWER_WEB_BROWSER = 0;
        public static final int VIEWER_INTERNAL = 1;
        public static final int VIEWER_GOOGLE_READEER_APP = 2;
        public static final int VIEWER_FEEDLY_APP = 3;

        public static final int DISABLED = 0;
        public static final int ENABLED = 1;

        public static final int TEXT_SIZE_NORMAL = 0;
        public static final int TEXT_SIZE_SMALL = 1;
        public static final int TEXT_SIZE_BIG = 2;
        public static final int TEXT_SIZE_VERY_BIG = 3;

        public static final int ELEMENT_RIGHT_ACTION_OPEN_ACTION_PANEL = 0;
        public static final int ELEMENT_RIGHT_ACTION_MARK_AS_READ = 1;
        public static final int ELEMENT_RIGHT_ACTION_SHARE = 2;
        public static final int ELEMENT_RIGHT_ACTION_STAR = 3;

        public static final int LIST_ELEMENT_VIEW_TYPE_CLASSIC = 0;
        public static final int LIST_ELEMENT_VIEW_TYPE_COMPACT = 1;

    }

    /**
     * Owns the schema of database.db. A new file goes through onCreate straight at
     * DATABASE_VERSION, and an existing file with a lower stored version goes through onUpgrade.
     * Adding a column therefore means four changes: add it to the create method, write an
     * upgradeToVersionN step, add its case in onUpgrade, and raise DATABASE_VERSION to N. Then
     * both paths end with the same columns.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "database.db";
        /**
         * Must equal the highest case handled in onUpgrade. SQLiteOpenHelper compares it with the
         * version stored in the file to decide whether onCreate, onUpgrade or neither runs.
         */
        private static final int DATABASE_VERSION = 17;

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only for a new file (stored version 0). It builds every
         * table directly at the current schema, so no upgrade step ever runs for a fresh install.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createConfigTable(db);
            createFeedElementsTable(db);
            createSubscriptionsTable(db);
        }

        /**
         * The column list must stay in step with AppWidgetsColumns and with the columns the
         * upgrade steps add. No column here has a DEFAULT clause, so on a freshly created database
         * any column left out of an insert is NULL.
         */
        public void createConfigTable(SQLiteDatabase db)
        {
            db.execSQL(
                "CREATE TABLE " + TABLE_APPWIDGETS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                + AppWidgetDatabase.AppWidgetsColumns.POLLING_FREQ + " FLOAT,"
                + AppWidgetDatabase.AppWidgetsColumns.LAST_UPDATED + " INTEGER,"
                + AppWidgetDatabase.AppWidgetsColumns.NEXT_UPDATE + " INTEGER,"
                + AppWidgetDatabase.AppWidgetsColumns.CONFIGURED + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.BACKGROUND + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.BACKGROUND_NINE_PATCH_CHUNCK + " BLOB, "
                + AppWidgetDatabase.AppWidgetsColumns.WIDGET_PORT_WIDTH_RATIO + " FLOAT, "
                + AppWidgetDatabase.AppWidgetsColumns.WIDGET_PORT_HEIGHT_RATIO + " FLOAT, "
                + AppWidgetDatabase.AppWidgetsColumns.WIDGET_LAND_WIDTH_RATIO + " FLOAT, "
                + AppWidgetDatabase.AppWidgetsColumns.WIDGET_LAND_HEIGHT_RATIO + " FLOAT, "
                + AppWidgetDatabase.AppWidgetsColumns.MAIN_TEXT_COLOR + " STRING, "

                + AppWidgetDatabase.AppWidgetsColumns.GOOGLE_READER_ENABLE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.GOOGLE_READER_ACCOUNT_EMAIL + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.GOOGLE_READER_ACCOUNT_AUTH + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.GOOGLE_READER_ACCOUNT_PASSWORD + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.GOOGLE_READER_SELECTED_FEEDS + " STRING, "

                + AppWidgetDatabase.AppWidgetsColumns.OPML_ENABLE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.OPML_SELECTED_FEEDS + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.OPML_FILE + " STRING, "

                + AppWidgetDatabase.AppWidgetsColumns.FEEDLY_ENABLE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.FEEDLY_SELECTED_FEEDS + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.FEEDLY_ACCOUNT_AUTH + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.FEEDLY_ACCOUNT_REFRESH_TOKEN + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.DATE_FORMAT + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.TIME_FORMAT + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.BACKGROUND_TRANSPARENCY + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.SEARCH_DAYS + " FLOAT, "
                + AppWidgetDatabase.AppWidgetsColumns.NB_MAX_MESSAGES_PER_TYPE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.ONLY_UNREAD + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.SHOW_REFRESH_BUTTON + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.SHOW_FEEDS_ACTION_BUTTON + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.SHOW_ELEMENT_PICTURE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.VIEWER + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.INTERNAL_VIEWER_JAVASCRIPT + " INTEGER, "

                + AppWidgetDatabase.AppWidgetsColumns.AUTO_MARK_AS_READ + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.ENABLE_INACTIVITY_TO_FIRST + " INTEGER, "

                + AppWidgetDatabase.AppWidgetsColumns.TEXT_SIZE + " INTEGER, "

                + AppWidgetDatabase.AppWidgetsColumns.IMAGE_SIZE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.SCROLL_POSITION + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.ELEMENT_COUNT_LIMIT + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.ELEMENT_WORDS_COUNT_LIMIT + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.WIDGET_HEADER_TEXT + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.CACHE_ARTICLES + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.SHOW_WIDGET_HEADER_REFRESH_TIME + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.USE_GOOGLE_MOBILIZER + " INTEGER, "

                + AppWidgetDatabase.AppWidgetsColumns.POLLING_START_TIME + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.POLLING_END_TIME + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.REFRESH_ONLY_IF_WIFI_AVAILABLE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.AUTO_ENABLE_WIFI_ON_REFRESH + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.ELEMENT_RIGHT_ACTION + " INTEGER, "

                + AppWidgetDatabase.AppWidgetsColumns.ENABLE_WIDGET_NOTIFICATIONS + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.ON_NOTIFICATION_VIBRATE + " INTEGER, "
                + AppWidgetDatabase.AppWidgetsColumns.ON_NOTIFICATION_RINGTONE + " STRING, "

                + AppWidgetDatabase.AppWidgetsColumns.WIDGET_HEADER_TEXT_COLOR + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.ELEMENT_HEADER_TEXT_COLOR + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.ELEMENT_BODY_TEXT_COLOR + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.ELEMENT_FOOTER_TEXT_COLOR + " STRING, "
                + AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE + " INTEGER "
                + ");"
            );
        }

        /**
         * Because _id is declared STRING PRIMARY KEY rather than INTEGER PRIMARY KEY, the key
         * comes from the inserted values and is not an alias of SQLite's rowid.
         */
        public void createFeedElementsTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + TABLE_FEED_ELEMENTS + " (" +
                    AppWidgetDatabase.FeedElementsColumns._ID + " STRING PRIMARY KEY, " +
                    AppWidgetDatabase.FeedElementsColumns.SUBS_ID_KEY + " TEXT, " +
                    AppWidgetDatabase.FeedElementsColumns.WIDGET_IDS + " STRING, " +
                    AppWidgetDatabase.FeedElementsColumns.SOURCE + " STRING, " +
                    AppWidgetDatabase.FeedElementsColumns.TITLE + " STRING, " +
                    AppWidgetDatabase.FeedElementsColumns.BODY + " TEXT, " +
                    AppWidgetDatabase.FeedElementsColumns.DATE + " LONG, " +
                    AppWidgetDatabase.FeedElementsColumns.UNREAD + " INTEGER, " +
                    AppWidgetDatabase.FeedElementsColumns.NEW + " INTEGER, " +
                    AppWidgetDatabase.FeedElementsColumns.HIDDEN + " INTEGER, " +
                    AppWidgetDatabase.FeedElementsColumns.PROVIDER_ID + " INTEGER, " +
                    AppWidgetDatabase.FeedElementsColumns.EXTERNAL_ID + " TEXT, " +
                    AppWidgetDatabase.FeedElementsColumns.PICTURE_URL + " STRING, " +
                    AppWidgetDatabase.FeedElementsColumns.FULL_ARTICLE_HTML + " TEXT, " +
                    AppWidgetDatabase.FeedElementsColumns.LINK_URL + " STRING "
                    + ");");
        }

        /**
         * Uses the same string keying as feed elements. WIDGET_ID carries the widgetDbId that
         * deleteAllSubscriptions uses to remove a widget's subscriptions together.
         */
        public void createSubscriptionsTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + TABLE_SUBSCRIPTIONS + " (" +
                    AppWidgetDatabase.SubscriptionsColumns._ID + " STRING PRIMARY KEY, " +
                    AppWidgetDatabase.SubscriptionsColumns.WIDGET_ID + " INTEGER, " +
                    AppWidgetDatabase.SubscriptionsColumns.PROVIDER_ID + " INTEGER, " +
                    AppWidgetDatabase.SubscriptionsColumns.EXTERNAL_KEY + " STRING, " +
                    AppWidgetDatabase.SubscriptionsColumns.TITLE + " TEXT, " +
                    AppWidgetDatabase.SubscriptionsColumns.ENABLE + " INTEGER, " +
                    AppWidgetDatabase.SubscriptionsColumns.CATEGORY_NAME + " STRING, " +
                    AppWidgetDatabase.SubscriptionsColumns.CATEGORY_KEY_HASH + " STRING, " +
                    AppWidgetDatabase.SubscriptionsColumns.FEED_URL + " TEXT "
                    + ");"
            );
        }

        /**
         * Applies each step from oldVersion + 1 up to newVersion in order, inside one transaction.
         * The transaction commits only if every step reports success, so a partly applied upgrade
         * is rolled back as a whole.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Forward path. Otherwise the appwidgets table is dropped and the schema is rebuilt
            // from onCreate.
            if(newVersion > oldVersion)
            {
                // Starts as true so that a pass with no matching case still commits. Every step
                // returns true, so the loop runs to the end unless a step throws.
                boolean done = true;

                // SQLiteOpenHelper already wraps onUpgrade in its own transaction, so this one is
                // nested. Ending it without setTransactionSuccessful marks the enclosing
                // transaction as failed, and the stored version is then not advanced either.
                db.beginTransaction();

                // version is the schema the file has before a pass, and version+1 is the schema
                // that pass reaches. Going from 14 to 17 therefore runs cases 15, 16 and 17 in
                // that order, and each step may assume all earlier columns exist.
                for(int version = oldVersion; version < newVersion; version++)
                {
                    Log.d(TAG, "database update to version : " + (version+1));

                    switch(version+1)
                    {
                        case 2:
                            done = upgradeToVersion2(db);
                            break;
                        case 3:
                            done = upgradeToVersion3(db);
                            break;
                        case 4:
                            done = upgradeToVersion4(db);
                            break;
                        case 5:
                            done = upgradeToVersion5(db);
                            break;
                        case 6:
                            done = upgradeToVersion6(db);
                            break;
                        case 7:
                            done = upgradeToVersion7(db);
                            break;
                        case 8:
                            done = upgradeToVersion8(db);
                            break;
                        case 9:
                            done = upgradeToVersion9(db);
                            break;
                        case 10:
                            done = upgradeToVersion10(db);
                            break;
                        case 11:
                            done = upgradeToVersion11(db);
                            break;
                        case 12:
                            done = upgradeToVersion12(db);
                            break;
                        case 13:
                            done = upgradeToVersion13(db);
                            break;
                        case 14:
                            done = upgradeToVersion14(db);
                            break;
                        case 15:
                            done = upgradeToVersion15(db);
                            break;
                        case 16:
                            done = upgradeToVersion16(db);
                            break;
                        case 17:
                            done = upgradeToVersion17(db);
                            break;
                        // Reached for a target version that has no step; done keeps its previous
                        // value.
                        default:

                            break;
                    }

                    // Stops at the first failing step, so no later step runs against a schema it
                    // does not expect.
                    if(!done) {
                        break;
                    }
                }

                // Only a full run is marked successful. Otherwise endTransaction rolls back every
                // ALTER made in this call and leaves the old schema in place.
                if(done) {
                    db.setTransactionSuccessful();
                }

                db.endTransaction();
            }
            else
            {
                // Drops the appwidgets table, losing all stored widget settings, then rebuilds the
                // schema through onCreate.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPWIDGETS);
                onCreate(db);
            }
        }

        /**
         * Like most steps, it catches any exception, only prints the stack trace, and still
         * returns true. A statement that fails, for example because the column already exists,
         * leaves the step reported as done, and onUpgrade carries on. In a multi-statement step,
         * the statements after the failing one are skipped.
         */
        private boolean upgradeToVersion17(SQLiteDatabase db)
        {
            try
            {
                // With no DEFAULT clause, existing widget rows read NULL for the refresh token
                // until one is stored.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.FEEDLY_ACCOUNT_REFRESH_TOKEN + " STRING");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion16(SQLiteDatabase db)
        {
            try
            {
                // Existing widgets read FEEDLY_ENABLE as 0. The selected feeds and auth columns
                // start as NULL.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.FEEDLY_ENABLE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.FEEDLY_SELECTED_FEEDS + " STRING");
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.FEEDLY_ACCOUNT_AUTH + " STRING");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion15(SQLiteDatabase db)
        {
            try
            {
                // Existing rows get OPML_ENABLE 0 and have NULL selected feeds and file until they
                // are configured.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.OPML_ENABLE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.OPML_SELECTED_FEEDS + " STRING");
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.OPML_FILE + " STRING");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion14(SQLiteDatabase db)
        {
            try
            {
                // Existing rows get 0 for the internal viewer JavaScript setting.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.INTERNAL_VIEWER_JAVASCRIPT + " INTEGER DEFAULT 0");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion13(SQLiteDatabase db)
        {
            try
            {
                // Existing widgets get 1, which equals ELEMENT_RIGHT_ACTION_MARK_AS_READ.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ELEMENT_RIGHT_ACTION + " INTEGER DEFAULT 1");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion12(SQLiteDatabase db)
        {
            try
            {
                // Alters the subscriptions table, not appwidgets; both new category columns are
                // NULL on subscriptions stored before this step.
                db.execSQL("ALTER TABLE " + TABLE_SUBSCRIPTIONS + " ADD COLUMN " + AppWidgetDatabase.SubscriptionsColumns.CATEGORY_NAME + " STRING");
                db.execSQL("ALTER TABLE " + TABLE_SUBSCRIPTIONS + " ADD COLUMN " + AppWidgetDatabase.SubscriptionsColumns.CATEGORY_KEY_HASH + " STRING");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion11(SQLiteDatabase db)
        {
            try
            {
                // With no DEFAULT clause, existing rows hold NULL for the reader auth value.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetDatabase.AppWidgetsColumns.GOOGLE_READER_ACCOUNT_AUTH + " STRING");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion10(SQLiteDatabase db)
        {
            try
            {
                // Alters feed_elements; elements stored before this step have NULL in SUBS_ID_KEY.
                db.execSQL("ALTER TABLE " + TABLE_FEED_ELEMENTS + " ADD COLUMN " + AppWidgetDatabase.FeedElementsColumns.SUBS_ID_KEY + " TEXT");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion9(SQLiteDatabase db)
        {
            try
            {
                // Both Wi-Fi related columns start as 0 on existing rows.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.REFRESH_ONLY_IF_WIFI_AVAILABLE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.AUTO_ENABLE_WIFI_ON_REFRESH + " INTEGER DEFAULT 0");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion8(SQLiteDatabase db)
        {
            try
            {
                // Existing rows get 1, the value of SHOW_TRUE.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SHOW_FEEDS_ACTION_BUTTON + " INTEGER DEFAULT 1");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion7(SQLiteDatabase db)
        {
            try
            {
                // Existing rows get 0 for article caching.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.CACHE_ARTICLES + " INTEGER DEFAULT 0");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion6(SQLiteDatabase db)
        {
            try
            {
                // Alters feed_elements; older elements have no EXTERNAL_ID and read NULL.
                db.execSQL("ALTER TABLE " + TABLE_FEED_ELEMENTS + " ADD COLUMN " + AppWidgetDatabase.FeedElementsColumns.EXTERNAL_ID + " TEXT");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion5(SQLiteDatabase db)
        {
            try
            {
                // Existing rows get an IMAGE_SIZE of 125.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetDatabase.AppWidgetsColumns.IMAGE_SIZE + " INTEGER DEFAULT 125");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Has no try/catch, so a failing ALTER here propagates out of onUpgrade instead of being
         * printed and passed over.
         */
        private boolean upgradeToVersion4(SQLiteDatabase db)
        {
            // All four ratio columns default to 1.0 on existing rows.
            db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_PORT_WIDTH_RATIO + " FLOAT DEFAULT 1.0");
            db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_PORT_HEIGHT_RATIO + " FLOAT DEFAULT 1.0");
            db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_LAND_WIDTH_RATIO + " FLOAT DEFAULT 1.0");
            db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_LAND_HEIGHT_RATIO + " FLOAT DEFAULT 1.0");

            return true;
        }

        private boolean upgradeToVersion3(SQLiteDatabase db)
        {
            try
            {
                // Existing rows get 25 as the word count limit and 0 for the mobilizer setting.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ELEMENT_WORDS_COUNT_LIMIT + " INTEGER DEFAULT 25");
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.USE_GOOGLE_MOBILIZER + " INTEGER DEFAULT 0");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        private boolean upgradeToVersion2(SQLiteDatabase db)
        {
            try
            {
                // The default is a SQL string literal in single quotes, so every existing widget
                // row reads the header text Latest news.
                db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_HEADER_TEXT + " STRING DEFAULT 'Latest news'");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Drops the appwidgets table, then runs onCreate to build the schema again, and returns
         * true once both complete without throwing.
         */
        private boolean destroy(SQLiteDatabase db)
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPWIDGETS);
            onCreate(db);

            return true;
        }
    }

    /**
     * Only constructs the helper. The file is opened, and created or upgraded, on the first query,
     * insert, update or delete. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate()
    {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns the helper created in onCreate, or null if this is called before onCreate has run.
     */
    public DatabaseHelper getOpenHelper()
    {
        return mOpenHelper;
    }

    /**
     * Puts the table and, for item URIs, the id filter into a SQLiteQueryBuilder. The caller's
     * selection and selectionArgs still apply and are joined to that filter with AND. No grouping,
     * having clause or limit is used.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String groupBy = null;

        switch(sUriMatcher.match(uri))
        {
            case APPWIDGETS:
                qb.setTables(TABLE_APPWIDGETS);
                break;
            case APPWIDGETS_ID:
                // For appwidgets/42 the path segments are [appwidgets, 42], so get(1) is the id.
                // The "#" pattern lets only digits through, which is why the id is appended to the
                // WHERE unquoted.
                String appwidgetId = uri.getPathSegments().get(1);
                qb.setTables(TABLE_APPWIDGETS);
                qb.appendWhere(AppWidgets._ID + "=" + appwidgetId);
                break;
            case APPWIDGETS_TYPES:
                // Reads SQLite's schema table, so the rows describe tables and indexes rather than
                // widgets.
                qb.setTables("sqlite_master");
                break;
            case FEED_ELEMENTS:
                qb.setTables(TABLE_FEED_ELEMENTS);
                break;
            case FEED_ELEMENTS_ID:
                String elementId = uri.getPathSegments().get(1);
                qb.setTables(TABLE_FEED_ELEMENTS);
                // appendWhereEscapeString wraps the id in single quotes and doubles any quote
                // inside it, so it's becomes 'it''s'. Any text segment reaches this case, and the
                // column holds strings.
                qb.appendWhere(FeedElementsColumns._ID + " = ");
                qb.appendWhereEscapeString(elementId);
                break;
            case SUBSCRIPTIONS:
                qb.setTables(TABLE_SUBSCRIPTIONS);
                break;
            case SUBSCRIPTIONS_ID:
                String subscriptionId = uri.getPathSegments().get(1);
                qb.setTables(TABLE_SUBSCRIPTIONS);
                qb.appendWhere(SubscriptionsColumns._ID + " = ");
                qb.appendWhereEscapeString(subscriptionId);
                break;
        }

        // The cursor is returned open; closing it is the caller's job.
        Cursor ret = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, null);

        return ret;
    }

    /**
     * Unlike query, the item cases ignore the caller's selection and selectionArgs and match on
     * the id alone, while the table cases pass the caller's selection straight to
     * SQLiteDatabase.update. Returns the number of rows changed, which is 0 when no row has that
     * id.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count = 0;
        switch (sUriMatcher.match(uri))
        {
            case APPWIDGETS:
                count = db.update(TABLE_APPWIDGETS, values, selection, selectionArgs);
                break;
            case APPWIDGETS_ID:
                // The segment holds only digits, so it is parsed to a number and placed in the
                // WHERE clause without quotes.
                long appwidgetId = Long.parseLong(uri.getPathSegments().get(1));
                count = db.update(TABLE_APPWIDGETS, values, AppWidgets._ID + "=" + appwidgetId, null);
                break;
            case FEED_ELEMENTS:
                count = db.update(TABLE_FEED_ELEMENTS, values, selection, selectionArgs);
                break;
            case FEED_ELEMENTS_ID:
                String elementId = uri.getPathSegments().get(1);
                // AppWidgets._ID is the same "_id" name as FeedElementsColumns._ID.
                // sqlEscapeString quotes the text id the same way query does.
                count = db.update(TABLE_FEED_ELEMENTS, values, AppWidgets._ID + " = " + DatabaseUtils.sqlEscapeString(elementId), null);
                break;
            case SUBSCRIPTIONS:
                count = db.update(TABLE_SUBSCRIPTIONS, values, selection, selectionArgs);
                break;
            case SUBSCRIPTIONS_ID:
                String subscriptionId = uri.getPathSegments().get(1);
                count = db.update(TABLE_SUBSCRIPTIONS, values, SubscriptionsColumns._ID + " = " + DatabaseUtils.sqlEscapeString(subscriptionId), null);
                break;
            // APPWIDGETS_TYPES and unmatched URIs land here, so sqlite_master cannot be written
            // through this provider.
            default:
                throw new UnsupportedOperationException();
        }
        return count;
    }

    /**
     * Maps the three table URIs to their dir MIME types and the three item URIs to their item
     * types. The types URI and unknown URIs throw IllegalStateException.
     */
    @Override
    public String getType(Uri uri)
    {
        switch(sUriMatcher.match(uri))
        {
            case APPWIDGETS:
                return AppWidgets.CONTENT_TYPE;
            case APPWIDGETS_ID:
                return AppWidgets.CONTENT_ITEM_TYPE;
            case FEED_ELEMENTS:
                return AppWidgets.CONTENT_FEEDELEMENT_TYPE;
            case FEED_ELEMENTS_ID:
                return AppWidgets.CONTENT_ITEM_FEEDELEMENT_TYPE;
            case SUBSCRIPTIONS:
                return AppWidgets.CONTENT_SUBSCRIPTION_TYPE;
            case SUBSCRIPTIONS_ID:
                return AppWidgets.CONTENT_ITEM_SUBSCRIPTION_TYPE;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Only the three table URIs accept inserts. The middle argument to db.insert names a column
     * that SQLite sets to NULL when values is empty, because an INSERT needs at least one column.
     * On failure db.insert returns -1, and this method then returns null instead of a URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = -1;
        Uri retUri = null;

        switch(sUriMatcher.match(uri))
        {
            case APPWIDGETS:
                rowId = db.insert(TABLE_APPWIDGETS, AppWidgets.LAST_UPDATED, values);
                if(rowId != -1) {
                    retUri = ContentUris.withAppendedId(AppWidgets.CONTENT_URI, rowId);
                }
                break;
            case FEED_ELEMENTS:
                rowId = db.insert(TABLE_FEED_ELEMENTS, AppWidgetDatabase.FeedElementsColumns.DATE, values);
                if(rowId != -1) {
                    retUri = ContentUris.withAppendedId(AppWidgets.CONTENT_FEED_ELEMENTS_URI, rowId);
                }
                break;
            case SUBSCRIPTIONS:
                rowId = db.insert(TABLE_SUBSCRIPTIONS, SubscriptionsColumns.FEED_URL, values);
                if(rowId != -1) {
                    retUri = ContentUris.withAppendedId(AppWidgets.CONTENT_SUBSCRIPTIONS_URI, rowId);
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }

        return retUri;
    }

    /**
     * Like update, the item cases ignore the caller's selection and delete by id alone. For the
     * table cases, a null selection passed to SQLiteDatabase.delete removes every row of the
     * table. Returns the number of rows deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        long appwidgetId;
        String elementId;
        switch(sUriMatcher.match(uri))
        {
            case APPWIDGETS:
                count = db.delete(TABLE_APPWIDGETS, selection, selectionArgs);
                break;
            case APPWIDGETS_ID:
                appwidgetId = Long.parseLong(uri.getPathSegments().get(1));
                count = db.delete(TABLE_APPWIDGETS, "( " + AppWidgets._ID + " = " + appwidgetId + " )", null);
                break;
            case FEED_ELEMENTS:
                count = db.delete(TABLE_FEED_ELEMENTS, selection, selectionArgs);
                break;
            case FEED_ELEMENTS_ID:
                elementId = uri.getPathSegments().get(1);
                count = db.delete(TABLE_FEED_ELEMENTS, FeedElementsColumns._ID + " = " + DatabaseUtils.sqlEscapeString(elementId), null);
                break;
            case SUBSCRIPTIONS:
                count = db.delete(TABLE_SUBSCRIPTIONS, selection, selectionArgs);
                break;
            case SUBSCRIPTIONS_ID:
                elementId = uri.getPathSegments().get(1);
                count = db.delete(TABLE_SUBSCRIPTIONS, SubscriptionsColumns._ID + " = " + DatabaseUtils.sqlEscapeString(elementId), null);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        return count;
    }

    public static int getWidgetDbId(Context ctx, Uri appWidgetUri)
    {
        return Integer.parseInt(appWidgetUri.getLastPathSegment());
    }

    /**
     * Keeps the nb newest elements tagged with this widget and deletes the older ones. It goes
     * through a separate helper that it closes afterwards, and it always returns 0. A whole row is
     * deleted even if WIDGET_IDS also lists other widgets.
     */
    public static int deleteElements(Context ctx, int widgetDbId, int nb)
    {
        DatabaseHelper db = new DatabaseHelper(ctx);

        // LIMIT nb,1000 skips the first nb rows by DATE descending and takes at most 1000 after
        // them. With nb 20 and 50 matching elements, rows 21 to 50 are deleted and the 20 newest
        // stay.
        String sql = "DELETE FROM " + TABLE_FEED_ELEMENTS + " WHERE `_id` IN (" +
                " SELECT `_id` FROM " + TABLE_FEED_ELEMENTS + " WHERE ((',' || " + FeedElementsColumns.WIDGET_IDS + ") LIKE ?)" +
                " ORDER BY " + FeedElementsColumns.DATE + " DESC" +
                " LIMIT " + nb + ",1000" +
        ")";

        Log.d(TAG, "sql = " + sql);
        // The pattern is bound as an argument. For widget 3 it is %,3,%: the prefixed value
        // ",3,13," matches it, but ",13," does not, so id 3 never matches inside 13.
        db.getWritableDatabase().execSQL(sql, new Object[] { "%," + widgetDbId + ",%" });
        // Closes the separate helper opened at the top of the method; the provider's own helper is
        // not touched.
        db.close();

        return 0;
    }

    /**
     * Unlike deleteElements, there is no count limit: every row listing the widget goes, including
     * rows that list other widgets too. It always returns 0.
     */
    public static int deleteAllElements(Context ctx, int widgetDbId)
    {
        DatabaseHelper db = new DatabaseHelper(ctx);

        // Removes every element whose WIDGET_IDS ("3,13,": each id followed by a comma) holds the
        // widget id whole, using the same pattern as deleteElements.
        String sql = "DELETE FROM " + TABLE_FEED_ELEMENTS + " WHERE ((',' || " + FeedElementsColumns.WIDGET_IDS + ") LIKE ?)";

        Log.d(TAG, "sql = " + sql);
        db.getWritableDatabase().execSQL(sql, new Object[] { "%," + widgetDbId + ",%" });
        db.close();

        return 0;
    }

    /**
     * Removes every subscription row of one widget through a separate helper and always returns 0,
     * whatever the number of rows deleted.
     */
    public static int deleteAllSubscriptions(Context ctx, int widgetDbId)
    {
        DatabaseHelper db = new DatabaseHelper(ctx);

        // widgetDbId is an int, so only digits and an optional minus sign enter the SQL. The
        // quoted literal '5' is compared with the INTEGER WIDGET_ID column, and SQLite applies
        // numeric affinity to it, so it matches rows holding 5.
        String sql = "DELETE FROM " + TABLE_SUBSCRIPTIONS + " WHERE (" + SubscriptionsColumns.WIDGET_ID + " = '" + widgetDbId + "')";

        Log.d(TAG, "sql = " + sql);
        db.getWritableDatabase().execSQL(sql);
        db.close();

        return 0;
    }

    /**
     * "#" matches only an all-digit segment and "*" matches any single segment. So
     * appwidgets/types reaches APPWIDGETS_TYPES rather than APPWIDGETS_ID, while any
     * feed_elements/<text> or subscriptions/<text> becomes an item URI.
     */
    static
    {
        sUriMatcher.addURI(AUTHORITY, TABLE_APPWIDGETS, APPWIDGETS);
        sUriMatcher.addURI(AUTHORITY, TABLE_APPWIDGETS + "/#", APPWIDGETS_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_APPWIDGETS + "/types", APPWIDGETS_TYPES);
        sUriMatcher.addURI(AUTHORITY, TABLE_FEED_ELEMENTS, FEED_ELEMENTS);
        sUriMatcher.addURI(AUTHORITY, TABLE_FEED_ELEMENTS + "/*", FEED_ELEMENTS_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_SUBSCRIPTIONS, SUBSCRIPTIONS);
        sUriMatcher.addURI(AUTHORITY, TABLE_SUBSCRIPTIONS + "/*", SUBSCRIPTIONS_ID);
    }

}

/*
 * Builds the rows of a widget's scrolling news list as a MatrixCursor. query takes the last path
 * segment of the request URI as a widget id, reads that widget's display settings from the app
 * widget database, then hands them to loadNewMessages. loadNewMessages fetches the feed elements
 * linked to that widget, newest first, and turns each into HTML-tagged strings for source, date,
 * title and body, plus a cached picture path and the element id. notifyDatabaseModification
 * signals a change on the same URI shape for one widget. The static ctx set in onCreate is used by
 * all three, so onCreate must have run before any of them.
 */
package org.elvivio.pure_news.Scrollable;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.Utils.Utils;
import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.R;
import org.elvivio.pure_news.UpdateService;
import org.elvivio.pure_news.UtilsColor;
import org.elvivio.pure_news.utils.HtmlColor;

public class ScrollableMessageProvider extends ContentProvider  {
	
	private static final String TAG = "PNeScrollableMessageProvider";
	private static final boolean LOGD = false;
	
	// ############### Content Provider static stuff ##################################
	private static final int MAX_MSG_BODY_SIZE = 400;
	/**
	 * Key under which query stores the default favicon bitmap in the image manager, again on every
	 * call.
	 */
	private static final String UNKNOW_FAVICON_KEY = "UNKNOW_FAVICON_KEY";
	public static final String AUTHORITY = "org.elvivio.pure_news.feedprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    private static final int URI_MESSAGES = 0;
    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("messages").build();
    /**
     * Matches messages/<one segment>; that segment is read as the widget id that selects the
     * configuration and the feed elements.
     */
    private static final UriMatcher URI_MATCHER;
    
    /**
     * Values are read back by name through getColumnIndex, so the order here does not matter.
     */
    private static final String[] PROJECTION_WIDGET_CONFIG = new String[] {
		"background",
		"main_text_color",
		"time_format",
		"date_format",
		"time_format", 
		"date_format", 
		"text_size",
		"list_message_view_type",
		"element_header_text_color",
		"element_body_text_color",
		"element_footer_text_color",
		"show_element_picture",
		"only_unread",
    };
    
    /**
     * Full column set a caller can pass as projection; loadNewMessages fills only the columns
     * named in the projection it is given, matched by name.
     */
    public static final String[] PROJECTION_APPWIDGETS = new String[] {
        MessageProviderColumns._id.toString(),
        MessageProviderColumns.source.toString(),
        MessageProviderColumns.date.toString(),
        MessageProviderColumns.title.toString(),
        MessageProviderColumns.body.toString(),
        MessageProviderColumns.feed_img.toString(),
        MessageProviderColumns.feed_fav_icon.toString(),
        MessageProviderColumns.attached_row_data.toString(),
    };
    
    /**
     * Constant names double as column names through toString().
     */
    public enum MessageProviderColumns{
    	_id,source,date,title,body,feed_img,feed_fav_icon,attached_row_data;
    };
    
    
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "messages/*", URI_MESSAGES);
    }
    
    @Override
    public boolean onCreate()
    {
    	// Kept in a static field so that the static loadNewMessages and notifyDatabaseModification
    	// can reach a Context.
    	ctx = getContext();
    	return false;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Read-only provider: nothing is deleted and 0 rows are reported.
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri,
			String[] projection,
			String selection,
			String[] selectionArgs, String sortOrder)
	{
		// Defaults stay in force when the widget has no config row or reading it fails;
		// widgetContactPhotoEnabled is never changed here.
		boolean widgetOnlyUnread = false;
		String widgetDateFormat = "";
		String widgetTimeFormat = "";
		boolean widgetContactPhotoEnabled = true;
		int mTextSize = 0;
		int mElementHeaderTextColor = 0;
		int mElementBodyTextColor = 0;
		int mElementFooterTextColor = 0;
		boolean mShowElementPicture = true;
		
		
		int mMessageViewType = 0;
		
		ContentResolver resolver = ctx.getContentResolver();
		
		// Load basic widget information
		List<String> pathSegList = uri.getPathSegments();
		
		Uri appWidgetuUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon()
				.appendEncodedPath(pathSegList.get(pathSegList.size()-1)).build();

		Cursor cWidgetConfDb = null;
		
		// The meaning of the third argument is left to ImageManager.
		UpdateService.getImageManager(getContext()).put(UNKNOW_FAVICON_KEY, BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_unknow_feed_favicon ),20);

		try {
			cWidgetConfDb = resolver.query(appWidgetuUri,
					PROJECTION_WIDGET_CONFIG, null, null, null);
			// Only the first row is read; a null or empty cursor leaves the defaults.
			if (cWidgetConfDb !=null && cWidgetConfDb.moveToNext() ) {
				
				widgetTimeFormat       = cWidgetConfDb.getString(cWidgetConfDb.getColumnIndex("time_format"));
				widgetDateFormat       = cWidgetConfDb.getString(cWidgetConfDb.getColumnIndex("date_format"));
				mTextSize              = cWidgetConfDb.getInt(cWidgetConfDb.getColumnIndex("text_size"));
				mElementHeaderTextColor = UtilsColor.getIntFromHexStr(cWidgetConfDb.getString(cWidgetConfDb.getColumnIndex("element_header_text_color")));
				mElementBodyTextColor = UtilsColor.getIntFromHexStr(cWidgetConfDb.getString(cWidgetConfDb.getColumnIndex("element_body_text_color")));
				mElementFooterTextColor = UtilsColor.getIntFromHexStr(cWidgetConfDb.getString(cWidgetConfDb.getColumnIndex("element_footer_text_color")));
				// The view type goes through the same hex-string parser as the colours.
				mMessageViewType = UtilsColor.getIntFromHexStr(cWidgetConfDb.getString(cWidgetConfDb.getColumnIndex("list_message_view_type")));
				// Flags are stored as integers: 1 means true, any other value false.
				mShowElementPicture = (cWidgetConfDb.getInt(cWidgetConfDb.getColumnIndex("show_element_picture")) ==1);

				widgetOnlyUnread = (cWidgetConfDb.getInt(cWidgetConfDb.getColumnIndex("only_unread"))==1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cWidgetConfDb != null){
				cWidgetConfDb.close();
			}
		}
		
		
		// Load messages from database
		switch (URI_MATCHER.match(uri))
		{
			case URI_MESSAGES: {
				// The caller owns the returned cursor.
				MatrixCursor mc =    loadNewMessages(this, appWidgetuUri, projection, widgetOnlyUnread,widgetDateFormat,widgetTimeFormat,widgetContactPhotoEnabled,mTextSize,mElementHeaderTextColor,mElementBodyTextColor,mElementFooterTextColor,mMessageViewType,mShowElementPicture);
				
			    return mc;
			}
			default:
				// Only reached after the widget settings have already been read.
				throw new IllegalStateException("Unrecognized URI:" + uri);
		}
		
	}

	private static Context ctx = null;
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	
	public static void notifyDatabaseModification(int widgetId){
		Uri notifUri = CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
		ctx.getContentResolver().notifyChange(notifUri, null);
	}
    
	// ############### end of Content provider stuff ###############################

	public static MatrixCursor loadNewMessages(ContentProvider mcp,Uri appWidgetuUri, String[] projection, boolean widgetOnlyUnread,String widgetDateFormat,String widgetTimeFormat,boolean widgetContactPhotoEnabled, int mTextSize, int mElementHeaderTextColor,int mElementBodyTextColor, int mElementFooterTextColor,int mMessageViewType,boolean mShowElementPicture){
	
		// The resolver comes from the passed provider's context, while the widget id and image
		// manager below use the static ctx.
		final ContentResolver resolver = mcp.getContext().getContentResolver();
		
		// Result columns follow the caller's projection exactly.
		MatrixCursor ret = new MatrixCursor(projection);
		
		// Default size: no tag
		String textSizeHtmlTagStart = "";
		String textSizeHtmlTagEnd = "";
		
		String elementHeaderTextColorTagStart = "";
		String elementHeaderTextColorTagEnd = "";

		String elementBodyTextColorTagStart = "";
		String elementBodyTextColorTagEnd = "";
		
		String elementFooterTextColorTagStart = "";
		String elementFooterTextColorTagEnd = "";
		// SMALL and BIG map to one tag, VERY_BIG to BIG nested twice; any other size adds no tag.
		if(mTextSize == AppWidgetDatabase.AppWidgetsColumns.TEXT_SIZE_SMALL){
			textSizeHtmlTagStart = "<SMALL>";
			textSizeHtmlTagEnd = "</SMALL>";
		}else if(mTextSize == AppWidgetDatabase.AppWidgetsColumns.TEXT_SIZE_BIG){
			textSizeHtmlTagStart = "<BIG>";
			textSizeHtmlTagEnd = "</BIG>";
		}else if(mTextSize == AppWidgetDatabase.AppWidgetsColumns.TEXT_SIZE_VERY_BIG){
			textSizeHtmlTagStart = "<BIG><BIG>";
			textSizeHtmlTagEnd = "</BIG></BIG>";
		}
		
		// -1 means no colour tag; the HtmlColor.getColor result goes after '#'.
		if(mElementHeaderTextColor != -1){
			elementHeaderTextColorTagStart = "<FONT COLOR=\"#" + HtmlColor.getColor(mElementHeaderTextColor) + "\">";
			elementHeaderTextColorTagEnd = "</FONT>";
		}
		
		if(mElementBodyTextColor != -1){
			elementBodyTextColorTagStart = "<FONT COLOR=\"#" + HtmlColor.getColor(mElementBodyTextColor) + "\">";
			elementBodyTextColorTagEnd = "</FONT>";
		}
		
		if(mElementFooterTextColor != -1){
			elementFooterTextColorTagStart = "<FONT COLOR=\"#" + HtmlColor.getColor(mElementFooterTextColor) + "\">";
			elementFooterTextColorTagEnd = "</FONT>";
		}
		
		int widgetDbId = AppWidgetDatabase.getWidgetDbId(ctx, appWidgetuUri);

		String mWidgetShowOnlyUnreadSql="";
		if(widgetOnlyUnread){
			mWidgetShowOnlyUnreadSql = " AND (unread=1)";
		}
		
		Cursor c = null;
		// Get filtered items on providers
		try {
			
			// Matches the whole id inside the comma-terminated widget_ids list: with a comma put in
			// front, id 3 matches ",3," in ",13,3," but not ",13,".
			String qry = "((',' || widget_ids) LIKE ?)";
			if(widgetOnlyUnread){
				qry += mWidgetShowOnlyUnreadSql;
			}

			// For widget id 7 the argument is "%,7,%". Rows come newest first.
			c = resolver.query(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, null,qry , new String[] { "%," + widgetDbId + ",%" }, "date DESC");

			// Column indices are looked up once before the loop. A null cursor fails here and the
			// catch returns the still-empty result.
			int cols = projection.length;
			int msgDateId = c.getColumnIndex("date");
			int msgIsUnreadId = c.getColumnIndex("unread");
			int msgBodyId = c.getColumnIndex("body");
			int msgTitleId = c.getColumnIndex("title");
			int msgSourceId = c.getColumnIndex("source");
			int msgKeyIdId = c.getColumnIndex("_id");

			int pictureUrlId = c.getColumnIndex("picture_url");

			final int providerIdId = c.getColumnIndex("provider_id");

			while(c != null && c.moveToNext()){
				Object[] values = new Object[cols];
				// The date column holds epoch milliseconds.
				Date msgDate = new Date(c.getLong(msgDateId));
				final boolean msgIsUnread = c.getInt(msgIsUnreadId) == 1;
				String msgBody = c.getString(msgBodyId);
				String msgSubject = c.getString(msgTitleId);
				final String msgKeyId = c.getString(msgKeyIdId);
				final String source = c.getString(msgSourceId);
				String pictureUrl = c.getString(pictureUrlId);
				int providerId = c.getInt(providerIdId);

				final ImageManager im = UpdateService.getImageManager(ctx);
				
				for (int i = 0, l = cols; i < l; i++)
				{
					String column = projection[i];
					if (MessageProviderColumns._id.toString().equals(column)) {
						// _id receives the column position i, so every row gets the same value;
						// the element's own id goes into attached_row_data instead.
						values[i] = i;
					} else if (MessageProviderColumns.source.toString().equals(column)) {
						// Colour tags sit inside the size tags, and a trailing space is added
						// before the colour ends.
						values[i] = elementFooterTextColorTagStart+source+" "+elementFooterTextColorTagEnd;
						values[i] = textSizeHtmlTagStart+values[i]+textSizeHtmlTagEnd;
					} else if (MessageProviderColumns.date.toString().equals(column)) {

						// Year, month and day are compared with Date's getters in the default time
						// zone. A message from 09:15 today gives the time only; one from yesterday
						// gives date, a space, then time.
						Date today = new Date(System.currentTimeMillis()); 
						String dt;
						// A message from today is shown with time alone.
						if(msgDate.getYear() == today.getYear() && msgDate.getMonth() == today.getMonth() && msgDate.getDate() == today.getDate()){
							dt = Utils.getTimeString(widgetTimeFormat,msgDate).toString();
						}else{
							dt = Utils.getDateString(widgetDateFormat, msgDate).toString() + " " + Utils.getTimeString(widgetTimeFormat,msgDate).toString();
						}
						values[i] = elementFooterTextColorTagStart+dt+" "+elementFooterTextColorTagEnd;
						values[i] = textSizeHtmlTagStart+values[i]+textSizeHtmlTagEnd;
					} else if (MessageProviderColumns.title.toString().equals(column)) {

						// The star marks unread items from a positive provider id, and only when
						// the widget is not already limited to unread items.
						if (msgIsUnread && providerId > 0 && !widgetOnlyUnread)
							msgSubject = "\u2605 " + msgSubject;
						// Concatenating the Spanned returned by Html.fromHtml keeps only its plain
						// text, so the title's own markup is dropped inside the added tags.
						values[i] = elementHeaderTextColorTagStart+Html.fromHtml(msgSubject)+elementHeaderTextColorTagEnd;
						values[i] = textSizeHtmlTagStart+values[i]+textSizeHtmlTagEnd;
					} else if (MessageProviderColumns.body.toString().equals(column)) {
						// A null body becomes empty. A 1000-character body keeps characters 0 to
						// 399 before HTML conversion, so a tag cut in half is possible.
						if(msgBody == null) msgBody = "";
						int _msg_len = msgBody.length();
						if (_msg_len > MAX_MSG_BODY_SIZE) _msg_len = MAX_MSG_BODY_SIZE;
						msgBody = msgBody.substring(0, _msg_len);

						values[i] = elementBodyTextColorTagStart+Html.fromHtml(msgBody)+elementBodyTextColorTagEnd;
						values[i] = textSizeHtmlTagStart+values[i]+textSizeHtmlTagEnd;
					} else if (MessageProviderColumns.feed_img.toString().equals(column)) {
						
						// A path is given only when pictures are enabled, the URL is non-empty and
						// the file is already in the image cache; nothing is downloaded here, and
						// every other case yields null.
						if(mShowElementPicture){
						
							if (pictureUrl != null && !pictureUrl.equals("")){
								
								String fileImgName = im.getKeyFromUrl(pictureUrl);
								String fullFilePath = im.getImageCachePath() + fileImgName;
								
								
								File fileImg = new File(fullFilePath);
								
								if(fileImg.exists()){
									// Pass the cached file path directly instead of decoding the image
									values[i] = fullFilePath;
								}else{
									values[i] = null;
								}
							} else {
								values[i] = null;
							}
						}else{
							values[i] = null;	
						}
						
					} else if(MessageProviderColumns.feed_fav_icon.toString().equals(column)) {
						// No favicon value is provided
					} else if(MessageProviderColumns.attached_row_data.toString().equals(column)) {
						// The element's _id string lets a row be traced back to its feed element.
						values[i] = msgKeyId;
					}
				}
				ret.addRow(values);
			}
			// Logged whether or not LOGD is set.
			Log.d(TAG,"nb feed elements returned = " + c.getCount());
		} catch (Exception e) {
			// A failure partway through keeps the rows already added; they are still returned.
			e.printStackTrace();
		} finally {
			if(c !=null){
				c.close();
			}
		}

		return ret;
		
	}
	
}

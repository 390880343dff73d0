/*
 * Builds the rows of a scrollable app-widget list from a content provider. onDataSetChanged first
 * reads this widget's settings row (date and time formats, text size, colors, view type, picture
 * and unread flags, image size) into fields. It then queries the feed elements linked to the
 * widget, newest first, and caches their column indexes. getCount and getViewAt read only from
 * that cursor, and getViewAt turns each row into a RemoteViews whose layout is chosen from the
 * image size, with HTML size tags around the text and click fill-in intents carrying the row id.
 * The cursor is replaced on each data change and closed in onDestroy.
 */
package org.elvivio.pure_news.Scrollable;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.util.Date;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.Utils.Utils;
import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.R;
import org.elvivio.pure_news.UpdateService;
import org.elvivio.pure_news.UtilsColor;

@SuppressLint("NewApi")
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	private static final String	TAG	 = "StackRemoteViewsFactory";
	private static final boolean LOGD = false;

	ImageManager im              = null;
	/**
	 * Column indexes into mCursor, reset in onDataSetChanged after each item query and read by
	 * getViewAt; they stay 0 until the first query has run.
	 */
	int pictureUrlId = 0;
	int titleIndex = 0;		
	int bodyIndex = 0;
	int sourceIndex = 0;	
	int dateIndex = 0;
	int urlIndex = 0;
	/**
	 * Index of the _id column, whose value becomes the item key put in every click fill-in intent.
	 */
	int msgKeyIdId = 0;
	int msgIsUnreadIndex = 0;
	int providerIdIndex = 0;
	
    /**
     * Taken from the launching intent; when the extra is missing it is INVALID_APPWIDGET_ID, and
     * both the settings query and the item filter are built from that value.
     */
    private int mAppWidgetId;
    /**
     * Owned by this factory: closed before each requery in onDataSetChanged and again in
     * onDestroy.
     */
    private Cursor mCursor          = null;
    private Context mContext        = null;
    /**
     * Patterns read from the settings row and handed to Utils when the row date is formatted.
     */
    private String timeFormat;
    private String dateFormat;

    /**
     * Wrapped around every text field before HTML parsing; both are empty for the normal size, so
     * the text is parsed with no size change.
     */
    private String	textSizeHtmlTagStart;
    private String	textSizeHtmlTagEnd;
    private int		textSize;
	/**
	 * Colors parsed from hex strings in the settings row; the header color is used for the title,
	 * and the footer color for both source and date.
	 */
	private int mElementHeaderTextColor;
	private int mElementBodyTextColor;
	private int mElementFooterTextColor;
	/**
	 * Body, source, date and picture are shown only when this equals
	 * LIST_ELEMENT_VIEW_TYPE_CLASSIC; any other value leaves just the title.
	 */
	private int listMessageViewType;

	private boolean showElementPicture;

	/**
	 * When true, the item query keeps only unread rows and getViewAt skips the star prefix.
	 */
	private boolean unreadOnly = false;
	
	/**
	 * Selects one of the eight row layouts in getViewAt.
	 */
	private int imageSize = 0;
    
    public StackRemoteViewsFactory(Context context, Intent intent)
    {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public int getViewTypeCount() 
	{
        // Matches the eight layouts getViewAt can return, one per imageSize band.
        return 8;
    }

    @Override
    public void onCreate()
    {
        // Fetched once here; getViewAt uses it only for rows that have a picture URL.
        im = UpdateService.getImageManager(mContext);		
    }
    
    @Override
    public void onDestroy()
    {
        if(mCursor != null)
        {
             mCursor.close();
        }
    }
    
    
    @Override
    public int getCount()
    {
    	int nbItems = 0;
        if(mCursor != null)
        {
    		// Row count of the last query; before the first onDataSetChanged the cursor is null
    		// and 0 is returned.
    		nbItems = mCursor.getCount();
        	Log.d(TAG, "[" + mAppWidgetId + "] getCount " + nbItems);
        }
        else
        {
        	Log.d(TAG, "[" + mAppWidgetId + "] getCount -> cursor not initialized !!!!");
        }

        return nbItems; 
    }
    
    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, and hasStableIds reports them as stable.
        return position; // On retourne en guise d'id la position
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }
    
	
    @Override
    public RemoteViews getViewAt(int position)
    {
        CharSequence	title			= "";
        CharSequence 	body 			= "";
        CharSequence 	source 			= "";
        String 			pictureUrl 		= null;
        Date 			date 			= null;
        String 			url 			= null;
        boolean 		msgIsUnread 	= false;
        int				providerId		= 0;
        String			msgKeyId    	= null;
        
        // Récupère les infos du news à la position "position" du ListView :

    	if(mCursor.moveToPosition(position))
        {
    		msgKeyId = mCursor.getString(msgKeyIdId);

    		pictureUrl = mCursor.getString(pictureUrlId);
    		
            title = mCursor.getString(titleIndex);
            
            String body1 = mCursor.getString(bodyIndex);	            
            if(body1 != null)
            {
            	// The body is parsed as HTML here; only its plain text is used later, after being
            	// escaped.
            	body = Html.fromHtml(body1);
            }
            else
            {
            	body = new SpannedString("");
            }
            
            source = mCursor.getString(sourceIndex);
            
            // The date column holds milliseconds since the epoch.
            date = new Date(mCursor.getLong(dateIndex));
            
            url = mCursor.getString(urlIndex);
            
            msgIsUnread = mCursor.getInt(msgIsUnreadIndex) == 1 ? true : false;

            providerId = mCursor.getInt(providerIdIndex);
        }
        else
    	{
    		// A position the cursor cannot reach gives an empty row dated now; msgKeyId stays
    		// null, so its click intents carry a null key.
    		pictureUrl = null;
    		title = "";
    		body = new SpannedString("");
    		source = "";
    		date = new Date();            
    		msgIsUnread = false;
    		providerId = 0;
    		
    		Log.d(TAG, "data KO");
    	}
        
		// Example: imageSize 160 fails the 250, 200 and 175 tests and matches 150, giving type_75;
		// values of 250 and above get type_125, and anything under 75 gets type_25.
		int layoutId = R.layout.widget_elem_scroll_type_125;
        
        if (imageSize >= 250)
        {
        	layoutId = R.layout.widget_elem_scroll_type_125;
        }
        else if (imageSize >= 200)
        {
        	layoutId = R.layout.widget_elem_scroll_type_100;
        }
        else if (imageSize >= 175)
        {
        	layoutId = R.layout.widget_elem_scroll_type_87;
        }
        else if (imageSize >= 150)
        {
        	layoutId = R.layout.widget_elem_scroll_type_75;
        }
        else if (imageSize >= 125)
        {
        	layoutId = R.layout.widget_elem_scroll_type_62;
        }
        else if (imageSize >= 100)
        {
        	layoutId = R.layout.widget_elem_scroll_type_50;
        }
        else if (imageSize >= 75)
        {
        	layoutId = R.layout.widget_elem_scroll_type_37;
        }
        else // imageSize < 75
        {
        	layoutId = R.layout.widget_elem_scroll_type_25;
        }
        
        
        // We'll need to use a RemoteViews object to specify the layout of a single list item
        // Select the correct layout to use
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), layoutId);

    	// The star marks unread rows only when the provider id is positive and the list is not
    	// already filtered to unread rows.
    	if(msgIsUnread && (providerId > 0) && (unreadOnly != true))
    	{
    		title = "\u2605 " + title;
    	}

    	String titleSpanned;
    	// Title :
    	titleSpanned = textSizeHtmlTagStart + title.toString().replace("\n", " ") + textSizeHtmlTagEnd;
        // Newlines were replaced by spaces above; the title is not escaped, so any markup in it is
        // parsed along with the size tags.
        rv.setTextViewText(R.id.widget_list_msg1_title, new SpannableString(Html.fromHtml(titleSpanned)));
        rv.setTextColor(R.id.widget_list_msg1_title, mElementHeaderTextColor);

    	// Body :
    	if(listMessageViewType == AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_CLASSIC) // If == "body"
    	{
        	// body was already parsed from HTML, so its plain text is escaped before the size tags
        	// are added and it is parsed again.
        	titleSpanned = textSizeHtmlTagStart + TextUtils.htmlEncode(body.toString().replace("\n", " ")) + textSizeHtmlTagEnd;
        	rv.setTextViewText(R.id.widget_list_msg1_body, new SpannableString(Html.fromHtml(titleSpanned)));
        	rv.setTextColor(R.id.widget_list_msg1_body, mElementBodyTextColor);
    	}
    	else
    	{
    		// GONE also removes the view's space, so the title can use the row.
    		rv.setViewVisibility(R.id.widget_list_msg1_body, View.GONE);
    	}

    	// Source :
    	if(listMessageViewType == AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_CLASSIC) // If == "body"
    	{
        	titleSpanned = textSizeHtmlTagStart + source.toString().replace("\n", " ") + textSizeHtmlTagEnd;
        	rv.setTextViewText(R.id.widget_list_msg1_source, new SpannableString(Html.fromHtml(titleSpanned)));
        	rv.setTextColor(R.id.widget_list_msg1_source, mElementFooterTextColor);
    	}
    	else
    	{
    		rv.setViewVisibility(R.id.widget_list_msg1_source, View.GONE);
    	}

    	
        // Afficher :
    	// - Que l'heure : si on est lu même jour
    	// - La date : si ce n'est pas le même jour
    	if(listMessageViewType == AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_CLASSIC) // If == "body"
    	{
    		// The deprecated Date getters compare year, month and day in the device's local time
    		// zone.
    		Date currentDayDate = new Date(System.currentTimeMillis());
    		
    		String dateStr;
    		// When the year, month and day match today's, only the time is shown; otherwise the
    		// date comes before the time.
    		if((date.getYear() == currentDayDate.getYear()) && (date.getMonth() == currentDayDate.getMonth()) && (date.getDate() == currentDayDate.getDate()))
    		{
                // Example: a row from earlier today shows only the time; one from yesterday shows
                // the date, a space, then the time.
                dateStr = Utils.getTimeString(timeFormat, date).toString();
    		}
    		else
    		{
                dateStr = Utils.getDateString(dateFormat, date).toString() + " " + Utils.getTimeString(timeFormat, date).toString();
    		}
        	titleSpanned = textSizeHtmlTagStart + dateStr + textSizeHtmlTagEnd;
        	rv.setTextViewText(R.id.widget_list_msg1_msg_date, new SpannableString(Html.fromHtml(titleSpanned)));
    	
        	rv.setTextColor(R.id.widget_list_msg1_msg_date, mElementFooterTextColor);
    	}
    	else
    	{
    		rv.setViewVisibility(R.id.widget_list_msg1_msg_date, View.GONE);
    	}
    	
    	if(listMessageViewType == AppWidgetDatabase.AppWidgetsColumns.LIST_ELEMENT_VIEW_TYPE_CLASSIC) // If == "body"
    	{
    		// Picture :
    		String newPictureUrl = null;
    		// A picture is looked for only when pictures are enabled and the URL is not null or
    		// empty.
    		if (showElementPicture && (pictureUrl != null) && !pictureUrl.equals(""))
    		{
				String fileImgName = im.getKeyFromUrl(pictureUrl);
				String fullFilePath = im.getImageCachePath() + fileImgName;

				// The image is set only when a file exists at the built path; otherwise
				// newPictureUrl stays null and the view is hidden below.
				if(new File(fullFilePath).exists())
				{
					newPictureUrl = fullFilePath;
					// The URI is built from the package name plus ".skins/" and the absolute file
					// path, so the image is served through that content authority.
					Uri uri = Uri.parse("content://" + mContext.getPackageName() + ".skins/" + fullFilePath);
					rv.setImageViewUri(R.id.widget_list_msg1_img, uri);
				}
    		}

    		rv.setViewVisibility(R.id.widget_list_msg1_img, newPictureUrl != null ? View.VISIBLE : View.GONE);
    	}
    	else
    	{
    		rv.setViewVisibility(R.id.widget_list_msg1_img, View.GONE);
    	}
        
        // Chaque zone cliquable déclenche un "FillInIntent" avec comme paramètres
        // l'id du message et l'id de la vue cliquée.
        Intent fillInIntent = new Intent();
        // These extras only take effect when the host list has a pending intent template; each
        // fill-in intent is merged into it, and the view id tells which area was tapped.
        Bundle extras       = new Bundle();
            
        extras.putString("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", msgKeyId);
        extras.putInt("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msg1_center);
        
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_list_msg1_center, fillInIntent);
        
        {
            Intent bodyClickIntent = new Intent();
            Bundle extras1         = new Bundle();

            extras1.putString("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", msgKeyId);
            // Each area gets its own Intent and Bundle, so every area keeps its own view id.
            extras1.putInt("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msg1_right);

            bodyClickIntent.putExtras(extras1);
            rv.setOnClickFillInIntent(R.id.widget_list_msg1_right, bodyClickIntent);
        }
        
        {
            Intent bodyHeadClickIntent = new Intent();
            Bundle extras1         = new Bundle();
            
            extras1.putString("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", msgKeyId);
            extras1.putInt("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msg1_title);
            
            bodyHeadClickIntent.putExtras(extras1);
            rv.setOnClickFillInIntent(R.id.widget_list_msg1_title, bodyHeadClickIntent);
        }
        
        {
            Intent contactClickIntent = new Intent();
            Bundle extras1         = new Bundle();
            
            extras1.putString("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", msgKeyId);
            extras1.putInt("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msg1_img);
            
            contactClickIntent.putExtras(extras1);
            rv.setOnClickFillInIntent(R.id.widget_list_msg1_img, contactClickIntent);
        }
        
        
        // Every field set above is sent with this row, and the hidden views stay hidden even when
        // the row has no data.
        return rv;
    }
	
    @Override
    public RemoteViews getLoadingView()
    {
        // We aren't going to return a default loading view
        return null;
    }


	@Override
	public void onDataSetChanged()
	{
    	Log.d(TAG, "[" + mAppWidgetId + "] onDataSetChanged");

		// Load widget configuration :

		Cursor widgetConfCur = null;

		try
		{
			// Get the database uri
			Uri uri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, mAppWidgetId);

			// The settings URI ends with the widget id, and only the first row returned is read.
			widgetConfCur = mContext.getContentResolver().query(uri, null, null, null, null);

			// If no row is found, every settings field keeps its earlier value, which is the
			// initial default on the first call.
			if (widgetConfCur != null && widgetConfCur.moveToNext())
			{
				this.timeFormat = widgetConfCur.getString(widgetConfCur.getColumnIndex("time_format"));
				this.dateFormat = widgetConfCur.getString(widgetConfCur.getColumnIndex("date_format"));
				textSize = widgetConfCur.getInt(widgetConfCur.getColumnIndex("text_size"));
				textSizeHtmlTagStart = "";
				textSizeHtmlTagEnd   = "";			

				// If 1 -> Apply "small"
				if(textSize == AppWidgetDatabase.AppWidgetsColumns.TEXT_SIZE_SMALL)
				{
					textSizeHtmlTagStart = "<SMALL>";
					textSizeHtmlTagEnd   = "</SMALL>";			
				}
				// If 2 -> Apply "big"
				else if(textSize == AppWidgetDatabase.AppWidgetsColumns.TEXT_SIZE_BIG)
				{
					textSizeHtmlTagStart = "<BIG>";
					textSizeHtmlTagEnd   = "</BIG>";			
				}
				// If 3 -> Apply "Huge"
				else if(textSize == AppWidgetDatabase.AppWidgetsColumns.TEXT_SIZE_VERY_BIG)
				{
					textSizeHtmlTagStart = "<BIG><BIG>";
					textSizeHtmlTagEnd   = "</BIG></BIG>";			
				}

				mElementHeaderTextColor		= UtilsColor.getIntFromHexStr(widgetConfCur.getString(widgetConfCur.getColumnIndex("element_header_text_color")));
				mElementBodyTextColor      	= UtilsColor.getIntFromHexStr(widgetConfCur.getString(widgetConfCur.getColumnIndex("element_body_text_color")));
				mElementFooterTextColor    	= UtilsColor.getIntFromHexStr(widgetConfCur.getString(widgetConfCur.getColumnIndex("element_footer_text_color")));
				// The view type is read with the same hex-string helper as the colors.
				listMessageViewType      	= UtilsColor.getIntFromHexStr(widgetConfCur.getString(widgetConfCur.getColumnIndex("list_message_view_type")));
				showElementPicture			= widgetConfCur.getInt(widgetConfCur.getColumnIndex("show_element_picture")) == 1 ? true : false;

				unreadOnly                  = widgetConfCur.getInt(widgetConfCur.getColumnIndex("only_unread"))              == 1 ? true : false;

				imageSize                   = widgetConfCur.getInt(widgetConfCur.getColumnIndex("image_size"));

			}
		}
		catch (Exception e)
		{
			// Errors while reading settings are only printed; the item query below still runs with
			// whatever the settings fields hold.
			e.printStackTrace();
		}
		finally
		{
			if (widgetConfCur != null)
			{
				widgetConfCur.close();
			}
		}
		

		// widget_ids holds widget ids each followed by a comma; with a comma put in front, widget 7
		// matches a row whose value is "3,7," and not one whose value is "17,".
		String extraWhere = "((',' || widget_ids) LIKE ?)";
		// Only unread rows are kept when the widget is set to show unread items only.
		if(unreadOnly)
		{
			extraWhere += " AND (unread=1)";
		}

		if(mCursor != null)
		{
			// The old cursor is closed before being replaced so it is not left open.
			mCursor.close();
		}

		// For widget 7 the argument is "%,7,%"; rows are ordered by date descending, so position 0
		// is the newest item.
		mCursor = mContext.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, null, extraWhere, new String[] { "%," + mAppWidgetId + ",%" }, "date DESC");


		// Indexes are looked up by name after each query; getColumnIndex returns -1 for a column
		// the result lacks.
		msgKeyIdId = mCursor.getColumnIndex("_id");
		
		pictureUrlId = mCursor.getColumnIndex("picture_url");
		
		titleIndex = mCursor.getColumnIndex("title");		
		bodyIndex = mCursor.getColumnIndex("body");
		sourceIndex = mCursor.getColumnIndex("source");	
		dateIndex = mCursor.getColumnIndex("date");
		urlIndex = mCursor.getColumnIndex("link_url");

		msgIsUnreadIndex = mCursor.getColumnIndex("unread");

		providerIdIndex = mCursor.getColumnIndex("provider_id");
	
	}
    
    
}

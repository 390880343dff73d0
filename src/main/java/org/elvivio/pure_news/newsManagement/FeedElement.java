/*
 * Holds one feed item in memory and writes it to the app's content provider for a given widget.
 * The constructor stores the fields and derives idKey from the provider, date and title start, and
 * putToDb uses that key as the row id it looks up. putToDb reads the existing row, then inserts a
 * full new row, appends the widget to the row's widget_ids, or updates only the read, hidden and
 * external id columns for a widget already listed.
 */
package org.elvivio.pure_news.newsManagement;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.utils.Hashcoder;

public class FeedElement {

    private final static String TAG = "FeedElement";

    public static final String EXTRA_ITEM_PROVIDER_ID = "providerId";
    public static final String EXTRA_ITEM_KEY = "itemKey";

    private static final boolean LOGD = false;
    //debug


    private String idKey;

    private String externalId;

    private String title;
    private long date;
    private String bodyHtml;
    private String source;
    private String urlLink;
    private String fullArticleHtml;
    private int provider;
    private String subsIdKey;
    private boolean unread;
    private boolean hidden;

    private ArrayList<String> imgUrlList = new ArrayList<String>();

    public FeedElement(String eId, int provider, String sId, String source, long date, String title, String bodyHtml, String linkUrl, boolean isRead)
    {
        this.source = source;
        this.provider = provider;
        this.subsIdKey=sId;
        this.title = title;
        this.date = date;
        this.bodyHtml = bodyHtml;
        this.urlLink = linkUrl;
        this.unread = !isRead;
        this.externalId = eId;
        // Must come after provider, date and title are set, since generateIdKey reads them; a null
        // title throws here.
        this.idKey = generateIdKey();
    }

    public String getTitle()
    {

        return title;
    }

    public String getBodyHtml()
    {
        return bodyHtml;
    }

    public void setBodyHtml(String newBodyHtml)
    {
        bodyHtml = newBodyHtml;
    }

    public long getTime()
    {

        return date;
    }

    public String getUrlLink()
    {

        return urlLink;
    }

    public long getDate()
    {
        return date;
    }

    /**
     * Returns the list itself, so a caller who changes it changes this element's images.
     */
    public ArrayList<String> getUrlImagesList()
    {
        return imgUrlList;
    }

    public void addImgUrlList(String ImgUrl)
    {
        imgUrlList.add(ImgUrl);
    }

    public void addMultipleImgUrlList(ArrayList<String> newImgUrlList)
    {
        imgUrlList.addAll(newImgUrlList);
    }

    public String getFullArticleHtml()
    {

        return fullArticleHtml;
    }

    public void setFullArticleHtml(String html)
    {
        fullArticleHtml = html;

    }

    /**
     * Uses at most ten title characters: provider 2, date 1000 and title "Breaking news today"
     * hash the string "2_1000_Breaking n", while a title "Short" is used whole; items alike in
     * these three parts share one key.
     */
    public String generateIdKey()
    {
        int titleCount = 10;
        if (title.length() < 10)
            titleCount=title.length();
        return Hashcoder.getInstance().getHashcode(provider + "_" + date + "_" + title.substring(0, titleCount));
    }

    public String getIdKey()
    {

        return idKey;
    }

    public void setRead(boolean isRead)
    {
        unread = !isRead;
    }

    public boolean isRead()
    {

        return !unread;
    }

    public void putToDb(Context cont, int widgetId)
    {

        boolean idAlreadyPresentForThisWidget=false;
        boolean alreadyPresent=false;

        // Each id in widget_ids is followed by a comma; with a comma put in front of the list,
        // ",3," matches widget 3 inside ",13,3," and not inside ",13,".
        String widgetIdConcat=widgetId+",";

        String msgWidgetIdList="";

        int dbUnread=0;
        int dbHidden=0;

        // Starts true so that every case except an unchanged row already listing this widget leads
        // to a write.
        boolean valuesAreDifferent=true;

        // The key is appended as an already encoded path segment, so the provider addresses the
        // row by idKey as it stands.
        Uri queryUri=AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI.buildUpon().appendEncodedPath(idKey).build();


        Cursor c = null;

        try{
            c = cont.getContentResolver().query(queryUri, null, null, null, null);

            // If several rows come back, the last one's widget list and flags win.
            while (c != null && c.moveToNext())
            {
                msgWidgetIdList=c.getString(c.getColumnIndex("widget_ids"));
                dbUnread = c.getInt(c.getColumnIndex("unread"));
                dbHidden = c.getInt(c.getColumnIndex("hidden"));

                // Either flag means the row exists: the first when this widget is already listed,
                // the second when only other widgets are.
                if (("," + msgWidgetIdList).contains("," + widgetIdConcat))
                {
                    idAlreadyPresentForThisWidget=true;
                }else
                {
                    alreadyPresent=true;
                }
            }

        }catch (Exception e)
        {
            // A failed query is only printed; both flags stay false, so the item is then inserted
            // as new.
            e.printStackTrace();
        }finally {
            if(c != null)
                c.close();
        }

        try
        {
            // Flags are compared as the 1 or 0 integers read from the cursor; a match on both
            // means the stored row needs no write.
            if (idAlreadyPresentForThisWidget&&(dbUnread==(unread?1:0))&&(dbHidden==(hidden?1:0)))
            {
                valuesAreDifferent=false;
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }


        ContentResolver cr = cont.getContentResolver();

        ContentValues values = new ContentValues();


        if((idAlreadyPresentForThisWidget)&&(valuesAreDifferent))
        {
            //le message existe déjà pour ce widget et a changé, on le met à jour
            values.put("_id", idKey);

            values.put("unread", unread);
            values.put("hidden", hidden);

            values.put("external_id", externalId);
        }else if (alreadyPresent)
        {
            //le message n'existe pas pour ce widget là, on l'ajoute aux list
            values.put("_id", idKey);
            // Adds this widget to the stored list, e.g. "13," becomes "13,3," for widget 3; the
            // stored content columns are not in values and stay as they were.
            values.put("widget_ids", msgWidgetIdList+widgetIdConcat);

            values.put("unread", unread);
            values.put("hidden", hidden);

            values.put("external_id", externalId);
        }else
        {
            //le message n'existe pas du tout on l'ajoute
            values.put("_id", idKey);
            values.put("widget_ids", widgetIdConcat);
            values.put("provider_id", provider);
            values.put("source", source);
            values.put("title", title);
            values.put("body", bodyHtml);
            values.put("link_url", urlLink);
            values.put("full_article_html", fullArticleHtml);
            values.put("picture_url", "");
            values.put("date", date);
            values.put("unread", unread);
            // Only a first insert marks the row as new; the update branches leave that column
            // alone.
            values.put("new", 1);
            values.put("hidden", hidden);
            values.put("external_id", externalId);
            values.put("subs_id_key", subsIdKey);

            // The first image URL, if any, replaces the empty picture_url put above.
            if(imgUrlList.size()>0)
                values.put("picture_url", imgUrlList.get(0));
        }

        if(idAlreadyPresentForThisWidget || alreadyPresent)
        {
            // A row listing this widget is rewritten only when a flag changed, while a row lacking
            // this widget is always updated to add it.
            if (valuesAreDifferent||alreadyPresent)
            {
                cr.update(queryUri, values, null, null);

            }
        }
        else
        {
            // Inserts go to the collection URI, not the per-item URI used for query and update.
            cr.insert(AppWidgetDatabase.AppWidgets.CONTENT_FEED_ELEMENTS_URI, values);

        }


    }

}

/*
 * Gson model for one stream entry, with its links, enclosures, summary, full content, visual and
 * description. Crawled and unread are kept as strings.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JSonModelStreamItem {
    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("crawled")
    public String crawled;

    /**
     * Alternate and enclosure share one model because both carry only an href and a MIME type.
     */
    @SerializedName("alternate")
    public List<JSonModelStreamItemAlternateOrEnclosure> alternate;
    @SerializedName("enclosure")
    public List<JSonModelStreamItemAlternateOrEnclosure> enclosure;

    @SerializedName("summary")
    public JSonModelStreamItemSummary summary;
    @SerializedName("content")
    public JSonModelStreamItemContent content;


    @SerializedName("visual")
    public JSonModelStreamItemVisual visual;

    @SerializedName("description")
    public String description;


    @SerializedName("unread")
    public String unread;
}

/*
 * Gson model for a stream response: its id, title, continuation marker and list of entries.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JSonModelStream {
    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;

    @SerializedName("continuation")
    public String continuation;

    /**
     * Without an annotation Gson maps this from the JSON key "items".
     */
    public List<JSonModelStreamItem> items;

}

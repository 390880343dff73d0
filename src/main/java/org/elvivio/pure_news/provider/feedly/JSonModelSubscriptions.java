/*
 * Gson model for one subscribed feed: its id, title, sort id, website and categories.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JSonModelSubscriptions {

    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("sortid")
    public String sortid;
    @SerializedName("website")
    public String website;

    /**
     * Without an annotation Gson maps this from the JSON key "categories".
     */
    public List<JSonModelSubscriptionsCategory> categories;
}

/*
 * Gson model for a subscription category, holding its id and its display label.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

public class JSonModelSubscriptionsCategory {
    @SerializedName("id")
    public String id;
    @SerializedName("label")
    public String label;
}

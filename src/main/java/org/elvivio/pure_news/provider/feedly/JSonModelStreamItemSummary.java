/*
 * Gson model for an entry's summary, holding its text in the content field.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

public class JSonModelStreamItemSummary {

    @SerializedName("content")
    public String content;

}

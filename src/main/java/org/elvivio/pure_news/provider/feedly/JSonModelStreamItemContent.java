/*
 * Gson model for an entry's full content, holding its text in the content field.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

public class JSonModelStreamItemContent {
    @SerializedName("content")
    public String content;

}

/*
 * Gson model for an entry's visual, holding the image URL and its content type.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

public class JSonModelStreamItemVisual {

    @SerializedName("url")
    public String url;
    @SerializedName("contentType")
    public String contentType;
}

/*
 * Gson model for one link object, holding its href and its MIME type.
 */
package org.elvivio.pure_news.provider.feedly;

import com.google.gson.annotations.SerializedName;

public class JSonModelStreamItemAlternateOrEnclosure {
    @SerializedName("href")
    public String href;
    @SerializedName("type")
    public String type;
}

/*
 * Carries per-widget settings between Android components as a Parcelable. The setters fill it,
 * writeToParcel flattens the six fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Booleans travel as ints, 1 for true and 0
 * for false.
 */
package org.elvivio.WidgetSkinsManagerParams;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetProperties implements Parcelable
{
    public static final String INTENT_BUNDLE_NAME = "WidgetProperties";

    /**
     * These are the defaults kept by the no-argument constructor: empty strings, resource id 0,
     * size changes allowed and contribution disabled.
     */
    String mainDbUri = "";
    String dataTypesDbUri = "";
    int backgroundDefaultResId = 0;
    String actionBroadcastAtConfigEnd = "";
    boolean isSizeModificationAllowed = true;
    boolean isContributionEnabled = false;

    public WidgetProperties()
    {

    }

    public WidgetProperties(Parcel in)
    {
        mainDbUri = in.readString();
        dataTypesDbUri = in.readString();
        backgroundDefaultResId = in.readInt();
        actionBroadcastAtConfigEnd = in.readString();
        // Only the value 1 maps to true; any other int, including one read from a misaligned
        // parcel, becomes false.
        isSizeModificationAllowed = (in.readInt() == 1 ? true : false);
        isContributionEnabled =  (in.readInt() == 1 ? true : false);
        // This must be in the same order as in the writeToParcelMethod...
    }

    /**
     * Android looks up this static field by name to rebuild instances. newArray returns an array
     * whose slots are all null.
     */
    public static final Parcelable.Creator<WidgetProperties> CREATOR = new Parcelable.Creator<WidgetProperties>() {
        public WidgetProperties createFromParcel(Parcel in) {
            return new WidgetProperties(in);
        }

        public WidgetProperties[] newArray(int size) {
            return new WidgetProperties[size];
        }
    };

    public String getMainDbUri()              { return mainDbUri;                          }
    public void setMainDbUri(String mainDbUri)           { this.mainDbUri = mainDbUri;    }

    public String getDataTypesDbUri()                { return dataTypesDbUri;                     }
    public void setDataTypesDbUri(String dataTypesDbUri) { this.dataTypesDbUri = dataTypesDbUri;     }

    public int getBackgroundDefaultResId()                     { return backgroundDefaultResId;                             }
    public void setBackgroundDefaultResId(int backgroundDefaultResId)  { this.backgroundDefaultResId = backgroundDefaultResId; }

    public String getActionBroadcastAtConfigEnd() { return actionBroadcastAtConfigEnd; }
    public void setActionBroadcastAtConfigEnd(String actionBroadcastAtConfigEnd) { this.actionBroadcastAtConfigEnd = actionBroadcastAtConfigEnd; }

    public boolean isSizeModificationAllowed() { return isSizeModificationAllowed; }
    public void setSizeModificationAllowed(boolean isSizeModificationAllowed) { this.isSizeModificationAllowed = isSizeModificationAllowed; }

    public boolean isContributionEnabled() { return isContributionEnabled; }
    public void setContributionEnabled(boolean isContributionEnabled) { this.isContributionEnabled = isContributionEnabled; }

    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored. Adding a field means writing it here and reading it at the
     * same position in the Parcel constructor, or every later field shifts.
     */
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(mainDbUri);
        dest.writeString(dataTypesDbUri);
        dest.writeInt(backgroundDefaultResId);
        dest.writeString(actionBroadcastAtConfigEnd);
        dest.writeInt((isSizeModificationAllowed ? 1 : 0));
        dest.writeInt((isContributionEnabled ? 1 : 0));
    }
}

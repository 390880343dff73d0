/*
 * Holds string and int settings for skin management: two server addresses, the skin list path and
 * file names, a preview suffix, local and server folder paths, a version number and a contribution
 * flag. It serves them through the ISkinAppProperties getters and lets subclasses overwrite the
 * declared defaults through the setters. It travels between Android components as a Parcelable,
 * written by writeToParcel and rebuilt by the Parcel constructor in the same field order.
 */
package org.elvivio.WidgetSkinsManagerParams;

import android.os.Parcel;
import android.os.Parcelable;

import org.elvivio.WidgetSkinsManager.ISkinAppProperties;

public class WidgetSkinManagerProperties  implements ISkinAppProperties, Parcelable
{
    public static final String INTENT_BUNDLE_NAME = "WidgetSkinManagerProperties";
    
    private int SKIN_MANAGER_VERSION = 2;
    
    // SERVER_ADDRESS must finish with "/"
    private String SERVER_ADDRESS = "http://skinhost.example/";
    /**
     * Unlike the other settings, this one is public, so code can change it directly without going
     * through the setter.
     */
    public String SERVER_ADDRESS_ALTERNATE = "http://skinmirror.example/";
    
    private String SKIN_LIST_PATH_ON_SERVER = "";
    private String SKIN_LIST_FILENAME = "_skin_list.xml";
    private String LOCAL_SKIL_LIST_XML = "_local_skin_list.xml";
    
    private String PREVIEW_EXTENSION = "_preview";
    
    private String SKIN_FOLDER_ON_SD = "";
    private String SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = "/";
    private String SKIN_FOLDER_ON_SERVER = "/skins/backgrounds/";
    
    /**
     * This is a plain int with no range check; the default 0 is what a subclass replaces through
     * the setter.
     */
    private int SUPPORT_CONTRIBUTE_ACTION = 0;
    
    /**
     * SKIN_FOLDER_ON_SERVER is read before SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER. That is the
     * reverse of their declaration order but matches writeToParcel. A parcel holds only values, so
     * reordering one side alone silently swaps the two paths.
     */
    public WidgetSkinManagerProperties(Parcel in) 
    {
        SKIN_MANAGER_VERSION                     = in.readInt();
        SERVER_ADDRESS                             = in.readString();
        SERVER_ADDRESS_ALTERNATE                 = in.readString();
        SKIN_LIST_PATH_ON_SERVER                 = in.readString();
        SKIN_LIST_FILENAME                         = in.readString();
        LOCAL_SKIL_LIST_XML                         = in.readString();
        PREVIEW_EXTENSION                         = in.readString();
        SKIN_FOLDER_ON_SD                         = in.readString();
        SKIN_FOLDER_ON_SERVER                     = in.readString();
        SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER     = in.readString();
        SUPPORT_CONTRIBUTE_ACTION                 = in.readInt();        

        // This must be in the same order as in the writeToParcelMethod...
    }
    
    /**
     * Keeps the declared defaults, for example version 2 and SKIN_FOLDER_ON_SERVER
     * "/skins/backgrounds/". A subclass such as PneWidgetSkinManagerPropertiesSkm3 replaces them
     * through the setters.
     */
    public WidgetSkinManagerProperties()
    {
        
    }

    /**
     * Always builds the base class, so a parceled subclass instance comes back as a plain
     * WidgetSkinManagerProperties that keeps the values its setters stored.
     */
    public static final Parcelable.Creator<WidgetSkinManagerProperties> CREATOR = new Parcelable.Creator<WidgetSkinManagerProperties>() {
        public WidgetSkinManagerProperties createFromParcel(Parcel in) {
            return new WidgetSkinManagerProperties(in);
        }

        public WidgetSkinManagerProperties[] newArray(int size) {
            return new WidgetSkinManagerProperties[size];
        }
    };
    
    /**
     * Defaults to 2 here; PneWidgetSkinManagerPropertiesSkm3 sets 3 in its constructor.
     */
    public int getSKIN_MANAGER_VERSION() {
        return SKIN_MANAGER_VERSION;
    }

    public void setSKIN_MANAGER_VERSION(int sKIN_MANAGER_VERSION) {
        SKIN_MANAGER_VERSION = sKIN_MANAGER_VERSION;
    }

    @Override
    public String get_LOCAL_SKIL_LIST_XML() {
        return LOCAL_SKIL_LIST_XML;
    }

    @Override
    public String get_PREVIEW_EXTENSION() {
        return PREVIEW_EXTENSION;
    }

    /**
     * Returns the value as stored; no trailing slash is added here.
     */
    @Override
    public String get_SERVER_ADDRESS() {        
        return SERVER_ADDRESS;
    }

    @Override
    public String get_SERVER_ADDRESS_ALTERNATE() {
        return SERVER_ADDRESS_ALTERNATE;
    }

    @Override
    public String get_SKIN_FOLDER_ON_SD() {
        return SKIN_FOLDER_ON_SD;
    }

    @Override
    public String get_SKIN_FOLDER_ON_SERVER() {
        return SKIN_FOLDER_ON_SERVER;
    }

    @Override
    public String get_SKIN_LIST_FILENAME() {
        return SKIN_LIST_FILENAME;
    }

    @Override
    public String get_SKIN_LIST_PATH_ON_SERVER() {
        return SKIN_LIST_PATH_ON_SERVER;
    }

    @Override
    public String get_SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER() {
        return SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER;
    }
    
    public void setSERVER_ADDRESS(String sERVER_ADDRESS) {
        SERVER_ADDRESS = sERVER_ADDRESS;
    }

    public void setSERVER_ADDRESS_ALTERNATE(String sERVER_ADDRESS_ALTERNATE) {
        SERVER_ADDRESS_ALTERNATE = sERVER_ADDRESS_ALTERNATE;
    }

    public void setSKIN_LIST_PATH_ON_SERVER(String SKIN_LIST_PATH_ON_SERVER_p) {
        SKIN_LIST_PATH_ON_SERVER = SKIN_LIST_PATH_ON_SERVER_p;
    }

    public void setSKIN_LIST_FILENAME(String sKIN_LIST_FILENAME) {
        SKIN_LIST_FILENAME = sKIN_LIST_FILENAME;
    }

    public void setLOCAL_SKIL_LIST_XML(String lOCAL_SKIL_LIST_XML) {
        LOCAL_SKIL_LIST_XML = lOCAL_SKIL_LIST_XML;
    }

    public void setPREVIEW_EXTENSION(String pREVIEW_EXTENSION) {
        PREVIEW_EXTENSION = pREVIEW_EXTENSION;
    }

    public void setSKIN_FOLDER_ON_SD(String sKIN_FOLDER_ON_SD) {
        SKIN_FOLDER_ON_SD = sKIN_FOLDER_ON_SD;
    }

    public void setSKIN_FOLDER_ON_SERVER(String sKIN_FOLDER_ON_SERVER) {
        SKIN_FOLDER_ON_SERVER = sKIN_FOLDER_ON_SERVER;
    }

    public void setSKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER(String sKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER) {
        SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = sKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER;
    }

    public int getSUPPORT_CONTRIBUTE_ACTION() {
        return SUPPORT_CONTRIBUTE_ACTION;
    }

    public void setSUPPORT_CONTRIBUTE_ACTION(int sUPPORT_CONTRIBUTE_ACTION) {
        SUPPORT_CONTRIBUTE_ACTION = sUPPORT_CONTRIBUTE_ACTION;
    }

    
    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eleven values: the version int, nine strings, then the contribution int. The flags
     * argument is ignored, and the Parcel constructor must read the values back in this exact
     * sequence.
     */
    public void writeToParcel(Parcel dest, int arg1) {        
        dest.writeInt(SKIN_MANAGER_VERSION);
        dest.writeString(SERVER_ADDRESS);
        dest.writeString(SERVER_ADDRESS_ALTERNATE);
        dest.writeString(SKIN_LIST_PATH_ON_SERVER);
        dest.writeString(SKIN_LIST_FILENAME);
        dest.writeString(LOCAL_SKIL_LIST_XML);
        dest.writeString(PREVIEW_EXTENSION);
        dest.writeString(SKIN_FOLDER_ON_SD);
        dest.writeString(SKIN_FOLDER_ON_SERVER);
        dest.writeString(SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER);
        dest.writeInt(SUPPORT_CONTRIBUTE_ACTION);
    }
}

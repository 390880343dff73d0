package org.elvivio.WidgetSkinsManagerParams;

import org.elvivio.WidgetSkinsManager.ISkinAppProperties;

/**
 * Skin settings that keep downloads under "/skins_v2/" on the SD card, apart from the "/skins/"
 * folder used by the older properties class.
 */
public class PneWidgetSkinManagerPropertiesSkm2 extends WidgetSkinManagerProperties implements ISkinAppProperties {

    public int SKIN_MANAGER_VERSION = 2;

    // Address of the skin server
    public final String SERVER_ADDRESS = "http://skins.example/";

    // The path on the server of the skin list file
    public final String SKIN_LIST_PATH_ON_SERVER = "/org.elvivio.pure_news/skins/_skin_list.xml";
    // The filename of the skin list file on our local disc
    public final String SKIN_LIST_FILENAME = "_skin_list_v2.xml";

    // The local XML file listing the loaded skins
    public final String LOCAL_SKIL_LIST_XML = "_local_skin_list.xml";

    // Extension that tag the skin as a preview only
    public final String PREVIEW_EXTENSION = "_preview";

    // The path on the SD card where the skins will be downloaded
    public final String SKIN_FOLDER_ON_SD = "/skins_v2/"; // Don't forget the first '/' and the last one!

    // Root folder before the package name on the server
    public final String SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = "/";
    // The root path of where to find the skin on the server (leading and trailing slashes included)
    public final String SKIN_FOLDER_ON_SERVER = "/skins/backgrounds/";

    /**
     * Static, so one copy serves every caller; the lazy check in getInstance is not synchronized.
     */
    private static PneWidgetSkinManagerPropertiesSkm2 instance;

    public PneWidgetSkinManagerPropertiesSkm2() {
        // Unlike the older class, this one also pushes the version number and the folder before
        // the package into the base.
        super.setSKIN_MANAGER_VERSION(SKIN_MANAGER_VERSION);
        super.setSERVER_ADDRESS(SERVER_ADDRESS);
        super.setSERVER_ADDRESS_ALTERNATE(SERVER_ADDRESS_ALTERNATE);
        super.setSKIN_LIST_PATH_ON_SERVER(SKIN_LIST_PATH_ON_SERVER);
        super.setSKIN_LIST_FILENAME(SKIN_LIST_FILENAME);
        super.setLOCAL_SKIL_LIST_XML(LOCAL_SKIL_LIST_XML);
        super.setPREVIEW_EXTENSION(PREVIEW_EXTENSION);
        super.setSKIN_FOLDER_ON_SD(SKIN_FOLDER_ON_SD);
        super.setSKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER(SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER);
        super.setSKIN_FOLDER_ON_SERVER(SKIN_FOLDER_ON_SERVER);
    }

    /**
     * Two threads calling this at once can each build an instance, and the last one assigned is
     * kept.
     */
    public static PneWidgetSkinManagerPropertiesSkm2 getInstance() {
        if (instance == null)
            instance = new PneWidgetSkinManagerPropertiesSkm2();
        return instance;
    }
}

package org.elvivio.WidgetSkinsManagerParams;

import org.elvivio.WidgetSkinsManager.ISkinAppProperties;

/**
 * Skin settings for the older widget layout, copied into the shared base through its setters when
 * the object is built.
 */
public class OldPneWidgetSkinManagerProperties extends WidgetSkinManagerProperties implements ISkinAppProperties {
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
    public final String SKIN_FOLDER_ON_SD = "/skins/"; // Don't forget the first '/' and the last one!

    // Root folder before the package name on the server
    public final String SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = "/";
    // The root path of where to find the skin on the server (leading and trailing slashes included)
    public final String SKIN_FOLDER_ON_SERVER = "/skins/backgrounds/";

    /**
     * Static, so one copy serves every caller.
     */
    private static OldPneWidgetSkinManagerProperties instance;

    public OldPneWidgetSkinManagerProperties() {
        super.setSERVER_ADDRESS(SERVER_ADDRESS);
        // SERVER_ADDRESS_ALTERNATE is not declared in this class, so whatever value the base
        // already holds is passed back to itself.
        super.setSERVER_ADDRESS_ALTERNATE(SERVER_ADDRESS_ALTERNATE);
        super.setSKIN_LIST_PATH_ON_SERVER(SKIN_LIST_PATH_ON_SERVER);
        super.setSKIN_LIST_FILENAME(SKIN_LIST_FILENAME);
        super.setLOCAL_SKIL_LIST_XML(LOCAL_SKIL_LIST_XML);
        super.setPREVIEW_EXTENSION(PREVIEW_EXTENSION);
        super.setSKIN_FOLDER_ON_SD(SKIN_FOLDER_ON_SD);
        super.setSKIN_FOLDER_ON_SERVER(SKIN_FOLDER_ON_SERVER);
    }

    /**
     * The one instance for the whole program, built on first use.
     */
    public static OldPneWidgetSkinManagerProperties getInstance() {
        if (instance == null)
            instance = new OldPneWidgetSkinManagerProperties();

        return instance;
    }
}

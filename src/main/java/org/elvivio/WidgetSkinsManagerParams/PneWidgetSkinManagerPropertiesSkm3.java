/*
 * Sets up the skin manager configuration for this app. It declares its values as public fields,
 * then its constructor pushes each one into the WidgetSkinManagerProperties base through the
 * setters, so the base getters and the parcel form report them. getInstance builds one shared
 * instance on first use and reuses it after that.
 */
package org.elvivio.WidgetSkinsManagerParams;

import org.elvivio.WidgetSkinsManager.ISkinAppProperties;

public class PneWidgetSkinManagerPropertiesSkm3 extends WidgetSkinManagerProperties implements ISkinAppProperties{

    private static PneWidgetSkinManagerPropertiesSkm3 instance = null;

    public int SKIN_MANAGER_VERSION = 3;

    // SERVER_ADDRESS must finish with "/"; both can be set by the Java system properties below
    public String SERVER_ADDRESS = System.getProperty("pure_news.skin_server", "http://skinhost.example/skins_manager/");
    /**
     * System properties are read when the instance is built, so a value set after getInstance
     * first runs is not seen.
     */
    public String SERVER_ADDRESS_ALTERNATE = System.getProperty("pure_news.skin_server_alternate", "http://203.0.113.54/skins_manager/");

    public String SKIN_LIST_PATH_ON_SERVER = "/skins.php?a=org.elvivio.pure_news";
    public String SKIN_LIST_FILENAME = "_skin_list.xml";
    public String LOCAL_SKIL_LIST_XML = "_local_skin_list.xml";

    public String PREVIEW_EXTENSION = "_preview";

    public String SKIN_FOLDER_ON_SD = "/skins_v2/";
    public String SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = "/resources/";
    public String SKIN_FOLDER_ON_SERVER = "/";

    @SuppressWarnings("unused")
    public static PneWidgetSkinManagerPropertiesSkm3 getInstance()
    {
        if(instance == null)
            instance = new PneWidgetSkinManagerPropertiesSkm3();
        return instance;
    }
    
    public PneWidgetSkinManagerPropertiesSkm3()
    {
        super();
        
        // Field initializers have already run by this point, right after super() returns, so these
        // calls copy the values declared above. Later writes to the public fields here do not
        // reach the base copies.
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
        super.setSUPPORT_CONTRIBUTE_ACTION(1);    //Tells if there is support for contribution (1 = yes, 0 = no)
    }
}

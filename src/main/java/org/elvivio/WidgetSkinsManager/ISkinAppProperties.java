/*
 * Declares nine parameterless String getters that an implementing class provides, covering server
 * addresses, server and SD folders, list file names and the preview extension.
 */
package org.elvivio.WidgetSkinsManager;

public interface ISkinAppProperties
{
    public String get_SERVER_ADDRESS();
    public String get_SERVER_ADDRESS_ALTERNATE();
    public String get_SKIN_FOLDER_ON_SERVER();
    public String get_SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER();
    public String get_SKIN_FOLDER_ON_SD();
    public String get_SKIN_LIST_FILENAME();
    public String get_SKIN_LIST_PATH_ON_SERVER();
    public String get_PREVIEW_EXTENSION();
    public String get_LOCAL_SKIL_LIST_XML();

}

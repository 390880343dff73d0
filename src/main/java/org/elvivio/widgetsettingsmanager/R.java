package org.elvivio.widgetsettingsmanager;

/**
 * class for all application resources
 * attention: file is auto generated, do not change!!!
 */
public final class R {

    /**
     * class for resources as strings in application
     */
    public static final class string {

        public static final int app_name = 0x7f060000;

    }

    /**
     * class for resources as drawables in application
     */
    public static final class drawable {

        public static final int ic_launcher = 0x7f020011;

    }

}

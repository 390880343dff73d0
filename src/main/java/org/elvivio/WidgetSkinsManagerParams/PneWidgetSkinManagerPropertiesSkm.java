/*
 * Forwards getInstance to PneWidgetSkinManagerPropertiesSkm3, so callers get that class's single
 * shared object.
 */
package org.elvivio.WidgetSkinsManagerParams;

public class PneWidgetSkinManagerPropertiesSkm extends WidgetSkinManagerProperties{
    
    public static PneWidgetSkinManagerPropertiesSkm3 getInstance()
    {
        return PneWidgetSkinManagerPropertiesSkm3.getInstance();
    }

}

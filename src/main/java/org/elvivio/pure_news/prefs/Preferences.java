/*
 * Wraps the app's private shared-preferences file with typed getters and setters for widget
 * settings. Getters return the stored value or a fixed default. Setters only stage values on one
 * shared editor, so callers must call commit() afterwards for the changes to be written.
 */
package org.elvivio.pure_news.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private SharedPreferences pref;
    /**
     * Created once in the constructor; every setter writes into this same editor, so staged
     * changes build up until the next commit.
     */
    private SharedPreferences.Editor editor;

    public static final String PREF_WIDGET = "org.elvivio.pure_news";

    // Whether the widget is forced in foreground
    private static final String PREF_WIDGET_FORCE_IN_FOREGROUND = "force_in_foreground";
    /**
     * Reads as 0 when it was never saved.
     */
    private static final String PREF_LAST_APP_CODE_VERSION = "last_app_code_version";
    // The kind of scroller (launcher set) used by the user
    public static final int PREF_WIDGET_SCROLL_MODE_NONE = -1; // For non-scroller launcher
    public static final int PREF_WIDGET_SCROLL_MODE_ALT_LAUNCHER =  0;
    public static final int PREF_WIDGET_SCROLL_MODE_SDK11_LAUNCHER =  1;
    private static final String PREF_WIDGET_SCROLL_MODE = "widget_scroll_mode";

    // Whether the old background mode is used
    private static final String PREF_WIDGET_OLD_BACKGROUND_MODE = "widget_old_background_mode";

	/**
	 * The file is private to this app; one editor is kept and reused for every setter.
	 */
	public Preferences(Context context) {
        pref = context.getSharedPreferences(PREF_WIDGET, Context.MODE_PRIVATE);
        editor = pref.edit();
	}

    public void commit () {
        // Writes all staged values synchronously on the calling thread.
        editor.commit();
    }

    public void reset () {
        editor.commit();
    }

    public boolean getForceInForeground () {
        return pref.getBoolean(PREF_WIDGET_FORCE_IN_FOREGROUND, false);
    }

    public void setForceInForeground (boolean value) {
        editor.putBoolean(PREF_WIDGET_FORCE_IN_FOREGROUND, value);
    }

    public int getLastAppCodeVersion () {
        return pref.getInt(PREF_LAST_APP_CODE_VERSION, 0);
    }

    public void setLastAppCodeVersion (int value) {
        editor.putInt(PREF_LAST_APP_CODE_VERSION, value);
    }

    public int getWidgetScrollMode () {
        // With nothing stored, this returns PREF_WIDGET_SCROLL_MODE_ALT_LAUNCHER (0); the NONE
        // value of -1 comes back only if it was saved.
        return pref.getInt(PREF_WIDGET_SCROLL_MODE, PREF_WIDGET_SCROLL_MODE_ALT_LAUNCHER);
    }

    public void setWidgetScrollMode (int value) {
        editor.putInt(PREF_WIDGET_SCROLL_MODE, value);
    }

    public boolean getUseOldBackgroundMode () {
        // Defaults to true, so the old background mode stays on until false is saved.
        return pref.getBoolean(PREF_WIDGET_OLD_BACKGROUND_MODE, true);
    }

    public void setUseOldBackgroundMode (boolean value) {
        editor.putBoolean(PREF_WIDGET_OLD_BACKGROUND_MODE, value);
    }
}

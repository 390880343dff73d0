/*
 * Wraps the app's main private preferences file with typed getters and setters for scroll mode,
 * old background mode, forced foreground and the last recorded app code version. Getters read
 * straight from the preferences and fall back to defaults, while setters only stage changes on the
 * single editor created in the constructor, so nothing is stored until commit runs.
 */
package org.elvivio.pure_news.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsMain
{
	// prefs filename
	public static final String PREF_WIDGET = "org.elvivio.pure_news";

	// prefs keys
	private static final String PREF_WIDGET_SCROLL_MODE = "widget_scroll_mode";
	private static final String PREF_WIDGET_OLD_BACKGROUND_MODE = "widget_old_background_mode";
	private static final String PREF_WIDGET_FORCE_IN_FOREGROUND = "force_in_foreground";
	private static final String PREF_LAST_APP_CODE_VERSION = "last_app_code_version";

	// widget scroll_mode
	public static final int PREF_WIDGET_SCROLL_MODE_NONE = -1;
	/**
	 * The getter falls back to this value 0 when no scroll mode is stored, not to NONE (-1).
	 */
	public static final int PREF_WIDGET_SCROLL_MODE_ALT_LAUNCHER = 0;
	public static final int PREF_WIDGET_SCROLL_MODE_SDK11_LAUNCHER = 1;

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	public PrefsMain(final Context context)
	{
		pref = context.getSharedPreferences(PREF_WIDGET, Context.MODE_PRIVATE);
		// One editor is kept for the object's lifetime, so staged values from several setters are
		// written together by one commit.
		editor = pref.edit();
	}

	public void commit()
	{
		editor.commit();
	}

	public void reset()
	{
		editor.commit();
	}

	// Force In Foreground
	public boolean getForceInForeground()
	{
		final boolean data = pref.getBoolean(PREF_WIDGET_FORCE_IN_FOREGROUND, false);
		return data;
	}

	public void setForceInForeground(final boolean data)
	{
		editor.putBoolean(PREF_WIDGET_FORCE_IN_FOREGROUND, data);
	}

	// Last App Code Version
	public int getLastAppCodeVersion()
	{
		// Returns 0 when no version has ever been stored.
		final int data = pref.getInt(PREF_LAST_APP_CODE_VERSION, 0);
		return data;
	}

	public void setLastAppCodeVersion(final int data)
	{
		editor.putInt(PREF_LAST_APP_CODE_VERSION, data);
	}

	// Scroll mode
	public int getWidgetScrollMode()
	{
		final int data = pref.getInt(PREF_WIDGET_SCROLL_MODE, PREF_WIDGET_SCROLL_MODE_ALT_LAUNCHER);
		return data;
	}

	public void setWidgetScrollMode(final int data)
	{
		editor.putInt(PREF_WIDGET_SCROLL_MODE, data);
	}

	// Old background mode
	public boolean getUseOldBackgroundMode()
	{
		// Defaults to true, so the old background mode is on until false is committed.
		final boolean data = pref.getBoolean(PREF_WIDGET_OLD_BACKGROUND_MODE, true);
		return data; 
	}

	public void setUseOldBackgroundMode(final boolean data)
	{
		editor.putBoolean(PREF_WIDGET_OLD_BACKGROUND_MODE, data);
	}
}

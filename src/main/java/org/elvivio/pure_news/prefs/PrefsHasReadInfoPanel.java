/*
 * Keeps one boolean flag in a private preferences file, read with a default of false. The setter
 * only stages the value on the editor created in the constructor, so commit must follow, while
 * reset removes the key and commits at once.
 */
package org.elvivio.pure_news.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHasReadInfoPanel
{
	// prefs filename
	public static final String FILENAME = "read_info_panel";

	// prefs keys
	public static final String PREF_WIDGET_HAS_READ = "hasRead";

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	public PrefsHasReadInfoPanel(final Context context)
	{
		pref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		editor = pref.edit();
	}
	
	public void commit(){
		// Writes synchronously and stores any value staged by setHasReadInfoPanel.
		editor.commit();
	}

	/*
	 * Reset the preferences file
	 */
	public void reset()
	{
		editor.remove(PREF_WIDGET_HAS_READ);
		editor.commit();
	}

	// Has read Info panel
	public boolean getHasReadInfoPanel()
	{
		boolean data = pref.getBoolean(PREF_WIDGET_HAS_READ, false);
		return data;
	}

	public void setHasReadInfoPanel(final boolean data)
	{
		editor.putBoolean(PREF_WIDGET_HAS_READ, data);
	}
}

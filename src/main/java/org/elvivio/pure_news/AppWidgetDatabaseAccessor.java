/*
 * Implements the widget database interface. The backup insert and update calls do nothing, the
 * presence check always reports no backup, and the types query URI is derived from the widget
 * content URI.
 */
package org.elvivio.pure_news;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.elvivio.WidgetSettingsManager.IAppWidgetDatabase;

public class AppWidgetDatabaseAccessor implements IAppWidgetDatabase {
    @Override
    public void insertBackupWidget(Context context, ContentValues values) {
    }

    @Override
    public void updateBackupWidget(Context context, ContentValues values) {
    }

    @Override
    public boolean isBackupWidgetPresent(Context context) {
        return false;
    }

    @Override
    public Uri getTypesQueryUri() {
        // Appends the single path segment "types" to the widget content URI, so a query on it
        // targets that sub-path.
        return AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendPath("types").build();
    }
}

/*
 * Callbacks a widget database supplies: the URI for its table definitions, and a presence check,
 * insert and update of a backup widget.
 */
package org.elvivio.WidgetSettingsManager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public interface IAppWidgetDatabase
{
	public void insertBackupWidget(Context ctx, ContentValues values);
	public void updateBackupWidget(Context ctx, ContentValues values);
	public boolean isBackupWidgetPresent(Context ctx);
	public Uri getTypesQueryUri();
}

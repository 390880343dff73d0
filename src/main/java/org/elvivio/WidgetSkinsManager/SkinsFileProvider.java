/*
 * Opens any file whose absolute path is the URI's path, read only, so the launcher can load
 * pictures from the app's internal storage. Only openFile does work; query, getType, insert,
 * delete and update return null or 0.
 */
package org.elvivio.WidgetSkinsManager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the launcher read the widget's pictures (backgrounds, list images): a URI
 * content://<package>.skins/<absolute path> opens that file, read only.
 */
public class SkinsFileProvider extends ContentProvider
{
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The mode argument is ignored, and a path with no file raises FileNotFoundException from
		// ParcelFileDescriptor.open.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate()
	{
		// Nothing to prepare, so the provider reports it loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

/*
 * Lets the user pick a file on external storage, or type a path, and hands that path back to the
 * caller. onCreate shows the storage root. showFolder then records the folder in mFolder and
 * rebuilds the list, and the adapter's getView reads mFolder to label the parent row "..". Tapping
 * a folder calls showFolder again. Tapping a file, or pressing the skip button with the typed
 * path, goes through returnPath, which sets RESULT_OK and finishes.
 */
package org.elvivio.pure_news;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The OPML file browser: lists the folders and files of external storage, enters a folder on tap
 * and returns the tapped file's path (or the one typed in the field) as EXTRA_FILE_PATH.
 */
public class FileBrowserActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Key of the result extra that holds the chosen path, read by the caller from the intent it
	 * gets back.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";

	/**
	 * The folder on screen. getView compares each entry with this folder's parent to find the ".."
	 * row, so it has to be current whenever rows are drawn.
	 */
	private File mFolder;
	private EditText mPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser_activity);
		mPath = (EditText) findViewById(R.id.editText);
		findViewById(R.id.skipButton).setOnClickListener(this);
		showFolder(Environment.getExternalStorageDirectory());
	}

	/** Lists a folder: its parent first (but above external storage), then folders, then files. */
	private void showFolder(File folder) {
		// Set before the adapter is built, because every row's ".." label is decided from it.
		mFolder = folder;
		((TextView) findViewById(R.id.textview)).setText(folder.getAbsolutePath());

		ArrayList<File> entries = new ArrayList<File>();
		// At the storage root no parent entry is added, so browsing cannot go above it. For
		// example, /sdcard/Download lists /sdcard first.
		if (!folder.equals(Environment.getExternalStorageDirectory())) {
			entries.add(folder.getParentFile());
		}
		// listFiles gives null when the folder cannot be listed; the list then holds only the
		// parent entry.
		File[] files = folder.listFiles();
		if (files != null) {
			// File sorts by path name, so the two passes below give alphabetical folders first,
			// then alphabetical files.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) entries.add(f);
			}
			for (File f : files) {
				if (!f.isDirectory()) entries.add(f);
			}
		}
		setListAdapter(new ArrayAdapter<File>(this, R.layout.filebrowser_view, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list offers one, and otherwise inflates the
				// same layout the adapter was given.
				View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.filebrowser_view, parent, false);
				File f = getItem(position);
				// Only the parent entry equals the shown folder's parent, so only that row reads
				// "..".
				boolean isParent = f.equals(mFolder.getParentFile());
				((ImageView) row.findViewById(R.id.fd_Icon1)).setImageResource(f.isDirectory() ? R.drawable.ic_dialog_menu_generic : R.drawable.icon_unknow_feed_favicon);
				((TextView) row.findViewById(R.id.TextView01)).setText(isParent ? ".." : f.getName());
				((TextView) row.findViewById(R.id.TextView02)).setText(f.isDirectory() ? "" : f.length() + " B");
				((TextView) row.findViewById(R.id.TextViewDate)).setText(DateFormat.getDateFormat(getContext()).format(new Date(f.lastModified())));
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter items are the File entries, the parent included, so tapping ".." goes up
		// through showFolder.
		File f = (File) getListAdapter().getItem(position);
		if (f.isDirectory()) {
			showFolder(f);
		} else {
			returnPath(f.getAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		// skip browsing: the path typed in the field
		returnPath(mPath.getText().toString());
	}

	/**
	 * Shared by list taps and the skip button; from the button the path may be empty if nothing
	 * was typed.
	 */
	private void returnPath(String path) {
		Intent result = new Intent();
		result.putExtra(EXTRA_FILE_PATH, path);
		setResult(RESULT_OK, result);
		finish();
	}
}

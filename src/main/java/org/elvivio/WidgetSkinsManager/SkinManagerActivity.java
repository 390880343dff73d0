/*
 * Shows the background skins for one widget, whose row URI comes as the intent's data, and lets
 * the user install, upgrade, remove, select or adjust them. SkinManager does the downloads and
 * list refreshes and is handed the SkinAdapter that shows its skin list. Selecting a skin,
 * directly or after SkinModifierActivity returns, goes through applySkin, which writes the
 * widget's row and broadcasts the widget's configuration-end action. mAppliedSkin follows the
 * row's current skin so that the adapter can mark it as applied.
 */
package org.elvivio.WidgetSkinsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.elvivio.WidgetSkinsManagerParams.WidgetProperties;
import org.elvivio.WidgetSkinsManagerParams.WidgetSkinManagerProperties;

/**
 * The skin list of a widget (data = the widget's uri): install, upgrade, remove and select skins
 * from the skin server through SkinManager, and adjust the selected one with SkinModifierActivity.
 */
public class SkinManagerActivity extends Activity implements OnClickListener
{
	/**
	 * Column names double as extra names: the four ratios are read from the row in this order,
	 * copied into the modifier's extras under the same keys, and read back from its result into
	 * ContentValues under those keys again.
	 */
	private static final String[] PROJECTION_RATIOS = { SkinModifierActivity.EXTRA_WIDGET_PORT_HEIGHT_RATIO, SkinModifierActivity.EXTRA_WIDGET_PORT_WIDTH_RATIO,
														SkinModifierActivity.EXTRA_WIDGET_LAND_HEIGHT_RATIO, SkinModifierActivity.EXTRA_WIDGET_LAND_WIDTH_RATIO };

	private SkinManager mSkinManager;
	private SkinAdapter mSkinAdapter;
	private ListView mListView;

	private WidgetProperties mWidgetProps;
	private WidgetSkinManagerProperties mWidgetSkinManagerProps;
	private Uri mAppWidgetUri;

	// skin the modifier was opened for, skin of the widget's row
	private SkinData mModifiedSkin = null;
	private String mAppliedSkin = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skin_manager);

		// This URI is queried, updated and broadcast as is, and its last path segment is parsed as
		// an int in applySkin, so it must end with the widget's numeric id.
		mAppWidgetUri = getIntent().getData();
		// Reads the row's current background so the list marks it as applied before the user picks
		// anything.
		mAppliedSkin = new SkinData(this, mAppWidgetUri, false).getShortName();
		mWidgetProps = (WidgetProperties) getIntent().getParcelableExtra(WidgetProperties.INTENT_BUNDLE_NAME);
		mWidgetSkinManagerProps = (WidgetSkinManagerProperties) getIntent().getParcelableExtra(WidgetSkinManagerProperties.INTENT_BUNDLE_NAME);

		// getBackgroundDefaultResId is called without a null check, so the starting intent must
		// carry the WidgetProperties extra.
		mSkinManager = new SkinManager(this, mWidgetSkinManagerProps, this, mWidgetProps.getBackgroundDefaultResId());
		// The adapter wraps the manager's own background list, and is then registered back with
		// the manager, which holds the adapter that shows that list.
		mSkinAdapter = new SkinAdapter(this, mSkinManager.getSkinBackgroundsData());
		mSkinManager.setSkinListAdapter(mSkinAdapter);

		mListView = (ListView) findViewById(R.id.skm_skin_list);
		mListView.setAdapter(mSkinAdapter);
		// A long press on a row opens the per-skin menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		((Button) findViewById(R.id.skm_btn_type)).setOnClickListener(this);
		((Button) findViewById(R.id.skm_btn_update_list)).setOnClickListener(this);
		((Button) findViewById(R.id.skm_btn_done)).setOnClickListener(this);
		updateSkinTypeButton();

		// The refresh passes false here and after a removal, and true when the user asks for an
		// update or switches the skin source.
		mSkinManager.createNoMediaFile(this);
		mSkinManager.refreshSkinListThread(false);
	}

	public void listViewShow()
	{
		mListView.setVisibility(View.VISIBLE);
	}

	public void listViewHide()
	{
		mListView.setVisibility(View.GONE);
	}

	/**
	 * The label is the source name: official, beta, or else the stored username, which is what a
	 * USER source shows.
	 */
	public void updateSkinTypeButton()
	{
		String type = mSkinManager.getUsername();
		if(mSkinManager.getSkinType() == eSkinType.OFFICIAL)
			type = getString(R.string.skm_type_official);
		else if(mSkinManager.getSkinType() == eSkinType.BETA)
			type = getString(R.string.skm_type_beta);
		((Button) findViewById(R.id.skm_btn_type)).setText(getString(R.string.skm_type) + " : " + type);
	}

	public void onClick(View v)
	{
		if(v.getId() == R.id.skm_btn_update_list)
		{
			mSkinManager.refreshSkinListThread(true);
		}
		else if(v.getId() == R.id.skm_btn_done)
		{
			finish();
		}
		else if(v.getId() == R.id.skm_btn_type)
		{
			// The dialog index picks the source: 0 official, 1 beta, 2 asks for a username first.
			final String[] types = { getString(R.string.skm_type_official), getString(R.string.skm_type_beta), getString(R.string.skm_type_my_skins) };
			new AlertDialog.Builder(this)
			.setTitle(R.string.skm_type)
			.setItems(types, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(which == 2)
					{
						askUsername();
					}
					else
					{
						mSkinManager.setSkinType(which == 0 ? eSkinType.OFFICIAL : eSkinType.BETA);
						mSkinManager.refreshSkinListThread(true);
					}
				}
			})
			.show();
		}
	}

	/**
	 * OK stores the username, switches to USER and forces a refresh; Cancel leaves both the source
	 * and the list unchanged.
	 */
	private void askUsername()
	{
		final EditText username = new EditText(this);
		username.setText(mSkinManager.getUsername());
		new AlertDialog.Builder(this)
		.setTitle(R.string.skm_type_my_skins)
		.setView(username)
		.setPositiveButton(R.string.skm_btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				mSkinManager.setUsername(username.getText().toString());
				mSkinManager.setSkinType(eSkinType.USER);
				mSkinManager.refreshSkinListThread(true);
			}
		})
		.setNegativeButton(R.string.skm_btn_cancel, null)
		.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Menu item ids are the string resource ids themselves, so onContextItemSelected can
		// compare against the same constants.
		final SkinData sk = mSkinAdapter.getItem(((AdapterContextMenuInfo) menuInfo).position);

		menu.setHeaderTitle(sk.getLongName());
		// A skin that is not installed offers only Install; the other actions need the files on
		// storage.
		if(!sk.isInstalled())
		{
			menu.add(0, R.string.skm_ctx_menu_install, 0, R.string.skm_ctx_menu_install);
			return;
		}
		menu.add(0, R.string.skm_ctx_menu_select, 0, R.string.skm_ctx_menu_select);
		// Upgrade appears only when both versions are known and differ: server "1.2" and installed
		// "1.1" shows it, while an empty version on either side hides it.
		if(!sk.getServerVersion().equals("") && !sk.getInstalledVersion().equals("") && !sk.getServerVersion().equals(sk.getInstalledVersion()))
			menu.add(0, R.string.skm_ctx_menu_upgrade, 0, R.string.skm_ctx_menu_upgrade);
		menu.add(0, R.string.skm_ctx_menu_transparency, 0, R.string.skm_ctx_menu_transparency);
		menu.add(0, R.string.skm_ctx_menu_preview, 0, R.string.skm_ctx_menu_preview);
		if(mWidgetProps.isSizeModificationAllowed())
			menu.add(0, R.string.skm_ctx_menu_size_adjuster, 0, R.string.skm_ctx_menu_size_adjuster);
		menu.add(0, R.string.skm_ctx_menu_remove, 0, R.string.skm_ctx_menu_remove);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final SkinData sk = mSkinAdapter.getItem(((AdapterContextMenuInfo) item.getMenuInfo()).position);

		// Install and upgrade are the same call, always fetching the server's version.
		if(item.getItemId() == R.string.skm_ctx_menu_install || item.getItemId() == R.string.skm_ctx_menu_upgrade)
		{
			mSkinManager.downloadAndInstallSkinThread(sk.getShortName(), SkinManager.SkinType.BACKGROUND, sk.getServerVersion());
		}
		else if(item.getItemId() == R.string.skm_ctx_menu_remove)
		{
			mSkinManager.removeInstalledSkin(sk.getShortName(), SkinManager.SkinType.BACKGROUND);
			// The list is refreshed after removal so the row's status and version change.
			mSkinManager.refreshSkinListThread(false);
		}
		else if(item.getItemId() == R.string.skm_ctx_menu_select)
		{
			// Empty values: only the skin name and its nine patch chunk are written, so the row
			// keeps its ratios and transparency.
			applySkin(sk, new ContentValues());
		}
		else
		{
			// Preview is the default mode; the mode also serves as the request code.
			int mode = SkinModifierActivity.EXTRA_MODIFIER_MODE_PREVIEW;
			if(item.getItemId() == R.string.skm_ctx_menu_transparency)
				mode = SkinModifierActivity.EXTRA_MODIFIER_MODE_TRANSPARENCY;
			else if(item.getItemId() == R.string.skm_ctx_menu_size_adjuster)
				mode = SkinModifierActivity.EXTRA_MODIFIER_MODE_SIZE;

			Intent modifier = new Intent(this, SkinModifierActivity.class);
			// When the row has no match, no ratio extras are added.
			Cursor cursor = getContentResolver().query(mAppWidgetUri, PROJECTION_RATIOS, null, null, null);
			try
			{
				if(cursor != null && cursor.moveToFirst())
				{
					for(int i = 0; i < PROJECTION_RATIOS.length; i++)
						modifier.putExtra(PROJECTION_RATIOS[i], cursor.getFloat(i));
				}
			}
			finally
			{
				if(cursor != null)
					cursor.close();
			}
			// The transparency comes from the widget's row, not from the chosen skin, so the
			// modifier starts at the widget's current value whichever skin it opens.
			modifier.putExtra(SkinModifierActivity.EXTRA_WIDGET_TRANSPARENCY, new SkinData(this, mAppWidgetUri, false).getTransparency());
			modifier.putExtra(SkinModifierActivity.EXTRA_WIDGET_SKIN_NAME, sk.getShortName());
			modifier.putExtra(SkinModifierActivity.EXTRA_WIDGET_SKIN_NPC, sk.getNinePatchChunckByteFromStr());
			modifier.putExtra(SkinModifierActivity.EXTRA_MODIFIER_MODE, mode);
			modifier.putExtra(WidgetProperties.INTENT_BUNDLE_NAME, mWidgetProps);
			modifier.putExtra(WidgetSkinManagerProperties.INTENT_BUNDLE_NAME, mWidgetSkinManagerProps);

			// Kept in a field because onActivityResult receives only the modifier's intent, not
			// the skin.
			mModifiedSkin = sk;
			startActivityForResult(modifier, mode);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled modifier changes nothing; absent extras fall back to ratio 1.0 and
		// transparency 0.
		if(resultCode == RESULT_OK && mModifiedSkin != null)
		{
			ContentValues values = new ContentValues();
			for(int i = 0; i < PROJECTION_RATIOS.length; i++)
				values.put(PROJECTION_RATIOS[i], data.getFloatExtra(PROJECTION_RATIOS[i], 1.0f));
			values.put(SkinData.BACKGROUND_TRANSPARENCY, data.getIntExtra(SkinModifierActivity.EXTRA_WIDGET_TRANSPARENCY, 0));
			applySkin(mModifiedSkin, values);
		}
	}

	/**
	 * Writes the skin and the given values into the widget's row, then asks the widget to redraw
	 * its background.
	 */
	private void applySkin(SkinData sk, ContentValues values)
	{
		// The name and chunk go into the same update as any modifier values, so one update writes
		// them all.
		values.put(SkinData.BACKGROUND, sk.getShortName());
		values.put(SkinData.BACKGROUND_NINE_PATCH_CHUNCK, sk.getNinePatchChunckByteFromStr());
		getContentResolver().update(mAppWidgetUri, values, null, null);

		// Extra data records, when the skin has any, are written after the row update, keyed by
		// the widget id taken from the URI.
		if(sk.getSkinExtraData() != null)
		{
			for(SkinExtraData sed : sk.getSkinExtraData())
				sed.putToDatabase(this, mAppWidgetUri, Integer.parseInt(mAppWidgetUri.getLastPathSegment()));
		}

		// Set before notifyDataSetChanged so getView marks the new skin as applied; the broadcast
		// carries the row URI and its type so the widget can redraw.
		mAppliedSkin = sk.getShortName();
		sendBroadcast(new Intent(mWidgetProps.getActionBroadcastAtConfigEnd()).setDataAndType(mAppWidgetUri, getContentResolver().getType(mAppWidgetUri)));
		mSkinAdapter.notifyDataSetChanged();
	}

	public class SkinAdapter extends ArrayAdapter<SkinData>
	{
		public SkinAdapter(Context context, ArrayList<SkinData> skins)
		{
			super(context, R.layout.skin_manager_item, skins);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row view is reused; only a null one is inflated.
			View v = convertView;
			if(v == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.skin_manager_item, parent, false);

			final SkinData sk = getItem(position);
			// Status precedence: applied beats installed beats not installed, and applied is
			// matched by short name against mAppliedSkin.
			int status = R.string.skm_install_status_not_installed;
			if(sk.getShortName().equals(mAppliedSkin))
				status = R.string.skm_install_status_applied;
			else if(sk.isInstalled())
				status = R.string.skm_install_status_installed;

			((ImageView) v.findViewById(R.id.icon_preview)).setImageBitmap(sk.getPreviewIcon());
			((TextView) v.findViewById(R.id.toptext)).setText(sk.getLongName());
			((TextView) v.findViewById(R.id.bottomtext)).setText(sk.getShortName());
			((TextView) v.findViewById(R.id.installed)).setText(status);
			((TextView) v.findViewById(R.id.version)).setText(sk.isInstalled() ? sk.getInstalledVersion() : sk.getServerVersion());
			((TextView) v.findViewById(R.id.rating)).setText("" + sk.getNote());
			// The version shown is the installed one for an installed skin, else the server's.
			return v;
		}
	}
}

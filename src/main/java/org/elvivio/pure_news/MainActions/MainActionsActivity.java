package org.elvivio.pure_news.MainActions;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.elvivio.pure_news.MainActions.MainActionsList.IntentType;
import org.elvivio.pure_news.MainActions.MainActionsList.MainActionsRowModel;
import org.elvivio.pure_news.R;

/**
 * Dialog-like list of the actions available for a feed item.
 */
public class MainActionsActivity extends ListActivity {

	public final static String TAG = "MainActionsActivity";
	
	private MainActionsList mActionsList;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.action_list_panel);

		// Set up click handlers for custom dialog fields.
		View titleView = findViewById(android.R.id.title);
		if (titleView instanceof TextView) {
			TextView dialogTitle = (TextView) titleView;
			int padding = (int) getResources().getDimension(R.dimen.dialog_padding);
			dialogTitle.setSingleLine();
			dialogTitle.setEllipsize(TextUtils.TruncateAt.END);
			dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
			dialogTitle.setPadding(padding, padding, padding, padding);
			dialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dialog_menu_generic, 0, 0, 0);
			dialogTitle.setCompoundDrawablePadding(padding);
			dialogTitle.setBackgroundColor(0xFF000000);
		}

		// titleView is used outside the instanceof check, so the layout must contain
		// android.R.id.title or this throws.
		titleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		
		// The intent must carry extras; a missing providerId reads as 0 and a missing itemKey as
		// null.
		mActionsList = new MainActionsList(this, this.getIntent().getData(), this.getIntent().getExtras().getString("itemKey"), this.getIntent().getExtras().getInt("providerId"));


		setListAdapter(new AppListAdapter(this, mActionsList.getList()));
	}


	/**
	 * Returns the row model at the given position.
	 * @param position
	 * @return
	 */
	private MainActionsRowModel getModel(int position) {
		return(((MainActionsRowModel)getListAdapter().getItem(position)));
	}

	/**
	 * Fires the intent of the selected action, then closes the list.
	 * @param list
	 * @param view
	 * @param selectedItemPosition
	 * @param id
	 */
	@Override
	public void onListItemClick(ListView list, View view, int selectedItemPosition, long id) {
		// Activity rows start an activity and broadcast rows are sent to WidgetRequestReceiver;
		// the list closes in both cases.
		MainActionsRowModel model = getModel(selectedItemPosition);

		if (model.getIntentType().equals(IntentType.ACTIVITY)) {
			// A failed start, such as no app for the share intent, shows a toast instead of
			// crashing the list.
			try {
				startActivity(model.getIntent());
			} catch (Exception e) {
				Toast.makeText(this, R.string.widget_toast_error_activity, Toast.LENGTH_LONG).show();
			}
		}
		else if (model.getIntentType().equals(IntentType.BROADCAST)) {
			sendBroadcast(model.getIntent());
		}
		
		finish();

	}

	/**
	 * Adapter showing the label and icon of each action row.
	 */
	class AppListAdapter extends ArrayAdapter {

		Activity context;

		AppListAdapter(Activity context, ArrayList list) {
			super(context, R.layout.action_list_row, list);

			this.context = context;
		}

		/**
		 * Builds or reuses a row view and fills it with the label and icon
		 * of the action at the given position. A ViewWrapper stored as tag
		 * avoids repeated findViewById calls.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewWrapper wrapper = null;
			TextView field = null;
			ImageView icon = null;

			// Reuse convertView when possible instead of inflating a new row.
			if (row == null) {
				LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so row layout params from the XML root are not
				// applied.
				row = inflater.inflate(R.layout.action_list_row, null);

				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
				field = wrapper.getTextView();
				icon = wrapper.getImageView();
			}
			else {
				wrapper = (ViewWrapper)row.getTag();
				field = wrapper.getTextView();
				icon = wrapper.getImageView();
			}

			// Set the label and icon of the current action.
			MainActionsRowModel model = getModel(position);
			// Each view is tagged with its current position because recycled rows get a new
			// position on every call.
			field.setTag(new Integer(position));
			field.setText(model.toString());
			icon.setTag(new Integer(position));
			icon.setImageResource(model.getIconId());

			return(row);
		}
	}

	/**
	 * Keeps references to the label and icon views of a row so they are
	 * easily retrieved without repeatedly calling findViewById.
	 */
	class ViewWrapper {
		/**
		 * Child views are looked up lazily on first access and then cached for the life of the
		 * row.
		 */
		ViewWrapper(View base) {
			this.base = base;
		}

		TextView tv = null;
		ImageView img = null;
		View base;

		TextView getTextView() {
			if (tv == null) {
				tv = (TextView)base.findViewById(R.id.action_name);
			}
			return(tv);
		}

		ImageView getImageView() {
			if (img == null) {
				img = (ImageView)base.findViewById(R.id.action_icon_preview);
			}
			return(img);
		}
	}
}

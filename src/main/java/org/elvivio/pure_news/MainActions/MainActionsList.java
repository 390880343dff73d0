/*
 * Builds the fixed menu of per-item actions shown by MainActionsActivity, after reading the
 * widget's skin name from its content uri. The constructor runs buildActionList once. Each row
 * pairs a label, icon and intent with an IntentType that tells the activity whether to start an
 * activity or send a broadcast. Rows are added in the order mark as read, share, star, and the two
 * broadcast rows target WidgetRequestReceiver with the item key. When the widget query returns no
 * row, the list stays empty.
 */
package org.elvivio.pure_news.MainActions;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PneWidgetSkinManagerPropertiesSkm;
import org.elvivio.pure_news.FeedAction;
import org.elvivio.pure_news.R;
import org.elvivio.pure_news.WidgetRequestReceiver;
import org.elvivio.pure_news.newsManagement.FeedElementDbHelper;

public class MainActionsList {

    private static final String TAG = "MainActionsList";

    /**
     * Filled only by the constructor; getList hands out this same list, so the adapter shows the
     * rows in insertion order.
     */
    ArrayList<MainActionsRowModel> actionList = new ArrayList<MainActionsRowModel>();

    /**
     * Only the background column is read, and its value becomes the skin name of every row.
     */
    private static final String[] PROJECTION_APPWIDGETS = new String[] {"background" };

    public MainActionsList(Context ctx, Uri appWidgetUri, String itemKey, int providerId) {

        buildActionList(ctx, appWidgetUri, itemKey, providerId);

    }


    /**
     * MainActionsActivity branches on this: ACTIVITY rows go to startActivity, with any exception
     * shown as a toast, and BROADCAST rows go to sendBroadcast.
     */
    enum IntentType {
        ACTIVITY,
        BROADCAST
    }

    /**
     * Holds the label, icon, skin name and intent of one action row.
     */
    class MainActionsRowModel {
        private String name = null;
        private int iconResId = 0;

        private Intent intent = null;

        private IntentType intentType = null;

        private String skinName = null;

        public MainActionsRowModel(String name, Intent intent, IntentType type, String skinName, int iconResId) {
            this.name = name;
            this.intent = intent;
            this.intentType = type;
            this.iconResId = iconResId;
            this.skinName = skinName;
        }

        /**
         * The row is rendered with its label.
         */
        public String toString() { return(name); }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Get the icon bitmap, skinned when a skin name is given.
         * @return
         */
        public Bitmap getIcon(Context ctx, String skinName) {

            // Uses the skinName argument rather than the stored field; null or an empty string
            // turns skinning off in the helper call below.
            boolean useSkin = true;
            if(skinName == null || skinName.equals("")){
                useSkin = false;
            }

            return SkinHelper.getIconBitmapFromRessourceId(ctx, PneWidgetSkinManagerPropertiesSkm.getInstance(), useSkin, skinName, iconResId,false);
        }

        public String getSkinName() {
            return skinName;
        }

        public Intent getIntent() {
            return intent;
        }

        public IntentType getIntentType() {
            return intentType;
        }

        public int getIconId() {
            return iconResId;
        }
    }

    /**
     * Prepare the list of dynamic actions
     * @param ctx
     * @param appWidgetUri
     */
    private void buildActionList(Context ctx, Uri appWidgetUri, String itemKey, int providerId) {

        ContentResolver resolver = ctx.getContentResolver();

        Cursor c = null;

        String skinName = null;

        try {
            // Queries the widget row itself; a null cursor, or one with no first row, leaves
            // actionList empty, so the activity opens with no actions.
            c = resolver.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);

            if(c != null && c.moveToFirst()){
                skinName = c.getString(c.getColumnIndex("background"));

                Intent intent = null;
                MainActionsRowModel marm = null;

                //Mark as read
                intent = new Intent(ctx, WidgetRequestReceiver.class);
                // The receiver matches this action and reads both itemKey and providerId from the
                // extras for its mark-as-read call.
                intent.setAction(WidgetRequestReceiver.BROADCASTED_ACTION_FEED_ACTION_MARK_AS_READ);
                intent.setData(appWidgetUri);
                intent.putExtra("itemKey", itemKey);
                intent.putExtra("providerId", providerId);
                marm = new MainActionsRowModel(ctx.getString(R.string.main_actions_mar), intent, IntentType.BROADCAST, skinName, R.drawable.icon_mark_as_read);
                actionList.add(marm);

                //share
                String title = FeedElementDbHelper.getFeedElementArticleTitleByKey(ctx, itemKey);
                String url = FeedElementDbHelper.getFeedElementUrlByKey(ctx, itemKey);
                // The title and url are looked up by item key, and FeedAction builds the share
                // intent; the row is typed ACTIVITY, so the activity starts it directly instead of
                // broadcasting it.
                intent = new FeedAction(ctx).getShareArticleIntent(ctx, title, url);
                marm = new MainActionsRowModel("Share", intent, IntentType.ACTIVITY, skinName, R.drawable.icon_share);
                actionList.add(marm);

                //Star
                intent = new Intent(ctx, WidgetRequestReceiver.class);
                // Unlike mark as read, no providerId extra is set, since the receiver's star call
                // takes only the item key.
                intent.setAction(WidgetRequestReceiver.BROADCASTED_ACTION_FEED_ACTION_STAR);
                intent.setData(appWidgetUri);
                intent.putExtra("itemKey", itemKey);
                marm = new MainActionsRowModel(ctx.getString(R.string.main_actions_star), intent, IntentType.BROADCAST, skinName, R.drawable.icon_star);
                actionList.add(marm);
            }


        } finally {
            // Runs even when the query or the column read throws, so the cursor is closed on every
            // path.
            if (c != null) {
                c.close();
            }
        }
    }

	/**
	 * Returns the live list rather than a copy; MainActionsActivity passes it straight to its
	 * adapter.
	 */
	public ArrayList<MainActionsRowModel> getList() {
		return actionList;
	}

}

/*
 * Shows a message with an action button in a toast-type window added through WindowManager. The
 * button click and a delayed timer both remove the window through one hide runnable. Its parent
 * check means whichever runs second does nothing. The button also calls FeedAction.markAsRead with
 * values taken from the bundle, passing true as the last argument.
 */
package org.elvivio.pure_news.customToast;

import org.elvivio.pure_news.FeedAction;
import org.elvivio.pure_news.R;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * BaseActivity
 * Shows a toast-like message with an action button ("undo"): the button marks the item that the
 * bundle names as unread again.
 */
public class BaseActivity {

	/**
	 * Display times in milliseconds: a duration of 0 gives 3500 and any other value gives 6000.
	 */
	private static final int SHORT_DELAY_MS = 3500;
	private static final int LONG_DELAY_MS = 6000;

	protected Context mContext;

	public BaseActivity(Context ctx) {
		mContext = ctx;
	}

	/** duration: 0 short, else long (as Toast.LENGTH_SHORT / LENGTH_LONG). */
	public void showMessage(String message, int duration, String action, final Bundle b) {
		final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		final View view = LayoutInflater.from(mContext).inflate(R.layout.custom_toast, null);

		((TextView) view.findViewById(R.id.customToastMessage)).setText(message);
		Button actionButton = (Button) view.findViewById(R.id.customToastAction);
		actionButton.setText(action);

		final Runnable hide = new Runnable() {
			@Override
			public void run() {
				// Both the button and the timer run hide, and this check keeps the later run from
				// removing a view that is already gone.
				if (view.getParent() != null) {
					wm.removeView(view);
				}
			}
		};

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide.run();
				// The bundle must carry mAppWidgetUri, mAllElements, mItemKey and mProviderId; the
				// provider id is stored as a long and narrowed to int here.
				new FeedAction(mContext).markAsRead(mContext, Uri.parse(b.getString("mAppWidgetUri")), b.getBoolean("mAllElements"),
						b.getString("mItemKey"), (int) b.getLong("mProviderId"), true);
			}
		});

		// With FLAG_NOT_FOCUSABLE, key input stays with the window below while the button still
		// takes touches.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Offset 64 px up from the bottom edge, centred horizontally.
		params.y = 64;
		wm.addView(view, params);

		// new Handler() binds to the calling thread's Looper, so showMessage has to run on a
		// thread that has one, such as the UI thread.
		new Handler().postDelayed(hide, (duration == 0) ? SHORT_DELAY_MS : LONG_DELAY_MS);
	}
}

/*
 * Runs a full-screen, no-title walkthrough of info pages held in a ViewFlipper, moved by
 * Next/Previous buttons or by horizontal flings. Every page change picks slide animations with
 * animateInFrom and animateOutTo, then calls setButtons so the buttons match the displayed child
 * index. Tapping the header, or pressing Next on the last page, records in PrefsHasReadInfoPanel
 * that the panel was read and closes the activity. The back key is held back and only shows a
 * warning toast. A separate button opens WidgetSizeHiderActivity with the names of the widget
 * classes.
 */
package org.elvivio.pure_news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.elvivio.WidgetSizesHider.WidgetSizeHiderActivity;
import org.elvivio.pure_news.prefs.PrefsHasReadInfoPanel;

public class InfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Holds the info pages; its displayed child index is the only page state that setButtons and
	 * the Next/Previous checks read.
	 */
	ViewFlipper flipper;
	/**
	 * Direction codes accepted by animateInFrom and animateOutTo; every caller in this class
	 * passes one of these two.
	 */
	private final static int LEFT = 0;
	private final static int RIGHT = 1;

	private Button mNextButton, mPrevButton;

	protected static final String TAG = "InfoActivity";

	int flipPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set before setContentView so that the layout is inflated with the fullscreen, no-title
		// theme.
		this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		setContentView(R.layout.info);

		// get the view flipper
		flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		// push left animations
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		// Default animations only; every page change below replaces both of them with
		// direction-specific slides.
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

		// listen to swipe event...
		gestureDetector = new GestureDetector(new MyGestureDetector());

		mNextButton = (Button) findViewById(R.id.info_next);
		mNextButton.setOnClickListener(this);

		mPrevButton = (Button) findViewById(R.id.info_previous);
		mPrevButton.setOnClickListener(this);

		Button hideBtn = (Button) findViewById(R.id.conf_btn_hide_widgets_sizes);
		hideBtn.setOnClickListener(this);

		final String url = "http://news-widget.example/html_pages/advert.html";

		final WebView wv = (WebView) findViewById(R.id.info_advert_html);
		// Zoom controls off and single-column layout make the embedded page reflow to the panel
		// width.
		wv.getSettings().setBuiltInZoomControls(false);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		Runnable runnable = new Runnable() {
			public void run() {
				wv.loadUrl(url);
			}
		};

		// onCreate runs on the UI thread, so runOnUiThread runs the load at once rather than
		// posting it.
		runOnUiThread(runnable);

		TextView headerLayout = (TextView) findViewById(R.id.info_header);
		headerLayout.setOnClickListener(this);

		// Sets the starting state for child 0: Previous hidden, and Next reading "next" unless
		// there is only one page.
		setButtons();
	}

	private GestureDetector gestureDetector;

	// ---------------------------------------------------------------------------------------------------------
	/**
	 * Handle a touch event. The Android Framework will pass on events from the touch screen to the View under
	 * (dispatchTouchEvent). The system's GestureDetector has an onTouchEvent method and will notify our gesture
	 * listener appropriately.
	 * 
	 * @param ev
	 * @return whether the gesture detector consumed the event
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The normal dispatch runs first so that buttons and the web view still get their taps,
		// and the gesture detector then sees every touch, including ones a child view consumed.
		super.dispatchTouchEvent(ev);

		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Capture the motion event and pass it to our detector by overriding onTouchEvent
	 * 
	 * @param event
	 * @return whether the gesture detector consumed the event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Listen to fling gestures.
	 * 
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Pixel and pixel-per-second limits on MotionEvent data. For example, a drag from x=400 to
		 * x=250 (150 > 120) with a vertical drift of 30 (under 250) and velocityX of -300 (|300| >
		 * 200) counts as a right-to-left swipe.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// calculate swipe distance (minimum distance) and velocity and
				// screen length (maximum length of swipe). if it is too long or
				// distance is too small or velocity too small, it is not ideal
				// swipe anymore...
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// right to left swipe - next screen
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Stops at the last child instead of letting the flipper wrap around to the
					// first page.
					if (flipper.getDisplayedChild() + 1 < flipper.getChildCount()) {
						flipPosition += 1;
						flipper.setInAnimation(animateInFrom(RIGHT));
						flipper.setOutAnimation(animateOutTo(LEFT));
						flipper.showNext();
						setButtons();
					}
				}
				// left to right swipe - previous screen
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (flipper.getDisplayedChild() > 0) {
						flipPosition -= 1;
						flipper.setInAnimation(animateInFrom(LEFT));
						flipper.setOutAnimation(animateOutTo(RIGHT));
						flipper.showPrevious();
						setButtons();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every path returns false, so the fling is never reported as consumed even when it
			// turned a page.
			return false;
		}

	}

	/**
	 * Builds a 250 ms accelerating horizontal slide into place. With LEFT, the x offset goes from
	 * -1 to 0 parent widths, so the page enters from the left edge; with RIGHT it starts at +1.
	 */
	private Animation animateInFrom(int fromDirection) {
		Animation inFrom = null;
		switch (fromDirection) {
		case LEFT:
			inFrom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			break;
		case RIGHT:
			inFrom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			break;
		}
		inFrom.setDuration(250);
		inFrom.setInterpolator(new AccelerateInterpolator());
		return inFrom;
	}

	/**
	 * Mirror of animateInFrom: slides from 0 to -1 parent widths for LEFT, or to +1 for RIGHT,
	 * over 250 ms. Each call builds a new Animation.
	 */
	private Animation animateOutTo(int toDirection) {
		Animation outTo = null;
		switch (toDirection) {
		case LEFT:
			outTo = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			break;
		case RIGHT:
			outTo = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, +1,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			break;

		}
		outTo.setDuration(250);
		outTo.setInterpolator(new AccelerateInterpolator());
		return outTo;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.conf_btn_hide_widgets_sizes: {
			Intent wsh = new Intent(this, WidgetSizeHiderActivity.class);
			// The target activity receives plain class-name strings, built from
			// UpdateService.getWidgetClassList(), through a string-list extra.
			ArrayList<String> widgetClassListStr = new ArrayList<String>();
			Class<?>[] widgetClassList = UpdateService.getWidgetClassList();
			for (Class<?> widgetClass : widgetClassList) {
				widgetClassListStr.add(widgetClass.getName());
			}
			wsh.putStringArrayListExtra(WidgetSizeHiderActivity.INTENT_EXTRA_CLASS_LIST, widgetClassListStr);
			startActivity(wsh);
			break;
		}

		// Tapping the header skips the remaining pages and marks the panel as read in the same way
		// as Done does.
		case R.id.info_header: {
			PrefsHasReadInfoPanel prefs = new PrefsHasReadInfoPanel(InfoActivity.this);
			prefs.setHasReadInfoPanel(true);
			prefs.commit();
			finish();
			break;
		}

		case R.id.info_previous: {
			// show previous screen - as simple as the next screen part.
			if (flipper.getDisplayedChild() > 0) {
				flipper.setInAnimation(animateInFrom(LEFT));
				flipper.setOutAnimation(animateOutTo(RIGHT));
				flipper.showPrevious();
			}
			setButtons();
			break;
		}

		case R.id.info_next: {
			// On the last page this button shows "done" (see setButtons), so pressing it stores
			// the read flag and closes the activity instead of flipping.
			if (flipper.getDisplayedChild() + 1 < flipper.getChildCount()) {
				// Because the done/finish part only happen on the last view !
				flipper.setInAnimation(animateInFrom(RIGHT));
				flipper.setOutAnimation(animateOutTo(LEFT));
				flipper.showNext();
			} else {
				PrefsHasReadInfoPanel prefs = new PrefsHasReadInfoPanel(InfoActivity.this);
				prefs.setHasReadInfoPanel(true);
				prefs.commit();
				finish();
			}

			setButtons();
			break;
		}
		}

	}

	// ---------------------------------------------------------------------------------------------------------

	private void setButtons() {

		// For example, with 3 pages and child 2 showing, 2 + 1 < 3 is false, so the label becomes
		// "done".
		if (flipper.getDisplayedChild() + 1 < flipper.getChildCount()) {
			mNextButton.setText(R.string.common_next);
		} else {
			mNextButton.setText(R.string.info_done);
		}
		if (flipper.getDisplayedChild() == 0) {
			// INVISIBLE rather than GONE keeps the button's space, so the Next button does not
			// move on the first page.
			mPrevButton.setVisibility(View.INVISIBLE);
		} else {
			mPrevButton.setVisibility(View.VISIBLE);
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning without calling super.onKeyDown skips the default back handling; the user
			// has to leave through the header or Done.
			Toast.makeText(getApplicationContext(), R.string.info_back_warning, Toast.LENGTH_LONG).show();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}

/*
 * Shows a full-screen series of help pages in a ViewFlipper, moved through with next and previous
 * buttons or horizontal swipes. Each move sets slide animations for its direction, flips the page
 * and calls setButtons. setButtons relabels next as done on the last page and hides previous on
 * the first. Leaving through the header or the done button records in PrefsHasReadInfoPanel that
 * the panel was read and then finishes; the back key only shows a warning.
 */
package org.elvivio.pure_news;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.elvivio.pure_news.prefs.PrefsHasReadInfoPanel;

public class HelpActivity extends Activity implements View.OnClickListener
{
	protected static final String TAG = "InfoActivity";

	ViewFlipper flipper;
	private GestureDetector gestureDetector;
    private Button mNextButton;
    private Button mPrevButton;

    // view
    private static final int LEFT = 0;
    /**
     * LEFT and RIGHT are the only values animateInFrom and animateOutTo handle.
     */
    private static final int RIGHT = 1;

    /**
     * Incremented and decremented on swipes within the pages, but never read here.
     */
    int flipPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // full screen
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

        // show layout
        setContentView(R.layout.info);

        // flipper
        flipper = (ViewFlipper) findViewById(R.id.view_flipper);

        // These first animations are replaced before every flip, both in onClick and in onFling.
        flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                R.anim.push_left_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                R.anim.push_left_out));

        // gesture listener (left/right)
        gestureDetector = new GestureDetector(new MyGestureDetector());

        // buttons
        mNextButton = (Button) findViewById(R.id.info_next);
        // The header, next and previous views share this activity as click listener; onClick tells
        // them apart by id.
        mNextButton.setOnClickListener(this);
        mPrevButton = (Button) findViewById(R.id.info_previous);
        mPrevButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.info_header)).setOnClickListener(this);

        // set actions button
        setButtons();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The event is first dispatched normally so the buttons still get their clicks, then fed
        // to the gesture detector; the detector's result, not the view hierarchy's, is returned.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * animation when moving
     * 
     * @param fromDirection
     * @return animation
     */
    private Animation animateInFrom(int fromDirection)
    {

        // Builds a horizontal slide measured in parent widths. From LEFT the page starts one full
        // width to the left (-1.0) and ends at 0; from RIGHT it starts at +1.0. It lasts 250 ms
        // and speeds up as it goes.
        Animation inFrom = null;
        switch (fromDirection) {
        case LEFT:
            inFrom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            break;
        case RIGHT:
            inFrom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            break;
        }

        inFrom.setDuration(250);

        inFrom.setInterpolator(new AccelerateInterpolator());
        return inFrom;
    }

    /**
     * Animate out to.
     * 
     * @param toDirection
     *            the to direction
     * @return the animation
     */
    private Animation animateOutTo(int toDirection)
    {

        // Mirror of animateInFrom: the page leaves from 0 to -1.0 parent widths for LEFT, or to
        // +1.0 for RIGHT. A forward move pairs in-from-RIGHT with out-to-LEFT, and a backward move
        // pairs the reverse.
        Animation outTo = null;
        switch (toDirection) {
        case LEFT:
            outTo = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            break;
        case RIGHT:
            outTo = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            break;
        }

        outTo.setDuration(250);

        outTo.setInterpolator(new AccelerateInterpolator());

        return outTo;
    }

    public void onClick(View v)
    {
        switch (v.getId()) {
        // Tapping the header skips the remaining pages but still records the panel as read before
        // finishing.
        case R.id.info_header:
            PrefsHasReadInfoPanel hasReadMessagePrefs1 = new PrefsHasReadInfoPanel(
                    this);
            hasReadMessagePrefs1.setHasReadInfoPanel(true);
            hasReadMessagePrefs1.commit();
            finish();
            break;
        case R.id.info_previous:
            // On the first page, Previous only refreshes the buttons.
            if (flipper.getDisplayedChild() > 0) {
                flipper.setInAnimation(animateInFrom(LEFT));
                flipper.setOutAnimation(animateOutTo(RIGHT));
                flipper.showPrevious();
            }
            setButtons();
            break;
        case R.id.info_next:
            // Example: with 3 pages and index 1 shown, 1+1<3 holds, so it flips forward. On index
            // 2 the test fails and the press acts as done.
            if (flipper.getDisplayedChild() + 1 < flipper.getChildCount()) {

                flipper.setInAnimation(animateInFrom(RIGHT));
                flipper.setOutAnimation(animateOutTo(LEFT));
                flipper.showNext();

            } else{
                PrefsHasReadInfoPanel hasReadMessagePrefs = new PrefsHasReadInfoPanel(
                        this);
                hasReadMessagePrefs.setHasReadInfoPanel(true);
                hasReadMessagePrefs.commit();
                finish();

            }
            setButtons();
            break;
        }
    }

    /**
     * set buttons icons and labels
     */
    private void setButtons()
    {
        // Same last-page test as in onClick, so the button reads done exactly when pressing it
        // would finish.
        if (flipper.getDisplayedChild() + 1 < flipper.getChildCount()) {

            mNextButton.setText(R.string.common_next);

        } else {

            mNextButton.setText(R.string.info_done);
        }

        if (flipper.getDisplayedChild() == 0) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            mPrevButton.setVisibility(View.INVISIBLE);
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
        }

    }

	/**
	 * This is the Gesture Class that handles left and right motions
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Limits in pixels and pixels per second. A fling that drifts more than 250 px vertically
		 * is ignored, and a horizontal one must cover over 120 px at over 200 px/s.
		 */
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			try
			{
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// Finger moving left by more than 120 px at over 200 px/s goes forward. Like the
				// buttons, swipes stop at either end; "done" is reached only with the button.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				    if (flipper.getDisplayedChild() + 1 >= flipper.getChildCount())
				        return false;
				    flipPosition++;

                    flipper.setInAnimation(animateInFrom(RIGHT));
                    flipper.setOutAnimation(animateOutTo(LEFT));

					flipper.showNext();
	                setButtons();

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				    // A finger moving right by the same distance and speed goes back, unless the
				    // first page is already shown.
				    if (flipper.getDisplayedChild() == 0)
				        return false;
				    flipPosition--;

                    flipper.setInAnimation(animateInFrom(LEFT));
                    flipper.setOutAnimation(animateOutTo(RIGHT));
					
					flipper.showPrevious();
	                setButtons();

				}
			} catch (Exception e)
			{
				// Any exception is printed and the fling is ignored.
				e.printStackTrace();
			}
			// Every path returns false, including after a flip, so the fling is never reported as
			// consumed.
			return false;
		}

	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        
        // For Back, super.onKeyDown is not called, so the default back handling does not start
        // from this press, and a warning toast is shown instead. Other keys get the default
        // behavior.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            result = false;
            Toast.makeText(getApplicationContext(),
                    R.string.info_back_warning, Toast.LENGTH_LONG).show();
        } 
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

	
}

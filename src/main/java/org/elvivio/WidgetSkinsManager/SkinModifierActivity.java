/*
 * Shows a preview of a widget skin and lets the user change its size ratios for portrait and
 * landscape and its transparency, then hands the results back to the calling activity. onCreate
 * reads the ratios from the intent as fractions, turns them into percentages clamped to 40–200,
 * and hides controls according to the modifier mode. The edit fields, plus/minus buttons,
 * orientation radio group and seek bar all write into the shared ratio and transparency fields,
 * and each change ends with updateTextEdit and refreshBitmap redrawing the form. OK converts the
 * percentages back to fractions and returns them with the transparency; Cancel returns
 * RESULT_CANCELED.
 */
package org.elvivio.WidgetSkinsManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;

import org.elvivio.WidgetSkinsManagerParams.WidgetProperties;
import org.elvivio.WidgetSkinsManagerParams.WidgetSkinManagerProperties;

public class SkinModifierActivity extends Activity implements OnCheckedChangeListener, OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private static final String TAG = "SkinModifierActivity";
	
	/**
	 * Ratio extras travel as fractions, where 1.0 means 100 percent, both in the incoming intent
	 * and in the result intent.
	 */
	public static String EXTRA_WIDGET_PORT_HEIGHT_RATIO				= "widget_port_height_ratio";
	public static String EXTRA_WIDGET_PORT_WIDTH_RATIO				= "widget_port_width_ratio";

	public static String EXTRA_WIDGET_LAND_HEIGHT_RATIO				= "widget_land_height_ratio";
	public static String EXTRA_WIDGET_LAND_WIDTH_RATIO				= "widget_land_width_ratio";

	public static String EXTRA_WIDGET_TRANSPARENCY					= "transparency";
	public static String EXTRA_WIDGET_SKIN_NAME						= "skin_name"; // in
	public static String EXTRA_WIDGET_SKIN_NPC						= "skin_npc"; // in
	public static String EXTRA_MODIFIER_MODE						= "modifier_mode"; // in

	/**
	 * Values of EXTRA_MODIFIER_MODE: preview hides every edit control, size hides only the seek
	 * bar, and transparency hides the size controls; any other value hides nothing.
	 */
	public static int EXTRA_MODIFIER_MODE_PREVIEW					= 0;
	public static int EXTRA_MODIFIER_MODE_TRANSPARENCY				= 1;
	public static int EXTRA_MODIFIER_MODE_SIZE						= 2;
	
	// default to 100 !
	private float				portHeightRatio						= 100.0f;
	/**
	 * While the screen is open the four ratios are held as percentages, e.g. 100.0 for unchanged
	 * size.
	 */
	private float				portWidthRatio						= 100.0f;

	private float				landHeightRatio						= 100.0f;
	private float				landWidthRatio						= 100.0f;

	private int					transparency						= 0;

	private String				skinName							= "";
	private byte[]				skinNpc;

	private int					mode;

	/**
	 * Id of the edit field that last gained focus; at -1 pushValueToMemory stores nothing, because
	 * neither field has been focused yet.
	 */
	private int					mSelectedView						= -1;
	/**
	 * Radio id of the shown orientation; refreshBitmap, updateTextEdit and pushValueToMemory treat
	 * any id other than the portrait one as landscape.
	 */
	private int					mChoice;

	private EditText			teHeight, teWidth;

	// associated Widget
	private WidgetProperties mWidgetProps;
	private WidgetSkinManagerProperties mWidgetSkinManagerProps;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// get params
		portHeightRatio = getIntent().getExtras().getFloat(EXTRA_WIDGET_PORT_HEIGHT_RATIO) * 100.0f;
		portWidthRatio = getIntent().getExtras().getFloat(EXTRA_WIDGET_PORT_WIDTH_RATIO) * 100.0f;

		landHeightRatio = getIntent().getExtras().getFloat(EXTRA_WIDGET_LAND_HEIGHT_RATIO) * 100.0f;
		landWidthRatio = getIntent().getExtras().getFloat(EXTRA_WIDGET_LAND_WIDTH_RATIO) * 100.0f;

		transparency = getIntent().getExtras().getInt(EXTRA_WIDGET_TRANSPARENCY);
		skinName = getIntent().getExtras().getString(EXTRA_WIDGET_SKIN_NAME);
		skinNpc = getIntent().getExtras().getByteArray(EXTRA_WIDGET_SKIN_NPC);
		mode = getIntent().getExtras().getInt(EXTRA_MODIFIER_MODE);

		displayValues("enter");
		portHeightRatio = limitValue(portHeightRatio);
		portWidthRatio = limitValue(portWidthRatio);
		landHeightRatio = limitValue(landHeightRatio);
		landWidthRatio = limitValue(landWidthRatio);
		displayValues("limit");

		setContentView(R.layout.skm_modifier);
		
		// extract associated Widget
		mWidgetProps = (WidgetProperties) getIntent().getParcelableExtra(WidgetProperties.INTENT_BUNDLE_NAME);
		mWidgetSkinManagerProps = (WidgetSkinManagerProperties) getIntent().getParcelableExtra(WidgetSkinManagerProperties.INTENT_BUNDLE_NAME);
		
		// Losing focus commits the typed text into the ratio for the current orientation, rewrites
		// both fields with the stored clamped values and redraws; gaining focus records which
		// field pushValueToMemory must read.
		OnFocusChangeListener focusChange = new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					pushValueToMemory();
					updateTextEdit();
					refreshBitmap(SkinModifierActivity.this);
				}
				else
				{
					mSelectedView = v.getId();
				}
			}
		};

		teHeight = (EditText) findViewById(R.id.widget_size_modifier_height);
		teWidth = (EditText) findViewById(R.id.widget_size_modifier_width);

		teHeight.setOnFocusChangeListener(focusChange);
		teWidth.setOnFocusChangeListener(focusChange);

		SeekBar skBar = (SeekBar) findViewById(R.id.widget_size_modifier_transparency);
		skBar.setProgress(transparency);
		// The listener is attached after setProgress, so the initial value triggers no
		// onProgressChanged redraw.
		skBar.setOnSeekBarChangeListener(this);

		RadioGroup rg = (RadioGroup) findViewById(R.id.widget_size_modifier_view_type);
		rg.setOnCheckedChangeListener(this);

		((Button) findViewById(R.id.widget_size_modifier_cancel)).setOnClickListener(this);
		((Button) findViewById(R.id.widget_size_modifier_ok)).setOnClickListener(this);

		((Button) findViewById(R.id.widget_size_modifier_height_plus)).setOnClickListener(this);
		((Button) findViewById(R.id.widget_size_modifier_height_minus)).setOnClickListener(this);
		((Button) findViewById(R.id.widget_size_modifier_width_plus)).setOnClickListener(this);
		((Button) findViewById(R.id.widget_size_modifier_width_minus)).setOnClickListener(this);
		
		// defaults to portrait mode
		mChoice = R.id.widget_size_modifier_view_port;

		if(mode == EXTRA_MODIFIER_MODE_PREVIEW)
		{
			findViewById(R.id.widget_size_modifier_view_size1).setVisibility(View.GONE);
			findViewById(R.id.widget_size_modifier_view_size2).setVisibility(View.GONE);
			findViewById(R.id.widget_size_modifier_view_type).setVisibility(View.GONE);
			findViewById(R.id.widget_size_modifier_transparency).setVisibility(View.GONE);
		}
		else if(mode == EXTRA_MODIFIER_MODE_SIZE)
		{
			findViewById(R.id.widget_size_modifier_transparency).setVisibility(View.GONE);
		}
		else if(mode == EXTRA_MODIFIER_MODE_TRANSPARENCY)
		{
			findViewById(R.id.widget_size_modifier_view_size1).setVisibility(View.GONE);
			findViewById(R.id.widget_size_modifier_view_size2).setVisibility(View.GONE);
			findViewById(R.id.widget_size_modifier_view_type).setVisibility(View.GONE);			
		}

		// Runs after mChoice is set so the fields start with the portrait values.
		updateTextEdit();

		refreshBitmap(SkinModifierActivity.this);
	}

	private void displayValues(String state)
	{
		Log.d(TAG, state + " - portHeightRatio = " + portHeightRatio);
		Log.d(TAG, state + " - portWidthRatio = " + portWidthRatio);

		Log.d(TAG, state + " - landHeightRatio = " + landHeightRatio);
		Log.d(TAG, state + " - landWidthRatio = " + landWidthRatio);

		Log.d(TAG, state + " - transparency = " + transparency);
		Log.d(TAG, state + " - skinName = " + skinName);
		Log.d(TAG, state + " - mode = " + mode);
	}

	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Commits the focused field before mChoice changes, so typed text is stored under the
		// orientation it was entered for and not under the new one.
		pushValueToMemory();
		mChoice = checkedId;
		updateTextEdit();
		refreshBitmap(SkinModifierActivity.this);
	}
	
	public void refreshBitmap(Context ctx)
	{
		float heightRatio;
		float widthRatio;

		if(mChoice == R.id.widget_size_modifier_view_port)
		{
			heightRatio = portHeightRatio;
			widthRatio = portWidthRatio;			
		}
		else
		{
			heightRatio = landHeightRatio;
			widthRatio = landWidthRatio;
		}

		// The preview scales a 320x200 base by the percentages, e.g. width 150 and height 40 give
		// 480x80; an empty skin name passes false as the third argument.
		Bitmap bitmapBackground = SkinHelper.getBackgroundBitmap(	ctx,
																	mWidgetSkinManagerProps,
																	!skinName.equals(""), 
																	skinName, 
																	(int) (320 * widthRatio / 100.0f), 
																	(int) (200 * heightRatio / 100.0f),
																	mWidgetProps.getBackgroundDefaultResId(), 
																	true, 
																	transparency,
																	skinNpc);
		ImageView im = (ImageView) findViewById(R.id.widget_size_modifier_preview);
		im.setImageBitmap(bitmapBackground);
	}
	
	public void updateTextEdit()
	{
		if(mChoice == R.id.widget_size_modifier_view_port)
		{
			teHeight.setText(Float.toString(portHeightRatio));
			teWidth.setText(Float.toString(portWidthRatio));
		}
		else
		{
			teHeight.setText(Float.toString(landHeightRatio));
			teWidth.setText(Float.toString(landWidthRatio));
		}
	}
	
	/**
	 * Clamps a percentage into 40–200, e.g. 250 becomes 200 and 10 becomes 40.
	 */
	public float limitValue(float val)
	{
		if(val < 40) val = 40; else if(val > 200) val = 200;
		return val;
	}
	
	/**
	 * Copies the text of the last focused field into the matching ratio for the current
	 * orientation, clamped; any other field id changes nothing.
	 */
	private void pushValueToMemory()
	{
		float val;
		
		if(mSelectedView == R.id.widget_size_modifier_height)
		{
			try
			{
				val = limitValue(Float.parseFloat(teHeight.getText().toString()));
			}
			catch(NumberFormatException e)
			{
				// keep the stored value when the field isn't a number
				return;
			}
			
			if(mChoice == R.id.widget_size_modifier_view_port)
			{
				portHeightRatio = val;
			}
			else
			{
				landHeightRatio = val;
			}
		}
		else if(mSelectedView == R.id.widget_size_modifier_width)
		{
			try
			{
				val = limitValue(Float.parseFloat(teWidth.getText().toString()));
			}
			catch(NumberFormatException e)
			{
				// keep the stored value when the field isn't a number
				return;
			}
			
			if(mChoice == R.id.widget_size_modifier_view_port)
			{
				portWidthRatio = val;
			}
			else
			{
				landWidthRatio = val;
			}
		}		
	}
	
	public void onClick(View v)
	{
		float val;
		
		if(v.getId() == R.id.widget_size_modifier_cancel)
		{
			setResult(RESULT_CANCELED);
			finish();			
		}
		else if(v.getId() == R.id.widget_size_modifier_ok)
		{
			// Picks up text still being typed, since pressing OK need not take focus away from the
			// field first.
			pushValueToMemory();
			
			// Re-clamped so every returned ratio lies in 0.4–2.0 after the division below.
			portHeightRatio = limitValue(portHeightRatio);
			portWidthRatio = limitValue(portWidthRatio);
			landHeightRatio = limitValue(landHeightRatio);
			landWidthRatio = limitValue(landWidthRatio);

			Intent resultIntent = new Intent();
			// Example: a stored 120 percent is returned as 1.2.
			resultIntent.putExtra(EXTRA_WIDGET_PORT_HEIGHT_RATIO, portHeightRatio / 100.0f);
			resultIntent.putExtra(EXTRA_WIDGET_PORT_WIDTH_RATIO, portWidthRatio / 100.0f);
			resultIntent.putExtra(EXTRA_WIDGET_LAND_HEIGHT_RATIO, landHeightRatio / 100.0f);
			resultIntent.putExtra(EXTRA_WIDGET_LAND_WIDTH_RATIO, landWidthRatio / 100.0f);
			resultIntent.putExtra(EXTRA_WIDGET_TRANSPARENCY, transparency);

			setResult(RESULT_OK, resultIntent);

			displayValues("finish");
			
			finish();
		}
		else if(v.getId() == R.id.widget_size_modifier_height_plus || v.getId() == R.id.widget_size_modifier_height_minus)
		{
			try
			{
				// Steps from the displayed text rather than the stored ratio, so an uncommitted
				// typed value is used, e.g. "199.5" plus one gives 200.5, clamped to 200.
				val = Float.parseFloat(teHeight.getText().toString());
			}
			catch(Exception e)
			{
				val = 100.0f;
			}
			
			if(v.getId() == R.id.widget_size_modifier_height_plus)
				val += 1.0f;
			else
				val -= 1.0f;
			
			val = limitValue(val);
			
			if(mChoice == R.id.widget_size_modifier_view_port)
			{
				portHeightRatio = val;
			}
			else
			{
				landHeightRatio = val;
			}

			// Rewrites both fields from the stored values, which also discards any uncommitted
			// text in the other field.
			updateTextEdit();
			refreshBitmap(SkinModifierActivity.this);
		}
		else if(v.getId() == R.id.widget_size_modifier_width_plus || v.getId() == R.id.widget_size_modifier_width_minus)
		{
			try
			{
				val = Float.parseFloat(teWidth.getText().toString());
			}
			catch(Exception e)
			{
				// Unparseable width text restarts from 100, like height, and one step then gives
				// 101 or 99.
				val = 100.0f;
			}

			if(v.getId() == R.id.widget_size_modifier_width_plus)
				val += 1.0f;
			else
				val -= 1.0f;

			val = limitValue(val);

			if(mChoice == R.id.widget_size_modifier_view_port)
			{
				portWidthRatio = val;
			}
			else
			{
				landWidthRatio = val;
			}

			updateTextEdit();
			refreshBitmap(SkinModifierActivity.this);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress is taken as the transparency value directly, with no scaling.
		transparency = progress;
		refreshBitmap(getApplicationContext());
	}

	/**
	 * Only progress changes matter, so the touch start and stop callbacks do nothing.
	 */
	public void onStartTrackingTouch(SeekBar seekBar)
	{}

	public void onStopTrackingTouch(SeekBar seekBar)
	{}
}

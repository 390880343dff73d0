/*
 * Tests SkinModifierActivity in size mode, launched with the extras that the skin list supplies.
 * The test presses the height and width plus buttons, checks the fields and the preview bitmap,
 * then presses OK. It then checks that the result intent holds the edited portrait ratios as
 * fractions, and the landscape ratios and transparency unchanged.
 */
package org.elvivio.WidgetSkinsManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.elvivio.WidgetSkinsManagerParams.PneWidgetSkinManagerPropertiesSkm;
import org.elvivio.WidgetSkinsManagerParams.WidgetProperties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The skin modifier in size mode, opened with the extras the skin list gives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinModifierActivityTest
{
	@Test
	public void sizeStepsAndOkReturnRatiosAndTransparency()
	{
		// Properties bundle carrying the default background resource, passed under
		// INTENT_BUNDLE_NAME.
		WidgetProperties widgetProps = new WidgetProperties();
		widgetProps.setBackgroundDefaultResId(org.elvivio.pure_news.R.drawable.background);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinModifierActivity.class);
		// Portrait ratios of 1.0 show as 100 in the fields; the landscape 1.2 values are never
		// edited and should come back unchanged.
		intent.putExtra(SkinModifierActivity.EXTRA_WIDGET_PORT_HEIGHT_RATIO, 1.0f);
		intent.putExtra(SkinModifierActivity.EXTRA_WIDGET_PORT_WIDTH_RATIO, 1.0f);
		intent.putExtra(SkinModifierActivity.EXTRA_WIDGET_LAND_HEIGHT_RATIO, 1.2f);
		intent.putExtra(SkinModifierActivity.EXTRA_WIDGET_LAND_WIDTH_RATIO, 1.2f);
		intent.putExtra(SkinModifierActivity.EXTRA_WIDGET_TRANSPARENCY, 30);
		intent.putExtra(SkinModifierActivity.EXTRA_WIDGET_SKIN_NAME, "");
		intent.putExtra(SkinModifierActivity.EXTRA_MODIFIER_MODE, SkinModifierActivity.EXTRA_MODIFIER_MODE_SIZE);
		intent.putExtra(WidgetProperties.INTENT_BUNDLE_NAME, widgetProps);
		intent.putExtra("WidgetSkinManagerProperties", PneWidgetSkinManagerPropertiesSkm.getInstance());

		// setup() runs create, start and resume, so the views exist for findViewById.
		Activity activity = Robolectric.buildActivity(SkinModifierActivity.class, intent).setup().get();
		EditText height = activity.findViewById(R.id.widget_size_modifier_height);
		EditText width = activity.findViewById(R.id.widget_size_modifier_width);

		// One plus step adds one percentage point: 100.0 becomes 101.0.
		activity.findViewById(R.id.widget_size_modifier_height_plus).performClick();
		assertEquals("101.0", height.getText().toString());
		// the preview follows: 320x200 at 100% x 101%
		ImageView preview = activity.findViewById(R.id.widget_size_modifier_preview);
		// Preview height 200 × 1.01 = 202.
		assertEquals(202, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());

		// Even with the field cleared, plus gives 101.0, so the step builds on the held ratio of
		// 100 and not on the empty text.
		width.setText("");
		activity.findViewById(R.id.widget_size_modifier_width_plus).performClick();
		assertEquals("101.0", width.getText().toString());

		// OK returns the ratios as fractions: 101 becomes 1.01.
		activity.findViewById(R.id.widget_size_modifier_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(1.01f, result.getFloatExtra(SkinModifierActivity.EXTRA_WIDGET_PORT_HEIGHT_RATIO, 0), 0.0001f);
		assertEquals(1.01f, result.getFloatExtra(SkinModifierActivity.EXTRA_WIDGET_PORT_WIDTH_RATIO, 0), 0.0001f);
		assertEquals(1.2f, result.getFloatExtra(SkinModifierActivity.EXTRA_WIDGET_LAND_HEIGHT_RATIO, 0), 0.0001f);
		assertEquals(1.2f, result.getFloatExtra(SkinModifierActivity.EXTRA_WIDGET_LAND_WIDTH_RATIO, 0), 0.0001f);
		// Transparency 30 passes through unchanged.
		assertEquals(30, result.getIntExtra(SkinModifierActivity.EXTRA_WIDGET_TRANSPARENCY, -1));
	}
}

/*
 * Drives the configure screen under Robolectric: each test places a widget through Host, opens its
 * configure activity, clicks its buttons and then checks toasts, dialogs, the widget's row read
 * back through the content resolver, and component enabled states in the package manager.
 * openConfigureAfterInfo first closes the info screen that opening the configure screen starts, so
 * later clicks reach the configure screen. title reads a widget's header text from its row. The
 * info screen's pager and the wide-screen 5x5 size are checked through the same Host calls.
 */
package org.elvivio.pure_news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.elvivio.WidgetSizesHider.WidgetSizeHiderActivity;
import org.elvivio.pure_news.prefs.PrefsHasReadInfoPanel;
import org.elvivio.pure_news.prefs.PrefsMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The configure screen's system tab, the info screen and the widget sizes (jobs J21-J24). */
@RunWith(RobolectricTestRunner.class)
public class SystemTabTest {

	/**
	 * JUnit builds a new instance for each test, so this package manager always belongs to the
	 * current test's context.
	 */
	private final PackageManager pm = Host.context().getPackageManager();

	@Test
	public void exportChangeImportGivesTheExportedRowBackAndNoArchiveListsNothing() throws Exception {
		// The import list is checked before anything is exported, so it must be empty.
		int id = Host.placeWidget("4x2");
		Activity configure = openConfigureAfterInfo(id);
		configure.findViewById(R.id.conf_btn_settings_manager_import).performClick();
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		configure.findViewById(R.id.conf_btn_settings_manager_export).performClick();
		// The archive is named from the widget id and the 4x2 provider's size name; for example,
		// id 1 gives "1_widgets_sizes.NewsList4x2.xml".
		assertEquals(configure.getString(R.string.settings_manager_exported_as, id + "_widgets_sizes.NewsList4x2.xml"),
				ShadowToast.getTextOfLatestToast());
		((EditText) configure.findViewById(R.id.conf_widget_title)).setText("Changed");
		// Saving writes the changed title into the widget's row, which title() reads back.
		configure.findViewById(R.id.conf_save_and_exit).performClick();
		assertEquals("Changed", title(id));

		// the widget's reconfigure button opens the screen with the row's URI
		Uri uri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, id);
		Activity reopened = Host.openActivity(new Intent(Host.context(), ConfigureActivity.class).setData(uri)).get();
		reopened.findViewById(R.id.conf_btn_settings_manager_import).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Exactly one archive exists now: the one exported before the title was changed.
		assertEquals(1, dialog.getListView().getAdapter().getCount());
		// Clicking the archive writes its values into the row at once, before any save, so the row
		// and the text field both show the exported title again.
		shadowOf(dialog).clickOnItem(0);
		// The exported title is the default string resource, because that was the row's title when
		// it was exported.
		String exported = reopened.getString(R.string.widget_title);
		assertEquals(exported, title(id));
		assertEquals(exported, ((EditText) reopened.findViewById(R.id.conf_widget_title)).getText().toString());
		// Saving after the import keeps the imported title rather than bringing back "Changed".
		reopened.findViewById(R.id.conf_save_and_exit).performClick();
		assertEquals(exported, title(id));
	}

	@Test
	public void importOfACutArchiveAndExportToACardThatTakesNoFileShowAnError() throws Exception {
		int id = Host.placeWidget("4x2");
		Activity configure = openConfigureAfterInfo(id);
		configure.findViewById(R.id.conf_btn_settings_manager_export).performClick();
		Path archive = new File(Environment.getExternalStorageDirectory(),
				".org.elvivio.pure_news/widget_configs/" + id + "_widgets_sizes.NewsList4x2.xml").toPath();
		byte[] whole = Files.readAllBytes(archive);
		// Keeping only the first half of the bytes leaves an archive that cannot be read, so the
		// import shows the common error toast.
		Files.write(archive, Arrays.copyOf(whole, whole.length / 2));
		configure.findViewById(R.id.conf_btn_settings_manager_import).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(configure.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());

		// The toast is cleared so the next check cannot pass on the import's earlier error.
		ShadowToast.reset();
		// a card that cannot be written: its path is a plain file, not a folder
		ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("card", null).toPath());
		configure.findViewById(R.id.conf_btn_settings_manager_export).performClick();
		assertEquals(configure.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hidingThe4x1SizeDisablesItsReceiverAndShowingItEnablesIt() throws Exception {
		Activity configure = openConfigureAfterInfo(Host.placeWidget("4x2"));
		// The loop runs twice: the first round expects the 4x1 receiver to end up disabled and the
		// second expects it enabled again, and state holds the expected result of each round.
		for (int state : new int[] { PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_ENABLED }) {
			configure.findViewById(R.id.conf_btn_hide_widgets_sizes).performClick();
			Activity hider = Host.openStartedActivity().get();
			assertTrue(hider instanceof WidgetSizeHiderActivity);
			ListView list = (ListView) hider.findViewById(android.R.id.list);
			// The hider lists five sizes, and row 0 is the 4x1 size.
			assertEquals(5, list.getAdapter().getCount());
			CheckBox size4x1 = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check);
			assertEquals("widgets_sizes.NewsList4x1", size4x1.getText().toString());
			// A checked box means the size is offered: it starts checked in the first round, and
			// clicking it unchecks it, which disables the receiver.
			assertEquals(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED, size4x1.isChecked());
			size4x1.performClick();
			hider.findViewById(R.id.widgets_sizes_hider_ok).performClick();
			// The OK button applies the choices and finishes the hider.
			assertTrue(hider.isFinishing());
			assertEquals(state, pm.getComponentEnabledSetting(Host.provider("4x1")));
		}
	}

	@Test
	public void launcherIconAndAppCheckboxesAreStoredOnSaveAndShown() throws Exception {
		// The launcher icon belongs to InfoActivity's component, which hiding the icon disables.
		ComponentName info = new ComponentName(Host.context(), InfoActivity.class);
		Activity configure = openConfigureAfterInfo(Host.placeWidget("4x2"));
		CheckBox hide = (CheckBox) configure.findViewById(R.id.conf_hide_launcher_icon);
		assertFalse(hide.isChecked());
		hide.performClick();
		configure.findViewById(R.id.conf_force_in_foreground).performClick();
		configure.findViewById(R.id.conf_save_and_exit).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(info));
		assertTrue(new PrefsMain(Host.context()).getForceInForeground());

		// The second widget's screen shows both checkboxes as stored before, so they are app-wide
		// settings and not values kept in the new widget's row.
		configure = Host.openConfigure(Host.placeWidget("4x2")).get();
		hide = (CheckBox) configure.findViewById(R.id.conf_hide_launcher_icon);
		assertTrue(hide.isChecked());
		assertTrue(((CheckBox) configure.findViewById(R.id.conf_force_in_foreground)).isChecked());
		assertEquals("1.0", ((TextView) configure.findViewById(R.id.conf_pure_version)).getText().toString());
		// Unchecking the box and saving enables the info component again.
		hide.performClick();
		configure.findViewById(R.id.conf_save_and_exit).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(info));
	}

	@Test
	public void infoOpensOnTheFirstConfigureAndNotAfterDone() throws Exception {
		Host.openConfigure(Host.placeWidget("4x2"));
		Activity info = Host.openStartedActivity().get();
		assertTrue(info instanceof InfoActivity);
		ViewFlipper flipper = (ViewFlipper) info.findViewById(R.id.view_flipper);
		// One next click per page: the click on the last page, whose button reads done, finishes
		// the activity.
		for (int i = 0; i < flipper.getChildCount(); i++) {
			info.findViewById(R.id.info_next).performClick();
		}
		assertTrue(info.isFinishing());
		// Finishing the pages stores the has-read flag.
		assertTrue(new PrefsHasReadInfoPanel(Host.context()).getHasReadInfoPanel());

		Host.openConfigure(Host.placeWidget("4x2"));
		// With the flag stored, the second configure screen starts no other activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void infoPagerStopsAtItsFirstAndLastPages() throws Exception {
		// The package's launch intent opens the info screen.
		Activity info = Host.openActivity(pm.getLaunchIntentForPackage(Host.context().getPackageName())).get();
		ViewFlipper flipper = (ViewFlipper) info.findViewById(R.id.view_flipper);
		Button previous = (Button) info.findViewById(R.id.info_previous);
		Button next = (Button) info.findViewById(R.id.info_next);
		// On the first page the previous button is invisible, and clicking it anyway stays on page
		// 0.
		assertEquals(View.INVISIBLE, previous.getVisibility());
		previous.performClick();
		assertEquals(0, flipper.getDisplayedChild());

		int last = flipper.getChildCount() - 1;
		// last clicks reach the final page; for example, with 4 pages, 3 clicks show page 3.
		for (int i = 0; i < last; i++) {
			next.performClick();
		}
		assertEquals(last, flipper.getDisplayedChild());
		assertEquals(info.getString(R.string.info_done), next.getText().toString());
		// Reaching the last page only relabels the button to done; it does not finish the
		// activity.
		assertFalse(info.isFinishing());
		previous.performClick();
		assertEquals(last - 1, flipper.getDisplayedChild());
		// Going back one page restores the next label and shows the previous button.
		assertEquals(info.getString(R.string.common_next), next.getText().toString());
		assertEquals(View.VISIBLE, previous.getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void fiveByFiveStaysOffOnANarrowDisplay() throws Exception {
		Host.openConfigure(Host.placeWidget("4x2"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(Host.provider("5x5")));
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp")
	public void fiveByFiveIsEnabledOnAWideDisplay() throws Exception {
		Host.openConfigure(Host.placeWidget("4x2"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(Host.provider("5x5")));
	}

	/** Opens the configure screen of a widget and leaves the info screen it opens by its header. */
	private static Activity openConfigureAfterInfo(int id) throws Exception {
		Activity configure = Host.openConfigure(id).get();
		// The first configure screen starts the info screen, and clicking its header closes it.
		Host.openStartedActivity().get().findViewById(R.id.info_header).performClick();
		return configure;
	}

	private static String title(int id) {
		Cursor c = Host.context().getContentResolver().query(ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, id),
				null, null, null, null);
		// The assertion makes a missing row fail the test instead of failing inside getString.
		assertTrue(c.moveToFirst());
		String title = c.getString(c.getColumnIndex("widget_header_text"));
		c.close();
		return title;
	}
}

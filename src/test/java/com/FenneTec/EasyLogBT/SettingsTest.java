/*
 * Exercises the settings screen opened from the home screen's drawer, one list row per setting:
 * row 0 the save folder, row 1 the default temperature scale, row 2 the default email and row 3
 * restore defaults. openSettings fills the fields the other helpers share, so it must run before
 * value or tap. The tests check what each row shows, what it stores in the shared preferences, and
 * how other screens use it: the home screen lists files from the chosen folder and setup applies
 * the chosen scale. Two tests call folder and email helpers on a bare Application_Settings with no
 * activity running.
 */
package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.DataLoggerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Kept so a test can pause and resume the home screen after settings closes.
	 */
	private ActivityController<Logger_Select> homeScreen;
	private Logger_Select home;
	private Application_Settings settings;
	private ListView rows;

	/** Settings as the home screen's drawer opens it. */
	private void openSettings() {
		((Globals) RuntimeEnvironment.getApplication()).prefs.edit().putBoolean(Globals.HOME_SCREEN_TUTORIAL, false).commit();
		homeScreen = Robolectric.buildActivity(Logger_Select.class).setup();
		home = homeScreen.get();
		ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
		// Drawer row 1 is settings.
		shadowOf(drawer).performItemClick(1);
		settings = Robolectric.buildActivity(Application_Settings.class, shadowOf(home).getNextStartedActivity()).setup().get();
		rows = (ListView) settings.findViewById(R.id.settings_list);
	}

	private String value(int row) {
		// Builds a fresh row view from the adapter and reads its value text, so it shows the
		// adapter's data at call time.
		return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.value_textview)).getText().toString();
	}

	private Dialog tap(int row) {
		shadowOf(rows).performItemClick(row);
		// Each row opens its own dialog, which is then the latest one.
		return ShadowDialog.getLatestDialog();
	}

	private static void tapFolder(Dialog browser, String name) {
		ListView folders = (ListView) browser.findViewById(R.id.option_listview);
		for (int i = 0; i < folders.getCount(); i++) {
			// No break after a match, so every row with that text is clicked.
			if (folders.getItemAtPosition(i).equals(name)) shadowOf(folders).performItemClick(i);
		}
	}

	@Test
	public void theFolderBrowserSavesTheFolderThatPreviousDataThenReads() throws Exception {
		Globals globals = Host.globals();
		// Works in the folder one level above the default one, so the browser can reach it with a
		// single move up.
		File top = new File(globals.default_directory).getParentFile();
		File other = new File(top, "Other");
		new File(other, "Deeper").mkdirs();
		// A data file in the new folder lets the home screen prove it lists that folder
		// afterwards.
		Host.writeDataFile(other.getPath(), "Cellar", "2026-12-03 08:00:00", 60, new double[][] {{12, 70}});
		openSettings();
		assertEquals(globals.default_directory, value(0));

		Dialog browser = tap(0);
		assertEquals("Data will be saved to:\r\n" + globals.default_directory, ((TextView) browser.findViewById(R.id.directoryTextview)).getText().toString());
		tapFolder(browser, "\u25B2Up one folder\u25B2");
		Dialog parent = ShadowDialog.getLatestDialog();
		// Moving up closes the current browser and opens a new dialog for the parent folder.
		assertFalse(browser.isShowing());
		tapFolder(parent, "Other");
		Dialog chosen = ShadowDialog.getLatestDialog();
		ListView folders = (ListView) chosen.findViewById(R.id.option_listview);
		// Two rows in the new folder, with Deeper at position 1.
		assertEquals(2, folders.getCount());
		assertEquals("Deeper", folders.getItemAtPosition(1));
		chosen.findViewById(R.id.saveButton).performClick();
		assertEquals(other.getPath(), value(0));
		assertEquals(other.getPath(), globals.prefs.getString(Globals.KEY_DIRECTORY_SELECTED, ""));

		settings.onBackPressed();
		// The home screen rereads the folder when it resumes, so the file from Other appears.
		homeScreen.pause().resume();
		ListView files = (ListView) home.findViewById(R.id.saved_files);
		Host.runUntil(() -> files.getCount() == 1);
		assertEquals(other.getPath(), ((TextView) home.findViewById(R.id.saved_file_directory_text)).getText().toString());
	}

	@Test
	public void theDefaultTemperatureScaleIsAppliedBySetup() throws Exception {
		Globals globals = Host.globals();
		openSettings();
		// With the stored value 2 the row shows "Previous setting".
		assertEquals("Previous setting", value(1));
		shadowOf((ListView) tap(1).findViewById(R.id.option_listview)).performItemClick(1);
		assertEquals("Fahrenheit", value(1));
		// Choosing Fahrenheit stores 1; the default of 2 passed here cannot be what is read back.
		assertEquals(1, globals.prefs.getInt(Globals.KEY_TEMP_SETTING, 2));

		byte[] celsiusBlock = new ConfigBlock(new DataLoggerStandIn("Greenhouse", "EL1", 1000).getConfigBlock()).getConfigBlock();
		Intent intent = new Intent(globals, Logger_Setup.class).putExtra("configBlock", celsiusBlock);
		Logger_Setup setup = Robolectric.buildActivity(Logger_Setup.class, intent).setup().get();
		setup.findViewById(R.id.start_button).performClick();
		// With the setting at 1, setup turns the block's scale to Fahrenheit.
		assertEquals(1, new ConfigBlock(shadowOf(setup).getResultIntent().getByteArrayExtra("configBlock")).temp_scale);

		globals.prefs.edit().putInt(Globals.KEY_TEMP_SETTING, 2).commit();
		setup = Robolectric.buildActivity(Logger_Setup.class, intent).setup().get();
		setup.findViewById(R.id.start_button).performClick();
		assertEquals(0, new ConfigBlock(shadowOf(setup).getResultIntent().getByteArrayExtra("configBlock")).temp_scale);
	}

	@Test
	public void aValidDefaultEmailIsStoredAndAnInvalidOneIsRefused() {
		Globals globals = Host.globals();
		openSettings();
		assertEquals("No default set", value(2));
		Dialog email = tap(2);
		((EditText) email.findViewById(R.id.customEdittext)).setText(" lab@example.org ");
		email.findViewById(R.id.saveButton).performClick();
		// The address is trimmed before it is stored and shown.
		assertEquals("lab@example.org", value(2));

		email = tap(2);
		((EditText) email.findViewById(R.id.customEdittext)).setText("lab@example");
		email.findViewById(R.id.saveButton).performClick();
		assertEquals("lab@example is not a valid email address", ShadowToast.getTextOfLatestToast());
		// A refused address leaves the earlier one in the preferences.
		assertEquals("lab@example.org", globals.prefs.getString(Globals.KEY_EMAIL_SETTING, ""));
	}

	@Test
	public void restoreDefaultsPutsEverySettingBackAndTheHelpShowsAgain() {
		Globals globals = Host.globals();
		globals.prefs.edit().putString(Globals.KEY_EMAIL_SETTING, "lab@example.org").putInt(Globals.KEY_TEMP_SETTING, 0)
				.putBoolean(Globals.FIRST_TIME_VIEW_GRAPH_HELP, false).commit();
		globals.change_filesave_directory("/sdcard/Other");
		openSettings();
		// Row 3 asks first; YES resets everything at once.
		tap(3).findViewById(R.id.YESbutton).performClick();

		assertEquals(globals.default_directory, globals.ChosenDirectory);
		assertEquals(globals.default_directory, value(0));
		assertEquals("Previous setting", value(1));
		assertEquals("No default set", value(2));
		// The tutorial and graph help flags go back to true, so both show again.
		assertTrue(globals.prefs.getBoolean(Globals.HOME_SCREEN_TUTORIAL, false));
		assertTrue(globals.prefs.getBoolean(Globals.FIRST_TIME_VIEW_GRAPH_HELP, false));
		HomeScreenTest.launch();
		// Relaunching home now shows the tutorial, which has a next button.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.nextButton) != null);
	}

	@Test
	public void upOneFolderDropsTheLastPartAndTheRootListHasNoUpRow() {
		Application_Settings settings = new Application_Settings();
		// Drops the last path part and keeps the trailing slash; a trailing slash on the input is
		// not counted as a part, and "/storage" gives "/".
		assertEquals("/storage/emulated/", settings.upOneDirectory("/storage/emulated/0"));
		assertEquals("/storage/", settings.upOneDirectory("/storage/emulated/"));
		assertEquals("/", settings.upOneDirectory("/storage"));

		Host.globals();
		openSettings();
		// At the root there is nowhere to move up to, so no up row is offered.
		this.settings.showFileListDialog("/", this.settings);
		ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_listview);
		for (int i = 0; i < folders.getCount(); i++) {
			assertFalse(folders.getItemAtPosition(i).toString().contains("Up one folder"));
		}
	}

	@Test
	public void emailAddressesAreCheckedByPattern() {
		Application_Settings settings = new Application_Settings();
		// Dots and more than one domain part are accepted, while an empty local part, a space or
		// an empty string are refused.
		assertTrue(settings.isEmailValid("a.b@example.co.uk"));
		assertFalse(settings.isEmailValid(""));
		assertFalse(settings.isEmailValid("a b@example.org"));
		assertFalse(settings.isEmailValid("@example.org"));
	}
}

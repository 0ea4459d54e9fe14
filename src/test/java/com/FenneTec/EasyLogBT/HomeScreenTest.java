/*
 * Drives the home screen under Robolectric with the Host helpers. It covers the first start and
 * its one-time tutorial, and the Devices tab built from paired loggers and updated by discovery
 * broadcasts. It also covers connecting to a logger or failing to, unpairing, and the Previous
 * Data tab listing, opening and deleting saved files. Each test calls Host.globals() first to
 * reset the fake radio, permissions and storage. Most launch through launchAfterTutorial, so no
 * tutorial dialog covers the screen.
 */
package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Starts the screen as the launcher would, then runs the main looper so posted work is done
	 * before the test looks at it.
	 */
	static Logger_Select launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Logger_Select home = Robolectric.buildActivity(Logger_Select.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void startCreatesTheSaveFolderAndShowsTheTutorialOnce() {
		Globals globals = Host.globals();
		Logger_Select home = launch();

		// Starting the screen creates the save folder.
		assertTrue(new File(globals.ChosenDirectory).isDirectory());
		TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Devices", tabs.getTabAt(0).getText());
		assertEquals("Previous Data", tabs.getTabAt(1).getText());

		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		// The tutorial opens the drawer while it shows. Its Next button reads Close after two
		// presses, and the third press closes the dialog.
		assertTrue(home.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
		Button next = (Button) tutorial.findViewById(R.id.nextButton);
		next.performClick();
		next.performClick();
		assertEquals("Close", next.getText());
		next.performClick();
		assertFalse(tutorial.isShowing());

		// A second launch shows no dialog, so the tutorial appears only once.
		ShadowDialog.reset();
		launch();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	/**
	 * Clears the tutorial flag in the preferences, so the screen starts with no dialog over it.
	 */
	static Logger_Select launchAfterTutorial() {
		((Globals) RuntimeEnvironment.getApplication()).prefs.edit().putBoolean(Globals.HOME_SCREEN_TUTORIAL, false).commit();
		return launch();
	}

	/** The Previous Data list, once its files are read. */
	static ListView savedFiles(Logger_Select home) throws InterruptedException {
		// The list is filled later than launch, so the looper is run until the adapter is set.
		ListView files = (ListView) home.findViewById(R.id.saved_files);
		Host.runUntil(() -> files.getAdapter() != null);
		return files;
	}

	/**
	 * Builds the row's view and returns the text of one of its views, or an empty string when that
	 * view is hidden.
	 */
	static String rowText(ListView list, int position, int id) {
		TextView text = (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void findLoggersListsPairedOnesAndUpdatesThemFromDiscovery() {
		Globals globals = Host.globals();
		// A stored "name;serial" under the address makes the row show that name and serial instead
		// of the radio's name LOGGER-A.
		globals.prefs.edit().putString("00:11:22:33:44:55", "Greenhouse;EL123456").commit();
		BluetoothDevice greenhouse = Host.device("LOGGER-A", "00:11:22:33:44:55", Host.LOGGER_CLASS, true);
		BluetoothDevice cellar = Host.device("Cellar", "00:11:22:33:44:66", Host.LOGGER_CLASS + 1, true);
		// The headset's class is not a logger class, so of three paired devices only two are
		// listed. Cellar, with nothing stored, shows no serial.
		Host.device("Headset", "00:11:22:33:44:99", 0x240404, true);
		Logger_Select home = launchAfterTutorial();
		ListView list = (ListView) home.findViewById(R.id.deviceListview);

		assertEquals(2, list.getCount());
		assertEquals("Cellar", rowText(list, 0, R.id.loggerNameTV));
		assertEquals("", rowText(list, 0, R.id.serial_number_textview));
		assertEquals("Greenhouse", rowText(list, 1, R.id.loggerNameTV));
		assertEquals("SN: EL123456", rowText(list, 1, R.id.serial_number_textview));
		// Launching the screen starts discovery.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		BluetoothDevice attic = Host.device("Attic", "00:11:22:33:44:77", Host.LOGGER_CLASS, false);
		// Greenhouse, heard at -65, shows bar level 2 at full opacity. The unheard Cellar shows
		// level 0, dimmed to 0.3. The unpaired Attic, heard at -85, is added with its new-logger
		// mark and level 3.
		Host.discover(greenhouse, -65, attic, -85);
		assertEquals(3, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(2, ((ViewFlipper) row.findViewById(R.id.strength)).getDisplayedChild());
		assertEquals(1f, row.getAlpha(), 0);
		View unseen = list.getAdapter().getView(0, null, list);
		assertEquals(0, ((ViewFlipper) unseen.findViewById(R.id.strength)).getDisplayedChild());
		assertEquals(0.3f, unseen.getAlpha(), 0.01);
		View found = list.getAdapter().getView(2, null, list);
		assertEquals("Attic", rowText(list, 2, R.id.loggerNameTV));
		assertEquals(View.VISIBLE, found.findViewById(R.id.new_logger).getVisibility());
		assertEquals(3, ((ViewFlipper) found.findViewById(R.id.strength)).getDisplayedChild());

		// Sorting puts the rows in the order Attic, Greenhouse, Cellar.
		shadowOf(home).clickMenuItem(R.id.action_sort);
		assertEquals("Attic", rowText(list, 0, R.id.loggerNameTV));
		assertEquals("Greenhouse", rowText(list, 1, R.id.loggerNameTV));
		assertEquals("Cellar", rowText(list, 2, R.id.loggerNameTV));

		// Attic is not heard by the next scan: its row on screen loses its bars and dims.
		Host.discover(greenhouse, -65);
		// The check is on the row view on screen, after three seconds of looper time, not on a
		// freshly built row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View atticOnScreen = list.getChildAt(0);
		assertEquals("Attic", ((TextView) atticOnScreen.findViewById(R.id.loggerNameTV)).getText().toString());
		assertEquals(0, ((ViewFlipper) atticOnScreen.findViewById(R.id.strength)).getDisplayedChild());
		assertEquals(0.3f, atticOnScreen.getAlpha(), 0.01);
		// A logger whose name the radio has not resolved yet is heard with no name.
		Host.discover(Host.device(null, "00:11:22:33:44:88", Host.LOGGER_CLASS, false), -70);
		// A device found with a null name is still listed, making four rows.
		assertEquals(4, list.getCount());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Sleeping 1.5 s moves the app clock past the one-second interval of clickTimerOK, so the
		// scan tap is not ignored.
		SystemClock.sleep(1500);
		home.findViewById(R.id.scanButton).performClick();
		Intent enable = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Refusing to turn Bluetooth on gives a toast. Accepting restarts discovery, which is
		// cancelled just before so the check shows the restart.
		shadowOf(home).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals("This application requires bluetooth to be turned on", ShadowToast.getTextOfLatestToast());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		shadowOf(home).receiveResult(enable, Activity.RESULT_OK, null);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void tapOnAnInRangeLoggerConnectsAndOpensTheLiveScreen() throws Exception {
		Host.globals();
		Host.pairLogger("Greenhouse", "00:11:22:33:44:55", "EL123456");
		Logger_Select home = launchAfterTutorial();
		ListView list = (ListView) home.findViewById(R.id.deviceListview);
		Host.discover(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -60);

		// Tapping an in-range logger shows the wake-up progress dialog. The link is opened on a
		// background thread, so the looper runs until the live screen is started.
		shadowOf(list).performItemClick(0);
		assertEquals("Waking up logger...\n(Default password: 1234)", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		Host.runUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(Logger_Connected.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// 3 is Globals.STATE_CONNECTED.
		assertEquals(3, ((Globals) home.getApplication()).getState());
	}

	@Test
	public void aFailedConnectToastsAndAnOutOfRangeLoggerRestartsDiscovery() throws Exception {
		Globals globals = Host.globals();
		BluetoothDevice device = Host.device("Greenhouse", "00:11:22:33:44:55", Host.LOGGER_CLASS, true);
		// Sets a connect failure on a socket from this device; the test then expects the app's
		// connect to it to fail.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("no answer"));
		socket.close();
		Logger_Select home = launchAfterTutorial();
		ListView list = (ListView) home.findViewById(R.id.deviceListview);

		// Discovery is cancelled first, so the later check shows the tap restarting it.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		// The device has not been heard in a scan yet, so the tap gives a not-in-range toast
		// instead of connecting.
		shadowOf(list).performItemClick(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This device is not in range"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		Host.discover(device, -60);
		// Waits past the tap interval before tapping the now-heard device. The connect fails with
		// a toast, the state goes back to 0 (STATE_NONE) and no screen is started.
		SystemClock.sleep(1500);
		shadowOf(list).performItemClick(0);
		Host.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not connect"));
		assertEquals(0, globals.getState());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void longPressUnpairsAPairedLogger() {
		Host.globals();
		BluetoothDevice device = Host.device("Greenhouse", "00:11:22:33:44:55", Host.LOGGER_CLASS, true);
		Logger_Select home = launchAfterTutorial();
		ListView list = (ListView) home.findViewById(R.id.deviceListview);
		assertEquals(1, list.getCount());

		// The long-press listener is called directly. Confirming with YES removes the bond and the
		// row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.YESbutton).performClick();
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertEquals(0, ((ListView) home.findViewById(R.id.deviceListview)).getCount());
	}

	@Test
	public void previousDataListsTheSavedFilesAndATapOpensOne() throws Exception {
		Globals globals = Host.globals();
		globals.startup_routine();
		// The first file has 1500 readings and an early modification time. The empty notes.txt is
		// not listed.
		File older = Host.writeDataFile(globals.ChosenDirectory, "Greenhouse", "2026-12-01 09:05:00", 60, new double[1500][2]);
		older.setLastModified(1000000);
		Host.writeDataFile(globals.ChosenDirectory, "Cold store txt", "2026-12-02 14:30:00", 10, new double[][] {{4, 60}, {5, 61}});
		new File(globals.ChosenDirectory, "notes.txt").createNewFile();
		Logger_Select home = launchAfterTutorial();
		ListView files = savedFiles(home);
		((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
		// The sort action is hidden on the Previous Data tab.
		assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.action_sort).isVisible());

		assertEquals(globals.ChosenDirectory, ((TextView) home.findViewById(R.id.saved_file_directory_text)).getText().toString());
		assertEquals(2, files.getCount());
		// The newer file comes first. Each row shows the start time from the file and the sample
		// count, with 1500 shown as 2k.
		assertEquals("Cold store txt", rowText(files, 0, R.id.loggerNameTV));
		assertEquals("02 Dec 2026 02:30 PM\n2 samples", rowText(files, 0, R.id.date_time_samples_text));
		assertEquals("Greenhouse", rowText(files, 1, R.id.loggerNameTV));
		assertEquals("01 Dec 2026 09:05 AM\n2k samples", rowText(files, 1, R.id.date_time_samples_text));
		// The reading count is kept in the preferences under the file name.
		assertEquals(1500, globals.prefs.getLong("Greenhouse 2026-12-01 09_05_00.txt", 0));

		// Tapping a row opens View_Data with the file's path in the filename extra.
		shadowOf(files).performItemClick(1);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(View_Data.class.getName(), view.getComponent().getClassName());
		assertEquals(older.getPath(), view.getStringExtra("filename"));
	}

	@Test
	public void selectedFilesAreDeletedAfterConfirming() throws Exception {
		Globals globals = Host.globals();
		globals.startup_routine();
		File first = Host.writeDataFile(globals.ChosenDirectory, "Greenhouse", "2026-12-01 09:05:00", 60, new double[3][2]);
		first.setLastModified(1000000);
		File second = Host.writeDataFile(globals.ChosenDirectory, "Cold store", "2026-12-02 14:30:00", 10, new double[3][2]);
		Logger_Select home = launchAfterTutorial();
		ListView files = savedFiles(home);

		// Row 0 is the newer Cold store file, and checking it starts the list's action mode.
		files.setItemChecked(0, true);
		// The action mode and its callback are private fields of AbsListView, read by reflection
		// so their menu items can be pressed.
		ActionMode mode = ReflectionHelpers.getField(files, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(files, "mMultiChoiceModeCallback");
		assertEquals("1 selected items", mode.getTitle());
		// Select all checks every row, and a second press clears them all.
		actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_select_all));
		assertEquals(2, files.getCheckedItemCount());
		actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_select_all));
		assertEquals(0, files.getCheckedItemCount());
		files.setItemChecked(0, true);
		mode = ReflectionHelpers.getField(files, "mChoiceActionMode");
		// Delete asks first with the deleteNotificationsPrompt text. YES removes only the checked
		// file, and the list shrinks later, so the looper runs until it shows one row.
		actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
		assertEquals(home.getString(R.string.deleteNotificationsPrompt), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.YESbutton).performClick();

		assertTrue(first.exists());
		assertFalse(second.exists());
		Host.runUntil(() -> files.getCount() == 1);
	}
}

package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import stubs.DataLoggerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveLoggerTest {
	static final String ADDRESS = "00:11:22:33:44:55";

	/** From the home screen: the logger is found, tapped, and its live screen opens and fills. */
	static Logger_Connected openLiveScreen() throws Exception {
		Logger_Select home = HomeScreenTest.launchAfterTutorial();
		Host.discover(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), -60);
		// Advances the Robolectric clock so the discovery result can reach the device list before
		// it is tapped.
		SystemClock.sleep(1500);
		// Position 0 is the only device discovered above.
		shadowOf((ListView) home.findViewById(R.id.deviceListview)).performItemClick(0);
		Host.runUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent live = shadowOf(home).getNextStartedActivity();
		// setup() runs the activity through create, start and resume with the intent the home
		// screen fired.
		Logger_Connected screen = Robolectric.buildActivity(Logger_Connected.class, live).setup().get();
		// An empty current temperature means the first reading has not arrived, so the screen is
		// returned only once it is filled.
		Host.runUntil(() -> text(screen, R.id.current_temp).length() > 0);
		return screen;
	}

	static String text(Logger_Connected screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Takes a one-based month and stores month - 1 because Calendar months start at zero, so 12
	 * becomes December; seconds are zeroed, milliseconds stay as getInstance set them.
	 */
	static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(year, month - 1, day, hour, minute, 0);
		return time;
	}

	@Test
	public void liveStatusShowsTheConfigBlockAndReadingAndRefreshes() throws Exception {
		Globals globals = Host.globals();
		DataLoggerStandIn logger = Host.pairLogger("Greenhouse", ADDRESS, "EL123456");
		logger.startLogging(at(2026, 12, 1, 9, 5), 60);
		// Double.NaN leaves the low humidity alarm off, which the screen shows as "Off" below.
		logger.setAlarms(30, 10, 80, Double.NaN);
		logger.setBatteryLevel(6);
		logger.addReading(21.5, 40);
		logger.addReading(31.25, 55.5);
		logger.addReading(18, 35);
		logger.setCurrentReading(20, 50);
		Logger_Connected screen = openLiveScreen();

		assertEquals("Greenhouse", screen.getSupportActionBar().getTitle());
		// Connecting stores the logger under its address as name and serial joined by a semicolon.
		assertEquals("Greenhouse;EL123456", globals.prefs.getString(ADDRESS, ""));
		assertEquals("20.0", text(screen, R.id.current_temp));
		assertEquals("50.0", text(screen, R.id.current_humidity));
		// The dew point is derived from the current reading of 20 and 50, not from the stored
		// readings.
		assertEquals("9.3", text(screen, R.id.current_dewpoint));
		assertEquals("°C", text(screen, R.id.current_dewpoint_symbol));
		assertEquals("Logging", text(screen, R.id.currentStatusTextview));
		assertEquals("Battery status: OK", text(screen, R.id.batteryStatus));
		assertEquals("Start time: 01 Dec 9:05 AM", text(screen, R.id.numSamples));
		assertEquals("Sample rate: 1 minute", text(screen, R.id.sampleRate));
		assertEquals("Samples: 3", text(screen, R.id.numberOfSamples));
		assertEquals("Memory status: 0.0% full", text(screen, R.id.loggingPeriod));
		assertEquals("Serial number: EL123456", text(screen, R.id.serialNumber));
		assertEquals("Firmware version: 1.0", text(screen, R.id.firmwareVersion));
		assertEquals("LCD: On", text(screen, R.id.lcdSetting));
		assertEquals("Bluetooth: On", text(screen, R.id.bluetoothSetting));
		assertEquals("30°C", text(screen, R.id.highTempAlarm));
		assertEquals("10°C", text(screen, R.id.lowTempAlarm));
		assertEquals("80%RH", text(screen, R.id.highRHAlarm));
		assertEquals("Off", text(screen, R.id.lowRHAlarm));
		// The highest stored temperature, 31.25, is shown to one decimal place as 31.3.
		assertEquals("31.3°C", text(screen, R.id.highTemp));
		assertEquals("18.0°C", text(screen, R.id.lowTemp));
		assertEquals("55.5%RH", text(screen, R.id.highRH));
		assertEquals("35.0%RH", text(screen, R.id.lowRH));

		logger.setCurrentReading(24.5, 61);
		// Idling the main looper lets the screen's periodic refresh request the new current
		// reading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.runUntil(() -> text(screen, R.id.current_temp).equals("24.5"));
		assertEquals("61.0", text(screen, R.id.current_humidity));

		logger.disconnect();
		Host.runUntil(() -> globals.getState() == 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void startAfterConfirmingSendsTheNewSetupToTheLogger() throws Exception {
		Host.globals();
		DataLoggerStandIn logger = Host.pairLogger("Greenhouse", ADDRESS, "EL123456");
		logger.startLogging(at(2026, 12, 1, 9, 5), 60);
		logger.addReading(21.5, 40);
		Logger_Connected screen = openLiveScreen();

		screen.findViewById(R.id.startLogger).performClick();
		// The logger is already recording here, so start first asks whether to overwrite before
		// opening setup.
		assertEquals("This logger is still recording. Do you want to set up a new session and overwrite data?", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.YESbutton).performClick();
		ShadowActivity.IntentForResult setup = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Logger_Setup.class.getName(), setup.intent.getComponent().getClassName());

		Logger_Setup setupScreen = Robolectric.buildActivity(Logger_Setup.class, setup.intent).setup().get();
		setupScreen.findViewById(R.id.start_button).performClick();
		assertTrue(setupScreen.isFinishing());
		shadowOf(screen).receiveResult(setup.intent, Activity.RESULT_OK, shadowOf(setupScreen).getResultIntent());
		// The send is done once the latest dialog is the progress dialog and it is no longer
		// showing.
		Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());

		ConfigBlock sent = new ConfigBlock(logger.getConfigBlock());
		assertEquals(Logger_Connected.logging, sent.current_status);
		// A new session starts with no readings, whatever the logger held before.
		assertEquals(0, sent.number_of_readings);
		assertEquals("Greenhouse", sent.logger_name);
		assertEquals(60, sent.sample_rate);
		// No toast appears, so no error was reported while sending.
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void stopDownloadsEveryReadingIntoACsvFileAndOpensTheDataView() throws Exception {
		Globals globals = Host.globals();
		DataLoggerStandIn logger = Host.pairLogger("Greenhouse", ADDRESS, "EL123456");
		// A 10 second sample rate, so reading n is stamped 10 * (n - 1) seconds after the start
		// time.
		logger.startLogging(at(2026, 12, 1, 9, 5), 10);
		logger.setAlarms(30, Double.NaN, Double.NaN, 20);
		for (int i = 0; i < 2500; i++) {
			// Temperature cycles 20 to 29 and humidity 50 down to 44; reading 2500 (i = 2499)
			// gives 2499 % 10 = 9, so 29.0, and 2499 % 7 = 0, so 50.0.
			logger.addReading(20 + i % 10, 50 - i % 7);
		}
		Logger_Connected screen = openLiveScreen();

		screen.findViewById(R.id.stopLogger).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.YESbutton).performClick();
		Host.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(View_Data.class.getName(), view.getComponent().getClassName());
		// The file name is the logger name plus its start time, with colons turned into
		// underscores.
		File file = new File(globals.ChosenDirectory, "Greenhouse 2026-12-01 09_05_00.txt");
		assertEquals(file.getPath(), view.getStringExtra("filename"));
		List<String> lines = Files.readAllLines(file.toPath(), Charset.forName("Cp1252"));
		// One header line plus one line per reading, 1 + 2500.
		assertEquals(2501, lines.size());
		assertEquals("Greenhouse,Time,Celsius(°C),High Alarm,Humidity(%RH),Low Alarm RH,Dew Point(°C)", lines.get(0));
		assertEquals("1,2026-12-01 09:05:00,20.0,30,50.0,20,9.27", lines.get(1));
		// 2499 steps of 10 s is 6 h 56 m 30 s, so 09:05:00 becomes 16:01:30.
		assertEquals("2500,2026-12-01 16:01:30,29.0,30,50.0,20,17.52", lines.get(2500));
		assertEquals(0, new ConfigBlock(logger.getConfigBlock()).current_status);
	}

	/**
	 * Stop confirmed on the live screen of a logger holding the given number of readings. The logger
	 * sends chunks of the default size; the app asks for chunks of chunkSize.
	 */
	static Logger_Connected stopDownload(int readings, int chunkSize) throws Exception {
		DataLoggerStandIn logger = Host.pairLogger("Greenhouse", ADDRESS, "EL123456");
		((Globals) RuntimeEnvironment.getApplication()).chunk_size = chunkSize;
		logger.startLogging(at(2026, 12, 1, 9, 5), 10);
		for (int i = 0; i < readings; i++) {
			logger.addReading(20, 50);
		}
		Logger_Connected screen = openLiveScreen();

		screen.findViewById(R.id.stopLogger).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.YESbutton).performClick();
		return screen;
	}

	@Test
	public void aChunkThatComesUpShortTimesOutAndTheFileIsDeleted() throws Exception {
		Globals globals = Host.globals();
		// The app asks for a 2000 reading chunk while only 1500 exist, so the chunk never fills.
		Logger_Connected screen = stopDownload(1500, 2000);
		Host.runUntil(() -> "Timed out or bad CRC while downloading".equals(ShadowToast.getTextOfLatestToast()), Duration.ofMillis(500));
		// The partly written file has been removed from the chosen folder, and no data view
		// opened.
		assertEquals(0, new File(globals.ChosenDirectory).list().length);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		// With external storage shown as removed, a second stop fails before any download with a
		// storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Thread.sleep(1100);	// the live screen ignores a second tap within a second
		screen.findViewById(R.id.stopLogger).performClick();
		Host.runUntil(() -> "Could not access this location in memory".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void leavingTheScreenWhileAChunkIsAwaitedEndsTheDownload() throws Exception {
		Globals globals = Host.globals();
		Logger_Connected screen = stopDownload(1500, 2000);
		File folder = new File(globals.ChosenDirectory);
		// Waits for the download file to appear before leaving, so the leave happens while the
		// chunk is still awaited.
		Host.runUntil(() -> folder.list().length == 1);
		screen.onBackPressed();
		// Leaving the screen deletes the unfinished file.
		Host.runUntil(() -> folder.list().length == 0, Duration.ofMillis(500));
	}

	@Test
	public void leavingTheScreenWhileAChunkIsWrittenEndsTheDownload() throws Exception {
		Globals globals = Host.globals();
		// The default chunk size is kept, so chunks do arrive, and the leave falls during writing
		// instead.
		Logger_Connected screen = stopDownload(2500, globals.chunk_size);
		Thread.sleep(500);	// the main thread is not run, so the first chunk's writing is not done
		screen.onBackPressed();
		Host.runUntil(() -> new File(globals.ChosenDirectory).list().length == 0, Duration.ofMillis(500));
	}

	@Test
	public void startAndStopOnAStoppedLoggerDependOnItsSavedFile() throws Exception {
		Host.globals();
		Host.pairLogger("Greenhouse", ADDRESS, "EL123456");
		Logger_Connected screen = openLiveScreen();

		screen.findViewById(R.id.startLogger).performClick();
		// With no saved data found for this logger, start asks first; NO leaves the setup screen
		// unopened.
		assertTrue(dialogText().startsWith("Data for this logger was not found."));
		ShadowDialog.getLatestDialog().findViewById(R.id.NObutton).performClick();

		Thread.sleep(1100);	// the live screen ignores a second tap within a second
		screen.findViewById(R.id.stopLogger).performClick();
		Host.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// Stop on a stopped logger still opens the data view.
		assertEquals(View_Data.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		Thread.sleep(1100);	// the live screen ignores a second tap within a second
		screen.findViewById(R.id.stopLogger).performClick();
		// Once the data has been stored, a second stop shows a notice instead of downloading
		// again.
		assertEquals("This logger's data has already been stored to memory", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString());
		Thread.sleep(1100);	// the live screen ignores a second tap within a second
		screen.findViewById(R.id.startLogger).performClick();
		// After the data is stored, start opens setup for a result with no question first.
		assertEquals(Logger_Setup.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Text of the latest dialog's message view; it throws if the dialog has no such view.
	 */
	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString();
	}

	@Test
	public void longPressOnSaveSendsThePinAndAShortPinShowsTheHint() throws Exception {
		Host.globals();
		DataLoggerStandIn logger = Host.pairLogger("Greenhouse", ADDRESS, "EL123456");
		Logger_Connected screen = openLiveScreen();

		// The lock menu item opens a dialog holding the pin entry, hint text and save button.
		shadowOf(screen).clickMenuItem(R.id.action_lock);
		Dialog lock = ShadowDialog.getLatestDialog();
		EditText pin = (EditText) lock.findViewById(R.id.pinCodeEntry);
		TextView hint = (TextView) lock.findViewById(R.id.lockText);
		pin.setText("12");
		lock.findViewById(R.id.saveButton).performClick();
		// A short tap on save only shows the hint to hold the button; nothing is checked or sent.
		assertEquals(screen.getString(R.string.holdButton), hint.getText().toString());
		lock.findViewById(R.id.saveButton).performLongClick();
		// A long press with only 2 digits is refused with the 4 digit message.
		assertEquals("You must enter 4 digits. Default pin = 1234", hint.getText().toString());

		pin.setText(" 4321 ");
		lock.findViewById(R.id.saveButton).performLongClick();
		assertEquals("Pin saved", ShadowToast.getTextOfLatestToast());
		Host.runUntil(() -> logger.getPin().equals("4321"));
	}
}

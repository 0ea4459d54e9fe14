/*
 * Tests the logger setup screen as the live screen's start button opens it for a stopped logger
 * whose humidity alarms are set to 70 and 30. openSetup fills the shared setup and rows fields, so
 * it must run first; tap and value then find rows by their title, not by position, and choose
 * picks an entry in an option dialog. Each test edits rows through their dialogs and either
 * starts, decoding the ConfigBlock that setup returns as its result, or checks why starting was
 * refused or cancelled. The power user flag is set before the screen opens, and only then do the
 * calibration rows appear.
 */
package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubs.DataLoggerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private Logger_Setup setup;
	private ListView rows;

	/** The setup screen as the live screen's start button opens it for a stopped logger. */
	private void openSetup(boolean powerUser) throws Exception {
		Globals globals = Host.globals();
		// Stored before the screen is built, since the calibration rows depend on it.
		globals.prefs.edit().putBoolean(Globals.KEY_IS_POWER_USER, powerUser).commit();
		DataLoggerStandIn logger = Host.pairLogger("Greenhouse", LiveLoggerTest.ADDRESS, "EL123456");
		// Double.NaN leaves both temperature alarms off, while humidity alarms are on at 70 high
		// and 30 low.
		logger.setAlarms(Double.NaN, Double.NaN, 70, 30);
		Logger_Connected screen = LiveLoggerTest.openLiveScreen();
		screen.findViewById(R.id.startLogger).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.YESbutton).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		setup = Robolectric.buildActivity(Logger_Setup.class, intent).setup().get();
		rows = (ListView) setup.findViewById(R.id.logger_settings);
	}

	private Dialog tap(String row) {
		for (int i = 0; i < rows.getCount(); i++) {
			// Clicks every row whose title matches and returns the latest dialog, which is a stale
			// one if no title matched.
			if (rows.getItemAtPosition(i).equals(row)) shadowOf(rows).performItemClick(i);
		}
		return ShadowDialog.getLatestDialog();
	}

	private String value(String row) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i).equals(row)) {
				// Returns null when no row has that title.
				return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.ValueTV)).getText().toString();
			}
		}
		return null;
	}

	private void choose(Dialog options, int which) {
		shadowOf((ListView) options.findViewById(R.id.option_listview)).performItemClick(which);
	}

	private ConfigBlock start() {
		setup.findViewById(R.id.start_button).performClick();
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		// Fails unless start both finished the screen and set RESULT_OK, then decodes the returned
		// block.
		return new ConfigBlock(shadowOf(setup).getResultIntent().getByteArrayExtra("configBlock"));
	}

	@Test
	public void everyRowEditsItsValueAndStartReturnsTheNewBlock() throws Exception {
		openSetup(false);
		assertEquals("Greenhouse", value("Logger Name"));
		assertEquals("High: 70%RH, Low: 30%RH", value("Humidity Alarms"));

		Dialog name = tap("Logger Name");
		EditText input = (EditText) name.findViewById(R.id.customEdittext);
		input.setText("Barn-2 & more!");
		// Text with a disallowed character is refused as a whole, not just stripped.
		assertEquals("", input.getText().toString());
		input.setText("Barn 2 north side wall");
		// Names are cut to 15 characters: "Barn 2 north si".
		assertEquals("Barn 2 north si", input.getText().toString());
		input.setText("Barn 2");
		name.findViewById(R.id.saveButton).performClick();
		assertEquals("Barn 2", value("Logger Name"));

		Dialog rate = tap("Sample Rate");
		((Spinner) rate.findViewById(R.id.sampleRate)).setSelection(5);
		rate.findViewById(R.id.saveButton).performClick();
		assertEquals("5 minutes", value("Sample Rate"));

		Dialog alarms = tap("Temperature Alarms");
		((CheckBox) alarms.findViewById(R.id.high_checkbox)).setChecked(true);
		((Spinner) alarms.findViewById(R.id.high_spinner)).setSelection(50);
		alarms.findViewById(R.id.saveButton).performClick();
		assertEquals("High: 30°C, Low: Off", value("Temperature Alarms"));

		choose(tap("Temperature Scale"), 1);
		assertEquals("Fahrenheit(°F)", value("Temperature Scale"));
		// Switching to Fahrenheit converts the set alarm: 30 * 9 / 5 + 32 = 86.
		assertEquals("High: 86°F, Low: Off", value("Temperature Alarms"));

		Dialog humidity = tap("Humidity Alarms");
		((CheckBox) humidity.findViewById(R.id.low_checkbox)).setChecked(false);
		((Spinner) humidity.findViewById(R.id.high_spinner)).setSelection(85);
		humidity.findViewById(R.id.saveButton).performClick();
		assertEquals("High: 85%RH, Low: Off", value("Humidity Alarms"));

		// Option 0 turns Bluetooth off and is sent as 0; LCD works the same way.
		choose(tap("Bluetooth Settings"), 0);
		assertEquals("Off", value("Bluetooth Settings"));
		choose(tap("LCD Settings"), 0);
		assertEquals("Off", value("LCD Settings"));
		choose(tap("Start Time"), 1);
		assertEquals("Push button to start", value("Start Time"));

		ConfigBlock block = start();
		assertEquals("Barn 2", block.logger_name);
		assertEquals(300, block.sample_rate);
		assertEquals(1, block.temp_scale);
		assertTrue(block.high_t_alarm_status);
		assertFalse(block.low_t_alarm_status);
		assertEquals(86, block.high_temp_alarm_value);
		assertTrue(block.high_h_alarm_status);
		assertFalse(block.low_h_alarm_status);
		assertEquals(85, block.high_humidity_alarm_value);
		assertEquals(0, block.bluetooth);
		assertEquals(0, block.LCD);
		assertEquals(Logger_Setup.pushToStart, block.delayed_start_flag);
		assertEquals("EL123456", block.serialNumber);
	}

	@Test
	public void delayedStartTakesTheDateAndTimeFromThePickers() throws Exception {
		openSetup(false);
		// Option 2 opens a date picker fragment first and, after it is done, a time picker as the
		// second fragment.
		choose(tap("Start Time"), 2);
		// Idling the main looper lets the fragment transaction run so the picker exists.
		shadowOf(Looper.getMainLooper()).idle();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		CalendarDatePickerDialogFragment date = (CalendarDatePickerDialogFragment) setup.getSupportFragmentManager().getFragments().get(0);
		date.onDayOfMonthSelected(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment time = (DialogFragment) setup.getSupportFragmentManager().getFragments().get(1);
		// The time picker is accepted unchanged, so the start lands one day from now.
		time.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();

		// The row shows the chosen time in the "dd LLL h:mm a" pattern.
		assertEquals(new SimpleDateFormat("dd LLL h:mm a").format(tomorrow.getTime()), value("Start Time"));
		ConfigBlock block = start();
		assertEquals(Logger_Setup.delayedStart, block.delayed_start_flag);
		// About 86400 seconds ahead, allowing 60 seconds for the minutes that pass during the
		// test.
		assertEquals(24 * 3600, block.delayed_start_in_seconds, 60);
	}

	@Test
	public void powerUsersCalibrateBothChannels() throws Exception {
		openSetup(true);
		// An uncalibrated channel shows slope 1.0 and offset 0.0.
		assertEquals("Slope: 1.0 Offset: 0.0", value("Ch. 1 calibration"));
		Dialog calibration = tap("Ch. 1 calibration");
		calibration.findViewById(R.id.two_point).performClick();
		for (int id : new int[] {R.id.current_value, R.id.desired_value, R.id.current_value2, R.id.desired_value2}) ((EditText) calibration.findViewById(id)).setText("20");
		calibration.findViewById(R.id.set_cal_button).performClick();
		// Two points with the same current value give no slope, so the result reads "Error".
		assertEquals("Error", ((TextView) calibration.findViewById(R.id.cal_value)).getText().toString());
		calibration.findViewById(R.id.one_point).performClick();
		((EditText) calibration.findViewById(R.id.current_value)).setText("20");
		((EditText) calibration.findViewById(R.id.desired_value)).setText("21.5");
		calibration.findViewById(R.id.set_cal_button).performClick();
		// One point shifts by an offset only: 21.5 - 20 = 1.5, slope stays 1.0.
		assertEquals("O: 1.5/S: 1.0", ((TextView) calibration.findViewById(R.id.cal_value)).getText().toString());
		((android.app.AlertDialog) calibration).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row updates only after the main looper runs the accepted dialog.
		assertEquals("Slope: 1.0 Offset: 1.5", value("Ch. 1 calibration"));

		calibration = tap("Ch. 2 calibration");
		calibration.findViewById(R.id.two_point).performClick();
		((EditText) calibration.findViewById(R.id.current_value)).setText("10");
		((EditText) calibration.findViewById(R.id.desired_value)).setText("11");
		((EditText) calibration.findViewById(R.id.current_value2)).setText("10");
		((EditText) calibration.findViewById(R.id.desired_value2)).setText("12");
		calibration.findViewById(R.id.set_cal_button).performClick();
		assertEquals("Error", ((TextView) calibration.findViewById(R.id.cal_value)).getText().toString());
		// After an error the OK button is disabled, so a bad calibration cannot be saved.
		assertFalse(((android.app.AlertDialog) calibration).getButton(Dialog.BUTTON_POSITIVE).isEnabled());
		((EditText) calibration.findViewById(R.id.current_value2)).setText("30");
		((EditText) calibration.findViewById(R.id.desired_value2)).setText("150");
		calibration.findViewById(R.id.set_cal_button).performClick();
		// The desired value of 150 is clamped to 100 before the calculation.
		assertEquals("100.0", ((EditText) calibration.findViewById(R.id.desired_value2)).getText().toString());
		((android.app.AlertDialog) calibration).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Slope (100 - 11) / (30 - 10) = 4.45, offset 11 - 4.45 * 10 = -33.5.
		assertEquals("Slope: 4.45 Offset: -33.5", value("Ch. 2 calibration"));
	}

	@Test
	public void startRefusesALowAlarmAtOrAboveTheHighOne() throws Exception {
		openSetup(false);
		Dialog alarms = tap("Temperature Alarms");
		((CheckBox) alarms.findViewById(R.id.high_checkbox)).setChecked(true);
		((CheckBox) alarms.findViewById(R.id.low_checkbox)).setChecked(true);
		((Spinner) alarms.findViewById(R.id.high_spinner)).setSelection(40);
		((Spinner) alarms.findViewById(R.id.low_spinner)).setSelection(40);
		alarms.findViewById(R.id.saveButton).performClick();
		Dialog humidity = tap("Humidity Alarms");
		((Spinner) humidity.findViewById(R.id.low_spinner)).setSelection(71);
		humidity.findViewById(R.id.saveButton).performClick();

		setup.findViewById(R.id.start_button).performClick();
		// Setup stays open and lists each failing pair in one toast, each message wrapped in
		// newlines.
		assertFalse(setup.isFinishing());
		assertEquals("\nLow temperature alarm value must be less than high temperature alarm value\n"
				+ "\nLow humidity alarm value must be less than high humidity alarm value\n", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backCancelsTheSetup() throws Exception {
		openSetup(false);
		setup.onBackPressed();
		assertTrue(setup.isFinishing());
		// Back finishes with RESULT_CANCELED, which tells the live screen not to send a block.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
	}
}

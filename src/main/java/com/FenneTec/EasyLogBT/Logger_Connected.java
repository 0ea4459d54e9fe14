/*
 * Runs the screen for one connected Bluetooth data logger. It reads the logger's config block and
 * current reading and shows them on two swipeable pages. From there the user can open a setup
 * screen to start a new session, stop logging and download every reading into a comma-separated
 * text file, or send a PIN. All request/reply traffic goes through request_data_from_logger, which
 * writes a command through mGlobals and spins on mGlobals.incoming_data until enough bytes arrive
 * or a timeout Runnable on the main Handler fires. The currently_communicating flag keeps
 * exchanges from overlapping: it is set before a task talks to the logger and cleared when the
 * task finishes, and button presses that arrive while it is set are re-posted later. During a
 * download, stop_logging fetches chunks while process_data_chunk writes the previous one, handing
 * data over through copied_data and finished_processing_last_chunk_of_data.
 */
package com.FenneTec.EasyLogBT;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TimingLogger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;
import org.apache.commons.lang3.time.FastDateFormat;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Logger_Connected extends BaseActivity {
	/**
	 * Created on the activity's thread, so every Runnable posted here runs on the main thread
	 * while request_data_from_logger loops on a worker thread.
	 */
	private final Handler logger = new Handler(); // main handler for timeouts, delayed button presses and connection checks

	// The following statuses represent the current logger status
	final static byte logging 		= 1;	// the logger is currently logging and has readings
	/**
	 * These status values are also used directly as indexes into R.array.current_status_options in
	 * display_current_status, so that array needs an entry at each value.
	 */
	final static byte delayed_start	= 4;	// the logger is in delayed start mode, waiting to start logging
	final static byte button_press 	= 5;	// the logger is in push button mode

	// The following represent the return values from request_data_from_logger()
	private final int timed_out		= -1;	// for when communications time out without receiving any data
	/**
	 * Callers only compare the result against received_OK, so both a short reply and an overlong
	 * reply count as failure.
	 */
	private final int received_OK	= 1;	// for when correct # of bytes were received
	private final int received_BAD	= 0;	// for when more bytes than expected were received

	// The following are used for background processing. They keep track of which lines to write to the text file.
	private long processed_lines = 0;		// reset at 0 each time the download starts

	// The following keep track of the last time the user clicked a button, and make sure they don't do it too fast.
	private long last_click = 0;

	// The following data strings are used to make it clearer when reading/writing code later on in the program
	private final String request_config = "/RC";
	/**
	 * Commands go out as the bytes of these short ASCII strings. A payload such as the config
	 * block or a CRC is sent after some of them as a separate write.
	 */
	private final String begin_log 		= "/BL";
	private final String end_logging 	= "/EL";
	private final String get_data 		= "/GD";
	/**
	 * These three firmware commands are used only by sendFirmwareFile.
	 */
	private final String firmwareHeader = "/WH";
	private final String firmwareFile 	= "/WF";
	private final String firmwareReset 	= "/RS";

	// Variable used in several classes to avoid dangerous overlaps
	private boolean currently_communicating = false;
	/**
	 * Divisor for the memory gauge; for example, 125000 stored readings shows "25.0% full".
	 */
	private final int max_number_of_readings = 500000;	// number of readings the logger memory can hold

	TabLayout tabLayout;
	private ViewPager mViewPager;

	TextView current_temp_symbol, current_humidity_symbol, current_dewpoint_symbol, current_humidityTV, current_dewpoint;
	TextView current_tempTV;
	private TextView time_date, current_status;
	TextView serialNumber, firmwareVersion, startTime, sampleRate, numberOfSamples;
	TextView lcdSetting, bluetoothSetting, memoryUsed;
	TextView highTempAlarm, lowTempAlarm, highRHAlarm, lowRHAlarm;
	TextView highTemp, lowTemp, highRH, lowRH, batteryStatus;
	ImageView batteryIndicator;
	Button startLogger, stopLogger;
	Animation blinkAnimation;
	DateFormat dateFormat;

	/**
	 * Replaced by each successful config read in request_config_block, stop_logging and
	 * onActivityResult. It is null until the first read completes, which is why the button
	 * routines catch NullPointerException.
	 */
	private ConfigBlock mConfigBlock;

	/**
	 * Written by request_config_block on a worker thread and read on the main thread in
	 * display_current_status after that task's onPostExecute.
	 */
	public double current_temp, current_humidity;
	/**
	 * Set by the timeout Runnable on the main thread and polled by request_data_from_logger on a
	 * worker thread; volatile makes the write visible to that loop.
	 */
	private volatile boolean timeout_count = false;
	/**
	 * Starts true so the first chunk of a download does not wait for a writer that was never
	 * launched.
	 */
	private volatile boolean finished_processing_last_chunk_of_data = true;

	/**
	 * Reused for every output line by process_data_chunk and emptied after each print, so only one
	 * writer may use it at a time.
	 */
	final StringBuilder outputSB = new StringBuilder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.onCreateDrawer(R.layout.activity_logger_connected);

		WizardPagerAdapter adapter = new WizardPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.mPager);
		mViewPager.setOffscreenPageLimit(5);	// keep the views in memory for faster swiping
		mViewPager.setAdapter(adapter);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setVisibility(View.VISIBLE);
		tabLayout.setupWithViewPager(mViewPager);

		// Must be set before any download, because process_data_chunk formats each row's timestamp
		// with it.
		textoutput_format = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

		// Hide burger icon in header, show back button instead
		drawerToggle.setDrawerIndicatorEnabled(false);
		// Shows a back arrow instead of the drawer toggle; tapping it goes through onBackPressed,
		// which also closes the connection.
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		current_tempTV = (TextView) findViewById(R.id.current_temp);
		current_humidityTV = (TextView) findViewById(R.id.current_humidity);
		current_dewpoint = (TextView) findViewById(R.id.current_dewpoint);
		current_temp_symbol = (TextView) findViewById(R.id.current_temp_symbol);
		current_humidity_symbol = (TextView) findViewById(R.id.current_humidity_symbol);
		current_dewpoint_symbol = (TextView)findViewById(R.id.current_dewpoint_symbol);
		startLogger = (Button) findViewById(R.id.startLogger);
		stopLogger = (Button) findViewById(R.id.stopLogger);
		startLogger.setOnClickListener(startButtonListener);
		stopLogger.setOnClickListener(stopButtonListener);
		// Used only for a critical battery level: it fades the icon from full to 20% opacity over
		// one second and back, repeating until cleared.
		blinkAnimation = new AlphaAnimation(1, 0.2f);
		blinkAnimation.setDuration(1000);
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);

		serialNumber = (TextView)findViewById(R.id.serialNumber);
		firmwareVersion = (TextView)findViewById(R.id.firmwareVersion);
		batteryIndicator = (ImageView)findViewById(R.id.batteryIndicator);
		batteryStatus = (TextView)findViewById(R.id.batteryStatus);
		// Field names and view ids differ here (startTime uses numSamples, memoryUsed uses
		// loggingPeriod); the status code writes through the field names.
		startTime = (TextView)findViewById(R.id.numSamples);
		sampleRate = (TextView)findViewById(R.id.sampleRate);
		numberOfSamples = (TextView)findViewById(R.id.numberOfSamples);
		lcdSetting = (TextView)findViewById(R.id.lcdSetting);
		bluetoothSetting = (TextView)findViewById(R.id.bluetoothSetting);
		memoryUsed = (TextView)findViewById(R.id.loggingPeriod);
		highTemp = (TextView)findViewById(R.id.highTemp);
		lowTemp = (TextView)findViewById(R.id.lowTemp);
		highRH = (TextView)findViewById(R.id.highRH);
		lowRH = (TextView)findViewById(R.id.lowRH);
		highTempAlarm = (TextView)findViewById(R.id.highTempAlarm);
		lowTempAlarm = (TextView)findViewById(R.id.lowTempAlarm);
		highRHAlarm = (TextView)findViewById(R.id.highRHAlarm);
		lowRHAlarm = (TextView)findViewById(R.id.lowRHAlarm);
		time_date = (TextView)findViewById(R.id.time_date);
		current_status = (TextView)findViewById(R.id.currentStatusTextview);

		// Short clock format for the "Last update" line; am/pm text follows the default locale.
		dateFormat = new SimpleDateFormat("h:mm a");

		// The flag is set before the first config request so that button presses queue behind it.
		// check_connection fires after one second and then keeps itself running every ten seconds.
		currently_communicating = true;
		request_config_block = new request_config_block().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		logger.postDelayed(check_connection, 1000);

		// The flag defaults to true and is cleared after the first showing, so the help dialog
		// appears automatically only once.
		if (mGlobals.prefs.getBoolean(mGlobals.FIRST_TIME_LOGGER_CONNECTED_HELP,true)) {
			showHelp();
			mGlobals.prefs.edit().putBoolean(mGlobals.FIRST_TIME_LOGGER_CONNECTED_HELP,false).commit();
		}
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGlobals.clickTimerOK())
					showHelp();
			}
		});
	}

	/**
	 * Turns each pair of hex characters into one byte, high nibble first, so "0B1F" becomes {0x0B,
	 * 0x1F}. The string needs an even length, because an odd one makes charAt(i + 1) throw
	 * StringIndexOutOfBoundsException on the last pair.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Ignores a tap that comes within 1000 ms of the previous tap. last_click is updated even for
	 * ignored taps, and it is shared with the stop button, so rapid tapping on either button keeps
	 * both blocked until a one-second gap.
	 */
	private final View.OnClickListener startButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (System.currentTimeMillis() - last_click > 1000) {
				start_routine();
			}
			last_click = System.currentTimeMillis();
		}
	};

	private final View.OnClickListener stopButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (System.currentTimeMillis() - last_click > 1000) {
				stop_routine();
			}
			last_click = System.currentTimeMillis();
		}
	};

	/**
	 * Re-runs stop_routine while a transfer is busy; close_connection removes it so a queued retry
	 * does not fire after the screen closes.
	 */
	private final Runnable stop_button_delay = new Runnable(){
		public void run() {
			stop_routine();
		}
	};

	private final Runnable start_button_delay = new Runnable(){
		public void run() {
			start_routine();
		}
	};

	/**
	 * Opens the setup screen, asking first when that would overwrite something. While
	 * currently_communicating is set it retries every 200 ms through start_button_delay. Otherwise
	 * it checks the status: logging, delayed-start and button-press each get their own overwrite
	 * question. Any other status needs a confirmation only when no complete download file exists
	 * for this session. A null mConfigBlock, before the first config read has finished, ends in a
	 * toast instead.
	 */
	void start_routine() {
		if (!currently_communicating) {
			try {
				if (mConfigBlock.current_status == logging || mConfigBlock.current_status == delayed_start || mConfigBlock.current_status == button_press) {
					String message = "This logger is still recording. Do you want to set up a new session and overwrite data?";
					if (mConfigBlock.current_status == delayed_start)
						message = "This logger is waiting for a delayed start. Do you wish to override and choose different settings?";
					else if (mConfigBlock.current_status == button_press)
						message = "This logger is waiting for a button press to start. Do you wish to override and choose different settings?";

					final AlertDialog dialog = mGlobals.newYesNoDialog(Logger_Connected.this, message);
					Button YESbutton = (Button) dialog.findViewById(R.id.YESbutton);
					YESbutton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							show_setup_page();
							dialog.dismiss();
						}
					});
				} else {
					if (!does_file_exist()) {
						final AlertDialog dialog = mGlobals.newYesNoDialog(Logger_Connected.this, "Data for this logger was not found. Do you wish to continue with setup and overwrite the stored information on the logger?");
						Button YESbutton = (Button) dialog.findViewById(R.id.YESbutton);
						YESbutton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								show_setup_page();
								dialog.dismiss();
							}
						});
					} else {
						show_setup_page();
					}
				}
			} catch (NullPointerException e) {
				Crashlytics.logException(e);
				Toast.makeText(Logger_Connected.this, "Problem with config block, please try again or contact us for assistance", Toast.LENGTH_LONG).show();
			}
		} else {
			logger.postDelayed(start_button_delay, 200);
		}
	}

	/**
	 * Starts a download after confirmation, or explains why there is nothing to download. While
	 * busy it retries every 500 ms through stop_button_delay. Logging asks for confirmation;
	 * delayed-start and button-press only show a message because they hold no readings. Any other
	 * status downloads only when no complete file exists yet.
	 */
	void stop_routine() {
		if (!currently_communicating) {
			try {
				if (mConfigBlock.current_status == logging) {
					final AlertDialog dialog = mGlobals.newYesNoDialog(Logger_Connected.this, "The logger will stop storing readings and data will be downloaded. Do you wish to continue?");
					Button YESbutton = (Button) dialog.findViewById(R.id.YESbutton);
					YESbutton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							start_download_process();
							dialog.dismiss();
						}
					});
				} else if (mConfigBlock.current_status == delayed_start) {
					mGlobals.newHelpMenu(Logger_Connected.this, "This logger is waiting for delayed start and does not have any readings");
				} else if (mConfigBlock.current_status == button_press) {
					mGlobals.newHelpMenu(Logger_Connected.this, "This logger is waiting for a push-button start and does not have any readings");
				} else {
					if (does_file_exist()) {
						mGlobals.newHelpMenu(Logger_Connected.this, "This logger's data has already been stored to memory");
					} else {
						start_download_process();
					}
				}
			}catch (NullPointerException e){
				Crashlytics.logException(e);
				Toast.makeText(Logger_Connected.this, "Problem with config block, please try again or contact us for assistance", Toast.LENGTH_LONG).show();
			}
		} else {
			logger.postDelayed(stop_button_delay, 500);
		}
	}

	/**
	 * The flag is set before the task launches so that check_connection's next poll does not start
	 * a config request during the download.
	 */
	void start_download_process() {
		currently_communicating = true;
		stop_logging = new stop_logging().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);	// this starts the download process
	}

	/**
	 * The flag stays set while the setup screen is open. onActivityResult clears it on cancel, and
	 * start_logging clears it after sending a new configuration. Request code 1337 is what
	 * onActivityResult matches.
	 */
	void show_setup_page() {
		currently_communicating = true;
		Intent i = new Intent( this, Logger_Setup.class );
		i.putExtra("configBlock", mConfigBlock.getConfigBlock());
		startActivityForResult(i, 1337);	// listens for when the setup page is finished
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Reports whether a complete download file already exists for the current session. The name is
	 * built from the logger name and the session time, in the same form that create_text_file
	 * writes. It returns true only when the file lies inside ChosenDirectory, exists, and has more
	 * newline characters than the config block has readings. A shorter file is deleted. An
	 * IOException while counting leaves the result false.
	 */
	boolean does_file_exist() {
		boolean check = false;
		set_filename_date_string();
		String filename =  "/" + mConfigBlock.logger_name + " " + filename_date_string + ".txt";
		File directory = new File(mGlobals.ChosenDirectory);
		File file = new File(directory, filename);
		// Plain string join of the directory and "/name.txt", used only as the path for
		// line_count.
		String file_path = directory + filename;
		// A logger name whose path resolves outside the chosen directory, for example one
		// containing "../", is treated as having no file.
		if (!is_inside_directory(directory, file)) {
			return check;
		}
		if (file.exists()) {
			try {
				int lines_in_file = line_count(file_path);
				// The header line adds one newline, so a file with n readings has n + 1 newlines.
				// Any file with fewer newlines than that is treated as incomplete and deleted,
				// which leads to a fresh download.
				if (lines_in_file > mConfigBlock.number_of_readings) {
					check = true;
				} else {
					file.delete();
					Toast.makeText(Logger_Connected.this,"Deleted a bad file\r\nExpected " + mConfigBlock.number_of_readings + " readings\r\nRecevied " + lines_in_file + " readings", Toast.LENGTH_SHORT).show();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return check;
	}

	/**
	 * Compares canonical paths, with a separator appended to the base, so that a sibling such as
	 * "logs2/x.txt" does not pass as being inside "logs". Any IOException while resolving a path
	 * counts as outside.
	 */
	private static boolean is_inside_directory(File directory, File file) {	// checks that a file resolves to a location within the given directory
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Scans 1 KB at a time. A non-empty file without any newline returns 1 and an empty file
	 * returns 0, so "abc" gives 1 and "a\nb\n" gives 2. The stream is closed in finally even when
	 * a read throws.
	 */
	int line_count(String filename) throws IOException {	// takes a filename and returns the number of newline characters in the file
		InputStream is = new BufferedInputStream(new FileInputStream(filename));
		try {
			byte[] c = new byte[1024];
			int count = 0;
			boolean empty = true;
			for(int readChars; (readChars = is.read(c)) != -1;) {
				empty = false;
				for(int i = 0; i < readChars; ++i) {
					if (c[i] == '\n') ++count;
				}
			}
			return (count == 0 && !empty) ? 1 : count;
		} finally {
			is.close();
		}
	}

	/**
	 * Fills both pages from mConfigBlock and the latest current_temp and current_humidity. It also
	 * saves "name;serial" in the preferences and sets the toolbar title. It has to run on the main
	 * thread; here it is called from request_config_block.onPostExecute. If any config value
	 * indexes past the end of a resource array, the activity finishes with a toast.
	 */
	void display_current_status() {
		try {
			mGlobals.prefs.edit().putString(mGlobals.Connected_Device_Address, mConfigBlock.logger_name + ";" + mConfigBlock.serialNumber).commit();
			getSupportActionBar().setTitle(mConfigBlock.logger_name);
			Calendar status_start_time = Calendar.getInstance();
			// The year byte is an offset from 2000 and the month byte is 1-based, so month 1 maps
			// to Calendar.JANUARY (0).
			status_start_time.set(mConfigBlock.year + 2000, mConfigBlock.month - 1, mConfigBlock.day, mConfigBlock.hour, mConfigBlock.minute, mConfigBlock.second);
			FastDateFormat status_format = FastDateFormat.getInstance("dd MMM h:mm a");

			// Delayed-start flag values 1 and 2 both move the displayed start later by the delay;
			// for example, 3600 seconds shows a start one hour after the programmed time.
			if (mConfigBlock.delayed_start_flag == 2 || mConfigBlock.delayed_start_flag == 1) {
				status_start_time.add(Calendar.SECOND, mConfigBlock.delayed_start_in_seconds);
			}
			if (mConfigBlock.current_status == logging) {
				startTime.setText("Start time: " + status_format.format(status_start_time.getTime()));
			} else if (mConfigBlock.current_status == delayed_start) {
				startTime.setText("Start time: Delayed until " + status_format.format(status_start_time.getTime()));
			} else if (mConfigBlock.current_status == button_press) {
				startTime.setText("Start time: Press button on logger to start");
			}

			serialNumber.setText("Serial number: " + mConfigBlock.serialNumber);
			firmwareVersion.setText("Firmware version: " + mConfigBlock.versionNumber);

			// Levels 0 to 13 each set an icon and a status line. Any other value leaves the
			// previous icon and text in place.
			switch (mConfigBlock.batteryLevel) {
				case 0:
				case 1:	// <5%
					batteryIndicator.setImageResource(R.drawable.ic_battery_20_white_36dp);
					batteryStatus.setText("Battery status: Critical! Charge immediately!");
					// The null check keeps the blink from restarting on each ten-second refresh.
					if (batteryIndicator.getAnimation() == null)
						batteryIndicator.startAnimation(blinkAnimation);
					break;

				case 2:	// <20%
				case 3:
				case 4:
					batteryIndicator.setImageResource(R.drawable.ic_battery_30_white_36dp);
					batteryIndicator.clearAnimation();
					batteryStatus.setText("Battery status: Low. Charge soon!");
					break;

				case 5:	// OK
					batteryIndicator.setImageResource(R.drawable.ic_battery_60_white_36dp);
					batteryIndicator.clearAnimation();
					batteryStatus.setText("Battery status: OK");
					break;

				case 6:	// OK
					batteryIndicator.setImageResource(R.drawable.ic_battery_80_white_36dp);
					batteryIndicator.clearAnimation();
					batteryStatus.setText("Battery status: OK");
					break;

				case 7:	// OK
					batteryIndicator.setImageResource(R.drawable.ic_battery_90_white_36dp);
					batteryIndicator.clearAnimation();
					batteryStatus.setText("Battery status: OK");
					break;

				case 8:	// full
				case 9:
				case 10:
					batteryIndicator.setImageResource(R.drawable.ic_battery_full_white_36dp);
					batteryIndicator.clearAnimation();
					batteryStatus.setText("Battery status: Full");
					break;

				case 11:	// charging
					batteryIndicator.setImageResource(R.drawable.battery_fill_animation);
					((Animatable)batteryIndicator.getDrawable()).start();
					batteryStatus.setText("Battery status: Charging");
					break;

				case 12:	// charged
					batteryIndicator.setImageResource(R.drawable.ic_battery_charging_full_white_36dp);
					batteryIndicator.clearAnimation();
					batteryStatus.setText("Battery status: Fully charged");
					break;

				case 13:	// error
					batteryIndicator.setImageResource(R.drawable.ic_battery_alert_white_36dp);
					batteryIndicator.clearAnimation();
					batteryStatus.setText("Temperature out of range, cannot charge!");
					break;
			}

			// The value array and the label array must be parallel. A sample rate missing from the
			// values shows the first label, because find_current_position falls back to index 0.
			sampleRate.setText("Sample rate: " + getResources().getStringArray(R.array.sample_rate_options)[find_current_position(getResources().getIntArray(R.array.sample_rate_option_values), mConfigBlock.sample_rate)]);
			numberOfSamples.setText("Samples: " + NumberFormat.getNumberInstance(Locale.getDefault()).format(mConfigBlock.number_of_readings));
			// Example: 250000 readings out of 500000 gives "50.0% full".
			memoryUsed.setText("Memory status: " + String.format("%.1f", (mConfigBlock.number_of_readings /((double)max_number_of_readings))*100.0) + "% full");
			// The LCD and Bluetooth bytes are used directly as array indexes. An out-of-range
			// value throws ArrayIndexOutOfBoundsException, which the catch below turns into a
			// closed screen.
			lcdSetting.setText("LCD: " + getResources().getStringArray(R.array.lcd_options)[mConfigBlock.LCD]);
			bluetoothSetting.setText("Bluetooth: " + getResources().getStringArray(R.array.bluetooth_options)[mConfigBlock.bluetooth]);

			if (mConfigBlock.high_t_alarm_status) {
				highTempAlarm.setText(mConfigBlock.high_temp_alarm_value + mConfigBlock.temp_scale_symbol);
				highTempAlarm.setTextColor(getResources().getColor(R.color.white));
			} else {
				highTempAlarm.setText("Off");
				highTempAlarm.setTextColor(getResources().getColor(R.color.gray));
			}
			if (mConfigBlock.low_t_alarm_status) {
				lowTempAlarm.setText(mConfigBlock.low_temp_alarm_value + mConfigBlock.temp_scale_symbol);
				lowTempAlarm.setTextColor(getResources().getColor(R.color.white));
			} else {
				lowTempAlarm.setText("Off");
				lowTempAlarm.setTextColor(getResources().getColor(R.color.gray));
			}
			if (mConfigBlock.high_h_alarm_status) {
				highRHAlarm.setText(mConfigBlock.high_humidity_alarm_value + "%RH");
				highRHAlarm.setTextColor(getResources().getColor(R.color.white));
			} else {
				highRHAlarm.setText("Off");
				highRHAlarm.setTextColor(getResources().getColor(R.color.gray));
			}
			if (mConfigBlock.low_h_alarm_status) {
				lowRHAlarm.setText(mConfigBlock.low_humidity_alarm_value + "%RH");
				lowRHAlarm.setTextColor(getResources().getColor(R.color.white));
			} else {
				lowRHAlarm.setText("Off");
				lowRHAlarm.setTextColor(getResources().getColor(R.color.gray));
			}

			// Minimum and maximum values are shown only while logging; every other status shows
			// dashes.
			if (mConfigBlock.current_status == logging) {
				highTemp.setText(String.format("%.1f", mConfigBlock.max_temp_value) + mConfigBlock.temp_scale_symbol);
				lowTemp.setText(String.format("%.1f", mConfigBlock.min_temp_value)+ mConfigBlock.temp_scale_symbol);
				highRH.setText(String.format("%.1f", mConfigBlock.max_humidity_value)+ "%RH");
				lowRH.setText(String.format("%.1f", mConfigBlock.min_humidity_value)+ "%RH");
			} else {
				highTemp.setText("---");
				lowTemp.setText("---");
				highRH.setText("---");
				lowRH.setText("---");
			}

			current_status.setText(getResources().getStringArray(R.array.current_status_options)[mConfigBlock.current_status]);

			Calendar mCalendar = Calendar.getInstance();
			time_date.setText("Last update: " + dateFormat.format(mCalendar.getTime()));
			current_tempTV.setText(String.format("%.1f", current_temp));
			current_humidityTV.setText(String.format("%.1f", current_humidity));

			// The alarm limits are inclusive: with a high alarm at 30, a reading of exactly 30.0
			// turns the temperature red.
			if (((mConfigBlock.high_t_alarm_status) && (current_temp >= mConfigBlock.high_temp_alarm_value)) || ((mConfigBlock.low_t_alarm_status) && (current_temp <= mConfigBlock.low_temp_alarm_value))) {
				current_tempTV.setTextColor(getResources().getColor(R.color.lascar_red));
				current_temp_symbol.setTextColor(getResources().getColor(R.color.lascar_red));
			} else {
				current_tempTV.setTextColor(getResources().getColor(R.color.white));
				current_temp_symbol.setTextColor(getResources().getColor(R.color.lascar_blue));
			}

			if (((mConfigBlock.high_h_alarm_status) && (current_humidity >= mConfigBlock.high_humidity_alarm_value)) || ((mConfigBlock.low_h_alarm_status) && (current_humidity <= mConfigBlock.low_humidity_alarm_value))) {
				current_humidityTV.setTextColor(getResources().getColor(R.color.lascar_red));
				current_humidity_symbol.setTextColor(getResources().getColor(R.color.lascar_red));
			} else {
				current_humidityTV.setTextColor(getResources().getColor(R.color.white));
				current_humidity_symbol.setTextColor(getResources().getColor(R.color.lascar_blue));
			}

			// The dew point is rounded to two decimals and then formatted to one, so 12.3412
			// becomes 12.34 and shows as "12.3".
			current_dewpoint.setText(String.format("%.1f", (Math.round(calc_dewpoint(current_humidity, current_temp) * 100.0)) / 100.0));
			current_temp_symbol.setText(mConfigBlock.temp_scale_symbol);
			current_humidity_symbol.setText("%RH");
			current_dewpoint_symbol.setText(mConfigBlock.temp_scale_symbol);
		} catch (ArrayIndexOutOfBoundsException e) {
			Crashlytics.log(e.toString());
			Toast.makeText(this, "Problem processing the config block, please try again or contact us for help", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * A linear scan that returns the first match. For {1, 10, 60}, looking for 60 gives 2 and
	 * looking for 5 gives 0, which looks the same as a real match at index 0.
	 */
	int find_current_position(int[] input, int value_to_look_for) {	// returns the index of a value in an array, or 0 if it is not found
		int count;
		for (count = 0; count < input.length; count++)
			if (input[count] == value_to_look_for)
				return count;
		return 0;
	}

	/**
	 * Uses logEx = 0.66077 + 7.5T/(237.3+T) + log10(RH) - 2 and Td = (0.66077 - logEx) * 237.3 /
	 * (logEx - 8.16077), working in Celsius. For T = 20 and RH = 100, logEx is 1.24375 and Td
	 * comes out at 20.0, equal to the temperature as expected at saturation. A Fahrenheit input is
	 * converted to Celsius first and the result converted back. RH 0 makes log10 return negative
	 * infinity, the division gives NaN, and the method returns 0.
	 */
	double calc_dewpoint(double humidity, double temperature) {	// calculates dewpoint in C and F
		double dew_point;
		if (mConfigBlock.temp_scale == Globals.fahrenheit) {
			temperature = (temperature - 32) * 0.5555;	// temp conv to C
			double logEx = 0.66077 + 7.5 * temperature / (237.3 + temperature) + (Math.log10(humidity) - 2);	// middle term in dewpoint calc
			dew_point = (((0.66077 - logEx) * 237.3) / (logEx - 8.16077));	// dewpoint conversion in C
			dew_point = dew_point * 1.8 + 32;	// convert back to F
		} else {
			double logEx = 0.66077 + 7.5 * temperature / (237.3 + temperature) + (Math.log10(humidity) - 2);	// middle term in dewpoint calc
			dew_point = (((0.66077 - logEx) * 237.3) / (logEx - 8.16077));	// dewpoint conversion in C
		}
		if (Double.isNaN(dew_point)) dew_point = 0;
		return dew_point;
	}

	/**
	 * Starts at 0xFFFF and folds in each byte with shifts and XORs, without a lookup table. The
	 * 16-bit result is stored in the low two bytes of a 4-byte big-endian array, so the first two
	 * bytes are 0; an empty buffer returns {0, 0, 0xFF, 0xFF}. Callers send all four bytes to the
	 * logger.
	 */
	byte[] crc16(byte[] buffer) {	// CCITT 0x1021 Polynomial 16 bit CRC calculation
		int crc = 0xFFFF;          // initial value

		for (byte b : buffer) {
			crc = ((crc >>> 8) | (crc << 8)) & 0xffff;
			crc ^= (b & 0xff);
			crc ^= ((crc & 0xff) >> 4);
			crc ^= (crc << 12) & 0xffff;
			crc ^= ((crc & 0xff) << 5) & 0xffff;
		}
		crc &= 0xffff;
		return ByteBuffer.allocate(4).putInt(crc).array();
	}

	/**
	 * Clears incoming_data, writes the command, then spins until incoming_data's position reaches
	 * bytes_expected. The timeout measures inactivity, not total time: each time it fires, the
	 * loop re-arms it if more bytes arrived since the last check and gives up if none did. For
	 * example, with 4000 bytes expected and 1000 ms, 1500 bytes at the first firing re-arms, and
	 * no growth by the next firing ends the wait. The timeout Runnable runs on the main thread, so
	 * calling this there would never see it fire.
	 */
	int request_data_from_logger(byte[] command, int bytes_expected, int timeout_in_ms) { // -1 = timed out, 0 = too many bytes received, 1 = success
		mGlobals.incoming_data.clear();
		mGlobals.write(command);
		timeout_count = false;
		int old_progress = 0;
		// Arms the first window only after the command has been written.
		logger.postDelayed(timeout, timeout_in_ms);
		while (mGlobals.incoming_data.position() < bytes_expected) {
			if (timeout_count) {
				if (old_progress < mGlobals.incoming_data.position()) {
					old_progress = mGlobals.incoming_data.position();
					timeout_count = false;
					logger.postDelayed(timeout, timeout_in_ms);
				} else {
					break;
				}
			}
		}
		// Removes a pending timeout so that it cannot fire during the next request and cut that
		// request short.
		logger.removeCallbacks(timeout);
		// Fewer bytes than expected gives timed_out (-1), exactly the expected count gives
		// received_OK (1), and more gives received_BAD (0).
		return (mGlobals.incoming_data.position() < bytes_expected) ? timed_out : (mGlobals.incoming_data.position() == bytes_expected ? received_OK : received_BAD);
	}

	/**
	 * Only raises the flag; deciding whether progress was made is left to the waiting loop.
	 */
	private final Runnable timeout = new Runnable(){
		public void run() {
			timeout_count = true;
		}
	};

	// closes the screen if the connection was lost, otherwise refreshes the readings every 10 seconds
	private final Runnable check_connection = new Runnable(){
		public void run() {
			// Any connection state other than connected closes the screen.
			if (mGlobals.getState() != Globals.STATE_CONNECTED) {
				close_connection();
			} else {
				// Re-posts itself before doing any work so that the ten-second cycle continues. If
				// an exchange is busy, this cycle skips the refresh and the next one tries again.
				logger.postDelayed(check_connection, 10000);
				if (!currently_communicating) {
					currently_communicating = true;
					request_config_block = new request_config_block().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK carries the edited config bytes; they become mConfigBlock and are sent by
		// start_logging. The flag set in show_setup_page stays set until that task finishes.
		if (requestCode == 1337) {
			if (resultCode == RESULT_OK) {	// if user pressed start
				mConfigBlock = new ConfigBlock(data.getByteArrayExtra("configBlock"));
				start_logging = new start_logging().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
			if (resultCode == RESULT_CANCELED) {	// used as "onBackPressed"
				currently_communicating = false;
			}
		}
	}

	/**
	 * The running task is kept in this field so that close_connection can cancel it.
	 */
	AsyncTask sendFirmwareFile;

	/**
	 * Sends firmware.srec from ChosenDirectory to the logger. It writes "/WH", then a fixed
	 * 16-byte header, and waits for a one-byte reply. The file then goes out in 32-byte packets,
	 * each preceded by "/WF" and each needing exactly one reply byte before the next is sent. At
	 * the first packet without a one-byte reply it stops, but it still sends "/RS". The result is
	 * 0 in every case.
	 */
	private class sendFirmwareFile extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			currently_communicating = true;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			TimingLogger timings = new TimingLogger("EZBT", "methodA");
			File file = new File(mGlobals.ChosenDirectory + "/firmware.srec");
			byte[] bFile = new byte[(int) file.length()];
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				fileInputStream.read(bFile);
				fileInputStream.close();
				Log.d("BT", "Firmware file ready");
			}catch (Exception e){
				e.printStackTrace();
			}
			timings.addSplit("Finished gathering byte array. Size: " + bFile.length);

			mGlobals.write(firmwareHeader.getBytes());
			byte[] headerBuffer = hexStringToByteArray("FFFFFFFF4354424C00BF0100E60E0000");
			int status = request_data_from_logger(headerBuffer, 1, 10000);	// wait up to 10 seconds
			timings.addSplit("Finished sending header info");
			int offset = 0;
			if (status == received_OK) {
				Log.d("BT", "Header received OK");
				ByteBuffer packet = ByteBuffer.allocate(32);	// the amount of data to send every transaction
				while (offset < bFile.length) {
					packet.clear();
					// The last packet is padded with 'F' characters; a 100-byte file sends packets
					// at offsets 0, 32 and 64, then 4 file bytes plus 28 'F' bytes. The offset
					// then reaches 128, which ends the loop.
					if (bFile.length - offset >= 32) {
						packet.put(bFile, offset, 32);
					} else {
						packet.put(bFile, offset, bFile.length - offset);
						for (int count = 0; count < 32 - (bFile.length - offset); count++) {
							packet.put("F".getBytes());
						}
					}
					mGlobals.write(firmwareFile.getBytes());
					// Only the number of reply bytes is checked, not their value.
					status = request_data_from_logger(packet.array(), 1, 30000);	// wait up to 30 seconds
					if (status == received_OK) {
						offset = offset + 32;
						Log.d("BT", "Progress: " + offset + "/" + bFile.length);
					} else {
						Log.d("BT", "Problem sending");
						break;
					}
				}
				timings.addSplit("Sent " + offset + " bytes");
				mGlobals.write(firmwareReset.getBytes());
				timings.dumpToLog();
			} else {
				Log.d("BT", "Header FAILED");
			}
			return 0;
		}
		@Override
		protected void onPostExecute(Integer outcome) {
			currently_communicating = false;
		}
	}

	AsyncTask start_logging;

	/**
	 * onPreExecute marks the local config as logging with zero readings before the send, so the
	 * display reflects the new session. doInBackground writes "/BL" and then the config block, and
	 * succeeds only when exactly one reply byte equal to 0x0B arrives within four seconds of
	 * inactivity. onPostExecute clears the busy flag, returns to the first page and schedules a
	 * status refresh one second later.
	 */
	private class start_logging extends AsyncTask<Void, Void, Integer> {	// tell the logger to start logging
		private final ProgressDialog Start_Logging_Dialog = new ProgressDialog(Logger_Connected.this);

		@Override
		protected void onPreExecute() {
			mConfigBlock.current_status = logging;
			mConfigBlock.number_of_readings = 0;
			Start_Logging_Dialog.setMessage("Starting logger...");
			Start_Logging_Dialog.setCancelable(false);
			Start_Logging_Dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			mGlobals.incoming_data.clear();
			mGlobals.write(begin_log.getBytes());
			int status = request_data_from_logger(mConfigBlock.getConfigBlock(), 1, 4000);	// wait up to 4 seconds
			// get(0) reads the first byte of the buffer regardless of its position.
			return (status == received_OK && mGlobals.incoming_data.get(0) == 0x0B) ? 1 : 0;
		}

		@Override
		protected void onPostExecute(Integer outcome) {
			if(outcome != 1){
				Toast.makeText(Logger_Connected.this, "There was a problem during setup. The logger did NOT start", Toast.LENGTH_SHORT).show();
			}
			mViewPager.setCurrentItem(0, true);
			currently_communicating = false;
			Start_Logging_Dialog.dismiss();
			logger.postDelayed(check_connection, 1000);
		}
	}

	/**
	 * logged_time is set to the session start, moved later by the delay when the delayed-start
	 * flag is 1 or 2; process_data_chunk then advances it once per reading. filename_date_string
	 * comes from the programmed time without the delay, using underscores in place of colons. Both
	 * read mConfigBlock, so this must run after the config block is refreshed and before
	 * does_file_exist or create_text_file.
	 */
	void set_filename_date_string() {	// create a filename after logger stops logging
		filename_format = FastDateFormat.getInstance("yyyy-MM-dd HH_mm_ss");
		logged_time = Calendar.getInstance();
		logged_time.set(mConfigBlock.year + 2000, mConfigBlock.month - 1, mConfigBlock.day, mConfigBlock.hour, mConfigBlock.minute, mConfigBlock.second);

		if (mConfigBlock.delayed_start_flag == 2 || mConfigBlock.delayed_start_flag == 1)
			logged_time.add(Calendar.SECOND, mConfigBlock.delayed_start_in_seconds);

		Calendar filename_cal = Calendar.getInstance();
		filename_cal.set(mConfigBlock.year + 2000, mConfigBlock.month - 1, mConfigBlock.day, mConfigBlock.hour, mConfigBlock.minute, mConfigBlock.second);
		filename_date_string  = filename_format.format(filename_cal.getTime());
	}

	/**
	 * The header columns are the logger name, Time, the temperature scale, optional High and Low
	 * Alarm columns, Humidity(%RH), optional RH alarm columns, and Dew Point. The alarm values are
	 * collected into temp_alarms and rh_alarms as ",value" strings that process_data_chunk appends
	 * after every temperature and humidity value, keeping each row's column count equal to the
	 * header's. With only a high temperature alarm of 30, temp_alarms is ",30" and rh_alarms is
	 * empty.
	 */
	void create_header_line() {	// create a header line for the logging file
		alarm_string_values = new StringBuilder();
		header_string = new StringBuilder();
		header_string.append(mConfigBlock.logger_name).append(",");
		header_string.append("Time,");
		header_string.append(mConfigBlock.temp_scale_string);
		if (mConfigBlock.high_t_alarm_status) { header_string.append(",High Alarm"); alarm_string_values.append(",").append(mConfigBlock.high_temp_alarm_value); }
		if (mConfigBlock.low_t_alarm_status)  { header_string.append(",Low Alarm"); alarm_string_values.append(",").append(mConfigBlock.low_temp_alarm_value);  }
		temp_alarms = alarm_string_values.toString();
		alarm_string_values.setLength(0);
		header_string.append(",Humidity(%RH)");
		if (mConfigBlock.high_h_alarm_status) { header_string.append(",High Alarm RH"); alarm_string_values.append(",").append(mConfigBlock.high_humidity_alarm_value); }
		if (mConfigBlock.low_h_alarm_status)  { header_string.append(",Low Alarm RH");  alarm_string_values.append(",").append(mConfigBlock.low_humidity_alarm_value);  }
		header_string.append(",Dew Point("+mConfigBlock.temp_scale_symbol+")");
		rh_alarms = alarm_string_values.toString();
		header_string.append("\r\n");
	}

	/**
	 * Creates the directory, names the file "<logger name> <session time>.txt", rejects a name
	 * that resolves outside the directory, and writes the header through a PrintStream without
	 * autoflush. It returns false when the path falls outside the directory or the file cannot be
	 * opened. It depends on set_filename_date_string having run first.
	 */
	boolean create_text_file(){	// create file and header line
		boolean check = false;
		File directory = new File(mGlobals.ChosenDirectory);
		directory.mkdirs();
		String filename = mConfigBlock.logger_name + " " + filename_date_string + ".txt";
		file = new File(directory, filename);
		if (!is_inside_directory(directory, file)) {
			return check;
		}

		create_header_line();

		try {
			f = new FileOutputStream(file);
			text_output = new PrintStream(new FileOutputStream(file), false, "Cp1252");	// write to the file in Windows Latin(1252) encoding
			text_output.print(header_string.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return check;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The full path handed to View_Data after a successful download.
		saved_file = directory + "/" + filename;
		return true;
	}

	/**
	 * Serves the two pages that already exist in the activity layout, looking them up by id
	 * instead of inflating new views. getCount limits positions to 0 and 1.
	 */
	class WizardPagerAdapter extends PagerAdapter {
		public Object instantiateItem(ViewGroup collection, int position) {
			int resId = 0;
			switch (position) {
				case 0:
					resId = R.id.page_one;
					break;
				case 1:
					resId = R.id.page_two;
					break;
			}
			return findViewById(resId);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity because instantiateItem returns the page view itself
			// as the key.
			return view == object;
		}

		public CharSequence getPageTitle(int position){
			return (position == 0) ? "Current Reading " : "Control Logger";
		}
	}

	@Override
	public void onBackPressed() {	// User pressed back button
		super.onBackPressed();
		// super.onBackPressed finishes the activity, so onDestroy runs close_connection a second
		// time for the same exit.
		close_connection();
	}

	public void onPause() {
		super.onPause();
		System.out.println("++Robin onPause!");
	}

	public void onResume() {	// User left screen then came back
		super.onResume();
		System.out.println("++Robin onResume in logger connected");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also reached after onBackPressed, so close_connection runs again here.
		close_connection();
		System.out.println("easylog ondestroy should close connection");
	}

	/**
	 * Shuts down all logger work for this screen. Setting the busy flag first makes
	 * check_connection and the button routines stop starting new exchanges. Each stored task is
	 * cancelled with interrupt, and the button retries and the pending timeout are removed.
	 * mGlobals is then stopped and the activity finishes.
	 */
	void close_connection(){
		System.out.println("++Robin closed the connection");
		currently_communicating = true;
		if (stop_logging != null)
			stop_logging.cancel(true);
		if (start_logging != null)
			start_logging.cancel(true);
		if (process_data_chunk != null)
			process_data_chunk.cancel(true);
		if (request_config_block != null)
			request_config_block.cancel(true);
		if (sendFirmwareFile != null)
			sendFirmwareFile.cancel(true);
		logger.removeCallbacks(timeout);
		// A request still waiting for bytes ends as if its timeout had fired.
		timeout_count = true;
		logger.removeCallbacks(stop_button_delay);
		logger.removeCallbacks(start_button_delay);
		if (mGlobals != null)
			mGlobals.stop();
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	AsyncTask request_config_block;

	/**
	 * Sends "/RC" and expects exactly config_block_size bytes, parsed into a new mConfigBlock. It
	 * then sends "/GD" and expects 4 bytes holding two shorts, temperature and humidity. Each
	 * request allows one second of inactivity. It returns 3 when both replies arrive and 0 as soon
	 * as either fails, so the loop body completes once at most.
	 */
	private class request_config_block extends AsyncTask<Void, Void, Integer> {
		int status_check = 0; int attempt_count = 3;
		@Override
		protected Integer doInBackground(Void... params) {
			do {
				attempt_count--;
				status_check = 0;	// reset before looping
				int status = request_data_from_logger(request_config.getBytes(), ConfigBlock.config_block_size, 1000);
				if (status != received_OK) return 0;
				mConfigBlock = new ConfigBlock(mGlobals.incoming_data.array());
				status_check = status_check + 2;
				status = request_data_from_logger(get_data.getBytes(), 4, 1000);
				if (status != received_OK) return 0;
				// The receive left position at the end of the 4 bytes; rewinding lets the two
				// getShort calls read from the start.
				mGlobals.incoming_data.position(0);
				current_temp = ConfigBlock.temp_short_to_double(mConfigBlock.temp_scale, mGlobals.incoming_data.getShort());
				// Humidity arrives in hundredths of a percent, so 4567 becomes 45.67 %RH.
				current_humidity = Math.round(mGlobals.incoming_data.getShort()) / 100.0;
				status_check++;
			} while (status_check < 3 && attempt_count > 0);	// inside loop to send from scratch if a problem occurs
			return status_check;
		}

		@Override
		protected void onPostExecute (Integer outcome) {
			// Only a full result refreshes the display. The busy flag is cleared whatever the
			// outcome, so the next poll can run.
			if (outcome == 3)
				display_current_status();
			else if (outcome == 1)
				Toast.makeText(Logger_Connected.this, "No config block received", Toast.LENGTH_SHORT).show();
			else if (outcome == 2)
				Toast.makeText(Logger_Connected.this, "No reading data received", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(Logger_Connected.this, "Nothing was received", Toast.LENGTH_SHORT).show();
			currently_communicating = false;
		}
	}

	AsyncTask stop_logging;

	/**
	 * Protocol: "/EL" is answered with the final config block. The CRC of that block then requests
	 * the first chunk, and the CRC of each received chunk requests the next. Each reading takes 4
	 * bytes and a chunk holds at most mGlobals.chunk_size readings. After the last chunk, its CRC
	 * is sent once more and a single reply byte of 1 confirms the download. Any failure stores a
	 * message, deletes the file where one exists, and returns 0.
	 */
	private class stop_logging extends AsyncTask<Void, Integer, Integer> {	// tell the logger to stop logging
		private final ProgressDialog Stop_Logging_Dialog = new ProgressDialog(Logger_Connected.this);
		long start = 0;
		int readings_collected = 0;
		int readings_to_collect = 0;
		/**
		 * These timings feed only the console output and total_time.
		 */
		long started = 0, waited = 0, time_spent_waiting = 0, total_time = 0, time_spent_bt = 0;
		final StringBuilder error_message = new StringBuilder();

		@Override
		protected void onPreExecute() {
			Stop_Logging_Dialog.setMessage("Downloading data...");
			Stop_Logging_Dialog.setIndeterminate(false);
			Stop_Logging_Dialog.setMax(100);
			Stop_Logging_Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			Stop_Logging_Dialog.setCancelable(false);
			Stop_Logging_Dialog.show();
			// Row numbers restart at 1 for each download.
			processed_lines = 0;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			start = System.currentTimeMillis();
			// Nothing is sent to the logger unless external storage is mounted.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {	// Check to see that the storage is accessible
				int status = request_data_from_logger(end_logging.getBytes(), ConfigBlock.config_block_size, 1000);
				if (status == received_OK) {
					mConfigBlock = new ConfigBlock(mGlobals.incoming_data.array());
					set_filename_date_string();
					if (create_text_file()) {	// if user allows writing and text file is created
						System.out.println("Created text file\r\n");
						byte[] CRC_to_send = crc16(mConfigBlock.getConfigBlock()); // send this value for the first block so logger knows we got the config block correctly
						// Sized for one full chunk at 4 bytes per reading.
						copied_data = ByteBuffer.allocate(mGlobals.chunk_size * 4);
						while (readings_collected < mConfigBlock.number_of_readings) {
							// With 2500 readings and a chunk size of 1000, the requests ask for
							// 1000, 1000 and then 500 readings.
							if (mConfigBlock.number_of_readings - readings_collected > mGlobals.chunk_size)
								readings_to_collect = mGlobals.chunk_size;
							else
								readings_to_collect = mConfigBlock.number_of_readings - readings_collected;
							started = System.currentTimeMillis();
							// Exactly four bytes per reading are expected, with one second of
							// inactivity allowed.
							status = request_data_from_logger(CRC_to_send, readings_to_collect * 4, 1000);
							waited = (System.currentTimeMillis() - started); time_spent_bt = waited;
							// The partial file is closed and deleted, so does_file_exist will not
							// find it and a later stop starts a fresh download.
							if (status != received_OK) { text_output.close(); try { f.close(); } catch (IOException e) { e.printStackTrace(); } file.delete(); error_message.append("Timed out or bad CRC while downloading"); return 0; }
							started = System.currentTimeMillis();
							// Only one process_data_chunk may run at a time, because it reads the
							// shared copied_data buffer. This waits until the previous chunk is
							// written before copied_data is overwritten. The flag is set back in
							// onPostExecute, or onCancelled, on the main thread.
							while (!finished_processing_last_chunk_of_data) {}	// wait here until all the data is written to the file
							waited = (System.currentTimeMillis() - started);
							time_spent_waiting = time_spent_waiting + waited;
							// The copy ends with position at the received byte count, which
							// process_data_chunk reads as the number of bytes to parse.
							copied_data.position(0);
							copied_data.put(mGlobals.incoming_data.array(), 0, mGlobals.incoming_data.position()); // copy the received data
							copied_data.position(mGlobals.incoming_data.position());
							// The flag is cleared before the writer is launched, so the next chunk
							// waits for this one.
							finished_processing_last_chunk_of_data = false;
							process_data_chunk = new process_data_chunk().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);	// processes it on a background thread
							// The CRC covers the whole backing array of copied_data, chunk_size *
							// 4 bytes, not only the bytes received in this chunk; changing the
							// hashed range changes what the logger receives as the next request.
							CRC_to_send = crc16(copied_data.array());
							readings_collected += readings_to_collect;
							System.out.println("Text file delay: " + time_spent_waiting + " // BT delay: " + time_spent_bt);
							// Example: 1000 of 2500 readings reports 40 percent.
							publishProgress((int) (((float)readings_collected / mConfigBlock.number_of_readings) * 100.0f));
						}
						// Waits for the last writer before closing the streams, so that no row is
						// printed after close.
						while (!finished_processing_last_chunk_of_data) {}
						try {	// after we have received all the data, close the text stream/file
							text_output.flush();
							text_output.close();
							f.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// With zero readings the loop never runs, so this final step sends the CRC
						// of the config block itself.
						if (readings_collected == mConfigBlock.number_of_readings) {
							status = request_data_from_logger(CRC_to_send, 1, 1000);
							if (status == received_OK && mGlobals.incoming_data.get(0) == 1) {
								publishProgress(100); return 1;
							} else { file.delete(); error_message.append("Timed out or bad CRC on last block"); return 0; }
						} else { file.delete(); error_message.append("Didn't collect enough readings"); return 0; }
					} else { error_message.append("Could access memory but couldn't create the text file"); return 0; }
				} else { error_message.append("Config block was not received properly"); return 0; }
			} else { error_message.append("Could not access this location in memory"); return 0; }
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Stop_Logging_Dialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer outcome) {
			Stop_Logging_Dialog.dismiss();
			total_time = (System.currentTimeMillis() - start);
			// On success the saved file opens in View_Data, while the Bluetooth link stays open in
			// the background.
			if(outcome == 1) {
				Toast.makeText(Logger_Connected.this, "Note that the logger is still connected in the background!", Toast.LENGTH_LONG).show();
				Intent i = new Intent( Logger_Connected.this, View_Data.class );
				i.putExtra("filename", saved_file);
				startActivity( i );
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			} else {
				Toast.makeText(Logger_Connected.this, error_message.toString(), Toast.LENGTH_SHORT).show();
			}
			currently_communicating = false;
		}
	}

	AsyncTask process_data_chunk;

	/**
	 * Converts the bytes in copied_data into text rows, four bytes per reading: a temperature
	 * short converted by ConfigBlock.temp_short_to_double, then a humidity short in hundredths.
	 * Each row is "row number,time,temperature[alarms],humidity[alarms],dew point" ending in CRLF.
	 * Timestamps start at logged_time and move forward sample_rate seconds per row, so with 60 the
	 * second row is one minute after the first. It runs on the thread pool while stop_logging
	 * fetches the next chunk.
	 */
	private class process_data_chunk extends AsyncTask<Void, Void, Integer> {
		double temp, humidity, dew_point;
		@Override
		protected Integer doInBackground(Void... params) {
			// stop_logging left position at the byte count; 4000 bytes means 1000 readings.
			int readings_to_process = copied_data.position();
			copied_data.position(0);
			while (copied_data.position() < readings_to_process) {
				temp = ConfigBlock.temp_short_to_double(mConfigBlock.temp_scale, copied_data.getShort());
				humidity = (Math.round(copied_data.getShort()) / 100.0);
				dew_point = Math.round(calc_dewpoint(humidity, temp) * 100.0) / 100.0;

				// Row numbers are 1-based and continue across chunks through processed_lines.
				outputSB.append(processed_lines + 1);
				outputSB.append(",");
				outputSB.append(textoutput_format.format(logged_time));
				outputSB.append(",").append(temp).append(temp_alarms);
				outputSB.append(",").append(humidity).append(rh_alarms);
				outputSB.append(",").append(dew_point);
				outputSB.append("\r\n");
				// A PrintStream records write errors internally instead of throwing, so a failed
				// write does not stop the loop.
				text_output.print(outputSB.toString());
				outputSB.setLength(0);
				logged_time.add(Calendar.SECOND, mConfigBlock.sample_rate);
				processed_lines++;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer outcome) {
			// Runs on the main thread and releases stop_logging's wait loop for the next chunk.
			finished_processing_last_chunk_of_data = true;
		}

		@Override
		protected void onCancelled(Integer outcome) {
			// Cancellation from close_connection still releases the wait, so stop_logging does not
			// spin forever on a cancelled writer.
			finished_processing_last_chunk_of_data = true;
		}
	}

	/**
	 * Shows the help layout in a dialog without padding; the continue button dismisses it.
	 */
	void showHelp() {
		final LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View helpScreen = li.inflate(R.layout.menu_logger_connected_help, null);
		Button continueButton = (Button)helpScreen.findViewById(R.id.continueButton);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(helpScreen, 0, 0, 0, 0);
		dialog.show();
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logger_connected, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_lock:
				// The lock item opens the PIN dialog.
				showLockDialog();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A plain tap on save only shows a hint to hold the button. A long press sends "SP," plus the
	 * trimmed entry, for example "SP,1234", when it has at least four characters. The write goes
	 * straight through mGlobals.write, outside request_data_from_logger and the busy flag, so no
	 * reply is awaited.
	 */
	void showLockDialog() {
		final View lockDialog = getLayoutInflater().inflate(R.layout.dialog_lock, null);
		final EditText pinCodeEntry = (EditText)lockDialog.findViewById(R.id.pinCodeEntry);
		Button saveButton = (Button)lockDialog.findViewById(R.id.saveButton);
		Button cancelButton = (Button)lockDialog.findViewById(R.id.cancelButton);
		final TextView lockText = (TextView)lockDialog.findViewById(R.id.lockText);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(lockDialog, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lockText.setText(R.string.holdButton);
				lockText.setVisibility(View.VISIBLE);
			}
		});
		saveButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String input = pinCodeEntry.getText().toString().trim();
				if (!input.equals("") && input.length()>= 4) {
					String pinCode = "SP,"+input;
					mGlobals.write(pinCode.getBytes());
					Toast.makeText(Logger_Connected.this, "Pin saved", Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
				else {
					lockText.setText("You must enter 4 digits. Default pin = 1234");
					lockText.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * filename_date_string is set by set_filename_date_string and saved_file by create_text_file.
	 */
	private String filename_date_string, saved_file;

	/**
	 * Both are rebuilt by create_header_line for each download.
	 */
	private StringBuilder alarm_string_values, header_string;
	/**
	 * The handoff buffer between stop_logging and process_data_chunk; only one side touches it at
	 * a time, controlled by finished_processing_last_chunk_of_data.
	 */
	private ByteBuffer copied_data;
	/**
	 * The running timestamp for download rows, advanced by sample_rate seconds per row.
	 */
	private Calendar logged_time;
	/**
	 * Both f and text_output are opened on the download file. They are closed after the last chunk
	 * or when a chunk request fails.
	 */
	private FileOutputStream f;
	private File file;
	private PrintStream text_output;
	private FastDateFormat filename_format, textoutput_format;

	/**
	 * Appended after every temperature and humidity value so that each row matches the header's
	 * alarm columns.
	 */
	private String temp_alarms, rh_alarms;
}

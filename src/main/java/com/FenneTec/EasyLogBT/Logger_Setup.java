/*
 * Lets the user edit a data logger's configuration before it starts. The configuration arrives as
 * a byte array in the "configBlock" Intent extra and is parsed into a ConfigBlock. Each setting is
 * shown as a labelled row in a list. Tapping a row opens a dialog chosen by that label, and the
 * dialog writes into mConfigBlock and refreshes the row's text. start_logger checks the alarm
 * pairs and the delayed start, then returns the serialized block with RESULT_OK. Back returns
 * RESULT_CANCELED. Temperatures are stored as hundredths of a degree Celsius plus 4000, and
 * humidity as hundredths of a percent; the helper methods convert between these stored shorts and
 * the whole numbers shown on screen.
 */
package com.FenneTec.EasyLogBT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.FenneTec.EasyLogBT.Adapters.LoggerSettingsAdapter;
import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Relies on the inherited mGlobals, toolbar, drawerToggle, helpButton and onCreateDrawer from
 * BaseActivity, so the drawer must be set up before any of these are touched.
 */
public class Logger_Setup extends BaseActivity {

	/**
	 * Set only by the constructor, always to EL_BT_2. It selects which device-specific rows
	 * build_list adds.
	 */
	private final int logger_type;
	/**
	 * These flag values also serve as indexes into R.array.time_options: build_list and
	 * show_time_settings read labels by flag value, and show_time_settings compares the row
	 * position with delayedStart. The array's order must therefore match 0, 1 and 2.
	 */
	static final int immediateStart = 0x000;
	static final int pushToStart = 0x001;
	static final int delayedStart = 0x002;
	
	
	private static final int SAMPLE_RATE = 0;
	private static final int EL_BT_2 = 0;
	
	private ListView settings_list;
	LoggerSettingsAdapter adapter;
	private ConfigBlock mConfigBlock;
	public Button start_command_button;
	private int hidden_button_counter = 0;
	/**
	 * Epoch milliseconds of the chosen start. Only the time-picker listener sets it. start_logger
	 * turns it into seconds from now.
	 */
	private long delay_start_time;
	/**
	 * The Celsius bounds set both the temperature alarm choices and the clamp range of the channel
	 * 1 calibration. The Fahrenheit range of -4 to 104 converts to -20 to 40 °C.
	 */
	public int min_temp_value_c = -20;
	public int max_temp_value_c = 60;
	public int min_temp_value_f = -4;
	public int max_temp_value_f = 104;
	ArrayAdapter<Integer> temp_adapter;
	/**
	 * Backs temp_adapter, so a spinner position is also an index into this list.
	 * populate_alarm_option_lists refills it whenever the scale changes.
	 */
	ArrayList<Integer> temp_options = new ArrayList<>();
	ArrayAdapter<Integer> humidity_adapter;
	ArrayList<Integer> humidity_options = new ArrayList<>();
	/**
	 * Shared by both calibration dialogs. The Set button writes them and Save copies them into the
	 * channel being edited, so Save stays disabled until Set has just computed them.
	 */
	Double offset = 0.0;
	Double slope = 1.0;
	DecimalFormat df = new DecimalFormat("#.##");
	
	
	public Logger_Setup(){
		logger_type = EL_BT_2;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflates the layout into the drawer frame. It must come before any findViewById call
		// below.
		super.onCreateDrawer(R.layout.activity_logger_setup);
		
		
		settings_list = (ListView) findViewById(R.id.logger_settings);
		settings_list.setOnItemClickListener(mDeviceClickListener);

		// The block must be parsed before build_list, which reads every row's value from it.
		mConfigBlock = new ConfigBlock(getIntent().getByteArrayExtra("configBlock"));

		build_list();
		
		start_command_button = (Button) findViewById(R.id.start_button);
		
		// Turns off the drawer icon and puts a back arrow in its place. The arrow leads to
		// onBackPressed, which cancels the edit.
		drawerToggle.setDrawerIndicatorEnabled(false);
		
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Handle Back Click here
				onBackPressed();
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help opens only when mGlobals.clickTimerOK() returns true.
				if (mGlobals.clickTimerOK()) {
					mGlobals.newHelpMenu(Logger_Setup.this, getResources().
									getString(R.string.loggerSetupHelp)
					);
				}
			}
		});
	}

	/*
	 * Adds settings to array adapter
	 */
	void build_list(){
		
		// Builds a fresh adapter and appends rows in display order. The label strings act as keys:
		// set_setting and mDeviceClickListener find rows by these exact texts.
		adapter = new LoggerSettingsAdapter(this, new ArrayList<>(), new ArrayList<>());
		adapter.add_setting("Logger Name",mConfigBlock.logger_name);
		
		// Finds the label by looking up the stored rate in the values array. An unknown rate gives
		// position 0, so the first label is shown.
		adapter.add_setting("Sample Rate", getResources().getStringArray(R.array.sample_rate_options)
				[find_current_position(
						getResources().getIntArray(R.array.sample_rate_option_values), 
						mConfigBlock.sample_rate)]);
		// The scale row is added first because add_temp_scale may override temp_scale and builds
		// the option lists. The alarm text that follows depends on both.
		switch(logger_type){
		
		case EL_BT_2:
			add_temp_scale();
			add_temp_alarms();
			add_rh_alarms();
			
			break;
		}
		// The stored bluetooth and LCD bytes are used directly as indexes into their label arrays.
		adapter.add_setting("Bluetooth Settings", getResources().getStringArray(R.array.bluetooth_options)[mConfigBlock.bluetooth]);
		adapter.add_setting("LCD Settings", getResources().getStringArray(R.array.lcd_options)[mConfigBlock.LCD]);
		
		// A delayed start taken from the incoming block becomes an immediate start. The target
		// time lives only in delay_start_time, which only the time picker sets; without this
		// reset, start_logger would compute the delay from an unset time.
		if(mConfigBlock.delayed_start_flag == delayedStart){
			mConfigBlock.delayed_start_flag = immediateStart;
		}
		adapter.add_setting("Start Time", getResources().getStringArray(R.array.time_options)[mConfigBlock.delayed_start_flag]);
		// The calibration rows, and so the calibration dialogs, are reachable only when the
		// power-user preference is true.
		if(mGlobals.prefs.getBoolean(mGlobals.KEY_IS_POWER_USER, false)) {
			adapter.add_setting("Ch. 1 calibration", "Slope: " + mConfigBlock.ch1slope + " Offset: " + mConfigBlock.ch1offset);
			adapter.add_setting("Ch. 2 calibration", "Slope: " + mConfigBlock.ch2slope + " Offset: " + mConfigBlock.ch2offset);
		}
		settings_list.setAdapter(adapter);
	}
	
	void add_temp_scale(){
		
		// With the preference missing or equal to 2, the block's own scale is shown. Any other
		// value replaces the block's temp_scale. For example, a stored preference of 0 shows label
		// 0 and sets temp_scale to 0.
		if(mGlobals.prefs.getInt(mGlobals.KEY_TEMP_SETTING, 2) == 2){
			adapter.add_setting("Temperature Scale", getResources().getStringArray(R.array.temp_scale_options)[mConfigBlock.temp_scale]);
		} else {
			adapter.add_setting("Temperature Scale", 
					getResources().getStringArray(R.array.temp_scale_options)
					[mGlobals.prefs.getInt(mGlobals.KEY_TEMP_SETTING, 0)]);
			mConfigBlock.temp_scale = (byte) mGlobals.prefs.getInt(mGlobals.KEY_TEMP_SETTING, 0);
		}
		// Rebuilds the alarm choices for the scale just settled.
		populate_alarm_option_lists();
		       
	}
	
	/**
	 * Produces the same text as build_temp_alarm_string. For example, a Celsius scale with only
	 * the high alarm on at 6500 gives "High: 25" plus the scale symbol, then ", Low: Off".
	 */
	void add_temp_alarms(){
		StringBuilder temp_alarm_string = new StringBuilder();
		
		temp_alarm_string.append("High: ");
		if(mConfigBlock.high_t_alarm_status){
			temp_alarm_string.append(temp_short_to_int(mConfigBlock.high_temp_alarm_config))
			.append(getResources().getStringArray(R.array.temp_scale_symbols)
						[mConfigBlock.temp_scale]);
		} else {
			temp_alarm_string.append("Off");
		}
		temp_alarm_string.append(", ");
		
			temp_alarm_string.append("Low: ");
			if(mConfigBlock.low_t_alarm_status){
				temp_alarm_string.append(temp_short_to_int(mConfigBlock.low_temp_alarm_config))
				.append(getResources().getStringArray(R.array.temp_scale_symbols)
							[mConfigBlock.temp_scale]);
						
			} else {
				temp_alarm_string.append("Off");
			}
		

		adapter.add_setting("Temperature Alarms", temp_alarm_string.toString());
		
	}
	
	/**
	 * For example, a high alarm on at 6000 with the low alarm off gives "High: 60%RH, Low: Off".
	 */
	void add_rh_alarms(){
		StringBuilder rh_alarm_string = new StringBuilder();
		
		rh_alarm_string.append("High: ");
		if(mConfigBlock.high_h_alarm_status){
			rh_alarm_string.append(humidity_short_to_int(mConfigBlock.high_humidity_alarm_config))
			.append("%RH");
		} else {
			rh_alarm_string.append("Off");
		}
		rh_alarm_string.append(", ");
		
		rh_alarm_string.append("Low: ");
			if(mConfigBlock.low_h_alarm_status){
				rh_alarm_string.append(humidity_short_to_int(mConfigBlock.low_humidity_alarm_config))
				.append("%RH");
						
			} else {
				rh_alarm_string.append("Off");
			}
		

		adapter.add_setting("Humidity Alarms", rh_alarm_string.toString());
	}
	
	/**
	 * Both bounds are inclusive. The Celsius list has 81 entries (-20 to 60), the Fahrenheit list
	 * has 109 (-4 to 104), and the humidity list has 101 (0 to 100). New adapters are made on each
	 * call, so dialogs opened afterwards pick up the current lists.
	 */
	void populate_alarm_option_lists(){
		int count;

		temp_options.clear();
		if(mConfigBlock.temp_scale == mGlobals.fahrenheit){
			for(count = min_temp_value_f; count<= max_temp_value_f; count++)
				temp_options.add(count);
		} else {
			for(count = min_temp_value_c; count<= max_temp_value_c; count++)
				temp_options.add(count);
		}
		temp_adapter = new ArrayAdapter<Integer>(this, R.layout.graphic_spinner_item_template, temp_options);
		temp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		humidity_options.clear();
		for(count = 0; count<= 100; count++)
			humidity_options.add(count);
		humidity_adapter = new ArrayAdapter<Integer>(this, R.layout.graphic_spinner_item_template, humidity_options);
		humidity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		
		
	}
	
	/*
	 * Pops up a dialog to allow the user to enter a text name for the logger
	 */
	void show_logger_name_input() {
		// Builds a custom name dialog whose own Save and Cancel buttons do the work.
		final View dialog_edittext = getLayoutInflater().inflate(R.layout.dialog_edittext, null);

		final EditText input = (EditText) dialog_edittext.findViewById(R.id.customEdittext);
		final TextView descriptionTV = (TextView) dialog_edittext.findViewById(R.id.description);
		final ImageView headerIcon = (ImageView) dialog_edittext.findViewById(R.id.headerIcon);
		headerIcon.setImageResource(R.drawable.name_logger);
		headerIcon.setVisibility(View.VISIBLE);
		descriptionTV.setText(getResources().getString(R.string.loggerNameDescription));
		final Button saveButton = (Button) dialog_edittext.findViewById(R.id.saveButton);
		final Button cancelButton = (Button) dialog_edittext.findViewById(R.id.cancelButton);
		
		// The current name is shown as a hint only. If Save is pressed with nothing typed, the old
		// name is kept.
		input.setHint(mConfigBlock.logger_name);
		
		/*
		 * block entry of more than 15 characters and limit characters to letters, digits and spaces
		 */
		
		InputFilter[] FilterArray = new InputFilter[2];

		// Filters run in array order: first the 15-character cap, then the character check.
		FilterArray[0] = new InputFilter.LengthFilter(15);
		FilterArray[1] = new InputFilter() {
		    @Override
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		        // If any character of the inserted text is neither a letter, digit nor space, the
		        // whole insertion is dropped. For example, pasting "Tank-1" inserts nothing.
		        // Returning null accepts the text as typed.
		        for (int k = start; k < end; k++) {
		            if (!Character.isLetterOrDigit(source.charAt(k)) && !Character.isSpaceChar(source.charAt(k))) {
		                return "";
		            }
		        }
		        return null;
		    }
		};

		input.setFilters(FilterArray);
		
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open before the dialog shows. Both buttons hide it again
		// through the field's window token.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		dialog.setView(dialog_edittext, 0,0,0,0);
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces keeps the previous name.
				if (input.getText().toString().trim().length() > 0) {
					mConfigBlock.logger_name = input.getText().toString().trim();
				}
				adapter.set_setting("Logger Name", mConfigBlock.logger_name);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Edits the channel 1 calibration as an offset and slope, computed from one or two pairs of
	 * "current" and "desired" readings.
	 */
	void show_ch1_calibration_input() {
		//lets the user edit calibration
		
		LayoutInflater li = getLayoutInflater();
		View cal_view = li.inflate(R.layout.dialog_calibration_setting, null);
		
		EditText current_value_1 = (EditText) cal_view.findViewById(R.id.current_value);
		EditText desired_value_1 = (EditText) cal_view.findViewById(R.id.desired_value);
		final CheckBox one_point = (CheckBox) cal_view.findViewById(R.id.one_point);
		
		final EditText current_value_2 = (EditText) cal_view.findViewById(R.id.current_value2);
		final EditText desired_value_2 = (EditText) cal_view.findViewById(R.id.desired_value2);
		final CheckBox two_point = (CheckBox) cal_view.findViewById(R.id.two_point);
		
		final TextView value = (TextView) cal_view.findViewById(R.id.cal_value);
		
		Button set_cal_button = (Button) cal_view.findViewById(R.id.set_cal_button);
		
		final AlertDialog dialog = new AlertDialog.Builder(Logger_Setup.this)
		.setTitle("Ch. 1 Calibration")
		.setView(cal_view)
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				mConfigBlock.ch1offset = offset;
				mConfigBlock.ch1slope = slope;
				// An exact 0 offset with a slope of 1 counts as uncalibrated, the same state the
				// Defaults button sets.
				if(mConfigBlock.ch1offset == 0 && mConfigBlock.ch1slope == 1){
					mConfigBlock.ch1Calibrated = false;
				} else {
					mConfigBlock.ch1Calibrated = true;
				}
				adapter.set_setting("Ch. 1 calibration", "Slope: " + mConfigBlock.ch1slope + " Offset: " + mConfigBlock.ch1offset);
  }
  })
		.setNeutralButton("Defaults", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				mConfigBlock.ch1offset = 0.0;
				mConfigBlock.ch1slope	= 1.0;
				mConfigBlock.ch1Calibrated = false;
				adapter.set_setting("Ch. 1 calibration", "Slope: " + mConfigBlock.ch1slope + " Offset: " + mConfigBlock.ch1offset);
			}
		})
  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialogInterface, int which) {

  }
  })
  .show();
		
		// Save starts disabled. Only a successful Set enables it, and any later touch or checkbox
		// change disables it again, so Save always stores values that match the fields.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		
		// Returning false leaves the touch to the field itself, so editing still works after Save
		// is disabled.
		View.OnTouchListener disable_save_button = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				
				return false;
			}
		};
		current_value_1.setOnTouchListener(disable_save_button);
		current_value_2.setOnTouchListener(disable_save_button);
		desired_value_1.setOnTouchListener(disable_save_button);
		desired_value_2.setOnTouchListener(disable_save_button);
		
		
		
		
		// The initial enabled state follows the checkbox states from the layout.
		current_value_1.setEnabled(one_point.isChecked());
		desired_value_1.setEnabled(one_point.isChecked());
		current_value_2.setEnabled(two_point.isChecked());
		desired_value_2.setEnabled(two_point.isChecked());
		
		// The two modes exclude each other. Checking one-point clears two-point and locks the
		// second pair; unchecking one-point also locks the first pair.
		one_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(one_point.isChecked()){
					two_point.setChecked(false);
					current_value_2.setEnabled(false);
					desired_value_2.setEnabled(false);
				}
				current_value_1.setEnabled(one_point.isChecked());
				desired_value_1.setEnabled(one_point.isChecked());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); //disable save button if user clicks stuff
			}
		});
		
		two_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Two-point mode uses both pairs, so the first pair follows this checkbox as well.
				one_point.setChecked(false);
				
				current_value_1.setEnabled(two_point.isChecked());
				desired_value_1.setEnabled(two_point.isChecked());
				
				
				current_value_2.setEnabled(two_point.isChecked());
				desired_value_2.setEnabled(two_point.isChecked());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); //disable save button if user clicks stuff
				
			}
		});
		
		set_cal_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					// Empty or non-numeric text throws NumberFormatException, which the handler
					// below catches.
					Double x1 = Double.valueOf(current_value_1.getText().toString());
					Double y1 = Double.valueOf(desired_value_1.getText().toString());
					
					// Clamps to -20 to 60. For example, 75 becomes 60 and is written back so the
					// user sees the value actually used.
					x1 = check_value(x1, max_temp_value_c, min_temp_value_c);
					y1 = check_value(y1, max_temp_value_c, min_temp_value_c);
					current_value_1.setText("" + x1);
					desired_value_1.setText("" + y1);
					
					
					// One-point mode shifts only. For example, current 20 and desired 21.5 give
					// offset 1.5 and slope 1.0.
					if (one_point.isChecked()) {
						offset = y1 - x1;
						slope = 1.0;
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					 } else if (two_point.isChecked()) {
						 Double x2 = Double.valueOf(current_value_2.getText().toString());
						 Double y2 = Double.valueOf(desired_value_2.getText().toString());
						 x2 = check_value(x2, max_temp_value_c, min_temp_value_c);
					   y2 = check_value(y2, max_temp_value_c, min_temp_value_c);
					   
					   current_value_2.setText("" + x2);
						 desired_value_2.setText("" + y2);   
					   
						 // Two-point line through (x1, y1) and (x2, y2). For example, 10→11 and
						 // 30→32 give slope 21 / 20 = 1.05 and offset 11 - 10 × 1.05 = 0.5. Equal
						 // x values make this a double division by zero, which yields Infinity or
						 // NaN; rounding it then throws NumberFormatException, shown as an error.
						 slope = (y2 - y1) / (x2 - x1);
						 offset = -1.0 * (x1 * slope) + y1;
						 
						 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					} 
					// Round to two decimal places
					offset = round(offset, 2);
				  slope = round(slope, 2);
				  
					// If neither mode is checked, the earlier offset and slope are re-rounded and
					// shown, but Save stays disabled because the checkbox click turned it off.
					value.setText("O: "+offset+"/S: "+slope);
				}
				catch(NullPointerException e){
					value.setText("Error");
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
				catch(NumberFormatException e) {
					// Bad input shows "Error" plus a toast and keeps Save disabled, so the last
					// valid result cannot be saved against fields that no longer match it.
					value.setText("Error");
					Toast.makeText(Logger_Setup.this, "Invalid input", Toast.LENGTH_SHORT).show();
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Same dialog and flow as channel 1, but inputs are clamped to 0 to 100 and results go to the
	 * ch2 fields.
	 */
	void show_ch2_calibration_input() {
		//lets the user edit calibration
		
		LayoutInflater li = getLayoutInflater();
		View cal_view = li.inflate(R.layout.dialog_calibration_setting, null);
		
		EditText current_value_1 = (EditText) cal_view.findViewById(R.id.current_value);
		EditText desired_value_1 = (EditText) cal_view.findViewById(R.id.desired_value);
		final CheckBox one_point = (CheckBox) cal_view.findViewById(R.id.one_point);
		
		final EditText current_value_2 = (EditText) cal_view.findViewById(R.id.current_value2);
		final EditText desired_value_2 = (EditText) cal_view.findViewById(R.id.desired_value2);
		final CheckBox two_point = (CheckBox) cal_view.findViewById(R.id.two_point);
		
		final TextView value = (TextView) cal_view.findViewById(R.id.cal_value);
		
		Button set_cal_button = (Button) cal_view.findViewById(R.id.set_cal_button);
		
		final AlertDialog dialog = new AlertDialog.Builder(Logger_Setup.this)
		.setTitle("Ch. 2 Calibration")
		.setView(cal_view)
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				mConfigBlock.ch2offset = offset;
				mConfigBlock.ch2slope = slope;
				if(mConfigBlock.ch2offset == 0 && mConfigBlock.ch2slope == 1){
					mConfigBlock.ch2Calibrated = false;
				} else {
					mConfigBlock.ch2Calibrated = true;
				}
				adapter.set_setting("Ch. 2 calibration", "Slope: " + mConfigBlock.ch2slope + " Offset: " + mConfigBlock.ch2offset);
	}
	})
		.setNeutralButton("Defaults", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				mConfigBlock.ch2offset = 0.0;
				mConfigBlock.ch2slope	= 1.0;
				mConfigBlock.ch2Calibrated = false;
				adapter.set_setting("Ch. 2 calibration", "Slope: " + mConfigBlock.ch2slope + " Offset: " + mConfigBlock.ch2offset);
			}
		})
  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialogInterface, int which) {

  }
  })
  .show();
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		
		View.OnTouchListener disable_save_button = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				
				return false;
			}
		};
		current_value_1.setOnTouchListener(disable_save_button);
		current_value_2.setOnTouchListener(disable_save_button);
		desired_value_1.setOnTouchListener(disable_save_button);
		desired_value_2.setOnTouchListener(disable_save_button);
		
		current_value_1.setEnabled(one_point.isChecked());
		desired_value_1.setEnabled(one_point.isChecked());
		current_value_2.setEnabled(two_point.isChecked());
		desired_value_2.setEnabled(two_point.isChecked());
		
		one_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(one_point.isChecked()){
					two_point.setChecked(false);
					current_value_2.setEnabled(false);
					desired_value_2.setEnabled(false);
				}
				current_value_1.setEnabled(one_point.isChecked());
				desired_value_1.setEnabled(one_point.isChecked());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); //disable save button if user clicks stuff
			}
		});
		
		two_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				one_point.setChecked(false);
				
				current_value_1.setEnabled(two_point.isChecked());
				desired_value_1.setEnabled(two_point.isChecked());
				
				
				current_value_2.setEnabled(two_point.isChecked());
				desired_value_2.setEnabled(two_point.isChecked());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); //disable save button if user clicks stuff
				
			}
		});
		
		set_cal_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					Double x1 = Double.valueOf(current_value_1.getText().toString());
					Double y1 = Double.valueOf(desired_value_1.getText().toString());
					
					// For example, -5 becomes 0 and 120 becomes 100.
					x1 = check_value(x1, 100, 0);
					y1 = check_value(y1, 100, 0);
					current_value_1.setText("" + x1);
					desired_value_1.setText("" + y1);
					
					
					if (one_point.isChecked()) {
						offset = y1 - x1;
						slope = 1.0;
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					 } else if (two_point.isChecked()) {
						 Double x2 = Double.valueOf(current_value_2.getText().toString());
						 Double y2 = Double.valueOf(desired_value_2.getText().toString());
						 x2 = check_value(x2, 100, 0);
					   y2 = check_value(y2, 100, 0);
					   
					   current_value_2.setText("" + x2);
						 desired_value_2.setText("" + y2);   
					   
						 // Same line fit as channel 1. For example, 40→42 and 80→86 give slope 44
						 // / 40 = 1.1 and offset 42 − 40 × 1.1 = −2.0.
						 slope = (y2 - y1) / (x2 - x1);
						 offset = -1.0 * (x1 * slope) + y1;
						 
						 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					} 
					// Round to two decimal places
					offset = round(offset, 2);
				  slope = round(slope, 2);
				  
					value.setText("O: "+offset+"/S: "+slope);
				}
				catch(NullPointerException e){
					value.setText("Error");
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
				catch(NumberFormatException e) {
					value.setText("Error");
					Toast.makeText(Logger_Setup.this, "Invalid input", Toast.LENGTH_SHORT).show();
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * The bounds are inclusive. NaN fails both comparisons and comes back unchanged.
	 */
	double check_value(double value_to_check, double max_val, double min_val){
		if(value_to_check>max_val){
			value_to_check = max_val;
		} else if(value_to_check<min_val){
			value_to_check = min_val;
		}
		return value_to_check;
		
	}
	
	
	/*
	   Rounds the value to the given number of decimal places, half up.
	*/
	private static double round(double unrounded, int precision)
	{
	    // A negative precision throws IllegalArgumentException.
	    if(precision<0)
	        throw new IllegalArgumentException();

	    // BigDecimal(double) takes the double's exact binary value before rounding half up. For
	    // example, 0.125 is exact in binary and rounds to 0.13.
	    BigDecimal bd = new BigDecimal(unrounded);
	    BigDecimal rounded = bd.setScale(precision, RoundingMode.HALF_UP);
	    return rounded.doubleValue();
	}
	
	/*
	 * Shows dialog so user can change the sample rate of the logger
	 */
	void show_sample_rate_input(){
		LayoutInflater li = getLayoutInflater();
		// Builds a custom dialog holding a spinner of rate labels. Spinner positions line up with
		// R.array.sample_rate_option_values.
		View alarm_View = li.inflate(R.layout.dialog_sample_rate, null);
		final Spinner sampleRate = (Spinner) alarm_View.findViewById(R.id.sampleRate);
		final Button saveButton = (Button) alarm_View.findViewById(R.id.saveButton);
		final Button cancelButton = (Button) alarm_View.findViewById(R.id.cancelButton);

		//sample interval spinner
		ArrayAdapter<String> sampleRateAdapter = new ArrayAdapter<>(this, R.layout.graphic_spinner_item_template,
						getResources().getStringArray(R.array.sample_rate_options));
		sampleRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sampleRate.setAdapter(sampleRateAdapter);
		// Preselects the stored rate. An unknown rate selects position 0.
		sampleRate.setSelection(find_current_position(
						getResources().getIntArray(R.array.sample_rate_option_values),
						mConfigBlock.sample_rate));


		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(alarm_View, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the value at the selected position, then looks the label up again from
				// that value for the row text.
				mConfigBlock.sample_rate = getResources().getIntArray(R.array.sample_rate_option_values)
								[sampleRate.getSelectedItemPosition()];
				adapter.set_setting("Sample Rate", getResources().getStringArray(R.array.sample_rate_options)
								[find_current_position(
												getResources().getIntArray(R.array.sample_rate_option_values),
												mConfigBlock.sample_rate)]);
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	
	/*
	 * Shows dialog so user can change the temperature scale of the logger
	 */
	void show_temp_scale_input(){
		// The tapped position, cast to byte, becomes temp_scale and also indexes the label and
		// symbol arrays.
		final AlertDialog dialog = mGlobals.newOptionListview(this,getResources().getStringArray(R.array.temp_scale_options), mConfigBlock.temp_scale);
		ListView option_listview = (ListView) dialog.findViewById(R.id.option_listview);
		final TextView descriptionTV = (TextView) dialog.findViewById(R.id.description);
		final ImageView headerIcon = (ImageView) dialog.findViewById(R.id.headerIcon);
		headerIcon.setImageResource(R.drawable.ic_straighten_white_36dp);
		headerIcon.setVisibility(View.VISIBLE);
		descriptionTV.setText(getResources().getString(R.string.tempScaleDescription));

		option_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				mConfigBlock.temp_scale = (byte) which;
				adapter.set_setting("Temperature Scale", getResources().getStringArray(R.array.temp_scale_options)[mConfigBlock.temp_scale]);

				// Stored alarm values stay in their Celsius form. Only the option list and the
				// displayed text are redone in the new scale.
				populate_alarm_option_lists();
				adapter.set_setting("Temperature Alarms", build_temp_alarm_string());

				dialog.dismiss();

			}
		});

	}

	/*
	 * Shows dialog so user can set up temperature alarms
	 */
	void show_temp_alarm_input(){
		LayoutInflater li = getLayoutInflater();
		View alarm_View = li.inflate(R.layout.dialog_alarm_setting, null);
		final Spinner hSpinner = (Spinner) alarm_View.findViewById(R.id.high_spinner);
		final CheckBox hCheck = (CheckBox) alarm_View.findViewById(R.id.high_checkbox);
		final Spinner lSpinner = (Spinner) alarm_View.findViewById(R.id.low_spinner);
		final CheckBox lCheck = (CheckBox) alarm_View.findViewById(R.id.low_checkbox);
		final Button saveButton = (Button) alarm_View.findViewById(R.id.saveButton);
		final Button cancelButton = (Button) alarm_View.findViewById(R.id.cancelButton);
		final TextView descriptionTV = (TextView) alarm_View.findViewById(R.id.description);
		final ImageView headerIcon = (ImageView) alarm_View.findViewById(R.id.headerIcon);
		headerIcon.setImageResource(R.drawable.ic_alarm_add_white_36dp);
		headerIcon.setVisibility(View.VISIBLE);
		descriptionTV.setText(getResources().getString(R.string.tempAlarmDescription));

		hCheck.setChecked(mConfigBlock.high_t_alarm_status);
		lCheck.setChecked(mConfigBlock.low_t_alarm_status);

		hSpinner.setEnabled(hCheck.isChecked());
		lSpinner.setEnabled(lCheck.isChecked());


		// Both spinners share temp_adapter, which add_temp_scale built while build_list ran.
		hSpinner.setAdapter(temp_adapter);
		lSpinner.setAdapter(temp_adapter);

		// A zero alarm is given a starting value: 6500 maps to (6500 − 4000) / 100 = 25 °C, or 77
		// °F, and 6000 to 20 °C, or 68 °F.
		if ((mConfigBlock.high_temp_alarm_config == 0)) {
			mConfigBlock.high_temp_alarm_config = 6500;

		}
		Double converted_value = convert_temp_alarm_list(mConfigBlock.high_temp_alarm_config);
		// The stored value is converted to a whole number in the current scale, and its position
		// in temp_options selects the spinner item.
		hSpinner.setSelection(temp_options.indexOf(converted_value.intValue()));

		if ((mConfigBlock.low_temp_alarm_config == 0)) {
			mConfigBlock.low_temp_alarm_config = 6000;

		}
		converted_value = convert_temp_alarm_list(mConfigBlock.low_temp_alarm_config);
		lSpinner.setSelection(temp_options.indexOf(converted_value.intValue()));


		hCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hSpinner.setEnabled(hCheck.isChecked());
			}
		});

		lCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lSpinner.setEnabled(lCheck.isChecked());
			}
		});


		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(alarm_View, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();


		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unchecked alarm is only switched off. Its stored value is left as it was.
				if (hCheck.isChecked()) {
					mConfigBlock.high_t_alarm_status = true;
					// The chosen whole number is converted back to the stored Celsius form.
					mConfigBlock.high_temp_alarm_config = temp_int_to_short(temp_options.get(hSpinner.getSelectedItemPosition()));

				} else {
					mConfigBlock.high_t_alarm_status = false;
				}


				if (lCheck.isChecked()) {
					mConfigBlock.low_t_alarm_status = true;
					mConfigBlock.low_temp_alarm_config = temp_int_to_short(temp_options.get(lSpinner.getSelectedItemPosition()));

				} else {
					mConfigBlock.low_t_alarm_status = false;
				}

				adapter.set_setting("Temperature Alarms", build_temp_alarm_string());
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});


	}

	/*
	 * Shows dialog so user can set up humidity alarms
	 */
	void show_rh_alarm_input(){
		LayoutInflater li = getLayoutInflater();
		View alarm_View = li.inflate(R.layout.dialog_alarm_setting, null);
		final Spinner hSpinner = (Spinner) alarm_View.findViewById(R.id.high_spinner);
		final CheckBox hCheck = (CheckBox) alarm_View.findViewById(R.id.high_checkbox);
		final Spinner lSpinner = (Spinner) alarm_View.findViewById(R.id.low_spinner);
		final CheckBox lCheck = (CheckBox) alarm_View.findViewById(R.id.low_checkbox);
		final Button saveButton = (Button) alarm_View.findViewById(R.id.saveButton);
		final Button cancelButton = (Button) alarm_View.findViewById(R.id.cancelButton);
		final TextView descriptionTV = (TextView) alarm_View.findViewById(R.id.description);
		final ImageView headerIcon = (ImageView) alarm_View.findViewById(R.id.headerIcon);
		headerIcon.setImageResource(R.drawable.ic_alarm_add_white_36dp);
		headerIcon.setVisibility(View.VISIBLE);
		descriptionTV.setText(getResources().getString(R.string.rhAlarmDescription));

		hCheck.setChecked(mConfigBlock.high_h_alarm_status);
		lCheck.setChecked(mConfigBlock.low_h_alarm_status);

		hSpinner.setEnabled(hCheck.isChecked());
		lSpinner.setEnabled(lCheck.isChecked());


		hSpinner.setAdapter(humidity_adapter);
		lSpinner.setAdapter(humidity_adapter);

		// Defaults of 60 % and 40 % are applied only when both humidity values are zero.
		if ((mConfigBlock.high_humidity_alarm_config == 0) && (mConfigBlock.low_humidity_alarm_config == 0)) {
			mConfigBlock.high_humidity_alarm_config = 6000;
			mConfigBlock.low_humidity_alarm_config = 4000;

		}
		// The list starts at 0, so a value's index equals the value itself. For example, 5500
		// gives 55, which is index 55.
		hSpinner.setSelection(humidity_options.indexOf(humidity_short_to_int(mConfigBlock.high_humidity_alarm_config)));
		lSpinner.setSelection(humidity_options.indexOf(humidity_short_to_int(mConfigBlock.low_humidity_alarm_config)));


		hCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hSpinner.setEnabled(hCheck.isChecked());
			}
		});

		lCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lSpinner.setEnabled(lCheck.isChecked());
			}
		});


		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(alarm_View, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();


		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the row text in the same format as add_rh_alarms.
				StringBuilder rh_alarm_string = new StringBuilder();

				rh_alarm_string.append("High: ");
				if (hCheck.isChecked()) {
					mConfigBlock.high_h_alarm_status = true;
					// For example, 45 % is stored as 4500.
					mConfigBlock.high_humidity_alarm_config = humidity_int_to_short(humidity_options.get(hSpinner.getSelectedItemPosition()));
					rh_alarm_string.append(humidity_options.get(hSpinner.getSelectedItemPosition()))
									.append("%RH");
				} else {
					mConfigBlock.high_h_alarm_status = false;
					rh_alarm_string.append("Off");
				}
				rh_alarm_string.append(", ");

				rh_alarm_string.append("Low: ");
				if (lCheck.isChecked()) {
					mConfigBlock.low_h_alarm_status = true;
					mConfigBlock.low_humidity_alarm_config = humidity_int_to_short(humidity_options.get(lSpinner.getSelectedItemPosition()));
					rh_alarm_string.append(humidity_options.get(lSpinner.getSelectedItemPosition()))
									.append("%RH");
				} else {
					mConfigBlock.low_h_alarm_status = false;
					rh_alarm_string.append("Off");
				}

				adapter.set_setting("Humidity Alarms", rh_alarm_string.toString());
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});


	}
	
	/*
	 * Shows dialog so user can set up bluetooth settings
	 */
	void show_bt_settings(){
		// The tapped position, cast to byte, is stored as the bluetooth setting and indexes its
		// label.
		final AlertDialog dialog = mGlobals.newOptionListview(this,getResources().getStringArray(R.array.bluetooth_options), mConfigBlock.bluetooth);
		ListView option_listview = (ListView) dialog.findViewById(R.id.option_listview);
		final TextView descriptionTV = (TextView) dialog.findViewById(R.id.description);
		final ImageView headerIcon = (ImageView) dialog.findViewById(R.id.headerIcon);
		headerIcon.setImageResource(R.drawable.ic_settings_bluetooth_white_36dp);
		headerIcon.setVisibility(View.VISIBLE);
		descriptionTV.setText(getResources().getString(R.string.btSettingsDescription));

		option_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				mConfigBlock.bluetooth = (byte) which;
				adapter.set_setting("Bluetooth Settings", getResources().getStringArray(R.array.bluetooth_options)[mConfigBlock.bluetooth]);
				dialog.dismiss();

			}
		});

	}
	
	/*
	 * Shows dialog so user can edit LCD settings
	 */
	void show_lcd_settings(){
		// Same pattern as the bluetooth dialog, for the LCD byte.
		final AlertDialog dialog = mGlobals.newOptionListview(this,getResources().getStringArray(R.array.lcd_options), mConfigBlock.LCD);
		ListView option_listview = (ListView) dialog.findViewById(R.id.option_listview);
		final TextView descriptionTV = (TextView) dialog.findViewById(R.id.description);
		final ImageView headerIcon = (ImageView) dialog.findViewById(R.id.headerIcon);
		headerIcon.setImageResource(R.drawable.ic_settings_display_white_36dp);
		headerIcon.setVisibility(View.VISIBLE);
		descriptionTV.setText(getResources().getString(R.string.lcdSettingsDescription));

		option_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				mConfigBlock.LCD = (byte) which;
				adapter.set_setting("LCD Settings", getResources().getStringArray(R.array.lcd_options)[mConfigBlock.LCD]);
				dialog.dismiss();

			}
		});


	}
	
	/*
	 * Shows dialog so user can set up the start time of the logger
	 */
	void show_time_settings() {
		// The stored flag marks the current row, so the flag values must match the order of
		// time_options.
		final AlertDialog dialog = mGlobals.newOptionListview(this,getResources().getStringArray(R.array.time_options), mConfigBlock.delayed_start_flag);
		ListView option_listview = (ListView) dialog.findViewById(R.id.option_listview);
		final TextView descriptionTV = (TextView) dialog.findViewById(R.id.description);
		final ImageView headerIcon = (ImageView) dialog.findViewById(R.id.headerIcon);
		headerIcon.setImageResource(R.drawable.ic_alarm_white_36dp);
		headerIcon.setVisibility(View.VISIBLE);
		descriptionTV.setText(getResources().getString(R.string.delayedStartDescription));

		option_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// The delayed-start option only opens the date and time pickers. The flag changes once a time is
				// picked, so cancelling a picker keeps the previous start setting.
				if (which == delayedStart) {
					show_calendar_setting();
				} else {
					// Immediate and push-to-start take effect at once. Their row shows the option
					// label rather than a time.
					mConfigBlock.delayed_start_flag = (byte) which;
					adapter.set_setting("Start Time", getResources().getStringArray(R.array.time_options)[mConfigBlock.delayed_start_flag]);
				}
				dialog.dismiss();

			}
		});



	}

	
	/*
	 * Build temp alarm settings string to show the user
	 */
	String build_temp_alarm_string(){
		// Rebuilds the temperature alarm row after a change of scale or alarms, in the same format
		// that add_temp_alarms uses.
		StringBuilder output = new StringBuilder();

		output.append("High: ");
		if(mConfigBlock.high_t_alarm_status){
			output.append(temp_short_to_int(mConfigBlock.high_temp_alarm_config))
			.append(getResources().getStringArray(R.array.temp_scale_symbols)
						[mConfigBlock.temp_scale]);

		} else {
			output.append("Off");
		}
		output.append(", ");

		output.append("Low: ");
		if(mConfigBlock.low_t_alarm_status){
			output.append(temp_short_to_int(mConfigBlock.low_temp_alarm_config))
			.append(getResources().getStringArray(R.array.temp_scale_symbols)
						[mConfigBlock.temp_scale]);

		} else {
			output.append("Off");
		}

		return output.toString();
	}
	
	/*
	 * Converts stored temperature value to a whole number in the current scale
	 */
	int temp_short_to_int(short input_temp){

		int intValue;
		// A stored zero is returned as 0 instead of going through the formula, which would give
		// −40.
		if (input_temp != 0) {
			Double output_temp;
			// For example, 6500 gives 25.0 °C; in Fahrenheit this becomes 77.0, and Math.round
			// returns 77.
			output_temp = (input_temp - 4000) / 100.0;

			if (mConfigBlock.temp_scale == mGlobals.fahrenheit) {
				output_temp = output_temp * 1.8 + 32.0;
			}

			intValue = (int) Math.round(output_temp);
		} else {
			intValue = 0;
		}
		return intValue;
	}
	
	/*
	 * Converts stored alarm value to the matching value of the alarm option list
	 */
	double convert_temp_alarm_list(short input_temp){
		// The same conversion without the zero case, returned as a whole-number double. For
		// example, 6000 in Fahrenheit gives 68.0. Callers take intValue() to look up a spinner
		// position.
		Double output_temp;
		output_temp = (input_temp - 4000) / 100.0;

		if (mConfigBlock.temp_scale == mGlobals.fahrenheit) {
			output_temp = output_temp * 1.8 + 32.0;
		}

		return Math.round(output_temp);

	}

	/*
	 * Converts input temperature to correct range. If Fahrenheit is the temp scale, converts value to celsius for storing
	 */
	short temp_int_to_short(int input_temp){
		// Example: 76 °F gives (76 − 32) × 5 / 9 = 24.44 °C, stored as 6444 after truncation.
		// Converting 6444 back gives 75.99 °F, which rounds to 76.
		Double output_temp = (double) input_temp;
		if (mConfigBlock.temp_scale == mGlobals.fahrenheit) {
			output_temp = (output_temp - 32.0) * 5.0 / 9.0;
		}

		// The cast to short drops the fraction toward zero. The list ranges produce values from
		// 2000 to 10000.
		return (short) ((output_temp * 100) + 4000);
	}

	/**
	 * Humidity percent is stored in hundredths. For example, 55 becomes 5500.
	 */
	short humidity_int_to_short(int input_humidity){
		return (short) (input_humidity * 100);
	}

	int humidity_short_to_int(short input_humidity){
		// Integer division drops the remainder. For example, 5599 gives 55.
		return input_humidity / 100;
	}
	
	/*
	 * Finds the index of the current variable
	 */
	int find_current_position(int[] input, int value_to_look_for){
		// Returns the first matching index, or 0 when there is no match, so callers always get a
		// usable position.
		for(int i =0; i<input.length; i++){
			if(input[i] == value_to_look_for){
				return i;
			}
		}
		return 0;
	}

	

	/**
	 * Routes a row tap to its dialog by the row's label. A label not listed here does nothing.
	 */
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// These strings must match the labels used in build_list and set_setting exactly.
			String selected_item = adapter.get_setting_at_location(position);

			if(selected_item.equals("Logger Name")){
				show_logger_name_input();
			} else if(selected_item.equals("Sample Rate")){
				show_sample_rate_input();
			} else if(selected_item.equals("Temperature Scale")){  
				show_temp_scale_input();
			} else if(selected_item.equals("Temperature Alarms")){  
				show_temp_alarm_input();
			} else if(selected_item.equals("Humidity Alarms")){
				show_rh_alarm_input();

			} else if(selected_item.equals("Bluetooth Settings")){  
				show_bt_settings();
			} else if(selected_item.equals("LCD Settings")){
				show_lcd_settings();  
			} else if(selected_item.equals("Start Time")){  
				show_time_settings();
			} else if(selected_item.equals("Ch. 1 calibration")){  
				show_ch1_calibration_input();
			} else if(selected_item.equals("Ch. 2 calibration")){  
				show_ch2_calibration_input();
			} 

		}
	};
	
	/**
	 * Checks the settings and, if they pass, returns the serialized block to the caller and closes
	 * the screen.
	 */
	public void start_logger(View v)
	{
		
		boolean error_found = false;
		StringBuilder error_report = new StringBuilder();
		// Stored values are compared directly. This is valid because the stored form rises with
		// temperature in either scale. For example, low 6500 with high 6000 is reported as an
		// error.
		if(mConfigBlock.high_t_alarm_status == true && mConfigBlock.low_t_alarm_status == true){
			if(mConfigBlock.low_temp_alarm_config >= mConfigBlock.high_temp_alarm_config){
				error_report.append("\nLow temperature alarm value must be less than " +
						"high temperature alarm value\n");
				error_found = true;
			}	
		}
		if(mConfigBlock.high_h_alarm_status == true && mConfigBlock.low_h_alarm_status == true){
			if(mConfigBlock.low_humidity_alarm_config >= mConfigBlock.high_humidity_alarm_config){
				error_report.append("\nLow humidity alarm value must be less than " +
						"high humidity alarm value\n");
				error_found = true;
			}	
		}
		
		if(mConfigBlock.delayed_start_flag == delayedStart){
			// Integer division truncates. For example, a start 90,500 ms ahead gives 90 seconds.
			mConfigBlock.delayed_start_in_seconds = (int) ((delay_start_time - System.currentTimeMillis())/1000);
			
			//check if user's choice was actually in the past
			if(mConfigBlock.delayed_start_in_seconds < 0 ){
				mConfigBlock.delayed_start_flag = immediateStart;
				mConfigBlock.delayed_start_in_seconds = 0;
			}
		}
		
		// All collected messages appear in one long toast, and the screen stays open so the user
		// can correct them.
		if(!error_found){

		Intent returnIntent = new Intent();
			// The block goes back under the same "configBlock" key it arrived with.
			returnIntent.putExtra("configBlock",mConfigBlock.getConfigBlock()); 

			setResult(RESULT_OK,returnIntent);    
			finish();
		} else {
			Toast.makeText(this, error_report, Toast.LENGTH_LONG).show();
		}

	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	/**
	 * The caller gets RESULT_CANCELED with no configBlock extra, so edits made here are not
	 * returned.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent returnIntent = new Intent();

		setResult(RESULT_CANCELED,returnIntent);
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

	}
	
	/** 
	 * Code for calendar and time settings
	 */
	Calendar dateTime = Calendar.getInstance();



	/**
	 * Opens a date picker, preset from dateTime. Its listener then opens the time picker, so a
	 * delayed start needs both pickers completed in order.
	 */
	void show_calendar_setting(){
		CalendarDatePickerDialogFragment.OnDateSetListener dateSet = new CalendarDatePickerDialogFragment.OnDateSetListener() {

			@Override
			public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog,
								  int year, int month, int day) {
				dateTime.set(Calendar.YEAR, year);
				dateTime.set(Calendar.MONTH, month);
				dateTime.set(Calendar.DAY_OF_MONTH, day);

				FragmentManager fm = getSupportFragmentManager();
				// The time picker starts from dateTime's current hour and minute. Its result goes
				// to timeSet.
				RadialTimePickerDialogFragment.newInstance(timeSet, dateTime.get(Calendar.HOUR_OF_DAY),
								dateTime.get(Calendar.MINUTE), false).show(fm, null);
			}
		};

		FragmentManager fm = getSupportFragmentManager();
		CalendarDatePickerDialogFragment.newInstance(dateSet, dateTime.get(Calendar.YEAR),
						dateTime.get(Calendar.MONTH),
						dateTime.get(Calendar.DAY_OF_MONTH)).show(fm, null);
	}
	
	/**
	 * dateTime persists across picks, so each picker starts from the last chosen time.
	 */
	RadialTimePickerDialogFragment.OnTimeSetListener timeSet = new RadialTimePickerDialogFragment.OnTimeSetListener() {

		@Override
		public void onTimeSet(RadialTimePickerDialogFragment radialTimePickerDialog, int hours, int minutes) {
			dateTime.set(Calendar.HOUR_OF_DAY, hours);
			dateTime.set(Calendar.MINUTE, minutes);

			Date current_time = Calendar.getInstance().getTime();
			// A past time is replaced by now and the start falls back to immediate, with a toast.
			if (dateTime.getTime().before(current_time)) {
				dateTime.setTime(current_time);
				mConfigBlock.delayed_start_flag = immediateStart;
				adapter.set_setting("Start Time",
								getResources().getStringArray(R.array.time_options)[mConfigBlock.delayed_start_flag]);
				Toast.makeText(Logger_Setup.this,
								getString(R.string.pickedPastTime), Toast.LENGTH_SHORT).show();
			} else {
				// Seconds are fixed at 1. delay_start_time then holds the target that start_logger
				// converts to seconds.
				dateTime.set(Calendar.SECOND, 1);
				mConfigBlock.delayed_start_flag = delayedStart;
				delay_start_time = dateTime.getTimeInMillis();
				long timeDifference = delay_start_time - System.currentTimeMillis();
				// Caps the delay at 7 days, which is 604,800,000 ms and fits in an int. For
				// example, picking 10 days ahead stores now plus 7 days and shows a toast.
				if (timeDifference > 1000 * 60 * 60 * 24 * 7) {
					delay_start_time = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7;
					dateTime.setTimeInMillis(delay_start_time);
					Toast.makeText(Logger_Setup.this,
									getString(R.string.distantTime), Toast.LENGTH_SHORT).show();
				}
				// The row shows the chosen time, for example day, month name and 12-hour time, in
				// place of the option label.
				DateFormat dateFormat = new SimpleDateFormat("dd LLL h:mm a");
				adapter.set_setting("Start Time", dateFormat.format(dateTime.getTime()));
			}
		}
	};
}

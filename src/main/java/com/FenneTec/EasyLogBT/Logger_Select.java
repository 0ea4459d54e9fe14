/*
 * Lists the phone's Bluetooth data loggers on one page and the saved data files on a second page,
 * joined by a tab bar. onCreate builds the pager, registers the Bluetooth receiver and wires both
 * lists, and onResume rebuilds both lists on every return to the screen. Paired loggers are added
 * first, then discovery adds nearby ones through mReceiver, which also drives the scan button's
 * progress. The file list is built on a background task that fills shared name/date lists, which
 * onPostExecute then hands to the list adapter. Tapping a connectable logger runs connect_BT,
 * which opens Logger_Connected once connected.
 */
package com.FenneTec.EasyLogBT;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.FenneTec.EasyLogBT.Adapters.FileListArrayAdapter;
import com.FenneTec.EasyLogBT.Adapters.LoggerListArrayAdapter;
import org.apache.commons.lang3.time.FastDateFormat;
import com.crashlytics.android.Crashlytics;
import com.dd.processbutton.iml.ActionProcessButton;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

public class Logger_Select extends BaseActivity {
	
	//UI elements for the device list
	private ListView deviceListview;
	private LoggerListArrayAdapter adapter;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Set by the click and long-click handlers before the connect task or the unpair dialog reads
	 * it, so it always holds the last device picked.
	 */
	private BluetoothDevice connect_to_device;
	ActionProcessButton scanButton;
	private static final int REQUEST_ENABLE_BT = 2;
	TabLayout tabLayout;
	/**
	 * Adapter size when the current discovery started; compared when it ends to tell new loggers
	 * from ones already listed.
	 */
	int prevAdapterSize;
	Button help;
	/**
	 * Held so onBackPressed can cancel a file scan still running.
	 */
	AsyncTask buildFileList;
	/**
	 * Reset on each discovery start and set whenever a broadcast yields a logger, so the finish
	 * handler knows whether anything was seen.
	 */
	boolean loggerFound; 
	
	//UI elements for the file list
	private static ListView stored_files_listview;
	private TextView saved_files_directory_textview;
	/**
	 * Base names (without ".txt") in the same order as file_names, so a row position in the file
	 * list is also an index here when opening or deleting.
	 */
	private ArrayList<String> mFileList;
	private File mPath;
	
	private ArrayList<String> file_names = new ArrayList<String>();
	private ArrayList<String> file_dates = new ArrayList<String>();
	
	/**
	 * Captured in onCreateOptionsMenu; the tab listener uses it to show the sort group only on the
	 * Devices tab.
	 */
	private Menu optionsMenu;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		super.onCreateDrawer(R.layout.activity_logger_select);
    	
		// startupRoutine returns true when setup reported an error, so the screen closes before
		// any view is wired.
		if (startupRoutine()) { finish(); return; }
		
		// The pager goes first because it attaches the device and file layouts that the later
		// setup steps look up.
		setupViewPager();
		
		setupBluetooth();
		setupFileList();
		
		help = (Button) findViewById(R.id.helpButton);
		help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelp();				
			}
			
		});
		
		//if its the first time the app was run, open help
		if (mGlobals.prefs.getBoolean(mGlobals.HOME_SCREEN_TUTORIAL, true)) { 
			help.performClick(); 
			mGlobals.prefs.edit().putBoolean(mGlobals.HOME_SCREEN_TUTORIAL, false).commit();
		}
    }
    
    /**
     * Returns true when the startup routine reported an error, after showing that error text as a
     * toast; an empty report means success.
     */
    boolean startupRoutine() {
		//This will initialize crash logging
		Fabric.with(this, new Crashlytics());
    	
		//Initialize global variables and create folder if it doesn't exist yet
		String errorReport = mGlobals.startup_routine();
		if (!errorReport.equals("")) { Toast.makeText(this, errorReport, Toast.LENGTH_LONG).show(); return true; }
		
		return false;
    }
    
    void setupBluetooth() {
		// Register for broadcasts when finished searching for devices
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		
		//set up the ListView onClickListener
		deviceListview = (ListView) findViewById(R.id.deviceListview);
		deviceListview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	// clickTimerOK gates repeated taps.
            	if (!mGlobals.clickTimerOK()) return;
				// A connectable row is only acted on while no connection is active or in progress;
				// a row that is not connectable starts a discovery instead so the device can be
				// picked up once it is awake.
				if (adapter.isConnectable(position)) {
            		if (mGlobals.getState() == Globals.STATE_NONE) {
            			connect_to_device = mGlobals.mBluetoothAdapter.getRemoteDevice(adapter.get_selected_device_address(position));
        				// On Honeycomb and later the task uses the thread pool so it is not queued
        				// behind a file scan running on the default serial executor.
        				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        					new connect_BT().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        				} else {
        					new connect_BT().execute();
        				}
            		}
            	} else {
            		if (!mGlobals.mBluetoothAdapter.isDiscovering()) {
            			do_discovery(); 
            			Toast.makeText(Logger_Select.this, "This device is not in range or wireless connectivity is turned off. " +
                		"Press the button on the device to enable it", Toast.LENGTH_LONG).show();
                	}
            	}
			}
		});
		
		deviceListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				// Unpairing is offered only for paired entries, not for devices seen only by
				// discovery.
				if (!adapter.loggerlist.get(position).isANewDevice) {
					connect_to_device = mGlobals.mBluetoothAdapter.getRemoteDevice(adapter.get_selected_device_address(position));
					final AlertDialog dialog = mGlobals.newYesNoDialog(Logger_Select.this, "Do you wish to unpair with this device? No data will be lost.");
					Button YESbutton = (Button) dialog.findViewById(R.id.YESbutton);
					YESbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Discovery is stopped before removing the bond, then the list is
							// rebuilt from the remaining bonded devices.
							if (mGlobals.mBluetoothAdapter.isDiscovering()) { end_discovery(); }
							unpairDevice(connect_to_device);
		        			build_device_list();
		        			dialog.dismiss();
						}
					});
				}
				return true;
			}
		});
        
        //set up the scan Button onClickListener
        scanButton = (ActionProcessButton) findViewById(R.id.scanButton);
        // Endless mode shows a running animation while progress sits between 0 and 100; the
        // receiver sets 50, 100, -1 and 0 to switch between idle, busy, done and failed looks.
        scanButton.setMode(ActionProcessButton.Mode.ENDLESS);
        scanButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if (!mGlobals.clickTimerOK()) return;
        		// do_discovery toggles, so a tap while scanning stops the scan.
        		do_discovery();
        	}
        });
        
    }
    
    void setupViewPager() {
    	//set up PagerAdapter
		final ViewPager mViewPager = (ViewPager) findViewById(R.id.mPager);
		// Keeps both pages alive so their views are never dropped when switching tabs.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter( new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				int resId = 0;
				switch (position) {
				case 0:
					resId = R.id.deviceLayout;
					break;
				case 1:
					resId = R.id.fileListLayout;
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
				return view == object;
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return position == 0 ? "Devices" : "Previous Data";
			}
		});
		
		//set up TabLayout
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setVisibility(View.VISIBLE);
		tabLayout.setupWithViewPager(mViewPager);
		// The sort menu group only applies to the device list, so it is hidden on the file tab;
		// this needs optionsMenu to have been created first.
		tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);
				if (tab.getPosition() == 0) { optionsMenu.setGroupVisible(R.id.sort, true); }
				else { optionsMenu.setGroupVisible(R.id.sort, false); }
			}
		});
    }
    
    void setupFileList() {
    	saved_files_directory_textview = (TextView) findViewById(R.id.saved_file_directory_text);
		stored_files_listview = (ListView) findViewById(R.id.saved_files);

		stored_files_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent,final View view,int position, long id) {

				// Rebuilds the full path from the current folder and the base name at the same
				// position, since the list rows show only the trimmed name.
				final String chosen_file = mGlobals.ChosenDirectory + "/" + mFileList.get(position) + ".txt";
				if (chosen_file.length() > 0) {
					Intent i = new Intent(Logger_Select.this, View_Data.class);
					i.putExtra("filename", chosen_file);
					startActivity(i);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				} else {
					Toast.makeText(Logger_Select.this, "Could not open file",
							Toast.LENGTH_LONG).show();
				}
			
			}

		});
		// Set here for the first scan; build_file_list refreshes it before each rescan.
		mPath = new File(mGlobals.ChosenDirectory);
		
		//Support different selection methods for different API levels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			//Contextual action bar is available from Honeycomb (API Level 11)
			stored_files_listview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			stored_files_listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position,long id, boolean checked) {
					// The action mode title shows the running count of checked rows.
					mode.setTitle(stored_files_listview.getCheckedItemCount() + " selected items");
					
				}
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
					boolean ret = true;
					switch (item.getItemId()) {
					case R.id.action_select_all:
						boolean checkState = true;
						// Select all acts as a toggle: if every row is already checked, it
						// unchecks them all instead.
						if (stored_files_listview.getCheckedItemCount() == stored_files_listview.getCount()) { checkState = false; }
						for (int i = 0; i < stored_files_listview.getCount(); i++) {
							stored_files_listview.setItemChecked(i, checkState);
						}
						break;
					case R.id.action_delete:
						final AlertDialog dialog = mGlobals.newYesNoDialog(Logger_Select.this, getResources().getString(R.string.deleteNotificationsPrompt));
						Button YESbutton = (Button) dialog.findViewById(R.id.YESbutton);
						YESbutton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The array can hold positions that were checked and then
								// unchecked, so only entries whose value is true are deleted.
								SparseBooleanArray checked = stored_files_listview.getCheckedItemPositions();
						        for (int i = 0; i < checked.size(); i++)
						            if (checked.valueAt(i)) {
						            	String chosen_file = mGlobals.ChosenDirectory + "/" + mFileList.get(checked.keyAt(i)) + ".txt"; 
						            	File notificationFile = new File(chosen_file);
						            	notificationFile.delete();
						            }
						        // The list is rescanned after deleting and the action mode is
						        // closed so stale selections are not kept.
						        build_file_list();
						        dialog.dismiss();
						        mode.finish();
							}
						});
						break;
					default:
						ret = false;
						break;
					}
					return ret;
				}
			
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.context_menu, menu);
					return true;
				}
		
				@Override
				public void onDestroyActionMode(ActionMode mode) {	
				}
		
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returning false tells the framework the action menu was not changed.
					return false;
				}});
		} else {
			//On older Android version, CABs don't exist so we do it the old fashioned way where every long click deletes that file.
			stored_files_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent,final View view,int position, long id) {

					// The path is fixed when the dialog opens, so the confirm button deletes the
					// file that was long-pressed.
					final String chosen_file = mGlobals.ChosenDirectory + "/" + mFileList.get(position) + ".txt"; 
					
					final AlertDialog dialog = mGlobals.newYesNoDialog(Logger_Select.this, "Are you sure you want to delete this file?");
					Button YESbutton = (Button) dialog.findViewById(R.id.YESbutton);
					YESbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							File file = new File(chosen_file);
							file.delete();
							Toast.makeText(getApplicationContext(), "File deleted from memory", Toast.LENGTH_LONG).show();
							build_file_list();
							dialog.dismiss();	
						}
					});
					return true;
				}
			});
		}
    }
    
    /**
     * Starts a new background scan each time; the task replaces file_names, file_dates and
     * mFileList and then resets the list adapter.
     */
    void build_file_list() {
    	// The folder may have been changed in the settings since this screen was created.
    	mPath = new File(mGlobals.ChosenDirectory);
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		buildFileList = new buildFileList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	else buildFileList = new buildFileList().execute();
    }
    
    /**
     * Counts newline bytes in 1024-byte chunks. A non-empty file with no newline counts as 1 line
     * and an empty file as 0; for example "a\nb" has one newline and returns 1, and "abc" also
     * returns 1.
     */
    public int line_count(String filename) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            boolean empty = true;
            int readChars = 0;
            while ((readChars = is.read(c)) != -1) {
                empty = false;
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
            return (count == 0 && !empty) ? 1 : count;
        } finally {
            is.close();
        }
    }
    
    /**
     * Runs the directory scan off the UI thread; doInBackground fills the shared name and date
     * lists and onPostExecute uses them on the UI thread.
     */
    private class buildFileList extends AsyncTask<Void, Void, String> {

    	protected void onPreExecute() {
    		
    	}

    	@Override
    	protected String doInBackground(Void... params) {

    		String error = "";
    		// Fresh lists are made on every run so entries from an earlier scan never carry over.
    		file_names = new ArrayList<String>();
    		file_dates = new ArrayList<String>();
    		//loop through all the files
    		File[] files = mPath.listFiles(); 
    		DateFormat input_Format = new SimpleDateFormat("yyyy-MM-dd HH_mm");
    		FastDateFormat output_format = FastDateFormat.getInstance("dd MMM yyyy hh:mm a");
    		if (files != null && files.length> 0) {

    			//sort by newest date first
		        Arrays.sort(files, new Comparator<File>() {
		            public int compare(File o1, File o2) {

		                if (o1.lastModified() > o2.lastModified()) {
		                    return -1;
		                } else if (o1.lastModified() < o2.lastModified()) {
		                    return 1;
		                } else {
		                    return 0;
		                }
		            }

		        });
    			
    			mFileList = new ArrayList<String>();
    			for (int i = 0; i < files.length; i++) {
    				String current_filename = files[i].getName();
    				// Only names of at least 24 characters containing ".txt" are kept, which makes
    				// the fixed-offset slicing below stay in range.
    				if (current_filename.length() >= 24 && current_filename.contains(".txt")) {
    					// The piece before the first ".txt" becomes the base name.
    					String[] splitter = current_filename.split("\\.txt");
    					mFileList.add(splitter[0]);
    					String current_file = splitter[0];
    					// The base name is read by fixed offsets from its end: the last 20
    					// characters are dropped for the display name, and characters from 19 to 3
    					// before the end form the 16-character "yyyy-MM-dd HH_mm" stamp. For a
    					// 30-character base, the name is characters 0 to 9 and the stamp is
    					// characters 11 to 26.
    					file_names.add(current_file.substring(0, current_file.length() - 20));
    					String date_string = current_file.substring(current_file.length() - 19, current_file.length() - 3);
    					try {
							// On a parse failure the raw 16-character slice is shown as it was
							// cut.
							date_string = output_format.format(input_Format.parse(date_string));
						} catch (ParseException e) {
							e.printStackTrace();
						}
    					//count number of lines in this file;
		    			long number_of_readings = mGlobals.prefs.getLong(current_filename, 0);
		    			if (number_of_readings == 0) {
                            //This is an old file that may not have had the number of samples stored in the sharedPreference
                            try {
                                // One line is subtracted from the line count; the result is
                                // written back so the file is not read again on later scans.
                                number_of_readings = line_count(files[i].getAbsolutePath()) - 1;
	                            mGlobals.prefs.edit().putLong(current_filename, number_of_readings).apply();
	                        } catch (IOException e) {
		                        e.printStackTrace();
	                        }
                        }
                        if (number_of_readings >= 1000) {
		    				// Rounded to the nearest thousand. For example, 1999 readings show as
		    				// "2k samples".
		    				file_dates.add(date_string + "\n" + Math.round((number_of_readings / 1000.0)) + "k samples");
		    			} else {
		    				// Counts below 1000 are shown as they are, such as "999 samples".
		    				file_dates.add(date_string + "\n" + (Math.round(number_of_readings)) + " samples");
		    			}

    				}

    			}
    		}
    		return error;
    	}

    	protected void onPostExecute(String error) {
    		//do error checking
    		if (!error.equals("")) { Toast.makeText(Logger_Select.this, error, Toast.LENGTH_LONG).show(); }
    		// Shows the folder that was scanned, which may differ from the startup folder after a
    		// settings change.
    		saved_files_directory_textview.setText(mPath.getAbsolutePath());
    		// Rows come from file_names and file_dates in the same order as mFileList, so list
    		// positions map back to file paths.
    		stored_files_listview.setAdapter(new FileListArrayAdapter(Logger_Select.this, file_names.toArray(new String[file_names.size()]), file_dates.toArray(new String[file_dates.size()])));
    	}

    }
    
    /**
     * Replaces the adapter with an empty one and adds every bonded device that passes the logger
     * check, with a signal value of 0 since none was measured.
     */
    void build_device_list() {
    	deviceListview.invalidate();
    	adapter = new LoggerListArrayAdapter(this, new ArrayList<>());
    	deviceListview.setAdapter(adapter);

    	//Query the already paired devices
		Set<BluetoothDevice> pairedDevices = mGlobals.mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			check_if_valid_logger(device, 0);
		}
		// Discovery starts automatically only when at least one paired logger is listed; otherwise
		// the user starts it with the scan button.
		if (adapter.getSize() > 0) {
			adapter.sort_entries();
			do_discovery();
		}
    }
    
    /**
     * Acts as a toggle: it asks to turn Bluetooth on when it is off, cancels a running discovery,
     * and otherwise starts one. The enabled check uses the field set in onResume, while the
     * discovery calls use the shared mGlobals adapter.
     */
    void do_discovery() {
    	if (!mBluetoothAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
	    	if (mGlobals.mBluetoothAdapter.isDiscovering()) {
	            end_discovery();
	        } else {
	            mGlobals.mBluetoothAdapter.startDiscovery();
	        }
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The request code is not checked, so any result from a started activity is handled here;
    	// OK runs do_discovery again now that Bluetooth is on.
    	if (resultCode == Activity.RESULT_CANCELED) {
    		Toast.makeText(this, "This application requires bluetooth to be turned on", Toast.LENGTH_LONG).show();
    	} else if (resultCode == Activity.RESULT_OK) {
    		do_discovery();
    	}
    }
    
    /**
     * Adds the device to the list and returns true only when its class string is one of the two
     * logger values; a null class becomes "null" and fails. Bonded loggers use the name and serial
     * stored under their address, and others are added as new devices with their broadcast name.
     */
    boolean check_if_valid_logger(BluetoothDevice device, int RSSI_Value) {
    	boolean isLogger = false;
		String btClass = String.valueOf(device.getBluetoothClass());
		//eb70 and eb71 are the bluetooth classes of the loggers
		if (btClass.equals("eb70") || btClass.equals("eb71")) { isLogger = true; }
		boolean isValid = false;
		if (isLogger) {
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				// The stored value is "name;serial". The default ";" splits into an empty array,
				// so the broadcast name and a blank serial are used. For "Freezer;A17" the row
				// shows "Freezer" and "SN: A17", and a stored serial of "null" leaves the serial
				// blank.
				String[] splitter = mGlobals.prefs.getString(device.getAddress(), ";").split(";");
				String device_name;
				if (splitter.length > 0 && !splitter[0].equals("")) { device_name = splitter[0]; }
				else { device_name = device.getName(); }
				String device_serial_number;
				if (splitter.length > 1 && !splitter[1].equals("null")) { device_serial_number = "SN: " + splitter[1]; } 
				else { device_serial_number = ""; }
				adapter.add_another(remove_newline_chars(device_name), device_serial_number, device.getAddress(), RSSI_Value, false); }
			else {
				adapter.add_another(remove_newline_chars(device.getName()), "", device.getAddress(), RSSI_Value, true);
			}
			isValid = true;
		}
		return isValid;
    }
    
    String remove_newline_chars(String input) {
		// A name the radio has not resolved yet is null, and stays null.
		return (input == null) ? null : input.replace("\n", "").replace("\r", "");
    }
    
    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is found and called by reflection, and any failure is swallowed, so a
            // failed unpair leaves the device paired with no message shown.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) { }
    }
    
    /**
     * The BroadcastReceiver that listens for discovered devices and adds any loggers to the list
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The signal value defaults to 0 when the extra is absent and is negated, so a typical
            // negative dBm reading is stored as a positive number.
            int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
            rssi*=-1;
            
            // Name changes go through the same check, so a device first found without a name can
            // update its entry once the name arrives.
            if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            	if (check_if_valid_logger(device, rssi)) { Log.i("EZBT", "Found a logger"); loggerFound = true; }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            	// The size is recorded at the start so the finish handler can tell whether
            	// discovery added any rows.
            	prevAdapterSize = adapter.getSize();
            	loggerFound = false;
            	Log.i("EZBT", "Looking for loggers");
            	adapter.started_searching();
            	scanButton.setProgress(50);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				adapter.finished_searching();
				// No rows, or no logger seen during this scan, shows the error state for 4
				// seconds.
				if (adapter.getSize() == 0 || !loggerFound) { 
					scanButton.setProgress(-1); 
					buttonHandler.postDelayed(changeButton, 4000);
				}
				else {
					// Loggers were seen but the row count did not change, so only already-listed
					// devices answered; this shows the done state for 2 seconds. If new rows were
					// added, the button goes straight back to idle.
					if (adapter.getSize() == prevAdapterSize) {
						scanButton.setProgress(100);
						buttonHandler.postDelayed(changeButton, 2000);
					} else { 
						scanButton.setProgress(0);
					}
				}
            }
        }
    };
    
    @Override
    public synchronized void onResume() {
    	super.onResume();
    	// Both lists are rebuilt on every resume, so files and pairings changed elsewhere show up
    	// here.
    	build_file_list();
    	//Get the BluetoothAdapter Class
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available. This phone cannot run this application", Toast.LENGTH_LONG).show();
        } else {
            // Clears notification id 0 when returning to this screen.
            if (mGlobals.mNotificationManager != null) { mGlobals.mNotificationManager.cancel(0); }
            build_device_list();
        }
    }

	/**
	 * Both a null adapter and IllegalArgumentException are tolerated so this can be called from
	 * any lifecycle method.
	 */
	void end_discovery() {
		try {
			if (mGlobals.mBluetoothAdapter != null)
    			if (mGlobals.mBluetoothAdapter.isDiscovering()) mGlobals.mBluetoothAdapter.cancelDiscovery();
		} catch (IllegalArgumentException e) {}
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	end_discovery();
        unregister_broadcast_receiver();
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
     * which is ignored so onBackPressed and onDestroy can both call this.
     */
    void unregister_broadcast_receiver() {
        try {
			this.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	optionsMenu = menu;
		getMenuInflater().inflate(R.menu.logger_select, menu);
		//Make sure that the bluetooth services are running
		if (mGlobals != null && mGlobals.getState() == Globals.STATE_NONE) { mGlobals.start(); }
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
	    switch (item.getItemId()) {
	    case R.id.action_sort:
        	if (mGlobals.clickTimerOK()) {
        		adapter.sort_entries();
        	}
	         break;
	     default:
	    	 ret = super.onOptionsItemSelected(item);
	     }
	     return ret;
	}
    /**
     * Opens the drawer, then shows a non-cancelable three-page help dialog whose only exit is the
     * button on its last page.
     */
    void showHelp() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View helpScreen = inflater.inflate(R.layout.menu_logger_select_help, null);
		final ViewFlipper mViewFlipper = (ViewFlipper) helpScreen.findViewById(R.id.mViewFlipper);
		final Button nextButton = (Button) helpScreen.findViewById(R.id.nextButton);
		final ImageView tapGesture = (ImageView) helpScreen.findViewById(R.id.tapGesture);
		final ImageView LCD = (ImageView) helpScreen.findViewById(R.id.LCD);
		
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setView(helpScreen, 0, 0, 0, 0);
		dialog.show();
		
		// The tap hint fades in after 1 second, then 2 seconds later fades out while the LCD image
		// fades in.
		tapGesture.postDelayed(new Runnable() {
			public void run() {
				Animation fader = AnimationUtils.loadAnimation(Logger_Select.this, R.anim.fadein);
				fader.setFillAfter(true);
				tapGesture.startAnimation(fader);
				tapGesture.postDelayed(new Runnable() {
					public void run() {
						Animation fader = AnimationUtils.loadAnimation(Logger_Select.this, R.anim.fadeout);
						fader.setFillAfter(true);
						tapGesture.startAnimation(fader);
						
						Animation fader2 = AnimationUtils.loadAnimation(Logger_Select.this, R.anim.fadein);
						fader2.setFillAfter(true);
						LCD.startAnimation(fader2);						
					}
				}, 2000);
			}
		}, 1000);
		
		// Discovery is stopped while the first page is read; the next button restarts it when
		// moving to the second page.
		end_discovery();
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Page 0 starts discovery and advances, page 1 advances and relabels the button
				// "Close", and page 2 dismisses the dialog.
				switch(mViewFlipper.getDisplayedChild()) {
				case 0:
					do_discovery();
					mViewFlipper.showNext();
					break;
				case 1:
					mViewFlipper.showNext();
					nextButton.setText("Close");
					break;
				case 2:
					dialog.dismiss();
					break;
				}
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		// Leaving the screen stops discovery, removes the receiver, cancels any file scan and
		// stops the shared Bluetooth service.
		super.onBackPressed();
		end_discovery();
		unregister_broadcast_receiver();
		if (buildFileList != null) { buildFileList.cancel(true); }
		if (mGlobals != null) { mGlobals.stop(); }
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Discovery is stopped whenever the screen loses focus, including when a connection screen
		// opens.
		end_discovery();
	}
	
	/**
	 * Shows a blocking progress dialog, asks the shared service to connect to connect_to_device,
	 * waits in the background while the state reads connecting, and then either opens the
	 * connected screen or shows a retry toast.
	 */
	private class connect_BT extends AsyncTask<Void, String, Void> {	
		private final ProgressDialog Dialog = new ProgressDialog(Logger_Select.this);
		
		@Override
        protected void  onPreExecute() {
			System.out.println("++Starting connect BT task");
			// Discovery is stopped before connecting, since a running discovery slows Bluetooth
			// connections.
			if (mGlobals.mBluetoothAdapter.isDiscovering()) {
	        	end_discovery();
	        }
			Dialog.setMessage("Waking up logger...\n(Default password: 1234)"); 
			Dialog.setCancelable(false);
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			SystemClock.sleep(1000);
			mGlobals.connect(connect_to_device);
			System.out.println("before waiting for the connection to go through");
			// This loop spins with no sleep until the shared state leaves STATE_CONNECTING, and
			// onPostExecute then reads whatever state it ended in.
			while (mGlobals.getState() == Globals.STATE_CONNECTING) { }
			return null;
		}
		
		@Override
        protected void onProgressUpdate(String... msg) {
            Dialog.setMessage(msg[0]);
        }
		
		@Override
		protected void onPostExecute(Void unused) {
			if (mGlobals.getState() == Globals.STATE_CONNECTED) {
				Intent i = new Intent(Logger_Select.this, Logger_Connected.class);
            	startActivity(i);
            	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
			else {
				Toast toast = Toast.makeText(Logger_Select.this, "Could not connect. If this persists, please press the button on the logger one time", Toast.LENGTH_SHORT);
				toast.show();
			}
			// The dialog is dismissed on both the success and failure paths.
			Dialog.dismiss();
		}
	}
	
    /**
     * Created on the UI thread, so delayed resets of the scan button run on that thread.
     */
    private final Handler buttonHandler = new Handler();
    private final Runnable changeButton = new Runnable() {
    	public void run() {
    		// Returns the scan button to its idle look after the 2- or 4-second delay set when
    		// discovery ends.
    		scanButton.setProgress(0);
    	}
    };
}

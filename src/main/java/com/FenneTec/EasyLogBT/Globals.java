package com.FenneTec.EasyLogBT;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The application: settings, the save folder, the dialogs every screen shares and the Bluetooth
 * link to one logger.
 */
public class Globals extends Application {

	public static final int fahrenheit = ConfigBlock.fahrenheit;

	// Preference keys
	public static final String KEY_TEMP_SETTING = "temp_setting";	// int: 0 Celsius, 1 Fahrenheit, 2 the logger's previous setting
	public static final String KEY_EMAIL_SETTING = "email_setting";
	public static final String KEY_DIRECTORY_SELECTED = "directory_selected";
	public static final String KEY_IS_POWER_USER = "is_power_user";
	public static final String HOME_SCREEN_TUTORIAL = "home_screen_tutorial";
	public static final String FIRST_TIME_HELP = "first_time_help";
	public static final String FIRST_TIME_LOGGER_CONNECTED_HELP = "first_time_logger_connected_help";
	public static final String FIRST_TIME_VIEW_GRAPH_HELP = "first_time_view_graph_help";

	// Connection states, as the screens test them
	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final long CLICK_INTERVAL = 1000;

	public SharedPreferences prefs;
	public String default_directory;
	public String ChosenDirectory;

	public BluetoothAdapter mBluetoothAdapter;
	public NotificationManager mNotificationManager;
	/**
	 * The address of the logger last connected to; the live screen stores "name;serial" under it.
	 */
	public String Connected_Device_Address = "";
	/**
	 * Readings the logger sends per download chunk.
	 */
	public int chunk_size = 1000;
	/**
	 * Every byte the logger sends lands here. Volatile so the screens' wait loops see the reader
	 * thread's bytes.
	 */
	public volatile ByteBuffer incoming_data = ByteBuffer.allocate(8 * chunk_size);

	private volatile int mState = STATE_NONE;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private long last_click = -CLICK_INTERVAL;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		default_directory = new File(Environment.getExternalStorageDirectory(), "DataLogger").getAbsolutePath();
		ChosenDirectory = prefs.getString(KEY_DIRECTORY_SELECTED, default_directory);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Initialize global variables and create folder if it doesn't exist yet. Returns "" on
	 * success, else what failed.
	 */
	public String startup_routine() {
		ChosenDirectory = prefs.getString(KEY_DIRECTORY_SELECTED, default_directory);
		File folder = new File(ChosenDirectory);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return "Could not create the folder " + ChosenDirectory;
		}
		return "";
	}

	public void change_filesave_directory(String directory) {
		prefs.edit().putString(KEY_DIRECTORY_SELECTED, directory).commit();
		ChosenDirectory = directory;
	}

	/**
	 * False for a tap that comes less than a second after the last accepted one.
	 */
	public boolean clickTimerOK() {
		long now = SystemClock.elapsedRealtime();
		if (now - last_click < CLICK_INTERVAL) return false;
		last_click = now;
		return true;
	}

	// ---------------------------------------------------------------------
	// Dialogs. Each is shown before it is returned, so callers can look up its views.
	// ---------------------------------------------------------------------

	private AlertDialog show_dialog(Context context, View layout) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
		return dialog;
	}

	/**
	 * Shows the text in the given layout, whose close button dismisses the dialog.
	 */
	private AlertDialog text_dialog(Context context, int layout_id, String text, int close_button_id) {
		View layout = LayoutInflater.from(context).inflate(layout_id, null);
		((TextView) layout.findViewById(R.id.dialogText)).setText(text);
		final AlertDialog dialog = show_dialog(context, layout);
		((Button) layout.findViewById(close_button_id)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Callers wire the YESbutton; No only closes the dialog.
	 */
	public AlertDialog newYesNoDialog(Context context, String message) {
		return text_dialog(context, R.layout.dialog_yes_no, message, R.id.NObutton);
	}

	/**
	 * Lists the options with the selected one checked; callers wire option_listview's clicks and
	 * may show headerIcon.
	 */
	public AlertDialog newOptionListview(Context context, String[] options, int selected) {
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_option_listview, null);
		ListView option_listview = (ListView) layout.findViewById(R.id.option_listview);
		option_listview.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, options));
		option_listview.setItemChecked(selected, true);
		return show_dialog(context, layout);
	}

	public void newHelpMenu(Context context, String help_text) {
		text_dialog(context, R.layout.dialog_help, help_text, R.id.closeButton);
	}

	// ---------------------------------------------------------------------
	// Bluetooth link: 0 none, 2 connecting, 3 connected
	// ---------------------------------------------------------------------

	public int getState() {
		return mState;
	}

	/**
	 * Makes sure the service is ready for a new connection: nothing is left open and the state is
	 * 0.
	 */
	public void start() {
		stop();
	}

	/**
	 * Opens an RFCOMM serial-port link in a thread, which then reads every byte the logger sends
	 * into incoming_data until the link drops.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		Connected_Device_Address = device.getAddress();
		mState = STATE_CONNECTING;
		new Thread(new Runnable() {
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					synchronized (Globals.this) { mSocket = socket; }
					mBluetoothAdapter.cancelDiscovery();
					socket.connect();
					InputStream in = socket.getInputStream();
					synchronized (Globals.this) {
						if (mSocket != socket) return;	// stopped while connecting
						mOutStream = socket.getOutputStream();
						mState = STATE_CONNECTED;
					}
					byte[] buffer = new byte[1024];
					int bytes;
					while ((bytes = in.read(buffer)) != -1) {
						ByteBuffer data = incoming_data;
						data.put(buffer, 0, Math.min(bytes, data.remaining()));
					}
				} catch (IOException e) {
					// the link failed or was closed
				}
				connection_ended(socket);
			}
		}, "BluetoothLink").start();
	}

	private synchronized void connection_ended(BluetoothSocket socket) {
		if (socket == mSocket) stop();	// an older link that was already replaced is left alone
	}

	public void write(byte[] out) {
		OutputStream stream = mOutStream;
		if (stream == null) return;
		try {
			stream.write(out);
			stream.flush();
		} catch (IOException e) {
			stop();
		}
	}

	/**
	 * Closes the link, and the state goes back to 0.
	 */
	public synchronized void stop() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
			mSocket = null;
		}
		mOutStream = null;
		mState = STATE_NONE;
	}
}

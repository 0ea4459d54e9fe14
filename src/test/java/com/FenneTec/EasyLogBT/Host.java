package com.FenneTec.EasyLogBT;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.drawable.DrawableInflater;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.graphics.drawable.AnimationScaleListDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.DataLoggerStandIn;

/**
 * Plays the phone's part under Robolectric: storage mounted, Bluetooth permissions granted, loggers
 * paired or in range, and the main looper run while the app's background threads work.
 */
class Host {
	static final int LOGGER_CLASS = 0xeb70;
	private static final List<BluetoothDevice> known = new ArrayList<>();
	/** The radio's list of paired devices: those known here that are still bonded. */
	private static final Set<BluetoothDevice> bonded = new AbstractSet<BluetoothDevice>() {
		public Iterator<BluetoothDevice> iterator() {
			return known.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).iterator();
		}

		public int size() {
			return (int) known.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).count();
		}
	};

	static Globals globals() {
		// Android's Resources load the drawable classes that framework XML names (the progress
		// spinner's) from the system class loader, which here holds the compile-time copy of
		// Android's classes: hand the inflater the sandbox's class instead.
		Map<String, Constructor<?>> drawables = ReflectionHelpers.getStaticField(DrawableInflater.class, "CONSTRUCTOR_MAP");
		try {
			drawables.put(AnimationScaleListDrawable.class.getName(), AnimationScaleListDrawable.class.getConstructor());
		} catch (NoSuchMethodException e) {
			throw new AssertionError(e);
		}
		Globals globals = (Globals) RuntimeEnvironment.getApplication();
		shadowOf(globals).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		known.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		return globals;
	}

	static BluetoothDevice device(String name, String address, int bluetoothClass, boolean paired) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(bluetoothClass));
		shadowOf(device).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		shadowOf(device).setCreatedBond(paired);
		known.add(device);
		return device;
	}

	/** Pairs a logger whose socket streams are joined to a stand-in. */
	static DataLoggerStandIn pairLogger(String name, String address, String serial) throws Exception {
		BluetoothDevice device = device(name, address, LOGGER_CLASS, true);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		DataLoggerStandIn logger = new DataLoggerStandIn(name, serial, ((Globals) RuntimeEnvironment.getApplication()).chunk_size);
		logger.connect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		return logger;
	}

	/** The radio's broadcasts of one discovery that finds the given devices with their RSSI. */
	static void discover(Object... devicesAndRssi) {
		Globals globals = (Globals) RuntimeEnvironment.getApplication();
		globals.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (int i = 0; i < devicesAndRssi.length; i += 2) {
			globals.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice) devicesAndRssi[i])
					.putExtra(BluetoothDevice.EXTRA_RSSI, (short) (int) devicesAndRssi[i + 1]));
			// A scan hears devices over seconds, so the list is laid out between them.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		globals.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A data file as the download writes it: "<name> yyyy-MM-dd HH_mm_ss.txt", a header line with a
	 * high temperature alarm of 30 and a low humidity alarm of 20, then one row a reading of
	 * temperature and humidity, from the start time on at the given rate.
	 */
	static File writeDataFile(String folder, String name, String start, int rateSeconds, double[][] readings) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar time = Calendar.getInstance();
		time.setTime(format.parse(start));
		File file = new File(folder, name + " " + new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(time.getTime()) + ".txt");
		StringBuilder text = new StringBuilder(name + ",Time,Celsius(°C),High Alarm,Humidity(%RH),Low Alarm RH,Dew Point(°C)\r\n");
		for (int i = 0; i < readings.length; i++) {
			text.append(i + 1).append(',').append(format.format(time.getTime())).append(',').append(readings[i][0]).append(",30,")
					.append(readings[i][1]).append(",20,").append(readings[i][0] - 10).append("\r\n");
			time.add(Calendar.SECOND, rateSeconds);
		}
		Files.write(file.toPath(), text.toString().getBytes("Cp1252"));
		return file;
	}

	/** Runs the main looper until done is true, for at most 10 seconds. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		runUntil(done, Duration.ZERO);
	}

	/** The same, moving the app's clock on by step each time, for timeouts. */
	static void runUntil(BooleanSupplier done, Duration step) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(step);
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

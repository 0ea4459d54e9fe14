package com.FenneTec.EasyLogBT;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashSet;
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
	private static final Set<BluetoothDevice> bonded = new HashSet<>();

	static Globals globals() {
		Globals globals = (Globals) RuntimeEnvironment.getApplication();
		shadowOf(globals).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bonded.clear();
		return globals;
	}

	static BluetoothDevice device(String name, String address, int bluetoothClass, boolean paired) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(bluetoothClass));
		shadowOf(device).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		if (paired) {
			bonded.add(device);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(bonded));
		}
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

	/** Runs the main looper until done is true, for at most 10 seconds. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

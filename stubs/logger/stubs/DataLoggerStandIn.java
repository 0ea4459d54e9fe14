package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the Bluetooth temperature/humidity data logger, a device that cannot be had here.
 * It talks over the two streams of the Bluetooth socket and answers the app's commands from the
 * name, serial, settings and readings it is given:
 * /RC its 85-byte config block; /GD the current reading; /EL stops logging, sends the block, then
 * each 4-byte CRC gets the next chunk of readings and the CRC after the last chunk gets the byte 1;
 * /BL with a new block starts a new session and answers 0x0B; SP,<pin> keeps the PIN.
 * It does not check CRCs.
 */
public class DataLoggerStandIn {
	public static final int BLOCK_SIZE = 85;
	// offsets in the config block
	private static final int STATUS = 0, NAME = 1, CLOCK = 21, READINGS = 27, RATE = 31, SCALE = 35,
			ALARMS = 36, FLAGS = 44, MAX_MIN = 45, BLUETOOTH = 53, LCD = 54, DELAY_FLAG = 55,
			VERSION = 68, BATTERY = 73, SERIAL = 75;
	public static final byte STOPPED = 0, LOGGING = 1;

	private final ByteBuffer block = ByteBuffer.allocate(BLOCK_SIZE);
	private final List<short[]> readings = new ArrayList<>();
	private final int chunk;
	private short currentTemp = 6500, currentHumidity = 5000;	// 25 °C, 50 %RH
	private volatile String pin = "1234";
	private Thread thread;
	private OutputStream toApp;

	public DataLoggerStandIn(String name, String serial, int chunk) {
		this.chunk = chunk;
		put_text(NAME, name, 20);
		block.putInt(RATE, 10);
		block.put(BLUETOOTH, (byte) 1);
		block.put(LCD, (byte) 1);
		put_text(VERSION, "1.0", 5);
		block.put(BATTERY, (byte) 8);
		put_text(SERIAL, serial, 9);
	}

	/** A session that started at the given time and is still logging, with no readings yet. */
	public synchronized void startLogging(Calendar start, int sampleRate) {
		readings.clear();
		block.put(STATUS, LOGGING);
		block.put(CLOCK, (byte) start.get(Calendar.HOUR_OF_DAY));
		block.put(CLOCK + 1, (byte) start.get(Calendar.MINUTE));
		block.put(CLOCK + 2, (byte) start.get(Calendar.SECOND));
		block.put(CLOCK + 3, (byte) start.get(Calendar.DAY_OF_MONTH));
		block.put(CLOCK + 4, (byte) (start.get(Calendar.MONTH) + 1));
		block.put(CLOCK + 5, (byte) (start.get(Calendar.YEAR) - 2000));
		block.putInt(RATE, sampleRate);
	}

	/** Alarm limits in °C and %RH; NaN leaves that alarm off. */
	public synchronized void setAlarms(double highC, double lowC, double highRH, double lowRH) {
		double[] limits = {highC, lowC, highRH, lowRH};
		int flags = 0;
		for (int i = 0; i < 4; i++) {
			if (Double.isNaN(limits[i])) continue;
			block.putShort(ALARMS + 2 * i, i < 2 ? temperature(limits[i]) : humidity(limits[i]));
			flags |= new int[] {1, 2, 4, 8}[i];
		}
		block.put(FLAGS, (byte) flags);
	}

	public synchronized void setBatteryLevel(int level) {
		block.put(BATTERY, (byte) level);
	}

	public synchronized void addReading(double celsius, double rh) {
		readings.add(new short[] {temperature(celsius), humidity(rh)});
	}

	public synchronized void setCurrentReading(double celsius, double rh) {
		currentTemp = temperature(celsius);
		currentHumidity = humidity(rh);
	}

	public String getPin() {
		return pin;
	}

	/** The block as the logger would send it now. */
	public synchronized byte[] getConfigBlock() {
		block.putInt(READINGS, readings.size());
		short maxT = 0, minT = 0, maxH = 0, minH = 0;
		for (int i = 0; i < readings.size(); i++) {
			short t = readings.get(i)[0], h = readings.get(i)[1];
			maxT = i == 0 || t > maxT ? t : maxT;
			minT = i == 0 || t < minT ? t : minT;
			maxH = i == 0 || h > maxH ? h : maxH;
			minH = i == 0 || h < minH ? h : minH;
		}
		block.putShort(MAX_MIN, maxT).putShort(MAX_MIN + 2, minT).putShort(MAX_MIN + 4, maxH).putShort(MAX_MIN + 6, minH);
		return block.array().clone();
	}

	/** Starts answering on the socket's streams. */
	public void connect(final InputStream fromApp, OutputStream toApp) {
		this.toApp = toApp;
		thread = new Thread(new Runnable() {
			public void run() {
				serve(fromApp);
			}
		}, "DataLoggerStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	/** Drops the link, as a logger that went out of range. */
	public void disconnect() throws IOException {
		thread.interrupt();
		toApp.close();
	}

	private void serve(InputStream fromApp) {
		ByteBuffer received = ByteBuffer.allocate(8192);
		byte[] buffer = new byte[1024];
		int sent = -1;	// readings sent in the running download, -1 when none runs
		boolean awaitingBlock = false;
		while (!Thread.currentThread().isInterrupted()) {
			int count;
			try {
				count = fromApp.read(buffer);
			} catch (IOException e) {
				// The app's writing thread has ended; a new one writes the next command.
				if (!pause()) return;
				continue;
			}
			if (count < 0) return;
			received.put(buffer, 0, count).flip();
			try {
				while (received.hasRemaining()) {
					if (sent >= 0) {
						if (received.remaining() < 4) break;
						received.position(received.position() + 4);	// the CRC of what came before
						sent = send_chunk(sent);
					} else if (awaitingBlock) {
						if (received.remaining() < BLOCK_SIZE) break;
						byte[] config = new byte[BLOCK_SIZE];
						received.get(config);
						new_session(config);
						awaitingBlock = false;
						send(new byte[] {0x0B});
					} else {
						if (received.remaining() < 3) break;
						byte[] command = new byte[3];
						received.get(command);
						String text = new String(command);
						if (text.equals("/RC")) {
							send(getConfigBlock());
						} else if (text.equals("/GD")) {
							send(reading());
						} else if (text.equals("/EL")) {
							synchronized (this) { block.put(STATUS, STOPPED); }
							send(getConfigBlock());
							sent = 0;
						} else if (text.equals("/BL")) {
							awaitingBlock = true;
						} else if (text.equals("SP,")) {
							byte[] rest = new byte[received.remaining()];
							received.get(rest);
							pin = new String(rest);
						} else {
							received.position(received.position() - 2);	// not a command: skip one byte
						}
					}
				}
			} catch (IOException e) {
				return;	// the app closed its end
			}
			received.compact();
		}
	}

	private boolean pause() {
		try {
			Thread.sleep(10);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Sends the next chunk, or the byte 1 once every reading was sent; returns the new count, -1 when done. */
	private synchronized int send_chunk(int sent) throws IOException {
		if (sent >= readings.size()) {
			send(new byte[] {1});
			return -1;
		}
		int count = Math.min(chunk, readings.size() - sent);
		ByteBuffer data = ByteBuffer.allocate(count * 4);
		for (int i = sent; i < sent + count; i++) {
			data.putShort(readings.get(i)[0]).putShort(readings.get(i)[1]);
		}
		send(data.array());
		return sent + count;
	}

	private synchronized void new_session(byte[] config) {
		block.clear();
		block.put(config).clear();
		block.put(STATUS, LOGGING);
		readings.clear();
	}

	private synchronized byte[] reading() {
		return ByteBuffer.allocate(4).putShort(currentTemp).putShort(currentHumidity).array();
	}

	private void send(byte[] data) throws IOException {
		toApp.write(data);
		toApp.flush();
	}

	private void put_text(int offset, String text, int size) {
		byte[] bytes = new byte[size];
		System.arraycopy(text.getBytes(), 0, bytes, 0, Math.min(size, text.length()));
		block.position(offset);
		block.put(bytes);
		block.clear();
	}

	private static short temperature(double celsius) {
		return (short) Math.round(celsius * 100 + 4000);
	}

	private static short humidity(double rh) {
		return (short) Math.round(rh * 100);
	}
}

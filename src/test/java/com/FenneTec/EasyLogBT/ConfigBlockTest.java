/*
 * Checks the logger's configuration block and the helpers around it. A block that is parsed,
 * rebuilt and parsed again keeps its settings, and the alarm flags map to single bits. Raw
 * readings convert to either scale, and the live screen's checksum and dew point match known
 * values.
 */
package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

import stubs.DataLoggerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConfigBlockTest {

	@Test
	public void aRebuiltBlockReadsBackTheSameSettings() {
		DataLoggerStandIn logger = new DataLoggerStandIn("Cold store", "EL987654", 1000);
		logger.startLogging(LiveLoggerTest.at(2026, 3, 4, 5, 6), 300);
		logger.setAlarms(8, -3.4, Double.NaN, 20);
		logger.addReading(4, 60);
		ConfigBlock read = new ConfigBlock(logger.getConfigBlock());
		read.delayed_start_flag = 1;
		read.delayed_start_in_seconds = 3600;
		ConfigBlock again = new ConfigBlock(read.getConfigBlock());

		assertEquals("Cold store", again.logger_name);
		assertEquals("EL987654", again.serialNumber);
		assertEquals(1, again.number_of_readings);
		assertEquals(300, again.sample_rate);
		assertEquals(8, again.high_temp_alarm_value);
		// The low alarm was set as -3.4 and comes back as -3. The NaN high-humidity limit leaves
		// that alarm off while the other three are on.
		assertEquals(-3, again.low_temp_alarm_value);
		assertEquals(20, again.low_humidity_alarm_value);
		assertTrue(again.high_t_alarm_status && again.low_t_alarm_status && again.low_h_alarm_status);
		assertFalse(again.high_h_alarm_status);
		assertEquals(0, again.delayed_start_in_seconds);
		assertEquals(0, again.max_temp_value + 40, 0);
		assertEquals(1, again.ch1slope, 0);
		// A serialised block is 85 bytes long.
		assertEquals(85, read.getConfigBlock().length);
	}

	@Test
	public void alarmFlagBitsMapToTheFourAlarms() {
		byte[] bytes = new DataLoggerStandIn("A", "1", 1000).getConfigBlock();
		// Byte 44 holds the alarm flags. 9 turns on low humidity and high temperature, and adding
		// high humidity gives 13, so high humidity is the 4 bit.
		bytes[44] = 9;
		ConfigBlock block = new ConfigBlock(bytes);
		assertTrue(block.low_h_alarm_status && block.high_t_alarm_status);
		assertFalse(block.high_h_alarm_status || block.low_t_alarm_status);
		block.high_h_alarm_status = true;
		assertEquals(13, block.getConfigBlock()[44]);

		// With 0x8F, whose top bit is set, all four alarms read as off.
		bytes[44] = (byte) 0x8F;
		block = new ConfigBlock(bytes);
		assertFalse(block.low_h_alarm_status || block.high_h_alarm_status || block.low_t_alarm_status || block.high_t_alarm_status);
	}

	@Test
	public void temperaturesConvertFromTheRawEncoding() {
		// The asserted values fit raw / 100 - 40 in Celsius. 6500 gives 25.0 (77.0 in Fahrenheit),
		// and 2766 gives 27.66 - 40 = -12.34.
		assertEquals(25.0, ConfigBlock.temp_short_to_double((byte) 0, (short) 6500), 0);
		assertEquals(77.0, ConfigBlock.temp_short_to_double((byte) 1, (short) 6500), 0);
		assertEquals(-12.34, ConfigBlock.temp_short_to_double((byte) 0, (short) 2766), 1e-9);
		byte[] bytes = new DataLoggerStandIn("A", "1", 1000).getConfigBlock();
		// Byte 35 sets the scale, and 1 is Fahrenheit. So 6520 gives 25.2 C, or 77.36 F, taken
		// down to 77. A raw 0 gives 0, humidity 5599 is cut to 55, and a scale byte of 7 reads
		// back as 0.
		bytes[35] = 1;
		ConfigBlock block = new ConfigBlock(bytes);
		assertEquals(77, block.temp_short_to_int((short) 6520));
		assertEquals(0, block.temp_short_to_int((short) 0));
		assertEquals(55, block.humidity_short_to_int((short) 5599));
		bytes[35] = 7;
		assertEquals(0, new ConfigBlock(bytes).temp_scale);
	}

	@Test
	public void crcIsCcittWithInitialValueFfff() {
		// CRC-16/CCITT over "123456789" with start value 0xFFFF gives the standard check value
		// 0x29B1, returned in the last two of four bytes.
		byte[] crc = new Logger_Connected().crc16("123456789".getBytes());
		assertArrayEquals(new byte[] {0, 0, 0x29, (byte) 0xB1}, crc);
	}

	@Test
	public void dewPointFollowsTheMagnusFormulaInEitherScale() {
		Logger_Connected screen = new Logger_Connected();
		byte[] bytes = new DataLoggerStandIn("A", "1", 1000).getConfigBlock();
		// The private mConfigBlock field is set by reflection, so calc_dewpoint has a scale
		// without the screen being started.
		ReflectionHelpers.setField(screen, "mConfigBlock", new ConfigBlock(bytes));
		// 50 %RH at 20 C gives about 9.27 C, and 0 %RH gives 0. In Fahrenheit, 68 F is 20 C, so
		// the result is about 9.27 * 1.8 + 32 = 48.7 F.
		assertEquals(9.27, screen.calc_dewpoint(50, 20), 0.01);
		assertEquals(0, screen.calc_dewpoint(0, 20), 0);
		bytes[35] = 1;
		ReflectionHelpers.setField(screen, "mConfigBlock", new ConfigBlock(bytes));
		assertEquals(48.7, screen.calc_dewpoint(50, 68), 0.05);
	}
}

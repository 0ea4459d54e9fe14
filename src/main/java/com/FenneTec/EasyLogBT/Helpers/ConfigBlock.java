/*
 * Decodes and re-encodes the logger's fixed 85-byte configuration record. The constructor reads
 * the fields in a fixed order using ByteBuffer's big-endian default and turns raw readings into
 * display values. getConfigBlock writes the fields back in the same order. On the way out the
 * clock is replaced by the phone's current time and the alarm byte is rebuilt from the four status
 * booleans. The min/max readings, calibration, version, battery and rollover fields are written as
 * fixed values instead of the ones read.
 */
package com.FenneTec.EasyLogBT.Helpers;

import android.text.format.Time;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ConfigBlock {
	
	public byte current_status;
	public byte hour, minute, second, day, month;
	public byte year; // year since 2000
	public int number_of_readings;
	public byte temp_scale;
	public String temp_scale_string;
	public String temp_scale_symbol;
	public int sample_rate;
	public boolean high_t_alarm_status = false;
	public boolean low_t_alarm_status = false;
	public boolean high_h_alarm_status = false;
	public boolean low_h_alarm_status = false;
	public boolean ch1Calibrated = false;
	public boolean ch2Calibrated = false;
	public short high_temp_alarm_config, low_temp_alarm_config, high_humidity_alarm_config, low_humidity_alarm_config;
	public String logger_name;
	public int high_temp_alarm_value, low_temp_alarm_value, high_humidity_alarm_value, low_humidity_alarm_value;
	public byte alarm_flag_bits;
	public double max_temp_value, min_temp_value, max_humidity_value, min_humidity_value;
	public byte bluetooth, LCD, delayed_start_flag;
	public int delayed_start_in_seconds;
	public double ch1slope, ch1offset, ch2slope, ch2offset;
	public String versionNumber;
	public byte batteryLevel, rolloverBit;
	public String serialNumber;
	
	/**
	 * These are the values of the scale byte that the constructor and the conversions test
	 * against.
	 */
	public static int celsius = 0;
	public static int fahrenheit = 1;
	public static int name_size = 20;
	public static int versionSize = 5;
	public static int serialNumberSize = 9;
	/**
	 * The constructor copies exactly this many bytes, so the input array must hold at least 85 or
	 * the copy throws.
	 */
	public static int config_block_size = 85;
	
	public ConfigBlock(byte[] mConfig) {
		// defaults
		logger_name = "EasyLog BT";
		sample_rate = 10;
		high_t_alarm_status = false;
		low_t_alarm_status = false;
		high_h_alarm_status = false;
		low_h_alarm_status = false;
		ch1Calibrated = false;
		ch2Calibrated = false;

		ByteBuffer config_block = ByteBuffer.allocate(config_block_size);
		config_block.put(mConfig, 0, config_block_size);
		((Buffer) config_block).position(0);
		// The copy left the position at the end, so the rewind just above makes this read start at
		// byte 0.
		current_status = config_block.get();
		byte[] temp = new byte[name_size];
		config_block.get(temp, 0, name_size);
		// The 20 name bytes are decoded with the platform charset; trim strips the zero padding,
		// since it removes every character at or below a space.
		logger_name = new String(temp);
		logger_name = logger_name.trim();
		hour = config_block.get();
		minute = config_block.get();
		second = config_block.get();
		day = config_block.get();
		month = config_block.get();
		year = config_block.get();
		number_of_readings = config_block.getInt();
		sample_rate = config_block.getInt();
		temp_scale = config_block.get();
		// Any scale byte other than 1 is treated as Celsius and normalised to 0, so getConfigBlock
		// writes back only 0 or 1.
		if (temp_scale == fahrenheit) {
			temp_scale_string = "Fahrenheit(°F)";
			temp_scale_symbol = "°F";
		} else {
			temp_scale_string = "Celsius(°C)";
			temp_scale_symbol = "°C";
			temp_scale = 0;
		}

		high_temp_alarm_config = config_block.getShort();
		low_temp_alarm_config = config_block.getShort();
		high_humidity_alarm_config = config_block.getShort();
		low_humidity_alarm_config = config_block.getShort();

		// These conversions read temp_scale, so they must run after the scale byte above has been
		// decoded.
		high_temp_alarm_value = temp_short_to_int(high_temp_alarm_config);
		low_temp_alarm_value = temp_short_to_int(low_temp_alarm_config);
		high_humidity_alarm_value = humidity_short_to_int(high_humidity_alarm_config);
		low_humidity_alarm_value = humidity_short_to_int(low_humidity_alarm_config);

		alarm_flag_bits = config_block.get();
		// Must follow the read of alarm_flag_bits, which it decodes into the four status booleans.
		set_alarm_flags();
		// Example: a raw 6500 gives (6500 - 4000) / 100 = 25.0 °C, or 77.0 °F on the Fahrenheit
		// scale.
		max_temp_value = temp_short_to_double(temp_scale, config_block.getShort());
		min_temp_value = temp_short_to_double(temp_scale, config_block.getShort());
		// Humidity is stored in hundredths, so a raw 4550 becomes 45.5.
		max_humidity_value = ((double) Math.round(config_block.getShort()) / 100);
		min_humidity_value = ((double) Math.round(config_block.getShort()) / 100);
		bluetooth = config_block.get();
		LCD = config_block.get();
		delayed_start_flag = config_block.get();
		delayed_start_in_seconds = config_block.getInt();
		// Calibration values are kept as the raw short numbers, widened to double.
		ch1slope = config_block.getShort();
		ch1offset = config_block.getShort();
		ch2slope = config_block.getShort();
		ch2offset = config_block.getShort();
		temp = new byte[versionSize];
		config_block.get(temp, 0, versionSize);
		versionNumber = (new String(temp)).trim();
		batteryLevel = config_block.get();
		rolloverBit = config_block.get();
		temp = new byte[serialNumberSize];
		config_block.get(temp, 0, serialNumberSize);
		serialNumber = (new String(temp)).trim();
	}

	public byte[] getConfigBlock() {
		ByteBuffer config_block = ByteBuffer.allocate(config_block_size);		
		((Buffer) config_block).position(0);
		
		// 1. status
		config_block.put(current_status);	
		
		// 2. logger name, 20 bytes
		config_block.put(logger_name.getBytes());
		// Pads the name with zeros to 20 bytes; a name that encodes to more than 20 bytes gets no
		// padding and shifts every later field.
		for (int count = logger_name.getBytes().length; count < name_size; count++) {
			config_block.put((byte)(0));
		}
		
		// 3. set clock to current time
		Time current_time = new Time(Time.getCurrentTimezone());
		current_time.setToNow();
		config_block.put((byte)(current_time.hour));
		config_block.put((byte)(current_time.minute));
		config_block.put((byte)(current_time.second));
		config_block.put((byte)(current_time.monthDay));
		// Time.month counts from 0, so 1 is added; the year is stored as an offset from 2000,
		// matching the field read in the constructor.
		config_block.put((byte)(current_time.month + 1));
		config_block.put((byte)(current_time.year - 2000));
		config_block.putInt(number_of_readings);
		config_block.putInt(sample_rate);             
		// 4. put the temp scale we got from the config block
		config_block.put(temp_scale); 
		
		// 5. alarm config		   
		config_block.putShort(high_temp_alarm_config);  
		config_block.putShort(low_temp_alarm_config);                                
		config_block.putShort(high_humidity_alarm_config);                                
		config_block.putShort(low_humidity_alarm_config); 
		
		// 6. flags
		alarm_flag_bits = set_flag_bits();
		config_block.put(alarm_flag_bits); 
		// The four min/max reading fields are sent as zero.
		config_block.putShort((short)(0));                                 
		config_block.putShort((short)(0));
		config_block.putShort((short)(0));
		config_block.putShort((short)(0));  
		config_block.put(bluetooth);
		config_block.put(LCD);
		config_block.put(delayed_start_flag);
		// The delay is sent only when the flag equals 2; any other flag sends 0 seconds.
		if (delayed_start_flag == 2) {
			config_block.putInt(delayed_start_in_seconds);
		} else {
			config_block.putInt(0);
		}
		// Calibration is written as slope 1 and offset 0 for both channels, and the version bytes,
		// battery and rollover as zeros, whatever values were read.
		config_block.putShort((short)1);
		config_block.putShort((short)0);
		config_block.putShort((short)1);
		config_block.putShort((short)0);
		config_block.put(new byte[versionSize]);
		config_block.put((byte)(0));
		config_block.put((byte)0);
		// The serial bytes fill the tail; a shorter serial leaves the rest as the zeros from
		// allocate, and the whole backing array is returned.
		config_block.put(serialNumber.getBytes());
		return config_block.array();
	}

	// ---------------------------------------------------------------------
	// Temperature conversions
	// ---------------------------------------------------------------------

	public static double temp_short_to_double(byte tempScale, short input_temp) {
		// Example: a raw 4000 is 0 °C and a raw 3000 is -10 °C; the final rounding keeps two
		// decimals.
		double output_temp = (double) (input_temp - 4000) / 100;

		if (tempScale == fahrenheit) {
			output_temp = (1.8 * output_temp + 32);
		}

		return Math.round(output_temp * 100) / 100.0;
	}

	// ---------------------------------------------------------------------
	// Flag for alarms
	// ---------------------------------------------------------------------

	byte set_flag_bits() {
		// Packs the statuses into the low four bits: high temperature 1, low temperature 2, high
		// humidity 4, low humidity 8.
		byte flag_value_in_bytes = 0;

		if (low_h_alarm_status) {
			flag_value_in_bytes += 8;
		}
		if (high_h_alarm_status) {
			flag_value_in_bytes += 4;
		}
		if (low_t_alarm_status) {
			flag_value_in_bytes += 2;
		}
		if (high_t_alarm_status) {
			flag_value_in_bytes++;
		}
		return flag_value_in_bytes;
	}

	void set_alarm_flags() {

		// Decodes by subtracting from the highest bit down. Example: 13 sets low humidity
		// (13-8=5), high humidity (5-4=1), skips low temperature and sets high temperature. The
		// byte is signed, so a value with its top bit set is negative and clears all four flags;
		// values from 16 to 127 do not map bit for bit.
		int flag_count = alarm_flag_bits;

		if (flag_count >= 8) {
			low_h_alarm_status = true;
			flag_count -= 8;
		} else {
			low_h_alarm_status = false;
		}
		if (flag_count >= 4) {
			high_h_alarm_status = true;
			flag_count -= 4;
		} else {
			high_h_alarm_status = false;
		}
		if (flag_count >= 2) {
			low_t_alarm_status = true;
			flag_count -= 2;
		} else {
			low_t_alarm_status = false;
		}
		if (flag_count >= 1) {
			high_t_alarm_status = true;
		} else {
			high_t_alarm_status = false;
		}

	}

	// ---------------------------------------------------------------------
	// Humidity
	// ---------------------------------------------------------------------


	public int humidity_short_to_int(short input_humidity) {
		// Integer division drops the fraction toward zero, so 4599 gives 45.
		return input_humidity / 100;
	}

	public int temp_short_to_int(short input_temp) {

		int output = 0;
		// A raw 0 is returned as 0 rather than converted, which would otherwise give -40.
		if (input_temp != 0) {
			Double output_temp = (double) (input_temp - 4000) / 100;

			if (temp_scale == fahrenheit) {
				output_temp = (1.8 * output_temp + 32);
			}

			// Rounds half up to a whole degree: a raw 6550 is 25.5 °C and becomes 26.
			output_temp = (double) (Math.round(output_temp));
			output = output_temp.intValue();
		}
		return output;
	}

}

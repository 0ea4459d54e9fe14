/*
 * Holds one discovered logger; its identity fields are fixed, while signal_strength and updated
 * change as scans refresh it.
 */
package com.FenneTec.EasyLogBT.Helpers;

public class Logger {
	public final String name;
	public final String serialNumber;
	public final String address;
	/**
	 * 0 means unreachable; LoggerListArrayAdapter reads it to sort, dim and allow connection.
	 */
	public Integer signal_strength;
	public final Boolean isANewDevice;
	public Boolean updated;
	
	public Logger(String name, String serialNumber, String address, Integer signal_strength, Boolean new_device, Boolean updated) {
		this.name = name;
		this.serialNumber = serialNumber;
		this.address = address;
		this.signal_strength = signal_strength;
		this.isANewDevice = new_device;
		this.updated = updated;
	}

}

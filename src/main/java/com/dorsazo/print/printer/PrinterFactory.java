/*
 * Creates printers and holds shared key strings.
 */
package com.dorsazo.print.printer;

public class PrinterFactory {

	public static final String MESSAGE_HANDLER = "message_handler";
	public static String DEVICE_ADDRESS = "device_address";
	public static String DEVICE_NAME = "device_name";
	
	/**
	 * printerType is not consulted; each call returns a new BTPrinter for the address.
	 */
	public static IPrinter getPrinter(String printerType, String macAddress) {
		return new BTPrinter(macAddress);
	}
	
	public static String WOOSIM = "woosim";

}

/*
 * Stand-in for the Woosim printer SDK's WoosimCmd, which no registry serves. It holds only the
 * members that WoosimPrinter calls, each giving the standard ESC/POS command its name says.
 */
package com.woosim.printer;

public class WoosimCmd {

	/** ESC L: select page mode. */
	public static byte[] setPageMode() {
		return new byte[] { 0x1B, 0x4C };
	}

	/** FF: print the page built in page mode and return to standard mode. */
	public static byte[] PM_setStdMode() {
		return new byte[] { 0x0C };
	}
}

/*
 * Sends print data to a Bluetooth device over an RFCOMM socket opened with the standard Serial
 * Port Profile UUID. connect fills the shared btSocket and output fields, and disconnect closes
 * and clears them. print calls reconnect first, so each job runs on a new connection. It then gets
 * the bytes from PrintUtils and writes them to output.
 */
package com.dorsazo.print.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BTPrinter implements IPrinter{

	protected String macAddress;
	
	protected OutputStream output;
	
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice btDevice;
	
	private BluetoothSocket btSocket;
	
	public BTPrinter(String macAddress) {
		this.macAddress = macAddress;
		// getRemoteDevice throws IllegalArgumentException when the address is not a valid
		// Bluetooth MAC string.
		btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.macAddress);
	}
	
	/* (non-Javadoc)
	 * @see com.dorsazo.print.printer.IPrinter#connect()
	 */
	@Override
	public void connect() throws IOException {

			btSocket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			// output is assigned only when a socket was created, so it stays null otherwise.
			if (btSocket != null) {
				btSocket.connect();
				output = btSocket.getOutputStream();
			}
	}
	
	/* (non-Javadoc)
	 * @see com.dorsazo.print.printer.IPrinter#reconnect()
	 */
	@Override
	public void reconnect() throws IOException {
		disconnect();
		connect();
	}
	
	/* (non-Javadoc)
	 * @see com.dorsazo.print.printer.IPrinter#print(java.lang.String)
	 */
	@Override
	public void print(String url) throws IOException{
		long time = System.currentTimeMillis();
		// Reconnecting before every job drops any stale socket left by an earlier print.
		reconnect();
		time = System.currentTimeMillis() - time;
		Log.d("Cav_BtPrinter", String.format("Time to reconnect to printer: %d ms", time));
		time = System.currentTimeMillis();
        byte[] bytes = PrintUtils.getBytes(url);
        output.write(bytes);
		// A leading "/" marks a local file, which PrintUtils.getBytes reads from disk and which is
		// deleted once written; a URL leaves nothing to delete.
		if (url.startsWith("/")){
			new File(url).delete();
		}
        
		Log.d("Cav_BtPrinter", String.format("Time to download and print document %s ms", Long.toString((System.currentTimeMillis() - time))));
	}
	
	/* (non-Javadoc)
	 * @see com.dorsazo.print.printer.IPrinter#disconnect()
	 */
	@Override
	public void disconnect() throws IOException {
		
		if (output != null) {
			output.close();
			output = null;
		}
		
	    if (btSocket != null) {
	    	btSocket.close();
	    }
	    
		// Clearing the field makes a second disconnect skip close.
		btSocket = null;
	}

}

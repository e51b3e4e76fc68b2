/*
 * Woosim printer that reuses BTPrinter's connection handling but prints on the connection that is
 * already open. Callers must call connect first, because writing needs the inherited output
 * stream. Unlike BTPrinter.print, it does not delete a local source file after printing.
 * printImage downloads a bitmap and wraps its converted bytes in page-mode and standard-mode
 * commands.
 */
package com.dorsazo.print.printer;

import android.graphics.Bitmap;
import android.util.Log;

import com.woosim.printer.WoosimCmd;
import com.woosim.printer.WoosimImage;

import java.io.IOException;

public class WoosimPrinter extends BTPrinter {
	
	public WoosimPrinter(String macAddress) {
		super(macAddress);
	}
	
	@Override
	public void print(String url) throws IOException{
		// There is no reconnect here, unlike the parent class.
		printDocument(url);
	}
	
	private void printDocument(String url) throws IOException{
        long time = System.currentTimeMillis();	
        byte[] bytes = PrintUtils.getBytes(url);
        output.write(bytes);
		Log.d("Cav_WoosimPrinter", String.format("Time to download and print document %s ms", Long.toString((System.currentTimeMillis() - time))));
	}
	
	private void printImage(String url) throws IOException {
		
		long time = System.currentTimeMillis();
		Bitmap bitmap = PrintUtils.getBitmap(url);
		Log.d("Cav_WoosimPrinter", String.format("Time to get bitmap %s ms", Long.toString((System.currentTimeMillis() - time))));
		
		// A null bitmap means decoding failed, and that is reported as an IOException.
		if (bitmap != null) {
		
			time = System.currentTimeMillis();
	        byte[] buf = WoosimImage.printBitmap(
	        		0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmap);
	        
	        Log.d("Cav_WoosimPrinter", String.format("Time to printBitmap %s ms", Long.toString((System.currentTimeMillis() - time))));
	        
			time = System.currentTimeMillis();
	        // Page mode is set first so the image is placed on a page, then standard mode is
	        // restored.
	        output.write(WoosimCmd.setPageMode());
	        output.write(buf);
	        
	        output.write(WoosimCmd.PM_setStdMode());
	        Log.d("Cav_WoosimPrinter", String.format("Time to writeData %s ms", Long.toString((System.currentTimeMillis() - time))));
	        // Frees the bitmap's pixel memory once its bytes have been written.
	        bitmap.recycle();
        
		}else{
			throw new IOException(String.format("The url %s not found", url));
		}
	}

	
}

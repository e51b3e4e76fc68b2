package com.garrivik.print;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.dorsazo.print.printer.IPrinter;
import com.dorsazo.print.printer.PrintUtils;
import com.dorsazo.print.printer.PrinterFactory;

import java.io.File;
import java.io.IOException;

public class PrintService extends Service
{

	public static final int STATUS_ERROR = -1;
	public static final int STATUS_SUCCESS = 0;

	private IPrinter printer;
	private String internalFolderPath;
	private FileObserver internalRootMonitor;
	private FileObserver externalRootMonitor;


	private final IBinder binder = new PrintBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String name, address;

		if(intent != null){
			name = intent.getStringExtra(PrinterFactory.DEVICE_NAME);
			address = intent.getStringExtra(PrinterFactory.DEVICE_ADDRESS);
		}else{
			// Check if we already have a device address
			// if we do then we can try and connect straight away.
			SharedPreferences settings = getSharedPreferences(PrintActivity.PREFS_NAME, MODE_PRIVATE);
			name = settings.getString(PrinterFactory.DEVICE_NAME, null);
			address = settings.getString(PrinterFactory.DEVICE_ADDRESS,null);
		}

		if (address != null) {
	
			// Connect to the printer
			try {
				if(printer != null){
					printer.disconnect();
				}
				printer = PrinterFactory.getPrinter(name, address);
				printer.connect();
				//the message here holds the address of the printer
				broadcast(MainActivity.NAME, PrintService.STATUS_SUCCESS, address);
			} catch (Exception e) {
				this.broadcast(MainActivity.NAME, STATUS_ERROR, getResources().getText(
						R.string.connect_fail).toString());
			}
		}

		// watch the data directory and the downloads folder
		// for print files
		// (stop those of an earlier start first)
		if (internalRootMonitor != null) {
			internalRootMonitor.stopWatching();
			externalRootMonitor.stopWatching();
		}
		internalRootMonitor = createFileObserver(Environment.getDataDirectory());
		externalRootMonitor = createFileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
		
		internalRootMonitor.startWatching();
		externalRootMonitor.startWatching();
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	public class PrintBinder extends Binder {
		PrintService getService() {
			// Return this instance so clients can call public methods
			return PrintService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class PrintFileObserver extends FileObserver{
		
		String path;
		
		public PrintFileObserver(String path) {
			super(path);
			this.path = path;
		}

		@Override
		public void onEvent(int event, String fileName) {
			switch(event){
				// only once the writer has closed the file is its content whole
				case FileObserver.CLOSE_WRITE:

					if(fileName.endsWith("cavprint")){
						try {
							print(path + "/" + fileName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
			}
		}

	}
	
	public FileObserver createFileObserver(File root) {
		// Print any existing print files, then watch this folder for new ones.
		File[] files = root.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String name = root.getPath() + "/" + files[i].getName();
				if (name.endsWith("cavprint")) {
					try {
						print(name);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return new PrintFileObserver(root.getPath());
	}



	@Override
	public void onDestroy() {
		try {
			// a service that was only bound has no printer
			if(printer != null){
				printer.disconnect();
			}
		} catch (Exception e) {
			broadcast(MainActivity.NAME, STATUS_ERROR, getResources().getText(R.string.disconnect_faill)
					.toString());
		}
		// The monitors only exist once the service has been started
		if (internalRootMonitor != null) {
			internalRootMonitor.stopWatching();
		}
		if (externalRootMonitor != null) {
			externalRootMonitor.stopWatching();
		}
		super.onDestroy();
	}

	public void print(final String printUri) throws Exception {
		String fUri = printUri;
		if(printUri.startsWith(PrintUtils.PRINT_PREFIX)){
			fUri = printUri.replaceFirst(PrintUtils.PRINT_PREFIX, PrintUtils.URI_PREFIX);
		}
		new PrintTask().execute(fUri);
	}

	private class PrintTask extends AsyncTask<String, Void, Integer> {
	    @Override
	    protected Integer doInBackground(String... params) {
	    		if(printer == null){
	    			broadcast(PrintActivity.NAME, STATUS_ERROR, 
	    					getResources().getText(R.string.not_connected).toString());
	    			return STATUS_ERROR;
	    		}else{
					try {
						printer.print(params[0]);
					} catch (Exception e) {
						broadcast(PrintActivity.NAME, STATUS_ERROR, 
								getResources().getText(R.string.print_error).toString() + ": " + e.toString());
						return STATUS_ERROR;
					}
	    	    	broadcast(PrintActivity.NAME, STATUS_SUCCESS, "");
	    			return STATUS_SUCCESS;
	    		}

	    }
	}

	public void broadcast(String className, int status, String msg){
		Intent statusIntent = new Intent();
		statusIntent.setAction(className);
		statusIntent.setPackage(getPackageName());
		statusIntent.putExtra("msg", msg);
		statusIntent.putExtra("status", status);
		sendBroadcast(statusIntent);
	}

	/**
	 * This method will be called when the activity is issued a try again event
	 * for connecting to the currently bonded bluetooth device
	 * @throws IOException
	 */
	public void reconnect() throws IOException {
		printer.reconnect();
	}
	
}

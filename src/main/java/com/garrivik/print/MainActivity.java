package com.garrivik.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.print.printer.PrinterFactory;

public class MainActivity extends Activity {

	public static final String NAME = MainActivity.class.getCanonicalName();
	
	private static final boolean D = true;
	private static final String TAG = "DeviceListActivity";
	private BluetoothAdapter mBtAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int MY_PERMISSIONS_REQUEST = 1;
    private ArrayAdapter<String> devicesAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Check if we already have a device address
		// if we do then start a service to bind to the printer
		SharedPreferences settings = getSharedPreferences(PrintActivity.PREFS_NAME, MODE_PRIVATE);
		if(settings != null && settings.contains(PrinterFactory.DEVICE_ADDRESS)
				&& settings.contains(PrinterFactory.DEVICE_NAME)){
		    Intent serviceIntent = new Intent(getApplicationContext(), PrintService.class);
		    serviceIntent.putExtra(PrinterFactory.DEVICE_ADDRESS, settings.getString(PrinterFactory.DEVICE_ADDRESS, null));
		    serviceIntent.putExtra(PrinterFactory.DEVICE_NAME, settings.getString(PrinterFactory.DEVICE_NAME, null));
		    getApplicationContext().startService(serviceIntent);
		}
		
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);
        
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		TextView statusView = (TextView) findViewById(R.id.status);
		
	    // If the adapter is null, then Bluetooth is not supported
        if (mBtAdapter == null) {
        	statusView.setText(getResources().getText(R.string.toast_bt_na).toString());
        }else{
	        if (!mBtAdapter.isEnabled()) {
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	        } 
	        
			// Initialize the button to perform device discovery
			Button scanButton = (Button) findViewById(R.id.button_scan);
			scanButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doDiscovery();
				}
			});
			
			setResult(Activity.RESULT_CANCELED);
	
			devicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
	
			devicesAdapter.clear();
			ListView devicesListView = (ListView) findViewById(R.id.devices);
			devicesListView.clearChoices();
			devicesListView.setAdapter(devicesAdapter);
			devicesListView.setOnItemClickListener(mDeviceClickListener);
	
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			this.registerReceiver(mReceiver, filter);
	
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			this.registerReceiver(mReceiver, filter);
			
			filter = new IntentFilter(NAME);
			this.registerReceiver(mReceiver, filter);
	
			
			//set text to displays which device is currently connected
			String savedAddress = settings.getString(PrinterFactory.DEVICE_ADDRESS, null);
			if(savedAddress != null){
				statusView.setText(getResources().getText(R.string.connected_to).toString() + savedAddress);
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case REQUEST_ENABLE_BT:
	        // When the request to enable Bluetooth returns
	        if (mBtAdapter.isEnabled()) {
				TextView statusView = (TextView) findViewById(R.id.status);
				statusView.setText(getResources().getText(R.string.not_connected).toString());
				
	        } else {
				TextView statusView = (TextView) findViewById(R.id.status);
				statusView.setText(getResources().getText(R.string.bt_not_enabled).toString());

	        }
	        break;
	    default:
	        super.onActivityResult(requestCode, resultCode, data);
	        break;
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		// The receiver is only registered when Bluetooth is available
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
			this.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * OnItemClickListener for the device list
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancel discovery because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();
			// Get the device MAC address, which is the last 17 chars in the View
			String info = ((TextView) v).getText().toString();
			// The "none found" entry names no device, so there is nothing to save
			if (info.equals(getResources().getText(R.string.none_found).toString())) {
				return;
			}
			
			String address = info.substring(info.length() - 17);
			String deviceName = info.substring(0, info.length() - 18);
			
			SharedPreferences settings = getSharedPreferences(PrintActivity.PREFS_NAME, MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString(PrinterFactory.DEVICE_NAME, deviceName); 
		    editor.putString(PrinterFactory.DEVICE_ADDRESS, address);
		    editor.commit();  

			
		    Intent serviceIntent = new Intent(getApplicationContext(), PrintService.class);
			serviceIntent.putExtra(PrinterFactory.DEVICE_ADDRESS, address);
			serviceIntent.putExtra(PrinterFactory.DEVICE_NAME, deviceName);	
			getApplicationContext().startService(serviceIntent);

			
			TextView statusView = (TextView) findViewById(R.id.status);
			statusView.setText(getResources().getText(R.string.connected_to).toString() + address);
			
			
			MainActivity.this.setResult(Activity.RESULT_OK, serviceIntent);
		}
	};
	
	/**
	 * The BroadcastReceiver that listens for discovered devices and
	 * changes the title when discovery is finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Skip devices that are already listed
                String name = device.getName() + "\n" + device.getAddress();

                if(devicesAdapter.getPosition(name)< 0){
					devicesAdapter.add(name);
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				if (devicesAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.none_found).toString();
					devicesAdapter.add(noDevices);
				}
			}else if(MainActivity.NAME.equals(action)){
				if(intent.getExtras().getInt("status") == PrintService.STATUS_SUCCESS){
					TextView statusView = (TextView) findViewById(R.id.status);
					statusView.setText(getResources().getText(R.string.connected_to).toString() + intent.getExtras().getString("msg"));
				}else if(intent.getExtras().getInt("status") == PrintService.STATUS_ERROR){
					TextView statusView = (TextView) findViewById(R.id.status);
					statusView.setText(intent.getExtras().getString("msg"));
				}

			}
		}
	};

	private void doDiscovery() {
		if (D) Log.d(TAG, "doDiscovery()");
	
		// Indicate scanning in the title
		devicesAdapter.clear();
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
	
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
	
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

}

/*
 * Drives MainActivity against Robolectric's shadow Bluetooth adapter, with no Host shadow
 * configured. The tests set up saved printer preferences, adapter support and enabled state, and
 * discovery broadcasts, then check the status text, the scan button, the title, the device list
 * and the PrintService intent the activity starts. The found and discoveryFinished helpers send
 * their broadcast and then idle the main looper, so the activity's receivers have run before any
 * assertion. A printer is picked by clicking a list row, which saves it and starts the service.
 */
package com.garrivik.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.print.printer.Host;
import com.dorsazo.print.printer.PrinterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The one application object used for preferences, broadcasts and checking started services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup runs create, start and resume, so the launch work is done when this returns.
	 */
	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.status)).getText().toString();
	}

	/**
	 * Every call reports the same device at Host.MAC, so two calls report one device twice.
	 */
	private void found(String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.MAC);
		shadowOf(device).setName(name);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void discoveryFinished() {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchWithASavedPrinterStartsTheServiceAndShowsIt() {
		// The preferences are written before launch because the activity reads the saved printer
		// while starting.
		app.getSharedPreferences(PrintActivity.PREFS_NAME, 0).edit()
				.putString(PrinterFactory.DEVICE_NAME, "Printer").putString(PrinterFactory.DEVICE_ADDRESS, Host.MAC).commit();
		MainActivity activity = launch();
		// Expects a PrintService start carrying the saved name and address as extras.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PrintService.class.getName(), service.getComponent().getClassName());
		assertEquals("Printer", service.getStringExtra(PrinterFactory.DEVICE_NAME));
		assertEquals(Host.MAC, service.getStringExtra(PrinterFactory.DEVICE_ADDRESS));
		// The status is the connected_to text followed directly by the MAC, with no separator.
		assertEquals(app.getString(R.string.connected_to) + Host.MAC, status(activity));
		assertEquals(app.getString(R.string.button_scan), ((TextView) activity.findViewById(R.id.button_scan)).getText());
		// No scan has run, so the device list is empty.
		assertEquals(0, ((ListView) activity.findViewById(R.id.devices)).getCount());
	}

	@Test
	public void launchWithoutBluetoothSaysSo() {
		// Bluetooth is marked unsupported before launch, and the status is expected to say so.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(app.getString(R.string.toast_bt_na), status(launch()));
	}

	@Test
	public void launchWithBluetoothOffAsksToTurnItOn() {
		// The adapter is disabled before launch so the activity asks for Bluetooth with a result
		// request.
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(false);
		MainActivity activity = launch();
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Refusing the request leaves bt_not_enabled as the status.
		shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.bt_not_enabled), status(activity));
		adapter.setEnabled(true);
		// Once Bluetooth is on and the request is granted, the status becomes not_connected, since
		// no printer is saved.
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.not_connected), status(activity));
	}

	@Test
	public void scanListsEachFoundDeviceOnceOrNoneFound() {
		MainActivity activity = launch();
		ListView devices = activity.findViewById(R.id.devices);
		// A scan click sets the title to scanning and starts discovery on the adapter.
		activity.findViewById(R.id.button_scan).performClick();
		assertEquals(app.getString(R.string.scanning), activity.getTitle());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		discoveryFinished();
		assertEquals(app.getString(R.string.select_device), activity.getTitle());
		// When discovery finds nothing, the list holds a single none_found placeholder row.
		assertEquals(app.getString(R.string.none_found), devices.getItemAtPosition(0));
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		// Clicking the placeholder must not save a printer.
		assertFalse(app.getSharedPreferences(PrintActivity.PREFS_NAME, 0).contains(PrinterFactory.DEVICE_ADDRESS));

		activity.findViewById(R.id.button_scan).performClick();
		found("Printer");
		found("Printer");
		discoveryFinished();
		// The device was reported twice but is listed once, as its name, a newline and its MAC.
		assertEquals(1, devices.getCount());
		assertEquals("Printer\n" + Host.MAC, devices.getItemAtPosition(0));
	}

	@Test
	public void pickingAPrinterSavesItAndStartsTheService() {
		MainActivity activity = launch();
		// A found device is listed even though no scan was started.
		found("Printer");
		ListView devices = activity.findViewById(R.id.devices);
		// Clicking the row saves the name and address, starts the service, shows the address in
		// the status and sets RESULT_OK.
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);

		SharedPreferences prefs = app.getSharedPreferences(PrintActivity.PREFS_NAME, 0);
		assertEquals("Printer", prefs.getString(PrinterFactory.DEVICE_NAME, null));
		assertEquals(Host.MAC, prefs.getString(PrinterFactory.DEVICE_ADDRESS, null));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("Printer", service.getStringExtra(PrinterFactory.DEVICE_NAME));
		assertEquals(Host.MAC, service.getStringExtra(PrinterFactory.DEVICE_ADDRESS));
		assertEquals(app.getString(R.string.connected_to) + Host.MAC, status(activity));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}

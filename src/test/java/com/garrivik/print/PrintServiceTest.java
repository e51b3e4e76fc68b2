/*
 * Tests PrintService end to end with Host as the Bluetooth device and loopback servers from
 * Host.serve. The service connects from its start intent or, with no intent, from the saved
 * printer, and MainActivity shows the outcome. PrintActivity takes a cavprint link through a bound
 * service. Failed prints offer retry and close. Files with the .cavprint suffix in Downloads are
 * printed and deleted. Prints run in the background and report back through the main looper, so
 * the tests wait with until, which keeps idling that looper.
 */
package com.garrivik.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorsazo.print.printer.Host;
import com.dorsazo.print.printer.PrinterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PrintServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Lets the main looper run until done holds, as a background print reports back. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of idling and a 10 ms sleep, about ten seconds in all, before the
		// final assert fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Builds the service with the name "Printer" and the given address, then runs create and one
	 * startCommand with flags 0 and start id 1.
	 */
	private PrintService start(String address) {
		Intent intent = new Intent(app, PrintService.class).putExtra(PrinterFactory.DEVICE_NAME, "Printer")
				.putExtra(PrinterFactory.DEVICE_ADDRESS, address);
		return Robolectric.buildService(PrintService.class, intent).create().startCommand(0, 1).get();
	}

	private String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.status)).getText().toString();
	}

	/**
	 * Registers this service's binder so that binding from PrintActivity reaches this instance,
	 * and checks that the manifest routes a VIEW of the link to PrintActivity. The looper is idled
	 * after setup so the bind callbacks run.
	 */
	private ActivityController<PrintActivity> printLink(PrintService service, String link) {
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PrintService.class), service.onBind(null));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		assertEquals(PrintActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ActivityController<PrintActivity> activity = Robolectric.buildActivity(PrintActivity.class, view).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void serviceConnectsAndMainActivityShowsTheOutcome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main activity is open first, so it is there to receive the outcome of the
		// connection.
		start(Host.MAC);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.socket.isConnected());
		assertEquals(app.getString(R.string.connected_to) + Host.MAC, status(main));

		// A malformed address makes the already open main activity show connect_fail.
		start("not-a-mac");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.connect_fail), status(main));
	}

	@Test
	public void restartedWithNoIntentItConnectsTheSavedPrinterAndOnDestroyStops() throws Exception {
		app.getSharedPreferences(PrintActivity.PREFS_NAME, 0).edit()
				.putString(PrinterFactory.DEVICE_NAME, "Printer").putString(PrinterFactory.DEVICE_ADDRESS, Host.MAC).commit();
		PrintService service = Robolectric.buildService(PrintService.class).create().get();
		// A null intent mimics a restart by the system, so the address must come from the saved
		// preferences.
		service.onStartCommand(null, 0, 1);
		assertTrue(Host.socket.isConnected());

		service.onDestroy();
		assertFalse(Host.socket.isConnected());
		// A file dropped into Downloads after onDestroy must survive the wait and an idle, which
		// shows the folder is no longer watched.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File late = new File(downloads, "late.cavprint");
		Files.write(late.toPath(), "x\n".getBytes(StandardCharsets.US_ASCII));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(late.exists());
	}

	@Test
	public void printsACavprintLinkAndFinishes() throws Exception {
		// The served receipt contains CR LF and is expected back unchanged.
		byte[] receipt = "RECEIPT\r\ntotal 5\n".getBytes(StandardCharsets.US_ASCII);
		PrintService service = start(Host.MAC);
		PrintActivity activity = printLink(service, "cavprint://" + Host.serve("/receipt.cavprint", receipt)).get();
		// A progress dialog is shown while the link prints, and the activity then finishes.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		until(activity::isFinishing);
		assertArrayEquals(receipt, Host.printed());
	}

	@Test
	public void aFailedPrintOffersRetryAndClose() throws Exception {
		PrintService service = Robolectric.buildService(PrintService.class).create().get();
		// The service is created but never started, and the link points at loopback port 9.
		ActivityController<PrintActivity> controller = printLink(service, "cavprint://127.0.0.1:9/receipt.cavprint");
		PrintActivity activity = controller.get();
		View retry = activity.findViewById(R.id.retry_print);
		TextView text = activity.findViewById(R.id.textPrintStatus);
		until(() -> retry.getVisibility() == View.VISIBLE);
		// With no started service, the status reads not_connected and both retry and close are
		// shown.
		assertEquals(app.getString(R.string.not_connected), text.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.close_print).getVisibility());

		retry.performClick();
		// Retry fails at once with retry_failed while the service is still not started.
		assertEquals(app.getString(R.string.retry_failed), text.getText().toString());

		// Leave and come back, the service now started: retry reaches it, and coming back prints nothing
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PrintService.class), start(Host.MAC).onBind(null));
		// Stopping and restarting the activity must not print the link again; the hidden dialog
		// checks this.
		controller.stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		retry.performClick();
		// Now retry reaches the connected service, but the link still cannot be fetched, so the
		// text begins with print_error.
		until(() -> text.getText().toString().startsWith(app.getString(R.string.print_error)));
		activity.findViewById(R.id.close_print).performClick();
		// Close finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void printsAndDeletesCavprintFilesInDownloads() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The folder is created so the file can exist before the service starts.
		downloads.mkdirs();
		File old = new File(downloads, "old.cavprint");
		Files.write(old.toPath(), "old\r\n1".getBytes(StandardCharsets.US_ASCII));
		PrintService service = start(Host.MAC);
		until(() -> !old.exists());
		// A file present at start is printed: "old\r\n1" arrives as "old\n1\n", with CRLF turned
		// into LF and a final LF added.
		assertArrayEquals("old\n1\n".getBytes(StandardCharsets.US_ASCII), Host.printed());

		File created = new File(downloads, "new.cavprint");
		// The file is written in two parts with a pause and an idle between them, so a
		// half-written file must not be printed before it is closed.
		try (OutputStream out = new FileOutputStream(created)) {
			out.write("new\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			out.write("2".getBytes(StandardCharsets.US_ASCII));
		}
		// Robolectric's FileObserver reports no CLOSE_WRITE: deliver it as the system does on close
		FileObserver downloadsMonitor = ReflectionHelpers.getField(service, "externalRootMonitor");
		downloadsMonitor.onEvent(FileObserver.CLOSE_WRITE, created.getName());
		until(() -> !created.exists());
		// "new\r\n2" becomes "new\n2\n" by the same conversion, and the file is deleted.
		assertArrayEquals("new\n2\n".getBytes(StandardCharsets.US_ASCII), Host.printed());
	}
}

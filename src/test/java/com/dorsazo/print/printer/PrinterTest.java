/*
 * Exercises the printer classes under Robolectric, with Host standing in for every BluetoothDevice
 * so that each connect gets a fresh shadow socket whose written bytes Host.printed drains. The
 * tests cover a factory printer printing a local file and then a served URL, argument checks on
 * the MAC and the path, disconnect closing the link, a directly built WoosimPrinter, and
 * PrintUtils.getBitmap on served bytes. Each test builds and connects its own printer before
 * printing, and printed() reads only from the newest socket.
 */
package com.dorsazo.print.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PrinterTest {

	/**
	 * Writes text as UTF-8 to a new temp file with the .cavprint suffix, so any conversion the
	 * printer does starts from UTF-8 input.
	 */
	private static File document(String text) throws IOException {
		File file = File.createTempFile("doc", ".cavprint");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void btPrinterPrintsAFileAsIso88598AndDeletesItThenAUrlAsServed() throws Exception {
		IPrinter printer = PrinterFactory.getPrinter(PrinterFactory.WOOSIM, Host.MAC);
		printer.connect();
		File file = document("a\r\n\u05D0\u20AC");
		printer.print(file.getAbsolutePath());
		// Worked case: "a\r\n" becomes 'a','\n', so CRLF turns into LF; alef becomes 0xE0 in
		// ISO-8859-8; the euro sign has no code there and becomes '?'; and a final '\n' is added.
		// The file is then expected to be gone.
		assertArrayEquals(new byte[] { 'a', '\n', (byte) 0xE0, '?', '\n' }, Host.printed());
		assertFalse(file.exists());

		// The body holds a CR LF pair and 0xFF, and it must come out byte for byte, so a URL's
		// content gets no line or charset conversion.
		byte[] body = { 1, 2, '\r', '\n', (byte) 0xFF };
		printer.print("http://" + Host.serve("/doc", body));
		assertArrayEquals(body, Host.printed());
	}

	@Test
	public void btPrinterRejectsABadMacAndARelativePath() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> PrinterFactory.getPrinter(null, "not-a-mac"));
		IPrinter printer = PrinterFactory.getPrinter(null, Host.MAC);
		printer.connect();
		// A bare relative name is expected to fail as a malformed URL, not to be opened as a file.
		assertThrows(MalformedURLException.class, () -> printer.print("doc.cavprint"));
	}

	@Test
	public void disconnectClosesTheStreamAndTheSocket() throws Exception {
		IPrinter printer = PrinterFactory.getPrinter(null, Host.MAC);
		printer.connect();
		// Host.socket is replaced on every new connection, so it is captured right after connect.
		BluetoothSocket socket = Host.socket;
		// The stream is taken before disconnect so the test can show that writing to it afterwards
		// fails.
		OutputStream stream = socket.getOutputStream();
		printer.disconnect();
		assertFalse(socket.isConnected());
		assertThrows(IOException.class, () -> stream.write(1));
	}

	@Test
	public void woosimPrinterPrintsOverTheOpenLinkAndKeepsTheFile() throws Exception {
		IPrinter printer = new WoosimPrinter(Host.MAC);
		printer.connect();
		BluetoothSocket socket = Host.socket;
		File file = document("total 5\n");
		printer.print(file.getAbsolutePath());
		// The same socket object shows that print reused the open link instead of connecting
		// again.
		assertSame(socket, Host.socket);
		assertArrayEquals("total 5\n".getBytes(StandardCharsets.US_ASCII), Host.printed());
		// Unlike the factory printer in the first test, this printer leaves the file in place.
		assertTrue(file.exists());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void getBitmapDecodesAServedImageAndNothingElse() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Bitmap bitmap = PrintUtils.getBitmap("http://" + Host.serve("/logo.png", png.toByteArray()));
		assertEquals(7, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());
		// Bytes that are not an image give null rather than an exception.
		assertNull(PrintUtils.getBitmap("http://" + Host.serve("/logo.png", "not an image".getBytes())));
	}
}

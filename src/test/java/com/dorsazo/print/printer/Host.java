package com.dorsazo.print.printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * The tests' host: a Bluetooth device that, like a real one, gives a new socket for each
 * connection, what the printer received on the newest socket, and a loopback web server.
 */
@Implements(BluetoothDevice.class)
public class Host extends ShadowBluetoothDevice {

	public static final String MAC = "00:11:22:33:44:55";

	public static volatile BluetoothSocket socket;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		return socket = Shadow.newInstanceOf(BluetoothSocket.class);
	}

	/** The bytes written to the newest socket and not yet read. */
	public static byte[] printed() throws IOException {
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		return sink.readNBytes(sink.available());
	}

	/** Serves body at path on a free loopback port; returns "127.0.0.1:port" + path. */
	public static String serve(String path, byte[] body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort() + path;
	}
}

/*
 * Printer contract: open, reopen or close a connection, and print a resource named by a path or
 * URL.
 */
package com.dorsazo.print.printer;

import java.io.IOException;

public interface IPrinter {

	public abstract void connect() throws IOException;

	public abstract void reconnect() throws IOException;

	public abstract void print(String url) throws IOException;

	public abstract void disconnect() throws IOException;

}

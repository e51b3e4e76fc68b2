/*
 * Stand-in for the Woosim printer SDK's WoosimImage, which no registry serves. It holds only the
 * member that WoosimPrinter calls.
 */
package com.woosim.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

public class WoosimImage {

	/**
	 * GS v 0: the area of bmp at (x, y) of width by height pixels as a 1-bit raster image, a dot
	 * for each opaque pixel darker than mid grey.
	 */
	public static byte[] printBitmap(int x, int y, int width, int height, Bitmap bmp) {
		int rowBytes = (width + 7) / 8;
		byte[] cmd = new byte[8 + rowBytes * height];
		cmd[0] = 0x1D;
		cmd[1] = 0x76;
		cmd[2] = 0x30;
		cmd[3] = 0;
		cmd[4] = (byte) rowBytes;
		cmd[5] = (byte) (rowBytes >> 8);
		cmd[6] = (byte) height;
		cmd[7] = (byte) (height >> 8);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = bmp.getPixel(x + col, y + row);
				int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				if (Color.alpha(pixel) >= 128 && grey < 128) {
					cmd[8 + row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
				}
			}
		}
		return cmd;
	}
}

/*
 * Takes a source region and pixel buffer; grabPixels always returns false and status returns null.
 */
package com.lanvelix.imaging;

public class PixelGrabber {

	public PixelGrabber(Object source, int x, int y, int width, int height, int[] rgbBuffer, int offset, int scansize) {

	}

	public boolean grabPixels() {
		return false;
	}

	public String status() {
		return null;
	}

}

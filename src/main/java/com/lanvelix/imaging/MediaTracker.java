/*
 * Its constructor, addImage and waitForID accept arguments and perform no work.
 */
package com.lanvelix.imaging;

public class MediaTracker {

	public MediaTracker(JpegEncoder jpegEncoder) {
		
	}

	public void addImage(Image mImage, int i) {
		
	}

	public void waitForID(int i) {
		
	}

}

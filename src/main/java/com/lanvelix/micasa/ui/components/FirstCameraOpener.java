/*
 * Finds a camera by scanning the camera ids in order and opens the first back-facing one.
 */
package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.hardware.Camera;

/**
 * Opens the first rear-facing camera; null when the device has none.
 */
public class FirstCameraOpener implements CameraOpener
{
	public boolean hasCamera(Context context) {
		// Counts cameras of any facing, so a device with only a front camera gets true here while
		// open returns null.
		return Camera.getNumberOfCameras() > 0;
	}

	public Camera open() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// One CameraInfo is reused and overwritten for each id.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return Camera.open(i);
			}
		}
		return null;
	}
}

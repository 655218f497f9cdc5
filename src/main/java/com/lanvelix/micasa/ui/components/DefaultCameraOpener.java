/*
 * Reports whether the package manager lists a camera feature, and opens the default camera through
 * Camera.open.
 */
package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Opens the device's default camera.
 */
public class DefaultCameraOpener implements CameraOpener
{
	public boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public Camera open() {
		return Camera.open();
	}
}

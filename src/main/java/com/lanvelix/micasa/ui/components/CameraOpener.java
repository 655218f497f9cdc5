/*
 * Declares how to check, given a Context, whether a camera exists and how to open one.
 */
package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.hardware.Camera;

public interface CameraOpener
{
	public boolean hasCamera(Context context);
	public Camera open();
}

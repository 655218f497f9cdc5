package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface that shows the camera's live preview while a camera is set.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera mCamera;
	private boolean mHasSurface;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * Starts the preview on the camera once the surface exists; null detaches the camera before it
	 * is released.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null && mHasSurface) {
			startPreview();
		}
	}

	/**
	 * The orientation the preview runs in, or -1 while the view has no size.
	 */
	public int getRequestedOrientation() {
		if (getWidth() == 0 || getHeight() == 0) {
			return -1;
		}
		return getWidth() > getHeight() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(getClass().getName(), e.toString());
		}
	}
}

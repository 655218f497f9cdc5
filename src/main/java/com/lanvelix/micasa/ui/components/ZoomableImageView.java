package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that, once made zoomable, fits its bitmap to the view and then zooms and pans it
 * within the bitmap's bounds. A scale of 1 is the fitted picture.
 */
public class ZoomableImageView extends ImageView
{
	private static final float MAX_SCALE = 8.0F;

	private boolean mZoomable;
	private Bitmap mBitmap;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];

	public ZoomableImageView(Context context) {
		super(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isZoomable() {
		return mZoomable;
	}

	/**
	 * Zooming takes over the scale type, and the bitmap shown so far is fitted again.
	 */
	public void setZoomable(boolean zoomable) {
		mZoomable = zoomable;
		if (zoomable) {
			setScaleType(ScaleType.MATRIX);
			updateBaseMatrix();
			applyMatrix();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		updateBaseMatrix();
		applyMatrix();
	}

	/**
	 * Shows the bitmap fitted to the view; with reset true, any zoom and pan is dropped too.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean reset) {
		if (reset) {
			mSuppMatrix.reset();
		}
		setImageBitmap(bitmap);
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public boolean isZoomed() {
		return getScale() > 1.0F;
	}

	public void reset() {
		mSuppMatrix.reset();
		applyMatrix();
	}

	public void zoom(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		float target = Math.max(1.0F, Math.min(MAX_SCALE, scale * scaleFactor));
		mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Zooms to the given scale around the focus point; the duration is the time the change may
	 * take, and the change is applied at once.
	 */
	public void zoomTo(float scale, float focusX, float focusY, float durationMs) {
		zoom(scale / getScale(), focusX, focusY);
	}

	public void pan(float distanceX, float distanceY) {
		mSuppMatrix.postTranslate(-distanceX, -distanceY);
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
		applyMatrix();
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
	}

	/**
	 * Keeps the zoomed picture over the view: an edge never pulls inside the view while the
	 * picture is larger, and a smaller side stays centred.
	 */
	private void applyMatrix() {
		if (!mZoomable || mBitmap == null) {
			return;
		}
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mDisplayMatrix.mapRect(rect);
		float dx = offset(rect.left, rect.right, getWidth());
		float dy = offset(rect.top, rect.bottom, getHeight());
		if (dx != 0 || dy != 0) {
			mSuppMatrix.postTranslate(dx, dy);
			mDisplayMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(mDisplayMatrix);
	}

	private static float offset(float start, float end, int viewSize) {
		float size = end - start;
		if (size <= viewSize) {
			return (viewSize - size) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}

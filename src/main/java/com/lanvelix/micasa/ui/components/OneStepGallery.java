/*
 * Gallery that moves one item per fling and forwards pinch, drag and double-tap gestures to the
 * selected item's ImageViewTouch. onTouchEvent feeds every event to a GestureDetector and a
 * ScaleGestureDetector before the Gallery's own handling. mIsScaling is set between scale begin
 * and end and stops drags from panning and flings from paging during a pinch. A fling becomes a
 * DPAD left or right key press, with thresholds that grow with the current zoom. The helpers act
 * only when the selected view holds an ImageViewTouch with id image.
 */
package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

import com.lanvelix.micasa.R;

/**
 * A gallery that handles flings by triggering onKeyDown() manually to
 * establish a "one image a time view" of the gallery. It also handles manipulation
 * of child's image view if it is found to be an instance of {@link ImageViewTouch}.
 * 
 */
public class OneStepGallery extends Gallery {
	
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	
	private boolean mIsScaling = false;

	public OneStepGallery(Context context) {
		super(context);
		init();
	}

	public OneStepGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OneStepGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, 
				float distanceX, float distanceY) {
				if (!mIsScaling)
					pan(2 * distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float zoom = getZoom();
				// Toggles the zoom: any zoom above 1 returns to 1, otherwise it zooms to 4 at the
				// tapped point.
				if (zoom > 1.0f) zoomTo(1.0f, e.getX(), e.getY());
				else zoomTo(4.0f, e.getX(), e.getY());
				return true;
			}		
		});
		
		mScaleGestureDetector = new ScaleGestureDetector(getContext(),
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					return true;
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					mIsScaling = true;
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					mIsScaling = false;
				}
			});
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
		float velocityY) {
		if (!mIsScaling) 
		{
			// With a zoom view present, f becomes 2 * zoom, so at zoom 1 a fling needs 40 px of
			// travel and 800 px/s, and at zoom 4 it needs 160 px and 3200 px/s.
			float f = 1.0f;
			ImageViewTouch view = getZoomView();
			if (view != null) {
				float zoom = view.getZoom();
				f *= 2 * zoom;
			}
			float diff = e2.getX() - e1.getX();
			if (Math.abs(diff) >= ( 20 * f) && Math.abs( velocityX ) 
				>= ( 400 * f) ) {
				if (view != null)
					view.reset();
				// A finger moving right (diff > 0) sends DPAD_LEFT to show the previous item.
				int direction = diff > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : 
					KeyEvent.KEYCODE_DPAD_RIGHT;
				onKeyDown(direction, null);
			}
		}
		// super.onFling is not called, so the Gallery's momentum scroll does not run and the key
		// press above is the only page change.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		mScaleGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
	private ImageViewTouch getZoomView() {
		ImageViewTouch view = null;

		View selectedView = getSelectedView();
		if (selectedView != null) {
			View imageView = 
				selectedView.findViewById(R.id.image);
			if (imageView != null
				&& 
				imageView.getClass().equals(ImageViewTouch.class) 
				) {
				view = (ImageViewTouch) imageView;
			}
		}
		return view;
	}
	
	private void zoom(float scale, float focusX, float focusY) {
		ImageViewTouch view = getZoomView();
		if (view != null)
			view.zoom(scale, focusX, focusY);
	}
	
	private void zoomTo(float scale, float focusX, float focusY) {
		ImageViewTouch view = getZoomView();
		if (view != null)
			view.zoomTo(scale, focusX, focusY, 300);
	}

	private void pan(float dx, float dy) {
		ImageViewTouch view = getZoomView();
		if (view != null)
			view.pan(dx, dy);
	}
	
	private float getZoom() {
		float zoom = 1.0f;
		ImageViewTouch view = getZoomView();
		if (view != null)
			zoom = view.getZoom();
		return zoom;
	}
}

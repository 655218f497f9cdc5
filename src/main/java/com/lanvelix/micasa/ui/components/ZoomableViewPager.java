/*
 * A ViewPager that sends every touch to a gesture detector and a pinch detector. Both forward pan
 * and zoom to the current page's ZoomableImageView, which is taken from the adapter. While that
 * image is zoomed, the pager neither intercepts nor pages, so drags pan the image instead. A
 * double tap switches between 1x and 4x, and a confirmed single tap calls the optional listener.
 */
package com.lanvelix.micasa.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

public class ZoomableViewPager extends ViewPager
{
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	private SingleTapListener mSingleTapListener;

	/**
	 * True from pinch begin to pinch end, so scroll events in that span don't also pan.
	 */
	private boolean mIsScaling = false;
	
	
	public ZoomableViewPager(Context context) {
		super(context);
		init(context);
	}
	
	public ZoomableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		// In the layout editor the detectors are not created.
		if (isInEditMode()) {
			return;
		}
		
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Panning happens only when zoomed and not pinching; at base scale a drag is left
				// to the pager's paging.
				if (!mIsScaling) {
					if (isZoomed()) {
						pan(distanceX, distanceY);
					}
				}
				
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings are consumed and do nothing.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				
				try {
					if (mSingleTapListener != null) {
						mSingleTapListener.onSingleTap();
					}
				}
				catch (Exception ex) {
					// A failing listener is logged, so it can't break touch handling.
					Log.e(getClass().getName(), ex.toString());
				}
				
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggle between the base scale and a 4x zoom
				float zoom = getZoom();
				// Example: a zoom of 2.5 goes back to 1.0, and a zoom of 1.0 goes to 4.0, centred
				// on the tap.
				if (zoom > 1.0F) {
					zoomTo(1.0F, e.getX(), e.getY());
				}
				else {
					zoomTo(4.0F, e.getX(), e.getY());
				}
				
				return true;
			}
		});
		
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale factor is relative to the previous scale event, so zoom applies it
				// step by step.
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

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		try {
			// Each detector has its own try, so an exception in one doesn't stop the other or the
			// paging step.
			mGestureDetector.onTouchEvent(ev);
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
		
		try {
			mScaleGestureDetector.onTouchEvent(ev);
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
		
		try {
			// When zoomed the event is consumed without reaching ViewPager, so no page swipe
			// starts.
			return canPage() ? super.onTouchEvent(ev) : true;
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
			
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While zoomed the pager never takes the gesture away from its children for paging.
		return canPage() ? super.onInterceptTouchEvent(event) : false;
	}
	
	public ZoomableImageAdapter getImageAdapter() {
		return (ZoomableImageAdapter) getAdapter();
	}
	
	public ZoomableImageView getImageView() {
		ZoomableImageAdapter adapter = getImageAdapter();
		// Returns null when there is no adapter. pan, zoom, zoomTo and getZoom use the result
		// unchecked, so they need an adapter with a primary item set.
		return adapter == null ? null : adapter.getImageView();
	}
	
	@Deprecated
	public TextView getCaptionView() {
		ZoomableImageAdapter adapter = getImageAdapter();
		return adapter == null ? null : adapter.getCaptionView();
	}

	public void pan(float distanceX, float distanceY)
	{
		ZoomableImageView imageView = getImageView();
		imageView.pan(distanceX, distanceY);
	}

	public void zoom(float scaleFactor, float focusX, float focusY)
	{
		ZoomableImageView imageView = getImageView();
		imageView.zoom(scaleFactor, focusX, focusY);
	}
	
	public void zoomTo(float scale, float focusX, float focusY)
	{
		ZoomableImageView imageView = getImageView();
		imageView.zoomTo(scale, focusX, focusY, 300.0F);
	}

	public void reset()
	{
		try {
			ZoomableImageView imageView = getImageView();
			imageView.reset();
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
	}
	
	public boolean isZoomed() {
		
		boolean result = false;
		
		try {
			ZoomableImageView imageView = getImageView();
			// Any failure, such as having no image view yet, leaves the result false, so paging
			// stays enabled.
			result = imageView.isZoomed();
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
		
		return result;
	}
	
	/**
	 * Paging is allowed only when the current image is not zoomed.
	 */
	private boolean canPage() {
		return !isZoomed();
	}
	
	public float getZoom() {
		ZoomableImageView imageView = getImageView();
		return imageView.getScale();
	}

	public void setSingleTapListener(SingleTapListener singleTapListener) {
		mSingleTapListener = singleTapListener;
	}
}

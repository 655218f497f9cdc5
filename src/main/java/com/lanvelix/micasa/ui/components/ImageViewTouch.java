package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view whose zoom and pan are driven by the touch events handled
 * by the parent {@link OneStepGallery}.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	public ImageViewTouch(Context context) {
		super(context);
	}
	
    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public float getZoom() {
		return getScale();
	}

	public void zoom(float scaleFactor, float x, float y) {
		// Never zooms out past 1.0, e.g. scale 1.5 with factor 0.5 gives 1.0, not 0.75.
		float scale = Math.max(1.0f, getScale() * scaleFactor);
		zoomTo(scale, x, y);
	}
	
	public void pan(float panX, float panY) {
		float scale = getScale();
		if (scale > 1) {
			// Pans only when zoomed in; the offsets are negated so the image follows the finger.
			panByWithBounds(-panX, -panY);
		}
	}
	
	public void reset() {
		zoomTo(1.0f);
	}
}

/*
 * An abstract pager adapter that tracks the current primary page: its image view (id image), its
 * caption view (id title) and its position. The zoomable pager reads these to aim pan and zoom at
 * the visible page. Pages are matched by identity, so subclasses must return the page View itself
 * from instantiateItem.
 */
package com.lanvelix.micasa.ui.components;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelix.micasa.R;

public abstract class ZoomableImageAdapter extends PagerAdapter
{
	private ZoomableImageView mImageView;
	private TextView mCaptionView;
	private int mPosition;

	
	@Override
	public Parcelable saveState() {
		// No state is saved; a restored pager starts without adapter state.
		return null;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// A null object keeps the previously recorded page.
		if (object != null)  {
			View view = (View) object;
            mImageView = (ZoomableImageView) view.findViewById(R.id.image);
            mCaptionView = (TextView) view.findViewById(R.id.title);
            mPosition = position;
        }
	}

	public ZoomableImageView getImageView() {
		return mImageView;
	}
	
	public TextView getCaptionView() {
		return mCaptionView;
	}
	
	public int getPosition() {
		return mPosition;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
    
	@Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check: the page object and its View are the same instance.
        return view == ((View) object);
    }
}
